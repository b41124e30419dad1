/*
 * Bridges to the Sword Blocking Mechanics mod by reflection. initialize finds its handler class
 * under either of two package names and caches two static methods, which isBlocking and
 * getParryStrengthScale call with fallbacks of false and 1.0. Separately, the blocking start and
 * stop callbacks record the hand the local player is blocking with; shouldUseBlockingAnimation
 * checks against that record, and a start also notifies UseItemStateMachine. getEventResultPass
 * lazily loads and caches the Puzzles Lib PASS constant. All state is static and shared.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;

import punchy.client.state.UseItemStateMachine;

public final class SwordBlockingMechanicsCompat {
    /**
     * Tried in order, and the first name that loads is used.
     */
    private static final String[] HANDLER_CLASSES = new String[]{
            "fuzs.swordblockingmechanics.handler.SwordBlockingHandler",
            "fuzs.swordblockingmechanics.common.handler.SwordBlockingHandler"
    };
    private static final String EVENT_RESULT_CLASS = "fuzs.puzzleslib.api.event.v1.core.EventResult";

    private static boolean available = false;
    private static boolean initialized = false;
    private static Method isActiveItemStackBlocking;
    private static Method getParryStrengthScale;
    private static Object eventResultPass;

    // Hand the local player is blocking with, as reported by the blocking start/stop callbacks
    private static class_1268 callbackBlockingHand;

    private SwordBlockingMechanicsCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        Class<?> handlerClass = findClass(HANDLER_CLASSES);
        // available becomes true as soon as the handler class loads, even if a method lookup below
        // finds nothing; callers therefore also check each Method for null.
        available = handlerClass != null;

        if (!available) {
            return;
        }

        try {
            // Methods are matched by name and parameter count only, taking the first public match.
            isActiveItemStackBlocking = findMethod(handlerClass, "isActiveItemStackBlocking", 1);
            getParryStrengthScale = findMethod(handlerClass, "getParryStrengthScale", 1);
        } catch (Exception ignored) {
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean shouldUseBlockingAnimation(class_1268 hand) {
        // True only when a hand has been recorded and it is the same reference as the given hand.
        return hand != null && callbackBlockingHand == hand;
    }

    public static void recordBlockingStart(class_1657 player, class_1268 hand) {
        class_310 client = class_310.method_1551();
        // Only accepted when player is the very object held in client.field_1724, so callbacks for
        // any other player are ignored.
        if (client == null || client.field_1724 == null || player != client.field_1724 || hand == null) {
            return;
        }
        callbackBlockingHand = hand;
        UseItemStateMachine.requestSwordBlockingCompat(hand);
    }

    public static void recordBlockingStop(class_1657 player, class_1268 hand) {
        if (player == null || hand == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || player != client.field_1724) {
            return;
        }
        // A stop clears the record only for the recorded hand, so stopping the other hand leaves
        // it in place.
        if (callbackBlockingHand == hand) {
            callbackBlockingHand = null;
        }
    }

    public static boolean isBlocking(class_1309 entity) {
        if (!available || entity == null || isActiveItemStackBlocking == null) {
            return false;
        }

        try {
            // Invoked statically with the entity; any result that is not Boolean true, or any
            // exception, yields false.
            Object result = isActiveItemStackBlocking.invoke(null, entity);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A Double is returned as-is and a Float is widened; any other result or failure gives 1.0,
     * the same value as when the mod is absent.
     */
    public static double getParryStrengthScale(class_1309 entity) {
        if (!available || entity == null || getParryStrengthScale == null) {
            return 1.0;
        }

        try {
            Object result = getParryStrengthScale.invoke(null, entity);
            if (result instanceof Double) {
                return (Double) result;
            }
            if (result instanceof Float) {
                return ((Float) result).doubleValue();
            }
            return 1.0;
        } catch (Exception ignored) {
            return 1.0;
        }
    }

    /**
     * Returns null when the mod is unavailable or the lookup fails; a null is not cached, so the
     * lookup is tried again on the next call.
     */
    public static Object getEventResultPass() {
        if (!available) {
            return null;
        }

        if (eventResultPass != null) {
            return eventResultPass;
        }

        try {
            Class<?> eventResultClass = Class.forName(EVENT_RESULT_CLASS);
            Field field = eventResultClass.getField("PASS");
            eventResultPass = field.get(null);
            return eventResultPass;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first candidate that loads, or null when none loads or the array is null.
     */
    private static Class<?> findClass(String... candidates) {
        if (candidates == null) {
            return null;
        }

        for (String name : candidates) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        }

        return null;
    }

    private static Method findMethod(Class<?> owner, String name, int paramCount) {
        if (owner == null || name == null) {
            return null;
        }

        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getParameterCount() == paramCount) {
                return method;
            }
        }

        return null;
    }
}
