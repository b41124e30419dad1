package punchy.client.input;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import punchy.client.state.InspectActionTracker;
import punchy.platform.Services;

/**
 * Keybinds for animation playback. Presses of the {@code Inspect} key are recorded as inspect
 * actions while a player is in game and no screen is open.
 */
public final class AnimationKeybinds {

    private static final String CATEGORY = "key.categories.punchy.tuning";

    private static class_304 inspectKey;
    private static boolean registered;

    private AnimationKeybinds() {
    }

    /**
     * Runs only once per class load; a second call returns early so the key and the tick handler
     * are never registered twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        inspectKey = new class_304(
                "key.punchy.inspect",
                class_3675.class_307.field_1668,
                73,
                CATEGORY);
        Services.CLIENT.registerKeyMapping(inspectKey);
        registered = true;

        // Registered after the flag is set, so the handler's registered check passes from its
        // first tick.
        Services.CLIENT.registerClientTickEnd(AnimationKeybinds::handleClientTick);
    }

    private static void handleClientTick(class_310 client) {
        if (!registered || client == null || client.field_1724 == null) {
            return;
        }
        if (client.field_1755 != null) {
            return;
        }
        // Records one action per true result from method_1436, until it returns false.
        while (inspectKey.method_1436()) {
            InspectActionTracker.record();
        }
    }
}
