// Stand-in for Minecraft's I18n (class_1074): looks translation keys up in the lang lines the host loaded from the packs.
package net.minecraft;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class class_1074 {
    private static final Map<String, String> LANG = new HashMap<>();

    // Stand-in only: the host hands over the lang lines (key -> text) it read from the packs.
    public static void standInLoad(Map<String, String> lines) {
        LANG.clear();
        LANG.putAll(lines);
    }

    public static boolean method_4663(String key) {
        return LANG.containsKey(key);
    }

    public static String method_4662(String key, Object... args) {
        String text = LANG.getOrDefault(key, key);
        if (args.length == 0) return text;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        }
        try {
            return String.format(text, plain);
        } catch (IllegalFormatException e) {
            // Gives the text unchanged; Minecraft gives "Format error: " plus the text.
            return text;
        }
    }
}
