/*
 * Drives first-person arm poses, and a mount camera offset, while the local player rides a
 * class_1496 entity, using authored idle, loop and mount clips looked up by name. Once per game
 * tick, tick advances a shared phase clock, eases a motion weight toward moving or still, runs the
 * one-shot mount timer, and eases per-arm weights that give way to absolute riding action clips.
 * Render-time callers (applyToMatrix, applyMountCameraToPart and the effect queries) read these
 * values, mixing each previous* copy with its current one through partialTicks, so every
 * tick-updated field keeps a previous twin. deactivate resets all of this state whenever riding
 * stops or both riding clips are missing.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_1496;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Runtime horse-riding controller.
 *
 * <p>The idle and loop riding clips are sampled on one shared phase and blended by a
 * motion weight; an optional mount clip plays once when the player starts riding.
 */
public final class HorseRidingStateMachine {
    /**
     * Equals 0.02 squared, so it is compared directly with the squared velocity length and no
     * square root is taken.
     */
    private static final double MOVING_SPEED_SQUARED = 0.0004D;
    /**
     * Fixed step added to every clock per tick: 0.05 s at 20 ticks per second.
     */
    private static final float TICK_SECONDS = 1.0F / 20.0F;
    private static final float MOTION_BLEND_IN_SECONDS = 0.16F;
    private static final float MOTION_BLEND_OUT_SECONDS = 0.22F;
    private static final String EFFECT_ABSOLUTE_RIDING_POSE = "absolute_riding_pose";
    private static final float ABSOLUTE_ACTION_BASE_BLEND_SECONDS = 0.12F;

    private static final String IDLE_CLIP_NAME = "newhorse_riding_idle";
    private static final String LOOP_CLIP_NAME = "newhorse_riding_loop";
    private static final String MOUNT_CLIP_NAME = "newhorse_riding_mount";
    private static final float MOUNT_BLEND_IN_SECONDS = 0.14F;
    private static final float MOUNT_BLEND_OUT_SECONDS = 0.18F;

    /**
     * True from the first tick with a usable riding clip until deactivate; a false-to-true change
     * is what starts the mount clip.
     */
    private boolean active;
    /**
     * 0 means the idle clip and 1 the loop clip; it is eased toward its target rather than
     * switched, so the arms never snap.
     */
    private float motionWeight;
    private float previousMotionWeight;
    /**
     * Clock shared by the idle and loop clips so that both are sampled at the same point and stay
     * in step while being mixed.
     */
    private float phaseSeconds;
    private float previousPhaseSeconds;
    /**
     * 1 keeps this arm on its riding pose and 0 leaves it at identity, so an absolute riding
     * action clip can pose it alone.
     */
    private float leftRidingBaseWeight = 1.0F;
    private float previousLeftRidingBaseWeight = 1.0F;
    private float rightRidingBaseWeight = 1.0F;
    private float previousRightRidingBaseWeight = 1.0F;
    /**
     * Time since mounting; it only advances while mountTransitionActive is set.
     */
    private float mountSeconds;
    private float previousMountSeconds;
    private boolean mountTransitionActive;
    /**
     * Integer.MIN_VALUE stands for nothing traced yet, because no real bucket can equal it, so the
     * first sample always counts as new.
     */
    private int lastMountArmTraceBucket = Integer.MIN_VALUE;
    private int lastMountCameraTraceBucket = Integer.MIN_VALUE;
    private int lastMountCameraPipelineTraceBucket = Integer.MIN_VALUE;
    private String lastTraceSignature;

    private AnimationClip idleClip;
    private AnimationClip loopClip;
    private AnimationClip mountClip;
    private final PoseHandler clipSampler = new PoseHandler();

    /**
     * Previous values are copied before any early return, so that render interpolation between
     * previous and current values always spans exactly one tick.
     */
    public void tick(class_310 client) {
        previousMotionWeight = motionWeight;
        previousPhaseSeconds = phaseSeconds;
        previousLeftRidingBaseWeight = leftRidingBaseWeight;
        previousRightRidingBaseWeight = rightRidingBaseWeight;
        previousMountSeconds = mountSeconds;
        if (client == null || client.field_1724 == null
                || !(client.field_1724.method_5854() instanceof class_1496 horse)) {
            deactivate();
            return;
        }

        // Clips are looked up again on every tick rather than cached once, so a clip that appears
        // or disappears takes effect on the next tick.
        idleClip = PunchyAnimationManager.resolveCustomClip(IDLE_CLIP_NAME);
        loopClip = PunchyAnimationManager.resolveCustomClip(LOOP_CLIP_NAME);
        mountClip = PunchyAnimationManager.resolveCustomClip(MOUNT_CLIP_NAME);
        if (idleClip == null && loopClip == null) {
            deactivate();
            return;
        }

        // Read before active is set below: also true on the first tick after clips come back
        // following a deactivate.
        boolean justMounted = !active;
        MotionState motion = sampleMotion(client, horse);
        active = true;
        // With no mount clip, riding starts straight on the idle and loop mix.
        if (justMounted && mountClip != null) {
            mountSeconds = 0.0F;
            previousMountSeconds = 0.0F;
            mountTransitionActive = true;
        }
        if (mountTransitionActive) {
            if (mountClip == null) {
                mountTransitionActive = false;
            } else {
                mountSeconds += TICK_SECONDS;
                // Compares the previous time, not the current one: with a 1.0 s clip it ends when
                // previous passes 1.18, at about 1.20, so the tick whose render interval crosses
                // the blend-out end is still drawn and the blend can reach the riding pose.
                if (previousMountSeconds > mountClip.getLength() + MOUNT_BLEND_OUT_SECONDS) {
                    mountTransitionActive = false;
                }
            }
        }
        // Advance the single shared structural clock every tick, regardless of motion.
        phaseSeconds += TICK_SECONDS;

        // Moving aims the weight at the loop clip (1) and standing still at the idle clip (0).
        float target = motion.moving ? 1.0F : 0.0F;
        // Rising toward the loop uses the shorter 0.16 s time and falling uses 0.22 s, so starting
        // to move reacts faster than stopping.
        float duration = target > motionWeight ? MOTION_BLEND_IN_SECONDS : MOTION_BLEND_OUT_SECONDS;
        // Exponential easing with a step that does not depend on distance: for 0.16 s, alpha = 1 -
        // exp(-0.05 / 0.16) ≈ 0.268 per tick; for 0.22 s, about 0.203. The max guards against
        // dividing by zero.
        float alpha = 1.0F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, duration));
        motionWeight = class_3532.method_16439(alpha, motionWeight, target);
        updateAbsoluteActionBaseWeights();

        class_1306 foreground = foregroundArm();
        trace(horse, motion, foreground);
    }

    /**
     * Returns every field to its starting value, previous copies included, so the next mount
     * begins from a still pose with no stale interpolation.
     */
    private void deactivate() {
        if (active) {
        }
        active = false;
        motionWeight = 0.0F;
        previousMotionWeight = 0.0F;
        phaseSeconds = 0.0F;
        previousPhaseSeconds = 0.0F;
        leftRidingBaseWeight = 1.0F;
        previousLeftRidingBaseWeight = 1.0F;
        rightRidingBaseWeight = 1.0F;
        previousRightRidingBaseWeight = 1.0F;
        mountSeconds = 0.0F;
        previousMountSeconds = 0.0F;
        mountTransitionActive = false;
        lastMountArmTraceBucket = Integer.MIN_VALUE;
        lastMountCameraTraceBucket = Integer.MIN_VALUE;
        lastMountCameraPipelineTraceBucket = Integer.MIN_VALUE;
        idleClip = null;
        loopClip = null;
        mountClip = null;
        lastTraceSignature = null;
    }

    /**
     * Either the riding entity's velocity or held movement keys count as moving, so input pressed
     * before the entity speeds up already starts the loop blend.
     */
    private MotionState sampleMotion(class_310 client, class_1496 horse) {
        class_243 velocity = horse.method_18798();
        // A null velocity counts as standing still.
        double speedSq = velocity == null ? 0.0D : velocity.method_37268();
        boolean byVelocity = speedSq > MOVING_SPEED_SQUARED;
        // Any of the four key bindings checked here is enough; with no option object present only
        // velocity decides.
        boolean byInput = client.field_1690 != null
                && (client.field_1690.field_1894.method_1434() || client.field_1690.field_1881.method_1434()
                || client.field_1690.field_1913.method_1434() || client.field_1690.field_1849.method_1434());
        boolean moving = byVelocity || byInput;
        return new MotionState(moving, byVelocity, byInput, speedSq);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Multiplies the arm pose onto the right of the given matrix, so it is applied in that
     * matrix's local space; does nothing until the first active tick or when the matrix or arm is
     * null.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, class_1306 arm, Vector3f armPivot) {
        if (!active || matrix == null || arm == null) {
            return;
        }

        ArmPose pose = sampleArm(arm, partialTicks);
        // A null pivot makes the pose rotate and scale about the origin.
        Vector3f pivot = armPivot != null ? armPivot : new Vector3f();
        // Translating to pivot plus offset, rotating Z, Y, then X, scaling and translating back by
        // the pivot makes rotation and scale act around the pivot while the position offset is
        // still added once.
        matrix.mul(new Matrix4f()
                .translate(pivot.x + pose.position.x, pivot.y + pose.position.y, pivot.z + pose.position.z)
                .rotateZ(radians(pose.rotation.z))
                .rotateY(radians(pose.rotation.y))
                .rotateX(radians(pose.rotation.x))
                .scale(pose.scale)
                .translate(-pivot.x, -pivot.y, -pivot.z));
    }

    /**
     * Builds the idle/loop mix for one arm at the interpolated phase, overlays the mount clip
     * while it runs, then pulls the result toward identity by the arm's riding base weight.
     */
    private ArmPose sampleArm(class_1306 arm, float partialTicks) {
        float phase = class_3532.method_16439(partialTicks, previousPhaseSeconds, phaseSeconds);
        // smoothStep eases the start and end of the mix: an interpolated weight of 0.25 becomes
        // 0.156 and 0.5 stays 0.5.
        float weight = smoothStep(class_3532.method_16439(partialTicks, previousMotionWeight, motionWeight));
        String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";

        PoseHandler.ExternalPose idle = sampleAuthoredPose(idleClip, boneName, phase);
        PoseHandler.ExternalPose loop = sampleAuthoredPose(loopClip, boneName, phase);

        // A clip or bone that cannot be sampled falls back to identity parts (zero offset, zero
        // rotation, unit scale), so a single clip still blends from a neutral pose.
        Vector3f idlePos = idle != null ? idle.position() : new Vector3f();
        Vector3f idleRot = idle != null ? idle.rotationDegrees() : new Vector3f();
        Vector3f idleScale = idle != null ? idle.scale() : new Vector3f(1.0F, 1.0F, 1.0F);
        Vector3f loopPos = loop != null ? loop.position() : new Vector3f();
        Vector3f loopRot = loop != null ? loop.rotationDegrees() : new Vector3f();
        Vector3f loopScale = loop != null ? loop.scale() : new Vector3f(1.0F, 1.0F, 1.0F);

        ArmPose riding = new ArmPose(
                new Vector3f(idlePos).lerp(loopPos, weight),
                lerpRotation(idleRot, loopRot, weight),
                new Vector3f(idleScale).lerp(loopScale, weight));
        ArmPose mountedPose = sampleMountArm(boneName, riding, partialTicks);
        return blendArmPose(ArmPose.identity(), mountedPose, ridingBaseWeight(arm, partialTicks));
    }

    /**
     * Same easing as motionWeight with a 0.12 s time: alpha = 1 - exp(-0.05 / 0.12) ≈ 0.341 per
     * tick, toward 0 or 1 for each arm.
     */
    private void updateAbsoluteActionBaseWeights() {
        float alpha = 1.0F - (float) Math.exp(-TICK_SECONDS / ABSOLUTE_ACTION_BASE_BLEND_SECONDS);
        leftRidingBaseWeight = class_3532.method_16439(alpha, leftRidingBaseWeight,
                desiredRidingBaseWeight(class_1306.field_6182));
        rightRidingBaseWeight = class_3532.method_16439(alpha, rightRidingBaseWeight,
                desiredRidingBaseWeight(class_1306.field_6183));
    }

    private float ridingBaseWeight(class_1306 arm, float partialTicks) {
        if (arm == class_1306.field_6182) {
            return class_3532.method_16439(partialTicks, previousLeftRidingBaseWeight, leftRidingBaseWeight);
        }
        return class_3532.method_16439(partialTicks, previousRightRidingBaseWeight, rightRidingBaseWeight);
    }

    /**
     * Returns 0 only for the arm an absolute riding clip is acting on, 1 for every other case, and
     * the handler's blend-out progress while that clip is blending out so the riding pose comes
     * back gradually.
     */
    private float desiredRidingBaseWeight(class_1306 arm) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (isAbsoluteRidingClip(clip) && clipTargetsArm(clip, arm)) {
            class_1306 actionArm = handler.getActiveArm();
            // A null active arm counts as this arm, so both arms yield to the clip.
            if (actionArm != null && actionArm != arm) {
                return 1.0F; // The opposite arm remains at its smooth riding base.
            }
            return handler.isBlendOutActive() ? handler.getBlendOutProgress(1.0F) : 0.0F;
        }
        return 1.0F;
    }

    /**
     * A clip counts as absolute when it carries the absolute_riding_pose effect, or when its name
     * contains "shield" in any letter case.
     */
    private static boolean isAbsoluteRidingClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        return clip.hasEffectAny(EFFECT_ABSOLUTE_RIDING_POSE)
                || (clip.getName() != null
                && clip.getName().toLowerCase(Locale.ROOT).contains("shield"));
    }

    /**
     * Three stages by interpolated mount time: the first 0.14 s fades identity into the mount
     * pose, up to the clip length the mount pose holds, and the following 0.18 s fades from it
     * into the riding pose.
     */
    private ArmPose sampleMountArm(String boneName, ArmPose riding, float partialTicks) {
        if (!mountTransitionActive || mountClip == null) {
            return riding;
        }
        float time = class_3532.method_16439(partialTicks, previousMountSeconds, mountSeconds);
        float length = Math.max(0.0F, mountClip.getLength());
        // Sample time is capped at the clip length, so the blend-out works from the clip's last
        // frame.
        PoseHandler.ExternalPose sampled = sampleMountPose(boneName, Math.min(time, length));
        // A bone missing from the mount clip uses the riding pose, which makes the hold and
        // blend-out stages equal to riding.
        ArmPose mount = sampled == null ? riding : armPose(sampled);
        traceMountSample("arm", boneName, time, length, sampled, mount, riding);

        ArmPose identity = ArmPose.identity();
        if (time < MOUNT_BLEND_IN_SECONDS) {
            return blendArmPose(identity, mount, smoothStep(time / MOUNT_BLEND_IN_SECONDS));
        }
        if (time <= length) {
            return mount;
        }
        return blendArmPose(mount, riding,
                smoothStep((time - length) / MOUNT_BLEND_OUT_SECONDS));
    }

    /**
     * Applies the mount clip's camera bone to the given part with the same 0.14 s fade-in and 0.18
     * s fade-out as the arms, except that the weight goes back to 0, so the camera returns to its
     * own pose.
     */
    public void applyMountCameraToPart(class_630 cameraPart, float partialTicks) {
        if (cameraPart == null) {
            return;
        }
        if (!mountTransitionActive || mountClip == null) {
            return;
        }
        float time = class_3532.method_16439(partialTicks, previousMountSeconds, mountSeconds);
        float length = Math.max(0.0F, mountClip.getLength());
        PoseHandler.ExternalPose sampled = sampleMountPose("camera", Math.min(time, length));
        if (sampled == null) {
            traceMountSample("camera-missing", "camera", time, length, null, null, null);
            return;
        }
        traceMountSample("camera", "camera", time, length, sampled, null, null);

        float weight;
        if (time < MOUNT_BLEND_IN_SECONDS) {
            weight = smoothStep(time / MOUNT_BLEND_IN_SECONDS);
        } else if (time <= length) {
            weight = 1.0F;
        } else {
            weight = 1.0F - smoothStep((time - length) / MOUNT_BLEND_OUT_SECONDS);
        }

        // A legacy sample is a full matrix: it is faded from identity and multiplied onto a matrix
        // built from the part's own fields in the same translate, Z, Y, X, scale order.
        if (sampled.isLegacy()) {
            Matrix4f base = new Matrix4f()
                    .translate(cameraPart.field_3657, cameraPart.field_3656, cameraPart.field_3655)
                    .rotateZ(cameraPart.field_3674)
                    .rotateY(cameraPart.field_3675)
                    .rotateX(cameraPart.field_3654)
                    .scale(cameraPart.field_37938, cameraPart.field_37939, cameraPart.field_37940);
            // Only parts implementing TransformablePart get the result; for other parts the sample
            // is read but nothing is written.
            if (cameraPart instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(base.mul(
                        blendLegacyMatrixFromIdentity(sampled.legacyTransform(), weight)));
                transformable.punchy$clearDirectPoseBase();
            }
            return;
        }

        // Non-legacy samples are offsets scaled by the weight and added to the part's fields;
        // scale is faded from 1 and multiplied, so weight 0 leaves the part as it was.
        Vector3f position = new Vector3f(sampled.position()).mul(weight);
        Vector3f rotation = new Vector3f(sampled.rotationDegrees()).mul(weight);
        Vector3f scale = new Vector3f(1.0F, 1.0F, 1.0F).lerp(sampled.scale(), weight);
        if (cameraPart instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(new Matrix4f()
                    .translate(cameraPart.field_3657 + position.x, cameraPart.field_3656 + position.y,
                            cameraPart.field_3655 + position.z)
                    .rotateZ(cameraPart.field_3674 + radians(rotation.z))
                    .rotateY(cameraPart.field_3675 + radians(rotation.y))
                    .rotateX(cameraPart.field_3654 + radians(rotation.x))
                    .scale(cameraPart.field_37938 * scale.x, cameraPart.field_37939 * scale.y,
                            cameraPart.field_37940 * scale.z));
            transformable.punchy$clearDirectPoseBase();
        }
    }

    /**
     * Requires the clip as well as the flag, so a lookup that stopped finding the clip reads as
     * inactive.
     */
    public boolean isMountTransitionActive() {
        return mountTransitionActive && mountClip != null;
    }

    public float getMountRenderTime(float partialTicks) {
        return class_3532.method_16439(partialTicks, previousMountSeconds, mountSeconds);
    }

    /**
     * Returns true at most once per 1/20 s bucket of mount time, and only from bucket 18 on, i.e.
     * a render time of 0.9 s or later: 0.93 s gives bucket 18 and 0.96 s gives 19.
     */
    public boolean shouldTraceMountCameraPipeline(float partialTicks) {
        if (!isMountTransitionActive()) {
            return false;
        }
        int bucket = (int) Math.floor(getMountRenderTime(partialTicks) * 20.0F);
        if (bucket == lastMountCameraPipelineTraceBucket || bucket < 18) {
            return false;
        }
        lastMountCameraPipelineTraceBucket = bucket;
        return true;
    }

    private PoseHandler.ExternalPose sampleAuthoredPose(AnimationClip clip, String boneName, float phase) {
        // Clips without a positive length are not sampled, which also keeps authoredClipTime off
        // its zero-length path here.
        if (clip == null || clip.getLength() <= 0.0F) {
            return null;
        }
        float time = authoredClipTime(clip, phase);
        return clipSampler.sampleClipPose(clip, boneName, time);
    }

    private PoseHandler.ExternalPose sampleMountPose(String boneName, float time) {
        return mountClip == null ? null : clipSampler.sampleClipPoseClamped(mountClip, boneName, time);
    }

    /**
     * Returns the single arm an action clip is driving, or null when no clip plays or blends out,
     * when the current clip is null or named "interact", or when both arms are taken.
     */
    private class_1306 foregroundArm() {
        if (foregroundOwnsBothArms()) {
            return null; // hand_in/hand_out and dual-handed clips own both riding arms together.
        }
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()) {
            AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            if (clip == null || "interact".equals(clip.getName())) {
                return null; // The interact clip owns both arms.
            }
            class_1306 arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            // Falls back to the manager's source arm when the handler names no active arm.
            return arm != null ? arm : PunchyAnimationManager.getSourceArm();
        }
        return null;
    }

    /**
     * Only a clip that is playing counts, not one blending out: names hand_in and hand_out, the
     * same with a "_" suffix, or any clip while dual-handed mode is on.
     */
    private boolean foregroundOwnsBothArms() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name != null && (name.equals("hand_in") || name.equals("hand_out")
                || name.startsWith("hand_in_") || name.startsWith("hand_out_"))) {
            return true;
        }
        return PunchyAnimationManager.isDualHandedActive();
    }

    /**
     * Matches track names after removing underscores and lowercasing, so "Left_Arm" and "leftArm"
     * both count as "leftarm"; null track names are skipped.
     */
    private static boolean clipTargetsArm(AnimationClip clip, class_1306 arm) {
        if (clip == null || arm == null) {
            return false;
        }
        String token = arm == class_1306.field_6182 ? "leftarm" : "rightarm";
        return clip.getTracks().keySet().stream()
                .filter(name -> name != null)
                .map(name -> name.replace("_", "").toLowerCase(Locale.ROOT))
                .anyMatch(name -> name.contains(token));
    }

    /**
     * Reads the effect from the loop clip once the current (not interpolated) motion weight passes
     * 0.5 and a loop clip exists, otherwise from the idle clip; a null clip or effect gives false.
     */
    public boolean isTimelineEffectActive(String effect, float partialTicks) {
        AnimationClip clip = motionWeight > 0.5F && loopClip != null ? loopClip : idleClip;
        if (clip == null || effect == null || !clip.hasEffectAny(effect)) {
            return false;
        }
        float phase = class_3532.method_16439(partialTicks, previousPhaseSeconds, phaseSeconds);
        float time = authoredClipTime(clip, phase);
        float length = clip.getLength();
        if (length > 0.0F) {
            // authoredClipTime keeps counting past one cycle, so the time is wrapped back into 0
            // to length before the effect lookup; the extra step covers a negative remainder.
            time = time % length;
            if (time < 0.0F) {
                time += length;
            }
        }
        return clip.isEffectActive(effect, time);
    }

    public boolean isDualHandedActive(float partialTicks) {
        return isTimelineEffectActive("dual_handed", partialTicks)
                || isTimelineEffectActive("dual_handed_if_has_off_item", partialTicks);
    }

    /**
     * Clip-local time for the shared riding phase, scaled by the clip's authored speed: each
     * speed marker's speed holds from its clip time on, so the clip time runs on without a jump.
     */
    private static float authoredClipTime(AnimationClip clip, float phase) {
        // Maps the shared phase to clip time by walking the speed segments of one cycle: whole
        // cycles are taken off first, then the remainder is spent segment by segment. With length
        // 2, one marker at 1.0 whose effects make the speed 2, and speed 1 before it: one cycle
        // takes 1 + 0.5 = 1.5 phase seconds, so phase 2.0 is one cycle plus 0.5 and gives 2 + 0.5
        // = 2.5.
        if (clip == null) {
            return phase;
        }
        float length = clip.getLength();
        // Without a length there are no segments, so the phase is scaled by the speed found at
        // that phase.
        if (length <= 0.0F) {
            return phase * authoredSpeed(clip, phase);
        }
        float cycle = phaseSecondsTo(clip, length);
        float cycles = (float) Math.floor(phase / cycle);
        float rest = phase - cycles * cycle;
        float time = 0.0F;
        // Markers at exactly 0 and at length are excluded, so the loop only stops at inner markers
        // in ascending order.
        for (float marker : clip.getTimelineEffects().subMap(0.0F, false, length, false).keySet()) {
            float span = (marker - time) / authoredSpeed(clip, time);
            if (rest < span) {
                break;
            }
            rest -= span;
            time = marker;
        }
        return cycles * length + time + rest * authoredSpeed(clip, time);
    }

    // Phase seconds the clip takes from its start to clipTime, at each marker's speed.
    private static float phaseSecondsTo(AnimationClip clip, float clipTime) {
        float seconds = 0.0F;
        float time = 0.0F;
        for (float marker : clip.getTimelineEffects().subMap(0.0F, false, clipTime, false).keySet()) {
            seconds += (marker - time) / authoredSpeed(clip, time);
            time = marker;
        }
        return seconds + (clipTime - time) / authoredSpeed(clip, time);
    }

    /**
     * Speed in effect at a clip time: effects up to the wrapped time are scanned, each anim_speed_
     * token is parsed, a comma is allowed as the decimal sign ("anim_speed_1,5" reads as 1.5), and
     * the value is passed through method_15363 with bounds 0.5 and 5.5.
     */
    private static float authoredSpeed(AnimationClip clip, float phase) {
        if (clip == null) {
            return 1.0F;
        }

        float localPhase = phase;
        if (clip.getLength() > 0.0F) {
            localPhase %= clip.getLength();
            if (localPhase < 0.0F) {
                localPhase += clip.getLength();
            }
        }

        float resolvedSpeed = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry
                : clip.getTimelineEffectsUpTo(localPhase)) {
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }

                String token = effect.trim().toLowerCase(Locale.ROOT);
                if (!token.startsWith("anim_speed_")) {
                    continue;
                }

                try {
                    float parsed = Float.parseFloat(
                            token.substring("anim_speed_".length())
                                    .replace(',', '.'));
                    if (Float.isFinite(parsed)) {
                        resolvedSpeed = class_3532.method_15363(parsed, 0.5F, 5.5F);
                    }
                } catch (NumberFormatException ignored) {
                    // Keep the previous authored state.
                }
            }
        }
        // NaN means no usable token was found, and the manager's speed multiplier for the clip
        // applies instead.
        return Float.isNaN(resolvedSpeed)
                ? PunchyAnimationManager.clipSpeedMultiplier(clip)
                : resolvedSpeed;
    }

    /**
     * Input is first limited to 0..1, then 3t² - 2t³ is applied, which is flat at both ends.
     */
    private static float smoothStep(float value) {
        float t = class_3532.method_15363(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * Keeps one bucket memory for the camera bone and one for the left arm, so each records at
     * most one sample per tenth of a second; other bones are ignored.
     */
    private void traceMountSample(String phase, String boneName, float time, float length,
            PoseHandler.ExternalPose sampled, ArmPose mount, ArmPose riding) {
        if (!("left_arm".equals(boneName) || "camera".equals(boneName))) {
            return;
        }
        int bucket = (int) Math.floor(time * 10.0F); // Trace each tenth of a second.
        boolean camera = "camera".equals(boneName);
        int previousBucket = camera
                ? lastMountCameraTraceBucket
                : lastMountArmTraceBucket;
        if (bucket == previousBucket) {
            return;
        }
        if (camera) {
            lastMountCameraTraceBucket = bucket;
        } else {
            lastMountArmTraceBucket = bucket;
        }
    }

    private static String vector(Vector3f vector) {
        return vector == null ? "null" : String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]",
                vector.x, vector.y, vector.z);
    }

    /**
     * A legacy matrix is split into translation, ZYX Euler angles from its normalized rotation
     * (converted with 57.2957795 degrees per radian) and scale, so it can be blended like the
     * other poses.
     */
    private static ArmPose armPose(PoseHandler.ExternalPose pose) {
        if (pose.isLegacy()) {
            Matrix4f transform = pose.legacyTransform();
            Vector3f position = transform.getTranslation(new Vector3f());
            Vector3f radians = transform.getUnnormalizedRotation(new Quaternionf())
                    .normalize()
                    .getEulerAnglesZYX(new Vector3f());
            return new ArmPose(position, radians.mul(57.2957795F),
                    transform.getScale(new Vector3f()));
        }
        return new ArmPose(pose.position(), pose.rotationDegrees(), pose.scale());
    }

    /**
     * Fades a matrix in from identity: translation is scaled by t, rotation slerped from the
     * identity quaternion, and scale mixed from 1; a null source gives identity.
     */
    private static Matrix4f blendLegacyMatrixFromIdentity(Matrix4f source, float progress) {
        if (source == null) {
            return new Matrix4f();
        }
        float t = class_3532.method_15363(progress, 0.0F, 1.0F);
        Vector3f position = source.getTranslation(new Vector3f()).mul(t);
        Quaternionf rotation = new Quaternionf().slerp(
                source.getUnnormalizedRotation(new Quaternionf()).normalize(), t);
        Vector3f scale = new Vector3f(1.0F, 1.0F, 1.0F)
                .lerp(source.getScale(new Vector3f()), t);
        return new Matrix4f().translate(position).rotate(rotation).scale(scale);
    }

    private static ArmPose blendArmPose(ArmPose from, ArmPose to, float progress) {
        float t = class_3532.method_15363(progress, 0.0F, 1.0F);
        return new ArmPose(
                new Vector3f(from.position).lerp(to.position, t),
                lerpRotation(from.rotation, to.rotation, t),
                new Vector3f(from.scale).lerp(to.scale, t));
    }

    private static Vector3f lerpRotation(Vector3f from, Vector3f to, float progress) {
        return new Vector3f(
                lerpDegrees(from.x, to.x, progress),
                lerpDegrees(from.y, to.y, progress),
                lerpDegrees(from.z, to.z, progress));
    }

    /**
     * Takes the short way around the circle: from 170 to -170 the raw delta -340 becomes 20, so
     * the angle moves through 180 instead of back through 0.
     */
    private static float lerpDegrees(float from, float to, float progress) {
        float delta = (to - from) % 360.0F;
        if (delta > 180.0F) {
            delta -= 360.0F;
        } else if (delta < -180.0F) {
            delta += 360.0F;
        }
        return from + delta * class_3532.method_15363(progress, 0.0F, 1.0F);
    }

    private record ArmPose(Vector3f position, Vector3f rotation, Vector3f scale) {

        private static ArmPose identity() {
            return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
        }
    }

    /**
     * Builds a text signature of the riding state each tick and stores it, returning early when it
     * equals the previous one; speeds are read at the current phase and effects at partialTicks
     * 1.0, i.e. the current values.
     */
    private void trace(class_1496 horse, MotionState motion, class_1306 foregroundArm) {
        float phase = phaseSeconds;
        float idleSpeed = authoredSpeed(idleClip, phase);
        float loopSpeed = authoredSpeed(loopClip, phase);
        boolean ridingDual = isDualHandedActive(1.0F);
        boolean ridingTuningDisabled = isTimelineEffectActive("disable_arm_tuning", 1.0F);
        String signature = motion.moving + "|" + foregroundArm + "|"
                + foregroundOwnsBothArms() + "|mount=" + mountTransitionActive + "|"
                + idleSpeed + "|" + loopSpeed + "|" + ridingDual + "|"
                + ridingTuningDisabled;
        if (signature.equals(lastTraceSignature)) {
            return;
        }
        lastTraceSignature = signature;
    }

    private record MotionState(boolean moving, boolean byVelocity, boolean byInput, double speedSq) {
    }
}
