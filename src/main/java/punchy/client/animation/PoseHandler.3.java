package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import punchy.client.animation.data.AnimationClip;

// Manages a single playback state: clip selection, timing, blending, and render-time modifiers.
public class PoseHandler {
    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }

    private AnimationClip currentClip;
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
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private Float nextRebaseReturnSpeedMultiplier;
    private class_1306 nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0F;
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28F;
    private float blendInDuration = 0.2F;
    private float blendOutSlow = 1.8F;
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0F;
    private float timelineSpeedScale = 1.0F;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean hasLooped;
    private boolean skipClearOnStop;
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1.0F;
    private float loopSpeedMax = 2.0F;
    private float loopSpeedRamp = 0.6F;
    private boolean ignoreDualHanded;
    private boolean paused;
    private class_1306 pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private class_1306 overlapArm;
    private boolean overlapCompatIdle;
    private float overlapBlendInDuration = 0.2F;
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private class_1306 latchedTriggerArm;

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    public float getBlendOutProgress(float partialTicks) {
        if (blendRemaining <= 0.0F) {
            return 1.0F;
        }
        float blendRem = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
        float t = 1.0F - blendRem / Math.max(0.0001F, blendOutDuration);
        return class_3532.method_15363(Easing.easeOutBack(t), 0.0F, 1.0F);
    }

    public float getCurrentClipBlendWeight(float partialTicks) {
        if (currentClip == null || (!isPlaying && (blendRemaining <= 0.0F))) {
            return 0.0F;
        }
        float weight = 1.0F;
        if (isPlaying && blendInRemaining > 0.0F) {
            float blendRem = class_3532.method_16439(partialTicks, prevBlendInRemaining, blendInRemaining);
            float t = 1.0F - blendRem / Math.max(0.0001F, blendInDuration);
            weight *= class_3532.method_15363(
                applyBlendInEasing(t),
                0.0F,
                1.0F
            );
        }
        if (blendRemaining > 0.0F) {
            weight *= 1.0F - getBlendOutProgress(partialTicks);
        }
        return class_3532.method_15363(weight, 0.0F, 1.0F);
    }

    public void setRebaseSourceArmForNextPlay(class_1306 arm) {
        this.nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBothArms) {
        this.nextRebaseUseBothArms = useBothArms;
    }

    public boolean isRebaseReturnToOriginActive() {
        return this.rebaseActive && this.rebaseReturnToOrigin;
    }


    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!this.rebaseActive || !this.rebaseReturnToOrigin || this.currentClip == null) {
            return 0.0F;
        }
        float evalTime = class_3532.method_16439(partialTicks, this.prevExpressionTime, this.expressionTime);
        return resolveRebaseReturnProgress(this.currentClip, evalTime);
    }

    public void resetImmediate() {
        stop();
        this.currentClip = null;
        this.blendRemaining = 0.0F;
        this.prevBlendRemaining = 0.0F;
        this.blendInRemaining = 0.0F;
        this.prevBlendInRemaining = 0.0F;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.rebaseReturnToOrigin = false;
        this.rebaseStartTime = 0.0F;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0F;
        this.blendInPrevTime = 0.0F;
        this.blendInSpeedMultiplier = 1.0F;
        clearSecondaryClipForPrimaryInterrupt();
        pendingOverlapSourceArm = null;
    }

    public void setSwapTranslationYZ(boolean swapTranslationYZ) {
        this.swapTranslationYZ = swapTranslationYZ;
    }

    public void setJavaBlock(boolean javaBlock) {
        this.javaBlock = javaBlock;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setLooping(boolean loop) {
        this.forceLoop = loop;
    }

    public void setSpeedMultiplier(float speedMultiplier) {
        this.speedMultiplier = Math.max(0.01F, speedMultiplier);
    }

    public void setTimelineSpeedScale(float timelineSpeedScale) {
        this.timelineSpeedScale = Math.max(0.01F, timelineSpeedScale);
    }

    public void setIgnoreDualHanded(boolean ignore) {
        this.ignoreDualHanded = ignore;
    }

    public boolean isCurrentDualHandedActive() {
        if (!this.isPlaying || this.currentClip == null) {
            return false;
        }
        return isDualHandedActive(this.currentTime);
    }

    public boolean isDualHandedPoseActive(float partialTicks) {
        float primaryTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        if (this.currentClip != null && (this.isPlaying || this.blendRemaining > 0.0F)
            && isDualHandedActive(this.currentClip, primaryTime)) {
            return true;
        }

        float secondaryTime = class_3532.method_16439(partialTicks, this.overlapPrevTime, this.overlapTime);
        return this.overlapClip != null
            && this.overlapArm != null
            && isSecondaryDualHandedActive(secondaryTime);
    }

    public boolean isArmPoseActive(class_1306 arm, float partialTicks) {
        return resolveArmPoseOwnership(arm, partialTicks).ownsArm();
    }

    public ArmPoseOwnership resolveArmPoseOwnership(class_1306 arm, float partialTicks) {
        if (arm == null) {
            return ArmPoseOwnership.NONE;
        }

        float primaryTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        if (this.currentClip != null && (this.isPlaying || this.blendRemaining > 0.0F)) {
            boolean primaryDual = isDualHandedActive(this.currentClip, primaryTime);
            boolean primaryOwnsArm = primaryDual
                || (this.isPlaying
                ? this.activeArm == arm
                : (this.activeArm == arm || (this.blendArmFilter && this.blendArm == arm)));
            if (primaryOwnsArm && (primaryDual || clipHasTracksForArm(this.currentClip, arm))) {
                return new ArmPoseOwnership(ArmPoseLayer.PRIMARY, true, primaryDual);
            }
        }

        float secondaryTime = class_3532.method_16439(partialTicks, this.overlapPrevTime, this.overlapTime);
        if (this.overlapClip != null && this.overlapArm != null) {
            boolean secondaryDual = isSecondaryDualHandedActive(secondaryTime);
            if ((secondaryDual || this.overlapArm == arm)
                && (secondaryDual || clipHasTracksForArm(this.overlapClip, arm))) {
                return new ArmPoseOwnership(ArmPoseLayer.SECONDARY, true, secondaryDual);
            }
        }
        return ArmPoseOwnership.NONE;
    }

    private boolean clipHasTracksForArm(AnimationClip clip, class_1306 arm) {
        if (clip == null || arm == null) {
            return false;
        }
        for (String boneName : clip.getTracks().keySet()) {
            if (isBoneForArm(boneName, arm)) {
                return true;
            }
        }
        return false;
    }

    public void setLoopSpeedParams(Float max, Float ramp) {
        float resolvedMax = max == null ? 2.0F : max;
        float resolvedRamp = ramp == null ? 0.6F : ramp;
        this.loopSpeedMax = class_3532.method_15363(resolvedMax, 1.0F, 1.0F);
        this.loopSpeedRamp = class_3532.method_15363(resolvedRamp, 0.0F, 1.0F);
    }

    public void setBlendInDurationNext(float seconds) {
        this.nextBlendInDuration = Math.max(0.0F, seconds);
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        this.nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    public void setBlendOutDurationNext(float seconds) {
        this.nextBlendOutDuration = Math.max(0.0F, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        this.nextBlendOutSlow = Math.max(0.01F, slow);
    }

    public void setRebaseReturnSpeedNext(float multiplier) {
        this.nextRebaseReturnSpeedMultiplier = Math.max(0.01F, multiplier);
    }

    public void resetLoopSpeedParams() {
        setLoopSpeedParams(null, null);
    }

    public void requestStopAfterCurrent() {
        this.stopAfterCurrent = true;
        this.forceLoop = false;
    }

    public boolean isLooping(AnimationClip clip) {
        return this.isPlaying && this.currentClip == clip;
    }

    public boolean isForceLooping() {
        return this.forceLoop;
    }

    public boolean hasLooped() {
        return this.hasLooped;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public boolean didCurrentClipFinishNaturally() {
        return this.currentClipFinishedNaturally;
    }

    public AnimationClip getCurrentClip() {
        return this.currentClip;
    }

    public boolean isCurrentClipOwnedBy(AnimationClip clip, class_1306 arm) {
        if (clip == null || this.currentClip != clip) {
            return false;
        }
        if (arm == null) {
            return true;
        }
        class_1306 ownerArm = this.clipArmFilter ? this.clipArm : this.activeArm;
        if (ownerArm == null) {
            return isDualHandedActive(this.currentClip, this.currentTime);
        }
        return ownerArm == arm;
    }

    public float getCurrentTime() {
        return this.currentTime;
    }

    public AnimationClip getSecondaryClip() {
        return this.overlapClip;
    }

    public float getSecondaryTime() {
        return this.overlapTime;
    }

    public class_1306 getSecondaryArm() {
        return this.overlapArm;
    }

    public float getTuningFactor(float partialTicks, class_1306 arm) {
        if (this.currentClip == null) {
            return 1.0F;
        }
        float renderTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        float expressionRender = class_3532.method_16439(partialTicks, this.prevExpressionTime, this.expressionTime);
        if (this.preBlendInActive) {
            renderTime = 0.0F;
        }
        boolean useKeyframesV2 = this.currentClip.isEffectActive("use_keyframes_v2", renderTime);
        if (useKeyframesV2) {
            return 0.0F;
        }
        boolean disableTuning = this.currentClip.hasEffectAny("disable_tuning")
            && this.isPlaying
            && this.currentClip.isEffectActive("disable_tuning", renderTime);
        if (disableTuning && this.activeArm != null && arm != null && arm != this.activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disableTuning = false;
            }
        }
        if (disableTuning) {
            return 0.0F;
        }
        if (this.isPlaying) {
            return 1.0F;
        }
        if (this.blendRemaining > 0.0F) {
            return 1.0F;
        }
        return 1.0F;
    }

    public float getArmTuningFactor(float partialTicks, class_1306 arm) {
        AnimationClip armTuningClip = this.currentClip;
        float renderTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        class_1306 tuningArm = this.activeArm;
        if (armTuningClip == null && this.overlapCompatIdle && this.overlapClip != null) {
            armTuningClip = this.overlapClip;
            renderTime = class_3532.method_16439(partialTicks, this.overlapPrevTime, this.overlapTime);
            tuningArm = this.overlapArm;
        }

        if (armTuningClip == null && this.armTuningSuppressAlpha <= 0.0001F && this.prevArmTuningSuppressAlpha <= 0.0001F) {
            return 1.0F;
        }

        if (armTuningClip == null) {
            return 1.0F;
        }
        float expressionRender = class_3532.method_16439(partialTicks, this.prevExpressionTime, this.expressionTime);
        if (this.preBlendInActive) {
            renderTime = 0.0F;
        }
        boolean keepArmTuning = isArmTuningKeepActive(renderTime);
        boolean useKeyframesV2 = armTuningClip.isEffectActive("use_keyframes_v2", renderTime);
        boolean keepTriggerArmTuning = isCompatKeepTriggerArmTuningActive(renderTime, arm);
        boolean keepLatchedTriggerDuringBlend = this.latchedKeepTriggerArmTuning
            && this.latchedTriggerArm != null
            && arm != null
            && arm == this.latchedTriggerArm
            && (this.blendRemaining > 0.0F || this.prevBlendRemaining > 0.0F);
        boolean primaryClipActive = armTuningClip == this.currentClip && this.isPlaying;
        boolean disableArmTuning = armTuningClip.hasEffectAny("disable_arm_tuning")
            && (((armTuningClip == this.overlapClip && this.overlapCompatIdle) || primaryClipActive)
            && armTuningClip.isEffectActive("disable_arm_tuning", renderTime));
        // Walk-on-water clips never disable arm tuning.
        if (isWalkOnWaterClip(armTuningClip)) {
            disableArmTuning = false;
        }
        if (keepArmTuning && !disableArmTuning) {
            disableArmTuning = false;
        }
        if (disableArmTuning && tuningArm != null && arm != null && arm != tuningArm) {
            boolean dualHanded = isDualHandedActive(armTuningClip, renderTime);
            if (!dualHanded) {
                disableArmTuning = false;
            }
        }
        boolean equipClipActive = primaryClipActive && isEquipClip(armTuningClip);
        if (useKeyframesV2 && !keepArmTuning) {
            if (!(disableArmTuning && equipClipActive)) {
                // Keyframes-v2 clips keep arm tuning unless an active equip clip disables it.
                disableArmTuning = false;
            }
        }

        float suppressAlpha = class_3532.method_16439(partialTicks, this.prevArmTuningSuppressAlpha, this.armTuningSuppressAlpha);
        suppressAlpha = class_3532.method_15363(suppressAlpha, 0.0F, 1.0F);
        boolean dualHanded = isDualHandedActive(armTuningClip, renderTime);
        if (!dualHanded && tuningArm != null && arm != null && arm != tuningArm) {
            suppressAlpha = 0.0F;
        }

        if (keepTriggerArmTuning) {
            disableArmTuning = false;
            suppressAlpha = 0.0F;
        }
        if (keepLatchedTriggerDuringBlend) {
            disableArmTuning = false;
            suppressAlpha = 0.0F;
        }
        float suppressEased;
        if (primaryClipActive) {
            suppressEased = class_3532.method_15363(Easing.easeOutBack(suppressAlpha), 0.0F, 1.0F);
        } else {
            suppressEased = 1.0F - class_3532.method_15363(Easing.easeOutBack(1.0F - suppressAlpha), 0.0F, 1.0F);
        }
        if (disableArmTuning) {
            return 0.0F;
        }
        return 1.0F - suppressEased;
    }

    public boolean isPendulumDisabled(float partialTicks, class_1306 arm) {
        if (this.currentClip == null || !this.isPlaying) {
            return false;
        }
        float renderTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        if (this.preBlendInActive) {
            renderTime = 0.0F;
        }
        if (this.currentClip.isEffectActive("use_keyframes_v2", renderTime)) {
            return true;
        }
        boolean disablePendulum = (this.currentClip.hasEffectAny("disable_pendulum")
            && this.currentClip.isEffectActive("disable_pendulum", renderTime))
            || (this.currentClip.hasEffectAny("disable_pendulum_physics")
            && this.currentClip.isEffectActive("disable_pendulum_physics", renderTime));
        if (disablePendulum && this.activeArm != null && arm != null && arm != this.activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disablePendulum = false;
            }
        }
        return disablePendulum;
    }

    public void stop() {
        this.isPlaying = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.blendRemaining = 0.0F;
        this.prevBlendRemaining = 0.0F;
        this.blendInRemaining = 0.0F;
        this.prevBlendInRemaining = 0.0F;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0F;
        this.blendInPrevTime = 0.0F;
        this.blendInSpeedMultiplier = 1.0F;
        this.blendOutSlow = 1.8F;
        this.activeArm = null;
        this.clipArm = null;
        this.clipArmFilter = false;
        this.blendArm = null;
        this.blendArmFilter = false;
        this.blendOutDuration = 0.28F;
        if (this.nextBlendInDuration != null) {
            this.blendInDuration = this.nextBlendInDuration;
            this.nextBlendInDuration = null;
        } else {
            this.blendInDuration = 0.2F;
        }
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0F;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.expressionTime = this.currentTime;
        this.prevExpressionTime = this.prevTime;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.forcedSkipArm = null;
        this.nextForcedSkipArm = null;
        this.nextForcedSkipArmSet = false;
        clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0F;
        resetLoopSpeedParams();
        clearSecondaryClipForPrimaryInterrupt();
        this.pendingOverlapSourceArm = null;
        this.overlapBlendInDuration = 0.2F;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    public void clearCurrentClipState() {
        stop();
        this.currentClip = null;
        this.currentTime = 0.0F;
        this.prevTime = 0.0F;
        this.expressionTime = 0.0F;
        this.prevExpressionTime = 0.0F;
    }

    public void stopWithBlendOut() {
        if (this.currentClip == null) {
            stop();
            return;
        }
        this.holdOnLastFrame = false;
        if (this.isPlaying) {
            requestStopAfterCurrent();
        } else {
            beginBlendOut();
        }
    }

    public void stopImmediateWithBlendOut() {
        if (this.currentClip == null) {
            stop();
            return;
        }
        this.holdOnLastFrame = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.holdReleasePending = false;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0F;
        this.blendInPrevTime = 0.0F;
        this.blendInSpeedMultiplier = 1.0F;
        this.blendOutSlow = 1.8F;
        beginBlendOut();
        clearSecondaryClipForPrimaryInterrupt();
    }
}
