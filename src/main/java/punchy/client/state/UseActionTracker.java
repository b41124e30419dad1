/*
 * Keeps recent use triggers as static state, with a confirmed slot and a fallback slot for each
 * hand. Each slot holds only the newest trigger by System.nanoTime. Every peek or consume first
 * drops confirmed triggers older than 1.25 s and fallback triggers older than 0.9 s, then takes
 * the newest across both hands. recordUse also bumps an epoch, remembers the hand and discards
 * that hand's fallback. Separate per-hand last-use stamps are not touched by clear. Both record
 * methods do nothing while ConsumeStateMachine reports use suppressed after consuming.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_3965;

public final class UseActionTracker {
    public enum TriggerType {
        USE_ITEM,
        USE_ITEM_ON,
        DROP_ITEM,
        INTERACT,
        INTERACT_AT
    }

    /**
     * The fallback flag decides which slot pushBack restores into. A recordNano of zero or less is
     * treated as expired.
     */
    public record Trigger(class_1268 hand, TriggerType type, class_3965 blockHit, boolean fallback, long recordNano) {
    }

    private static final long TRIGGER_VALID_NANOS = 1_250_000_000L;
    private static final long FALLBACK_VALID_NANOS = 900_000_000L;

    private static Trigger mainConfirmed;
    private static Trigger offConfirmed;
    private static Trigger mainFallback;
    private static Trigger offFallback;
    /**
     * Updated only by confirmed records. It defaults to the main hand.
     */
    private static class_1268 triggerHand = class_1268.field_5808;
    /**
     * Increases once per confirmed record. A caller can compare two reads to tell whether a new
     * confirmed use arrived between them.
     */
    private static long triggerEpoch;
    /**
     * Set only by confirmed records, while the per-hand stamps below are set by both record paths.
     */
    private static long lastRecordNano;
    private static long lastMainUseNano;
    private static long lastOffUseNano;

    private UseActionTracker() {
    }

    public static void recordUse(class_1268 hand, TriggerType type) {
        recordUse(hand, type, null);
    }

    public static void recordUse(class_1268 hand, TriggerType type, class_3965 blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        long now = System.nanoTime();
        // A null hand maps to the main hand and a null type to USE_ITEM.
        class_1268 resolvedHand = hand == null ? class_1268.field_5808 : hand;
        Trigger trigger = new Trigger(resolvedHand, type == null ? TriggerType.USE_ITEM : type, blockHit, false, now);
        setConfirmed(resolvedHand, trigger);
        // A confirmed use replaces that hand's pending fallback, so the two cannot both be
        // consumed for one action.
        discardFallbackForHand(resolvedHand);
        triggerEpoch++;
        triggerHand = resolvedHand;
        lastRecordNano = now;
        markRecentUse(resolvedHand, now);
    }

    public static void recordFallbackUse(class_1268 hand, TriggerType type, class_3965 blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        long now = System.nanoTime();
        class_1268 resolvedHand = hand == null ? class_1268.field_5808 : hand;
        Trigger fallback = new Trigger(resolvedHand, type == null ? TriggerType.USE_ITEM : type, blockHit, true, now);
        setFallback(resolvedHand, fallback);
        markRecentUse(resolvedHand, now);
    }

    public static Trigger peekTrigger() {
        trimExpired();
        return latest(mainConfirmed, offConfirmed);
    }

    public static class_1268 peekLastHand() {
        return triggerHand;
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * Counts only confirmed records. A window of zero or less, or no record yet, gives false.
     */
    public static boolean wasRecentUse(long windowNanos) {
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    /**
     * Removes only the chosen hand's confirmed trigger. The other hand's confirmed trigger and all
     * fallbacks stay queued.
     */
    public static Trigger consumeTrigger() {
        trimExpired();
        Trigger latestConfirmed = latest(mainConfirmed, offConfirmed);
        if (latestConfirmed == null) {
            return null;
        }
        clearConfirmed(latestConfirmed.hand());
        return latestConfirmed;
    }

    public static Trigger consumeLatestTrigger() {
        trimExpired();
        Trigger latestConfirmed = latest(mainConfirmed, offConfirmed);
        Trigger latestFallback = latest(mainFallback, offFallback);
        // A fallback wins ties. For example, with a confirmed trigger and a fallback both at 100
        // ns, the fallback is returned and the confirmed trigger stays in its slot.
        if (latestFallback != null && (latestConfirmed == null || latestFallback.recordNano() >= latestConfirmed.recordNano())) {
            clearFallback(latestFallback.hand());
            return latestFallback;
        }
        if (latestConfirmed != null) {
            clearConfirmed(latestConfirmed.hand());
        }
        return latestConfirmed;
    }

    /**
     * Re-inserts through newer, so a trigger recorded since the consume keeps the slot and the
     * pushed one is dropped. It keeps its original recordNano, so it still expires on the original
     * schedule, and the epoch is not bumped.
     */
    public static void pushBack(Trigger trigger) {
        if (trigger == null) {
            return;
        }
        if (trigger.fallback()) {
            setFallback(trigger.hand(), trigger);
        } else {
            setConfirmed(trigger.hand(), trigger);
        }
    }

    public static Trigger consumeFallbackTrigger() {
        trimExpired();
        Trigger latestFallback = latest(mainFallback, offFallback);
        if (latestFallback == null) {
            return null;
        }
        clearFallback(latestFallback.hand());
        return latestFallback;
    }

    /**
     * Clears the other hand's confirmed and fallback triggers recorded at or before the given
     * time. Newer ones survive.
     */
    public static void discardOppositeOlderThan(class_1268 hand, long recordNano) {
        if (hand == null || recordNano <= 0L) {
            return;
        }
        class_1268 opposite = hand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
        Trigger oppositeConfirmed = getConfirmed(opposite);
        if (oppositeConfirmed != null && oppositeConfirmed.recordNano() <= recordNano) {
            clearConfirmed(opposite);
        }
        Trigger oppositeFallback = getFallback(opposite);
        if (oppositeFallback != null && oppositeFallback.recordNano() <= recordNano) {
            clearFallback(opposite);
        }
    }

    public static void discardFallbackForHand(class_1268 hand) {
        if (hand == null) {
            return;
        }
        clearFallback(hand);
    }

    public static void discardForHand(class_1268 hand) {
        if (hand == null) {
            return;
        }
        clearConfirmed(hand);
        clearFallback(hand);
    }

    public static boolean wasRecentUseForHand(class_1268 hand, long windowNanos) {
        if (hand == null || windowNanos <= 0L) {
            return false;
        }
        long stamp = hand == class_1268.field_5810 ? lastOffUseNano : lastMainUseNano;
        if (stamp <= 0L) {
            return false;
        }
        return System.nanoTime() - stamp <= windowNanos;
    }

    /**
     * Resets only the four slots. The epoch, the last hand and the recent-use stamps keep their
     * values.
     */
    public static void clear() {
        mainConfirmed = null;
        offConfirmed = null;
        mainFallback = null;
        offFallback = null;
    }

    private static void trimExpired() {
        long now = System.nanoTime();
        mainConfirmed = keepIfFresh(mainConfirmed, now, TRIGGER_VALID_NANOS);
        offConfirmed = keepIfFresh(offConfirmed, now, TRIGGER_VALID_NANOS);
        mainFallback = keepIfFresh(mainFallback, now, FALLBACK_VALID_NANOS);
        offFallback = keepIfFresh(offFallback, now, FALLBACK_VALID_NANOS);
    }

    /**
     * For example, a fallback recorded 1.0 s ago fails the 0.9 s window and is dropped, while a
     * confirmed trigger of the same age passes the 1.25 s window.
     */
    private static Trigger keepIfFresh(Trigger trigger, long now, long window) {
        if (trigger == null) {
            return null;
        }
        if (trigger.recordNano() <= 0L) {
            return null;
        }
        return now - trigger.recordNano() <= window ? trigger : null;
    }

    /**
     * On equal times the second argument wins, which is the off hand in every call here.
     */
    private static Trigger latest(Trigger first, Trigger second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return second.recordNano() >= first.recordNano() ? second : first;
    }

    /**
     * Any hand other than the off hand, including null, is stored in the main slot.
     */
    private static void setConfirmed(class_1268 hand, Trigger trigger) {
        if (hand == class_1268.field_5810) {
            offConfirmed = newer(offConfirmed, trigger);
        } else {
            mainConfirmed = newer(mainConfirmed, trigger);
        }
    }

    private static void clearConfirmed(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            offConfirmed = null;
        } else {
            mainConfirmed = null;
        }
    }

    private static Trigger getConfirmed(class_1268 hand) {
        return hand == class_1268.field_5810 ? offConfirmed : mainConfirmed;
    }

    private static void setFallback(class_1268 hand, Trigger trigger) {
        if (hand == class_1268.field_5810) {
            offFallback = newer(offFallback, trigger);
        } else {
            mainFallback = newer(mainFallback, trigger);
        }
    }

    private static void clearFallback(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            offFallback = null;
        } else {
            mainFallback = null;
        }
    }

    private static Trigger getFallback(class_1268 hand) {
        return hand == class_1268.field_5810 ? offFallback : mainFallback;
    }

    /**
     * An incoming trigger replaces the current one unless it is strictly older, so ties go to the
     * incoming trigger.
     */
    private static Trigger newer(Trigger current, Trigger incoming) {
        if (incoming == null) {
            return current;
        }
        if (current == null) {
            return incoming;
        }
        return incoming.recordNano() >= current.recordNano() ? incoming : current;
    }

    private static void markRecentUse(class_1268 hand, long nanos) {
        if (hand == null || nanos <= 0L) {
            return;
        }
        if (hand == class_1268.field_5810) {
            lastOffUseNano = nanos;
        } else {
            lastMainUseNano = nanos;
        }
    }
}
