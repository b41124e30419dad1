/*
 * Plays a walk-on-water arm animation made of a start, a loop and an end clip, taken from the
 * "walk_on_water_v2" custom animation entry of the held stack. Each tick call first decides
 * whether the effect should run through evaluateTrigger, then stretches that decision with two
 * grace stages of up to 20 calls each. With renderLocomotionPipeline set, the class keeps its own
 * phase clock and blend weights, which the render hooks sample per frame with partialTicks.
 * Otherwise it drives the shared PunchyAnimationManager.POSE_HANDLER directly, suspending and
 * resuming around foreign clips and equips reported by HandEquipStateMachine. Both paths share
 * phase, activeClip and the three clip fields, which resetState and deactivateRenderLocomotion
 * clear together.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Several helpers fetch the client through class_310.method_1551() instead of taking it as a
 * parameter, so they read whatever that call returns rather than the client handed to tick.
 */
public class WalkOnWaterStateMachine {

    private static final boolean LOG_WALK_ON_WATER_DEBUG = true;
    /**
     * Upper bound, in tick calls, for each of the two grace counters, inWaterTriggerGapTicks and
     * unsupportedWaterGraceTicks; each can keep a lost trigger active for up to this many
     * consecutive calls.
     */
    private static final int IN_WATER_TRIGGER_GAP_TICKS = 20;
    /**
     * Rebase return speeds passed to setRebaseReturnSpeedNext: the default one for start and loop,
     * the faster one when the end clip begins, and the slower one when a suspended phase resumes.
     */
    private static final float REBASE_RETURN_SPEED_DEFAULT = 1.7f;
    private static final float REBASE_RETURN_SPEED_END = 4.5f;
    private static final float REBASE_RETURN_SPEED_RESUME = 1.15f;
    /**
     * Blend-in length used instead of a rebase when a phase resumes within one tick of an equip
     * transition.
     */
    private static final float EQUIP_TO_WALK_ON_WATER_BLEND_SECONDS = 0.2f;
    /**
     * How long before the start clip ends, in clip seconds, the legacy path requests the loop
     * handoff; with a start clip 1.5 long, isNearClipEnd turns true once the current time reaches
     * 1.25.
     */
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
    /**
     * Timeline effect names matched case-insensitively by findTimelineEffectTime. The first two
     * give the start clip's entry time when the method_6079 stack is not empty; the third marks
     * where the end clip is cut short under the same condition.
     */
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String END_STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    /**
     * NONE means idle; START, LOOP and END correspond to startClip, loopClip and endClip.
     */
    private enum Phase {
        NONE,
        START,
        LOOP,
        END
    }

    private Phase phase = Phase.NONE;
    private PunchyTuningConfig.CustomAnimationEntry activeEntry;
    private AnimationClip startClip;
    private AnimationClip loopClip;
    private AnimationClip endClip;
    /**
     * Clip of the current phase; while suspended in the legacy path it is also the clip kept as
     * the background overlay and the equip bridge source.
     */
    private AnimationClip activeClip;
    private class_1799 lastStack = class_1799.field_8037;
    /**
     * Last logged values, used only to skip debug snapshots that repeat the previous ones.
     */
    private Boolean lastTriggerActive;
    private String lastTriggerReason;
    private String lastResolvedSummary;
    private String lastDebugSnapshot;
    private Phase lastLoggedPhase = Phase.NONE;
    /**
     * Set while another clip is current on the pose handler, or while a start waits for an equip;
     * suspendedPhase and suspendedTime record where to resume.
     */
    private boolean suspendedByForeignClip;
    private Phase suspendedPhase = Phase.NONE;
    private float suspendedTime;
    /**
     * Set when a loop resumes with no movement key held, so the loop keeps running until the
     * rebase return ends and only then pauses.
     */
    private boolean pauseLoopAfterResumeBlend;
    private int inWaterTriggerGapTicks;
    private int unsupportedWaterGraceTicks;
    /**
     * Clip that was active when stopAndReset began; the two ownership getters drop it lazily once
     * the pose handler no longer has it current.
     */
    private AnimationClip handoffClip;
    /**
     * Equip bridge: while an equip runs during a suspension, this private sampler reads the
     * suspended clip at its own advancing time, and previousEquipBridgeTime lets frames
     * interpolate between tick calls.
     */
    private final PoseHandler equipBridgeSampler = new PoseHandler();
    private boolean equipBridgeActive;
    private AnimationClip equipBridgeClip;
    private float equipBridgeTime;
    private float previousEquipBridgeTime;
    /**
     * Chooses the path in tick: true routes through tickRenderLocomotion and the matrix hooks,
     * false through the shared pose handler.
     */
    private boolean renderLocomotionPipeline = true;
    private final PoseHandler renderLocomotionSampler = new PoseHandler();
    private boolean renderLocomotionActive;
    /**
     * Render path clock: renderPhaseTime advances 0.05 clip seconds per tick call times the clip
     * speed, and previousRenderPhaseTime keeps the previous call's value for partialTicks
     * interpolation.
     */
    private float renderPhaseTime;
    private float previousRenderPhaseTime;
    /**
     * Blend lengths in seconds. With 0.05 added per call, 0.12 takes three calls (0, 0.42, 0.83,
     * 1.0) and 0.2 takes four (steps of 0.25).
     */
    private static final float RENDER_ENTRY_BLEND_SECONDS = 0.12f;
    private static final float RENDER_PHASE_HANDOFF_BLEND_SECONDS = 0.12f;
    private static final float SURFACE_SWIM_HANDOFF_BLEND_SECONDS = 0.2f;
    private static final float DRY_OUT_HANDOFF_BLEND_SECONDS = 0.2f;
    /**
     * Weight from identity to the clip pose while START is entered from inactive; 1 means the pose
     * is applied in full.
     */
    private float renderEntryBlend = 1f;
    private float previousRenderEntryBlend = 1f;
    /**
     * Cross-fade from the outgoing phase clip, frozen at renderPhaseHandoffTime, to the incoming
     * clip.
     */
    private boolean renderPhaseHandoffActive;
    private AnimationClip renderPhaseHandoffClip;
    private float renderPhaseHandoffTime;
    private float renderPhaseHandoffBlend = 1f;
    private float previousRenderPhaseHandoffBlend = 1f;
    /**
     * Fades to identity that callers start through beginSurfaceSwimHandoff and beginDryOutHandoff;
     * when one finishes, render locomotion turns off.
     */
    private boolean renderSurfaceSwimHandoff;
    private float renderSurfaceSwimHandoffBlend = 1f;
    private float previousRenderSurfaceSwimHandoffBlend = 1f;
    private boolean renderDryOutHandoff;
    private float renderDryOutHandoffBlend = 1f;
    private float previousRenderDryOutHandoffBlend = 1f;

    public void tick(class_310 client) {
        // Without a client, field_1724 or field_1687 there is nothing to sample, so both paths are
        // torn down; on an idle machine stopAndReset(false) only runs resetState.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            if (renderLocomotionActive) {
                deactivateRenderLocomotion();
            }
            stopAndReset(false);
            return;
        }
        // The same teardown runs when method_31044().method_31034() is false, and this check comes
        // before either path each call.
        if (!client.field_1690.method_31044().method_31034()) {
            if (renderLocomotionActive) {
                deactivateRenderLocomotion();
            }
            stopAndReset(false);
            return;
        }
        // The render path returns here, so none of the suspension, equip or pose handler logic
        // below runs while renderLocomotionPipeline is true.
        if (renderLocomotionPipeline) {
            tickRenderLocomotion(client);
            return;
        }

        // Legacy path from here on. When resolveWalkOnWaterActiveArm finds no arm, everything
        // stops hard through forceDisableReset.
        if (isWalkOnWaterSuppressedByFishingRod(client)) {
            forceDisableReset();
            return;
        }

        // The hand whose arm was chosen supplies the stack that picks the entry and clips; with no
        // such hand the empty stack is used.
        class_1268 sourceHand = resolveWalkOnWaterSourceHand(client);
        class_1799 stack = sourceHand == null ? class_1799.field_8037 : client.field_1724.method_5998(sourceHand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack,
                "walk_on_water_v2");

        WalkOnWaterSelection selection = entry == null ? WalkOnWaterSelection.INVALID : resolveSelection(client, stack, entry);
        // Raw trigger, then the in-water gap, then the unsupported-water grace. The order matters:
        // the grace stage resets its counter whenever the gap stage still reports active, so grace
        // ticks only start after the gap ticks run out.
        TriggerState triggerState = applyUnsupportedWaterGrace(client, applyInWaterTriggerGap(client, evaluateTrigger(client)));
        boolean triggerActive = triggerState.active();
        updatePersistentWalkOnWaterType(sourceHand, triggerActive);
        logTriggerState(client, entry, selection, triggerState);
        // Runs every call while our clip is current and playing, so when a foreign clip takes
        // over, suspendedTime already holds the time from the last call on which ours was current.
        captureOwnedPhaseTime();
        // Another clip is current and playing: step aside and keep a background copy of ours on
        // the free arm.
        if (shouldYieldToForeignClip()) {
            suspendForForeignClip();
            return;
        }
        // While suspended, an ongoing equip only advances the bridge; afterwards the clip set is
        // refreshed if the stack's clips changed, and the saved phase resumes or ends.
        if (suspendedByForeignClip) {
            if (HandEquipStateMachine.isEquipInProgress()) {
                // Keep advancing the suspended walk-on-water clip while the equip runs.
                tickEquipBridge(client);
                return;
            }
            if (!selection.isValid()) {
                stopAndReset(false);
            } else {
                if (activeEntry != entry || !matchesActiveSelection(selection)) {
                    activeEntry = entry;
                    startClip = selection.start;
                    loopClip = selection.loop;
                    endClip = selection.end;
                    logResolvedSelection(entry, selection);
                }
                resumeFromSuspendedState(triggerActive);
            }
            return;
        }
        // An invalid selection while running stops at once through stopWithoutClear.
        if (!selection.isValid()) {
            if (phase != Phase.NONE) {
                stopAndReset(true);
            }
            return;
        }

        // Clip sets are compared by object identity, so any different clip object counts as a new
        // selection and the machine restarts from START instead of continuing the old clips.
        boolean needsRestart = phase == Phase.NONE || !matchesActiveSelection(selection);
        if (needsRestart) {
            activeEntry = entry;
            startClip = selection.start;
            loopClip = selection.loop;
            endClip = selection.end;
            lastStack = copyStack(stack);
            logResolvedSelection(entry, selection);
            // During an equip the start is deferred: a suspended START at time 0 is recorded, and
            // the suspended branch above later starts it.
            if (triggerActive) {
                if (HandEquipStateMachine.isEquipInProgress()) {
                    suspendStartUntilEquipFinishes();
                } else {
                    startStartPhase();
                }
            } else {
                phase = Phase.NONE;
                activeClip = null;
            }
            return;
        }

        activeEntry = entry;
        lastStack = copyStack(stack);
        // Computed once for this call and used by both the START and LOOP branches.
        boolean pauseForGapWithoutSupport = shouldPauseForInWaterGapWithoutSupport(client, triggerState);

        switch (phase) {
            case NONE -> {
                if (triggerActive) {
                    if (HandEquipStateMachine.isEquipInProgress()) {
                        suspendStartUntilEquipFinishes();
                    } else {
                        startStartPhase();
                    }
                }
            }
            // Gap calls without support freeze the start clip where it is. Otherwise the loop
            // handoff is requested from 0.25 s before the end, and startLoopPhase(true) may leave
            // START in place for another call if the handoff is refused.
            case START -> {
                if (triggerActive) {
                    if (pauseForGapWithoutSupport) {
                        PunchyAnimationManager.POSE_HANDLER.setPaused(true);
                    } else if (isNearClipEnd(startClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                        startLoopPhase(true);
                    } else {
                        PunchyAnimationManager.POSE_HANDLER.setPaused(false);
                    }
                } else if (shouldHandOffToSwimAbove(client)) {
                    stopAndReset(false);
                } else {
                    startEndPhase();
                }
            }
            case LOOP -> {
                if (!triggerActive) {
                    if (shouldHandOffToSwimAbove(client)) {
                        stopAndReset(false);
                    } else {
                        startEndPhase();
                    }
                } else if (!isPlaying(loopClip)) {
                    startLoopPhase();
                } else {
                    // The loop pauses while no movement key is held. The background copy on the
                    // field_5810 arm follows the same rule, but only when that overlay is our loop
                    // clip on that arm.
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                    boolean movementActive = isMovementKeyActive(client);
                    PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
                    if (pauseForGapWithoutSupport) {
                        handler.setPaused(true);
                        handler.setSecondaryPaused(true);
                    } else {
                        class_1306 offArm = resolveArm(client.field_1724, class_1268.field_5810);
                        if (handler.getSecondaryClip() == loopClip && offArm != null && handler.getSecondaryArm() == offArm) {
                            handler.setSecondaryPaused(!movementActive);
                        }
                        // After a resume with no movement key held, the loop keeps running until
                        // the rebase return ends, then pauses and clears the flag; pressing a
                        // movement key earlier clears it as well.
                        if (pauseLoopAfterResumeBlend) {
                            if (movementActive) {
                                pauseLoopAfterResumeBlend = false;
                                handler.setPaused(false);
                            } else if (!PunchyAnimationManager.POSE_HANDLER.isRebaseReturnToOriginActive()) {
                                pauseLoopAfterResumeBlend = false;
                                handler.setPaused(true);
                            } else {
                                handler.setPaused(false);
                            }
                        } else {
                            handler.setPaused(!movementActive);
                        }
                    }
                }
            }
            // A returning trigger restarts from START. A non-empty method_6079 stack past the stop
            // effect cuts the end clip short. Once the end clip is no longer current, only state
            // is reset, because the handler has already moved on.
            case END -> {
                if (triggerActive) {
                    startStartPhase();
                } else if (shouldStopEndClipEarly(client)) {
                    stopAndReset(false);
                } else if (!isCurrentOrBlending(endClip)) {
                    resetState();
                }
            }
        }
    }

    private void tickRenderLocomotion(class_310 client) {
        // Suppression drops all render state at once, with no fade.
        if (isWalkOnWaterSuppressedByFishingRod(client)) {
            deactivateRenderLocomotion();
            return;
        }
        // While a foreground fade runs, phase time stays frozen and only the fade weight grows, by
        // 0.05 / 0.2 = 0.25 per call. Completion also needs the previous value at 1, so from 0 the
        // weight runs 0.25, 0.5, 0.75, 1.0 and deactivation comes on the fifth call, after one
        // whole call rendered at full fade.
        if (renderSurfaceSwimHandoff || renderDryOutHandoff) {
            float handoffSeconds = renderDryOutHandoff ? DRY_OUT_HANDOFF_BLEND_SECONDS : SURFACE_SWIM_HANDOFF_BLEND_SECONDS;
            if (renderDryOutHandoff) {
                previousRenderDryOutHandoffBlend = renderDryOutHandoffBlend;
                renderDryOutHandoffBlend = Math.min(1f, renderDryOutHandoffBlend + (0.05f / handoffSeconds));
            } else {
                previousRenderSurfaceSwimHandoffBlend = renderSurfaceSwimHandoffBlend;
                renderSurfaceSwimHandoffBlend = Math.min(1f, renderSurfaceSwimHandoffBlend + (0.05f / handoffSeconds));
            }
            boolean complete = renderDryOutHandoff
                    ? previousRenderDryOutHandoffBlend >= 1f && renderDryOutHandoffBlend >= 1f
                    : previousRenderSurfaceSwimHandoffBlend >= 1f && renderSurfaceSwimHandoffBlend >= 1f;
            if (complete) {
                deactivateRenderLocomotion();
            }
            return;
        }

        // Same source hand, entry and trigger chain as the legacy path; the grace counters are
        // shared with it.
        class_1268 sourceHand = resolveWalkOnWaterSourceHand(client);
        class_1799 sourceStack = sourceHand == null ? class_1799.field_8037 : client.field_1724.method_5998(sourceHand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(
                sourceStack,
                "walk_on_water_v2"
        );
        WalkOnWaterSelection selection = entry == null
                ? WalkOnWaterSelection.INVALID
                : resolveSelection(client, sourceStack, entry);
        TriggerState trigger = applyUnsupportedWaterGrace(client, applyInWaterTriggerGap(client, evaluateTrigger(client)));
        updatePersistentWalkOnWaterType(sourceHand, trigger.active());
        logTriggerState(client, entry, selection, trigger);

        if (!selection.isValid()) {
            deactivateRenderLocomotion();
            return;
        }
        // A changed clip set restarts START at time 0 if locomotion is already active, so old
        // phase time is never applied to new clips; that restart keeps entry blend at 1 because it
        // is not entering from inactive.
        if (!matchesActiveSelection(selection)) {
            activeEntry = entry;
            startClip = selection.start;
            loopClip = selection.loop;
            endClip = selection.end;
            logResolvedSelection(entry, selection);
            if (renderLocomotionActive) {
                beginRenderPhase(Phase.START, startClip, 0f);
            }
        } else {
            activeEntry = entry;
        }

        // While inactive, only an active trigger enters, at START time 0 with entry blend 0.
        if (!renderLocomotionActive) {
            if (trigger.active()) {
                beginRenderPhase(Phase.START, startClip, 0f);
            }
            return;
        }

        // 0.05 is the per-call step in seconds. The previous values are saved first so the matrix
        // hooks can interpolate this call's change with partialTicks.
        float frameSpeed = 0.05f;
        previousRenderPhaseTime = renderPhaseTime;
        previousRenderEntryBlend = renderEntryBlend;
        previousRenderPhaseHandoffBlend = renderPhaseHandoffBlend;
        // The handoff weight rises by 0.05 / 0.12 per call and is cleared only once both previous
        // and current values reach 1, so the last frames still interpolate up to the full incoming
        // pose.
        if (renderPhaseHandoffActive) {
            renderPhaseHandoffBlend = Math.min(1f, renderPhaseHandoffBlend + frameSpeed / RENDER_PHASE_HANDOFF_BLEND_SECONDS);
            if (previousRenderPhaseHandoffBlend >= 1f && renderPhaseHandoffBlend >= 1f) {
                clearRenderPhaseHandoff();
            }
        }
        // Entry blend only grows during START; from 0 it reaches 1 on the third call.
        if (phase == Phase.START) {
            renderEntryBlend = Math.min(1f, renderEntryBlend + frameSpeed / RENDER_ENTRY_BLEND_SECONDS);
        }

        switch (phase) {
            // A NONE phase while active re-enters START at time 0.
            case NONE -> beginRenderPhase(Phase.START, startClip, 0f);
            case START -> {
                if (!trigger.active()) {
                    transitionRenderPhase(Phase.END, endClip, 0f);
                    break;
                }
                advanceRenderPhase(startClip, client, false);
                // The time past the start clip's end carries into the loop. Example: start length
                // 1.0, time 0.98, speed multiplier 1 gives 1.03 after advancing, so the loop
                // begins at 0.03.
                if (isRenderPhaseFinished(startClip)) {
                    float overflow = Math.max(0f, renderPhaseTime - startClip.getLength());
                    transitionRenderPhase(Phase.LOOP, loopClip, overflow);
                }
            }
            case LOOP -> {
                if (!trigger.active()) {
                    transitionRenderPhase(Phase.END, endClip, 0f);
                    break;
                }
                advanceRenderPhase(loopClip, client, true);
            }
            case END -> {
                if (trigger.active()) {
                    transitionRenderPhase(Phase.START, startClip, 0f);
                    break;
                }
                advanceRenderPhase(endClip, client, false);
                // The end clip finishing turns locomotion off directly, without a fade.
                if (isRenderPhaseFinished(endClip)) {
                    deactivateRenderLocomotion();
                }
            }
        }
    }

    private void beginRenderPhase(Phase target, AnimationClip clip, float startTime) {
        // A null clip turns render locomotion off instead of entering a phase with nothing to
        // sample.
        if (clip == null) {
            deactivateRenderLocomotion();
            return;
        }
        boolean enteringFromInactive = !renderLocomotionActive;
        renderLocomotionActive = true;
        phase = target;
        activeClip = clip;
        renderPhaseTime = normalizeRenderTime(clip, startTime);
        previousRenderPhaseTime = renderPhaseTime;
        // Entry blend starts at 0 only when START is entered from inactive; phase changes while
        // active use transitionRenderPhase's cross-fade instead.
        if (target == Phase.START) {
            renderEntryBlend = enteringFromInactive ? 0f : 1f;
            previousRenderEntryBlend = renderEntryBlend;
        } else {
            renderEntryBlend = 1f;
            previousRenderEntryBlend = 1f;
        }
        logPhaseTransition("locomotion_" + target.name().toLowerCase(java.util.Locale.ROOT), clip, renderPhaseTime);
    }

    private void transitionRenderPhase(Phase target, AnimationClip clip, float startTime) {
        // The outgoing clip and time are captured before beginRenderPhase overwrites them, then
        // kept frozen as the cross-fade source; switching to the same clip object skips the
        // cross-fade.
        AnimationClip outgoing = activeClip;
        float outgoingTime = renderPhaseTime;
        beginRenderPhase(target, clip, startTime);
        if (outgoing != null && outgoing != clip) {
            renderPhaseHandoffActive = true;
            renderPhaseHandoffClip = outgoing;
            renderPhaseHandoffTime = normalizeRenderTime(outgoing, outgoingTime);
            renderPhaseHandoffBlend = 0f;
            previousRenderPhaseHandoffBlend = 0f;
        } else {
            clearRenderPhaseHandoff();
        }
    }

    private void advanceRenderPhase(AnimationClip clip, class_310 client, boolean pauseWhenStill) {
        if (clip == null) {
            return;
        }
        // LOOP calls pass pauseWhenStill, so the loop clock stops while no movement key is held;
        // START and END always advance.
        if (pauseWhenStill && !isMovementKeyActive(client)) {
            return;
        }
        float frameSpeed = 0.05f;
        // Example: a speed multiplier of 1.5 adds 0.075 per call. Looping clips wrap with %, while
        // non-looping ones may run past their length so isRenderPhaseFinished and the START
        // overflow can see the excess.
        renderPhaseTime += frameSpeed * PunchyAnimationManager.clipSpeedMultiplier(clip);
        if (clip.isLoop() && clip.getLength() > 0f) {
            renderPhaseTime %= clip.getLength();
        }
    }

    private boolean isRenderPhaseFinished(AnimationClip clip) {
        // Looping clips and a null clip never count as finished.
        return clip != null && !clip.isLoop() && renderPhaseTime >= clip.getLength();
    }

    /**
     * Zero-length or null clips map to 0. Non-looping times go through method_15363 with 0 and the
     * clip length. Looping times wrap into range: length 2 and time -0.5 give -0.5 % 2 = -0.5,
     * plus 2 = 1.5.
     */
    private float normalizeRenderTime(AnimationClip clip, float time) {
        if (clip == null || clip.getLength() <= 0f) {
            return 0f;
        }
        if (!clip.isLoop()) {
            return class_3532.method_15363(time, 0f, clip.getLength());
        }
        float normalized = time % clip.getLength();
        return normalized < 0f ? normalized + clip.getLength() : normalized;
    }

    /**
     * Returns every render clock and blend to its idle value, forgets the clip set, and clears the
     * walk_on_water_v2 type on both hands, the source hand and the equip bridge; the next active
     * trigger then starts fresh at START with entry blend 0.
     */
    private void deactivateRenderLocomotion() {
        renderLocomotionActive = false;
        renderPhaseTime = 0f;
        previousRenderPhaseTime = 0f;
        renderEntryBlend = 1f;
        previousRenderEntryBlend = 1f;
        clearRenderPhaseHandoff();
        renderSurfaceSwimHandoff = false;
        renderSurfaceSwimHandoffBlend = 1f;
        previousRenderSurfaceSwimHandoffBlend = 1f;
        renderDryOutHandoff = false;
        renderDryOutHandoffBlend = 1f;
        previousRenderDryOutHandoffBlend = 1f;
        phase = Phase.NONE;
        activeClip = null;
        activeEntry = null;
        startClip = null;
        loopClip = null;
        endClip = null;
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        clearEquipBridge();
    }

    /**
     * A weight of 1 with no outgoing clip means no outgoing pose is mixed in.
     */
    private void clearRenderPhaseHandoff() {
        renderPhaseHandoffActive = false;
        renderPhaseHandoffClip = null;
        renderPhaseHandoffTime = 0f;
        renderPhaseHandoffBlend = 1f;
        previousRenderPhaseHandoffBlend = 1f;
    }

    private void startStartPhase() {
        // Without a start clip the phase stays as it was.
        if (startClip == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Handler settings are set again on every phase start, so values left by the previous clip
        // do not carry into this one.
        handler.setLoopSpeedParams(1.0f, 0.0f);
        // If either hand's stack is flagged, dual-handed playback is ignored and
        // resolveActiveArmForClip returns a single arm.
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(startClip));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        handler.setBlendInDurationNext(0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(startClip);
        // A non-empty method_6079 stack lets the start clip begin at its start effect time;
        // otherwise it begins at 0.
        Float startTime = resolveStartClipTime(client);
        float resolvedStartTime = startTime != null ? startTime : 0f;
        // If the handler still has a clip playing or blending out, the start clip is rebased from
        // that pose and returns to its origin at the default speed, so the arm does not jump;
        // otherwise it plays directly, using playAtTime only for a nonzero start time.
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_DEFAULT);
            handler.setBlendInDurationNext(0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(startClip, speedMultiplier, false, resolvedStartTime);
        } else if (resolvedStartTime > 0f) {
            handler.playAtTime(startClip, speedMultiplier, true, false, resolvedStartTime);
        } else {
            handler.play(startClip, speedMultiplier, true, false);
        }
        phase = Phase.START;
        activeClip = startClip;
        logPhaseTransition("start", startClip, startTime);
    }

    private void startLoopPhase() {
        startLoopPhase(false);
    }

    private void startLoopPhase(boolean exactStartHandoff) {
        if (loopClip == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(loopClip));
        handler.setFrozen(false);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        // With the exact handoff, the handler switches to the loop on the current tick boundary,
        // using a 0.05 step and ANIMATION_SPEED.
        if (exactStartHandoff) {
            boolean handedOff = handler.handoffToLoopAtCurrentTick(
                    loopClip,
                    speedMultiplier,
                    0.05f,
                    PunchyAnimationManager.ANIMATION_SPEED
            );
            if (!handedOff && handler.isPlaying()) {
                // Keep START clip as the owner until the handoff succeeds.
                return;
            }
            // A successful handoff only sets the pause state and phase; looping and rebasing are
            // left to the handler's handoff.
            if (handedOff) {
                boolean movementActive = isMovementKeyActive(client);
                handler.setPaused(!movementActive);
                phase = Phase.LOOP;
                activeClip = loopClip;
                logPhaseTransition("loop_handoff", loopClip);
                return;
            }
        }
        // Normal start: paused at once when no movement key is held, and rebased from any live
        // pose.
        handler.setLooping(true);
        handler.setPaused(!isMovementKeyActive(client));
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_DEFAULT);
            handler.setBlendInDurationNext(0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(loopClip, speedMultiplier, false, 0f);
        } else {
            handler.play(loopClip, speedMultiplier, true, false);
        }
        phase = Phase.LOOP;
        activeClip = loopClip;
        logPhaseTransition("loop", loopClip);
    }

    private void startEndPhase() {
        // Without an end clip there is no outro, so resetState runs without stopping the handler's
        // current clip.
        if (endClip == null) {
            resetState();
            return;
        }
        PunchyAnimationManager.setSourceHand(class_310.method_1551(), resolveWalkOnWaterSourceHand(class_310.method_1551()));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // The secondary clip and arm are read before the end clip is played, so the overlay check
        // below uses the overlay as it was before the end began.
        AnimationClip secondaryBeforeEnd = handler.getSecondaryClip();
        class_1306 secondaryArmBeforeEnd = handler.getSecondaryArm();
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(class_310.method_1551()));
        handler.setActiveArm(resolveActiveArmForClip(endClip));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        if (hasPoseToRebase(handler)) {
            // The end clip returns to its origin faster than start or loop, at 4.5 instead of 1.7.
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_END);
            handler.setBlendInDurationNext(0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(endClip, speedMultiplier, false, 0f);
        } else {
            handler.play(endClip, speedMultiplier, true, false);
        }
        // Carry a walk-on-water overlay on the secondary arm into the end clip, unless that arm is blocked.
        if (isWalkOnWaterPhaseClip(secondaryBeforeEnd) && secondaryArmBeforeEnd != null) {
            if (!isArmBlockedByWalkOnWaterFlag(class_310.method_1551(), secondaryArmBeforeEnd)) {
                handler.setSecondaryClipAtTime(endClip, secondaryArmBeforeEnd, speedMultiplier, 0f);
                handler.setSecondaryPaused(false);
            } else {
                handler.clearSecondaryClip();
            }
        }
        phase = Phase.END;
        activeClip = endClip;
        logPhaseTransition("end", endClip);
    }

    private void stopAndReset(boolean immediate) {
        // Idle: only the state needs clearing.
        if (phase == Phase.NONE) {
            resetState();
            return;
        }
        handoffClip = activeClip;
        // The handler is only touched when its current clip is one of ours, so a foreign clip that
        // has taken over is left alone; immediate selects stopWithoutClear, otherwise
        // stopImmediateWithBlendOut.
        if (ownsCurrentClip()) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (immediate) {
                PunchyAnimationManager.POSE_HANDLER.stopWithoutClear();
            } else {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
        }
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        resetState();
    }

    private void resetState() {
        // Clears the logical state, the secondary overlay, both grace counters and the equip
        // bridge; it does not stop the handler's current clip, which callers deal with first where
        // needed.
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        phase = Phase.NONE;
        activeEntry = null;
        startClip = null;
        loopClip = null;
        endClip = null;
        activeClip = null;
        lastStack = class_1799.field_8037;
        lastLoggedPhase = Phase.NONE;
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
        pauseLoopAfterResumeBlend = false;
        inWaterTriggerGapTicks = 0;
        unsupportedWaterGraceTicks = 0;
        handoffClip = null;
        clearEquipBridge();
    }

    private void forceDisableReset() {
        // Unlike stopAndReset, this clears the secondary clip and the looping flag even when the
        // current clip is not ours.
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler != null) {
            handler.clearSecondaryClip();
            handler.setLooping(false);
            if (ownsCurrentClip()) {
                // Disabled without the normal reset path, so stop hard.
                handler.stopWithoutClear();
            }
        }
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        handoffClip = null;
        clearEquipBridge();
        resetState();
    }

    private boolean isWalkOnWaterSuppressedByFishingRod(class_310 client) {
        // Suppressed exactly when resolveWalkOnWaterActiveArm finds no arm; the snapshot records
        // both stacks, their disable flags and the result.
        class_1306 arm = resolveWalkOnWaterActiveArm(client);
        boolean suppressed = arm == null;
        if (client != null && client.field_1724 != null) {
            debugWalkOnWater("suppressCheck", "suppressed=" + suppressed
                    + " main=" + stackId(client.field_1724.method_6047())
                    + " off=" + stackId(client.field_1724.method_6079())
                    + " mainDisabled=" + hasFishingRodWalkDisable(client.field_1724.method_6047())
                    + " offDisabled=" + hasFishingRodWalkDisable(client.field_1724.method_6079())
                    + " resolvedArm=" + arm);
        }
        return suppressed;
    }

    private boolean hasFishingRodWalkDisable(class_1799 stack) {
        return PunchyTuningConfig.isWalkOnWaterDisabledForStack(stack);
    }

    private WalkOnWaterSelection resolveSelection(class_310 client, class_1799 stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) {
            return WalkOnWaterSelection.INVALID;
        }
        // The config's preferred mix option is passed to all three lookups, and if any clip is
        // missing the whole selection is invalid, since every phase needs its clip.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start == null || loop == null || end == null) {
            return WalkOnWaterSelection.INVALID;
        }
        return new WalkOnWaterSelection(start, loop, end);
    }

    private AnimationClip resolveNamedClip(String name, class_310 client, String preferredOption) {
        // Blank names give null; lookups always pass field_5808, whichever hand supplied the
        // entry.
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, class_1268.field_5808, preferredOption);
    }

    private TriggerState evaluateTrigger(class_310 client) {
        // Checks run in order and the first match decides.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return new TriggerState(false, "client_or_player_missing");
        }
        if (client.field_1724.method_7325() || !client.field_1724.method_5805()) {
            return new TriggerState(false, "spectator_or_dead");
        }
        if (client.field_1724.method_5681()) {
            return new TriggerState(false, "swimming_or_submerged");
        }
        if (client.field_1724.method_31549().field_7479 || client.field_1724.method_6128()
                || client.field_1724.method_5854() != null) {
            return new TriggerState(false, "flying_or_vehicle");
        }
        // The supported-floor test comes before the method_5869 and method_5777 check, so those
        // water states still trigger when support under the feet and water contact are both found.
        if (shouldTriggerOnSolidUnderwaterFloor(client)) {
            return new TriggerState(true, "supported_underwater_floor");
        }
        if (client.field_1724.method_5869() || client.field_1724.method_5777(class_3486.field_15517)) {
            return new TriggerState(false, "swimming_or_submerged");
        }
        class_1937 level = client.field_1687;
        class_238 bounds = client.field_1724.method_5829();
        // Samples a 3 by 3 by 3 grid near the bottom of the box, 27 points in all. Inset example:
        // a box 0.6 wide gives min(0.2, 0.15) = 0.15, so X samples sit 0.15 inside each edge plus
        // one at the centre.
        double[] sampleYs = {
                bounds.field_1322 + 0.01,
                bounds.field_1322 + 0.08,
                bounds.field_1322 + 0.16
        };
        double insetX = Math.min(0.2, bounds.method_17939() * 0.25);
        double insetZ = Math.min(0.2, bounds.method_17941() * 0.25);
        double[] sampleXs = {
                bounds.field_1323 + insetX,
                bounds.field_1320 - insetX,
                (bounds.field_1323 + bounds.field_1320) * 0.5
        };
        double[] sampleZs = {
                bounds.field_1321 + insetZ,
                bounds.field_1324 - insetZ,
                (bounds.field_1321 + bounds.field_1324) * 0.5
        };
        for (double y : sampleYs) {
            for (double x : sampleXs) {
                for (double z : sampleZs) {
                    // A point counts when its block holds water, the block above has none, the
                    // block below has none, and the block state below passes method_51366; the
                    // first such point ends the search, and its coordinates go into the reason.
                    class_2338 samplePos = class_2338.method_49637(x, y, z);
                    class_3610 fluid = level.method_8316(samplePos);
                    if (!fluid.method_15767(class_3486.field_15517)) {
                        continue;
                    }

                    class_3610 above = level.method_8316(samplePos.method_10084());
                    if (above.method_15767(class_3486.field_15517)) {
                        continue;
                    }

                    class_3610 below = level.method_8316(samplePos.method_10074());
                    if (below.method_15767(class_3486.field_15517)) {
                        continue;
                    }

                    if (level.method_8320(samplePos.method_10074()).method_51366()) {
                        String reason = "water@" + samplePos.method_10263() + "," + samplePos.method_10264() + "," + samplePos.method_10260()
                                + " below=" + samplePos.method_10074().method_10263() + "," + samplePos.method_10074().method_10264() + "," + samplePos.method_10074().method_10260();
                        return new TriggerState(true, reason);
                    }
                }
            }
        }
        return new TriggerState(false, "no_shallow_water_sample");
    }

    private boolean shouldTriggerOnSolidUnderwaterFloor(class_310 client) {
        // True only in one of the water states, with support found under the feet and water found
        // in the four-height sample.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (!client.field_1724.method_5869() && !client.field_1724.method_5777(class_3486.field_15517)) {
            return false;
        }
        if (!hasSolidSupportAtFeet(client)) {
            return false;
        }
        // Also require water contact somewhere in the sampled body bounds.
        return hasWaterContactAnyDepth(client);
    }

    private TriggerState applyInWaterTriggerGap(class_310 client, TriggerState triggerState) {
        // A missing state counts as inactive and resets the counter.
        if (triggerState == null) {
            inWaterTriggerGapTicks = 0;
            return new TriggerState(false, "null_trigger_state");
        }
        if (triggerState.active()) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        // Lost for a reason other than no sample: the trigger holds only while
        // shouldHoldTriggerAfterLosingSupport agrees and fewer than 20 gap calls have passed.
        if (!"no_shallow_water_sample".equals(triggerState.reason())) {
            if (shouldHoldTriggerAfterLosingSupport(client, triggerState) && inWaterTriggerGapTicks < IN_WATER_TRIGGER_GAP_TICKS) {
                inWaterTriggerGapTicks++;
                return new TriggerState(true, "gap_in_water_" + inWaterTriggerGapTicks);
            }
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }

        // The no-sample gap only extends a running or suspended machine while water is still
        // touched. Calls 1 to 20 report gap_in_water_1 to gap_in_water_20, and call 21 passes the
        // raw inactive state; the counter stays at 20 until an active or disqualifying call resets
        // it, so a second gap needs the trigger to return first.
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (!hasWaterContact(client)) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (inWaterTriggerGapTicks < IN_WATER_TRIGGER_GAP_TICKS) {
            inWaterTriggerGapTicks++;
            return new TriggerState(true, "gap_in_water_" + inWaterTriggerGapTicks);
        }
        return triggerState;
    }

    private TriggerState applyUnsupportedWaterGrace(class_310 client, TriggerState triggerState) {
        // Runs after the gap stage. While that stage reports active, this counter resets to 0, so
        // up to 20 further calls are granted only after the gap is used up, and only while
        // unsupported but touching water.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            unsupportedWaterGraceTicks = 0;
            return triggerState == null ? new TriggerState(false, "null_trigger_state") : triggerState;
        }
        if (triggerState != null && triggerState.active()) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (client.field_1724.method_5681() || client.field_1724.method_5869()
                || client.field_1724.method_5777(class_3486.field_15517)) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (hasSolidSupportAtFeet(client) || !hasWaterContactAnyDepth(client)) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }

        // These reasons start with unsupported_water_grace_, which
        // shouldPauseForInWaterGapWithoutSupport does not match, so grace calls do not pause the
        // clip.
        if (unsupportedWaterGraceTicks < IN_WATER_TRIGGER_GAP_TICKS) {
            unsupportedWaterGraceTicks++;
            return new TriggerState(true, "unsupported_water_grace_" + unsupportedWaterGraceTicks);
        }
        return triggerState;
    }

    private boolean shouldHoldTriggerAfterLosingSupport(class_310 client, TriggerState triggerState) {
        // Holds only for a running or suspended machine whose trigger is inactive, outside the
        // three water states, and without support under the feet.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            return false;
        }
        if (triggerState == null || triggerState.active()) {
            return false;
        }
        if (client.field_1724.method_5681() || client.field_1724.method_5869()
                || client.field_1724.method_5777(class_3486.field_15517)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        // Hold only while unsupported but still touching water.
        return hasWaterContactAnyDepth(client);
    }

    private boolean shouldPauseForInWaterGapWithoutSupport(class_310 client, TriggerState triggerState) {
        // Only gap_in_water_ calls with no support under the feet pause the clip.
        return triggerState != null
                && triggerState.active()
                && triggerState.reason() != null
                && triggerState.reason().startsWith("gap_in_water_")
                && !hasSolidSupportAtFeet(client);
    }

    private boolean hasWaterContact(class_310 client) {
        // False whenever method_5681, method_5869 or method_5777 with field_15517 holds; otherwise
        // the same sample as hasWaterContactAnyDepth.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (client.field_1724.method_5681() || client.field_1724.method_5869()
                || client.field_1724.method_5777(class_3486.field_15517)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    private boolean hasWaterContactAnyDepth(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        class_1937 level = client.field_1687;
        class_238 bounds = client.field_1724.method_5829();
        // Adds a fourth height at min(field_1325 - 0.05, field_1322 + 0.45): a box 1.8 tall
        // samples 0.45 above its bottom, a box 0.4 tall samples 0.35 above it. Any water in the 36
        // points returns true.
        double[] sampleYs = {
                bounds.field_1322 + 0.01,
                bounds.field_1322 + 0.08,
                bounds.field_1322 + 0.16,
                Math.min(bounds.field_1325 - 0.05, bounds.field_1322 + 0.45)
        };
        double insetX = Math.min(0.2, bounds.method_17939() * 0.25);
        double insetZ = Math.min(0.2, bounds.method_17941() * 0.25);
        double[] sampleXs = {
                bounds.field_1323 + insetX,
                bounds.field_1320 - insetX,
                (bounds.field_1323 + bounds.field_1320) * 0.5
        };
        double[] sampleZs = {
                bounds.field_1321 + insetZ,
                bounds.field_1324 - insetZ,
                (bounds.field_1321 + bounds.field_1324) * 0.5
        };

        for (double y : sampleYs) {
            for (double x : sampleXs) {
                for (double z : sampleZs) {
                    class_2338 samplePos = class_2338.method_49637(x, y, z);
                    class_3610 fluid = level.method_8316(samplePos);
                    if (!fluid.method_15767(class_3486.field_15517)) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldHandOffToSwimAbove(class_310 client) {
        // The same test as shouldHoldTriggerAfterLosingSupport without the trigger check: running,
        // outside the water states, no support, water contact. When it is true, the legacy path
        // blends out instead of playing the end clip.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (phase == Phase.NONE) {
            return false;
        }
        if (client.field_1724.method_5681() || client.field_1724.method_5869()
                || client.field_1724.method_5777(class_3486.field_15517)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    private boolean hasSolidSupportAtFeet(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        class_1937 level = client.field_1687;
        class_238 bounds = client.field_1724.method_5829();
        // Nine points 0.05 below the box bottom on the same inset X/Z grid; the first block state
        // that passes method_51366 counts as support.
        double sampleY = bounds.field_1322 - 0.05;
        double insetX = Math.min(0.2, bounds.method_17939() * 0.25);
        double insetZ = Math.min(0.2, bounds.method_17941() * 0.25);
        double[] sampleXs = {
                bounds.field_1323 + insetX,
                bounds.field_1320 - insetX,
                (bounds.field_1323 + bounds.field_1320) * 0.5
        };
        double[] sampleZs = {
                bounds.field_1321 + insetZ,
                bounds.field_1324 - insetZ,
                (bounds.field_1321 + bounds.field_1324) * 0.5
        };
        for (double x : sampleXs) {
            for (double z : sampleZs) {
                class_2338 supportPos = class_2338.method_49637(x, sampleY, z);
                if (level.method_8320(supportPos).method_51366()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean ownsCurrentClip() {
        // Identity checks, so an equal but separate clip object does not count as ours.
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return current != null && (current == activeClip || current == startClip || current == loopClip || current == endClip);
    }

    private boolean isPlaying(AnimationClip clip) {
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
        // A clip that is not playing, or that has zero length, counts as near its end, so the loop
        // takes over at once.
        if (!isPlaying(clip)) {
            return true;
        }
        float length = clip.getLength();
        if (length <= 0f) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0f, length - leadSeconds);
    }

    private boolean isCurrentOrBlending(AnimationClip clip) {
        // Only checks that the clip is current, whether it is playing or blending out.
        return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    private boolean hasPoseToRebase(PoseHandler handler) {
        // A clip still blending out also counts, so a new phase rebases from that fading pose.
        return handler != null
                && handler.getCurrentClip() != null
                && (handler.isPlaying() || handler.isBlendOutActive());
    }

    private void captureOwnedPhaseTime() {
        // Only records while our active clip is current and playing or blending out, so a foreign
        // clip never overwrites the saved time.
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getCurrentClip() != activeClip) {
            return;
        }
        if (!(handler.isPlaying() || handler.isBlendOutActive())) {
            return;
        }
        suspendedPhase = phase;
        suspendedTime = handler.getCurrentTime();
    }

    private boolean shouldYieldToForeignClip() {
        // Yields only when a clip other than our three is current and playing; a foreign clip that
        // is only blending out does not cause a suspension.
        if (phase == Phase.NONE) {
            return false;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current == null) {
            return false;
        }
        if (current == startClip || current == loopClip || current == endClip) {
            return false;
        }
        return handler.isPlaying();
    }

    private void suspendForForeignClip() {
        // suspendedPhase is recorded only on the first call of a suspension; later calls keep it.
        if (!suspendedByForeignClip) {
            suspendedByForeignClip = true;
            suspendedPhase = phase;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // During an equip the bridge starts at the last captured time; activateEquipBridge ignores
        // repeated calls, so the start time stays fixed.
        if (HandEquipStateMachine.isEquipInProgress()) {
            activateEquipBridge(activeClip, suspendedTime);
        }
        // Drop the background walk-on-water clip only when the foreign clip itself requests dual handling.
        if (handler != null && handler.getSecondaryClip() == activeClip) {
            AnimationClip foreign = handler.getCurrentClip();
            if (PunchyAnimationManager.hasAnyDualHandedEffect(foreign)) {
                handler.clearSecondaryClip();
                return;
            }
        }
        // An active off-hand equip transition owns the off-hand; do not spawn a competing secondary.
        if (HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            return;
        }
        keepOppositeArmWalkingOnWater();
    }

    private void resumeFromSuspendedState(boolean triggerActive) {
        // A foreign clip still playing keeps the suspension for another call.
        if (shouldYieldToForeignClip()) {
            return;
        }
        // Time and phase are read from the background copy, because the overlay keeps advancing
        // while suspended.
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        debugWalkOnWater("resume", "trigger=" + triggerActive
                + " suspendedPhase=" + suspendedPhase
                + " resumePhase=" + resumePhase
                + " suspendedTime=" + suspendedTime
                + " active=" + clipName(activeClip)
                + " secondary=" + clipName(PunchyAnimationManager.POSE_HANDLER.getSecondaryClip()));
        // Only START and LOOP resume with an active trigger, and a lost trigger plays the end clip
        // unless END is already the phase; an active trigger with an END or NONE phase only clears
        // the suspension and leaves the next call's switch to act on phase.
        boolean resumeAllowed = triggerActive && (resumePhase == Phase.START || resumePhase == Phase.LOOP);
        if (resumeAllowed) {
            resumePhaseClip(resumePhase, suspendedTime);
        } else if (!triggerActive && phase != Phase.END) {
            startEndPhase();
        }
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
        // The bridge is cleared only after resumePhaseClip, which is why that method can still see
        // equipBridgeActive.
        clearEquipBridge();
        if (!resumeAllowed) {
            pauseLoopAfterResumeBlend = false;
        }
    }

    private void resumeDuringHandIn() {
        // Capture the background clip's position before clearing the suspend state.
        syncSuspendedTimeFromBackgroundClip();

        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        // Falls back to the saved phase; resumePhaseClip and its off-hand variant start over or
        // reset for END and NONE.
        if (resumePhase != Phase.START && resumePhase != Phase.LOOP) {
            resumePhase = suspendedPhase;
        }

        // Resume with the off-hand arm passed explicitly when it can be resolved.
        class_310 client = class_310.method_1551();
        class_1306 offArm = client != null && client.field_1724 != null
                ? resolveArm(client.field_1724, class_1268.field_5810) : null;

        // With an off arm known, the resume goes through the variant that also sets the overlay on
        // that arm.
        if (offArm != null) {
            resumePhaseClipWithExplicitOffhand(resumePhase, suspendedTime, offArm);
        } else {
            resumePhaseClip(resumePhase, suspendedTime);
        }

        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
    }

    /**
     * Resumes the suspended walk-on-water phase after an equip, if the trigger is still active
     * and the suspended phase is START or LOOP.
     */
    public void reattachMainhandAfterEquip(class_746 player) {
        if (player == null || !suspendedByForeignClip) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return;
        }
        // Refresh suspendedTime from the background clip's current time.
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        // triggerActiveNow uses the raw trigger without the gap and grace stages, so a gap call
        // does not resume here; if nothing resumes, the suspension stays for tick to handle.
        if (!triggerActiveNow() || (resumePhase != Phase.START && resumePhase != Phase.LOOP)) {
            return;
        }
        resumePhaseClip(resumePhase, suspendedTime);

        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
    }

    private void syncSuspendedTimeFromBackgroundClip() {
        // Only copies when the overlay is our active clip; otherwise suspendedTime keeps what
        // captureOwnedPhaseTime or the equip bridge stored.
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getSecondaryClip() != activeClip) {
            return;
        }
        suspendedTime = Math.max(0f, handler.getSecondaryTime());
    }

    private Phase resolveResumePhaseFromBackgroundClip() {
        // The overlay clip takes precedence over the saved phase: an overlay equal to loopClip
        // gives LOOP even if suspendedPhase is START.
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return suspendedPhase;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == null) {
            return suspendedPhase;
        }
        if (secondary == loopClip) {
            return Phase.LOOP;
        }
        if (secondary == startClip) {
            return Phase.START;
        }
        return suspendedPhase;
    }

    private void resumePhaseClip(Phase phaseToResume, float time) {
        AnimationClip clip = switch (phaseToResume) {
            case START -> startClip;
            case LOOP -> loopClip;
            default -> null;
        };
        // END and NONE have no clip to resume: with the raw trigger active the start phase begins
        // from scratch, otherwise state is reset.
        if (clip == null) {
            if (triggerActiveNow()) {
                startStartPhase();
            } else {
                resetState();
            }
            return;
        }

        class_310 client = class_310.method_1551();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Our overlay is dropped first, so the resumed clip is the only walk-on-water clip in the
        // handler.
        if (isWalkOnWaterPhaseClip(handler.getSecondaryClip())) {
            handler.clearSecondaryClip();
        }
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(clip));
        handler.setLooping(phaseToResume == Phase.LOOP);
        handler.setFrozen(false);
        boolean movementActive = isMovementKeyActive(client);
        // The loop pause is applied later through pauseLoopAfterResumeBlend rather than now, so
        // the resumed clip keeps playing until its rebase return ends.
        boolean pausedLoop = phaseToResume == Phase.LOOP && !movementActive;
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float startAt = Math.max(0f, time);
        // With the bridge active the clip plays directly at the bridge's time; within one tick of
        // an equip transition it blends in over 0.2 s; otherwise it rebases from the current pose
        // at the slower resume speed.
        if (equipBridgeActive) {
            handler.playAtTime(clip, speedMultiplier, true, false, startAt);
        } else if (HandEquipStateMachine.wasEquipTransitionRecent(client, 1)) {
            handler.setBlendInDurationNext(EQUIP_TO_WALK_ON_WATER_BLEND_SECONDS);
            handler.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, startAt);
        } else {
            handler.setBlendInDurationNext(0f);
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_RESUME);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, startAt);
        }
        pauseLoopAfterResumeBlend = pausedLoop;
        phase = phaseToResume;
        activeClip = clip;
        logPhaseTransition(phaseToResume == Phase.START ? "resume_start" : "resume_loop", clip, startAt);
    }

    /**
     * Resumes a walk-on-water phase with the main hand as source and, unless the clip is
     * dual-handed, mirrors it onto the given off-hand arm as a secondary clip.
     */
    private void resumePhaseClipWithExplicitOffhand(Phase phaseToResume, float time, class_1306 offArm) {
        AnimationClip clip = switch (phaseToResume) {
            case START -> startClip;
            case LOOP -> loopClip;
            default -> null;
        };
        if (clip == null) {
            if (triggerActiveNow()) {
                startStartPhase();
            } else {
                resetState();
            }
            return;
        }

        class_310 client = class_310.method_1551();
        // The source hand is forced to field_5808 and arm filters are cleared before arms are
        // chosen.
        PunchyAnimationManager.setSourceHand(client, class_1268.field_5808);
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.clearRequestedArmFilters();
        handler.setLoopSpeedParams(1.0f, 0.0f);
        // dualHanded requires that no arm is flagged. In that case the primary drives both arms
        // (active arm null), the rebase covers both, and no overlay is added.
        boolean dualHanded = !isAnyWalkOnWaterArmBlocked(client)
                && PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        debugWalkOnWater("resumeExplicitOffhand.begin",
                "phaseToResume=" + phaseToResume
                        + " time=" + time
                        + " offArm=" + offArm
                        + " dualHanded=" + dualHanded
                        + " current=" + clipName(handler.getCurrentClip())
                        + " secondary=" + clipName(handler.getSecondaryClip())
                        + " activeArm=" + handler.getActiveArm()
                        + " secondaryArm=" + handler.getSecondaryArm());
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(dualHanded ? null : resolveActiveArm());
        handler.setLooping(phaseToResume == Phase.LOOP);
        handler.setFrozen(false);
        handler.setPaused(false);
        handler.setBlendInDurationNext(0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float startAt = Math.max(0f, time);
        handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_RESUME);
        handler.setRebaseUseBothArmsForNextPlay(dualHanded);
        handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, startAt);
        debugWalkOnWater("resumeExplicitOffhand.afterPlay",
                "current=" + clipName(handler.getCurrentClip())
                        + " currentTime=" + handler.getCurrentTime()
                        + " activeArm=" + handler.getActiveArm()
                        + " secondary=" + clipName(handler.getSecondaryClip())
                        + " secondaryArm=" + handler.getSecondaryArm());
        boolean movementActive = isMovementKeyActive(client);
        boolean pausedLoop = phaseToResume == Phase.LOOP && !movementActive;
        if (!dualHanded) {
            // The overlay starts at the primary's time after play, so both arms stay in step; a
            // flagged off arm gets no overlay.
            float syncedTime = Math.max(0f, handler.getCurrentTime());
            if (!isArmBlockedByWalkOnWaterFlag(client, offArm)) {
                handler.setSecondaryClipAtTimeWithBlendFromCurrent(clip, offArm, speedMultiplier, syncedTime);
                handler.requestBlendInArm(offArm);
                handler.setSecondaryPaused(pausedLoop);
            } else {
                handler.clearSecondaryClip();
            }
            debugWalkOnWater("resumeExplicitOffhand.secondary",
                    "syncedTime=" + syncedTime
                            + " secondary=" + clipName(handler.getSecondaryClip())
                            + " secondaryArm=" + handler.getSecondaryArm()
                            + " secondaryTime=" + handler.getSecondaryTime()
                            + " paused=" + pausedLoop);
        } else {
            handler.clearSecondaryClip();
        }
        // The off-hand equip transition is cancelled after the pose is set here.
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client != null ? client.field_1724 : null);
        debugWalkOnWater("resumeExplicitOffhand.end",
                "current=" + clipName(handler.getCurrentClip())
                        + " currentTime=" + handler.getCurrentTime()
                        + " activeArm=" + handler.getActiveArm()
                        + " secondary=" + clipName(handler.getSecondaryClip())
                        + " secondaryArm=" + handler.getSecondaryArm()
                        + " secondaryTime=" + handler.getSecondaryTime());
        pauseLoopAfterResumeBlend = pausedLoop;
        phase = phaseToResume;
        activeClip = clip;
        logPhaseTransition(phaseToResume == Phase.START ? "resume_start_offhand" : "resume_loop_offhand", clip,
                Math.max(0f, handler.getCurrentTime()));
    }

    private boolean shouldSplitResumeFromOffhandBackground(PoseHandler handler,
                                                           AnimationClip clip,
                                                           class_310 client) {
        // True when our clip is the overlay and sits on the arm resolveArm gives for field_5810.
        if (handler == null || clip == null || client == null || client.field_1724 == null) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary != clip) {
            return false;
        }
        class_1306 offArm = resolveArm(client.field_1724, class_1268.field_5810);
        return offArm != null && handler.getSecondaryArm() == offArm;
    }

    private boolean triggerActiveNow() {
        // Raw trigger only, with no gap or grace, so it changes no counters.
        class_310 client = class_310.method_1551();
        return evaluateTrigger(client).active();
    }

    public boolean isTriggerActiveOrInGap(class_310 client) {
        if (client == null) {
            return false;
        }
        // Applies only the gap stage, not the grace. It shares inWaterTriggerGapTicks with tick,
        // so each call during a gap advances that same counter.
        TriggerState raw = evaluateTrigger(client);
        TriggerState gapAware = applyInWaterTriggerGap(client, raw);
        return gapAware.active();
    }

    private void keepOppositeArmWalkingOnWater() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Nothing is overlaid for an END suspension or while an equip clip is shown on the off
        // arm.
        if (handler == null || activeClip == null || suspendedPhase == Phase.END) {
            return;
        }
        if (isOffhandEquipCurrentlyVisible(handler)) {
            return;
        }
        boolean movementActive = isMovementKeyActive(class_310.method_1551());
        class_1306 foreignArm = handler.getActiveArm();
        if (foreignArm == null) {
            // Full-body foreign clip: no free arm to overlay.
            return;
        }

        // The free arm is the one opposite the foreign clip's arm, and it is used only if the
        // walk-on-water clip drives both arms or exactly that arm.
        class_1306 overlapArm = foreignArm == class_1306.field_6182
                ? class_1306.field_6183
                : class_1306.field_6182;
        // When the walk-on-water clip is restricted to one arm, only overlay that arm.
        class_1306 walkArm = resolveActiveArmForClip(activeClip);
        if (walkArm != null && overlapArm != walkArm) {
            return;
        }
        if (isArmBlockedByWalkOnWaterFlag(class_310.method_1551(), overlapArm)) {
            return;
        }

        // An overlay already in place only has its pause state refreshed.
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == activeClip && handler.getSecondaryArm() == overlapArm) {
            // Only the loop clip pauses while no movement key is held.
            handler.setSecondaryPaused(!movementActive && activeClip == loopClip);
            return;
        }

        // The start comes from the last captured time, wrapping for loops and clamped for other
        // clips: a 1.2 loop with suspendedTime 2.5 starts at 0.1.
        float clipLength = activeClip.getLength();
        float startAt = Math.max(0f, suspendedTime);
        if (clipLength > 0f) {
            startAt = activeClip.isLoop() ? (startAt % clipLength) : Math.min(startAt, clipLength);
        }
        handler.setSecondaryClipAtTime(activeClip, overlapArm, PunchyAnimationManager.clipSpeedMultiplier(activeClip), startAt);
        handler.setSecondaryPaused(!movementActive && activeClip == loopClip);
        debugWalkOnWater("keepOpposite", "active=" + clipName(activeClip) + " overlapArm=" + overlapArm + " startAt=" + startAt + " movement=" + movementActive);
    }

    private boolean isOffhandEquipCurrentlyVisible(PoseHandler handler) {
        // An equip clip counts as shown on the off arm when it is current and drives that arm or
        // every arm (active arm null), or when it is the overlay on that arm.
        class_310 client = class_310.method_1551();
        if (handler == null || client == null || client.field_1724 == null) {
            return false;
        }
        class_1306 offArm = resolveArm(client.field_1724, class_1268.field_5810);
        if (offArm == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current != null && isEquipClip(current)) {
            if (handler.getActiveArm() == null || handler.getActiveArm() == offArm) {
                return true;
            }
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null && isEquipClip(secondary) && handler.getSecondaryArm() == offArm;
    }

    private boolean isHandInEquipClipActive() {
        // The current clip must be playing, while an overlay counts just by being set.
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current != null && handler.isPlaying() && isHandInClip(current)) {
            return true;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null && isHandInClip(secondary);
    }

    private boolean isHandInClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        // Names are trimmed and lowercased: "Hand_In_Left " matches, "hand_inx" does not match by
        // name, and anything left over goes to isClipNamed.
        String name = clip.getName();
        if (name != null) {
            String normalized = name.trim().toLowerCase(java.util.Locale.ROOT);
            if (normalized.equals("hand_in") || normalized.startsWith("hand_in_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in");
    }

    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        // The same name rules as isHandInClip, also accepting hand_out and hand_out_ prefixes.
        String name = clip.getName();
        if (name != null) {
            String normalized = name.trim().toLowerCase(java.util.Locale.ROOT);
            if (normalized.equals("hand_in")
                    || normalized.equals("hand_out")
                    || normalized.startsWith("hand_in_")
                    || normalized.startsWith("hand_out_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    private void debugWalkOnWater(String event, String details) {
        // Stores the snapshot only when it differs from the previous one, so identical consecutive
        // events collapse into one.
        String snapshot = event + "|" + details;
        if (snapshot.equals(lastDebugSnapshot)) {
            return;
        }
        lastDebugSnapshot = snapshot;
    }

    private String stackId(class_1799 stack) {
        // Returns the id that class_7923.field_41178 gives for the stack's item, or "empty" for an
        // empty or null stack and "unknown" when no id comes back.
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return id == null ? "unknown" : id.toString();
    }

    private boolean shouldStopEndClipEarly(class_310 client) {
        // Only while the end clip is current and playing, with a non-empty method_6079 stack and a
        // stop effect present; true once playback time reaches that effect's time.
        if (client == null || client.field_1724 == null || endClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != endClip) {
            return false;
        }
        if (client.field_1724.method_6079() == null || client.field_1724.method_6079().method_7960()) {
            return false;
        }
        Float stopTime = findTimelineEffectTime(endClip, END_STOP_WITH_OFFHAND_EFFECT);
        if (stopTime == null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= stopTime;
    }

    private Float resolveStartClipTime(class_310 client) {
        // Null when the method_6079 stack is empty or neither effect exists; the primary effect
        // name is tried before the alias.
        if (client == null || client.field_1724 == null || startClip == null) {
            return null;
        }
        if (client.field_1724.method_6079() == null || client.field_1724.method_6079().method_7960()) {
            return null;
        }
        Float startTime = findTimelineEffectTime(startClip, START_WITH_OFFHAND_EFFECT);
        if (startTime != null) {
            return startTime;
        }
        return findTimelineEffectTime(startClip, START_WITH_OFFHAND_EFFECT_ALIAS);
    }

    private Float findTimelineEffectTime(AnimationClip clip, String effectName) {
        if (clip == null || effectName == null || effectName.isBlank()) {
            return null;
        }
        // Returns the key of the first match in the map's iteration order, so if one effect sits
        // at several times, that order decides which time is returned.
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                if (effectName.equalsIgnoreCase(effect.trim())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private boolean isMovementKeyActive(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return false;
        }
        // True while any of four key bindings on field_1690 reports method_1434.
        return client.field_1690.field_1894.method_1434()
                || client.field_1690.field_1881.method_1434()
                || client.field_1690.field_1913.method_1434()
                || client.field_1690.field_1849.method_1434();
    }

    private void suspendStartUntilEquipFinishes() {
        // phase is left unchanged while START at 0 is recorded, so tick's suspended branch later
        // resumes it, and resumePhaseClip starts the start clip from 0.
        suspendedByForeignClip = true;
        suspendedPhase = Phase.START;
        suspendedTime = 0f;
        activeClip = startClip;
        debugWalkOnWater("deferStartForEquip", "clip=" + clipName(startClip));
    }

    private void updatePersistentWalkOnWaterType(class_1268 sourceHand, boolean active) {
        // Only the source hand is marked while active and the other is cleared, so at most one
        // hand carries walk_on_water_v2; an inactive trigger or no source clears both.
        if (active && sourceHand != null) {
            class_1268 otherHand = sourceHand == class_1268.field_5808
                    ? class_1268.field_5810
                    : class_1268.field_5808;
            ItemAnimationManager.clearPersistentType(otherHand, "walk_on_water_v2");
            ItemAnimationManager.setPersistentType(sourceHand, "walk_on_water_v2", Boolean.valueOf(true), true);
            return;
        }
        clearPersistentWalkOnWaterType();
    }

    private void clearPersistentWalkOnWaterType() {
        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "walk_on_water_v2");
        ItemAnimationManager.clearPersistentType(class_1268.field_5810, "walk_on_water_v2");
    }

    private void activateEquipBridge(AnimationClip clip, float startTime) {
        // Ignored while already active, so repeated suspension calls keep the original start time.
        if (clip == null || equipBridgeActive) {
            return;
        }
        equipBridgeActive = true;
        equipBridgeClip = clip;
        equipBridgeTime = Math.max(0f, startTime);
        previousEquipBridgeTime = equipBridgeTime;
        debugWalkOnWater("equipBridgeStart", "clip=" + clipName(clip) + " time=" + equipBridgeTime);
    }

    private void tickEquipBridge(class_310 client) {
        if (!equipBridgeActive || equipBridgeClip == null) {
            return;
        }
        // previousEquipBridgeTime is updated even when the loop is held still, so frames then
        // interpolate between equal values and show no motion.
        previousEquipBridgeTime = equipBridgeTime;
        // A suspended loop holds still while no movement key is held.
        if (suspendedPhase == Phase.LOOP && !isMovementKeyActive(client)) {
            suspendedTime = equipBridgeTime;
            return;
        }
        float length = equipBridgeClip.getLength();
        if (length <= 0f) {
            return;
        }
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(equipBridgeClip);
        // Advances 0.05 times the clip speed and mirrors the result into suspendedTime, so a later
        // resume starts where the bridge was. Example: a loop 1.0 long at 0.98 with speed 1
        // becomes 1.03 % 1.0 = 0.03.
        equipBridgeTime += 0.05f * speedMultiplier;
        equipBridgeTime = equipBridgeClip.isLoop() ? (equipBridgeTime % length) : Math.min(equipBridgeTime, length);
        suspendedTime = equipBridgeTime;
    }

    private void clearEquipBridge() {
        equipBridgeActive = false;
        equipBridgeClip = null;
        equipBridgeTime = 0f;
        previousEquipBridgeTime = 0f;
    }

    public void applyEquipBridgeToMatrix(Matrix4f matrix, float partialTicks, class_1306 arm) {
        if (!equipBridgeActive || equipBridgeClip == null || matrix == null || arm == null) {
            return;
        }
        // A clip that drives a single arm only affects that arm.
        class_1306 activeArm = resolveActiveArmForClip(equipBridgeClip);
        if (activeArm != null && activeArm != arm) {
            return;
        }
        float time = interpolateEquipBridgeTime(partialTicks);
        String bone = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        PoseHandler.ExternalPose sampled = equipBridgeClip.isLoop()
                ? equipBridgeSampler.sampleClipPose(equipBridgeClip, bone, time)
                : equipBridgeSampler.sampleClipPoseClamped(equipBridgeClip, bone, time);
        if (sampled == null) {
            return;
        }
        EquipBridgePose pose = EquipBridgePose.from(sampled);
        // During START the sampled pose is also weighted by the render entry blend.
        if (phase == Phase.START) {
            pose = pose.blendFromIdentity(class_3532.method_16439(partialTicks, previousRenderEntryBlend, renderEntryBlend));
        }
        // Translation, then Z, Y and X rotation converted from degrees, then scale,
        // post-multiplied onto the caller's matrix; this order matches the ZYX angles that
        // EquipBridgePose.from reads back.
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ((float) Math.toRadians(pose.rotationDegrees.z))
                .rotateY((float) Math.toRadians(pose.rotationDegrees.y))
                .rotateX((float) Math.toRadians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    public void applyRenderLocomotionToMatrix(Matrix4f matrix, float partialTicks, class_1306 arm) {
        if (!renderLocomotionPipeline || !renderLocomotionActive || activeClip == null || matrix == null || arm == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (isArmBlockedByWalkOnWaterFlag(client, arm)) {
            debugWalkOnWater("renderMask", "blockedArm=" + arm + " clip=" + clipName(activeClip));
            return;
        }

        // An arm is drawn when the incoming clip, or the outgoing clip during a handoff, drives
        // it.
        class_1306 activeArm = resolveActiveArmForClip(activeClip);
        boolean incomingControlsArm = activeArm == null || activeArm == arm;
        class_1306 outgoingArm = renderPhaseHandoffClip == null ? null : resolveActiveArmForClip(renderPhaseHandoffClip);
        boolean outgoingControlsArm = renderPhaseHandoffActive && (outgoingArm == null || outgoingArm == arm);
        if (!incomingControlsArm && !outgoingControlsArm) {
            return;
        }

        String bone = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        EquipBridgePose incoming = incomingControlsArm ? sampleRenderPose(activeClip, bone, interpolateRenderPhaseTime(partialTicks, activeClip)) : null;
        EquipBridgePose outgoing = outgoingControlsArm ? sampleRenderPose(renderPhaseHandoffClip, bone, renderPhaseHandoffTime) : null;
        EquipBridgePose pose;
        // If only the outgoing clip drives this arm, blendTo with a null incoming pose fades it
        // toward identity; if only the incoming clip drives it, the incoming pose applies at full
        // weight at once.
        if (outgoing != null) {
            float handoff = class_3532.method_16439(partialTicks, previousRenderPhaseHandoffBlend, renderPhaseHandoffBlend);
            pose = outgoing.blendTo(incoming, handoff);
        } else {
            pose = incoming;
        }
        if (pose == null) {
            return;
        }
        // The entry fade is skipped during a foreground fade, which weights the pose by 1 minus
        // the fade instead: at a fade of 0.25 the pose is weighted 0.75.
        if (phase == Phase.START && !isRenderHandoffToForeground()) {
            float entry = class_3532.method_16439(partialTicks, previousRenderEntryBlend, renderEntryBlend);
            pose = pose.blendFromIdentity(entry);
        }
        if (isRenderHandoffToForeground()) {
            float handoff = interpolateRenderForegroundHandoff(partialTicks);
            pose = pose.blendFromIdentity(1f - handoff);
        }
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ((float) Math.toRadians(pose.rotationDegrees.z))
                .rotateY((float) Math.toRadians(pose.rotationDegrees.y))
                .rotateX((float) Math.toRadians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    private EquipBridgePose sampleRenderPose(AnimationClip clip, String bone, float time) {
        if (clip == null || bone == null) {
            return null;
        }
        // Looping clips use sampleClipPose, other clips sampleClipPoseClamped; a null sample
        // becomes a null pose, which callers skip.
        PoseHandler.ExternalPose sampled = clip.isLoop()
                ? renderLocomotionSampler.sampleClipPose(clip, bone, time)
                : renderLocomotionSampler.sampleClipPoseClamped(clip, bone, time);
        return sampled == null ? null : EquipBridgePose.from(sampled);
    }

    private float interpolateRenderPhaseTime(float partialTicks, AnimationClip clip) {
        if (clip == null || !clip.isLoop()) {
            return class_3532.method_16439(partialTicks, previousRenderPhaseTime, renderPhaseTime);
        }
        float length = clip.getLength();
        if (length <= 0f) {
            return renderPhaseTime;
        }
        // A wrap between calls is unwrapped before interpolating: length 2, previous 1.9 and
        // current 0.05 become 1.9 and 2.05, and % length brings every result back into range, so
        // 2.05 becomes 0.05.
        float current = renderPhaseTime < previousRenderPhaseTime ? renderPhaseTime + length : renderPhaseTime;
        return class_3532.method_16439(partialTicks, previousRenderPhaseTime, current) % length;
    }

    public boolean isRenderLocomotionActive() {
        return renderLocomotionPipeline && renderLocomotionActive;
    }

    public boolean beginSurfaceSwimHandoff() {
        // Refused while inactive or while either fade already runs, so the two fades never
        // overlap; starting one drops any phase cross-fade, so only the current clip fades. The
        // return value tells the caller whether the fade began.
        if (!isRenderLocomotionActive() || activeClip == null || isRenderHandoffToForeground()) {
            return false;
        }
        renderSurfaceSwimHandoff = true;
        renderSurfaceSwimHandoffBlend = 0f;
        previousRenderSurfaceSwimHandoffBlend = 0f;
        clearRenderPhaseHandoff();
        return true;
    }

    public boolean beginDryOutHandoff() {
        // The same rules as beginSurfaceSwimHandoff, using the dry-out weight.
        if (!isRenderLocomotionActive() || activeClip == null || isRenderHandoffToForeground()) {
            return false;
        }
        renderDryOutHandoff = true;
        renderDryOutHandoffBlend = 0f;
        previousRenderDryOutHandoffBlend = 0f;
        clearRenderPhaseHandoff();
        return true;
    }

    public boolean isRenderEntryBlending() {
        return isRenderLocomotionActive() && phase == Phase.START && renderEntryBlend < 1f;
    }

    public boolean isRenderTimelineEffectActive(String effectName, float partialTicks) {
        if (!isRenderLocomotionActive() || activeClip == null || effectName == null) {
            return false;
        }
        // Uses the interpolated phase time, so the answer can change between frames of one tick.
        return activeClip.isEffectActive(effectName, interpolateRenderPhaseTime(partialTicks, activeClip));
    }

    public boolean isRenderTimelineEffectActiveForArm(String effectName, float partialTicks, class_1306 arm) {
        // A flagged arm, or an arm that a single-arm clip does not drive, never reports the
        // effect.
        if (arm == null || isArmBlockedByWalkOnWaterFlag(class_310.method_1551(), arm)) {
            return false;
        }
        class_1306 activeArm = activeClip == null ? null : resolveActiveArmForClip(activeClip);
        return (activeArm == null || activeArm == arm)
                && isRenderTimelineEffectActive(effectName, partialTicks);
    }

    public float getRenderArmTuningFactor(float partialTicks, class_1306 arm) {
        // 1 means full arm tuning and 0 none. During a phase cross-fade the outgoing and incoming
        // values are interpolated by the cross-fade weight, and a foreground fade then pulls the
        // result toward 1 as it completes.
        if (!isRenderLocomotionActive() || arm == null || isArmBlockedByWalkOnWaterFlag(class_310.method_1551(), arm)) {
            return 1f;
        }
        float incoming = isRenderTimelineEffectActiveForArm("disable_arm_tuning", partialTicks, arm) ? 0f : 1f;
        if (renderPhaseHandoffActive && renderPhaseHandoffClip != null) {
            class_1306 outgoingArm = resolveActiveArmForClip(renderPhaseHandoffClip);
            boolean outgoingControlsArm = outgoingArm == null || outgoingArm == arm;
            float outgoing = outgoingControlsArm
                    && renderPhaseHandoffClip.isEffectActive("disable_arm_tuning", renderPhaseHandoffTime)
                    ? 0f : 1f;
            float handoff = class_3532.method_16439(partialTicks, previousRenderPhaseHandoffBlend, renderPhaseHandoffBlend);
            return blendForegroundHandoffTuningToIdentity(class_3532.method_16439(class_3532.method_15363(handoff, 0f, 1f), outgoing, incoming), partialTicks);
        }
        return blendForegroundHandoffTuningToIdentity(incoming, partialTicks);
    }

    private boolean isRenderHandoffToForeground() {
        return renderSurfaceSwimHandoff || renderDryOutHandoff;
    }

    private float interpolateRenderForegroundHandoff(float partialTicks) {
        // Picks the dry-out weight when that fade runs, otherwise the surface-swim weight.
        return renderDryOutHandoff
                ? class_3532.method_16439(partialTicks, previousRenderDryOutHandoffBlend, renderDryOutHandoffBlend)
                : class_3532.method_16439(partialTicks, previousRenderSurfaceSwimHandoffBlend, renderSurfaceSwimHandoffBlend);
    }

    private float blendForegroundHandoffTuningToIdentity(float value, float partialTicks) {
        if (!isRenderHandoffToForeground()) {
            return value;
        }
        // At fade 0 the value is unchanged, and at fade 1 it is fully 1.
        float handoff = interpolateRenderForegroundHandoff(partialTicks);
        return class_3532.method_16439(class_3532.method_15363(handoff, 0f, 1f), value, 1f);
    }

    private float interpolateEquipBridgeTime(float partialTicks) {
        if (equipBridgeClip == null || !equipBridgeClip.isLoop()) {
            return class_3532.method_16439(partialTicks, previousEquipBridgeTime, equipBridgeTime);
        }
        float length = equipBridgeClip.getLength();
        if (length <= 0f) {
            return equipBridgeTime;
        }
        // Same wrap handling as interpolateRenderPhaseTime, applied to the bridge clock.
        float current = equipBridgeTime < previousEquipBridgeTime ? equipBridgeTime + length : equipBridgeTime;
        return class_3532.method_16439(partialTicks, previousEquipBridgeTime, current) % length;
    }

    private record EquipBridgePose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        /**
         * Weight 0 gives zero translation, zero rotation and unit scale, and weight 1 gives the
         * pose itself; at 0.25, a 40 degree rotation becomes 10 degrees and a scale of 2 becomes
         * 1.25.
         */
        private EquipBridgePose blendFromIdentity(float weight) {
            float t = class_3532.method_15363(weight, 0f, 1f);
            return new EquipBridgePose(
                    new Vector3f(position).mul(t),
                    new Vector3f(rotationDegrees).mul(t),
                    new Vector3f(1f).lerp(scale, t)
            );
        }

        /**
         * Interpolates position, Euler degrees and scale component by component; a null target
         * fades this pose toward identity instead.
         */
        private EquipBridgePose blendTo(EquipBridgePose target, float weight) {
            float t = class_3532.method_15363(weight, 0f, 1f);
            if (target == null) {
                return blendFromIdentity(1f - t);
            }
            return new EquipBridgePose(
                    new Vector3f(position).lerp(target.position, t),
                    new Vector3f(rotationDegrees).lerp(target.rotationDegrees, t),
                    new Vector3f(scale).lerp(target.scale, t)
            );
        }

        private static EquipBridgePose from(PoseHandler.ExternalPose pose) {
            // Non-legacy poses copy their vectors. Legacy matrices are decomposed: the rotation is
            // normalized, read as ZYX Euler angles in radians, then converted to degrees to match
            // the degree fields.
            if (!pose.isLegacy()) {
                return new EquipBridgePose(
                        new Vector3f(pose.position()),
                        new Vector3f(pose.rotationDegrees()),
                        new Vector3f(pose.scale())
                );
            }
            Matrix4f transform = pose.legacyTransform();
            Vector3f rotation = transform.getUnnormalizedRotation(new Quaternionf())
                    .normalize()
                    .getEulerAnglesZYX(new Vector3f())
                    .mul((float) (180.0 / Math.PI));
            return new EquipBridgePose(
                    transform.getTranslation(new Vector3f()),
                    rotation,
                    transform.getScale(new Vector3f())
            );
        }
    }

    private class_1306 resolveActiveArm() {
        // Uses the client from class_310.method_1551(), not a parameter.
        return resolveWalkOnWaterActiveArm(class_310.method_1551());
    }

    private class_1268 resolveWalkOnWaterSourceHand(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return null;
        }
        class_1306 activeArm = resolveWalkOnWaterActiveArm(client);
        if (activeArm == null) {
            return null;
        }
        // Maps the chosen arm back to a hand: field_5808 when it equals the arm resolveArm gives
        // that hand, otherwise field_5810.
        return activeArm == resolveArm(client.field_1724, class_1268.field_5808)
                ? class_1268.field_5808
                : class_1268.field_5810;
    }

    private class_1306 resolveWalkOnWaterActiveArm(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return null;
        }
        // If one stack is flagged, the other hand's arm is used; if both are flagged the result is
        // null, which suppresses the effect; if neither is flagged,
        // PunchyAnimationManager.getUseArm decides for field_5808.
        class_1306 mainArm = resolveArm(client.field_1724, class_1268.field_5808);
        class_1306 offArm = resolveArm(client.field_1724, class_1268.field_5810);
        boolean mainBlocked = hasFishingRodWalkDisable(client.field_1724.method_6047());
        boolean offBlocked = hasFishingRodWalkDisable(client.field_1724.method_6079());
        if (mainBlocked && offBlocked) {
            debugWalkOnWater("resolveArm", "both_arms_blocked=true");
            return null;
        }
        if (mainBlocked) {
            return offArm;
        }
        if (offBlocked) {
            return mainArm;
        }
        class_1306 resolved = PunchyAnimationManager.getUseArm(client, class_1268.field_5808);
        debugWalkOnWater("resolveArm", "mainBlocked=" + mainBlocked + " offBlocked=" + offBlocked + " resolved=" + resolved);
        return resolved;
    }

    private boolean isArmBlockedByWalkOnWaterFlag(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return false;
        }
        // Checks the flag on the stack of whichever hand maps to this arm; an arm that matches
        // neither hand is not blocked.
        class_1306 mainArm = resolveArm(client.field_1724, class_1268.field_5808);
        class_1306 offArm = resolveArm(client.field_1724, class_1268.field_5810);
        if (arm == mainArm) {
            return hasFishingRodWalkDisable(client.field_1724.method_6047());
        }
        if (arm == offArm) {
            return hasFishingRodWalkDisable(client.field_1724.method_6079());
        }
        return false;
    }

    private class_1306 resolveArm(class_746 player, class_1268 hand) {
        if (player == null || hand == null) {
            return null;
        }
        // field_5808 gets field_6183 when method_6068() returns field_6183 and field_6182
        // otherwise; field_5810 gets the other arm.
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (hand == class_1268.field_5808) {
            return mainRight ? class_1306.field_6183 : class_1306.field_6182;
        }
        return mainRight ? class_1306.field_6182 : class_1306.field_6183;
    }

    private class_1306 resolveActiveArmForClip(AnimationClip clip) {
        // If either hand has the "disable walk-on-water" flag, only one arm is active at a
        // time, so skip the dual-handed check entirely.
        if (isAnyWalkOnWaterArmBlocked(class_310.method_1551())) {
            return resolveActiveArm();
        }
        // Null means the clip drives both arms.
        if (PunchyAnimationManager.isDualHandedActive(class_310.method_1551(), clip, 0f)) {
            return null;
        }
        return resolveActiveArm();
    }

    private boolean isAnyWalkOnWaterArmBlocked(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        // True if either the method_6047 or the method_6079 stack carries the disable flag.
        return hasFishingRodWalkDisable(client.field_1724.method_6047())
                || hasFishingRodWalkDisable(client.field_1724.method_6079());
    }

    private boolean hasStackChanged(class_1799 previous, class_1799 current) {
        // Nulls count as the empty stack before method_31577 compares them.
        class_1799 prev = previous == null ? class_1799.field_8037 : previous;
        class_1799 now = current == null ? class_1799.field_8037 : current;
        return !class_1799.method_31577(prev, now);
    }

    private class_1799 copyStack(class_1799 stack) {
        // Empty or null stacks map to the shared empty stack, and all others are copied with
        // method_7972.
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        return stack.method_7972();
    }

    private boolean matchesActiveSelection(WalkOnWaterSelection selection) {
        if (selection == null || !selection.isValid()) {
            return false;
        }
        // Identity comparison, matching how the clip fields were assigned.
        return selection.start == startClip && selection.loop == loopClip && selection.end == endClip;
    }

    private boolean isWalkOnWaterPhaseClip(AnimationClip clip) {
        return clip != null && (clip == startClip || clip == loopClip || clip == endClip);
    }

    public boolean isCurrentPoseOwnedByWalkOnWater() {
        // Returns false whenever renderLocomotionPipeline is set.
        if (renderLocomotionPipeline) {
            return false;
        }
        if (phase != Phase.NONE && ownsCurrentClip()) {
            return true;
        }
        // Otherwise it checks the recorded handoffClip, which is dropped once it is no longer
        // current and playing or blending out, so this getter changes state.
        if (handoffClip == null) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == handoffClip
                && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return true;
        }
        handoffClip = null;
        return false;
    }

    /**
     * True while walk-on-water is active or suspended, or while the clip it last handed off
     * is still playing or blending out. With the render pipeline, true while render
     * locomotion is active.
     */
    public boolean isActiveOrHandingOff() {
        // Like isCurrentPoseOwnedByWalkOnWater, this getter drops handoffClip once the handler has
        // moved past it.
        if (renderLocomotionPipeline) {
            return renderLocomotionActive;
        }
        if (phase != Phase.NONE || suspendedByForeignClip) {
            return true;
        }
        if (handoffClip == null) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == handoffClip
                && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return true;
        }
        handoffClip = null;
        return false;
    }

    private void logTriggerState(class_310 client,
                                 PunchyTuningConfig.CustomAnimationEntry entry,
                                 WalkOnWaterSelection selection,
                                 TriggerState triggerState) {
        // A snapshot is taken only when the active flag or reason changes; gap and grace reasons
        // carry their call count, so each of those calls counts as a change.
        if (lastTriggerActive == null
                || lastTriggerActive != triggerState.active()
                || !safeEquals(lastTriggerReason, triggerState.reason())) {
            class_1268 sourceHand = resolveWalkOnWaterSourceHand(client);
            debugWalkOnWater("trigger", "active="
                    + triggerState.active()
                    + " reason="
                    + triggerState.reason()
                    + " entry="
                    + (entry == null ? "null" : entry.type)
                    + " source="
                    + stackId(sourceHand == null ? class_1799.field_8037 : client.field_1724.method_5998(sourceHand)));
        }
        lastTriggerActive = triggerState.active();
        lastTriggerReason = triggerState.reason();
    }

    private void logResolvedSelection(PunchyTuningConfig.CustomAnimationEntry entry, WalkOnWaterSelection selection) {
        // The summary is built from the clip names and deduplicated against the previous one.
        String summary = "entry=" + (entry == null ? "null" : entry.type)
                + " start=" + clipName(selection.start)
                + " loop=" + clipName(selection.loop)
                + " end=" + clipName(selection.end)
                + " valid=" + selection.isValid();
        if (safeEquals(lastResolvedSummary, summary)) {
            return;
        }
        lastResolvedSummary = summary;
        debugWalkOnWater("selection", summary);
    }

    private void logPhaseTransition(String targetPhase, AnimationClip clip) {
        logPhaseTransition(targetPhase, clip, null);
    }

    private void logPhaseTransition(String targetPhase, AnimationClip clip, Float startTime) {
        // Skipped when phase and clip both match the last log; callers set phase and activeClip
        // first, so the comparison sees the new state.
        if (this.phase == lastLoggedPhase && this.activeClip == clip) {
            return;
        }
        lastLoggedPhase = this.phase;
        debugWalkOnWater("phase", "phase=" + targetPhase + " clip=" + clipName(clip)
                + (startTime == null ? "" : " start=" + startTime));
    }

    private static String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    private static boolean safeEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Valid only with all three clips; INVALID holds three nulls.
     */
    private record WalkOnWaterSelection(AnimationClip start, AnimationClip loop,
                                        AnimationClip end) {
        private static final WalkOnWaterSelection INVALID = new WalkOnWaterSelection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * reason is a short tag recorded in debug snapshots, and its gap_in_water_ prefix also decides
     * pausing.
     */
    private record TriggerState(boolean active, String reason) {
    }
}
