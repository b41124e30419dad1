/*
 * Drives trident animations from per-tick sampling: tick() checks whether the player is using an
 * item of type class_1835 with the use key held, starts a use clip through playUse, and on release
 * either plays a throw clip through playThrow or blends the use clip out. After a loyalty throw,
 * tracking fields survive across ticks so monitorLoyaltyReturn can see the throwing hand go empty
 * and then hold a class_1835 item again, which starts a pickup equip cycle;
 * shouldCancelLoyaltyThrowOnEquipSwap ends that wait early. Playback goes through
 * AnimationIntentCoordinator.request, and activeClip and the loyalty fields change only inside the
 * callbacks given to it. A static tick stamp, shared by all instances, backs
 * isRecentActionBlockingEquip.
 */
package punchy.client.state;

import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Trident animation state machine for both hands with dual-handed gating.
 *
 * States:
 * - Use: While using trident
 * - Throw: When trident is released after charging
 *
 * Dual-handed behavior:
 * - Uses AnimationIntentCoordinator for animation ownership
 * - If dual-handed, no arm filtering is applied (both arms animate)
 * - If not dual-handed, uses PunchyAnimationManager.getUseArm(client, hand) for
 *   the active arm
 * - When player switches hands mid-use, stops the old clip and plays the use
 *   animation for the new hand
 */
public class TridentStateMachine {
    /**
     * Value of usingTrident on the previous tick; a change from false to true starts a use clip,
     * and a change from true to false runs the release branch.
     */
    private boolean wasUsing;
    /**
     * Hand passed to the last playUse call; the release branch uses it to choose the throw hand
     * and to decide whether the slot check applies.
     */
    private net.minecraft.class_1268 lastHand = net.minecraft.class_1268.field_5808;
    /**
     * Set only when the coordinator runs the use callback, so while it is null tick() asks for the
     * use clip again on every using tick.
     */
    private AnimationClip activeClip;
    private boolean lastWasRiptide;
    private boolean lastWasLoyalty;
    /**
     * Charge length computed on each using tick; at release it is compared with
     * THROW_MIN_CHARGE_TICKS.
     */
    private int lastUseTicks;
    /**
     * Hand from the previous tick, or null when not using; a different non-null value means the
     * hand changed during use.
     */
    private net.minecraft.class_1268 lastUsedHand;
    private String lastPreferredOption;
    /**
     * Slot value captured when charging starts; -1 turns off the slot check at release.
     */
    private int chargedHotbarSlot = -1;

    // Loyalty-return tracking: after a loyalty throw, wait for the returned trident.
    private boolean waitingLoyaltyReturn;
    /**
     * First phase of the loyalty wait: becomes true once the throwing hand is seen empty, and only
     * after that can a returned trident be detected.
     */
    private boolean loyaltyHandBecameEmpty;
    /**
     * Player tick of the throw; -1 turns off the 200-tick timeout in monitorLoyaltyReturn.
     */
    private int loyaltyThrowStartTick = -1;
    private int loyaltyThrowStartHotbarSlot = -1;
    private net.minecraft.class_1268 loyaltyReturnHand = net.minecraft.class_1268.field_5808;

    /**
     * A release with lastUseTicks below 10 stops the use clip instead of throwing.
     */
    private static final int THROW_MIN_CHARGE_TICKS = 10;
    /**
     * Static, so the stamp is shared by every instance and read by isRecentActionBlockingEquip; -1
     * means no recent action.
     */
    private static int lastRecentActionPlayerTick = -1;
    /**
     * The window is inclusive: a stamp at tick 100 blocks through tick 112.
     */
    private static final int RECENT_ACTION_BLOCK_TICKS = 12;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        net.minecraft.class_1799 stack = client.field_1724.method_6030();
        boolean isTrident = stack.method_7909() instanceof net.minecraft.class_1835;
        boolean usingKey = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // All three conditions must hold, so a player still in use state with the key up counts as
        // not using, and the release branch runs.
        boolean usingTrident = client.field_1724.method_6115() && isTrident && usingKey;
        net.minecraft.class_1268 activeUsingHand = client.field_1724.method_6058();

        // If the using hand is blacklisted, do not play use animations
        if (usingTrident && PunchyAnimationManager.isHandBlacklisted(client, activeUsingHand)) {
            // Clears the clip only if a use was running, and forces wasUsing to false so the next
            // tick cannot treat this as a release and throw.
            if (wasUsing) {
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // Don't start trident use animation while an equip cycle is in progress, unless it can be aborted
        if (usingTrident && HandEquipStateMachine.isEquipInProgress()) {
            // If the equip cycle cannot be aborted, returning here leaves wasUsing and
            // lastUsedHand unchanged and skips loyalty monitoring for this tick.
            if (!HandEquipStateMachine.abortEquipForAction(client, activeUsingHand)) {
                return;
            }
        }

        if (usingTrident) {
            lastRecentActionPlayerTick = client.field_1724.field_6012;
            // Elapsed charge ticks: for example, if method_7935 gives 100 and method_6014 gives
            // 90, then 100 - 91 = 9, one short of a throw.
            lastUseTicks = stack.method_7935(client.field_1724) - (client.field_1724.method_6014() + 1);
            lastPreferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);

            // Any failure during the enchantment lookup clears both flags, so playThrow falls back
            // to the plain throw clip; with no world the flags keep the values from an earlier
            // tick.
            try {
                net.minecraft.class_1937 world = client.field_1687;
                if (world != null) {
                    var registry = world.method_30349().method_46762(net.minecraft.class_7924.field_41265);
                    net.minecraft.class_6880<net.minecraft.class_1887> riptide = registry
                            .method_46747(net.minecraft.class_1893.field_9104);
                    net.minecraft.class_6880<net.minecraft.class_1887> loyalty = registry
                            .method_46747(net.minecraft.class_1893.field_9120);
                    lastWasRiptide = net.minecraft.class_1890.method_8225(riptide, stack) > 0;
                    lastWasLoyalty = net.minecraft.class_1890.method_8225(loyalty, stack) > 0;
                }
            } catch (Throwable ignored) {
                lastWasRiptide = false;
                lastWasLoyalty = false;
            }

            // The hand changed while using: the old clip is blended out and activeClip cleared, so
            // the restart condition below plays the use clip for the new hand on this same tick.
            if (wasUsing && lastUsedHand != null && lastUsedHand != activeUsingHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();

                // Hand switched mid-use — resync the rendered hand state
                HandEquipStateMachine.requestRenderedSync();
            }

            // Record hotbar slot when charging starts for main hand
            if (!wasUsing || lastUsedHand != activeUsingHand) {
                // Only hand field_5808 records a slot; for the other hand -1 means the release is
                // never blocked by a slot change.
                chargedHotbarSlot = (activeUsingHand == net.minecraft.class_1268.field_5808)
                        ? client.field_1724.method_31548().field_7545
                        : -1;
            }

            // Continue or start using animation
            if (!wasUsing || lastUsedHand != activeUsingHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                // Restarts on a new use, on a hand switch, when the pose handler has stopped, or
                // when an earlier request left activeClip null.
                lastHand = client.field_1724.method_6058();
                playUse(client, lastHand);
            }
        } else if (wasUsing) {
            // Uses the values from the last using tick, because nothing in this branch samples the
            // stack or charge again.
            boolean fullyCharged = lastUseTicks >= THROW_MIN_CHARGE_TICKS;
            boolean keyReleased = !usingKey;
            boolean slotMatchesCharge = true;
            if (lastHand == net.minecraft.class_1268.field_5808 && chargedHotbarSlot >= 0) {
                slotMatchesCharge = client.field_1724.method_31548().field_7545 == chargedHotbarSlot;
            }
            // True exactly when the slot check applies and fails, which makes it the negation of
            // slotMatchesCharge in that case.
            boolean selectionShiftedInMainHand = lastHand == net.minecraft.class_1268.field_5808
                    && chargedHotbarSlot >= 0
                    && client.field_1724.method_31548().field_7545 != chargedHotbarSlot;

            // For example, lastUseTicks of 12, key up and the same slot gives a throw; a player
            // leaving use state while the key is still held takes the stop path.
            if (keyReleased && slotMatchesCharge && fullyCharged) {
                playThrow(client, lastHand);
                lastRecentActionPlayerTick = client.field_1724.field_6012;
            } else {
                // Use ended without a valid throw: stop the use animation
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                if (selectionShiftedInMainHand) {
                    // Clearing the stamp keeps isRecentActionBlockingEquip from holding back the
                    // equip cycle that is triggered next.
                    lastRecentActionPlayerTick = -1;
                    // Hotbar slot changed mid-charge: play an equip cycle right away
                    HandEquipStateMachine.triggerImmediateEquipCycle(client, lastHand);
                }
            }
            // Resets per-use state on every release, whether or not a throw played.
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUseTicks = 0;
            lastUsedHand = null;
            lastPreferredOption = null;
            chargedHotbarSlot = -1;
            // waitingLoyaltyReturn is deliberately NOT reset here
        }

        // Runs on every tick that gets past the early returns, whether or not a trident is in use.
        if (waitingLoyaltyReturn) {
            if (shouldCancelLoyaltyThrowOnEquipSwap(client)) {
                cancelLoyaltyThrowForEquipSwap();
            }
            monitorLoyaltyReturn(client);
        }

        // Updated last so the checks above compare this tick with the previous one.
        wasUsing = usingTrident;
        lastUsedHand = usingTrident ? activeUsingHand : null;
    }

    private void playUse(class_310 client, net.minecraft.class_1268 hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident", client, hand, lastPreferredOption);
        // With no clip, activeClip stays null, and tick() tries again on the next using tick.
        if (clip == null) {
            return;
        }

        // A null arm is passed when dual-handed, so no single arm is selected.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        net.minecraft.class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        // Loops unless the clip holds its last frame, in which case it plays once and stays there.
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            CustomAnimationResolver.playConfiguredClip(clip, null, speedMultiplier, true, hold);
            activeClip = clip;
        });
    }

    private void playThrow(class_310 client, net.minecraft.class_1268 hand) {
        // Riptide wins over loyalty; if the chosen variant does not resolve, the plain throw clip
        // is tried again, and with no clip at all nothing plays and no loyalty wait starts.
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand, lastPreferredOption);
        if (lastWasRiptide) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_riptide", client, hand, lastPreferredOption);
        } else if (lastWasLoyalty) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_loyalty", client, hand, lastPreferredOption);
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand, lastPreferredOption);
        }
        if (clip == null) {
            return;
        }
        AnimationClip requestedClip = clip;

        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        net.minecraft.class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Matches the clip choice above, so a trident with both enchantments never starts a
        // loyalty wait.
        boolean loyaltyThrow = lastWasLoyalty && !lastWasRiptide;
        // Tick and slot are read before the request, so the tracking stores values from the moment
        // of release.
        int playerTick = client.field_1724 != null ? client.field_1724.field_6012 : -1;
        int hotbarSlot = client.field_1724 != null ? client.field_1724.method_31548().field_7545 : -1;

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, null, speedMultiplier, true, false);
            // Any non-loyalty throw also ends a loyalty wait still running from an earlier throw;
            // loyaltyReturnHand keeps its old value in that case.
            if (loyaltyThrow) {
                waitingLoyaltyReturn = true;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = playerTick;
                loyaltyThrowStartHotbarSlot = hotbarSlot;
                loyaltyReturnHand = hand;
            } else {
                waitingLoyaltyReturn = false;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = -1;
                loyaltyThrowStartHotbarSlot = -1;
            }
        });
    }

    private void monitorLoyaltyReturn(class_310 client) {
        if (client == null || client.field_1724 == null) {
            clearLoyaltyReturnTracking();
            return;
        }
        // While the player is using an item, the wait is paused and the timeout is not checked.
        if (client.field_1724.method_6115()) {
            return;
        }
        int nowTick = client.field_1724.field_6012;
        // Gives up after more than 200 ticks: a throw at tick 1000 is dropped at tick 1201.
        if (loyaltyThrowStartTick >= 0 && nowTick - loyaltyThrowStartTick > 200) {
            clearLoyaltyReturnTracking();
            return;
        }
        // Loyalty return tracks the throwing hand directly.
        net.minecraft.class_1799 handStack = client.field_1724.method_5998(loyaltyReturnHand);
        boolean stackNowEmpty = handStack == null || handStack.method_7960();
        // Returns on the tick the hand first shows empty, so a return can be detected no earlier
        // than the following tick.
        if (!loyaltyHandBecameEmpty) {
            if (stackNowEmpty) {
                loyaltyHandBecameEmpty = true;
            }
            return;
        }
        // A different item in the hand keeps the wait going here;
        // shouldCancelLoyaltyThrowOnEquipSwap, called first in tick(), handles that case.
        if (stackNowEmpty || !(handStack.method_7909() instanceof net.minecraft.class_1835)) {
            return;
        }
        AnimationClip playing = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Only a throw clip is stopped, so any other clip already playing is left as it is.
        if (isThrowClip(playing)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }
        PunchyAnimationManager.clearSourceHand();
        activeClip = null;
        lastRecentActionPlayerTick = -1;
        // Trident returned to the hand: play the pickup equip cycle
        HandEquipStateMachine.triggerPickupEquipCycle(client, loyaltyReturnHand);
        clearLoyaltyReturnTracking();
    }

    private void clearLoyaltyReturnTracking() {
        waitingLoyaltyReturn = false;
        loyaltyHandBecameEmpty = false;
        loyaltyThrowStartTick = -1;
        loyaltyThrowStartHotbarSlot = -1;
    }

    private boolean shouldCancelLoyaltyThrowOnEquipSwap(class_310 client) {
        if (client == null || client.field_1724 == null || !waitingLoyaltyReturn) {
            return false;
        }
        net.minecraft.class_1799 handStack = client.field_1724.method_5998(loyaltyReturnHand);
        boolean stackNowEmpty = handStack == null || handStack.method_7960();
        // No cancel before the hand has emptied, because the trident may still be in the hand just
        // after the throw.
        if (!loyaltyHandBecameEmpty) {
            return false;
        }
        if (!stackNowEmpty && !(handStack.method_7909() instanceof net.minecraft.class_1835)) {
            return true;
        }
        // For hand field_5808, moving to another slot cancels: a throw from slot 2 followed by
        // selecting slot 5 returns true.
        if (loyaltyReturnHand == net.minecraft.class_1268.field_5808 && loyaltyThrowStartHotbarSlot >= 0) {
            int selectedNow = client.field_1724.method_31548().field_7545;
            return selectedNow != loyaltyThrowStartHotbarSlot;
        }
        return false;
    }

    private void cancelLoyaltyThrowForEquipSwap() {
        // Same cleanup as a detected return, but with no pickup equip cycle.
        AnimationClip playing = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isThrowClip(playing)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }
        PunchyAnimationManager.clearSourceHand();
        activeClip = null;
        lastRecentActionPlayerTick = -1;
        clearLoyaltyReturnTracking();
    }

    private static boolean isThrowClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide");
    }

    /**
     * Returns true if a trident use or throw happened within the last few player
     * ticks, so equip cycles should be held back.
     */
    public static boolean isRecentActionBlockingEquip(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        int tick = lastRecentActionPlayerTick;
        if (tick < 0) {
            return false;
        }
        int now = client.field_1724.field_6012;
        // A stamp later than the current field_6012 value never blocks; with a stamp of 100, tick
        // 112 blocks and 113 does not.
        return now >= tick && (now - tick) <= RECENT_ACTION_BLOCK_TICKS;
    }
}
