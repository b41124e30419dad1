/*
 * Runs once per tick to play the named "dry_out" clip on the shared POSE_HANDLER after the player
 * leaves water they were in for at least MIN_WET_TICKS consecutive ticks. tick counts wet ticks
 * while hasWaterContactAnyDepth reports contact and sets pendingDryOut on the tick that contact
 * ends. It then waits until isReadyToDryOut finds dry footing and the walk-on-water machine is not
 * holding the pose, and only then calls playDryOut. activeClip records the clip this machine
 * started, so stopIfOwned and clearFinishedClip only stop or forget playback this machine owns and
 * leave other clips on the shared handler alone.
 */
package punchy.client.state;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_746;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public final class DryOutStateMachine {
    /**
     * Contact must last this many consecutive ticks, counted up to the tick it ends, before a
     * dry-out is queued; 39 wet ticks followed by leaving queues nothing, 40 queues one.
     */
    private static final int MIN_WET_TICKS = 40;
    /**
     * Passed to setRebaseReturnSpeedNext before every fresh dry-out start.
     */
    private static final float DRY_OUT_REBASE_SPEED = 3.4f;
    /**
     * Used as the blend-in only when walk-on-water accepted a handoff; otherwise the blend-in is
     * 0.
     */
    private static final float DRY_OUT_HANDOFF_BLEND_SECONDS = 0.2f;
    /**
     * Timeline markers are matched case-insensitively after trimming; when the offhand holds an
     * item, this marker is tried first and the alias second.
     */
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    /**
     * Reset to 0 whenever contact ends, when a queued dry-out plays, or when the offhand stop
     * fires.
     */
    private int wetTicks;
    /**
     * Holds the previous tick's contact result, which is needed to detect the tick on which
     * contact ends.
     */
    private boolean wasTouchingWater;
    /**
     * Stays true across ticks until the clip plays or the player touches water again, so a dry-out
     * blocked by footing or walk-on-water is retried on later ticks.
     */
    private boolean pendingDryOut;
    /**
     * The clip this machine started; null means it owns nothing on the shared handler.
     */
    private AnimationClip activeClip;

    public void tick(class_310 client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (client == null || client.field_1724 == null || client.field_1687 == null || handler == null) {
            resetTracking();
            return;
        }

        // Only tracked while in first-person view
        if (!client.field_1690.method_31044().method_31034()) {
            resetTracking();
            return;
        }

        // These player states stop any owned clip before forgetting all progress.
        if (client.field_1724.method_7325() || !client.field_1724.method_5805()) {
            stopIfOwned(handler);
            resetTracking();
            return;
        }

        // Null here means config blocks dry-out for both held stacks.
        if (resolveDryOutActiveArm(client) == null) {
            logDryOutState("suppressed", client, null);
            stopIfOwned(handler);
            resetTracking();
            return;
        }

        // Looked up every tick for the main hand, so a missing clip cancels tracking immediately.
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip("dry_out", client, class_1268.field_5808);
        if (clip == null) {
            stopIfOwned(handler);
            resetTracking();
            return;
        }

        // Leaves wasTouchingWater intact, unlike resetTracking, so edge detection keeps working
        // after the offhand stop.
        if (shouldStopForOffhand(handler)) {
            stopIfOwned(handler);
            pendingDryOut = false;
            wetTicks = 0;
            return;
        }

        // wasTouchingWater is updated before branching so the next tick compares against this
        // tick's result.
        boolean touchingWater = hasWaterContactAnyDepth(client);
        boolean leftWaterThisTick = wasTouchingWater && !touchingWater;
        wasTouchingWater = touchingWater;

        // Each wet tick cancels any queued dry-out and stops an owned clip that is still running.
        if (touchingWater) {
            wetTicks++;
            pendingDryOut = false;
            stopIfOwned(handler);
            return;
        }

        // Tracing the first dry tick: after 50 wet ticks pendingDryOut becomes true; after 10 it
        // becomes false; in both cases the counter restarts at 0.
        if (leftWaterThisTick) {
            pendingDryOut = wetTicks >= MIN_WET_TICKS;
            wetTicks = 0;
        } else if (!pendingDryOut) {
            wetTicks = 0;
        }

        if (!pendingDryOut) {
            // Only ownership of a finished clip is dropped; nothing is stopped while waiting.
            clearFinishedClip(handler);
            return;
        }

        // pendingDryOut stays true, so the dry-out plays on the first later tick with dry, solid
        // footing.
        if (!isReadyToDryOut(client)) {
            clearFinishedClip(handler);
            return;
        }

        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // Waits while walk-on-water is active or handing off, unless its render locomotion is
        // active.
        if (walkOnWater != null && walkOnWater.isActiveOrHandingOff() && !walkOnWater.isRenderLocomotionActive()) {
            clearFinishedClip(handler);
            return;
        }

        playDryOut(client, handler, clip);
        // Clearing these makes each exit from water play the clip at most once.
        pendingDryOut = false;
        wetTicks = 0;
    }

    private void playDryOut(class_310 client, PoseHandler handler, AnimationClip clip) {
        // The same clip is already running or blending out, so it is only re-claimed rather than
        // restarted.
        if (handler.getCurrentClip() == clip && (handler.isPlaying() || handler.isBlendOutActive())) {
            this.activeClip = clip;
            return;
        }

        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // beginDryOutHandoff is called for its answer; true selects the blend-from-current path
        // with the short blend-in.
        boolean handoffFromWalkOnWater = walkOnWater != null && walkOnWater.beginDryOutHandoff();
        float startTime = resolveStartTime(client, clip);
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.field_1724);
        PunchyAnimationManager.setSourceHand(client, class_1268.field_5808);
        // If either stack is blocked, the dual-handed mode is ignored so only the allowed arm
        // animates.
        handler.setIgnoreDualHanded(isAnyDryOutArmBlocked(client));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        // May be null when the clip is dual-handed at the start time.
        class_1306 activeArm = resolveActiveArm(client, clip, startTime);
        handler.setActiveArm(activeArm);
        handler.setBlendInDurationNext(handoffFromWalkOnWater ? DRY_OUT_HANDOFF_BLEND_SECONDS : 0.0f);
        handler.setRebaseReturnSpeedNext(DRY_OUT_REBASE_SPEED);
        // Requested before play so it applies to this clip's natural finish.
        handler.hideOffhandIfEmptyAfterNaturalFinish(clip);
        // A handoff blends from the current pose; otherwise the clip is rebased from the current
        // pose and returns to origin at DRY_OUT_REBASE_SPEED.
        if (handoffFromWalkOnWater) {
            handler.playAtTimeWithBlendFromCurrent(
                clip,
                PunchyAnimationManager.clipSpeedMultiplier(clip),
                false,
                startTime
            );
        } else {
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(
                clip,
                PunchyAnimationManager.clipSpeedMultiplier(clip),
                false,
                startTime
            );
        }
        this.activeClip = clip;
        logDryOutState("play", client, activeArm);
    }

    /**
     * Returns the config-filtered arm if any stack is blocked; otherwise returns null when the
     * clip is dual-handed at the given time, and the filtered arm when it is not.
     */
    private class_1306 resolveActiveArm(class_310 client, AnimationClip clip, float time) {
        class_1306 filteredArm = resolveDryOutActiveArm(client);
        if (filteredArm == null) {
            return null;
        }
        if (isAnyDryOutArmBlocked(client)) {
            return filteredArm;
        }
        if (PunchyAnimationManager.isDualHandedActive(client, clip, time)) {
            return null;
        }
        return filteredArm;
    }

    private boolean isAnyDryOutArmBlocked(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        return PunchyTuningConfig.isDryOutDisabledForStack(client.field_1724.method_6047())
            || PunchyTuningConfig.isDryOutDisabledForStack(client.field_1724.method_6079());
    }

    /**
     * With the main stack blocked, the offhand's arm is used; with the offhand blocked, the main
     * hand's arm is used; with neither blocked, getUseArm decides; with both blocked, the result
     * is null.
     */
    private class_1306 resolveDryOutActiveArm(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return null;
        }
        boolean mainBlocked = PunchyTuningConfig.isDryOutDisabledForStack(client.field_1724.method_6047());
        boolean offBlocked = PunchyTuningConfig.isDryOutDisabledForStack(client.field_1724.method_6079());
        class_1306 mainArm = resolveArm(client.field_1724, class_1268.field_5808);
        class_1306 offArm = resolveArm(client.field_1724, class_1268.field_5810);
        if (mainBlocked && offBlocked) {
            logDryOutState("resolveArm", client, null);
            return null;
        }
        if (mainBlocked) {
            return offArm;
        }
        if (offBlocked) {
            return mainArm;
        }

        class_1306 resolved = PunchyAnimationManager.getUseArm(client, class_1268.field_5808);
        logDryOutState("resolveArm", client, resolved);
        return resolved;
    }

    private void logDryOutState(String event, class_310 client, class_1306 resolvedArm) {
    }

    /**
     * The main hand maps to field_6183 when method_6068 equals field_6183 and to field_6182
     * otherwise; the offhand always gets the other value.
     */
    private class_1306 resolveArm(class_746 player, class_1268 hand) {
        if (player == null || hand == null) {
            return null;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (hand == class_1268.field_5808) {
            return mainRight ? class_1306.field_6183 : class_1306.field_6182;
        }
        return mainRight ? class_1306.field_6182 : class_1306.field_6183;
    }

    /**
     * Returns 0 when the offhand is empty; otherwise returns the time of the first marker found,
     * trying the primary name before the alias, and 0 if neither marker exists.
     */
    private float resolveStartTime(class_310 client, AnimationClip clip) {
        if (client == null || client.field_1724 == null || clip == null) {
            return 0f;
        }
        if (client.field_1724.method_6079() == null || client.field_1724.method_6079().method_7960()) {
            return 0f;
        }
        Float startTime = findTimelineEffectTime(clip, START_WITH_OFFHAND_EFFECT);
        if (startTime != null) {
            return startTime;
        }
        startTime = findTimelineEffectTime(clip, START_WITH_OFFHAND_EFFECT_ALIAS);
        return startTime != null ? startTime : 0f;
    }

    /**
     * True only while the handler is playing this machine's own clip, the offhand is non-empty,
     * and playback has reached the stop marker's time; it reads the client from
     * class_310.method_1551 rather than from tick.
     */
    private boolean shouldStopForOffhand(PoseHandler handler) {
        if (handler == null || activeClip == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (!(handler.isPlaying() && handler.getCurrentClip() == activeClip)) {
            return false;
        }
        if (client.field_1724.method_6079() == null || client.field_1724.method_6079().method_7960()) {
            return false;
        }
        Float stopTime = findTimelineEffectTime(activeClip, STOP_WITH_OFFHAND_EFFECT);
        return stopTime != null && handler.getCurrentTime() >= stopTime;
    }

    /**
     * Returns the key of the first entry whose effect set contains the name, so if several times
     * carry the same marker, the map's iteration order decides which one is returned.
     */
    private Float findTimelineEffectTime(AnimationClip clip, String effectName) {
        if (clip == null || effectName == null || effectName.isBlank()) {
            return null;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect != null && effectName.equalsIgnoreCase(effect.trim())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Fails on any of the three player checks below, then requires dry ground support.
     */
    private boolean isReadyToDryOut(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (client.field_1724.method_31549().field_7479 || client.field_1724.method_6128()
            || client.field_1724.method_5854() != null) {
            return false;
        }

        return hasDryGroundSupport(client);
    }

    // Samples a 3x3 grid just below the feet: any water cancels, at least one solid block is required
    private boolean hasDryGroundSupport(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }

        class_1937 world = client.field_1687;
        class_238 footprint = client.field_1724.method_5829();
        // 0.05 below the box bottom puts the samples in the block under the feet.
        double sampleY = footprint.field_1322 - 0.05;
        double insetX = Math.min(0.2, footprint.method_17939() * 0.25);
        double insetZ = Math.min(0.2, footprint.method_17941() * 0.25);
        double[] sampleXs = {
            footprint.field_1323 + insetX,
            footprint.field_1320 - insetX,
            (footprint.field_1323 + footprint.field_1320) * 0.5
        };
        double[] sampleZs = {
            footprint.field_1321 + insetZ,
            footprint.field_1324 - insetZ,
            (footprint.field_1321 + footprint.field_1324) * 0.5
        };

        boolean solidSupport = false;
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                class_2338 supportPos = class_2338.method_49637(sampleX, sampleY, sampleZ);
                // Any fluid hit returns at once, even if other cells were already found solid.
                if (world.method_8316(supportPos).method_15767(class_3486.field_15517)) {
                    return false;
                }

                if (world.method_8320(supportPos).method_51366()) {
                    solidSupport = true;
                }
            }
        }

        return solidSupport;
    }

    // Checks several heights near the feet so that shallow water also counts
    private boolean hasWaterContactAnyDepth(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }

        class_1937 world = client.field_1687;
        class_238 footprint = client.field_1724.method_5829();
        // The top sample is capped at 0.05 below the box top; a 0.4-tall box gives min(0.35, 0.45)
        // = 0.35.
        double[] sampleYs = {
            footprint.field_1322 + 0.01,
            footprint.field_1322 + 0.08,
            footprint.field_1322 + 0.16,
            Math.min(footprint.field_1325 - 0.05, footprint.field_1322 + 0.45)
        };
        double insetX = Math.min(0.2, footprint.method_17939() * 0.25);
        double insetZ = Math.min(0.2, footprint.method_17941() * 0.25);
        double[] sampleXs = {
            footprint.field_1323 + insetX,
            footprint.field_1320 - insetX,
            (footprint.field_1323 + footprint.field_1320) * 0.5
        };
        double[] sampleZs = {
            footprint.field_1321 + insetZ,
            footprint.field_1324 - insetZ,
            (footprint.field_1321 + footprint.field_1324) * 0.5
        };

        for (double sampleY : sampleYs) {
            for (double sampleX : sampleXs) {
                for (double sampleZ : sampleZs) {
                    class_3610 fluidState = world.method_8316(class_2338.method_49637(sampleX, sampleY, sampleZ));
                    if (fluidState.method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stops the handler only when its current clip is the owned one and still playing or blending
     * out; ownership is always cleared afterwards.
     */
    private void stopIfOwned(PoseHandler handler) {
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getCurrentClip() == activeClip && (handler.isPlaying() || handler.isBlendOutActive())) {
            handler.stopImmediateWithBlendOut();
        }
        activeClip = null;
    }

    /**
     * Never stops anything; ownership is dropped once the handler has moved to another clip or the
     * owned clip is neither playing nor blending out.
     */
    private void clearFinishedClip(PoseHandler handler) {
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getCurrentClip() != activeClip || (!handler.isPlaying() && !handler.isBlendOutActive())) {
            activeClip = null;
        }
    }

    /**
     * Clears counters, edge state, the queued flag and ownership without touching the handler.
     */
    private void resetTracking() {
        this.wetTicks = 0;
        this.wasTouchingWater = false;
        this.pendingDryOut = false;
        this.activeClip = null;
    }
}
