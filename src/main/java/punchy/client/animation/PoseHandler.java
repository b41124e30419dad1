/*
 * Plays keyframed bone animations on one layer of a player model and writes the resulting poses
 * onto model parts. Callers start clips through the play, rebase and secondary-clip methods, which
 * reset playback state through playInternal or setSecondaryClipAtTime. tick then advances the
 * primary, secondary and blend timers once per game tick, and applyTransformations samples tracks
 * at times interpolated by partialTicks and writes matrices or direct pose values to each part.
 * Most timers are kept as a current and previous pair so rendering can interpolate between ticks.
 * Poses are filtered per arm by left_ or right_ bone names, and the one-shot next* settings must
 * be set before the play or blend-out that consumes them.
 */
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
import punchy.client.state.MovementStateMachine;
import java.util.Set;
import net.minecraft.class_630;
import org.joml.Matrix4f;
import punchy.client.access.TransformablePart;
import java.util.Locale;
import java.util.TreeMap;
import punchy.client.animation.data.Keyframe;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

// Manages a single playback state: clip selection, timing, blending, and render-time modifiers.
public class PoseHandler {
    private static final boolean DEBUG_COMPAT_IDLE = false;
    /**
     * Names the layer that resolveArmPoseOwnership reports as driving an arm: the primary clip,
     * the secondary overlap clip, or neither.
     */
    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    /**
     * Result of resolveArmPoseOwnership; dualHanded is true when the owning clip is inside a
     * dual-handed window, in which case that layer owns both arms whatever arm was asked about.
     */
    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        /**
         * Shared "nobody owns this arm" answer, returned for a null arm and when neither layer
         * claims it.
         */
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counter shared by all instances; incrementAndGet hands out 1, 2, 3 and so on, so each
     * handler gets a distinct id even if built on different threads.
     */
    private static final AtomicInteger NEXT_DEBUG_INSTANCE_ID = new AtomicInteger();
    /**
     * Default blend durations in seconds; beginBlendOut and playInternal fall back to the same
     * values when no next* override is pending.
     */
    private static final float BLEND_OUT_SECONDS = 0.28f;
    private static final float BLEND_IN_SECONDS = 0.2f;
    /**
     * Divisors applied to real seconds while fading: blendRemaining drops by deltaSeconds / 1.8
     * per tick, so the default 0.28 s blend-out actually lasts about 0.28 × 1.8 = 0.504 s of game
     * time.
     */
    private static final float BLEND_OUT_SLOW = 1.8f;
    private static final float BLEND_IN_SLOW = 1.0f;
    private static final float ANIM_POS_X_OFFSET = 0.0f;
    private static final float ANIM_POS_Z_OFFSET = 0.0f;
    /**
     * Prefix of timeline effects that set playback speed, such as anim_speed_2 or anim_speed_1,5;
     * resolveTimelineSpeed strips it and parses the rest.
     */
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";

    /**
     * Curve applied to blend-in progress by applyBlendInEasing; the primary clip's choice is also
     * used for the secondary blend-in and per-arm blend-ins.
     */
    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }
    /**
     * Matches a leading optional sign, digits and an optional decimal part written with a dot or a
     * comma; for raw "1,5x" it matches "1,5", which is then parsed as 1.5.
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    /**
     * Bounds for anim_speed_ values: a parsed 0.25 becomes 0.5 and 10 becomes 5.5.
     */
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1f;
    /**
     * Time constants for the arm tuning suppression alpha: each tick it moves toward its target by
     * deltaSeconds / duration, so at 0.05 s per tick it closes about 18.5% of the gap while rising
     * and about 10.4% while falling.
     */
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.27f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;
    // Default speed of the rebase return to origin.
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    /**
     * Timeline effect names a clip can carry. The hide/show pair decides whether an empty offhand
     * is hidden, the start/end/stop markers bound the window in which a dual-handed clip really
     * uses both arms, and each alias counts the same as its canonical name.
     */
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String START_WITH_NO_OFFHAND_EFFECT = "start_here_if_no_off_hand_item";
    private static final String START_WITH_NO_OFFHAND_EFFECT_ALIAS = "start_if_no_offhand_item";
    private static final String END_WITH_NO_OFFHAND_EFFECT = "end_here_if_no_off_hand_item";
    private static final String END_WITH_NO_OFFHAND_EFFECT_ALIAS = "end_if_no_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    // ── Current playback state
    private AnimationClip currentClip;
    /**
     * Unique per-instance id from the shared counter, exposed through getDebugInstanceId.
     */
    private final int debugInstanceId = NEXT_DEBUG_INSTANCE_ID.incrementAndGet();
    /**
     * currentTime is clip-local and is wrapped on loop or clamped at the end; prevTime is the
     * value from the previous tick so rendering can interpolate between the two with partialTicks.
     */
    private float currentTime;
    private float prevTime;
    /**
     * Advances with currentTime but is not wrapped when the clip loops; it is the time handed to
     * keyframe expressions and to the rebase return-to-origin progress.
     */
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    /**
     * Set only when tick reaches the end of a non-looping clip or a loop that was asked to stop;
     * every play and stop clears it.
     */
    private boolean currentClipFinishedNaturally;
    /**
     * One-shot target from hideOffhandIfEmptyAfterNaturalFinish. playInternal turns it into the
     * per-clip flag when the same clip object is played, and a natural finish of that clip sets
     * the latch, which keeps an empty offhand hidden even after currentClip is released.
     */
    private AnimationClip hideOffhandAfterNaturalFinishTarget;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;

    // ── Blend-out
    private float blendRemaining = 0f;
    /**
     * blendRemaining counts down the seconds of blend-out; while it is above zero and isPlaying is
     * false, the captured blendFrom pose fades toward identity. The prev value feeds render
     * interpolation.
     */
    private float prevBlendRemaining = 0f;

    // ── Blend-in
    private float blendInRemaining = 0f;
    /**
     * Blend-in countdown for the primary clip; it is decremented by animation delta, not real
     * time, so clip speed also scales how fast the blend-in finishes.
     */
    private float prevBlendInRemaining = 0f;
    /**
     * Per-bone poses captured by beginBlendOut at the moment blend-out starts; rendering fades
     * these, not the live clip.
     */
    private final Map<String, Sample> blendFrom = new HashMap<>();

    // Blend-in sampling: blend from per-bone snapshot to incoming clip
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    /**
     * rebaseFrom holds each bone's visible pose when a rebase began; rebaseOrigin holds the new
     * clip's pose at its start time. Rendering adds the new clip's motion relative to the origin
     * onto the captured pose, so the switch has no visible jump.
     */
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive = false;
    /**
     * When true the rebased offset fades out over the rest of the clip (see
     * resolveRebaseReturnProgress) and the rebase data are dropped once progress reaches 1.
     */
    private boolean rebaseReturnToOrigin = false;
    private float rebaseStartTime = 0f;
    /**
     * Multiplies return progress: at 1.7 the offset is gone after 1 / 1.7 ≈ 59% of the time
     * remaining after the start time.
     */
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
    /**
     * One-shot override read and cleared by the next rebase play; null means the default
     * multiplier.
     */
    private Float nextRebaseReturnSpeedMultiplier;
    /**
     * One-shot choices for the next rebased play: an explicit source arm to sample, or both arms,
     * which removes the arm filter entirely.
     */
    private class_1306 nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive = false;
    /**
     * When true the blend-in source is the previous clip still advancing at blendInTime with its
     * own speed, rather than a frozen snapshot in blendInFrom.
     */
    private boolean blendInDynamic = false;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    /**
     * activeArm is the arm the caller selected; clipArm is the arm latched when the clip started;
     * blendArm restricts which bones fade during blend-out. Each filter flag is false when its arm
     * is null, which means no arm filtering.
     */
    private class_1306 activeArm;
    private class_1306 clipArm;
    private boolean clipArmFilter;
    private class_1306 blendArm;
    private boolean blendArmFilter;

    /**
     * Durations currently in use; each next* field, when non-null, replaces the default once at
     * the next play or blend-out and is then cleared.
     */
    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    private float blendOutSlow = BLEND_OUT_SLOW;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;

    // ── Playback controls
    private boolean stopAfterCurrent = false; // don't loop
    /**
     * playInternal resets both flags, so setLooping and requestStopAfterCurrent only take effect
     * when called after play.
     */
    private boolean forceLoop = false;        // loop even if clip says not to

    // ── Speed multiplier (multiplies dt, 1.0 = normal)
    private float speedMultiplier = 1.0f;
    /**
     * Multiplies only speeds that come from anim_speed_ timeline effects; beginBlendOut resets it
     * to 1.
     */
    private float timelineSpeedScale = 1.0f;
    /**
     * While true tick does not advance the timeline and rendering samples time 0, so the clip
     * holds its first frame until the blend-in countdown reaches zero; playAtTime variants clear
     * it so their requested start time plays at once.
     */
    private boolean preBlendInActive = false;
    /**
     * holdOnLastFrame pins the clip at its end; releaseHold either clears it or sets
     * holdReleasePending, which lets the next end-of-clip check fall through to normal finishing.
     */
    private boolean holdOnLastFrame = false;
    private boolean holdReleasePending = false;
    // Set by handoffToLoopAtCurrentTick().
    private boolean exactLoopHandoffConsumesTick;
    /**
     * Set when a loop wraps in tick and cleared later in the same branch of tick when an active
     * arm is set.
     */
    private boolean hasLooped;
    /**
     * Set only by stopWithoutClear so the first render after stopping drops the clip without
     * clearing the part transforms it left behind.
     */
    private boolean skipClearOnStop;

    // ── Per-arm request filters
    private class_1306 pendingClearArm;
    /**
     * Tick stamp of the request; applyTransformations honours the clear or skip only while
     * tickCounter still equals it, so a request lasts for the render frames of one tick.
     */
    private int pendingClearArmTick = -1;
    private class_1306 pendingSkipArm;
    private int pendingSkipArmTick = -1;
    /**
     * forcedSkipArm hides an arm's bones for the whole clip; it is armed through
     * nextForcedSkipArm, which playInternal applies once and resets, or set to null when nothing
     * was armed.
     */
    private class_1306 forcedSkipArm;
    private class_1306 nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;

    /**
     * Per-arm blend-in countdowns of 0.2 s started by requestBlendInArm and decremented with
     * animation delta by tickArmBlend.
     */
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;

    /**
     * Incremented at the start of every tick; used only to expire per-tick arm requests.
     */
    private int tickCounter;
    /**
     * Pins the primary timeline at 0 in setFrozen and in tick.
     */
    private boolean frozen;
    /**
     * Model-space conversions used only on the non-v2 path: swapTranslationYZ swaps Y and Z of
     * translation, javaBlock also negates and reorders rotation and translation, mirrorX mirrors
     * the whole transform across X.
     */
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
    /**
     * When true isDualHandedActive reports false for every clip, so all arm filtering stays
     * single-handed.
     */
    private boolean ignoreDualHanded;
    /**
     * When true the primary pass skips every left- or right-named bone; the secondary pass is
     * unaffected.
     */
    private boolean suppressArmTracks;
    private boolean paused;

    // ── Overlap blend source arm
    private class_1306 pendingOverlapSourceArm;

    // ── Secondary overlap animation (e.g., punch on top of jump)
    private AnimationClip overlapClip;
    /**
     * Secondary timeline, advanced in tick independently of the primary; a non-looping secondary
     * clip starts a 0.28 s fade at its end and is cleared when the fade reaches zero.
     */
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining = 0f;
    private float overlapPrevBlendRemaining = 0f;
    private class_1306 overlapArm;
    /**
     * Stops the secondary timeline from advancing; its fade timers keep running.
     */
    private boolean overlapPaused;
    /**
     * Marks the secondary clip as the visible pose when no primary clip plays; it lets
     * applyTransformations render with currentClip null and makes that clip the source for blends
     * and rebases.
     */
    private boolean overlapCompatIdle;
    /**
     * Set when a dual-handed clip is preserved as a single-arm secondary, so
     * isSecondaryDualHandedActive stays false for it.
     */
    private boolean overlapDualHandedSuppressed;
    /**
     * Prevents clearSecondaryClipForPrimaryInterrupt from dropping the secondary clip when the
     * primary stops.
     */
    private boolean secondaryClipPinned;

    // ── Secondary blend-in: blend from cached bone sample to current overlap pose
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    /**
     * Secondary blend-in from overlapBlendFrom, counted down in real seconds by tick.
     */
    private float overlapBlendInRemaining = 0f;
    private float overlapPrevBlendInRemaining = 0f;
    private float overlapBlendInDuration = BLEND_IN_SECONDS;
    /**
     * 0..1 weight that fades arm tuning out while a clip plays; the prev value allows render
     * interpolation.
     */
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    /**
     * Remembers, at play time, that the triggering arm's tool profile asks to keep arm tuning, so
     * the answer survives into blend-out.
     */
    private boolean latchedKeepTriggerArmTuning;
    /**
     * Extra flags for the secondary clip; set only by the WithFlags setters and reset to null by
     * every other secondary setter.
     */
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private class_1306 latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() {
        return overlapCustomFlags;
    }

    public int getDebugInstanceId() {
        return this.debugInstanceId;
    }

    /**
     * The flags must be stored after setSecondaryClipAtTime, because that call resets
     * overlapCustomFlags to null.
     */
    public void setSecondaryClipAtTimeWithFlags(AnimationClip clip, class_1306 arm, float speedMultiplier, float startTime, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        this.overlapCustomFlags = flags;
    }

    /**
     * Same ordering as the plain WithFlags setter: the blend-from-current setter nulls the flags
     * first, then they are stored.
     */
    public void setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(AnimationClip clip, class_1306 arm, float speedMultiplier, float startTime, boolean armPoseOnlyBlend, float blendInDuration, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, blendInDuration);
        this.overlapCustomFlags = flags;
    }

    /**
     * Convenience overloads funnel into playInternal with defaults: speed 1, blend-in allowed, no
     * hold on the last frame.
     */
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

    /**
     * Starts the clip through playInternal, then overrides the start time. Looping clips wrap:
     * with length 2, a start of 5.5 gives currentTime 1.5 and -0.5 gives 1.5, while expressionTime
     * keeps 5.5 or -0.5. Non-looping clips clamp into 0..length and zero-length clips start at 0.
     */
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

    /**
     * Switches to a loop clip exactly when this tick's advance would reach the end of the current
     * clip, carrying the overshoot over. Example: source length 1.0, currentTime 0.98, advance
     * 0.05 gives next 1.03, so the loop starts at 0.03; earlier in the clip the method returns
     * false and changes nothing.
     */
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
        // The small negative tolerance treats float error just short of the end as reaching it.
        if (wrappedTime < -0.0001f) {
            return false;
        }

        // The loop starts without a blend-in; prevTime and prevExpressionTime are set to 0 so
        // rendering interpolates from the loop's start to the carried-over time.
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
        // tick reads this once and skips advancing the main clip, because the overshoot already
        // stands for this tick's progress.
        exactLoopHandoffConsumesTick = true;
        return true;
    }

    /**
     * Same start-time normalisation as playAtTime, but the clip blends in from the pose that was
     * playing, using a moving source (see playWithBlendFromCurrentDynamic).
     */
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

    /**
     * Rebased plays keep the offset captured from the previous pose for the whole clip; the
     * ReturnToOrigin variant fades it out as the clip advances.
     */
    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

    /**
     * Rebases this handler's new clip onto the pose another handler is showing, then always fades
     * back to the clip's own motion. Falls back to the same-handler version for null or self; the
     * source's rebase state is copied first so sampling reproduces exactly what it rendered.
     */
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

        // Starting the clip here clears this handler's rebase maps, so they are rebuilt below from
        // the source handler's values.
        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);

        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        // The raw start time is kept; resolveRebaseReturnProgress clamps it into 0..length when
        // used.
        rebaseStartTime = startTime;
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : REBASE_RETURN_SPEED_MULTIPLIER;
        nextRebaseReturnSpeedMultiplier = null;

        if (!previousActive || clip == null) {
            return;
        }

        // One rebase pair per bone of the incoming clip; bones of the other arm than the source
        // arm are skipped, and unsided bones are always taken.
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

            // Sampled on the source handler so its own compat-idle secondary clip and rebase state
            // decide the visible pose.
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

    /**
     * Rebases on this handler's own previous pose. The source arm comes from the one-shot
     * override, else from the playing clip's arm or the active arm, and the both-arms flag removes
     * the filter. When no primary is active a compat-idle secondary clip is used as the source
     * instead. Nothing is rebased when replaying the same clip object.
     */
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
        // Copied before playAtTime because playInternal clears the live rebase maps, and the
        // previous rebase is needed to rebuild what was on screen.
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
        // With no primary to take over from, the compat-idle secondary clip is the visible pose,
        // so it becomes the source with no rebase of its own.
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
        // Return-to-origin applies only for the ReturnToOrigin entry point and only when at least
        // one bone was captured.
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    /**
     * Picks the pose a bone currently shows: a compat-idle secondary clip wins for arm bones it
     * covers (its own arm, or both arms while it is dual-handed), except item grip or held-item
     * bones. Otherwise the previous primary track is sampled with its rebase applied; bones with
     * no source get identity.
     */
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

    /** Snapshot of transforms at a moment in time. */
    private static class Sample {
        /**
         * One bone pose: position, rotation quaternion, scale, and for keyframes-v2 clips also the
         * raw Euler rotation in degrees. Only rotEulerV2 is copied by the constructor; the other
         * vectors are stored as passed, and callers pass fresh instances.
         */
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

        /**
         * Neutral pose: zero offset, no rotation, unit scale, no v2 Euler.
         */
        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), null);
        }
    }

    /**
     * Reproduces what a previous timeline rendered for one bone: the raw sample, then its captured
     * rebase, then its partial return toward the raw pose. Without the return step a new rebase
     * would start from a pose the player never saw.
     */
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

    /**
     * Same formula as resolveRebaseReturnProgress but with captured parameters. Example: length 2,
     * start 0.5, evalTime 1.0, multiplier 1.7 gives (0.5 / 1.5) × 1.7 ≈ 0.567, eased to 1 − 0.433³
     * ≈ 0.919. A zero-length clip returns 1, meaning the raw pose at once.
     */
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
        // The previous clip and its timing are read before playInternal, which resets them. A
        // captured snapshot is taken too, as a fallback for bones the previous clip lacks.
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeed = this.speedMultiplier;
        boolean basePlaying = previousClip != null && (isPlaying || blendRemaining > 0f);

        class_1306 sourceArm = resolveVisibleSourceArm();
        captureVisibleArmSamplesForBlendIn(sourceArm, clip);
        // The dynamic chain is kept only when the new clip actually started (not blocked) and its
        // blend-in is running; otherwise the previous clip is not advanced and blending falls back
        // to the snapshot or identity.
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

    /**
     * Takes a frozen snapshot of every bone of the current clip at currentTime as the blend-in
     * source. When only a compat-idle secondary clip is visible, its arm pose is captured instead.
     */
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

    /**
     * Common start path for every primary play: optional capture of a blend source, keeping the
     * outgoing clip on a freed arm as secondary, resetting timers and filters, and consuming
     * one-shot settings. A clip rejected by PunchyAnimationManager.shouldBlockClip leaves all
     * state untouched.
     */
    private void playInternal(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, boolean forceBlendInThisPlay) {
        // Cleared so a plain play never inherits the skip-one-tick freeze set by a loop handoff.
        exactLoopHandoffConsumesTick = false;
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            return;
        }
        // With nothing primary visible but a compat-idle secondary pose on screen, that pose is
        // captured and the blend-in is forced, so the new clip does not snap in from identity.
        boolean shouldCaptureBlend = !forceBlendInThisPlay && shouldForceBlendInFromVisibleSource();
        if (shouldCaptureBlend) {
            class_1306 sourceArm = resolveVisibleSourceArm();
            captureVisibleArmSamplesForBlendIn(sourceArm, clip);
            forceBlendInThisPlay = blendInFromActive;
        }

        // Decides whether the outgoing clip should keep playing as the secondary layer on the arm
        // the incoming clip will not drive. Case one: a dual-handed clip gives way to a
        // single-handed one, so the arm opposite the active arm keeps the old clip. Case two: a
        // single-handed clip on one arm gives way to a clip on the other arm, so the old arm keeps
        // it.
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
                // Picks the arm opposite the incoming clip's arm.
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
                // In the dual-to-single case the preserved clip is marked non-dual, so it drives
                // only its pinned arm.
                preserveOverlapClip(autoPinArm, previousDualHanded && !incomingDualHanded);
            }
        }
        pendingOverlapSourceArm = null;

        // Skip the blend-in when already playing, unless a blend-in is forced
        boolean effectiveSkip = skipBlendIn || (forceBlendInThisPlay ? false : (isPlaying || blendRemaining > 0f));
        hideOffhandAfterNaturalFinishLatched = false;
        // The hide-offhand request applies only when this exact clip object is the one it was
        // armed for; the target is consumed either way.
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
        // Dual-handed clips with conditional offhand markers may start partway in (see
        // resolveConditionalDualStartTime); all four time fields start there.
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
        // Both the current and prev countdowns start at the full duration so the first rendered
        // frame shows zero blend-in progress.
        blendInRemaining = effectiveSkip ? 0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0f : blendInDuration;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        // Keeps the blend-in source only when a forced blend captured it; otherwise a stale source
        // from an earlier play is dropped.
        if (!forceBlendInThisPlay) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        // Offhand bones with no captured source are seeded from the incoming clip itself, so an
        // empty offhand appearing for a dual-handed clip starts at its own pose instead of
        // blending from identity.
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
        // Speed is floored at 0.01 so the clip always advances.
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        preBlendInActive = !effectiveSkip && blendInRemaining > 0f;
        this.holdOnLastFrame = holdOnLastFrame;
        holdReleasePending = false;
        paused = false;
        // The clip's arm is latched from the current active arm, so later setActiveArm calls do
        // not change which bones this clip drives.
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        // Runs after isPlaying and currentClip are set, which the latch requires.
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // Action clips with a known arm notify the movement state machine; equip and idle clips do
        // not.
        if (clip != null && activeArm != null
                && !isEquipClip(clip)
                && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    /**
     * Switching arms mid-clip while a single-handed clip plays records the old arm so the next
     * play keeps that clip on it; while stopped the clip arm follows the active arm right away.
     */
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

    /**
     * Must be called before playing the clip; playInternal matches by object identity and consumes
     * the request.
     */
    public void hideOffhandIfEmptyAfterNaturalFinish(AnimationClip clip) {
        hideOffhandAfterNaturalFinishTarget = clip;
    }

    /**
     * Pre-seed the overlap draw before playInternal clears pendingOverlapSourceArm.
     * Call this when swapping arms: pass the new arm and the clip to be played.
     */
    public void prepareOverlapBlendOut(class_1306 newArm, AnimationClip newClip) {
        // Does nothing for a dual-handed clip or when the arm does not change, since then no arm
        // is freed.
        if (!isPlaying || currentClip == null || newArm == null || newClip == null) return;
        if (isDualHandedActive(currentClip, currentTime)) return;
        class_1306 oldArm = clipArmFilter ? clipArm : activeArm;
        if (oldArm == null || oldArm == newArm) return;
        pendingOverlapSourceArm = oldArm;
    }

    /** Fire-and-forget: clear a single arm from the ACTIVE clip. */
    public void requestClearArm(class_1306 arm) {
        // Lasts only for the current tick; applyTransformations drops it once tickCounter moves
        // on.
        pendingClearArm = arm;
        pendingClearArmTick = tickCounter;
    }

    /** Fire-and-forget: request a skip for a single arm. */
    public void requestSkipArm(class_1306 arm) {
        pendingSkipArm = arm;
        pendingSkipArmTick = tickCounter;
    }

    /**
     * Clears the per-tick requests and the current forced skip, but not an armed
     * nextForcedSkipArm.
     */
    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    /**
     * The arm, null included, replaces forcedSkipArm at the next playInternal.
     */
    public void setForcedSkipArmForNextPlay(class_1306 arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    /** Trigger a per-arm blend-in. */
    public void requestBlendInArm(class_1306 arm) {
        // The 0.2 s countdown is decremented by animation delta, so at double clip speed the arm
        // finishes blending in after about 0.1 s.
        if (arm == null || currentClip == null || !isPlaying) {
            return; // Cannot blend in if not playing or invalid arm
        }
        setArmBlendRemaining(arm, 0.2f);
        setArmBlendPrevRemaining(arm, 0.2f);
    }

    /** When true, arm tracks in the current clip are suppressed. */
    public void setSuppressArmTracks(boolean suppress) {
        // Affects only the primary clip's left- and right-named bones; unsided bones and the
        // secondary clip still render.
        suppressArmTracks = suppress;
    }

    /** Set an overlapping animation that plays independently (e.g. punch on top of jump). */
    public void setSecondaryClip(AnimationClip clip, class_1306 arm, float speed) {
        setSecondaryClipAtTime(clip, arm, speed, 0f);
    }

    /**
     * Resets every secondary field, custom flags included. The start time is clamped into
     * 0..length even for looping clips, and a dual-handed start clears the hide-offhand latch so
     * the offhand can show again.
     */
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

    /**
     * Overloads default to a full-pose blend of 0.2 s.
     */
    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, false, 0.2f);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, class_1306 arm, float speed, float startTime,
            boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speed, startTime, armPoseOnlyBlend, 0.2f);
    }

    /**
     * Captures the pose currently visible for each target bone into overlapBlendFrom and blends
     * the secondary clip in from it. The duration is floored at 0.0001 s, and when nothing could
     * be captured no blend-in runs.
     */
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

    /**
     * Freezes the secondary timeline and starts a 0.28 s fade; tick divides real time by 1.8, so
     * the fade lasts about 0.504 s and the clip is cleared when it reaches zero.
     */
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

    /**
     * Compat idle can only be set while a secondary clip and arm exist.
     */
    public void setSecondaryCompatIdle(boolean compatIdle) {
        this.overlapCompatIdle = compatIdle && overlapClip != null && overlapArm != null;
        debugCompatIdle("setCompatIdle", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public boolean isSecondaryCompatIdle() {
        return overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    /**
     * Returns 0 when no compat-idle secondary is active, 1 once its blend-in has finished, and
     * otherwise the eased progress. Example: duration 0.2 with 0.05 remaining gives t = 0.75
     * before easing; the primary's easing choice is used.
     */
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

    /**
     * Full reset of the secondary layer, including the pin and the latched trigger-arm tuning.
     */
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
        // Pinned secondaries survive primary stops and resets.
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    /**
     * Freezing also rewinds the timeline to 0; tick keeps it there until unfrozen.
     */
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

    /**
     * Blend-out progress from 0 toward 1 using easeOutBack; it returns 1 when no blend-out runs.
     */
    public float getBlendOutProgress(float partialTicks) {
        if (blendRemaining <= 0.0F) {
            return 1.0F;
        }
        float blendRem = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
        float t = 1.0F - blendRem / Math.max(0.0001F, blendOutDuration);
        return class_3532.method_15363(Easing.easeOutBack(t), 0.0F, 1.0F);
    }

    /**
     * Multiplies the eased blend-in weight by one minus the blend-out progress, then clamps to
     * 0..1. It is 0 when there is no clip or it is neither playing nor fading.
     */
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

    /**
     * One-shot arm choices consumed by the next rebased play.
     */
    public void setRebaseSourceArmForNextPlay(class_1306 arm) {
        this.nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBothArms) {
        this.nextRebaseUseBothArms = useBothArms;
    }

    public boolean isRebaseReturnToOriginActive() {
        return this.rebaseActive && this.rebaseReturnToOrigin;
    }


    /**
     * Uses expression time, so a looping clip does not restart the return when currentTime wraps.
     */
    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!this.rebaseActive || !this.rebaseReturnToOrigin || this.currentClip == null) {
            return 0.0F;
        }
        float evalTime = class_3532.method_16439(partialTicks, this.prevExpressionTime, this.expressionTime);
        return resolveRebaseReturnProgress(this.currentClip, evalTime);
    }

    /**
     * Stops like stop() and also drops the clip, so the next applyTransformations clears every
     * part instead of fading.
     */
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

    /**
     * Must follow play, which resets forceLoop to false.
     */
    public void setLooping(boolean loop) {
        this.forceLoop = loop;
    }

    public void setSpeedMultiplier(float speedMultiplier) {
        this.speedMultiplier = Math.max(0.01F, speedMultiplier);
    }

    /**
     * Floored at 0.01; affects only anim_speed_ timeline speeds.
     */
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

    /**
     * Primary counts while playing or blending out, at its interpolated render time; otherwise the
     * secondary clip is checked at its own render time.
     */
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

    /**
     * The primary wins when it is active and either dual-handed or on this arm (during blend-out
     * also the blend arm), and it has at least one track that isBoneForArm accepts for the arm;
     * the secondary is checked next with the same track test.
     */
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

    /**
     * True also for clips with only unsided bones, because isBoneForArm accepts those for either
     * arm.
     */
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

    /**
     * A null argument restores that parameter's default.
     */
    public void setLoopSpeedParams(Float max, Float ramp) {
        float resolvedMax = max == null ? 2.0F : max;
        float resolvedRamp = ramp == null ? 0.6F : ramp;
        this.loopSpeedMax = class_3532.method_15363(resolvedMax, 1.0F, 1.0F);
        this.loopSpeedRamp = class_3532.method_15363(resolvedRamp, 0.0F, 1.0F);
    }

    /**
     * One-shot overrides consumed at the next play or blend-out; durations are floored at 0 and
     * slow divisors and multipliers at 0.01.
     */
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

    /**
     * A looping clip finishes its current pass and then blends out instead of wrapping.
     */
    public void requestStopAfterCurrent() {
        this.stopAfterCurrent = true;
        this.forceLoop = false;
    }

    /**
     * True while the given clip is the playing primary; the clip's loop flag is not consulted.
     */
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

    /**
     * A null arm matches any owner; with no owner arm the clip counts as owned only while it is
     * dual-handed.
     */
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

    /**
     * Returns 0 for keyframes-v2 clips and while an active disable_tuning effect applies to this
     * arm, otherwise 1. The effect applies to the non-active arm only while the clip is
     * dual-handed.
     */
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

    /**
     * Returns how strongly procedural arm tuning should apply to an arm, from 0 to 1. It combines
     * clip effects (disable_arm_tuning, keep_arm_tuning, use_keyframes_v2), tool profiles that
     * keep tuning for the triggering arm, and the eased suppression alpha that tick moves toward 1
     * while a clip plays.
     */
    public float getArmTuningFactor(float partialTicks, class_1306 arm) {
        AnimationClip armTuningClip = this.currentClip;
        float renderTime = class_3532.method_16439(partialTicks, this.prevTime, this.currentTime);
        class_1306 tuningArm = this.activeArm;
        // Without a primary clip a compat-idle secondary clip supplies the effects, time and arm.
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
        // Keeps the latched triggering arm fully tuned during blend-out, after the clip itself has
        // stopped playing.
        boolean keepLatchedTriggerDuringBlend = this.latchedKeepTriggerArmTuning
            && this.latchedTriggerArm != null
            && arm != null
            && arm == this.latchedTriggerArm
            && (this.blendRemaining > 0.0F || this.prevBlendRemaining > 0.0F);
        boolean primaryClipActive = armTuningClip == this.currentClip && this.isPlaying;
        // The disable effect only counts while its clip is the playing primary or the compat-idle
        // secondary.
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
        // A disable on one arm does not reach the other arm unless the clip is dual-handed at this
        // time.
        if (disableArmTuning && tuningArm != null && arm != null && arm != tuningArm) {
            boolean dualHanded = isDualHandedActive(armTuningClip, renderTime);
            if (!dualHanded) {
                disableArmTuning = false;
            }
        }
        boolean equipClipActive = primaryClipActive && isEquipClip(armTuningClip);
        // Keyframes-v2 clips keep arm tuning, except when an active equip clip disables it.
        if (useKeyframesV2 && !keepArmTuning) {
            if (!(disableArmTuning && equipClipActive)) {
                // Keyframes-v2 clips keep arm tuning unless an active equip clip disables it.
                disableArmTuning = false;
            }
        }

        float suppressAlpha = class_3532.method_16439(partialTicks, this.prevArmTuningSuppressAlpha, this.armTuningSuppressAlpha);
        suppressAlpha = class_3532.method_15363(suppressAlpha, 0.0F, 1.0F);
        boolean dualHanded = isDualHandedActive(armTuningClip, renderTime);
        // Suppression, like the disable, does not spill onto the non-active arm of a single-handed
        // clip.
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
        // While the primary plays the alpha is eased with easeOutBack on the way in; otherwise the
        // curve is mirrored, so tuning comes back with the same shape in reverse.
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

    /**
     * Keyframes-v2 clips always disable the pendulum; otherwise either of two effect names does,
     * limited to the active arm unless the clip is dual-handed.
     */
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

    /**
     * Stops at once without blend-out and resets playback settings, but keeps currentClip and its
     * times; the next applyTransformations clears the clip's parts and then releases the clip. A
     * pending next blend-in duration is consumed here.
     */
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
        // Re-aligns expression time with clip time so a later rebase or resample does not use a
        // stale unwrapped value.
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

    /**
     * Stops and also rewinds and drops the clip.
     */
    public void clearCurrentClipState() {
        stop();
        this.currentClip = null;
        this.currentTime = 0.0F;
        this.prevTime = 0.0F;
        this.expressionTime = 0.0F;
        this.prevExpressionTime = 0.0F;
    }

    /**
     * A playing clip finishes its current pass and then blends out; a clip that is already stopped
     * or fading restarts its blend-out from the pose at currentTime.
     */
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

    /**
     * Starts blend-out now from the current pose, discarding holds, per-tick requests and any
     * blend-in, and drops an unpinned secondary clip. Pending next blend-out settings are still
     * honoured by beginBlendOut.
     */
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

    /**
     * Like stop() but keeps the arm fields and forced skip arms, and sets skipClearOnStop so the
     * parts keep their last transforms when the clip is released.
     */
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

    /**
     * Advances all timers by one game tick: arm tuning suppression, the dynamic blend-in source,
     * the secondary clip and its fades, then the primary clip with blend-in, end, loop, hold and
     * rebase handling, or the blend-out countdown when stopped.
     */
    public void tick(float deltaSeconds, float speed) {
        this.tickCounter++;
        tickArmTuningSuppression(deltaSeconds);
        float playbackSpeed = speed;
        float clipSpeedMultiplier = this.speedMultiplier;
        // Equip clips ignore both the caller's speed and the clip multiplier; consume and
        // fixed-speed clips ignore only the caller's speed.
        if (isEquipClip(currentClip)) {
            playbackSpeed = 1.0f;
            clipSpeedMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            playbackSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            playbackSpeed = 1.0f;
        }
        // A timeline speed effect replaces both factors. Example: anim_speed_2 with a scale of 1.5
        // and deltaSeconds 0.05 gives a delta of 0.05 × 3 = 0.15.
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
        // The dynamic blend source keeps moving at its own speed during the blend; its timeline
        // speed is not scaled by timelineSpeedScale.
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
            // A looping secondary wraps and also moves prevTime to the wrapped value so rendering
            // does not interpolate backward across the seam; a non-looping one clamps at its end
            // and starts its fade once.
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
                // Secondary fades run in real seconds divided by 1.8, independent of clip speed.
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
            // Counted in animation delta, so with the default 0.2 s and a delta of 0.05 the
            // blend-in takes four ticks; the timeline stays at frame 0 until it finishes.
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
            // Neither the pre-blend hold nor the tick consumed by a loop handoff moves the
            // timeline.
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
                // Holding keeps the last frame and returns early, skipping rebase cleanup, until
                // releaseHold marks the hold for release.
                if (holdOnLastFrame) {
                    if (!holdReleasePending) {
                        currentTime = currentClip.getLength();
                        prevTime = currentTime;
                        return;
                    }
                    
                    holdOnLastFrame = false;
                    holdReleasePending = false;
                    
                }
                // Looping clips wrap unless a stop was requested. Example: length 1, currentTime
                // 1.02, delta 0.05 gives currentTime 0.02 and prevTime -0.03, so interpolation
                // continues smoothly across the wrap.
                if (currentClip.isLoop() || forceLoop) {
                    if (stopAfterCurrent) {
                        
                        currentClipFinishedNaturally = true;
                        if (hideOffhandAfterNaturalFinishForCurrentClip) {
                            hideOffhandAfterNaturalFinishLatched = true;
                        }
                        beginBlendOut();
                        stopAfterCurrent = false;
                        forceLoop = false;
                        
                        // The blend-out's first decrement happens in the same tick it starts.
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
            // Once the return to origin is complete the rebase is dropped and later samples use
            // the raw clip.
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
            // While stopped, the blend-out runs in real seconds divided by the slow factor.
            blendRemaining = Math.max(0f, blendRemaining - (deltaSeconds / blendOutSlow));
        }
    }

    /**
     * With no clip only the latch decides; otherwise the clip's timeline is evaluated at
     * currentTime.
     */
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

    /**
     * Nothing is hidden while the real offhand holds an item. After that, the latch wins; a
     * dual-handed clip that finished naturally stays hidden during its blend-out. Otherwise the
     * later of the last hide and show effects decides: hide at 0.2 and show at 0.6 gives hidden at
     * 0.4 and shown at 0.7.
     */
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

    /**
     * Adds the player's offhand arm as a forced skip while the timeline hides an empty offhand.
     */
    private net.minecraft.class_1306 resolveTimelineForcedSkipArm(float evalTime, net.minecraft.class_1306 current) {
        if (!isOffhandHiddenIfEmptyActiveAtTime(evalTime)) {
            return current;
        }
        net.minecraft.class_1306 off = resolvePlayerOffhandArm();
        return off != null ? off : current;
    }

    /**
     * A missing client or player counts as an empty offhand.
     */
    private boolean isRealOffhandEmpty() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client == null || client.field_1724 == null || client.field_1724.method_6079().method_7960();
    }

    /**
     * Returns the arm opposite the player's main arm, or null without a player.
     */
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

    /**
     * Same speed rules as tick for an arbitrary clip, except that a timeline speed is not
     * multiplied by timelineSpeedScale.
     */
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

    /**
     * Matches the delta tick would compute for the primary, timeline scale included, so the loop
     * handoff predicts exactly where this tick would land.
     */
    private float computeCurrentClipAnimDelta(float deltaSeconds, float speed) {
        float animDelta = computeAnimDelta(currentClip, currentTime, deltaSeconds, speed, speedMultiplier);
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            animDelta = deltaSeconds * timelineSpeed * timelineSpeedScale;
        }
        return animDelta;
    }

    /**
     * Loops wrap into 0..length, including negative results; other clips stop at their length;
     * zero-length clips give 0.
     */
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

    /**
     * Equip clips are recognised by name: hand_in, hand_out, or those with a trailing suffix.
     */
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

    /**
     * Scans every timeline effect up to the given time and returns the last anim_speed_ value that
     * parses, clamped into 0.5..5.5, or NaN when none does. Effects are lower-cased first, so
     * ANIM_SPEED_0.25 gives 0.25, clamped to 0.5.
     */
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

    /**
     * If the clip already sits at its end the hold is dropped now and the next tick finishes it;
     * otherwise the release waits until the clip reaches the end.
     */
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
        /**
         * Copies every input, so later changes to the caller's vectors or matrix do not reach the
         * pose; nulls become zero offset, zero rotation and unit scale.
         */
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

    /**
     * Samples a bone with time wrapped into the clip, so for length 2 a time of -0.5 reads 1.5.
     * Keyframes-v2 clips return Euler degrees; others return a full matrix as the legacy
     * transform.
     */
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

    /**
     * Like sampleClipPose but clamps time into 0..length instead of wrapping.
     */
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

    /**
     * Pose values of a part before any animation writes in this render; keyframes-v2 output is
     * added to these, so writes do not pile up when several bones or layers touch one part.
     */
    private static class PartPoseSnapshot {
        final float x;
        final float y;
        final float z;
        final float xRot;
        final float yRot;
        final float zRot;
        final float xScale;
        final float yScale;
        final float zScale;

        private PartPoseSnapshot(float x, float y, float z, float xRot, float yRot, float zRot,
                                 float xScale, float yScale, float zScale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        private static PartPoseSnapshot of(class_630 part) {
            return new PartPoseSnapshot(
                    part.field_3657,
                    part.field_3656,
                    part.field_3655,
                    part.field_3654,
                    part.field_3675,
                    part.field_3674,
                    part.field_37938,
                    part.field_37939,
                    part.field_37940
            );
        }
    }

    /**
     * Writes the current pose onto the parts for one render frame. Expired requests are dropped, a
     * stopped clip is released, arms are cleared or skipped, then primary bones, secondary bones
     * and leftover blend-out bones are written in that order, and, when clearUnused is set, parts
     * no layer covers are reset.
     */
    public void applyTransformations(Map<String, class_630> partsMap, float partialTicks, boolean clearUnused) {
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }
        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        class_1306 clearArm = pendingClearArm;
        class_1306 skipArm = pendingSkipArm;
        class_1306 forcedArm = forcedSkipArm;
        // Nothing to draw: no primary clip and no compat-idle secondary.
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) clearTransforms(partsMap);
            return;
        }
        // The clip finished and its blend-out is over, so its parts are cleared unless
        // stopWithoutClear asked to keep them or a compat-idle secondary still shows; the clip is
        // then released.
        if (currentClip != null && !isPlaying && blendRemaining <= 0f) {
            boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
            if (!skipClearOnStop && !hasOverlapClip) {
                if (clearUnused) {
                    clearTransforms(partsMap);
                } else {
                    clearTransformsForClipArm(partsMap);
                }
            }
            skipClearOnStop = false;
            currentClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            if (!overlapCompatIdle || overlapClip == null) return;
        }
        if (clearArm != null) {
            clearTransformsForArm(partsMap, clearArm);
        }
        float renderTime = class_3532.method_16439(partialTicks, prevTime, currentTime);
        float renderEvalTime = class_3532.method_16439(partialTicks, prevExpressionTime, expressionTime);
        // During the pre-blend hold the primary renders its first frame.
        if (preBlendInActive) {
            renderTime = 0f;
        }
        forcedArm = resolveTimelineForcedSkipArm(renderTime, forcedArm);
        if (forcedArm != null && forcedArm != clearArm) {
            clearTransformsForArm(partsMap, forcedArm);
        }
        float blendT = 0f;
        if (blendRemaining > 0f) {
            float blendRem = class_3532.method_16439(partialTicks, prevBlendRemaining, blendRemaining);
            blendT = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = Easing.easeOutBack(blendT);
        }
        float blendInT = 1f;
        if (isPlaying && blendInRemaining > 0f) {
            float blendInRem = class_3532.method_16439(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1.0f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = class_3532.method_16439(partialTicks, blendInPrevTime, blendInTime);
        boolean dualHandedActive = isDualHandedActive(renderTime);
        float overlapRenderTime = class_3532.method_16439(partialTicks, overlapPrevTime, overlapTime);
        float overlapBlendT = 0f;
        if (overlapBlendRemaining > 0f) {
            float overlapRem = class_3532.method_16439(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            overlapBlendT = 1.0f - (overlapRem / Math.max(0.0001f, 0.28f));
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }
        float overlapBlendInT = 1f;
        if (overlapBlendInRemaining > 0f) {
            float overlapBlendInRem =
                    class_3532.method_16439(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT =
                    1.0f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }
        // Taken before any part is written so every v2 write adds to the vanilla pose.
        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);

        if (currentClip != null) {
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack track = entry.getValue();
            if (isArmTrackSuppressed(boneName)) continue;
            if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
            if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
            if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
            // During blend-out, bones the compat-idle secondary animates are left to it.
            if (!isPlaying && blendRemaining > 0f && overlapCompatIdle && overlapClip != null
                    && overlapClip.getTracks().containsKey(boneName)) {
                continue;
            }
            // While a new clip plays on one arm, the previous clip's other arm may still be fading
            // from blendFrom.
            boolean allowBlendArm = blendRemaining > 0f
                    && blendArmFilter
                    && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
            if (!dualHandedActive && isPlaying && activeArm != null
                    && !isBoneForArm(boneName, activeArm) && !allowBlendArm) continue;
            if (!dualHandedActive && !isPlaying && blendRemaining > 0f && blendArmFilter
                    && !isBoneForArm(boneName, blendArm)) continue;

            class_630 part = partsMap.get(boneName);
            if (part == null) continue;

            Sample sample;
            // Fading bones read the pose captured when blend-out began; bones without one are
            // skipped.
            if (blendRemaining > 0f && (!isPlaying || allowBlendArm)) {
                Sample from = blendFrom.get(boneName);
                if (from == null) continue;
                sample = blendToIdentity(from, blendT);
            } else {
                sample = sampleTrack(track, renderTime, renderEvalTime, currentClip);
                if (rebaseActive) {
                    Sample from = rebaseFrom.get(boneName);
                    Sample origin = rebaseOrigin.get(boneName);
                    if (from != null && origin != null) {
                        sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, renderEvalTime);
                    }
                }
                // The global blend-in and the per-arm blend-in multiply, so an arm blending in on
                // its own also starts from its blend source.
                float combinedBlendInT = blendInT;
                if (isPlaying) {
                    class_1306 boneArm = resolveBoneArm(boneName);
                    if (boneArm != null) {
                        float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                        combinedBlendInT *= armBlendT;
                    }
                }
                if (combinedBlendInT < 1f) {
                    // With a dynamic source the bone blends from the previous clip's live pose,
                    // then from the captured snapshot, then from identity.
                    if (blendInDynamic && blendInClip != null) {
                        BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                        Sample from = fromTrack != null
                                ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip)
                                : null;
                        if (from != null) {
                            sample = blendBetweenSamples(from, sample, combinedBlendInT);
                        } else {
                            Sample capturedFrom = blendInFrom.get(boneName);
                            if (capturedFrom != null) {
                                sample = blendBetweenSamples(capturedFrom, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        }
                    } else {
                        Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                        if (from != null) {
                            sample = blendBetweenSamples(from, sample, combinedBlendInT);
                        } else {
                            sample = blendFromIdentity(sample, combinedBlendInT);
                        }
                    }
                }
            }

            // Keyframes-v2 clips write position, rotation and scale directly into the part instead
            // of an explicit matrix.
            boolean useKeyframesV2 = currentClip.isEffectActive("use_keyframes_v2", renderTime);
            if (useKeyframesV2) {
                applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                continue;
            }
            // The clip transform is applied on top of the part's own pose, composed as translate,
            // rotate Z, Y, X and scale, and then set as the part's explicit transform. Parts that
            // are not TransformablePart are not written.
            if (part instanceof TransformablePart transformable) {
                Matrix4f transform = matrixFromSample(sample, false);
                Matrix4f base = new Matrix4f()
                        .translate(part.field_3657, part.field_3656, part.field_3655)
                        .rotateZ(part.field_3674)
                        .rotateY(part.field_3675)
                        .rotateX(part.field_3654)
                        .scale(part.field_37938, part.field_37939, part.field_37940);
                transform = base.mul(transform);
                transformable.punchy$setExplicitTransform(transform);
            }
        }
        }

        if (overlapClip != null && overlapArm != null) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isSecondaryBoneActive(boneName, overlapRenderTime)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;

                class_630 part = partsMap.get(boneName);
                if (part == null) continue;

                // A bone the primary already drives is left to it: while playing, when
                // dual-handed, unfiltered or on the active arm; during blend-out, when the
                // secondary is not compat idle, the primary is not an equip clip and the bone is
                // on the fading arm; otherwise, unless the primary is an equip clip.
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    boolean primaryCoversBone;
                    if (isPlaying) {
                        primaryCoversBone = dualHandedActive
                                || activeArm == null
                                || isBoneForArm(boneName, activeArm);
                    } else if (blendRemaining > 0f) {
                        primaryCoversBone = !overlapCompatIdle
                                && !isEquipClip(currentClip)
                                && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm));
                    } else {
                        primaryCoversBone = !isEquipClip(currentClip);
                    }
                    if (primaryCoversBone) continue;
                }

                // Secondary composition order: blend in from the captured pose, per-arm blend-in
                // from identity, then fade to identity when the clip is ending.
                Sample sample = sampleTrack(entry.getValue(), overlapRenderTime, overlapRenderTime, overlapClip);
                Sample overlapFrom = overlapBlendFrom.get(boneName);
                if (overlapFrom != null && overlapBlendInT < 1.0f) {
                    sample = blendBetweenSamples(overlapFrom, sample, overlapBlendInT);
                }
                float overlapArmBlendT = resolveSecondaryArmBlendInT(boneName, partialTicks, overlapRenderTime);
                if (overlapArmBlendT < 1.0f) {
                    sample = blendFromIdentity(sample, overlapArmBlendT);
                }
                if (overlapBlendRemaining > 0f) {
                    sample = blendToIdentity(sample, overlapBlendT);
                }

                boolean useKeyframesV2 = overlapClip != null
                        && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (part instanceof TransformablePart transformable) {
                    Matrix4f transform = matrixFromSample(sample, false);
                    Matrix4f base = new Matrix4f()
                            .translate(part.field_3657, part.field_3656, part.field_3655)
                            .rotateZ(part.field_3674)
                            .rotateY(part.field_3675)
                            .rotateX(part.field_3654)
                            .scale(part.field_37938, part.field_37939, part.field_37940);
                    transform = base.mul(transform);
                    transformable.punchy$setExplicitTransform(transform);
                }
            }
        }

        // Fades bones the previous clip drove that the current clip has no track for, which the
        // primary pass cannot reach.
        if (isPlaying && blendRemaining > 0f && blendArmFilter && blendArm != null) {
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, blendArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (currentClip.getTracks().containsKey(boneName)) continue;
                class_630 part = partsMap.get(boneName);
                if (part == null) continue;
                Sample sample = blendToIdentity(entry.getValue(), blendT);
                boolean useKeyframesV2 = currentClip != null
                        && currentClip.isEffectActive("use_keyframes_v2", renderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (part instanceof TransformablePart transformable) {
                    Matrix4f transform = matrixFromSample(sample, false);
                    Matrix4f base = new Matrix4f()
                            .translate(part.field_3657, part.field_3656, part.field_3655)
                            .rotateZ(part.field_3674)
                            .rotateY(part.field_3675)
                            .rotateX(part.field_3654)
                            .scale(part.field_37938, part.field_37939, part.field_37940);
                    transform = base.mul(transform);
                    transformable.punchy$setExplicitTransform(transform);
                }
            }
        }

        // Resets parts nothing drew this frame. While playing, off-arm parts and parts without a
        // track are cleared; during blend-out, parts not captured or outside the fading arm; with
        // only a compat-idle secondary, everything it does not cover.
        if (isPlaying) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (isSecondaryBoneActive(boneName, overlapRenderTime)) continue;
                if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (blendRemaining > 0f && blendArmFilter && isBoneForArm(boneName, blendArm)) continue;
                if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!currentClip.getTracks().containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (blendRemaining > 0f) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (isSecondaryBoneActive(boneName, overlapRenderTime)) continue;
                if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!blendFrom.containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (overlapCompatIdle && overlapClip != null && overlapArm != null) {
            if (!clearUnused) return;
            for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) continue;
                if (clearArm != null && isBoneForArm(boneName, clearArm)) continue;
                if (skipArm != null && isBoneForArm(boneName, skipArm)) continue;
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) continue;
                if (isSecondaryBoneActive(boneName, overlapRenderTime) && overlapClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                clearPartTransform(entry.getValue());
            }
        }
    }

    /**
     * Captures the current pose, rebase included, of the bones that will fade, and starts the
     * countdown. Fading is limited to the clip's arm unless the clip is dual-handed at this time.
     * One-shot duration and slow settings are consumed here, and speed, timeline scale, hold and
     * arm blends are reset.
     */
    private void beginBlendOut() {
        if (currentClip == null) return;
        isPlaying = false;
        blendInRemaining = 0f;
        prevBlendInRemaining = 0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = 0.28f;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = 1.8f;
        }
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        class_1306 arm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) continue;
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
        speedMultiplier = 1.0f;
        timelineSpeedScale = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        clearArmBlend();
    }

    private boolean isSecondaryBoneActive(String boneName, float time) {
        if (overlapClip == null) return false;
        if (isDualHandedActive(overlapClip, time)) return true;
        return overlapArm != null && isBoneForArm(boneName, overlapArm);
    }

    /**
     * A single-handed secondary uses its own arm's blend-in; a dual-handed one uses each bone's
     * side, and unsided bones need no blend.
     */
    private float resolveSecondaryArmBlendInT(String boneName, float partialTicks, float time) {
        if (overlapArm == null) return 1f;
        if (!isDualHandedActive(overlapClip, time)) {
            return resolveArmBlendInT(overlapArm, partialTicks);
        }
        class_1306 boneArm = resolveBoneArm(boneName);
        if (boneArm == null) return 1f;
        return resolveArmBlendInT(boneArm, partialTicks);
    }
    private void beginOverlapBlendOut(net.minecraft.class_1306 arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        blendOutDuration = 0.28f;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
    }
    /**
     * Moves the playing primary into the secondary slot with the same time, prevTime and speed, so
     * it continues seamlessly on the given arm.
     */
    private void preserveOverlapClip(net.minecraft.class_1306 arm, boolean suppressDualHanded) {
        if (currentClip == null || arm == null) {
            return;
        }
        overlapClip = currentClip;
        overlapTime = currentTime;
        overlapPrevTime = prevTime;
        overlapSpeedMultiplier = speedMultiplier;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = arm;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = suppressDualHanded;
        overlapCustomFlags = null;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = 0.2f;
    }
    /**
     * Samples the given arm's bones from the primary clip, rebase included, or from a compat-idle
     * secondary on that arm when there is no primary. Existing entries in the target are
     * overwritten bone by bone, not cleared.
     */
    private void captureCurrentArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm) {
        if (target == null) {
            return;
        }

        if (arm == null) {
            return;
        }

        punchy.client.animation.data.AnimationClip sourceClip = currentClip;
        float sourceTime = currentTime;
        float sourceEvalTime = expressionTime;
        boolean sourceIsOverlap = false;

        if (sourceClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            sourceClip = overlapClip;
            sourceTime = overlapTime;
            sourceEvalTime = overlapTime;
            sourceIsOverlap = true;
        }

        if (sourceClip == null) {
            return;
        }

        for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : sourceClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }

            Sample sample = sampleTrack(entry.getValue(), sourceTime, sourceEvalTime, sourceClip);

            if (!sourceIsOverlap && rebaseActive) {
                Sample from = rebaseFrom.get(boneName);
                Sample origin = rebaseOrigin.get(boneName);

                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, expressionTime);
                }
            }

            target.put(boneName, sample);
        }
    }
    /**
     * Captures the arm that is currently visible as the blend-in source. With no arm and a
     * dual-handed incoming clip, the player's main arm is used, defaulting to the arm paired with
     * right-named bones when there is no player. For a dual-handed clip the other arm is captured
     * too and an empty offhand is seeded from the clip.
     */
    private void captureVisibleArmSamplesForBlendIn(net.minecraft.class_1306 arm, punchy.client.animation.data.AnimationClip incomingClip) {
        blendInFrom.clear();
        blendInFromActive = false;

        boolean incomingDual = incomingClip != null && isDualHandedActive(incomingClip, 0.0f);
        if (arm == null && incomingDual) {
            net.minecraft.class_1306 offArm = resolvePlayerOffhandArm();
            arm = offArm == null
                    ? net.minecraft.class_1306.field_6183
                    : offArm == net.minecraft.class_1306.field_6182
                    ? net.minecraft.class_1306.field_6183
                    : net.minecraft.class_1306.field_6182;
        }

        if (arm == null) {
            return;
        }

        captureVisibleArmSamplesInto(blendInFrom, arm, false);

        if (incomingDual) {
            net.minecraft.class_1306 otherArm = arm == net.minecraft.class_1306.field_6182
                    ? net.minecraft.class_1306.field_6183
                    : net.minecraft.class_1306.field_6182;

            captureVisibleArmSamplesInto(blendInFrom, otherArm, false);
            seedHiddenEmptyOffhandFromIncomingClip(blendInFrom, incomingClip);
        }

        blendInFromActive = !blendInFrom.isEmpty();
    }
    private void captureVisibleArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm) {
        captureVisibleArmSamplesInto(target, arm, true);
    }

    /**
     * A compat-idle secondary that covers this arm is sampled first; if it added no bones, the
     * primary clip is used instead.
     */
    private void captureVisibleArmSamplesInto(Map<String, Sample> target, net.minecraft.class_1306 arm, boolean clearTarget) {
        if (target == null) {
            return;
        }

        if (clearTarget) {
            target.clear();
        }

        if (arm == null) {
            return;
        }

        // An idle overlap clip that still holds this arm is what the player actually sees
        boolean overlapOwnsArm = overlapCompatIdle
                && overlapClip != null
                && overlapArm != null
                && (overlapArm == arm || isSecondaryDualHandedActive(overlapTime));

        if (overlapOwnsArm) {
            int initialSize = target.size();

            for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, arm)) {
                    continue;
                }

                target.put(boneName, sampleTrack(entry.getValue(), overlapTime, overlapTime, overlapClip));
            }

            if (target.size() > initialSize) {
                return;
            }
        }

        captureCurrentArmSamplesInto(target, arm);
    }

    /**
     * Fills only bones not already captured, using the incoming clip's pose at its conditional
     * start time, and only while the real offhand is empty.
     */
    private void seedHiddenEmptyOffhandFromIncomingClip(Map<String, Sample> target, punchy.client.animation.data.AnimationClip incomingClip) {
        if (target == null || incomingClip == null || !isRealOffhandEmpty()) {
            return;
        }

        net.minecraft.class_1306 offArm = resolvePlayerOffhandArm();
        if (offArm == null) {
            return;
        }

        float startTime = resolveConditionalDualStartTime(incomingClip);

        for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : incomingClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, offArm)) {
                continue;
            }

            target.putIfAbsent(boneName, sampleTrack(entry.getValue(), startTime, startTime, incomingClip));
        }
    }
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target,
                                                    net.minecraft.class_1306 arm,
                                                    punchy.client.animation.data.AnimationClip targetClip) {
        captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
    }

    /**
     * Builds a blend source for every bone of a target clip from what is visible now; unsided
     * bones are always included. A non-dual target skips the other arm's bones, and
     * armPoseOnlyBlend also skips item grip bones so held items are not blended.
     */
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target,
                                                    net.minecraft.class_1306 arm,
                                                    punchy.client.animation.data.AnimationClip targetClip,
                                                    boolean armPoseOnlyBlend) {
        if (target == null) {
            return;
        }

        target.clear();

        if (arm == null || targetClip == null) {
            return;
        }

        punchy.client.animation.data.AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;

        Map<String, Sample> previousRebaseFrom = rebaseFrom;
        Map<String, Sample> previousRebaseOrigin = rebaseOrigin;
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;

        // With no primary the compat-idle secondary on this arm is the source, with no rebase and
        // the default return multiplier.
        if (previousClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            previousClip = overlapClip;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;

            previousRebaseFrom = java.util.Map.of();
            previousRebaseOrigin = java.util.Map.of();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = 1.7f;
        }

        boolean targetDual = isDualHandedActive(targetClip, 0.0f);

        for (Map.Entry<String, punchy.client.animation.data.BoneTrack> entry : targetClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (armPoseOnlyBlend && isItemGripOrHeldItemBone(boneName)) {
                continue;
            }

            net.minecraft.class_1306 boneArm = resolveBoneArm(boneName);

            if (boneArm != null && boneArm != arm && !targetDual) {
                continue;
            }

            Sample sample = sampleVisibleSourceForRebase(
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

            target.put(boneName, sample);
        }

        if (targetDual) {
            seedHiddenEmptyOffhandFromIncomingClip(target, targetClip);
        }
    }
    /**
     * Case-insensitive test by name: "right_item" matches through its _item suffix, and
     * "ItemGrip_Left" matches because it contains itemgrip.
     */
    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) {
            return false;
        }

        String normalized = boneName.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("item_")
                || normalized.endsWith("_item")
                || normalized.startsWith("itemgrip_")
                || normalized.endsWith("_itemgrip")
                || normalized.contains("itemgrip");
    }
    /**
     * True when no primary is playing or fading but a compat-idle secondary is on screen.
     */
    private boolean shouldForceBlendInFromVisibleSource() {
        return !isPlaying
                && blendRemaining <= 0.0f
                && overlapCompatIdle
                && overlapClip != null
                && overlapArm != null;
    }
    private void debugCompatIdle(String stage, String details) {
    }
    private boolean isDualIdleTraceRelevant() {
        return (currentClip != null && isDualHandedActive(currentClip, currentTime))
                || isSecondaryDualHandedActive(overlapTime);
    }
    private String clipName(punchy.client.animation.data.AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }
    /**
     * Priority: active arm, then the clip's latched arm, then the compat-idle secondary's arm.
     */
    private net.minecraft.class_1306 resolveVisibleSourceArm() {
        if (activeArm != null) {
            return activeArm;
        }

        if (clipArmFilter && clipArm != null) {
            return clipArm;
        }

        if (overlapCompatIdle && overlapArm != null) {
            return overlapArm;
        }

        return null;
    }

    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample,
                currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time));
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        Vector3f pos = kf.sampledPosition(expressionTime);
        Vector3f euler = kf.sampledRotationEuler(expressionTime);
        Vector3f scl = kf.sampledScale(expressionTime);
        Quaternionf rot = quatFromEuler(euler, currentClip, currentTime);
        Matrix4f mat = new Matrix4f()
                .translate(pos)
                .rotate(rot)
                .scale(scl);
        return mat;
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return sampleTrack(track, time, time, clip);
    }

    /**
     * Samples a bone's position, rotation and scale at time. For each channel it finds the nearest
     * keyframes before and after that carry it; time places the point between them and evalTime
     * feeds keyframe expressions. Keyframes-v2 clips use the v2 position getter and also record
     * Euler degrees.
     */
    private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
        TreeMap<Float, Keyframe> index = track.getTimeIndex();
        boolean useKeyframesV2 = clip != null
                && clip.isEffectActive("use_keyframes_v2", time);

        Keyframe prevPos = findPrevWithPosition(index, time);
        Keyframe nextPos = findNextWithPosition(index, time);
        Vector3f pos = sampleVectorChannel(prevPos, nextPos,
                prevPos == null ? null : findPrevWithPosition(index, prevPos.timeStamp() - 0.0001f),
                nextPos == null ? null : findNextWithPosition(index, nextPos.timeStamp() + 0.0001f),
                time, evalTime, new Vector3f(0.0f, 0.0f, 0.0f),
                useKeyframesV2
                        ? (kf, t) -> kf.sampledPositionV2(t)
                        : (kf, t) -> kf.sampledPosition(t));

        Keyframe prevRot = findPrevWithRotation(index, time);
        Keyframe nextRot = findNextWithRotation(index, time);
        Quaternionf rot = sampleRotationChannel(index, prevRot, nextRot, time, evalTime, clip);
        Vector3f rotEulerV2 = useKeyframesV2
                ? sampleRotationEulerChannelV2(index, prevRot, nextRot, time, evalTime)
                : null;

        Keyframe prevScale = findPrevWithScale(index, time);
        Keyframe nextScale = findNextWithScale(index, time);
        Vector3f scl = sampleVectorChannel(prevScale, nextScale,
                prevScale == null ? null : findPrevWithScale(index, prevScale.timeStamp() - 0.0001f),
                nextScale == null ? null : findNextWithScale(index, nextScale.timeStamp() + 0.0001f),
                time, evalTime, new Vector3f(1.0f, 1.0f, 1.0f),
                (kf, t) -> kf.sampledScale(t));

        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private static String fmt(org.joml.Vector3f v) {
        if (v == null) {
            return "null";
        }

        return String.format(java.util.Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
    }

    private static String fmt(org.joml.Quaternionf q) {
        if (q == null) {
            return "null";
        }

        return String.format(java.util.Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
    }

    private static String fmt(float value) {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * floorKey is inclusive, so at a keyframe's own time prev and next are the same keyframe;
     * keyframes that lack the channel are stepped over.
     */
    private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    /**
     * Holds the first or last value outside the keyframe range and interpolates between. Example:
     * values 0 at 0.0 and 10 at 1.0 give 2.5 at time 0.25. Catmull-Rom uses the outer neighbours
     * and repeats an end keyframe when there is no neighbour.
     */
    private Vector3f sampleVectorChannel(Keyframe prev, Keyframe next,
                                         Keyframe beforePrev, Keyframe afterNext,
                                         float time, float evalTime,
                                         Vector3f fallback,
                                         java.util.function.BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) {
            return new Vector3f(fallback);
        }
        if (prev == null) {
            Vector3f v = getter.apply(next, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        if (next == null) {
            Vector3f v = getter.apply(prev, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }

        Vector3f v1 = getter.apply(prev, evalTime);
        Vector3f v2 = getter.apply(next, evalTime);
        if (v1 == null && v2 == null) {
            return new Vector3f(fallback);
        }
        if (v1 == null) {
            return new Vector3f(v2);
        }
        if (v2 == null) {
            return new Vector3f(v1);
        }

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0.0f ? 0.0f : (time - t1) / delta;
        progress = class_3532.method_15363(progress, 0.0f, 1.0f);

        if (usesCatmullRom(prev, next)) {
            Vector3f p0 = getter.apply(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = getter.apply(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                return new Vector3f(
                        splineCurve(p0.x, v1.x, v2.x, p3.x, progress),
                        splineCurve(p0.y, v1.y, v2.y, p3.y, progress),
                        splineCurve(p0.z, v1.z, v2.z, p3.z, progress));
            }
        }

        return new Vector3f(v1).lerp(v2, progress);
    }


    /**
     * Legacy rotation: Euler degrees are interpolated per axis, by spline or by shortest angle,
     * and then turned into a quaternion with the clip's axis order.
     */
    private Quaternionf sampleRotationChannel(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
        boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if(useKeyframesV2) return sampleRotationChannelV2(index, prev, next, time, evalTime);
        if (prev == null && next == null) return new Quaternionf();
        if (prev == null) {
            Vector3f euler = next.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }
        if (next == null) {
            Vector3f euler = prev.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }
        Vector3f eulerPrev = prev.sampledRotationEuler(evalTime);
        Vector3f eulerNext = next.sampledRotationEuler(evalTime);
        if (eulerPrev == null && eulerNext == null) return new Quaternionf();
        if (eulerPrev == null) return quatFromEuler(eulerNext, clip, time);
        if (eulerNext == null) return quatFromEuler(eulerPrev, clip, time);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0 ? 0 : (time - t1) / delta;
        progress = class_3532.method_15363(progress, 0, 1);

        if (usesCatmullRom(prev, next)) {
            Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
            Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
            Vector3f p0 = rotationValue(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = rotationValue(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                Vector3f out = new Vector3f(
                    splineCurve(p0.x, eulerPrev.x, eulerNext.x, p3.x, progress),
                    splineCurve(p0.y, eulerPrev.y, eulerNext.y, p3.y, progress),
                    splineCurve(p0.z, eulerPrev.z, eulerNext.z, p3.z, progress)
                );
                return quatFromEuler(out, clip, time);
            }
        }

        Vector3f out = new Vector3f(
            lerpAngleDegrees(eulerPrev.x, eulerNext.x, progress),
            lerpAngleDegrees(eulerPrev.y, eulerNext.y, progress),
            lerpAngleDegrees(eulerPrev.z, eulerNext.z, progress)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        Vector3f euler = sampleRotationEulerChannelV2(index, prev, next, time, evalTime);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * V2 rotation uses each keyframe's post value on the leaving side and its pre value on the
     * arriving side. If either side names a mode it applies, in the order spherical_squad,
     * spherical_linear, catmullrom, then linear.
     */
    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float time, float evalTime) {
        if (prev == null && next == null) return null;
        if (prev == null) return next.sampledRotationPreEulerV2(evalTime);
        if (next == null) return prev.sampledRotationPostEulerV2(evalTime);
        // Coincident keyframes return the pre value, avoiding division by a near-zero span.
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) return prev.sampledRotationPreEulerV2(evalTime);

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0 ? 0 : (time - t1) / delta;
        progress = class_3532.method_15363(progress, 0, 1);

        String fromInterpolation = normalizeInterpolation(prev.interpolation());
        String toInterpolation = normalizeInterpolation(next.interpolation());
        // Quaternion results are converted back from radians to degrees
        if ("spherical_squad".equals(fromInterpolation) || "spherical_squad".equals(toInterpolation)) {
            Quaternionf rot = sampleRotationSphericalSquadV2(index, prev, next, evalTime, progress);
            return rot.getEulerAnglesXYZ(new Vector3f()).mul(57.29578f);
        }
        if ("spherical_linear".equals(fromInterpolation) || "spherical_linear".equals(toInterpolation)) {
            Quaternionf from = quatFromEulerV2(prev.sampledRotationPostEulerV2(evalTime));
            Quaternionf to = quatFromEulerV2(next.sampledRotationPreEulerV2(evalTime));
            return from.slerp(to, progress).getEulerAnglesXYZ(new Vector3f()).mul(57.29578f);
        }

        if ("catmullrom".equals(fromInterpolation) || "catmullrom".equals(toInterpolation)) {
            return sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, progress);
        }
        Vector3f from = prev.sampledRotationPostEulerV2(evalTime);
        Vector3f to = next.sampledRotationPreEulerV2(evalTime);
        if (from == null && to == null) return null;
        if (from == null) return to;
        if (to == null) return from;
        return new Vector3f(from).lerp(to, progress);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float progress) {
        Vector3f euler = sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, progress);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * The outer keyframe before prev contributes its post value; the other three contribute pre
     * values.
     */
    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float progress) {
        Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Vector3f p0 = getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime);
        Vector3f p1 = getRotationValueForSpline(prev, false, evalTime);
        Vector3f p2 = getRotationValueForSpline(next, false, evalTime);
        Vector3f p3 = getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime);

        Vector3f euler = new Vector3f(
            splineCurve(p0.x, p1.x, p2.x, p3.x, progress),
            splineCurve(p0.y, p1.y, p2.y, p3.y, progress),
            splineCurve(p0.z, p1.z, p2.z, p3.z, progress)
        );
        return euler;
    }

    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next, float evalTime, float progress) {
        Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, false, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime));
        return squad(q0, q1, q2, q3, progress);
    }

    /**
     * A missing keyframe or value gives zero rotation.
     */
    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean useOffset, float evalTime) {
        if (keyframe == null) return new Vector3f();
        Vector3f value = useOffset ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return value == null ? new Vector3f() : value;
    }

    /**
     * Null or blank interpolation counts as linear; others are trimmed and lower-cased.
     */
    private static String normalizeInterpolation(String interpolation) {
        if (interpolation != null && !interpolation.isBlank()) {
            return interpolation.trim().toLowerCase(Locale.ROOT);
        }
        return "linear";
    }

    private static boolean usesCatmullRom(Keyframe prev, Keyframe next) {
        return "catmullrom".equals(normalizeInterpolation(prev.interpolation()))
            || "catmullrom".equals(normalizeInterpolation(next.interpolation()));
    }

    private static Vector3f rotationValue(Keyframe keyframe, float evalTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(evalTime);
    }

    // Catmull-Rom spline evaluated through Hermite basis functions
    private static float splineCurve(float y0, float y1, float y2, float y3, float alpha) {
        // Tangents are half the difference of the neighbours. Example: 0, 0, 10, 10 at alpha 0.5
        // gives tangents 5 and 5 and weights 0.5, 0.5, 0.125, -0.125, so 5 + 0.625 - 0.625 = 5.
        float v0 = (y2 - y0) * 0.5f;
        float v1 = (y3 - y1) * 0.5f;
        float t2 = alpha * alpha;
        float t3 = alpha * t2;
        float h1 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float h2 = -2.0f * t3 + 3.0f * t2;
        float h3 = t3 - 2.0f * t2 + alpha;
        float h4 = t3 - t2;
        return h1 * y1 + h2 * y2 + h3 * v0 + h4 * v1;
    }

    /**
     * Takes the short way around. Example: 350 to 10 has a delta of -340, corrected to +20, so
     * halfway gives 360. Deltas of about a full turn are left alone.
     */
    private static float lerpAngleDegrees(float a, float b, float t) {
        float delta = b - a;
        float abs = Math.abs(delta);
        if (abs > 180.0f && abs < 359.9999f) {
            delta -= Math.signum(delta) * 360.0f;
        }
        return a + delta * t;
    }

    /**
     * Lerps position to zero and scale to one, slerps rotation to identity, and lerps v2 Euler
     * angles to zero.
     */
    private Sample blendToIdentity(Sample from, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0.0f, 0.0f, 0.0f), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1.0f, 1.0f, 1.0f), t);
        Vector3f rotEulerV2 = from.rotEulerV2 == null ? null : new Vector3f(from.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * javaBlock negates all axes, swaps Y and Z and uses XYZ order. Otherwise clips whose names
     * contain mace, trident or crossbow use XYZ, rotation_zyx or rot_zyx effects force ZYX,
     * rotation_xyz or rot_xyz effects force XYZ, and the default is ZYX.
     */
    private Quaternionf quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float sampleTime) {
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        if (javaBlock) {
            float rawX = (float) Math.toRadians(-eulerDeg.x);
            float rawY = (float) Math.toRadians(-eulerDeg.z);
            float rawZ = (float) Math.toRadians(-eulerDeg.y);
            return new Quaternionf().rotationXYZ(rawX, rawY, rawZ);
        }
        boolean forceXYZ = clip != null && (clip.isEffectActive("rotation_xyz", sampleTime) || clip.isEffectActive("rot_xyz", sampleTime));
        boolean forceZYX = clip != null && (clip.isEffectActive("rotation_zyx", sampleTime) || clip.isEffectActive("rot_zyx", sampleTime));
        String clipName = (clip != null && clip.getName() != null) ? clip.getName() : "";
        boolean useXYZ = clip != null && (clipName.contains("mace") || clipName.contains("trident") || clipName.contains("crossbow"));
        if (forceZYX) {
            useXYZ = false;
        } else if (forceXYZ) {
            useXYZ = true;
        }
        if (useXYZ) {
            return new Quaternionf().rotationXYZ(rx, ry, rz);
        }
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    /**
     * V2 rotations always use XYZ order; null means no rotation.
     */
    private static Quaternionf quatFromEulerV2(Vector3f eulerDeg) {
        if (eulerDeg == null) return new Quaternionf();
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        return new Quaternionf().rotationXYZ(rx, ry, rz);
    }

    // Spherical quadrangle interpolation between q1 and q2 using q0 and q3 as neighbours
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        // The blend between the two slerps is weighted 2t(1 − t), which is 0 at the ends and peaks
        // at 0.5 midway, so the curve passes through q1 and q2 exactly.
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);
        Quaternionf slerp1 = new Quaternionf(q1).slerp(q2, t);
        Quaternionf slerp2 = new Quaternionf(a).slerp(b, t);
        return slerp1.slerp(slerp2, 2.0f * t * (1.0f - t));
    }

    /**
     * Squad control point for q1: the neighbours are first flipped into q1's hemisphere, then q1
     * is multiplied by the exponential of a quarter of the difference of the logs of q0⁻¹q1 and
     * q1⁻¹q2, taking conjugates as inverses of unit quaternions.
     */
    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf a = new Quaternionf(q0);
        Quaternionf b = new Quaternionf(q2);
        if (q1.dot(a) < 0.0f) {
            a.mul(-1.0f);
        }
        if (q1.dot(b) < 0.0f) {
            b.mul(-1.0f);
        }

        Quaternionf q0Conj = new Quaternionf(a).conjugate();
        Quaternionf q1Conj = new Quaternionf(q1).conjugate();
        Quaternionf m0 = q0Conj.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Conj.mul(new Quaternionf(b));
        Quaternionf m0Log = quaternionLog(m0);
        Quaternionf m1Log = quaternionLog(m1);
        Quaternionf sum = new Quaternionf(
                m0Log.x - m1Log.x,
                m0Log.y - m1Log.y,
                m0Log.z - m1Log.z,
                m0Log.w - m1Log.w
        ).mul(0.25f);
        Quaternionf exp = quaternionExp(sum);
        return new Quaternionf(q1).mul(exp);
    }

    /**
     * Scales the vector part by angle / sin and zeroes w; near identity the vector part is kept as
     * is to avoid dividing by a tiny sine.
     */
    private static Quaternionf quaternionLog(Quaternionf q) {
        double sin = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double theta = Math.atan2(sin, q.w);
        Quaternionf result = new Quaternionf(q);
        if (sin > 0.0005) {
            result.mul((float) (theta / sin));
        }
        result.w = 0.0f;
        return result;
    }

    /**
     * Inverse of quaternionLog: the vector part is scaled by sin(θ)/θ and w becomes cos θ; tiny
     * angles skip the scaling.
     */
    private static Quaternionf quaternionExp(Quaternionf q) {
        double theta = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double cos = Math.cos(theta);
        Quaternionf result = new Quaternionf(q);
        if (cos < 0.9995 && theta > 1.0e-7) {
            result.mul((float) (Math.sin(theta) / theta));
        }
        result.w = (float) cos;
        return result;
    }

    /**
     * Mirror of blendToIdentity: starts from the neutral pose and moves toward the target; v2
     * Euler angles are simply scaled by t.
     */
    private Sample blendFromIdentity(Sample to, float t) {
        Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf().slerp(to.rot, t);
        Vector3f scl = new Vector3f(1.0f, 1.0f, 1.0f).lerp(to.scl, t);
        Vector3f rotEulerV2 = to.rotEulerV2 == null ? null : new Vector3f(to.rotEulerV2).mul(t);
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * A side missing v2 Euler angles counts as zero rotation, so mixing v2 and non-v2 samples
     * still interpolates.
     */
    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(to.rot, t);
        Vector3f scl = new Vector3f(from.scl).lerp(to.scl, t);
        Vector3f rotEulerV2 = null;
        if (from.rotEulerV2 != null || to.rotEulerV2 != null) {
            Vector3f start = from.rotEulerV2 != null ? new Vector3f(from.rotEulerV2) : new Vector3f();
            Vector3f end = to.rotEulerV2 != null ? new Vector3f(to.rotEulerV2) : new Vector3f();
            rotEulerV2 = start.lerp(end, t);
        }
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * Adds the target's motion since the origin onto the captured pose: position from + (target −
     * origin), rotation from × origin⁻¹ × target. Example: origin y 1, target y 3, from y 0.5
     * gives y 2.5. Scale and v2 Euler come straight from the target.
     */
    private Sample rebaseSample(Sample from, Sample origin, Sample target) {
        Vector3f posDelta = new Vector3f(target.pos).sub(origin.pos);
        Vector3f pos = new Vector3f(from.pos).add(posDelta);

        Quaternionf invOrigin = new Quaternionf(origin.rot).invert();
        Quaternionf rotDelta = invOrigin.mul(new Quaternionf(target.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(from.rot).mul(rotDelta).normalize();
        Vector3f scl = new Vector3f(target.scl);

        return new Sample(pos, rot, scl, target.rotEulerV2);
    }

    /**
     * Eye and fin bones are never rebased; the others get the rebase, faded toward the raw target
     * by return progress when return-to-origin is on.
     */
    private Sample rebaseSampleForCurrentClip(String boneName, Sample from, Sample origin, Sample target, float evalTime) {
        if (shouldBypassRebaseForBone(boneName)) {
            return target;
        }
        Sample rebased = rebaseSample(from, origin, target);
        if (!rebaseReturnToOrigin || currentClip == null) {
            return rebased;
        }
        float progress = resolveRebaseReturnProgress(currentClip, evalTime);
        if (progress <= 0.0f) {
            return rebased;
        }
        if (progress >= 1.0f) {
            return target;
        }
        return blendBetweenSamples(rebased, target, progress);
    }

    private boolean shouldBypassRebaseForBone(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return false;
        }
        String normalized = boneName.toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("eyelid")
            || normalized.contains("pupil")
            || normalized.startsWith("eye_")
            || normalized.endsWith("_eye")
            || normalized.equals("eye")
            || normalized.contains("fin_")
            || normalized.endsWith("_fin");
    }

    /**
     * Progress 0 at the start time and 1 at the clip end, divided by the multiplier, then eased.
     * Example: length 1, start 0, evalTime 0.3, multiplier 1.7 gives 0.51, eased to 1 − 0.49³ ≈
     * 0.882.
     */
    private float resolveRebaseReturnProgress(AnimationClip clip, float evalTime) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }

        float start = Math.max(0.0f, Math.min(rebaseStartTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }

        float duration = Math.max(0.0001f, length - start);
        float rawProgress = class_3532.method_15363(((evalTime - start) / duration) * rebaseReturnSpeedMultiplier, 0.0f, 1.0f);
        return easeOutCubic(rawProgress);
    }

    /**
     * Fast start, slow finish: 0.5 gives 1 − 0.125 = 0.875.
     */
    private float easeOutCubic(float value) {
        float t = class_3532.method_15363(value, 0.0f, 1.0f);
        float inv = 1.0f - t;
        return 1.0f - inv * inv * inv;
    }

    /**
     * Builds translate, rotate, scale for a sample. Outside v2, javaBlock turns (x, y, z) into
     * (-x, -z, -y) or swapTranslationYZ swaps Y and Z, and mirrorX wraps the result as M·T·M with
     * M scaling X by -1, mirroring the whole transform.
     */
    private Matrix4f matrixFromSample(Sample sample, boolean useKeyframesV2) {
        Vector3f pos = new Vector3f(sample.pos);
        if (!useKeyframesV2 && javaBlock) {
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (!useKeyframesV2 && swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += 0.0f;
        pos.z += 0.0f;

        Matrix4f transform = new Matrix4f().translate(pos);
        if (useKeyframesV2 && sample.rotEulerV2 != null) {
            float rx = (float) Math.toRadians(sample.rotEulerV2.x);
            float ry = (float) Math.toRadians(sample.rotEulerV2.y);
            float rz = (float) Math.toRadians(sample.rotEulerV2.z);
            transform.rotateXYZ(rx, ry, rz);
        } else {
            transform.rotate(sample.rot);
        }
        transform.scale(sample.scl);
        if (!useKeyframesV2 && mirrorX) {
            Matrix4f mirror = new Matrix4f().scale(-1.0f, 1.0f, 1.0f);
            transform = new Matrix4f(mirror).mul(transform).mul(mirror);
        }
        return transform;
    }

    /**
     * Without a clip every part is cleared; otherwise only the clip's bones, skipping other-arm
     * bones while a single-arm clip plays.
     */
    private void clearTransforms(Map<String, class_630> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) return;
        if (currentClip == null) {
            for (class_630 part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForClipArm(Map<String, class_630> partsMap) {
        if (currentClip == null) return;
        for (String boneName : currentClip.getTracks().keySet()) {
            if (clipArmFilter && !isBoneForArm(boneName, clipArm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForArm(Map<String, class_630> partsMap, class_1306 arm) {
        if (currentClip == null || arm == null) return;
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!isBoneForArm(boneName, arm)) continue;
            class_630 part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Skips null keys and parts so later lookups may return null for them.
     */
    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, class_630> partsMap) {
        Map<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) return snapshots;
        for (Map.Entry<String, class_630> entry : partsMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    /**
     * Adds the sample to the pre-render snapshot in the part's own fields, converting degrees to
     * radians, then removes any explicit matrix and tells a TransformablePart which base the
     * values were built on.
     */
    private void applyV2ToPart(class_630 part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) return;
        PartPoseSnapshot snapshot = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f pos = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rotEuler = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
        part.field_3657 = snapshot.x + pos.x;
        part.field_3656 = snapshot.y + pos.y;
        part.field_3655 = snapshot.z + pos.z;
        part.field_3654 = snapshot.xRot + (float)Math.toRadians(rotEuler.x);
        part.field_3675 = snapshot.yRot + (float)Math.toRadians(rotEuler.y);
        part.field_3674 = snapshot.zRot + (float)Math.toRadians(rotEuler.z);
        part.field_37938 = snapshot.xScale * sample.scl.x;
        part.field_37939 = snapshot.yScale * sample.scl.y;
        part.field_37940 = snapshot.zScale * sample.scl.z;
        clearPartTransform(part);
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setDirectPoseBase(snapshot.x, snapshot.y, snapshot.z, snapshot.xRot, snapshot.yRot, snapshot.zRot, snapshot.xScale, snapshot.yScale, snapshot.zScale);
        }
    }

    public class_1306 getActiveArm() {
        return this.activeArm;
    }

    /**
     * Only TransformablePart instances carry extra state; other parts are left unchanged.
     */
    private void clearPartTransform(class_630 part) {
        if (part == null) return;
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }

    private void clearArmBlend() {
        leftArmBlendRemaining = 0.0F;
        leftArmBlendPrevRemaining = 0.0F;
        rightArmBlendRemaining = 0.0F;
        rightArmBlendPrevRemaining = 0.0F;
    }

    /**
     * Counts down only while a clip plays, using animation delta.
     */
    private void tickArmBlend(float animDelta) {
        if (!isPlaying || currentClip == null) return;
        if (leftArmBlendRemaining > 0.0F) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0.0F, leftArmBlendRemaining - animDelta / 1.0F);
        }
        if (rightArmBlendRemaining > 0.0F) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0.0F, rightArmBlendRemaining - animDelta / 1.0F);
        }
    }

    /**
     * Uses the fixed 0.2 s that requestBlendInArm starts with, eased by the primary's blend-in
     * curve.
     */
    private float resolveArmBlendInT(class_1306 arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0.0F) return 1.0F;
        float prevRemaining = getArmBlendPrevRemaining(arm);
        float blendRem = class_3532.method_16439(partialTicks, prevRemaining, remaining);
        float t = 1.0F - blendRem / Math.max(0.0001F, 0.2F);
        return this.applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (this.blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
            case BACK -> Easing.easeInBack(t);
        };
    }

    /**
     * Moves the suppression alpha toward 1 while a non-equip clip plays, or while a
     * disable_arm_tuning effect is active on the primary or compat-idle secondary, and toward 0
     * otherwise. hand_in clips snap instead: fully suppressed when disabled, cleared when not. An
     * active keep effect also clears it.
     */
    private void tickArmTuningSuppression(float deltaSeconds) {
        this.prevArmTuningSuppressAlpha = this.armTuningSuppressAlpha;
        boolean equipClip = this.isPlaying && this.isEquipClip(this.currentClip);
        boolean disableArmTuning = this.isPlaying && this.currentClip != null && this.currentClip.hasEffectAny("disable_arm_tuning") && this.currentClip.isEffectActive("disable_arm_tuning", this.currentTime);
        if (this.isWalkOnWaterClip(this.currentClip)) {
            disableArmTuning = false;
        }
        if (equipClip) {
            String name = this.currentClip != null ? this.currentClip.getName() : "";
            String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (key.equals("hand_in") || key.startsWith("hand_in_")) {
                if (disableArmTuning) {
                    this.armTuningSuppressAlpha = 1.0f;
                    this.prevArmTuningSuppressAlpha = 1.0f;
                } else {
                    this.clearArmTuningSuppression();
                }
                return;
            }
        }
        boolean overlapDisableArmTuning = this.overlapCompatIdle && this.overlapClip != null && this.overlapClip.hasEffectAny("disable_arm_tuning") && this.overlapClip.isEffectActive("disable_arm_tuning", this.overlapTime);
        if (this.isWalkOnWaterClip(this.overlapClip)) {
            overlapDisableArmTuning = false;
        }
        disableArmTuning = disableArmTuning || overlapDisableArmTuning;
        boolean keepArmTuning = this.isArmTuningKeepActive(this.currentTime);
        if (keepArmTuning && !disableArmTuning) {
            this.clearArmTuningSuppression();
            return;
        }
        boolean shouldSuppress = this.isPlaying && this.currentClip != null && (!equipClip || disableArmTuning) || overlapDisableArmTuning;
        float target = shouldSuppress ? 1.0F : 0.0F;
        float duration = shouldSuppress ? 0.27F : 0.48F;
        // An exponential approach: each tick closes deltaSeconds / duration of the remaining gap,
        // capped at the whole gap.
        float step = duration <= 0.0F ? 1.0F : deltaSeconds / duration;
        step = class_3532.method_15363(step, 0.0F, 1.0F);
        this.armTuningSuppressAlpha = class_3532.method_16439(step, this.armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        this.armTuningSuppressAlpha = 0.0F;
        this.prevArmTuningSuppressAlpha = 0.0F;
    }

    /**
     * While playing, the primary's keep effect, the compat-idle secondary's keep effect, then tool
     * profiles are checked; when stopped only the compat-idle secondary counts.
     */
    private boolean isArmTuningKeepActive(float time) {
        if (this.isPlaying && this.currentClip != null) {
            boolean timelineKeep = this.currentClip.hasEffectAny("keep_arm_tuning") && this.currentClip.isEffectActive("keep_arm_tuning", time);
            if (timelineKeep) {
                return true;
            }
            if (this.overlapCompatIdle && this.overlapClip != null && this.overlapClip.hasEffectAny("keep_arm_tuning") && this.overlapClip.isEffectActive("keep_arm_tuning", this.overlapTime)) {
                return true;
            }
            return this.isCompatKeepArmTuningActive(time);
        }
        return this.overlapCompatIdle && this.overlapClip != null && this.overlapClip.hasEffectAny("keep_arm_tuning") && this.overlapClip.isEffectActive("keep_arm_tuning", this.overlapTime);
    }

    /**
     * Checks the tool profile of the active arm or, with no active arm, of either arm; while
     * dual-handed the other arm's profile also counts.
     */
    private boolean isCompatKeepArmTuningActive(float time) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        if (this.activeArm == null) {
            return this.hasCompatKeepArmTuning(player, class_1306.field_6182) || this.hasCompatKeepArmTuning(player, class_1306.field_6183);
        }
        if (this.hasCompatKeepArmTuning(player, this.activeArm)) {
            return true;
        }
        if (this.isDualHandedActive(time)) {
            class_1306 other = this.activeArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
            if (this.hasCompatKeepArmTuning(player, other)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(class_746 player, class_1306 arm) {
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(player, arm);
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * A latched trigger arm settles the answer; otherwise the live tool profile for this arm must
     * ask to keep trigger-arm tuning, and the arm must be the active arm or the manager's source
     * arm.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float time, class_1306 arm) {
        if (!this.isPlaying || this.currentClip == null || arm == null) {
            return false;
        }
        if (this.latchedKeepTriggerArmTuning && this.latchedTriggerArm != null) {
            return arm == this.latchedTriggerArm;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        class_746 player = mc.field_1724;
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(player, arm);
        class_1306 triggerArm = this.activeArm != null ? this.activeArm : PunchyAnimationManager.getSourceArm();
        return profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning) && triggerArm != null && arm == triggerArm;
    }

    /**
     * Reads the trigger arm's tool profile once at play time; the latch is reset on every play and
     * stop.
     */
    private void latchCompatKeepTriggerArmState() {
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        if (!this.isPlaying || this.currentClip == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        class_1306 triggerArm = this.activeArm != null ? this.activeArm : PunchyAnimationManager.getSourceArm();
        if (triggerArm == null) return;
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(mc.field_1724, triggerArm);
        if (profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            this.latchedKeepTriggerArmTuning = true;
            this.latchedTriggerArm = triggerArm;
        }
    }

    /**
     * Picks the stack held by the given arm by comparing it with the player's main arm, lets the
     * manager substitute the rendered stack, and returns null for empty stacks.
     */
    private ToolTuning.Profile resolveCompatProfileForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return null;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack = arm == class_1306.field_6183 ? (mainRight ? player.method_6047() : player.method_6079()) : (mainRight ? player.method_6079() : player.method_6047());
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        if (stack == null || stack.method_7960()) {
            return null;
        }
        boolean left = arm == class_1306.field_6182;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    /**
     * Any arm other than the left-paired value, null included, reads and writes the right-hand
     * fields.
     */
    private float getArmBlendRemaining(class_1306 arm) {
        return arm == class_1306.field_6182 ? this.leftArmBlendRemaining : this.rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(class_1306 arm) {
        return arm == class_1306.field_6182 ? this.leftArmBlendPrevRemaining : this.rightArmBlendPrevRemaining;
    }

    private void setArmBlendRemaining(class_1306 arm, float value) {
        if (arm == class_1306.field_6182) {
            this.leftArmBlendRemaining = value;
        } else {
            this.rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(class_1306 arm, float value) {
        if (arm == class_1306.field_6182) {
            this.leftArmBlendPrevRemaining = value;
        } else {
            this.rightArmBlendPrevRemaining = value;
        }
    }

    /**
     * Null and unsided bone names belong to every arm; sided names belong only to their own side.
     */
    private boolean isBoneForArm(String boneName, class_1306 arm) {
        if (boneName == null) return true;
        boolean isLeft = this.isLeftBone(boneName);
        boolean isRight = this.isRightBone(boneName);
        if (!isLeft && !isRight) return true;
        return arm == class_1306.field_6182 ? isLeft : isRight;
    }

    private boolean isArmTrackSuppressed(String boneName) {
        return this.suppressArmTracks && (this.isLeftBone(boneName) || this.isRightBone(boneName));
    }

    /**
     * Returns null for unsided names and for names marked as both sides.
     */
    private class_1306 resolveBoneArm(String boneName) {
        if (boneName == null) return null;
        boolean isLeft = this.isLeftBone(boneName);
        boolean isRight = this.isRightBone(boneName);
        if (isLeft && !isRight) {
            return class_1306.field_6182;
        }
        if (isRight && !isLeft) {
            return class_1306.field_6183;
        }
        return null;
    }

    /**
     * Case-sensitive prefix or suffix test.
     */
    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    /**
     * A secondary clip preserved from a dual-handed primary never counts as dual-handed.
     */
    private boolean isSecondaryDualHandedActive(float time) {
        return this.overlapClip != null && this.overlapArm != null && !this.overlapDualHandedSuppressed && this.isDualHandedActive(this.overlapClip, time);
    }

    private boolean isDualHandedActive(float time) {
        return this.isDualHandedActive(this.currentClip, time);
    }

    /**
     * A clip is dual-handed only when the manager says so at this time and the offhand condition
     * window is open.
     */
    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (this.ignoreDualHanded || clip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return false;
        }
        return this.isConditionalOffhandWindowActive(clip, time);
    }

    /**
     * With an empty offhand the no-item start and end markers bound the window; with an item the
     * with-item start and stop markers do.
     */
    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (this.isRealOffhandEmpty()) {
            float lastStart = this.resolveLastOffhandNoItemStartTime(clip, time);
            float lastEnd = this.resolveLastOffhandNoItemEndTime(clip, time);
            return this.isConditionalWindowActive(lastStart, lastEnd);
        }
        float lastStart = this.resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime("stop_if_offhand_item", time);
        return this.isConditionalWindowActive(lastStart, lastStop);
    }

    /**
     * No markers means open; only an end means closed; only a start means open; with both, the
     * later one wins, so start 0.2 and end 0.5 is closed at time 0.6.
     */
    private boolean isConditionalWindowActive(float lastStart, float lastEnd) {
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasEnd = !Float.isNaN(lastEnd);
        if (!hasStart && !hasEnd) {
            return true;
        }
        if (!hasStart) {
            return !hasEnd;
        }
        return !hasEnd || lastStart > lastEnd;
    }

    /**
     * Canonical and alias markers are merged by taking the later time; NaN means neither has
     * occurred yet.
     */
    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("start_here_if_off_hand_item", time);
        float alias = clip.getLastEffectTime("start_if_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveLastOffhandNoItemStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("start_here_if_no_off_hand_item", time);
        float alias = clip.getLastEffectTime("start_if_no_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveLastOffhandNoItemEndTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("end_here_if_no_off_hand_item", time);
        float alias = clip.getLastEffectTime("end_if_no_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    /**
     * Returns the time of the first entry in iteration order that carries a start marker for the
     * current offhand state, or NaN when none does.
     */
    private float resolveFirstConditionalOffhandStartTime(AnimationClip clip, boolean offhandEmpty) {
        if (clip == null) {
            return Float.NaN;
        }
        float first = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                if (effect == null) continue;
                String normalized = effect.trim().toLowerCase(Locale.ROOT);
                boolean matchesWithOffhand = "start_here_if_off_hand_item".equals(normalized) || "start_if_offhand_item".equals(normalized);
                boolean matchesWithoutOffhand = "start_here_if_no_off_hand_item".equals(normalized) || "start_if_no_offhand_item".equals(normalized);
                if ((offhandEmpty || !matchesWithOffhand) && (!offhandEmpty || !matchesWithoutOffhand)) continue;
                return entry.getKey().floatValue();
            }
        }
        return first;
    }

    /**
     * Dual-handed clips may skip ahead to their first matching start marker. Example: a marker at
     * 0.4 in a 1.0 clip starts at 0.4; at 1.2 in a looping 1.0 clip it wraps to 0.2. No marker, a
     * marker at or before 0, or a zero-length clip start at 0.
     */
    private float resolveConditionalDualStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0F;
        }
        if (!PunchyAnimationManager.hasAnyDualHandedEffect(clip)) {
            return 0.0F;
        }
        boolean offhandEmpty = this.isRealOffhandEmpty();
        float start = this.resolveFirstConditionalOffhandStartTime(clip, offhandEmpty);
        if (Float.isNaN(start) || start <= 0.0F) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return 0.0F;
        }
        if (clip.isLoop()) {
            return start % length;
        }
        return Math.min(start, length);
    }
}
