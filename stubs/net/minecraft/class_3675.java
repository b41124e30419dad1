// Stand-in for Minecraft's input utility (class_3675): keys by GLFW code and by name ("key.keyboard.a",
// "key.mouse.left"), and which keys are physically held down (set by the host).
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps key codes to named keys, creating and registering each key on first request, and answers
 * held-key queries from a set the host fills.
 */
public final class class_3675 {
    private static final Set<Integer> DOWN = new HashSet<>();
    private static final Map<String, class_306> BY_NAME = new HashMap<>();
    private static final Map<class_307, Map<Integer, class_306>> BY_CODE = new EnumMap<>(class_307.class);
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();
    public static final class_306 field_16237 = new class_306("key.keyboard.unknown", class_307.field_1668, -1);

    private class_3675() {
    }

    public static class_306 method_15981(String name) {
        class_306 key = BY_NAME.get(name);
        // Minecraft also parses a numeric name such as key.keyboard.400 into a key; here only
        // names of keys already created resolve.
        if (key == null) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
        return key;
    }

    /**
     * Ignores the window and polls no device, unlike Minecraft, which asks GLFW; only
     * standinSetDown changes the answer.
     */
    public static boolean method_15987(long window, int code) {
        return DOWN.contains(code);
    }

    // Stand-in only: the host marks a key code as held or released.
    public static void standinSetDown(int code, boolean down) {
        if (down) {
            DOWN.add(code);
        } else {
            DOWN.remove(code);
        }
    }

    public static final class class_306 {
        private final String name;
        private final class_307 type;
        private final int code;

        private class_306(String name, class_307 type, int code) {
            this.name = name;
            this.type = type;
            this.code = code;
            BY_NAME.put(name, this);
        }

        public int method_1444() {
            return code;
        }

        public class_307 method_1442() {
            return type;
        }

        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum class_307 {
        field_1668,
        field_1671,
        field_1672;

        public class_306 key(int code) {
            if (code == -1) {
                return field_16237;
            }
            return BY_CODE.computeIfAbsent(this, t -> new HashMap<>()).computeIfAbsent(code, c -> new class_306(nameOf(c), this, c));
        }

        private String nameOf(int code) {
            if (this == field_1672) {
                return "key.mouse." + switch (code) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(code + 1);
                };
            }
            if (this == field_1671) {
                return "scancode." + code;
            }
            return "key.keyboard." + KEY_NAMES.getOrDefault(code, String.valueOf(code));
        }
    }

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            KEY_NAMES.put((int) Character.toUpperCase(c), String.valueOf(c));
        }
        for (int d = 0; d <= 9; d++) {
            KEY_NAMES.put(48 + d, String.valueOf(d));
            KEY_NAMES.put(320 + d, "keypad." + d);
        }
        for (int f = 1; f <= 25; f++) {
            KEY_NAMES.put(289 + f, "f" + f);
        }
        String[][] named = {
            {"32", "space"}, {"39", "apostrophe"}, {"44", "comma"}, {"45", "minus"}, {"46", "period"}, {"47", "slash"},
            {"59", "semicolon"}, {"61", "equal"}, {"91", "left.bracket"}, {"92", "backslash"}, {"93", "right.bracket"},
            {"96", "grave.accent"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"}, {"259", "backspace"},
            {"260", "insert"}, {"261", "delete"}, {"262", "right"}, {"263", "left"}, {"264", "down"}, {"265", "up"},
            {"266", "page.up"}, {"267", "page.down"}, {"268", "home"}, {"269", "end"}, {"280", "caps.lock"},
            {"340", "left.shift"}, {"341", "left.control"}, {"342", "left.alt"}, {"344", "right.shift"},
            {"345", "right.control"}, {"346", "right.alt"}
        };
        for (String[] entry : named) {
            KEY_NAMES.put(Integer.parseInt(entry[0]), entry[1]);
        }
        for (int code : KEY_NAMES.keySet()) {
            class_307.field_1668.key(code);
        }
        for (int button = 0; button < 8; button++) {
            class_307.field_1672.key(button);
        }
    }
}
