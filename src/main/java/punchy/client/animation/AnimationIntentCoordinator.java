package punchy.client.animation;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decides which first-person animation request of a client tick gets to play.
 *
 * During the tick the state machines do not start clips themselves; they call
 * {@link #request(Source, Runnable)} with the code that would start it.
 * {@code PunchyClient} opens the tick with {@link #beginTick()} and, after all
 * action state machines have ticked, runs the winner with {@link #flush()}.
 *
 * The rule: only one request runs per tick, the one from the highest-ranked
 * source that asked (ranks in the order of {@link Source}: two-handed use,
 * sustained use, attack, mining); the others of that tick are dropped, and a
 * later request from the same source replaces its earlier one. Machines that
 * lost keep no state from the dropped request (they set it inside the
 * runnable), so a still-wanted sustained animation asks again next tick.
 */
public final class AnimationIntentCoordinator {

    /** Who asks for an animation, highest claim first. */
    public enum Source {
        /** Bow, crossbow, spear and trident: the use holds both arms. */
        TWO_HANDED_USE,
        /** Held or keyed actions: using items, eating and drinking, shields, inspect, triggerable keys. */
        SUSTAINED_USE,
        /** A swing or hit. */
        ATTACK,
        /** Breaking blocks, and the tool swing that stands in for it. */
        MINING
    }

    private static final Map<Source, Runnable> PENDING = new EnumMap<>(Source.class);
    private static boolean tickOpen;

    private AnimationIntentCoordinator() {
    }

    /** Opens a tick: requests from now on wait for {@link #flush()}. */
    public static void beginTick() {
        PENDING.clear();
        tickOpen = true;
    }

    /**
     * Asks to run {@code action} (the code that starts an animation) for
     * {@code source}. Outside a tick there is nothing to weigh it against, so it
     * runs at once.
     */
    public static void request(Source source, Runnable action) {
        if (source == null || action == null) {
            return;
        }
        if (!tickOpen) {
            action.run();
            return;
        }
        PENDING.put(source, action);
    }

    /** Drops this tick's requests: a hand equip transition owns the arms. */
    public static void discardPendingForEquipTransition() {
        PENDING.clear();
    }

    /** Closes the tick and runs the winning request, if any. */
    public static void flush() {
        tickOpen = false;
        Runnable winner = null;
        for (Source source : Source.values()) {
            Runnable action = PENDING.get(source);
            if (action != null) {
                winner = action;
                break;
            }
        }
        PENDING.clear();
        if (winner != null) {
            winner.run();
        }
    }
}
