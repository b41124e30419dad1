// Stand-in host support (not a Minecraft class): the game stand-in draws no pixels; its renderers and GUI
// record here what they were asked to draw, and the host prints and clears it after each frame.
package net.minecraft.standin;

import java.util.ArrayList;
import java.util.List;

public final class DrawLog {
    private static final List<String> ENTRIES = new ArrayList<>();

    private DrawLog() {
    }

    public static synchronized void record(String entry) {
        ENTRIES.add(entry);
    }

    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(ENTRIES);
        ENTRIES.clear();
        return out;
    }
}
