/*
 * Records the player's mining target and timing in static fields that other code reads.
 * recordStart and recordAttempt set a one-shot trigger and increase an epoch counter,
 * recordContinue only refreshes the target, and recordStop clears the live target. A separate
 * last-trackable copy is kept after a stop, so callers can still ask for a recent target within a
 * time window. The block state is read from the client world on each record and on each peek, and
 * the mud flag is derived from it.
 */
package punchy.client.state;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

public final class MiningActionTracker {
    private static boolean miningActive;
    private static boolean triggered;
    private static boolean miningMud;
    private static class_2338 miningPos;
    /**
     * Starts as field_11043, is kept when a record passes a null face, and is reset to it by
     * recordStop.
     */
    private static class_2350 miningFace = class_2350.field_11043;
    private static class_243 miningHitLocation;
    /**
     * Increases on every start and attempt, so comparing peekEpoch values shows new triggers
     * between two reads.
     */
    private static long triggerEpoch;
    private static long lastRecordNano;
    /**
     * Last non-empty target recorded; recordStop leaves it untouched, and peekRecentTarget reads
     * it.
     */
    private static class_2338 lastTrackablePos;
    private static class_2350 lastTrackableFace = class_2350.field_11043;
    private static class_243 lastTrackableHitLocation;
    private static class_2680 lastTrackableState;
    private static long lastTrackableNano;

    public record Target(class_2338 pos, class_2350 face, class_2680 state, class_243 hitLocation) {}

    private MiningActionTracker() {}

    /**
     * The shorter overloads pass null, which keeps the current face and clears the hit location.
     */
    public static void recordStart() {
        recordStart(null, null);
    }

    public static void recordContinue() {
        recordContinue(null, null);
    }

    public static void recordStart(class_2338 pos) {
        recordStart(pos, null);
    }

    public static void recordStart(class_2338 pos, class_2350 face) {
        recordStart(pos, face, null);
    }

    public static void recordStart(class_2338 pos, class_2350 face, class_243 hitLocation) {
        miningActive = true;
        triggered = true;
        triggerEpoch++;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        class_2680 state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordContinue(class_2338 pos) {
        recordContinue(pos, null);
    }

    public static void recordContinue(class_2338 pos, class_2350 face) {
        recordContinue(pos, face, null);
    }

    public static void recordContinue(class_2338 pos, class_2350 face, class_243 hitLocation) {
        miningActive = true;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        class_2680 state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * Same as recordStart but leaves miningActive unchanged, so peekTarget returns a target only
     * if mining was already active.
     */
    public static void recordAttempt(class_2338 pos, class_2350 face, class_243 hitLocation) {
        triggered = true;
        triggerEpoch++;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        class_2680 state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * The trigger, epoch, lastRecordNano and trackable cache are kept, so wasRecentMining and
     * peekRecentTarget still answer right after a stop.
     */
    public static void recordStop() {
        miningActive = false;
        miningMud = false;
        miningPos = null;
        miningFace = class_2350.field_11043;
        miningHitLocation = null;
    }

    public static boolean isMiningActive() {
        return miningActive;
    }

    public static boolean isMiningMud() {
        return miningMud;
    }

    /**
     * Returns true at most once per setting; two recordStart calls before one consume give a
     * single true, while the epoch rises by two.
     */
    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    /**
     * Reads the block again on each call, so a missing world or a state with method_26215 true
     * gives null even while mining is active.
     */
    public static Target peekTarget() {
        if (!miningActive) {
            return null;
        }
        class_2680 state = resolveState(miningPos);
        if (miningPos == null || state == null || state.method_26215()) {
            return null;
        }
        return new Target(miningPos, miningFace, state, miningHitLocation);
    }

    /**
     * With a 500,000,000 ns window, a target cached 0.6 s ago gives null; unlike peekTarget, the
     * stored state is not read again.
     */
    public static Target peekRecentTarget(long windowNanos) {
        if (windowNanos <= 0L || lastTrackableNano <= 0L) {
            return null;
        }
        if (System.nanoTime() - lastTrackableNano > windowNanos) {
            return null;
        }
        if (lastTrackablePos == null || lastTrackableState == null || lastTrackableState.method_26215()) {
            return null;
        }
        return new Target(lastTrackablePos, lastTrackableFace, lastTrackableState, lastTrackableHitLocation);
    }

    public static class_2338 peekPos() {
        return miningPos;
    }

    public static class_2350 peekFace() {
        return miningFace;
    }

    public static class_2680 peekState() {
        return resolveState(miningPos);
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    public static boolean wasRecentMining(long windowNanos) {
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    /**
     * Gives null with no client, world or position, which makes isMudBlock false and skips
     * caching.
     */
    private static class_2680 resolveState(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || pos == null) {
            return null;
        }
        return mc.field_1687.method_8320(pos);
    }

    /**
     * Mud means exactly one of these four block constants.
     */
    private static boolean isMudBlock(class_2680 state) {
        if (state == null) {
            return false;
        }
        return state.method_27852(class_2246.field_37576)
            || state.method_27852(class_2246.field_37556)
            || state.method_27852(class_2246.field_37557)
            || state.method_27852(class_2246.field_37547);
    }

    private static void cacheTrackableTarget(class_2338 pos, class_2350 face, class_243 hitLocation, class_2680 state) {
        if (pos == null || state == null || state.method_26215()) {
            return;
        }
        lastTrackablePos = pos.method_10062();
        // A null face falls back to miningFace, which the caller has already updated when a face
        // was given.
        lastTrackableFace = face != null ? face : miningFace;
        lastTrackableHitLocation = hitLocation;
        lastTrackableState = state;
        lastTrackableNano = System.nanoTime();
    }
}
