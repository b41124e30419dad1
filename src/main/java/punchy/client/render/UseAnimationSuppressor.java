/*
 * Keeps static per-hand state for holding back a use animation and for timing when it is handed
 * back. suppress raises a hand's flag and arms a pending reset. The first release after that
 * records the game tick and remaining use ticks; later releases only lower the flag until suppress
 * arms it again. recordMeshStart latches the first non-negative remaining-tick value per hand
 * until clearMeshStart or clear resets it. The no-argument variants act on both hands, and the
 * no-argument getters prefer the main-hand value when it is non-negative.
 */
package punchy.client.render;

import net.minecraft.class_1268;

/**
 * Per-hand suppressor for vanilla use animations. Tracks whether each hand is suppressed,
 * and records the tick and remaining use ticks at which suppression was released, as well
 * as the remaining use ticks at which mesh animation started.
 */
public final class UseAnimationSuppressor {
    private static boolean mainHandSuppressed;
    private static boolean offHandSuppressed;
    private static boolean forced;
    /**
     * Set by suppress and consumed by release, so only the first release after each suppress
     * records a start.
     */
    private static boolean mainHandPendingReset;
    private static boolean offHandPendingReset;
    /**
     * -1 means no release start is recorded; the getters test for that with >= 0.
     */
    private static long mainHandReleaseStartTick = -1L;
    private static long offHandReleaseStartTick = -1L;
    private static int mainHandReleaseStartRemainingTicks = -1;
    private static int offHandReleaseStartRemainingTicks = -1;
    /**
     * -1 means no mesh start is latched; recordMeshStart only writes while the value is negative.
     */
    private static int mainHandMeshStartRemainingTicks = -1;
    private static int offHandMeshStartRemainingTicks = -1;

    private UseAnimationSuppressor() {}

    /**
     * Applies the same steps to both hands, so isSuppressed() stays true until both hands are
     * released or cleared.
     */
    public static void suppress() {
        suppress(class_1268.field_5808);
        suppress(class_1268.field_5810);
    }

    /**
     * Only field_5810 selects the off-hand fields; any other value, null included, goes to the
     * main hand. Clearing the release start here stops a stale start from being read while
     * suppressed; the mesh start is left alone.
     */
    public static void suppress(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            offHandSuppressed = true;
            offHandPendingReset = true;
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
        } else {
            mainHandSuppressed = true;
            mainHandPendingReset = true;
            mainHandReleaseStartTick = -1L;
            mainHandReleaseStartRemainingTicks = -1;
        }
    }

    /**
     * Both hands receive the same gameTime and remainingTicks.
     */
    public static void release(long gameTime, int remainingTicks) {
        release(class_1268.field_5808, gameTime, remainingTicks);
        release(class_1268.field_5810, gameTime, remainingTicks);
    }

    /**
     * Example: suppress(hand), then release(hand, 100, 18) records 100 and 18; a second
     * release(hand, 105, 13) keeps 100 and 18, because the pending reset was already consumed.
     */
    public static void release(class_1268 hand, long gameTime, int remainingTicks) {
        if (hand == class_1268.field_5810) {
            offHandSuppressed = false;
            if (offHandPendingReset) {
                offHandReleaseStartTick = gameTime;
                offHandReleaseStartRemainingTicks = remainingTicks;
                offHandPendingReset = false;
            }
        } else {
            mainHandSuppressed = false;
            if (mainHandPendingReset) {
                mainHandReleaseStartTick = gameTime;
                mainHandReleaseStartRemainingTicks = remainingTicks;
                mainHandPendingReset = false;
            }
        }
    }

    public static void clear() {
        clear(class_1268.field_5808);
        clear(class_1268.field_5810);
    }

    /**
     * Unlike suppress and clearReleaseStart, this also drops the latched mesh start, returning the
     * hand to its initial state.
     */
    public static void clear(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            offHandSuppressed = false;
            offHandPendingReset = false;
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
            offHandMeshStartRemainingTicks = -1;
        } else {
            mainHandSuppressed = false;
            mainHandPendingReset = false;
            mainHandReleaseStartTick = -1L;
            mainHandReleaseStartRemainingTicks = -1;
            mainHandMeshStartRemainingTicks = -1;
        }
    }

    public static boolean isSuppressed() {
        return mainHandSuppressed || offHandSuppressed;
    }

    public static boolean isSuppressed(class_1268 hand) {
        return hand == class_1268.field_5810 ? offHandSuppressed : mainHandSuppressed;
    }

    /**
     * Separate from the per-hand flags: clear and suppress never change it, so it stays set until
     * force(false).
     */
    public static void force(boolean value) {
        forced = value;
    }

    public static boolean isForced() {
        return forced;
    }

    /**
     * Main hand wins when recorded. Example: main -1 and off 100 gives 100; both -1 gives -1.
     */
    public static long getReleaseStartTick() {
        return mainHandReleaseStartTick >= 0L ? mainHandReleaseStartTick : offHandReleaseStartTick;
    }

    public static long getReleaseStartTick(class_1268 hand) {
        return hand == class_1268.field_5810 ? offHandReleaseStartTick : mainHandReleaseStartTick;
    }

    public static int getReleaseStartRemainingTicks() {
        return mainHandReleaseStartRemainingTicks >= 0 ? mainHandReleaseStartRemainingTicks : offHandReleaseStartRemainingTicks;
    }

    public static int getReleaseStartRemainingTicks(class_1268 hand) {
        return hand == class_1268.field_5810 ? offHandReleaseStartRemainingTicks : mainHandReleaseStartRemainingTicks;
    }

    public static void clearReleaseStart() {
        clearReleaseStart(class_1268.field_5808);
        clearReleaseStart(class_1268.field_5810);
    }

    public static void clearReleaseStart(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
        } else {
            mainHandReleaseStartTick = -1L;
            mainHandReleaseStartRemainingTicks = -1;
        }
    }

    public static void recordMeshStart(int remainingTicks) {
        recordMeshStart(class_1268.field_5808, remainingTicks);
        recordMeshStart(class_1268.field_5810, remainingTicks);
    }

    /**
     * Negative input is ignored, and only the first non-negative value sticks. Example: calls with
     * 20 then 15 keep 20 until clearMeshStart or clear.
     */
    public static void recordMeshStart(class_1268 hand, int remainingTicks) {
        if (remainingTicks < 0) {
            return;
        }
        if (hand == class_1268.field_5810) {
            if (offHandMeshStartRemainingTicks < 0) {
                offHandMeshStartRemainingTicks = remainingTicks;
            }
        } else if (mainHandMeshStartRemainingTicks < 0) {
            mainHandMeshStartRemainingTicks = remainingTicks;
        }
    }

    /**
     * Same fallback as getReleaseStartTick: main hand if non-negative, else off hand, which may be
     * -1.
     */
    public static int getMeshStartRemainingTicks() {
        return mainHandMeshStartRemainingTicks >= 0 ? mainHandMeshStartRemainingTicks : offHandMeshStartRemainingTicks;
    }

    public static int getMeshStartRemainingTicks(class_1268 hand) {
        return hand == class_1268.field_5810 ? offHandMeshStartRemainingTicks : mainHandMeshStartRemainingTicks;
    }

    public static void clearMeshStart() {
        clearMeshStart(class_1268.field_5808);
        clearMeshStart(class_1268.field_5810);
    }

    public static void clearMeshStart(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            offHandMeshStartRemainingTicks = -1;
        } else {
            mainHandMeshStartRemainingTicks = -1;
        }
    }
}
