package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_3532;
import net.minecraft.class_630;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;

public class PoseHandler {
    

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
    
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    private net.minecraft.class_1306 activeArm;
    private float blendOutSlow = 1.8f; 
    
    private boolean stopAfterCurrent;
    private boolean forceLoop; 
    private float speedMultiplier = 1.0f; 
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped; 
    
    private boolean skipClearOnStop;
    private net.minecraft.class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private net.minecraft.class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private int tickCounter;
    private boolean frozen; 
    
    private float loopSpeedBoost = 1.0f;
    
    private boolean paused; 
    
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining; 
    private float overlapPrevBlendRemaining;
    private boolean overlapPaused; 
    private float overlapBlendInRemaining; 
    private float overlapPrevBlendInRemaining;
    
    private float overlapBlendInDuration = 0.2f;

    private boolean latchedKeepTriggerArmTuning;
    private net.minecraft.class_1306 latchedTriggerArm;

    private static class Sample {
        final org.joml.Vector3f pos;
        final org.joml.Quaternionf rot;
        final org.joml.Vector3f scl;
        final org.joml.Vector3f rotEulerV2; 
        
        private Sample(org.joml.Vector3f pos, org.joml.Quaternionf rot, org.joml.Vector3f scl, org.joml.Vector3f rotEulerV2) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 != null ? new org.joml.Vector3f(rotEulerV2) : null;
        }
        private static Sample identity() {
            return new Sample(new org.joml.Vector3f(), new org.joml.Quaternionf(), new org.joml.Vector3f(1, 1, 1), null);
        }
    }

    public void stopWithoutClear() {
        this.isPlaying = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.blendRemaining = 0f;
        this.prevBlendRemaining = 0f;
        this.blendInRemaining = 0f;
        this.prevBlendInRemaining = 0f;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0f;
        this.blendInPrevTime = 0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = 1.8f;
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.expressionTime = currentTime;
        this.prevExpressionTime = prevTime;
        this.skipClearOnStop = true;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        clearSecondaryClipForPrimaryInterrupt();
        this.overlapBlendInDuration = 0.2f;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    public void tick(float deltaSeconds, float speed) {
        this.tickCounter++;
        tickArmTuningSuppression(deltaSeconds);
        float playbackSpeed = speed;
        float clipSpeedMultiplier = this.speedMultiplier;
        if (isEquipClip(currentClip)) {
            playbackSpeed = 1.0f;
            clipSpeedMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            playbackSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            playbackSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            playbackSpeed = timelineSpeed * this.timelineSpeedScale;
            clipSpeedMultiplier = 1.0f;
        }
        boolean loopingActive = isPlaying && currentClip != null && (currentClip.isLoop() || forceLoop) && !stopAfterCurrent;
        this.loopSpeedBoost = 1.0f;
        float delta = deltaSeconds * playbackSpeed * clipSpeedMultiplier * loopSpeedBoost;
        // An exact loop handoff uses up this tick: the main clip does not advance.
        boolean freezeMainForExactHandoff = exactLoopHandoffConsumesTick;
        exactLoopHandoffConsumesTick = false;
        if (freezeMainForExactHandoff) delta = 0f;
        if (blendInDynamic && blendInClip != null) {
            float inDelta = computeAnimDelta(blendInClip, blendInTime, deltaSeconds, speed, blendInSpeedMultiplier);
            blendInPrevTime = blendInTime;
            blendInTime = advanceClipTime(blendInClip, blendInTime, inDelta);
        }
        if (overlapClip != null) {
            float overlapSpeed = speed;
            float overlapClipSpeedMultiplier = overlapSpeedMultiplier;
            if (isEquipClip(overlapClip)) {
                overlapSpeed = 1.0f;
                overlapClipSpeedMultiplier = 1.0f;
            } else if (isConsumeClip(overlapClip)) {
                overlapSpeed = 1.0f;
            } else if (isFixedSpeedClip(overlapClip)) {
                overlapSpeed = 1.0f;
            }
            float overlapTimelineSpeed = resolveTimelineSpeed(overlapClip, overlapTime);
            if (!Float.isNaN(overlapTimelineSpeed)) {
                overlapSpeed = overlapTimelineSpeed * timelineSpeedScale;
                overlapClipSpeedMultiplier = 1.0f;
            }
            float overlapDelta = overlapPaused ? 0f : (deltaSeconds * overlapSpeed * overlapClipSpeedMultiplier);
            overlapPrevTime = overlapTime;
            overlapTime += overlapDelta;
            if (overlapTime >= overlapClip.getLength()) {
                if (overlapClip.isLoop() && overlapClip.getLength() > 0f) {
                    overlapTime %= overlapClip.getLength();
                    overlapPrevTime = overlapTime;
                } else {
                    overlapTime = overlapClip.getLength();
                    if (overlapBlendRemaining <= 0f) {
                        overlapBlendRemaining = 0.28f; 
                        overlapPrevBlendRemaining = overlapBlendRemaining;
                    }
                }
            }
            if (overlapBlendRemaining > 0f) {
                overlapPrevBlendRemaining = overlapBlendRemaining;
                overlapBlendRemaining = Math.max(0f, overlapBlendRemaining - (deltaSeconds / 1.8f));
                if (overlapBlendRemaining == 0f) {
                    clearSecondaryClip();
                }
            }
            if (overlapBlendInRemaining > 0f) {
                overlapPrevBlendInRemaining = overlapBlendInRemaining;
                overlapBlendInRemaining = Math.max(0f, overlapBlendInRemaining - (deltaSeconds / 1.0f));
            }
        }
        if (isPlaying && currentClip != null) {
            if (blendInRemaining > 0f) {
                prevBlendInRemaining = blendInRemaining;
                blendInRemaining = Math.max(0f, blendInRemaining - (delta / 1.0f));
                if (blendInRemaining == 0f) {
                    preBlendInActive = false;
                    blendInFrom.clear();
                    blendInFromActive = false;
                    blendInDynamic = false;
                    blendInClip = null;
                    blendInTime = 0f;
                    blendInPrevTime = 0f;
                    blendInSpeedMultiplier = 1.0f;
                }
            }
            tickArmBlend(delta);
            if ( !preBlendInActive && !freezeMainForExactHandoff) {
                if (frozen) {
                    prevTime = 0f;
                    currentTime = 0f;
                    prevExpressionTime = 0f;
                    expressionTime = 0f;
                } else {
                    float advance = paused ? 0f : delta;
                    prevTime = currentTime;
                    currentTime += advance;
                    prevExpressionTime = expressionTime;
                    expressionTime += advance;
                }
            }
            if (currentTime >= currentClip.getLength()) {
                if (holdOnLastFrame) {
                    if (!holdReleasePending) {
                        currentTime = currentClip.getLength();
                        prevTime = currentTime;
                        return;
                    }
                    
                    holdOnLastFrame = false;
                    holdReleasePending = false;
                    
                }
                if (currentClip.isLoop() || forceLoop) {
                    if (stopAfterCurrent) {
                        
                        currentClipFinishedNaturally = true;
                        if (hideOffhandAfterNaturalFinishForCurrentClip) {
                            hideOffhandAfterNaturalFinishLatched = true;
                        }
                        beginBlendOut();
                        stopAfterCurrent = false;
                        forceLoop = false;
                        
                        prevBlendRemaining = blendRemaining;
                        blendRemaining = Math.max(0f, blendRemaining - (deltaSeconds / 1.8f));
                    } else {
                        currentTime = currentTime % currentClip.getLength();
                        prevTime = currentTime - delta;
                        hasLooped = true;
                    }
                } else {
                    
                    currentClipFinishedNaturally = true;
                    if (hideOffhandAfterNaturalFinishForCurrentClip) {
                        hideOffhandAfterNaturalFinishLatched = true;
                    }
                    beginBlendOut();
                    stopAfterCurrent = false;
                    forceLoop = false;
                    
                    prevBlendRemaining = blendRemaining;
                    blendRemaining = Math.max(0f, blendRemaining - (deltaSeconds / 1.8f));
                }
            }
            if (rebaseActive && rebaseReturnToOrigin && currentClip != null) {
                float p = resolveRebaseReturnProgress(currentClip, expressionTime);
                if (p >= 1f) {
                    rebaseFrom.clear();
                    rebaseOrigin.clear();
                    rebaseActive = false;
                    rebaseReturnToOrigin = false;
                    rebaseStartTime = 0f;
                }
            }
            if (hasLooped && currentClip != null && activeArm != null) {
                
                hasLooped = false;
            }
        } else if (blendRemaining > 0f) {
            
            prevBlendRemaining = blendRemaining;
            blendRemaining = Math.max(0f, blendRemaining - (deltaSeconds / blendOutSlow));
        }
    }

    public boolean isOffhandHiddenIfEmptyActive() {
        if (currentClip == null) {
            return hideOffhandAfterNaturalFinishLatched && isRealOffhandEmpty();
        }
        return isOffhandHiddenIfEmptyActiveAtTime(currentTime);
    }

    public boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        if (currentClip == null) {
            return hideOffhandAfterNaturalFinishLatched && isRealOffhandEmpty();
        }
        final float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        final float evalTime = this.preBlendInActive ? 0f : renderTime;
        return isOffhandHiddenIfEmptyActiveAtTime(evalTime);
    }

    private boolean isOffhandHiddenIfEmptyActiveAtTime(float evalTime) {
        if (!isRealOffhandEmpty()) return false;
        if (hideOffhandAfterNaturalFinishLatched) return true;
        if (currentClip == null) return false;

        
        
        
        
        if (currentClipFinishedNaturally
                && !isPlaying
                && blendRemaining > 0f
                && isDualHandedActive(currentClip, evalTime)
                && evalTime >= currentClip.getLength()) {
            return true;
        }

        final float hideAt = currentClip.getLastEffectTime("hide_offhand_if_empty", evalTime);
        final float showAt = currentClip.getLastEffectTime("show_offhand_if_empty", evalTime);
        final boolean hasHide = !Float.isNaN(hideAt);
        final boolean hasShow = !Float.isNaN(showAt);
        if (!hasHide) return false;
        if (!hasShow) return true;
        return hideAt > showAt; 
    }

    private net.minecraft.class_1306 resolveTimelineForcedSkipArm(float evalTime, net.minecraft.class_1306 current) {
        if (!isOffhandHiddenIfEmptyActiveAtTime(evalTime)) {
            return current;
        }
        net.minecraft.class_1306 off = resolvePlayerOffhandArm();
        return off != null ? off : current;
    }

    private boolean isRealOffhandEmpty() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client == null || client.field_1724 == null || client.field_1724.method_6079().method_7960();
    }

    private net.minecraft.class_1306 resolvePlayerOffhandArm() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return null;
        }
        net.minecraft.class_1306 main = client.field_1724.method_6068();
        return main == net.minecraft.class_1306.field_6183
                ? net.minecraft.class_1306.field_6182
                : net.minecraft.class_1306.field_6183;
    }

    private boolean isPlayerOffhandArm(net.minecraft.class_1306 arm) {
        if (arm == null) return false;
        return arm == resolvePlayerOffhandArm();
    }

    private float computeAnimDelta(AnimationClip clip, float time, float deltaSeconds, float speed, float speedMultiplier) {
        if (clip == null) return 0f;
        float playbackSpeed = speed;
        float clipSpeedMultiplier = speedMultiplier;
        if (isEquipClip(clip)) {
            playbackSpeed = 1.0f;
            clipSpeedMultiplier = 1.0f;
        } else if (isConsumeClip(clip)) {
            playbackSpeed = 1.0f;
        } else if (isFixedSpeedClip(clip)) {
            playbackSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(clip, time);
        if (!Float.isNaN(timelineSpeed)) {
            playbackSpeed = timelineSpeed;
            clipSpeedMultiplier = 1.0f;
        }
        return deltaSeconds * playbackSpeed * clipSpeedMultiplier;
    }

    private float computeCurrentClipAnimDelta(float deltaSeconds, float speed) {
        float animDelta = computeAnimDelta(currentClip, currentTime, deltaSeconds, speed, speedMultiplier);
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            animDelta = deltaSeconds * timelineSpeed * timelineSpeedScale;
        }
        return animDelta;
    }

    private float advanceClipTime(AnimationClip clip, float time, float delta) {
        if (clip == null) return 0f;
        float length = clip.getLength();
        if (length <= 0f) return 0f;
        float next = time + delta;
        if (clip.isLoop()) {
            next = next % length;
            if (next < 0f) next += length;
            return next;
        }
        return Math.min(next, length);
    }

    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) return false;
        String name = clip.getName();
        return name != null && (name.equals("hand_in") || name.equals("hand_out") || name.startsWith("hand_in_") || name.startsWith("hand_out_"));
    }

    private boolean isWalkOnWaterClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) return false;
        return clip.getName().contains("walk_on_water");
    }

    private boolean isConsumeClip(AnimationClip clip) {
        if (clip == null) return false;
        String name = clip.getName();
        return "use_eat".equals(name) || "use_drink".equals(name);
    }

    private boolean isIdleLikeClip(AnimationClip clip) {
        if (clip == null) return false;
        String name = clip.getName();
        if (name == null) return false;
        return "idle".equals(name) || name.startsWith("idle_");
    }

    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) return false;
        return "falling_in_water".equals(clip.getName());
    }

    private static final java.util.regex.Pattern ANIM_SPEED_VALUE_PATTERN =
            java.util.regex.Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");

    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) return Float.NaN;
        float resolved = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            for (String effect : entry.getValue()) {
                if (effect == null || effect.isBlank()) continue;
                String normalized = effect.toLowerCase(java.util.Locale.ROOT).trim();
                if (!normalized.startsWith("anim_speed_")) continue;
                String raw = normalized.substring("anim_speed_".length());
                if (raw.isEmpty()) continue;
                try {
                    java.util.regex.Matcher numberMatcher = ANIM_SPEED_VALUE_PATTERN.matcher(raw);
                    if (!numberMatcher.find()) {
                        continue;
                    }
                    String numeric = numberMatcher.group().replace(',', '.');
                    float speed = Float.parseFloat(numeric);
                    if (!Float.isFinite(speed)) {
                        continue;
                    }
                    resolved = net.minecraft.class_3532.method_15363(speed, 0.5f, 5.5f);
                } catch (NumberFormatException ignored) {
                    
                }
            }
        }
        return resolved;
    }

    public void releaseHold() {
        if (!holdOnLastFrame || currentClip == null) return;
        if (currentTime >= currentClip.getLength()) {
            holdOnLastFrame = false;
            return;
        }
        holdReleasePending = true;
    }

    public record ExternalPose(org.joml.Vector3f position,
                               org.joml.Vector3f rotationDegrees,
                               org.joml.Vector3f scale,
                               org.joml.Matrix4f legacyTransform) {
        public ExternalPose {
            position = position == null ? new org.joml.Vector3f() : new org.joml.Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new org.joml.Vector3f() : new org.joml.Vector3f(rotationDegrees);
            scale = scale == null ? new org.joml.Vector3f(1, 1, 1) : new org.joml.Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new org.joml.Matrix4f(legacyTransform);
        }

        public ExternalPose(org.joml.Vector3f position, org.joml.Vector3f rotationDegrees, org.joml.Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }

        public boolean isLegacy() {
            return legacyTransform != null;
        }
    }

    public ExternalPose sampleClipPose(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) return null;
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) return null;
        float length = clip.getLength();
        float t = length > 0 ? (time % length) : 0f;
        if (t < 0f) t += length;
        Sample s = sampleTrack(track, t, t, clip);
        if (s == null) return null;
        if (s.rotEulerV2 != null) {
            return new ExternalPose(s.pos, s.rotEulerV2, s.scl);
        }
        return new ExternalPose(s.pos, new org.joml.Vector3f(), s.scl, matrixFromSample(s, false));
    }

    public ExternalPose sampleClipPoseClamped(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) return null;
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) return null;
        float length = clip.getLength();
        float t = length > 0 ? net.minecraft.class_3532.method_15363(time, 0f, length) : 0f;
        Sample s = sampleTrack(track, t, t, clip);
        if (s == null) return null;
        if (s.rotEulerV2 != null) {
            return new ExternalPose(s.pos, s.rotEulerV2, s.scl);
        }
        return new ExternalPose(s.pos, new org.joml.Vector3f(), s.scl, matrixFromSample(s, false));
    }

    public void applyTransformations(Map<String, class_630> parts, float partialTicks) {
        applyTransformations(parts, partialTicks, true);
    }

}
