package punchy.compat;

import net.minecraft.class_1657;

import punchy.platform.Services;

/**
 * Detection-only integration with Entity Model Features around Punchy's first-person
 * hand render: the render runs inside a scope, which has nothing to restore.
 */
public final class EmfFirstPersonHandCompat {
    private static final String[] MOD_IDS = {"entity_model_features", "emf"};
    private static final Scope EMPTY = () -> {};

    private static boolean checked;
    private static boolean available;

    private EmfFirstPersonHandCompat() {}

    public static boolean isAvailable() {
        if (!checked) {
            checked = true;
            for (String id : MOD_IDS) {
                available |= Services.PLATFORM != null && Services.PLATFORM.isModLoaded(id);
            }
        }
        return available;
    }

    /** EMF's own first-person hooks stay as they are: the scope has nothing to undo. */
    public static Scope enter(class_1657 player) {
        return EMPTY;
    }

    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
