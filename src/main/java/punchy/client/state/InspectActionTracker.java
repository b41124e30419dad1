package punchy.client.state;

/*
 * Remembers that the inspect key was pressed (AnimationKeybinds) until
 * InspectStateMachine consumes it on its next tick.
 */
public final class InspectActionTracker {

    private static boolean triggered;

    private InspectActionTracker() {
    }

    public static void record() {
        triggered = true;
    }

    public static boolean consume() {
        boolean wasTriggered = triggered;
        triggered = false;
        return wasTriggered;
    }

    public static void clear() {
        triggered = false;
    }
}
