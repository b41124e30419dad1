/*
 * Plays a looping climb clip on the swim pose handler while the player climbs upward, and makes
 * way for main-hand animations. Each tick runs a chain of guards, and failing any of them ends the
 * climb through stopClimbIfNeeded. Once climbing, tick tracks hand-swap and equip phases, skips
 * the arm that a one-armed main animation is using and blends it back afterwards, and pauses the
 * loop while the player is not moving. A dual-handed main animation suspends the whole climb clip,
 * and a later climbing tick resumes it with a short blend-in. Hand stacks are snapshotted at the
 * end of every climbing tick so that the next tick can spot a swap.
 */
package punchy.client.state;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public class ClimbStateMachine {

    private static final String CLIMB_CLIP_NAME = "climb";
    /**
     * Blend-in used when the climb resumes after a suspension, or when a skipped arm comes back.
     */
    private static final float RESUME_BLEND_IN_SECONDS = 0.25f;

    /**
     * After an equip ends, updateEquipSequenceState keeps reporting a transition for this many
     * more ticks.
     */
    private static final int EQUIP_RELEASE_TICKS = 6;

    /**
     * Hold length after a fresh press of the field_1831 key; a swap detected from stack changes
     * uses 6 instead.
     */
    private static final int SWAP_HOLD_TICKS = 12;

    private boolean wasClimbing;
    /**
     * Set when a dual-handed main animation stopped the climb, so that resuming uses the resume
     * blend-in.
     */
    private boolean suspendedByMain;
    /**
     * Arm currently skipped on the climb clip because a main animation is using it; while it is
     * non-null, that arm still has to be blended back in.
     */
    private class_1306 suppressedMainArm;
    private boolean equipSequenceActive;
    private int equipReleaseTicks;
    private boolean equipTransitionActiveThisTick;
    private boolean swapHoldActiveThisTick;
    private int swapHoldTicks;
    private boolean swapKeyDown;
    /**
     * Hand stacks from the end of the last climbing tick, compared with the current ones to detect
     * a swap.
     */
    private class_1799 lastMain = class_1799.field_8037;
    private class_1799 lastOff = class_1799.field_8037;
    private boolean swapSuspendActive;
    /**
     * Static and read through shouldSuppressSwimForSwap, so every instance shares it; each
     * climbing tick and each stop reset it to false.
     */
    private static boolean suppressSwimForSwap;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            stopClimbIfNeeded();
            return;
        }
        if (!PunchyConfig.enableClimbAnimation()) {
            stopClimbIfNeeded();
            return;
        }
        if (!client.field_1690.method_31044().method_31034()) {
            stopClimbIfNeeded();
            return;
        }

        class_746 player = client.field_1724;
        if (!isClimbingUp(client, player)) {
            stopClimbIfNeeded();
            return;
        }

        boolean mainActive = isMainAnimationActive();
        // A dual-handed main animation needs both arms, so the climb clip is stopped outright
        // instead of skipping one arm; wasClimbing stays set, so the next climbing tick resumes
        // it.
        if (mainActive && isMainDualHanded()) {
            suspendForMainAnimation();
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CLIMB_CLIP_NAME);
        if (clip == null) {
            stopClimbIfNeeded();
            return;
        }

        // On the first climbing tick the snapshots are seeded from the current hands, so
        // updateSwapHold's first comparison starts from the hands as they are now.
        if (!wasClimbing) {
            lastMain = copyStack(player.method_6047());
            lastOff = copyStack(player.method_6079());
            swapHoldTicks = 0;
            swapSuspendActive = false;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        swapHoldActiveThisTick = updateSwapHold(client, player);
        suppressSwimForSwap = false;
        boolean equipTransition = updateEquipSequenceState();
        equipTransitionActiveThisTick = equipTransition;
        // During an equip phase the main arm is skipped even if no arm resolves now, in which case
        // the last skipped arm is used.
        if (equipTransition) {
            class_1306 equipArm = resolveMainArm();
            if (equipArm != null) {
                suppressedMainArm = equipArm;
                handler.requestSkipArm(equipArm);
            } else if (suppressedMainArm != null) {
                handler.requestSkipArm(suppressedMainArm);
            }
        }
        // Once no main animation runs and the equip phase has ended, the skipped arm gets a
        // blend-in request and is forgotten.
        if (mainActive) {
            suppressClimbArmForMainAnimation();
        } else if (!equipTransition && suppressedMainArm != null) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
        // An arm can still be set here only after the main-animation branch, so the handler's next
        // blend-in uses the resume duration.
        if (!equipTransition && suppressedMainArm != null) {
            handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
        }
        if (!mainActive && suspendedByMain) {
            handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
            suspendedByMain = false;
        }
        // These settings are applied on every tick, not once, so any change made to them between
        // ticks is overwritten. Not moving pauses the loop instead of stopping it.
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        handler.setPaused(!isMoving(client));

        // Restarts only when nothing is playing or another clip holds the handler, so the loop is
        // not reset each tick.
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, speedMultiplier, false, false);
        }
        lastMain = copyStack(player.method_6047());
        lastOff = copyStack(player.method_6079());
        wasClimbing = true;
    }

    private boolean isClimbingUp(class_310 client, class_746 player) {
        if (client == null || player == null) {
            return false;
        }
        if (!player.method_6101()) {
            return false;
        }
        double dy = player.method_18798().field_1351;
        // Upward velocity above 0.02 counts on its own; otherwise holding the field_1894 or
        // field_1903 key counts, and method_6101 must be true either way.
        if (dy > 0.02) {
            return true;
        }

        if (client.field_1690 == null) {
            return false;
        }
        return client.field_1690.field_1894.method_1434() || client.field_1690.field_1903.method_1434();
    }

    private void suspendForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        // Only a clip named climb is stopped, because SWIM_HANDLER may hold another clip. Looping,
        // pause and freeze are cleared before the blend-out.
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
            suspendedByMain = true;
            suppressedMainArm = null;
        }
    }

    private void stopClimbIfNeeded() {
        // Does nothing unless a climb was running; otherwise it puts all per-climb state back to
        // defaults so the next climb starts fresh.
        if (!wasClimbing) return;
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }
        wasClimbing = false;
        suspendedByMain = false;
        suppressedMainArm = null;
        equipSequenceActive = false;
        equipReleaseTicks = 0;
        equipTransitionActiveThisTick = false;
        swapHoldActiveThisTick = false;
        swapHoldTicks = 0;
        swapKeyDown = false;
        lastMain = class_1799.field_8037;
        lastOff = class_1799.field_8037;
        swapSuspendActive = false;
        suppressSwimForSwap = false;
    }

    private boolean isMoving(class_310 client) {
        if (client == null || client.field_1690 == null || client.field_1724 == null) {
            return false;
        }
        boolean forward = client.field_1690.field_1894.method_1434();
        boolean back = client.field_1690.field_1881.method_1434();
        boolean left = client.field_1690.field_1913.method_1434();
        boolean right = client.field_1690.field_1849.method_1434();
        boolean jump = client.field_1690.field_1903.method_1434();
        boolean sneak = client.field_1690.field_1832.method_1434();

        // Any of the six keys counts as moving. Failing that, when method_6101 is true any
        // vertical speed above 0.001 counts; otherwise field_6212 or field_6250 above 0.001 does.
        if (forward || back || left || right || jump || sneak) {
            return true;
        }
        if (client.field_1724.method_6101()) {
            return Math.abs(client.field_1724.method_18798().field_1351) > 0.001;
        }
        return Math.abs(client.field_1724.field_6212) > 0.001f || Math.abs(client.field_1724.field_6250) > 0.001f;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    private boolean isEquipClipActive() {
        if (!isMainAnimationActive()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "hand_in".equals(name) || "hand_out".equals(name);
    }

    /**
     * A main animation with no dual-handed flag, no active arm and no source arm is also treated
     * as dual-handed, since no single arm can be picked for it.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * Null when nothing plays or the animation is dual-handed; otherwise the handler's active arm,
     * or the source arm if that is unset.
     */
    private class_1306 resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        class_1306 active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    /**
     * Skips, on the climb clip, the arm the main animation is using. If no single arm resolves,
     * the arm skipped before is restored, unless an equip phase is still running.
     */
    private void suppressClimbArmForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        if (!handler.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip clip = handler.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            suppressedMainArm = null;
            return;
        }
        class_1306 mainArm = resolveMainArm();
        boolean equipTransition = equipTransitionActiveThisTick;
        if (isEquipClipActive() && equipTransition) {
            class_1306 equipArm = resolveMainArm();
            if (equipArm != null) {
                mainArm = equipArm;
            }
        }
        if (mainArm != null) {
            handler.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }
        if (suppressedMainArm != null && !equipTransition) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    private boolean isEquipTransitionActive() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        return HandEquipStateMachine.getActiveType() != null;
    }

    private boolean isEquipActiveRaw() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        if (HandEquipStateMachine.getActiveType() != null) {
            return true;
        }
        return isEquipClipActive();
    }

    /**
     * Trace: an active tick sets the counter to 6 and returns true. Later inactive ticks return
     * true while counting 6 down to 0, then one more tick clears the sequence and returns false,
     * so the transition outlasts the equip by 6 ticks.
     */
    private boolean updateEquipSequenceState() {
        boolean activeNow = isEquipTransitionActive() || isEquipClipActive();
        if (activeNow) {
            equipSequenceActive = true;
            equipReleaseTicks = EQUIP_RELEASE_TICKS;
            return true;
        }
        if (!equipSequenceActive) {
            return false;
        }
        if (equipReleaseTicks > 0) {
            equipReleaseTicks--;
            return true;
        }
        equipSequenceActive = false;
        return false;
    }

    private boolean updateSwapHold(class_310 client, class_746 player) {
        if (player == null || client == null || client.field_1690 == null) {
            swapHoldTicks = 0;
            return false;
        }
        // Only the press edge counts, measured against swapKeyDown from the previous call, so
        // holding the key down sets the hold just once.
        boolean down = client.field_1690.field_1831.method_1434();
        boolean pressed = down && !swapKeyDown;
        swapKeyDown = down;
        if (pressed) {
            swapHoldTicks = SWAP_HOLD_TICKS;
            return true;
        }
        class_1799 currentMain = player.method_6047();
        class_1799 currentOff = player.method_6079();
        boolean mainChanged = !isSameStack(lastMain, currentMain);
        boolean offChanged = !isSameStack(lastOff, currentOff);
        boolean swapDetected = false;
        // A swap shows up as the two hand stacks trading places (either may be empty)
        if (mainChanged || offChanged) {
            boolean lastMainEmpty = isEmpty(lastMain);
            boolean lastOffEmpty = isEmpty(lastOff);
            boolean currentMainEmpty = isEmpty(currentMain);
            boolean currentOffEmpty = isEmpty(currentOff);
            if (!lastMainEmpty && !lastOffEmpty
                    && isSameStack(currentMain, lastOff)
                    && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (!lastMainEmpty && lastOffEmpty && currentMainEmpty
                    && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (lastMainEmpty && !lastOffEmpty && currentOffEmpty
                    && isSameStack(currentMain, lastOff)) {
                swapDetected = true;
            }
        }
        // Trace with no further events: a detected swap sets 6 and returns true without counting
        // down, then the next 6 ticks return true while counting to 0. That makes 7 active ticks,
        // and a key press (12) gives 13.
        if (swapDetected) {
            swapHoldTicks = 6;
        }
        boolean active = swapHoldTicks > 0;
        if (swapHoldTicks > 0 && !swapDetected) {
            swapHoldTicks--;
        }
        return active;
    }

    /**
     * Two empty stacks (null or method_7960) match, a single empty never matches, and otherwise
     * method_31577 decides.
     */
    private boolean isSameStack(class_1799 first, class_1799 second) {
        if (isEmpty(first) && isEmpty(second)) {
            return true;
        }
        if (isEmpty(first) || isEmpty(second)) {
            return false;
        }
        return class_1799.method_31577(first, second);
    }

    private boolean isEmpty(class_1799 stack) {
        return stack == null || stack.method_7960();
    }

    /**
     * Null and empty both become field_8037, so the snapshot fields never hold null.
     */
    private class_1799 copyStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        return stack.method_7972();
    }

    public static boolean shouldSuppressSwimForSwap() {
        return suppressSwimForSwap;
    }
}
