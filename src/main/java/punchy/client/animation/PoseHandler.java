package punchy.client.animation;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    private static final boolean DEBUG_COMPAT_IDLE = false;
    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicInteger NEXT_DEBUG_INSTANCE_ID = new AtomicInteger();
    private static final float BLEND_OUT_SECONDS = 0.28f;
    private static final float BLEND_IN_SECONDS = 0.2f;
    private static final float BLEND_OUT_SLOW = 1.8f;
    private static final float BLEND_IN_SLOW = 1.0f;
    private static final float ANIM_POS_X_OFFSET = 0.0f;
    private static final float ANIM_POS_Z_OFFSET = 0.0f;
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1f;
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.27f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;
    // Default speed of the rebase return to origin.
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String START_WITH_NO_OFFHAND_EFFECT = "start_here_if_no_off_hand_item";
    private static final String START_WITH_NO_OFFHAND_EFFECT_ALIAS = "start_if_no_offhand_item";
    private static final String END_WITH_NO_OFFHAND_EFFECT = "end_here_if_no_off_hand_item";
    private static final String END_WITH_NO_OFFHAND_EFFECT_ALIAS = "end_if_no_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";
    private AnimationClip currentClip;
    private final int debugInstanceId = NEXT_DEBUG_INSTANCE_ID.incrementAndGet();
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;
    private AnimationClip hideOffhandAfterNaturalFinishTarget;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;

    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
    private Float nextRebaseReturnSpeedMultiplier;
    private class_1306 nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;

    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    private float blendOutSlow = BLEND_OUT_SLOW;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    // Set by handoffToLoopAtCurrentTick().
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    private boolean skipClearOnStop;
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;

    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;

    private int tickCounter;
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private boolean paused;
    private class_1306 pendingOverlapSourceArm;

    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private class_1306 overlapArm;
    private boolean overlapPaused;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private boolean secondaryClipPinned;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = BLEND_IN_SECONDS;
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private class_1306 latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() {
        return overlapCustomFlags;
    }

    public int getDebugInstanceId() {
        return this.debugInstanceId;
    }

    public void setSecondaryClipAtTimeWithFlags(AnimationClip clip, class_1306 arm, float speedMultiplier, float startTime, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        this.overlapCustomFlags = flags;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(AnimationClip clip, class_1306 arm, float speedMultiplier, float startTime, boolean armPoseOnlyBlend, float blendInDuration, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, blendInDuration);
        this.overlapCustomFlags = flags;
    }

    public void play(AnimationClip clip) {
        play(clip, 1.0f);
    }

    public void play(AnimationClip clip, float speedMultiplier) {
        play(clip, speedMultiplier, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn) {
        play(clip, speedMultiplier, skipBlendIn, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
        if (clip == null) {
            return;
        }
        // currentTime is kept clip-local, while expressionTime keeps the raw requested start.
        float rawStartTime = startTime;
        float clipLength = clip.getLength();
        if (clipLength > 0f) {
            if (clip.isLoop()) {
                startTime %= clipLength;
                if (startTime < 0f) {
                    startTime += clipLength;
                }
            } else {
                startTime = class_3532.method_15363(startTime, 0f, clipLength);
            }
        } else {
            startTime = 0f;
        }
        currentTime = startTime;
        prevTime = startTime;
        expressionTime = rawStartTime;
        prevExpressionTime = rawStartTime;
        preBlendInActive = false;
    }

    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float loopSpeedMultiplier, float baseDeltaSeconds, float animationSpeed) {
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }

        float sourceLength = currentClip.getLength();
        if (sourceLength <= 0f) {
            return false;
        }

        // Hand off only when this tick's advance reaches the end of the source clip;
        // the overshoot becomes the start time of the loop clip.
        float nextTime = currentTime + computeCurrentClipAnimDelta(baseDeltaSeconds, animationSpeed);
        float wrappedTime = nextTime - sourceLength;
        if (wrappedTime < -0.0001f) {
            return false;
        }

        playInternal(loopClip, loopSpeedMultiplier, true, false, false);
        float loopLength = loopClip.getLength();
        if (loopLength > 0f) {
            wrappedTime %= loopLength;
            if (wrappedTime < 0f) {
                wrappedTime += loopLength;
            }
        } else {
            wrappedTime = 0f;
        }
        currentTime = wrappedTime;
        prevTime = 0f;
        expressionTime = wrappedTime;
        prevExpressionTime = 0f;
        preBlendInActive = false;
        exactLoopHandoffConsumesTick = true;
        return true;
    }

    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null) {
            return;
        }
        // currentTime is kept clip-local, while expressionTime keeps the raw requested start.
        float rawStartTime = startTime;
        float clipLength = clip.getLength();
        if (clipLength > 0f) {
            if (clip.isLoop()) {
                startTime %= clipLength;
                if (startTime < 0f) {
                    startTime += clipLength;
                }
            } else {
                startTime = class_3532.method_15363(startTime, 0f, clipLength);
            }
        } else {
            startTime = 0f;
        }
        currentTime = startTime;
        prevTime = startTime;
        expressionTime = rawStartTime;
        prevExpressionTime = rawStartTime;
        preBlendInActive = false;
    }

    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

    public void playAtTimeRebasedFromHandlerReturnToOrigin(PoseHandler sourceHandler, AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        if (sourceHandler == null || sourceHandler == this) {
            playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTime);
            return;
        }

        AnimationClip previousClip = sourceHandler.currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(sourceHandler.rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(sourceHandler.rebaseOrigin);
        boolean previousRebaseActive = sourceHandler.rebaseActive;
        boolean previousRebaseReturnToOrigin = sourceHandler.rebaseReturnToOrigin;
        float previousRebaseStartTime = sourceHandler.rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = sourceHandler.rebaseReturnSpeedMultiplier;
        class_1306 previousArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float previousTime = sourceHandler.currentTime;
        float previousExpressionTime = sourceHandler.expressionTime;
        boolean previousActive = previousClip != null && (sourceHandler.isPlaying || sourceHandler.blendRemaining > 0f);

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);

        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : REBASE_RETURN_SPEED_MULTIPLIER;
        nextRebaseReturnSpeedMultiplier = null;

        if (!previousActive || clip == null) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }

            class_1306 boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }

            Sample from = sourceHandler.sampleVisibleSourceForRebase(
                    boneName,
                    boneArm,
                    previousClip,
                    previousTime,
                    previousExpressionTime,
                    previousRebaseFrom,
                    previousRebaseOrigin,
                    previousRebaseActive,
                    previousRebaseReturnToOrigin,
                    previousRebaseStartTime,
                    previousRebaseReturnSpeedMultiplier
            );
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }

        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive;
    }

    private void playAtTimeRebasedFromCurrentInternal(
            AnimationClip clip,
            float speedMultiplier,
            boolean holdOnLastFrame,
            float startTime,
            boolean returnToOrigin
    ) {
        // Rebase starts a new primary timeline immediately while preserving the currently sampled
        // source pose of its bones. Per-bone source selection happens in sampleVisibleSourceForRebase().
        AnimationClip previousClip = currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(rebaseOrigin);
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;
        class_1306 previousArm = nextRebaseSourceArm;
        boolean forceBothArms = nextRebaseUseBothArms;
        nextRebaseSourceArm = null;
        nextRebaseUseBothArms = false;
        if (forceBothArms) {
            previousArm = null;
        }
        if (previousArm == null) {
            if (previousClip != null) {
                previousArm = clipArmFilter ? clipArm : activeArm;
            } else {
                previousArm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
            }
            if (forceBothArms) {
                previousArm = null;
            }
        }
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;
        boolean previousActive = previousClip != null && (isPlaying || blendRemaining > 0f);
        if (!previousActive && overlapCompatIdle && overlapClip != null && overlapArm != null) {
            previousClip = overlapClip;
            previousArm = overlapArm;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;
            previousRebaseFrom.clear();
            previousRebaseOrigin.clear();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0f;
            previousRebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
            previousActive = true;
        }

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : REBASE_RETURN_SPEED_MULTIPLIER;
        nextRebaseReturnSpeedMultiplier = null;
        if (!previousActive || clip == null || previousClip == clip) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }

            class_1306 boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }

            Sample from = sampleVisibleSourceForRebase(
                    boneName,
                    boneArm,
                    previousClip,
                    previousTime,
                    previousExpressionTime,
                    previousRebaseFrom,
                    previousRebaseOrigin,
                    previousRebaseActive,
                    previousRebaseReturnToOrigin,
                    previousRebaseStartTime,
                    previousRebaseReturnSpeedMultiplier
            );
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }

        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    private Sample sampleVisibleSourceForRebase(
            String boneName,
            class_1306 boneArm,
            AnimationClip previousClip,
            float previousTime,
            float previousExpressionTime,
            Map<String, Sample> previousRebaseFrom,
            Map<String, Sample> previousRebaseOrigin,
            boolean previousRebaseActive,
            boolean previousRebaseReturnToOrigin,
            float previousRebaseStartTime,
            float previousRebaseReturnSpeedMultiplier
    ) {
        // A compat-idle secondary clip owning this arm bone is what is visible, so sample it first.
        if (overlapCompatIdle
                && overlapClip != null
                && overlapArm != null
                && boneArm != null
                && (boneArm == overlapArm || isSecondaryDualHandedActive(overlapTime))
                && !isItemGripOrHeldItemBone(boneName)) {
            BoneTrack overlapTrack = overlapClip.getTracks().get(boneName);
            if (overlapTrack != null) {
                return sampleTrack(overlapTrack, overlapTime, overlapTime, overlapClip);
            }
        }

        if (previousClip == null) {
            return Sample.identity();
        }
        BoneTrack previousTrack = previousClip.getTracks().get(boneName);
        if (previousTrack == null) {
            return Sample.identity();
        }
        return samplePreviousVisibleTrack(
                previousTrack,
                boneName,
                previousTime,
                previousExpressionTime,
                previousClip,
                previousRebaseFrom,
                previousRebaseOrigin,
                previousRebaseActive,
                previousRebaseReturnToOrigin,
                previousRebaseStartTime,
                previousRebaseReturnSpeedMultiplier
        );
    }

    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 != null ? new Vector3f(rotEulerV2) : null;
        }

        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1f, 1f, 1f), null);
        }
    }
}
