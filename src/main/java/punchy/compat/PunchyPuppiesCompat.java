/*
 * Asks a companion mod, through reflection, which tuning id applies to the local player's given
 * hand, and recognises the carry ids in this mod's namespace. ensureLoaded looks up a static
 * getTuningIdForHand method once and caches it. getCarryTuningId then invokes it with the current
 * client player, returning null when the method, player or result is missing or the call throws.
 */
package punchy.compat;

import java.lang.reflect.Method;

import net.minecraft.class_1268;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class PunchyPuppiesCompat {
    private static boolean checked;
    private static Method getTuningIdForHandMethod;

    private PunchyPuppiesCompat() {
    }

    public static class_2960 getCarryTuningId(class_1268 hand) {
        if (hand == null || !ensureLoaded()) {
            return null;
        }
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        if (player == null) {
            return null;
        }

        try {
            Object value = getTuningIdForHandMethod.invoke(null, player, hand);
            // Any result that is not a class_2960 is treated as no id.
            return value instanceof class_2960 id ? id : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Example: punchy:baby_carry_left passes, while another namespace or a path without the
     * baby_carry_ prefix fails.
     */
    public static boolean isCarryTuningId(class_2960 id) {
        return id != null
                && "punchy".equals(id.method_12836())
                && id.method_12832().startsWith("baby_carry_");
    }

    private static boolean ensureLoaded() {
        if (checked) {
            return getTuningIdForHandMethod != null;
        }
        checked = true;
        try {
            // Loads the class without initialising it. Any failure, including a missing method,
            // leaves the method null and is not retried because checked is already set.
            Class<?> stateClass = Class.forName(
                    "punchypuppies.client.state.BabyCarryState",
                    false,
                    PunchyPuppiesCompat.class.getClassLoader());
            getTuningIdForHandMethod = stateClass.getMethod(
                    "getTuningIdForHand",
                    class_746.class,
                    class_1268.class);
            getTuningIdForHandMethod.setAccessible(true);
        } catch (Throwable ignored) {
            getTuningIdForHandMethod = null;
        }
        return getTuningIdForHandMethod != null;
    }
}
