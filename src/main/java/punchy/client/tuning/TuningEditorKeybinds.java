package punchy.client.tuning;

import java.util.function.Supplier;

import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import punchy.platform.Services;

/** The key binding that opens the tuning workbench (the hand editor) from the game. */
public final class TuningEditorKeybinds {
    private static final String CATEGORY = "key.categories.punchy.tuning";

    private static boolean registered = false;

    private TuningEditorKeybinds() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        registerScreenKey("key.punchy.tuning_editor", 75, TuningWorkbenchScreen::new);
    }

    /** Registers a key binding that opens a screen when pressed in game (no screen open). */
    static void registerScreenKey(String translationKey, int defaultKey, Supplier<class_437> screen) {
        class_304 mapping = new class_304(translationKey, class_3675.class_307.field_1668, defaultKey, CATEGORY);
        Services.CLIENT.registerKeyMapping(mapping);
        Services.CLIENT.registerClientTickEnd(client -> {
            if (client == null || client.field_1724 == null || client.field_1755 != null) {
                return;
            }
            while (mapping.method_1436()) {
                client.method_1507(screen.get());
            }
        });
    }
}
