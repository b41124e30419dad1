package punchy.client.tuning;

/** The key binding that opens the "mix the packs" screen from the game. */
public final class MixPackKeybinds {
    private static boolean registered = false;

    private MixPackKeybinds() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        TuningEditorKeybinds.registerScreenKey("key.punchy.mix_packs", 74, () -> new MixThePacksScreen(null));
    }
}
