/*
 * Tracks, once per client tick, whether the item in use while the use key is held has a use
 * animation that maps to eating or drinking, and plays a matching pose clip on
 * PunchyAnimationManager.POSE_HANDLER while that lasts. The clip comes from config entries in a
 * fixed priority order: either a three-part start/loop/end (v2) set or a single clip, with the
 * built-in use_eat or use_drink clips as the last fallback. When use stops, the machine either
 * lets the clip play out (the finishing state) or cuts it off, depending on whether the use
 * completed or the stack moved to the other hand. Static volatile fields publish equip blocking,
 * use suppression and a per-arm render stack for other classes to read. Every clip change is sent
 * through AnimationIntentCoordinator as a SUSTAINED_USE request.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * One instance holds the per-tick consume state, and tick must be called on it every client tick.
 * The static fields are shared by all instances and are read through the public static getters.
 */
public class ConsumeStateMachine {
    /**
     * In the START phase the loop handoff is requested once the start clip is within this many
     * seconds of its end. For a 1.0 s start clip, that means once the current time reaches 0.75.
     */
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;

    /**
     * True after a tick that was consuming, so the tick after use stops can detect that edge and
     * choose how to stop.
     */
    private boolean wasConsuming = false;
    /**
     * While true, the clip is playing out after use stopped; tick returns early with equip blocked
     * until the clip is gone.
     */
    private boolean finishingConsume = false;
    /**
     * Set only when the consume completed; the forced render stack is then dropped on the clip's
     * last frame, and swappedOnLastFrame makes that happen just once.
     */
    private boolean swapOnLastFramePending = false;
    private boolean swappedOnLastFrame = false;
    private AnimationClip activeClip = null;
    private class_1268 activeHand = null;
    /**
     * Taken from the entry config; when true, stopping uses a zero blend-out duration.
     */
    private boolean skipBlendOut = false;
    /**
     * Current v2 phase; NONE means no three-part sequence is running.
     */
    private ConsumeV2Phase consumeV2Phase = ConsumeV2Phase.NONE;
    private AnimationClip consumeV2StartClip;
    private AnimationClip consumeV2LoopClip;
    private AnimationClip consumeV2EndClip;
    private PunchyTuningConfig.CustomAnimationEntry consumeV2Entry;
    /**
     * Stack from the previous v2 tick, compared each tick to decide whether the v2 sequence must
     * restart.
     */
    private net.minecraft.class_1799 lastConsumeV2Stack = net.minecraft.class_1799.field_8037;

    /**
     * Static volatile because other classes read these through the getters; only this class writes
     * them.
     */
    private static volatile boolean equipBlockedByConsumeAnimation = false;
    private static volatile boolean suppressUseAfterConsume = false;
    /**
     * Arm and stack that renderers are told to draw instead of the live hand contents while a
     * consume clip owns that arm.
     */
    private static volatile class_1306 forcedRenderArm = null;
    private static volatile net.minecraft.class_1799 forcedRenderStack = net.minecraft.class_1799.field_8037;

    /**
     * Runs in a strict order: release of the use key, then the finishing state, then a hand swap,
     * an equip abort, active consuming, and finally the edge where consuming stopped. Several
     * branches return early, so later steps are skipped on those ticks.
     */
    public void tick(class_310 client) {
        // Without a client or a field_1724 value, only the published static state is cleared;
        // instance fields stay as they were.
        if (client == null || client.field_1724 == null) {
            equipBlockedByConsumeAnimation = false;
            clearForcedRenderStack();
            return;
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // Use suppression lasts until the use key is up, so a press that just finished a consume
        // keeps other use handling off while it is held.
        if (!useDown) {
            suppressUseAfterConsume = false;
        }

        boolean usingItem = client.field_1724.method_6115();
        net.minecraft.class_1799 usingStack = client.field_1724.method_6030();
        // Consuming needs all three conditions: an item in use, the use key held and a stack that
        // passes isConsumeStack.
        boolean consuming = usingItem && useDown && isConsumeStack(usingStack);

        if (finishingConsume) {
            // Use restarted while the old clip is still finishing. Clearing activeClip makes the
            // stillFinishing test below fail, so this same tick falls through, resets and starts
            // the new consume.
            if (consuming) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                activeClip = null;
                skipBlendOut = false;
                resetConsumeV2();
                PunchyAnimationManager.clearSourceHand();
            }
            // The stack in the active hand no longer matches the render copy, and no last-frame
            // swap is pending, so finishing ends early and equip is unblocked.
            if (shouldReleaseFinishingForEquip(client)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                activeClip = null;
                skipBlendOut = false;
                resetConsumeV2();
                PunchyAnimationManager.clearSourceHand();
                clearForcedRenderStack();
                equipBlockedByConsumeAnimation = false;
            }
            // Cleared on every finishing tick, so use actions recorded during play-out are
            // dropped.
            UseActionTracker.clear();
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            // Finishing lasts only while the handler still reports our clip as current and is
            // playing or blending out; any other clip taking over ends it.
            boolean stillFinishing = current != null
                    && activeClip != null
                    && current == activeClip
                    && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
            if (stillFinishing) {
                if (swapOnLastFramePending && !swappedOnLastFrame) {
                    float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
                    float length = activeClip.getLength();
                    // Treated as the last frame when the time is within 1e-4 s of the length, or
                    // when the clip has no length. For a 1.2 s clip, a time of 1.1999 qualifies.
                    if (length <= 0.0f || time >= length - 1.0e-4f) {
                        clearForcedRenderStack();
                        // Drops the forced stack so the real hand contents render from the last
                        // frame onward, then asks the equip machine to resync.
                        HandEquipStateMachine.requestRenderedSync();
                        swappedOnLastFrame = true;
                    }
                }
                equipBlockedByConsumeAnimation = true;
                return;
            }
            // The clip is gone. Suppression is set so use stays blocked until the key is released,
            // which the check near the top of the next tick handles.
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeClip = null;
            activeHand = null;
            skipBlendOut = false;
            resetConsumeV2();
            PunchyAnimationManager.clearSourceHand();
            clearForcedRenderStack();
            suppressUseAfterConsume = true;
        }

        // Hand of the current use; a null value falls back to field_5808.
        class_1268 consumeHand = client.field_1724.method_6058();
        if (consumeHand == null) {
            consumeHand = class_1268.field_5808;
        }
        // Same continuous use but in a different hand: the old consume is torn down and this tick
        // ends. The next tick sees wasConsuming false and starts fresh.
        if (consuming && wasConsuming && activeHand != null && consumeHand != activeHand) {
            interruptConsumeForHandSwap(client, consumeHand);
            return;
        }

        // If the equip machine refuses to abort, this tick does nothing; the consume is tried
        // again on the next tick while use continues.
        if (consuming && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, consumeHand)) {
                return;
            }
        }
        if (consuming) {
            UseActionTracker.clear();
            suppressUseAfterConsume = true;
            equipBlockedByConsumeAnimation = true;
            class_1268 hand = consumeHand;

            // Blacklisted hand: any clip this machine started is stopped, and all blocking and
            // render state is released, so no pose plays for it.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasConsuming) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                    PunchyAnimationManager.clearSourceHand();
                }
                wasConsuming = false;
                finishingConsume = false;
                activeClip = null;
                activeHand = null;
                equipBlockedByConsumeAnimation = false;
                resetConsumeV2();
                clearForcedRenderStack();
                return;
            }

            ConsumeSelection selection = resolveConsumeClip(usingStack);
            if (selection.isV2()) {
                tickConsumeV2(client, hand, usingStack, selection);
            } else {
                AnimationClip clip = selection.clip;
                // A single clip is replayed when consuming just began, when a different clip was
                // chosen, or when the handler is no longer playing.
                if (clip != null && (!wasConsuming || activeClip != clip || !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                    playConsume(client, hand, usingStack, clip, selection.entry);
                }
                // A single-clip selection ends any v2 sequence left from an earlier selection.
                if (consumeV2Phase != ConsumeV2Phase.NONE) {
                    resetConsumeV2();
                }
            }
            wasConsuming = true;
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeHand = hand;
            return;
        }

        // First tick after consuming stopped. Completed means the item use ended while the key is
        // still held and the stack did not move to the other hand.
        if (wasConsuming) {
            boolean functionalSwapDuringConsume = isFunctionalSwapDuringConsume(client);
            boolean consumeCompleted = !usingItem && useDown && !functionalSwapDuringConsume;
            // A v2 sequence always plays its end clip. The last-frame swap is armed only if the
            // use completed, so a cancelled use lets the equip release path apply.
            if (consumeV2Phase != ConsumeV2Phase.NONE && consumeV2EndClip != null) {
                transitionToConsumeV2End(activeHand);
                finishingConsume = true;
                swapOnLastFramePending = consumeCompleted;
                swappedOnLastFrame = false;
                equipBlockedByConsumeAnimation = true;
                suppressUseAfterConsume = true;
            } else if (consumeCompleted) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (skipBlendOut) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                }
                PunchyAnimationManager.POSE_HANDLER.releaseHold();
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                finishingConsume = true;
                swapOnLastFramePending = true;
                swappedOnLastFrame = false;
                equipBlockedByConsumeAnimation = true;
                suppressUseAfterConsume = true;
            } else {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (skipBlendOut) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                equipBlockedByConsumeAnimation = false;
                resetConsumeV2();
                clearForcedRenderStack();
                // The stack moved hands mid-use, so any offhand transition is cancelled and a
                // render sync is requested to show the new layout.
                if (functionalSwapDuringConsume) {
                    HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.field_1724);
                    HandEquipStateMachine.requestRenderedSync();
                }
            }
        }

        // Reached whenever this tick is not consuming. Flags are kept only if a finishing clip
        // still needs them.
        wasConsuming = false;
        if (!finishingConsume) {
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            equipBlockedByConsumeAnimation = false;
            resetConsumeV2();
            clearForcedRenderStack();
        }
    }

    /**
     * True while a consume clip is starting, playing or finishing; cleared on stop, on a
     * blacklisted hand and when no client is present.
     */
    public static boolean isEquipBlockedByConsumeAnimation() {
        return equipBlockedByConsumeAnimation;
    }

    public static boolean isUseSuppressedAfterConsume() {
        return suppressUseAfterConsume;
    }

    /**
     * Returns the stored stack only for the arm it was recorded for; a null or other arm, or an
     * empty stored stack, returns field_8037.
     */
    public static net.minecraft.class_1799 getForcedRenderStack(class_1306 arm) {
        if (arm == null) {
            return net.minecraft.class_1799.field_8037;
        }
        if (forcedRenderArm != arm) {
            return net.minecraft.class_1799.field_8037;
        }
        if (forcedRenderStack == null || forcedRenderStack.method_7960()) {
            return net.minecraft.class_1799.field_8037;
        }
        return forcedRenderStack;
    }

    /**
     * Maps the stored stack's use animation to the same type names used for clip lookup, and
     * returns null when the arm doesn't match or the stack is empty or of another kind.
     */
    public static String getForcedConsumeTypeForArm(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        if (forcedRenderArm != arm) {
            return null;
        }
        if (forcedRenderStack == null || forcedRenderStack.method_7960()) {
            return null;
        }
        net.minecraft.class_1839 useAnim = forcedRenderStack.method_7976();
        if (useAnim == net.minecraft.class_1839.field_8946) {
            return "useDrink";
        }
        if (useAnim == net.minecraft.class_1839.field_8950) {
            return "useEat";
        }
        return null;
    }

    /**
     * Records the arm and the method_7972 result of the stack. An empty or null stack, or a
     * missing client, hand or field_1724, leaves the previous values untouched.
     */
    private void updateForcedRenderStack(class_1268 hand, net.minecraft.class_1799 sourceStack) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || hand == null) {
            return;
        }
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        net.minecraft.class_1799 stack = sourceStack;
        if (stack == null || stack.method_7960()) {
            return;
        }
        forcedRenderArm = arm;
        forcedRenderStack = stack.method_7972();
    }

    private static void clearForcedRenderStack() {
        forcedRenderArm = null;
        forcedRenderStack = net.minecraft.class_1799.field_8037;
    }

    /**
     * Blend-in is skipped when the idle-pose skip is on, when there is no entry, or when the entry
     * asks for it. activeClip and skipBlendOut are assigned inside the callback, so they change
     * only if and when the coordinator runs it.
     */
    private void playConsume(class_310 client, class_1268 hand, net.minecraft.class_1799 sourceStack, AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose() || entry == null || CustomAnimationResolver.shouldSkipBlendIn(entry);
        boolean skipOut = CustomAnimationResolver.shouldSkipBlendOut(entry);

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            updateForcedRenderStack(hand, sourceStack);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            // The clip's own hold-on-last-frame flag is passed on, so requestStopAfterCurrent
            // needs the releaseHold call later to let it end.
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, clip.isHoldOnLastFrame());
            activeClip = clip;
            skipBlendOut = skipOut;
        });
    }

    /**
     * Drives the v2 sequence. Selections missing any of start, loop or end are rejected and reset
     * any running sequence.
     */
    private void tickConsumeV2(class_310 client, class_1268 hand, net.minecraft.class_1799 stack, ConsumeSelection selection) {
        if (!selection.isV2Valid()) {
            resetConsumeV2();
            return;
        }

        // Restarts from the start clip on the first v2 tick, when the config entry changes, or
        // when the used stack differs by method_31577 from last tick's copy.
        boolean needsRestart = consumeV2Phase == ConsumeV2Phase.NONE
                || consumeV2Entry != selection.entry
                || hasConsumeStackChanged(lastConsumeV2Stack, stack);
        if (needsRestart) {
            consumeV2Entry = selection.entry;
            consumeV2StartClip = selection.start;
            consumeV2LoopClip = selection.loop;
            consumeV2EndClip = selection.end;
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
            startConsumeV2(client, hand, stack, consumeV2StartClip, selection.entry);
            lastConsumeV2Stack = copyStack(stack);
            return;
        }

        skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
        // Reads handler state for the clips held in this instance.
        PoseHandlerWrapper handler = new PoseHandlerWrapper();

        switch (consumeV2Phase) {
            case START -> {
                // Also true if the start clip is no longer playing, so the loop is requested even
                // if the start ended early or was replaced.
                if (handler.isNearClipEnd(consumeV2StartClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                    transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry, true);
                }
            }
            case LOOP -> {
                // If the loop clip isn't the playing clip, it is restarted with a plain play;
                // otherwise the looping flag is reasserted each tick.
                if (!handler.isPlaying(consumeV2LoopClip)) {
                    transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry, false);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                }
            }
            case END -> {
                // The end clip is running while use is held again: the sequence resets only after
                // the handler no longer reports the end clip as current.
                if (!handler.isPlaying(consumeV2EndClip) && !handler.isCurrentOrBlending(consumeV2EndClip)) {
                    resetConsumeV2();
                }
            }
            default -> {
            }
        }
        // Stored after every non-restart tick, so the change check always compares against the
        // previous tick.
        lastConsumeV2Stack = copyStack(stack);
    }

    /**
     * Plays the start clip without looping or hold. The phase becomes START only inside the
     * callback, so a rejected request leaves the phase at NONE and the next tick retries the
     * restart.
     */
    private void startConsumeV2(class_310 client, class_1268 hand, net.minecraft.class_1799 sourceStack, AnimationClip startClip, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || startClip == null) {
            return;
        }
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(startClip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose() || entry == null || CustomAnimationResolver.shouldSkipBlendIn(entry);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            updateForcedRenderStack(hand, sourceStack);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn, false);
            activeClip = startClip;
            consumeV2Phase = ConsumeV2Phase.START;
        });
    }

    /**
     * With exactStartHandoff, the handler is first asked to switch to the loop at the current
     * tick, using 0.05 and ANIMATION_SPEED. If it can't and something still plays, the phase stays
     * START and the next tick asks again. If it can't and nothing plays, the loop is started with
     * a plain looping play.
     */
    private void transitionToConsumeV2Loop(
            class_310 client,
            class_1268 hand,
            AnimationClip loopClip,
            PunchyTuningConfig.CustomAnimationEntry entry,
            boolean exactStartHandoff
    ) {
        if (client == null || loopClip == null) {
            return;
        }
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            if (exactStartHandoff) {
                boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
                        loopClip,
                        speedMultiplier,
                        0.05f,
                        PunchyAnimationManager.ANIMATION_SPEED
                );
                // Let the start clip keep playing until the handoff succeeds
                if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
                    return;
                }
                if (handedOff) {
                    activeClip = loopClip;
                    consumeV2Phase = ConsumeV2Phase.LOOP;
                    return;
                }
            }
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, true, false);
            activeClip = loopClip;
            consumeV2Phase = ConsumeV2Phase.LOOP;
        });
    }

    /**
     * A null hand becomes field_5808. With no client, the arm and source hand are left as they
     * were and only the clip is played.
     */
    private void transitionToConsumeV2End(class_1268 hand) {
        if (consumeV2EndClip == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_1268 targetHand = hand == null ? class_1268.field_5808 : hand;
        class_1306 arm = client == null ? null : PunchyAnimationManager.getUseArm(client, targetHand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(consumeV2EndClip);
        // The end clip is captured in a local, so the callback still plays it if resetConsumeV2
        // clears the field first.
        AnimationClip endClip = consumeV2EndClip;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            if (client != null) {
                PunchyAnimationManager.setSourceHand(client, targetHand);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            }
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            // The end clip cuts in with no blend-in, following straight on from the start or loop
            // pose.
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
            PunchyAnimationManager.POSE_HANDLER.play(endClip, speedMultiplier, true, false);
            activeClip = endClip;
            consumeV2Phase = ConsumeV2Phase.END;
        });
    }

    /**
     * Null counts as empty on both sides; difference is judged by method_31577.
     */
    private boolean hasConsumeStackChanged(net.minecraft.class_1799 previous, net.minecraft.class_1799 current) {
        net.minecraft.class_1799 prev = previous == null ? net.minecraft.class_1799.field_8037 : previous;
        net.minecraft.class_1799 now = current == null ? net.minecraft.class_1799.field_8037 : current;
        return !net.minecraft.class_1799.method_31577(prev, now);
    }

    /**
     * Null and empty stacks both become field_8037, so stored copies are never null.
     */
    private net.minecraft.class_1799 copyStack(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return net.minecraft.class_1799.field_8037;
        }
        return stack.method_7972();
    }

    /**
     * Clears only the v2 fields; activeClip, skipBlendOut and the static state are left for the
     * caller to handle.
     */
    private void resetConsumeV2() {
        consumeV2Phase = ConsumeV2Phase.NONE;
        consumeV2StartClip = null;
        consumeV2LoopClip = null;
        consumeV2EndClip = null;
        consumeV2Entry = null;
        lastConsumeV2Stack = net.minecraft.class_1799.field_8037;
    }

    /**
     * The seven excluded items are rejected first, even if their use animation matches. Otherwise
     * only the two use animations mapped to useEat and useDrink count.
     */
    public static boolean isConsumeStack(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (isThrowableDrinkLikeStack(stack)) {
            return false;
        }
        net.minecraft.class_1839 useAnim = stack.method_7976();
        return useAnim == net.minecraft.class_1839.field_8950 || useAnim == net.minecraft.class_1839.field_8946;
    }

    private static boolean isThrowableDrinkLikeStack(net.minecraft.class_1799 stack) {
        return stack.method_31574(net.minecraft.class_1802.field_8436)
                || stack.method_31574(net.minecraft.class_1802.field_8150)
                || stack.method_31574(net.minecraft.class_1802.field_8287)
                || stack.method_31574(net.minecraft.class_1802.field_8543)
                || stack.method_31574(net.minecraft.class_1802.field_8803)
                || stack.method_31574(net.minecraft.class_1802.field_8634)
                || stack.method_31574(net.minecraft.class_1802.field_8449);
    }

    /**
     * Priority order: explicit v2, explicit single, merged single, merged v2, then the built-in
     * clip. Here merged means entries found with includeDefaults true. A stack with only default
     * entries for both styles therefore gets the single clip.
     */
    private ConsumeSelection resolveConsumeClip(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return ConsumeSelection.single(null, null);
        }
        net.minecraft.class_1839 useAnim = stack.method_7976();
        class_310 client = class_310.method_1551();
        // The hand is read again from the client, with the same field_5808 fallback as tick.
        class_1268 hand = client == null || client.field_1724 == null ? class_1268.field_5808 : client.field_1724.method_6058();
        if (hand == null) {
            hand = class_1268.field_5808;
        }

        PunchyTuningConfig.CustomAnimationEntry v2EntryExplicit = findConsumeV2Entry(stack, useAnim, false);
        if (v2EntryExplicit != null) {
            ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryExplicit);
            // A v2 entry is used only if all three clips resolve; otherwise the search continues
            // with single-clip entries.
            if (v2Selection.isV2Valid()) {
                return v2Selection;
            }
        }

        PunchyTuningConfig.CustomAnimationEntry entryExplicit = findConsumeLegacyEntry(stack, useAnim, false);
        if (entryExplicit != null) {
            // Any use animation other than field_8950 is treated as drinking here, which fits
            // because only the two consume animations reach this point.
            String targetType = useAnim == net.minecraft.class_1839.field_8950 ? "useEat" : "useDrink";
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, targetType, entryExplicit, client, hand);
            if (lookup.clip() != null) {
                return ConsumeSelection.single(lookup.clip(), entryExplicit);
            }
        }

        PunchyTuningConfig.CustomAnimationEntry entryMerged = findConsumeLegacyEntry(stack, useAnim, true);
        if (entryMerged != null) {
            String targetType = useAnim == net.minecraft.class_1839.field_8950 ? "useEat" : "useDrink";
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, targetType, entryMerged, client, hand);
            if (lookup.clip() != null) {
                return ConsumeSelection.single(lookup.clip(), entryMerged);
            }
        }

        PunchyTuningConfig.CustomAnimationEntry v2EntryMerged = findConsumeV2Entry(stack, useAnim, true);
        if (v2EntryMerged != null) {
            ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryMerged);
            if (v2Selection.isV2Valid()) {
                return v2Selection;
            }
        }

        // No config entry produced a clip, so the handed built-in clip is used; it may still be
        // null, in which case tick plays nothing.
        if (useAnim == net.minecraft.class_1839.field_8950) {
            return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_eat", client, hand), null);
        }
        if (useAnim == net.minecraft.class_1839.field_8946) {
            return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_drink", client, hand), null);
        }
        return ConsumeSelection.single(null, null);
    }

    /**
     * Entry names are tried in order and the first non-null match wins; useitem_v2 is checked for
     * both eating and drinking.
     */
    private PunchyTuningConfig.CustomAnimationEntry findConsumeV2Entry(
            net.minecraft.class_1799 stack,
            net.minecraft.class_1839 useAnim,
            boolean includeDefaults
    ) {
        if (useAnim == net.minecraft.class_1839.field_8950) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "eating", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "eating_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "useeat_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_eat_v2", includeDefaults);
            }
            return entry;
        }
        if (useAnim == net.minecraft.class_1839.field_8946) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "drinking", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "drinking_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "usedrink_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_drink_v2", includeDefaults);
            }
            return entry;
        }
        return null;
    }

    /**
     * Tries the camelCase type name first, then the snake_case form.
     */
    private PunchyTuningConfig.CustomAnimationEntry findConsumeLegacyEntry(
            net.minecraft.class_1799 stack,
            net.minecraft.class_1839 useAnim,
            boolean includeDefaults
    ) {
        if (useAnim == net.minecraft.class_1839.field_8950) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useEat", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_eat", includeDefaults);
            }
            return entry;
        }
        if (useAnim == net.minecraft.class_1839.field_8946) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useDrink", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_drink", includeDefaults);
            }
            return entry;
        }
        return null;
    }

    /**
     * False during the finishing state, because wasConsuming is already cleared then.
     */
    public boolean isActive() {
        return wasConsuming && activeClip != null;
    }

    /**
     * Applies only while finishing with no swap pending, meaning a cancelled v2 play-out. It
     * compares the active hand against the stored render copy, and an empty copy never releases.
     */
    private boolean shouldReleaseFinishingForEquip(class_310 client) {
        if (!finishingConsume || swapOnLastFramePending || client == null || client.field_1724 == null || activeHand == null) {
            return false;
        }
        net.minecraft.class_1799 reference = forcedRenderStack == null ? net.minecraft.class_1799.field_8037 : forcedRenderStack;
        if (reference.method_7960()) {
            return false;
        }
        net.minecraft.class_1799 current = client.field_1724.method_5998(activeHand);
        net.minecraft.class_1799 now = current == null ? net.minecraft.class_1799.field_8037 : current;
        return !net.minecraft.class_1799.method_31577(reference, now);
    }

    /**
     * Unlike the other stop paths, this also lifts use suppression, so the use in the new hand can
     * proceed on the next tick. A switch to field_5810 additionally starts a pickup equip cycle
     * for that hand.
     */
    private void interruptConsumeForHandSwap(class_310 client, class_1268 newHand) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
        wasConsuming = false;
        finishingConsume = false;
        swapOnLastFramePending = false;
        swappedOnLastFrame = false;
        activeClip = null;
        activeHand = null;
        skipBlendOut = false;
        suppressUseAfterConsume = false;
        equipBlockedByConsumeAnimation = false;
        resetConsumeV2();
        clearForcedRenderStack();
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.field_1724);
        HandEquipStateMachine.requestRenderedSync();

        if (newHand == class_1268.field_5810) {
            HandEquipStateMachine.triggerPickupEquipCycle(client, class_1268.field_5810);
        }
    }

    // True when the consumed stack left the active hand and now sits in the opposite hand
    private boolean isFunctionalSwapDuringConsume(class_310 client) {
        if (client == null || client.field_1724 == null || activeHand == null) {
            return false;
        }
        // Without a stored render stack there is nothing to compare, so no swap is reported.
        net.minecraft.class_1799 reference = forcedRenderStack == null ? net.minecraft.class_1799.field_8037 : forcedRenderStack;
        if (reference.method_7960()) {
            return false;
        }
        net.minecraft.class_1799 activeNow = client.field_1724.method_5998(activeHand);
        // Any hand other than field_5808 maps to field_5808.
        class_1268 oppositeHand = activeHand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
        net.minecraft.class_1799 oppositeNow = client.field_1724.method_5998(oppositeHand);

        // Both tests are needed: a stack that merely changed in the active hand, with no match in
        // the other hand, is not a swap.
        return !net.minecraft.class_1799.method_31577(reference, activeNow) && net.minecraft.class_1799.method_31577(reference, oppositeNow);
    }

    /**
     * Stateless helpers that check the shared POSE_HANDLER against a given clip.
     */
    private static final class PoseHandlerWrapper {
        private boolean isPlaying(AnimationClip clip) {
            return clip != null
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * Returns true when the clip isn't playing. For length 1.0 and lead 0.25 the threshold is
         * 0.75; for length 0.1 it is max(0, -0.15) = 0, so it is true at once.
         */
        private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
            if (!isPlaying(clip)) {
                return true;
            }
            float length = clip.getLength();
            return length <= 0.0f || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0f, length - leadSeconds);
        }

        /**
         * True whenever the handler still reports this clip as current, even if it is not playing.
         */
        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }
    }

    private enum ConsumeV2Phase {
        NONE,
        START,
        LOOP,
        END
    }

    /**
     * Single selections fill only clip; v2 selections repeat start in clip so callers reading clip
     * still see a clip.
     */
    private record ConsumeSelection(
            AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry,
            AnimationClip start,
            AnimationClip loop,
            AnimationClip end
    ) {
        private static ConsumeSelection single(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
            return new ConsumeSelection(clip, entry, null, null, null);
        }

        private static ConsumeSelection v2(
                AnimationClip start,
                AnimationClip loop,
                AnimationClip end,
                PunchyTuningConfig.CustomAnimationEntry entry
        ) {
            return new ConsumeSelection(start, entry, start, loop, end);
        }

        /**
         * isV2 sends any selection with a stage clip to tickConsumeV2, where isV2Valid rejects
         * partial sets.
         */
        private boolean isV2() {
            return start != null || loop != null || end != null;
        }

        private boolean isV2Valid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * The preferred mix option from config is looked up once and applied to all three stage
     * lookups.
     */
    private ConsumeSelection resolveConsumeV2Selection(
            class_310 client,
            class_1268 hand,
            net.minecraft.class_1799 stack,
            PunchyTuningConfig.CustomAnimationEntry entry
    ) {
        if (client == null || entry == null) {
            return ConsumeSelection.single(null, null);
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, hand, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, hand, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, hand, preferredOption);
        return ConsumeSelection.v2(start, loop, end, entry);
    }

    /**
     * Null or blank stage names give null without a lookup, which makes the selection fail
     * isV2Valid.
     */
    private AnimationClip resolveNamedClip(String name, class_310 client, class_1268 hand, String preferredOption) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOption);
    }
}
