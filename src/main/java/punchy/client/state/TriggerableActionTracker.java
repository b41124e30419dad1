/*
 * Holds at most one pending trigger in static fields: record overwrites any earlier one, and
 * consumeTrigger hands it out once by lowering the flag.
 */
package punchy.client.state;

/**
 * Tracks a one-shot triggerable keybind press.
 */
public final class TriggerableActionTracker {
    private static boolean triggered;
    private static net.minecraft.class_1268 triggerHand;
    private static int triggerKeyCode = -1;
    private static String triggerBindingId;

    private TriggerableActionTracker() {
    }

    public static void record(net.minecraft.class_1268 hand, int keyCode) {
        // Records with a null binding id.
        record(hand, keyCode, null);
    }

    public static void record(net.minecraft.class_1268 hand, int keyCode, String bindingId) {
        triggered = true;
        triggerHand = hand;
        triggerKeyCode = keyCode;
        triggerBindingId = bindingId;
    }

    /**
     * Consume the one-shot trigger.
     */
    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        // Only the flag is lowered; hand, key code and id stay set until the next record or
        // clear().
        triggered = false;
        Trigger trigger = new Trigger(triggerHand, triggerKeyCode, triggerBindingId);
        return trigger;
    }

    public static void clear() {
        triggered = false;
        triggerHand = null;
        triggerKeyCode = -1;
        triggerBindingId = null;
    }

    public record Trigger(net.minecraft.class_1268 hand, int keyCode, String bindingId) {
    }
}
