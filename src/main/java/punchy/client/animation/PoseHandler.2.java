package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_3532;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    // ── Current playback state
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

    // ── Blend-out
    private float blendRemaining = 0f;
    private float prevBlendRemaining = 0f;

    // ── Blend-in
    private float blendInRemaining = 0f;
    private float prevBlendInRemaining = 0f;
    private final Map<String, Sample> blendFrom = new HashMap<>();

    // Blend-in sampling: blend from per-bone snapshot to incoming clip
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive = false;
    private boolean rebaseReturnToOrigin = false;
    private float rebaseStartTime = 0f;
    private boolean blendInFromActive = false;
    private boolean blendInDynamic = false;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;
    private float blendInDuration = 0.2f;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private BlendInEasing nextBlendInEasing;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;

    // ── Per-arm request filters
    private class_1306 pendingClearArm;
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private int tickCounter;
    private boolean frozen;
    private boolean suppressArmTracks;
    private boolean paused;

    // ── Overlap blend source arm
    private class_1306 pendingOverlapSourceArm;

    // ── Secondary overlap animation (e.g., punch on top of jump)
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining = 0f;
    private float overlapPrevBlendRemaining = 0f;
    private class_1306 overlapArm;
    private boolean overlapPaused;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private boolean secondaryClipPinned;

    // ── Secondary blend-in: blend from cached bone sample to current overlap pose
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining = 0f;
    private float overlapPrevBlendInRemaining = 0f;
    private float overlapBlendInDuration = 0.2f;
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private class_1306 latchedTriggerArm;

    // ── Speed multiplier (multiplies dt, 1.0 = normal)
    private float speedMultiplier = 1.0f;

    // ── Playback controls
    private boolean stopAfterCurrent = false; // don't loop
    private boolean forceLoop = false;        // loop even if clip says not to
    private boolean preBlendInActive = false;
    private boolean holdOnLastFrame = false;
    private boolean holdReleasePending = false;

    /** Snapshot of transforms at a moment in time. */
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
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), null);
        }
    }

    private Sample samplePreviousVisibleTrack(BoneTrack track, String boneName, float time, float evalTime,
            AnimationClip clip,
            Map<String, Sample> capturedRebaseFrom,
            Map<String, Sample> capturedRebaseOrigin,
            boolean capturedRebaseActive,
            boolean capturedRebaseReturnToOrigin,
            float capturedRebaseStartTime,
            float capturedRebaseReturnSpeedMultiplier) {
        Sample raw = sampleTrack(track, time, evalTime, clip);
        if (!capturedRebaseActive) {
            return raw;
        }

        Sample from = capturedRebaseFrom.get(boneName);
        Sample origin = capturedRebaseOrigin.get(boneName);
        if (from == null || origin == null) {
            return raw;
        }

        Sample rebased = rebaseSample(from, origin, raw);
        if (!capturedRebaseReturnToOrigin || clip == null) {
            return rebased;
        }

        float returnProgress = resolveCapturedRebaseReturnProgress(
                clip, evalTime, capturedRebaseStartTime, capturedRebaseReturnSpeedMultiplier);
        if (returnProgress <= 0f) {
            return rebased;
        }
        if (returnProgress >= 1f) {
            return raw;
        }
        // Ease from the rebased pose back to the raw clip pose
        return blendBetweenSamples(rebased, raw, returnProgress);
    }

    private float resolveCapturedRebaseReturnProgress(AnimationClip clip,
            float evalTime,
            float startTime,
            float returnSpeedMultiplier) {
        if (clip == null) {
            return 0f;
        }
        float length = clip.getLength();
        if (length <= 0f) {
            return 1f;
        }

        float clampedStart = Math.max(0f, Math.min(startTime, length));
        if (evalTime <= clampedStart) {
            return 0f;
        }

        float remaining = Math.max(0.0001f, length - clampedStart);
        float linear = ((evalTime - clampedStart) / remaining) * Math.max(0.01f, returnSpeedMultiplier);
        linear = class_3532.method_15363(linear, 0f, 1f);
        return easeOutCubic(linear);
    }

    // ══ Public API ════════════════════════════════════════

    /** Begin a dynamic blend-in from whatever is currently playing. */
    public void playWithBlendFromCurrentDynamic(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeed = this.speedMultiplier;
        boolean basePlaying = previousClip != null && (isPlaying || blendRemaining > 0f);

        class_1306 sourceArm = resolveVisibleSourceArm();
        captureVisibleArmSamplesForBlendIn(sourceArm, clip);
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);

        // playInternal clears dynamic state, so restore it only when a valid blend chain was created.
        if (basePlaying && currentClip == clip) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeed;
            if (blendInRemaining <= 0f) {
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0f;
                blendInPrevTime = 0f;
                blendInSpeedMultiplier = 1.0f;
            }
        } else {
            blendInDynamic = false;
            blendInClip = null;
            blendInTime = 0f;
            blendInPrevTime = 0f;
            blendInSpeedMultiplier = 1.0f;
        }
    }

    public void playWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        if (shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
        } else if (currentClip != null && (isPlaying || blendRemaining > 0f)) {
            blendInFrom.clear();
            for (Map.Entry<String, BoneTrack> e : currentClip.getTracks().entrySet()) {
                Sample s = sampleTrack(e.getValue(), currentTime, currentClip);
                blendInFrom.put(e.getKey(), s);
            }
            blendInFromActive = !blendInFrom.isEmpty();
        } else {
                blendInFrom.clear();
                blendInFromActive = false;
        }
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    private void playInternal(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, boolean forceBlendInThisPlay) {
        exactLoopHandoffConsumesTick = false;
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            return;
        }
        boolean shouldCaptureBlend = !forceBlendInThisPlay && shouldForceBlendInFromVisibleSource();
        if (shouldCaptureBlend) {
            class_1306 sourceArm = resolveVisibleSourceArm();
            captureVisibleArmSamplesForBlendIn(sourceArm, clip);
            forceBlendInThisPlay = blendInFromActive;
        }

        boolean shouldAutoPinSecondaryForIncoming = false;
        class_1306 autoPinArm = null;
        if (!secondaryClipPinned && !shouldAutoPinSecondaryForIncoming) {
            class_1306 previousEffectiveArm = pendingOverlapSourceArm != null
                    ? pendingOverlapSourceArm
                    : (clipArmFilter ? clipArm : activeArm);
            class_1306 incomingHiddenArm = activeArm;
            boolean previousDualHanded = isPlaying && currentClip != null && isDualHandedActive(currentClip, currentTime);
            boolean incomingDualHanded = clip != null && isDualHandedActive(clip, 0.0F);
            if (previousDualHanded && !incomingDualHanded && incomingHiddenArm != null) {
                shouldAutoPinSecondaryForIncoming = true;
                autoPinArm = incomingHiddenArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            }
            if (!shouldAutoPinSecondaryForIncoming) {
                shouldAutoPinSecondaryForIncoming = isPlaying
                        && currentClip != null
                        && previousEffectiveArm != null
                        && incomingHiddenArm != null
                        && clip != null
                        && previousEffectiveArm != incomingHiddenArm
                        && !isDualHandedActive(currentClip, currentTime);
                if (shouldAutoPinSecondaryForIncoming) {
                    autoPinArm = previousEffectiveArm;
                }
            }
            if (shouldAutoPinSecondaryForIncoming && autoPinArm != null) {
                preserveOverlapClip(autoPinArm, previousDualHanded && !incomingDualHanded);
            }
        }
        pendingOverlapSourceArm = null;

        // Skip the blend-in when already playing, unless a blend-in is forced
        boolean effectiveSkip = skipBlendIn || (forceBlendInThisPlay ? false : (isPlaying || blendRemaining > 0f));
        hideOffhandAfterNaturalFinishLatched = false;
        hideOffhandAfterNaturalFinishForCurrentClip = clip != null && clip == hideOffhandAfterNaturalFinishTarget;
        hideOffhandAfterNaturalFinishTarget = null;
        currentClip = clip;
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        float startTime = resolveConditionalDualStartTime(clip);
        currentTime = startTime;
        prevTime = startTime;
        expressionTime = startTime;
        prevExpressionTime = startTime;
        isPlaying = true;
        currentClipFinishedNaturally = false;
        hasLooped = false;
        blendRemaining = 0f;
        prevBlendRemaining = 0f;
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = 0.2f;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.SMOOTH;
        }
        blendInRemaining = effectiveSkip ? 0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0f : blendInDuration;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        if (!forceBlendInThisPlay) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        if (!effectiveSkip && clip != null && isDualHandedActive(clip, startTime)) {
            seedHiddenEmptyOffhandFromIncomingClip(blendInFrom, clip);
            blendInFromActive = !blendInFrom.isEmpty();
        }
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0f;
        blendInPrevTime = 0f;
        blendInSpeedMultiplier = 1.0f;
        stopAfterCurrent = false;
        forceLoop = false;
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        preBlendInActive = !effectiveSkip && blendInRemaining > 0f;
        this.holdOnLastFrame = holdOnLastFrame;
        holdReleasePending = false;
        paused = false;
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        if (clip != null && activeArm != null
                && !isEquipClip(clip)
                && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    public void setActiveArm(class_1306 arm) {
        // Check if we need to force overlap draw BEFORE changing activeArm
        if (isPlaying && currentClip != null && arm != null && activeArm != null
                && arm != activeArm && !isDualHandedActive(currentClip, currentTime)) {
            pendingOverlapSourceArm = clipArmFilter ? clipArm : activeArm;
        }
        activeArm = arm;
        if (!isPlaying) {
            clipArm = arm;
            clipArmFilter = arm != null;
        }
    }

    public void hideOffhandIfEmptyAfterNaturalFinish(AnimationClip clip) {
        hideOffhandAfterNaturalFinishTarget = clip;
    }

    /**
     * Pre-seed the overlap draw before playInternal clears pendingOverlapSourceArm.
     * Call this when swapping arms: pass the new arm and the clip to be played.
     */
    public void prepareOverlapBlendOut(class_1306 newArm, AnimationClip newClip) {
        if (!isPlaying || currentClip == null || newArm == null || newClip == null) return;
        if (isDualHandedActive(currentClip, currentTime)) return;
        class_1306 oldArm = clipArmFilter ? clipArm : activeArm;
        if (oldArm == null || oldArm == newArm) return;
        pendingOverlapSourceArm = oldArm;
    }

    /** Fire-and-forget: clear a single arm from the ACTIVE clip. */
    public void requestClearArm(class_1306 arm) {
        pendingClearArm = arm;
        pendingClearArmTick = tickCounter;
    }

    /** Fire-and-forget: request a skip for a single arm. */
    public void requestSkipArm(class_1306 arm) {
        pendingSkipArm = arm;
        pendingSkipArmTick = tickCounter;
    }

    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    public void setForcedSkipArmForNextPlay(class_1306 arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    /** Trigger a per-arm blend-in. */
    public void requestBlendInArm(class_1306 arm) {
        if (arm == null || currentClip == null || !isPlaying) {
            return; // Cannot blend in if not playing or invalid arm
        }
        setArmBlendRemaining(arm, 0.2f);
        setArmBlendPrevRemaining(arm, 0.2f);
    }

    /** When true, arm tracks in the current clip are suppressed. */
    public void setSuppressArmTracks(boolean suppress) {
        suppressArmTracks = suppress;
    }

    /** Set an overlapping animation that plays independently (e.g. punch on top of jump). */
    public void setSecondaryClip(AnimationClip clip, class_1306 arm, float speed) {
        setSecondaryClipAtTime(clip, arm, speed, 0f);
    }

    public void setSecondaryClipAtTime(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }
        overlapClip = clip;
        overlapArm = arm;
        float startClip = class_3532.method_15363(startTime, 0f, clip.getLength());
        if (isDualHandedActive(clip, startClip)) {
            hideOffhandAfterNaturalFinishLatched = false;
        }
        overlapTime = startClip;
        overlapPrevTime = startClip;
        overlapSpeedMultiplier = Math.max(0.01f, speed);
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = false;
        overlapCustomFlags = null;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0f;
        overlapPrevBlendInRemaining = 0f;
        overlapBlendInDuration = 0.2f;
        debugCompatIdle("setSecondary", "clip=" + clipName(clip) + " arm=" + arm + " start=" + startClip + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryClipPinned(boolean pinned) {
        this.secondaryClipPinned = pinned;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, false, 0.2f);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime,
            boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, armPoseOnlyBlend, 0.2f);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime,
            boolean armPoseOnlyBlend, float blendInDurationSeconds) {
        setSecondaryClipAtTime(clip, arm, speed, startTime);
        if (clip == null || arm == null) {
            return;
        }
        captureVisibleSamplesForTargetClip(overlapBlendFrom, arm, clip, armPoseOnlyBlend);
        if (!overlapBlendFrom.isEmpty()) {
            float duration = Math.max(0.0001f, blendInDurationSeconds);
            overlapBlendInDuration = duration;
            overlapBlendInRemaining = duration;
            overlapPrevBlendInRemaining = duration;
        } else {
            overlapBlendInDuration = 0.2f;
        }
        debugCompatIdle("setSecondaryBlendFromCurrent", "clip=" + clipName(clip) + " arm=" + arm + " armOnly=" + armPoseOnlyBlend + " blendFromSize=" + overlapBlendFrom.size());
    }

    public void clearSecondaryClipWithBlendOut() {
        if (overlapClip == null || overlapArm == null) {
            clearSecondaryClip();
            return;
        }

        overlapPaused = true;
        overlapPrevTime = overlapTime;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0f;
        overlapPrevBlendInRemaining = 0f;
        overlapBlendInDuration = 0.2f;
        float duration = 0.28f;
        overlapPrevBlendRemaining = duration;
        overlapBlendRemaining = duration;
        debugCompatIdle("clearSecondaryBlendOut", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        this.overlapPaused = paused;
    }

    public void setSecondaryCompatIdle(boolean compatIdle) {
        this.overlapCompatIdle = compatIdle && overlapClip != null && overlapArm != null;
        debugCompatIdle("setCompatIdle", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public boolean isSecondaryCompatIdle() {
        return overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    public float getSecondaryCompatIdleBlendWeight(float tickDelta) {
        if (!isSecondaryCompatIdle()) {
            return 0f;
        }
        if (overlapBlendInRemaining <= 0f) {
            return 1f;
        }
        float remaining = class_3532.method_16439(tickDelta, overlapPrevBlendInRemaining, overlapBlendInRemaining);
        float t = 1f - (remaining / Math.max(0.0001f, overlapBlendInDuration));
        return class_3532.method_15363(applyBlendInEasing(t), 0f, 1f);
    }

    public void clearSecondaryClip() {
        debugCompatIdle("clearSecondary", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
        overlapClip = null;
        secondaryClipPinned = false;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = null;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = false;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0f;
        overlapPrevBlendInRemaining = 0f;
        overlapBlendInDuration = 0.2f;
        pendingOverlapSourceArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        overlapCustomFlags = null;
    }

    /** Internal: clear secondary when primary is interrupted, unless pinned. */
    private void clearSecondaryClipForPrimaryInterrupt() {
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen) {
            currentTime = 0f;
            prevTime = 0f;
            expressionTime = 0f;
            prevExpressionTime = 0f;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBlendOutActive() {
        return blendRemaining > 0f;
    }

}
