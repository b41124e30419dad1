package punchy.compat.entityculling;

import java.util.function.Supplier;

import punchy.platform.Services;

/**
 * Detection-only integration with Entity Culling: Punchy draws block entities in the hand,
 * where a frustum cull must not hide them. Both calls only run what they are given.
 */
public final class EntityCullingCompat {
    private static final String MOD_ID = "entityculling";

    private static boolean checked;
    private static boolean available;

    private EntityCullingCompat() {}

    public static boolean isAvailable() {
        if (!checked) {
            checked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static void tick() {
        isAvailable();
    }

    public static <T> T withBlockEntityFrustumCullingDisabled(Supplier<T> action) {
        return action.get();
    }
}
