/*
 * Drives the swim overlay on the shared SWIM_HANDLER once per client tick. It decides whether the
 * player is swimming underwater, swimming at the surface or falling toward water, then plays,
 * switches or stops the matching clip. tick is the entry point. It first skips or restores the arm
 * claimed by a main POSE_HANDLER animation, then runs the falling-in-water check, then the swim
 * check. The fields carry state from one tick to the next, and surface swimming yields to
 * WalkOnWaterStateMachine while that machine still owns the pose.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.class_1306;
import net.minecraft.class_1690;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3486;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class SwimmingStateMachine {
    /**
     * The fall clip starts only when the water surface below is at least this many blocks under
     * the player's block position.
     */
    private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
    /**
     * findWaterDistanceBelow checks the start block plus this many blocks below it, so 65
     * positions in all.
     */
    private static final int MAX_WATER_SCAN_BLOCKS = 64;
    /**
     * Passed to setBlendInDurationNext just before the fall clip is played, so it applies only to
     * that start.
     */
    private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
    /**
     * Timeline scale for both swim clips while method_5624 is false or there is no player. At 0.6
     * the stroke runs at 60% of its normal rate.
     */
    private static final float SWIM_NO_SHIFT_SPEED_MULTIPLIER = 0.6f;

    /**
     * Set only after playOverlay succeeds, so stopSwim runs once on the tick swimming ends rather
     * than on every idle tick.
     */
    private boolean wasSwimming;
    /**
     * True while this class owns a running fall clip, so it can be stopped once its conditions
     * end.
     */
    private boolean wasFallingInWater;
    /**
     * Cleared each tick before handleFallingInWater runs. It is set when the fall clip ends, which
     * keeps the swim from starting on that same tick.
     */
    private boolean suppressSwimThisTick;
    /**
     * Arm the last one-armed stroke played on, or null for a two-armed stroke or no stroke. When
     * it differs from the new arm, the old arm is cleared or skipped.
     */
    private class_1306 lastSwimArm;
    /**
     * Main-animation arm currently skipped in the swim clip. It is remembered so that arm can be
     * blended back in once the main animation releases it.
     */
    private class_1306 suppressedMainArm;

    public void tick(class_310 client) {
        // Without a client or player nothing is read or changed, and the flags keep their values.
        if (client == null || client.field_1724 == null) {
            return;
        }
        // stopAllSwimOverlays stops only this class's three clips, so another clip on SWIM_HANDLER
        // keeps playing.
        if (!PunchyConfig.enableSwimAnimation()) {
            stopAllSwimOverlays();
            return;
        }

        if (client.field_1724.method_5854() instanceof class_1690) {
            stopAllSwimOverlays();
            return;
        }

        // This must run before the swim decision, because it works on whatever swim clip is still
        // playing from the previous tick.
        suppressSwimArmForMainAnimation();
        suppressSwimThisTick = false;

        boolean isSubmerged = client.field_1724.method_5869();
        // isAboveWaterSwimming is not even called while submerged, since the two modes exclude
        // each other.
        boolean isAboveWaterSwim = !isSubmerged && isAboveWaterSwimming(client);
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // While walk-on-water render locomotion is active, surface swimming takes over only in
        // swim pose. Otherwise its trigger, its gap or its ownership of the current pose blocks
        // surface swimming.
        if (isAboveWaterSwim && walkOnWater != null) {
            if (walkOnWater.isRenderLocomotionActive()) {
                if (client.field_1724.method_5681()) {
                    // In swim pose: hand the surface over from walk-on-water to swimming.
                    walkOnWater.beginSurfaceSwimHandoff();
                } else {
                    isAboveWaterSwim = false;
                }
            } else {
                if (walkOnWater.isTriggerActiveOrInGap(client)) {
                    isAboveWaterSwim = false;
                } else if (walkOnWater.isCurrentPoseOwnedByWalkOnWater()) {
                    // Walk-on-water still owns the current pose.
                    isAboveWaterSwim = false;
                }
            }
        }
        boolean isInWater = client.field_1724.method_5799();
        boolean onGround = client.field_1724.method_24828();
        boolean hasSolidSupportAtFeet = hasSolidSupportAtFeet(client);

        boolean forward = client.field_1690 != null && client.field_1690.field_1894.method_1434();
        boolean leftKey = client.field_1690 != null && client.field_1690.field_1913.method_1434();
        boolean rightKey = client.field_1690 != null && client.field_1690.field_1849.method_1434();

        // A non-zero field_6212 overrides the left and right keys: positive sets only leftKey,
        // negative sets only rightKey. For example, 0.98 with the right key held gives leftKey
        // true and rightKey false.
        float strafe = client.field_1724.field_6212;
        if (Math.abs(strafe) > 0.001f) {
            leftKey = strafe > 0;
            rightKey = strafe < 0;
        }
        // Only forward, left and right count here. With no other key tested, backing up alone
        // stops the stroke.
        boolean moving = forward || leftKey || rightKey;

        handleFallingInWater(client, isInWater, onGround);
        // Out of water and not surface swimming: the stroke is stopped only if this class had
        // started it.
        if (!isSubmerged && !isAboveWaterSwim) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
                lastSwimArm = null;
            }
            return;
        }

        boolean activeSwimPose = client.field_1724.method_5681();
        // The stroke stops when the player stands on solid support outside swim pose, has no
        // movement key, or the fall clip ended this tick.
        if ((!activeSwimPose && hasSolidSupportAtFeet) || !moving || suppressSwimThisTick) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
                lastSwimArm = null;
            }
            return;
        }

        // If playOverlay refuses, wasSwimming keeps its earlier value, so a stroke already running
        // can still be stopped later.
        AnimationClip swimClip = isAboveWaterSwim ? resolveAboveWaterClip() : PunchyAnimationManager.SWIMING_CLIP;
        if (playOverlay(swimClip, forward, leftKey, rightKey, false)) {
            wasSwimming = true;
        }
    }

    /**
     * Chooses the arm or arms for the stroke and starts or switches the clip. It returns false
     * when nothing may play. A main animation's arm pushes the stroke to the other arm, and
     * suppressed arms are skipped. freezeAtStart goes to setFrozen, and tick always passes false.
     */
    private boolean playOverlay(AnimationClip clip, boolean forward, boolean leftKey, boolean rightKey, boolean freezeAtStart) {
        if (clip == null) {
            return false;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1f, 0f);
        class_1306 mainArm = resolveMainArm();
        // An arm is suppressed when its held stack disables swimming or when either item animation
        // manager reports suppression for it.
        boolean leftSuppressed = isArmBlockedBySwimFlag(class_310.method_1551(), class_1306.field_6182)
                || BedrockItemAnimationManager.isSwimSuppressed(class_1306.field_6182)
                || ItemAnimationManager.isSwimSuppressed(class_1306.field_6182);
        boolean rightSuppressed = isArmBlockedBySwimFlag(class_310.method_1551(), class_1306.field_6183)
                || BedrockItemAnimationManager.isSwimSuppressed(class_1306.field_6183)
                || ItemAnimationManager.isSwimSuppressed(class_1306.field_6183);
        // With both arms suppressed there is nothing to animate. The handler is left as it is, and
        // the caller keeps wasSwimming unchanged.
        if (leftSuppressed && rightSuppressed) {
            return false;
        }
        // A two-armed stroke needs forward or both strafe directions, and any single suppressed
        // arm forces a one-armed stroke.
        boolean dualAllowed = forward || (leftKey && rightKey);
        if (leftSuppressed || rightSuppressed) {
            dualAllowed = false;
        }
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(!dualAllowed || mainArm != null);

        // A two-handed main animation blocks swimming unless it is the hand_in/hand_out equip
        // pose. A running stroke is then stopped with stopWithoutClear and the state is reset.
        if (mainArm == null && isMainDualHanded() && !isDualHandedEquipPoseActive()) {
            if (wasSwimming) {
                stopSwimWithoutClear();
                wasSwimming = false;
                lastSwimArm = null;
            }
            return false;
        }
        // effectTime is the current time only when this same clip is already playing. Otherwise 0
        // is used for the dual-handed query.
        float effectTime = 0f;
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == clip) {
            effectTime = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        }
        boolean dualActive = dualAllowed && PunchyAnimationManager.isDualHandedActive(class_310.method_1551(), clip, effectTime);
        class_1306 desiredArm;
        // A main animation holds one arm, so the stroke uses the opposite arm. It moves back to
        // the main arm only when the opposite arm is suppressed and the main arm is not. Example:
        // main arm right, left suppressed, so the stroke plays on the right arm.
        if (mainArm != null) {
            dualActive = false;
            desiredArm = opposite(mainArm);
            if (desiredArm == class_1306.field_6182 && leftSuppressed && !rightSuppressed) {
                desiredArm = class_1306.field_6183;
            } else if (desiredArm == class_1306.field_6183 && rightSuppressed && !leftSuppressed) {
                desiredArm = class_1306.field_6182;
            } else if ((desiredArm == class_1306.field_6182 && leftSuppressed)
                    || (desiredArm == class_1306.field_6183 && rightSuppressed)) {
                return false;
            }
        } else {
            // A left key gives the right arm and a right key gives the left arm. When no arm was
            // picked and exactly one arm is suppressed, the free arm is used.
            desiredArm = dualActive ? null : resolveSwimArm(forward, leftKey, rightKey, mainArm);
            if (desiredArm == null && leftSuppressed ^ rightSuppressed) {
                desiredArm = leftSuppressed ? class_1306.field_6183 : class_1306.field_6182;
            }

            // When a one-armed stroke starts or changes arm, the arm that stops stroking gets
            // requestClearArm. It gets requestSkipArm instead when it equals mainArm.
            if (!dualActive) {
                if (lastSwimArm == null && desiredArm != null) {
                    class_1306 clearArm = opposite(desiredArm);
                    if (clearArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(clearArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(clearArm);
                    }
                } else if (lastSwimArm != null && desiredArm != null && lastSwimArm != desiredArm) {
                    if (lastSwimArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(lastSwimArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(lastSwimArm);
                    }
                }
            }
        }

        // A two-armed stroke skips each suppressed arm. A one-armed choice that landed on a
        // suppressed arm moves to the other arm, or becomes null if both are suppressed.
        if (desiredArm == null) {
            if (leftSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(class_1306.field_6182);
            }
            if (rightSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(class_1306.field_6183);
            }
        } else if (desiredArm == class_1306.field_6182 && leftSuppressed) {
            desiredArm = rightSuppressed ? null : class_1306.field_6183;
        } else if (desiredArm == class_1306.field_6183 && rightSuppressed) {
            desiredArm = leftSuppressed ? null : class_1306.field_6182;
        }
        if (desiredArm == null && leftSuppressed && rightSuppressed) {
            return false;
        }

        // lastSwimArm is recorded only when the clip will play, so a refused call leaves the
        // previous arm for the next comparison.
        lastSwimArm = desiredArm;
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(desiredArm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(freezeAtStart);
        PunchyAnimationManager.SWIM_HANDLER.setPaused(false);
        float swimSpeed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float swimTimeScale = 1.0f;
        // The slowdown applies only to the two swim clips. Other clips and sprinting keep a
        // timeline scale of 1.0.
        if ((clip == PunchyAnimationManager.SWIMING_CLIP || clip == PunchyAnimationManager.SWIMING_ABOVE_CLIP)
                && (class_310.method_1551().field_1724 == null || !class_310.method_1551().field_1724.method_5624())) {
            swimTimeScale = SWIM_NO_SHIFT_SPEED_MULTIPLIER;
        }
        PunchyAnimationManager.SWIM_HANDLER.setSpeedMultiplier(swimSpeed);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(swimTimeScale);
        // A fresh surface stroke rebases from POSE_HANDLER when walk-on-water owns that pose, so
        // it starts from the pose already shown. Every other case plays from the beginning.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            if (clip == resolveAboveWaterClip() && canRebaseFromWalkOnWater()) {
                PunchyAnimationManager.SWIM_HANDLER.playAtTimeRebasedFromHandlerReturnToOrigin(
                    PunchyAnimationManager.POSE_HANDLER,
                    clip,
                    swimSpeed,
                    false,
                    0f
                );
            } else {
                PunchyAnimationManager.SWIM_HANDLER.play(clip, swimSpeed, false, false);
            }
        } else if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            AnimationClip fromClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            float fallbackStart = remapSwimTransitionStartTime(
                fromClip,
                clip,
                PunchyAnimationManager.SWIM_HANDLER.getCurrentTime()
            );
            if (fromClip == resolveAboveWaterClip() && clip == PunchyAnimationManager.SWIMING_CLIP) {
                // Blend from the current pose instead of starting at a remapped time.
                PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, swimSpeed, false);
            } else {
                PunchyAnimationManager.SWIM_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
                    clip,
                    swimSpeed,
                    false,
                    fallbackStart
                );
            }
        }
        // True is also returned when the same clip was already playing and only its settings were
        // refreshed.
        return true;
    }

    /**
     * Handles three cases: the fall clip is missing, a fall is already running and is checked for
     * its end, or a new fall may start. A main animation stops the fall clip without clearing and
     * wins in every case.
     */
    private void handleFallingInWater(class_310 client, boolean isInWater, boolean onGround) {
        AnimationClip fallClip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
        if (fallClip == null) {
            wasFallingInWater = false;
            return;
        }

        if (isMainAnimationActive()) {
            if (wasFallingInWater) {
                stopFallingInWaterWithoutClear();
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }

        if (wasFallingInWater) {
            // The fall ends on water, ground or no longer falling. suppressSwimThisTick keeps the
            // swim from starting on the same tick, and the method returns either way so start
            // checks are skipped.
            if (isInWater || onGround || !isActuallyFallingTowardWater(client)) {
                stopFallingInWater();
                suppressSwimThisTick = true;
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }

        if (isInWater || !shouldStartFallingInWater(client)) {
            return;
        }

        // Only the held stacks' swim flags are checked here. The item animation managers are not
        // asked, unlike in playOverlay.
        boolean leftBlocked = isArmBlockedBySwimFlag(client, class_1306.field_6182);
        boolean rightBlocked = isArmBlockedBySwimFlag(client, class_1306.field_6183);
        if (leftBlocked && rightBlocked) {
            return;
        }
        // A different clip already on SWIM_HANDLER, such as a stroke, is never interrupted by the
        // fall clip.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != fallClip) {
            return;
        }
        // With one blocked arm the fall clip plays one-armed on the free arm. With both arms free,
        // dualArm stays null and the dual-handed flag is not ignored.
        class_1306 dualArm = null;
        if (leftBlocked && !rightBlocked) {
            dualArm = class_1306.field_6183;
        } else if (rightBlocked && !leftBlocked) {
            dualArm = class_1306.field_6182;
        }
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(dualArm != null);
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(dualArm);
        if (leftBlocked) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(class_1306.field_6182);
        }
        if (rightBlocked) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(class_1306.field_6183);
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        float fallSpeed = PunchyAnimationManager.clipSpeedMultiplier(fallClip);
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != fallClip) {
            PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(FALLING_IN_WATER_BLEND_IN_SECONDS);
            PunchyAnimationManager.SWIM_HANDLER.play(fallClip, fallSpeed, false, false);
        }

        // This is set even when the clip was already running, which claims a fall clip left over
        // from an earlier tick.
        wasFallingInWater = true;
    }

    private void stopFallingInWater() {
        // Looping and timeline scale are reset before stopping, so the next clip does not inherit
        // looping or a 0.6 scale.
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopFallingInWaterWithoutClear() {
        // Used when a main animation takes over. It stops with stopWithoutClear rather than the
        // blend-out stop.
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Example: player block at y=80 and water found at y=74. The surface is then 75 and the
     * distance 5, which meets the minimum and starts the clip. A result of -1 never starts it.
     */
    private boolean shouldStartFallingInWater(class_310 client) {
        if (client.field_1724 == null) {
            return false;
        }
        if (!isActuallyFallingTowardWater(client)) {
            return false;
        }
        int distance = findWaterDistanceBelow(client.field_1724.method_37908(), client.field_1724.method_24515());
        return distance >= MIN_FALL_HEIGHT_BLOCKS;
    }

    private boolean isActuallyFallingTowardWater(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        // Falling means none of method_24828, method_5799 or method_6128 holds and the field_7479
        // ability is off. Vertical speed must be below -0.08 and field_6017 above 1.5. Example: vy
        // of -0.05 returns false.
        if (client.field_1724.method_24828()
                || client.field_1724.method_5799()
                || client.field_1724.method_6128()) {
            return false;
        }
        if (client.field_1724.method_31549().field_7479) {
            return false;
        }

        double vy = client.field_1724.method_18798().field_1351;
        if (vy >= -0.08d) {
            return false;
        }

        return client.field_1724.field_6017 > 1.5f;
    }

    /**
     * Walks down from start. The first water block gives the distance to the block above it. A
     * solid block hit first, or no water within range, gives -1. Water in the start block gives
     * startY - (startY+1) = -1, which Math.max turns into 0.
     */
    private int findWaterDistanceBelow(class_1937 world, net.minecraft.class_2338 start) {
        if (world == null || start == null) {
            return -1;
        }

        int startY = start.method_10264();
        // A single mutable position is reused, and only its Y changes on each step.
        net.minecraft.class_2338.class_2339 cursor = new net.minecraft.class_2338.class_2339(start.method_10263(), startY, start.method_10260());
        for (int i = 0; i <= MAX_WATER_SCAN_BLOCKS; i++) {
            int y = startY - i;
            cursor.method_33098(y);
            if (world.method_8316(cursor).method_15767(class_3486.field_15517)) {
                int waterSurfaceY = y + 1;
                return Math.max(0, startY - waterSurfaceY);
            }
            if (world.method_8320(cursor).method_51366()) {
                return -1;
            }
        }
        return -1;
    }

    private void stopSwim() {
        // Same reset as stopFallingInWater, so a later clip does not inherit the looping flag or
        // the slowed timeline.
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopSwimWithoutClear() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Stops the handler only when it plays one of the three clips this class starts, but always
     * resets the three state fields. suppressedMainArm is left as it is.
     */
    private void stopAllSwimOverlays() {
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            if (clip == PunchyAnimationManager.SWIMING_CLIP
                    || clip == PunchyAnimationManager.SWIMING_ABOVE_CLIP
                    || clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP) {
                PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
                PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
                PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
            }
        }
        wasSwimming = false;
        wasFallingInWater = false;
        lastSwimArm = null;
    }

    /**
     * Returns null when both arms should stroke or no strafe key is held. A left key maps to the
     * right arm and a right key to the left arm.
     */
    private class_1306 resolveSwimArm(boolean forward, boolean leftKey, boolean rightKey, class_1306 mainArm) {
        if (mainArm != null) {
            return opposite(mainArm);
        }
        if (forward || (leftKey && rightKey)) {
            return null;
        }
        if (leftKey) {
            return class_1306.field_6183;
        }
        if (rightKey) {
            return class_1306.field_6182;
        }
        return null;
    }

    /**
     * A main animation counts as active when POSE_HANDLER is playing and has a clip.
     */
    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * A main animation counts as two-handed when the manager reports dual-handed, or when neither
     * an active arm nor a source arm is known. Reaching the last line means no arm is known.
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
     * Matches hand_in and hand_out, exactly or with an underscore suffix, ignoring case under
     * Locale.ROOT. For example "Hand_In_Fast" matches but "handin" does not. The pose must have no
     * active arm and be dual-handed at its current time.
     */
    private boolean isDualHandedEquipPoseActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.toLowerCase(java.util.Locale.ROOT);
        boolean isEquip = key.equals("hand_in")
            || key.equals("hand_out")
            || key.startsWith("hand_in_")
            || key.startsWith("hand_out_");
        if (!isEquip) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    /**
     * Returns null when there is no main animation or it uses both hands. Otherwise it prefers
     * POSE_HANDLER's active arm and falls back to the source arm.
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
     * While a swim clip plays, the main animation's arm is skipped again on every tick. When the
     * claim ends, that arm is blended back in once. Any other clip, including the fall clip, drops
     * the memory without a blend.
     */
    private void suppressSwimArmForMainAnimation() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            suppressedMainArm = null;
            return;
        }
        class_1306 mainArm = resolveMainArm();
        if (mainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
        } else {
            if (suppressedMainArm != null) {
                PunchyAnimationManager.SWIM_HANDLER.requestBlendInArm(suppressedMainArm);
                suppressedMainArm = null;
            }
        }
    }

    private class_1306 opposite(class_1306 arm) {
        // Any value other than field_6182, including null, maps to field_6182.
        return arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
    }

    private boolean isArmBlockedBySwimFlag(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return false;
        }
        // The arm is compared with method_6068. A match checks the method_6047 stack and any other
        // arm checks the method_6079 stack.
        boolean mainRight = client.field_1724.method_6068() == class_1306.field_6183;
        class_1306 mainArm = mainRight ? class_1306.field_6183 : class_1306.field_6182;
        if (arm == mainArm) {
            return PunchyTuningConfig.isSwimingDisabledForStack(client.field_1724.method_6047());
        }
        return PunchyTuningConfig.isSwimingDisabledForStack(client.field_1724.method_6079());
    }

    /**
     * True when the feet block is water and at least 2 of the up to 4 blocks counted upward from
     * the feet are unbroken water. Example: water at the feet and one block above, then air, gives
     * 2 and returns true.
     */
    private boolean isDeepWaterForSwim(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1937 world = client.field_1724.method_37908();
        net.minecraft.class_2338 feet = client.field_1724.method_24515();
        if (!world.method_8316(feet).method_15767(class_3486.field_15517)) {
            return false;
        }
        net.minecraft.class_2338.class_2339 cursor = new net.minecraft.class_2338.class_2339(feet.method_10263(), feet.method_10264(), feet.method_10260());
        int waterAbove = 0;
        for (int i = 0; i < 4; i++) {
            cursor.method_33098(feet.method_10264() + i);
            if (!world.method_8316(cursor).method_15767(class_3486.field_15517)) {
                break;
            }
            waterAbove += 1;
        }
        return waterAbove >= 2;
    }

    private boolean isAboveWaterSwimming(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        var player = client.field_1724;
        // Surface swimming needs the player out of the submerged and method_5777 water states and
        // without solid support underfoot, yet touching water somewhere in the sampled box.
        if (player.method_5869() || player.method_5777(class_3486.field_15517)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * When the built-in clip is missing, the custom clip is looked up on every call. Comparisons
     * such as clip == resolveAboveWaterClip() rely on that lookup returning the same instance.
     */
    private AnimationClip resolveAboveWaterClip() {
        AnimationClip clip = PunchyAnimationManager.SWIMING_ABOVE_CLIP;
        if (clip != null) {
            return clip;
        }
        return PunchyAnimationManager.resolveCustomClip("swiming_above");
    }

    private boolean canRebaseFromWalkOnWater() {
        PoseHandler source = PunchyAnimationManager.POSE_HANDLER;
        // A rebase is possible only when POSE_HANDLER has a clip that is playing or blending out
        // and walk-on-water owns the current pose.
        boolean sourceActive = source != null
            && source.getCurrentClip() != null
            && (source.isPlaying() || source.isBlendOutActive());
        if (!sourceActive) {
            return false;
        }
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        return walkOnWater != null && walkOnWater.isCurrentPoseOwnedByWalkOnWater();
    }

    /**
     * Keeps the phase fraction across clips. Example: from length 2.0 at time 4.5 wraps to 0.5, a
     * fraction of 0.25, and maps to 0.3 in a clip of length 1.2. A time of -0.5 becomes 1.5.
     * Missing clips or non-positive lengths give 0.
     */
    private float remapSwimTransitionStartTime(AnimationClip fromClip, AnimationClip toClip, float fromTime) {
        if (fromClip == null || toClip == null) {
            return 0f;
        }
        float fromLength = fromClip.getLength();
        float toLength = toClip.getLength();
        if (fromLength <= 0f || toLength <= 0f) {
            return 0f;
        }
        float normalized = fromTime % fromLength;
        if (normalized < 0f) {
            normalized += fromLength;
        }
        return (normalized / fromLength) * toLength;
    }

    /**
     * Samples a 3x3 grid 0.05 above the box bottom. It is true when any water sample rests on a
     * solid block that is not water.
     */
    private boolean isShallowWater(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        class_1937 world = client.field_1724.method_37908();
        class_238 box = client.field_1724.method_5829();
        double sampleY = box.field_1322 + 0.05d;
        // The inset is a quarter of the box width, capped at 0.2. A width of 0.6 gives 0.15, so
        // samples sit at min+0.15, max-0.15 and the center.
        double insetX = Math.min(0.2d, box.method_17939() * 0.25d);
        double insetZ = Math.min(0.2d, box.method_17941() * 0.25d);

        double[] sampleX = new double[] { box.field_1323 + insetX, box.field_1320 - insetX, (box.field_1323 + box.field_1320) * 0.5d };
        double[] sampleZ = new double[] { box.field_1321 + insetZ, box.field_1324 - insetZ, (box.field_1321 + box.field_1324) * 0.5d };

        for (double x : sampleX) {
            for (double z : sampleZ) {
                net.minecraft.class_2338 feetPos = net.minecraft.class_2338.method_49637(x, sampleY, z);
                if (!world.method_8316(feetPos).method_15767(class_3486.field_15517)) {
                    continue;
                }
                net.minecraft.class_2338 below = feetPos.method_10074();
                if (!world.method_8316(below).method_15767(class_3486.field_15517) && world.method_8320(below).method_51366()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same 3x3 grid, but 0.05 below the box bottom. Any solid block there counts as
     * support, even under one corner sample.
     */
    private boolean hasSolidSupportAtFeet(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        class_1937 world = client.field_1724.method_37908();
        class_238 box = client.field_1724.method_5829();
        double sampleY = box.field_1322 - 0.05d;
        double insetX = Math.min(0.2d, box.method_17939() * 0.25d);
        double insetZ = Math.min(0.2d, box.method_17941() * 0.25d);

        double[] sampleX = new double[] { box.field_1323 + insetX, box.field_1320 - insetX, (box.field_1323 + box.field_1320) * 0.5d };
        double[] sampleZ = new double[] { box.field_1321 + insetZ, box.field_1324 - insetZ, (box.field_1321 + box.field_1324) * 0.5d };

        for (double x : sampleX) {
            for (double z : sampleZ) {
                net.minecraft.class_2338 feetPos = net.minecraft.class_2338.method_49637(x, sampleY, z);
                if (world.method_8320(feetPos).method_51366()) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasWaterContactAnyDepth(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        class_1937 world = client.field_1724.method_37908();
        class_238 box = client.field_1724.method_5829();
        // Four heights times the 3x3 grid gives 36 samples. The top sample is capped at 0.05 below
        // the box top, so for a box 0.6 tall it is min(0.55, 0.45), which is 0.45.
        double[] sampleY = new double[] {
            box.field_1322 + 0.01d,
            box.field_1322 + 0.08d,
            box.field_1322 + 0.16d,
            Math.min(box.field_1325 - 0.05d, box.field_1322 + 0.45d)
        };
        double insetX = Math.min(0.2d, box.method_17939() * 0.25d);
        double insetZ = Math.min(0.2d, box.method_17941() * 0.25d);

        double[] sampleX = new double[] { box.field_1323 + insetX, box.field_1320 - insetX, (box.field_1323 + box.field_1320) * 0.5d };
        double[] sampleZ = new double[] { box.field_1321 + insetZ, box.field_1324 - insetZ, (box.field_1321 + box.field_1324) * 0.5d };

        for (double y : sampleY) {
            for (double x : sampleX) {
                for (double z : sampleZ) {
                    net.minecraft.class_2338 pos = net.minecraft.class_2338.method_49637(x, y, z);
                    if (world.method_8316(pos).method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
