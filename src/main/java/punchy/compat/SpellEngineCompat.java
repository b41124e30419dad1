/*
 * Temporarily forces Spell Engine's first-person animation setting to its NO value and later
 * restores the value it had before, reaching the client config through reflection. initialize must
 * run first, since available stays false until it does. A call with true saves the current mode
 * once and writes NO; a call with false writes the saved mode back and clears it.
 */
package punchy.compat;

import java.lang.reflect.Field;

public final class SpellEngineCompat {
    private static final String CLIENT_CLASS = "net.spell_engine.client.SpellEngineClient";
    private static final String CONFIG_FIELD = "config";
    private static final String FIRST_PERSON_FIELD = "firstPersonAnimations";
    private static final String TRI_STATE_CLASS = "net.spell_engine.config.TriStateAuto";

    private static boolean available = false;
    private static boolean initialized = false;
    /**
     * Non-null only between an enabling call and the next disabling call; it doubles as the marker
     * that the setting is currently overridden.
     */
    private static Object previousFirstPersonMode;

    private SpellEngineCompat() {}

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Availability is decided only by whether the client class loads, with no mod-id check.
        available = isClassPresent(CLIENT_CLASS);
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void applyFirstPersonAnimations(boolean enabled) {
        if (!available) {
            return;
        }

        try {
            // The class and config are looked up fresh on each call, so a replaced config object
            // is still found.
            Class<?> client = Class.forName(CLIENT_CLASS);
            Field configField = client.getField(CONFIG_FIELD);
            Object config = configField.get(null);
            if (config == null) {
                return;
            }

            Field firstPersonField = config.getClass().getField(FIRST_PERSON_FIELD);
            if (enabled) {
                // Only the first enabling call records the mode. For example, with mode AUTO, two
                // calls with true save AUTO and set NO, and one call with false restores AUTO.
                if (previousFirstPersonMode == null) {
                    previousFirstPersonMode = firstPersonField.get(config);
                }
                // If the field's type is not an enum or has no constant named NO, the field is
                // left as it was, though the previous mode has still been saved.
                Object noValue = findEnumValue(firstPersonField.getType(), "NO");
                if (noValue != null) {
                    firstPersonField.set(config, noValue);
                }
            } else if (previousFirstPersonMode != null) {
                firstPersonField.set(config, previousFirstPersonMode);
                previousFirstPersonMode = null;
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Matches a constant whose toString equals the name ignoring case, so "no" finds NO; returns
     * null for a non-enum type or an empty name.
     */
    private static Object findEnumValue(Class<?> enumType, String name) {
        if (enumType == null || name == null || name.isEmpty()) {
            return null;
        }
        if (!enumType.isEnum()) {
            return null;
        }
        Object[] values = enumType.getEnumConstants();
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null && name.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return null;
    }
}
