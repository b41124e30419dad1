/*
 * Normalizes a key string, then tries raw numeric codes, single letters or digits, function keys
 * and the named table in that order, returning the first hit; matches compares a pressed code
 * against that result.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;

/*
 * Turns the "key" of a triggerable animation entry ("R", "key.keyboard.r", "f6", "space", "82")
 * into the GLFW key code that key bindings use; -1 when the entry names no key.
 */
public final class TriggerableKeyResolver {

    /**
     * Keys are lowercase, dot-separated names; a name missing here resolves to -1.
     */
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("space", 32),
            Map.entry("apostrophe", 39),
            Map.entry("comma", 44),
            Map.entry("minus", 45),
            Map.entry("period", 46),
            Map.entry("slash", 47),
            Map.entry("semicolon", 59),
            Map.entry("equal", 61),
            Map.entry("left.bracket", 91),
            Map.entry("backslash", 92),
            Map.entry("right.bracket", 93),
            Map.entry("grave.accent", 96),
            Map.entry("escape", 256),
            Map.entry("enter", 257),
            Map.entry("tab", 258),
            Map.entry("backspace", 259),
            Map.entry("insert", 260),
            Map.entry("delete", 261),
            Map.entry("right", 262),
            Map.entry("left", 263),
            Map.entry("down", 264),
            Map.entry("up", 265),
            Map.entry("left.shift", 340),
            Map.entry("left.control", 341),
            Map.entry("left.alt", 342),
            Map.entry("right.shift", 344),
            Map.entry("right.control", 345),
            Map.entry("right.alt", 346));

    private TriggerableKeyResolver() {
    }

    public static int resolveKeyCode(String key) {
        if (key == null || key.isBlank()) {
            return -1;
        }
        // Trimming and lowercasing make "  R " and "KEY.KEYBOARD.R" resolve alike.
        String name = key.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("key.keyboard.")) {
            name = name.substring("key.keyboard.".length());
        }
        // Only two or more digits count as a raw code, so "82" returns 82, while a lone "7" falls
        // through to the character branch.
        if (name.chars().allMatch(Character::isDigit) && name.length() > 1) {
            return Integer.parseInt(name);
        }
        if (name.length() == 1) {
            char c = name.charAt(0);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                // Letters return their uppercase character code, so "r" gives 82; digits keep
                // their own code, so "7" gives 55.
                return Character.toUpperCase(c);
            }
        }
        // "f6" gives 289 + 6 = 295; numbers outside 1..25 return -1 instead of falling through to
        // the named table.
        if (name.length() > 1 && name.charAt(0) == 'f' && name.substring(1).chars().allMatch(Character::isDigit)) {
            int n = Integer.parseInt(name.substring(1));
            return n >= 1 && n <= 25 ? 289 + n : -1;
        }
        // Underscores become dots, so "left_shift" is looked up as "left.shift".
        Integer named = NAMED_KEYS.get(name.replace('_', '.'));
        return named == null ? -1 : named;
    }

    public static boolean matches(String key, int keyCode) {
        // The non-negative check keeps an unresolvable key (-1) from matching a code of -1.
        return keyCode >= 0 && resolveKeyCode(key) == keyCode;
    }
}
