/*
 * Drives first-person pose animations for item use. tick() runs once per client tick: it reads the
 * use key, the player's current item use, and triggers queued in UseActionTracker, then plays or
 * stops a clip on PunchyAnimationManager.POSE_HANDLER. Clips are picked by resolveUseSelection,
 * which tries throwables, sword-blocking compat, fallback attack clips, configured interaction
 * entries, bone meal, per-item entries, fishing rods and tool-kind defaults, in that order. The
 * public static capture methods fill per-hand snapshots of throwable, dropped and bone meal
 * stacks, so a later tick can still pick the right clip after the live stack has changed. Instance
 * fields remember the playing clip and how it must stop, edge-detect the use key, and latch horn
 * and sword-blocking state across ticks.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_9362;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

/**
 * The static slots are shared by every instance and are written through the public static methods.
 * The instance fields belong to the object whose tick() is called.
 */
public class UseItemStateMachine {
    /**
     * Same 4-tick window that shouldSkipBlendIn compares against, written there as a literal.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;
    /**
     * Same value as the 0.3F blend-out set before stopImmediateWithBlendOut in tick, resetState
     * and resetPoseStateOnly.
     */
    private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.3F;
    /**
     * Per-hand copies of a throwable stack taken at use time. Each holds field_8037 when nothing
     * is pending, and resolveThrowableContextStack consumes the matching one once the live stack
     * is empty.
     */
    private static class_1799 pendingThrowableMain = class_1799.field_8037;
    private static class_1799 pendingThrowableOff = class_1799.field_8037;
    /**
     * Per-hand copies of a stack being dropped. resolveDropContextStack peeks them for DROP_ITEM
     * triggers, and playInteract clears the hand's copy after it resolves a DROP_ITEM selection.
     */
    private static class_1799 pendingDropMain = class_1799.field_8037;
    private static class_1799 pendingDropOff = class_1799.field_8037;
    /**
     * Per-hand copies of a bone meal stack used on a block. resolveUseContextStack peeks them for
     * USE_ITEM_ON triggers, and playInteract clears them after resolving that trigger type.
     */
    private static class_1799 pendingBoneMealUseOnMain = class_1799.field_8037;
    private static class_1799 pendingBoneMealUseOnOff = class_1799.field_8037;
    /**
     * Single-slot request. A later queueCloseAnimation call overwrites an unconsumed one, and
     * tick() takes it out before validating it.
     */
    private static UseItemStateMachine.PendingCloseAnimation pendingCloseAnimation;
    /**
     * Hand waiting for the sword-blocking compat clip. It is read and nulled each tick, and only
     * put back when an equip animation cannot be aborted yet.
     */
    private static class_1268 pendingSwordBlockingCompatHand;
    /**
     * Counts clips actually started by playInteract. A reader can compare two values of
     * getVisualUseItemEpoch to tell whether a new use clip began in between.
     */
    private static long visualUseItemEpoch;
    /**
     * Use-key state from the previous tick. usePressed is derived from it, and every early exit
     * that refreshes it keeps a key that is still held from counting as a new press.
     */
    private boolean wasUseDown;
    private boolean wasUsing;
    /**
     * Starts at -1 so shouldSkipBlendIn, which needs a positive value, reports no recent trigger
     * before the first clip plays.
     */
    private long lastTriggerTick = -1L;
    /**
     * True when the active clip freezes on its last frame. Releasing the key then stops it at once
     * instead of letting it finish.
     */
    private boolean holdOnLastFrame;
    /**
     * Clip most recently started by playInteract. It is compared by identity in
     * shouldIgnoreTrigger and checked by name for "sword_blocking_compat".
     */
    private AnimationClip activeClip;
    /**
     * Copied from the selected config entry. When set, a release stops the clip with a 0.3-second
     * blend-out instead of letting it run to its end.
     */
    private boolean stopImmediate;
    private boolean skipBlendOut;
    /**
     * Set when the blocking clip was stopped while the key stayed down. It keeps
     * resolveUseSelection and the pending compat request from restarting the block until the key
     * is released.
     */
    private boolean swordBlockingSuppressed;
    private class_1268 lastSwordBlockingHand;
    /**
     * Set when a horn clip plays and cleared only when the use key is released. It gives one horn
     * animation per press.
     */
    private boolean hornUseLatch;
    private class_1268 hornUseHand;

    /**
     * Each branch ends the tick after its own bookkeeping, so the order of checks is the priority.
     * The order is: a queued close animation; suppression by ConsumeStateMachine; blacklisted or
     * consumable use; a class_1819 use; bow, crossbow or spear use; stopping sword blocking; a
     * pending sword-blocking request; horn handling; and the general start, hold and release
     * logic.
     */
    public void tick(class_310 client) {
        // Nothing happens without a player and a field_1761 object, and the per-tick state stays
        // untouched until both exist.
        if (client != null && client.field_1724 != null && client.field_1761 != null) {
            // Consuming the request also clears it. An invalid or stale request is discarded here
            // and never retried.
            UseItemStateMachine.PendingCloseAnimation closeAnimation = consumePendingCloseAnimation(client);
            if (closeAnimation != null) {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
                // The close clip is a one-shot, not a held use, so wasUsing stays false and a
                // later tick will not run the release branch for it.
                this.wasUsing = false;
                this.wasUseDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
                this.playInteract(client, closeAnimation.hand(), null, null, false, closeAnimation.animation());
            } else if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
                clearPendingThrowableSnapshot(null);
                UseActionTracker.clear();
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
                this.holdOnLastFrame = false;
                this.activeClip = null;
                this.stopImmediate = false;
                this.skipBlendOut = false;
                this.wasUsing = false;
                this.swordBlockingSuppressed = false;
                this.lastSwordBlockingHand = null;
                this.wasUseDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
            } else if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
                clearPendingThrowableSnapshot(null);
                UseActionTracker.clear();
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
                this.holdOnLastFrame = false;
                this.activeClip = null;
                this.stopImmediate = false;
                this.skipBlendOut = false;
                this.wasUsing = false;
                this.swordBlockingSuppressed = false;
                this.lastSwordBlockingHand = null;
                this.wasUseDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
            } else {
                // A use in a blacklisted hand resets the state and also stops a clip that was
                // playing from an earlier use.
                if (client.field_1724.method_6115()) {
                    class_1268 usedHand = client.field_1724.method_6058();
                    if (PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
                        this.resetState();
                        return;
                    }
                }

                // A stack that ConsumeStateMachine classifies as consumable resets this machine.
                // No use clip is picked for it.
                class_1799 usingStack = client.field_1724.method_6030();
                if (ConsumeStateMachine.isConsumeStack(usingStack)) {
                    this.resetState();
                } else {
                    // During a class_1819 use, the tracker's actions for that hand are discarded.
                    // The pose handler is not told to stop; only this machine's bookkeeping is
                    // reset.
                    if (client.field_1724.method_6115() && usingStack.method_7909() instanceof class_1819) {
                        UseActionTracker.discardForHand(client.field_1724.method_6058());
                        this.relinquishToShield(client);
                        return;
                    }

                    // These uses only clear pose bookkeeping. The persistent "useItem" type and
                    // the source hand are left as they are, which is what separates
                    // resetPoseStateOnly from resetState.
                    if (this.isBowUseActive(client) || this.isCrossbowUseActive(client) || this.isSpearUseActive(client)) {
                        this.resetPoseStateOnly();
                        return;
                    }

                    // Runs before any trigger is read, so a blocking clip whose conditions ended
                    // is stopped even on a tick with new input.
                    if (this.shouldStopSwordBlockingCompat(client)) {
                        this.stopSwordBlockingCompat(client);
                        return;
                    }

                    boolean usingItem = client.field_1724.method_6115();
                    boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
                    // True only on the first tick the key is down. For example, a previous state
                    // of false and a current state of true gives true; two ticks held gives false.
                    boolean usePressed = useDown && !this.wasUseDown;
                    // On release, both latches reset, so the next press can block again or blow
                    // the horn again.
                    if (!useDown) {
                        this.swordBlockingSuppressed = false;
                        this.hornUseLatch = false;
                        this.hornUseHand = null;
                    }

                    // Computed from activeClip before the pending request is consumed. A blocking
                    // clip that is already running keeps using=true while the key is held, even
                    // without an item use.
                    boolean forceSwordBlockHold = useDown && this.activeClip != null && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat");
                    // The request is consumed even when the condition below is false. In that case
                    // it is dropped, for example when blocking is suppressed or the compat layer
                    // reports no blocking animation.
                    class_1268 swordBlockingCompatHand = consumePendingSwordBlockingCompatHand();
                    UseActionTracker.TriggerType triggerType;
                    if (!this.swordBlockingSuppressed && swordBlockingCompatHand != null && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(swordBlockingCompatHand)) {
                        if (PunchyAnimationManager.isHandBlacklisted(client, swordBlockingCompatHand)) {
                            this.resetState();
                            this.wasUseDown = useDown;
                            return;
                        }

                        // Retry on a later tick if the equip animation cannot be interrupted yet.
                        if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, swordBlockingCompatHand)) {
                            pendingSwordBlockingCompatHand = swordBlockingCompatHand;
                            this.wasUseDown = useDown;
                            return;
                        }

                        // wasUsing is set only when the compat clip really became the active clip,
                        // so a failed lookup does not trigger a later release.
                        if (this.playPendingSwordBlockingCompat(client, swordBlockingCompatHand)) {
                            this.wasUsing = true;
                        }

                        this.wasUseDown = useDown;
                        return;
                    }

                    // Takes the newest trigger. A fallback trigger that shouldUseFallbackTrigger
                    // rejects is replaced by whatever consumeTrigger returns, and that replacement
                    // is not checked again.
                    UseActionTracker.Trigger trigger = UseActionTracker.consumeLatestTrigger();
                    if (trigger != null && trigger.fallback() && !this.shouldUseFallbackTrigger(client, trigger)) {
                        trigger = UseActionTracker.consumeTrigger();
                    }

                    // A horn on cooldown produces no clip for a fresh trigger. While an item use
                    // is in progress the trigger is kept.
                    if (trigger != null && !usingItem && this.isHornOnCooldown(client, trigger.hand())) {
                        trigger = null;
                    }

                    // A horn plays once per press; keep it from replaying while the key stays down.
                    if (this.hornUseLatch && useDown) {
                        ItemAnimationManager.clearPersistentType(this.hornUseHand, "useItem");
                        this.wasUsing = false;
                        this.wasUseDown = true;
                    } else {
                        // Horn detection looks at the hand in use only while the key is held, and
                        // otherwise at the trigger's hand.
                        class_1268 hornHand = this.resolveHornUseHand(client, usingItem && useDown, trigger);
                        if (hornHand != null) {
                            // If the equip animation cannot be aborted, the trigger goes back to
                            // the tracker and the latch stays off, so the horn is retried next
                            // tick.
                            if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, hornHand)) {
                                if (trigger != null) {
                                    UseActionTracker.pushBack(trigger);
                                }

                                this.wasUseDown = useDown;
                                return;
                            }

                            this.hornUseLatch = true;
                            this.hornUseHand = hornHand;
                            ItemAnimationManager.clearPersistentType(hornHand, "useItem");
                            if (trigger != null) {
                                // Passes this trigger's record time so the tracker can discard
                                // opposite-hand triggers recorded earlier. Two presses then do not
                                // animate both hands.
                                UseActionTracker.discardOppositeOlderThan(hornHand, trigger.recordNano());
                            }

                            // wasUsing stays false after a horn clip. A horn never goes through
                            // the release branch; playInteract instead asks the pose handler to
                            // stop after the current loop.
                            this.playInteract(client, hornHand, trigger == null ? null : trigger.type(), this.resolveBlockState(client, trigger == null ? null : trigger.blockHit()), trigger != null && trigger.fallback());
                            this.wasUsing = false;
                            this.wasUseDown = useDown;
                        } else {
                            class_1268 triggerHand = trigger == null ? null : trigger.hand();
                            triggerType = trigger == null ? null : trigger.type();
                            class_3965 triggerBlockHit = trigger == null ? null : trigger.blockHit();
                            class_2680 triggerBlockState = this.resolveBlockState(client, triggerBlockHit);
                            // usePressed implies useDown, so this passes unless blocking is
                            // suppressed while the key is down. In that case the tick only clears
                            // the use state at the final else.
                            if (!this.swordBlockingSuppressed || !usePressed && !useDown) {
                                if (triggerHand != null && PunchyAnimationManager.isHandBlacklisted(client, triggerHand)) {
                                    this.resetState();
                                    this.wasUseDown = useDown;
                                    return;
                                }

                                if (triggerHand != null) {
                                    class_1799 triggerStack = client.field_1724.method_5998(triggerHand);
                                    // A trigger from a hand holding a consumable is skipped,
                                    // except drops and interaction-aware triggers, which still
                                    // animate. wasUseDown is not refreshed on this path.
                                    if (ConsumeStateMachine.isConsumeStack(triggerStack) && triggerType != UseActionTracker.TriggerType.DROP_ITEM && !this.isInteractionAwareTrigger(triggerType)) {
                                        this.wasUsing = false;
                                        return;
                                    }
                                }

                                // Example: the key is held, an item use is in progress, and there
                                // is no trigger. usingItem && useDown is true, so the hold path
                                // below keeps or restarts the use clip.
                                boolean using = triggerHand != null || usingItem && useDown || forceSwordBlockHold;
                                // A clip frozen on its last frame counts as in use as long as the
                                // key is held, even when the game reports no item use.
                                if (this.holdOnLastFrame && this.activeClip != null && useDown) {
                                    using = true;
                                }

                                // The hand is picked as the trigger's hand, else the hand in use,
                                // else field_5808.
                                class_1268 activeHand = triggerHand != null ? triggerHand : (usingItem ? client.field_1724.method_6058() : class_1268.field_5808);
                                // Aborting is attempted only when shouldAbortEquipForHand agrees.
                                // When it declines, the clip plays alongside the equip animation.
                                // A failed abort re-queues the trigger and leaves every field
                                // unchanged.
                                if (using && HandEquipStateMachine.isEquipInProgress() && this.shouldAbortEquipForHand(client, activeHand) && !HandEquipStateMachine.abortEquipForAction(client, activeHand)) {
                                    if (trigger != null) {
                                        UseActionTracker.pushBack(trigger);
                                    }

                                } else {
                                    if (using) {
                                        class_1268 usedHandNow = usingItem ? client.field_1724.method_6058() : null;
                                        // The blocking hand changed, so drop the old blocking pose first.
                                        if (this.activeClip != null && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat") && usedHandNow != null && this.lastSwordBlockingHand != null && this.lastSwordBlockingHand != usedHandNow) {
                                            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                                            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                                            PunchyAnimationManager.clearSourceHand();
                                            HandEquipStateMachine.requestRenderedSync();
                                            this.activeClip = null;
                                            this.holdOnLastFrame = false;
                                            this.stopImmediate = false;
                                        }

                                        // Checked after the blocking pose may have been dropped,
                                        // so switching to a blacklisted hand still ends the old
                                        // block.
                                        if (PunchyAnimationManager.isHandBlacklisted(client, activeHand)) {
                                            this.resetState();
                                            this.wasUseDown = useDown;
                                            return;
                                        }

                                        boolean sustainedUseFlow;
                                        // The blocking clip drives the pose on its own, so both
                                        // hands' persistent "useItem" type is cleared instead of
                                        // set.
                                        if (forceSwordBlockHold) {
                                            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
                                            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
                                        } else {
                                            sustainedUseFlow = usingItem && useDown;
                                            // For a sustained use, looping is allowed unless the
                                            // clip holds its last frame. Any other use is forced
                                            // to not loop.
                                            Boolean useItemLoopOverride = sustainedUseFlow ? !this.holdOnLastFrame : Boolean.FALSE;
                                            ItemAnimationManager.setPersistentType(activeHand, "useItem", useItemLoopOverride, true);
                                        }

                                        // shouldIgnoreTrigger returns false for any trigger with a
                                        // type, so typed triggers always replay. trigger is
                                        // non-null here because triggerHand came from it.
                                        if (triggerHand != null && !this.shouldIgnoreTrigger(client, triggerHand, triggerType, triggerBlockState)) {
                                            UseActionTracker.discardOppositeOlderThan(triggerHand, trigger.recordNano());
                                            this.playInteract(client, triggerHand, triggerType, triggerBlockState, trigger.fallback());
                                        } else if (this.shouldForceSwordBlockingPlay(client)) {
                                            this.playInteract(client, activeHand, null, null, false);
                                        } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || this.shouldPlayUseDuringOffhandEquip(client, activeHand, usingItem, usedHandNow)) {
                                            this.playInteract(client, usingItem ? client.field_1724.method_6058() : class_1268.field_5808, null, null, false);
                                        }
                                    } else if (this.wasUsing) {
                                        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
                                        ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
                                        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                                        // If stopImmediate is also set, the 0.3F call below is
                                        // made after this one, so the zero duration only applies
                                        // on the other two stop paths.
                                        if (this.skipBlendOut) {
                                            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0F);
                                        }

                                        // With the key still down, a held clip is left frozen.
                                        // Only looping is switched off, and the clip ends when the
                                        // key comes up.
                                        if (this.holdOnLastFrame) {
                                            if (!useDown) {
                                                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                                            }
                                        } else if (this.stopImmediate) {
                                            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.3F);
                                            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                                        } else {
                                            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                                        }

                                        // Passes false so a suppression set earlier this press
                                        // survives until the key is released.
                                        this.clearUseItemState(false);
                                    } else {
                                        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
                                        ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
                                    }

                                    this.wasUseDown = useDown;
                                    this.wasUsing = using;
                                    // The blocking hand is updated only while the blocking clip is
                                    // active. Without an item use, the previous hand is kept so
                                    // shouldStopSwordBlockingCompat can still check it.
                                    if (using && this.activeClip != null && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat")) {
                                        this.lastSwordBlockingHand = usingItem ? client.field_1724.method_6058() : this.lastSwordBlockingHand;
                                    } else {
                                        this.lastSwordBlockingHand = null;
                                    }

                                }
                            } else {
                                // Blocking is suppressed while the key is held. Only the
                                // bookkeeping is cleared; no clip is started or stopped.
                                this.clearUseItemState(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops any clip this machine started: a 0.3-second blend-out when the entry asked for an
     * immediate stop, otherwise after the current loop. It then clears everything, including
     * sword-blocking suppression, the persistent "useItem" types and, unless a dual-handed clip is
     * still playing, the source hand.
     */
    private void resetState() {
        if (this.wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (this.stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.3F);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }

        this.clearUseItemState(true);
    }

    /**
     * Same stop logic as resetState, but the persistent "useItem" types, the source hand and the
     * horn latch are left untouched. Only the fields tracking this machine's clip are cleared.
     */
    private void resetPoseStateOnly() {
        if (this.wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (this.stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.3F);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }

        this.holdOnLastFrame = false;
        this.activeClip = null;
        this.stopImmediate = false;
        this.skipBlendOut = false;
        this.wasUsing = false;
        this.swordBlockingSuppressed = false;
        this.lastSwordBlockingHand = null;
    }

    /**
     * Unlike resetState, no stop is sent to the pose handler. Whatever is playing keeps running
     * while the use is animated elsewhere. wasUseDown is refreshed so the held key is not seen as
     * a press later.
     */
    private void relinquishToShield(class_310 client) {
        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
        ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
        this.holdOnLastFrame = false;
        this.activeClip = null;
        this.stopImmediate = false;
        this.skipBlendOut = false;
        this.wasUsing = false;
        this.swordBlockingSuppressed = false;
        this.lastSwordBlockingHand = null;
        this.wasUseDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
    }

    /**
     * Only applies while the active clip is the blocking compat clip. It stops when the options
     * are missing, when the use key is up, or when the compat layer no longer reports blocking.
     * The hand checked is the remembered blocking hand, else the hand in use, else field_5808.
     */
    private boolean shouldStopSwordBlockingCompat(class_310 client) {
        if (client != null && client.field_1724 != null && this.activeClip != null) {
            if (!PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat")) {
                return false;
            } else if (client.field_1690 == null) {
                return true;
            } else if (!client.field_1690.field_1904.method_1434()) {
                return true;
            } else {
                class_1268 blockingHand = this.lastSwordBlockingHand != null ? this.lastSwordBlockingHand : (client.field_1724.method_6115() ? client.field_1724.method_6058() : class_1268.field_5808);
                return !SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(blockingHand);
            }
        } else {
            return false;
        }
    }

    /**
     * Suppression is set only when the key is still held. A release already ended the block, and
     * tick() clears the flag on key-up anyway.
     */
    private void stopSwordBlockingCompat(class_310 client) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        this.clearUseItemState(false);
        if (client != null && client.field_1690 != null && client.field_1690.field_1904.method_1434()) {
            this.swordBlockingSuppressed = true;
        }

    }

    /**
     * Plays the clip that resolveUseSelection picks for this context, with no named override.
     */
    private void playInteract(class_310 client, class_1268 hand, UseActionTracker.TriggerType triggerType, class_2680 blockState, boolean fallbackOnly) {
        this.playInteract(client, hand, triggerType, blockState, fallbackOnly, null);
    }

    /**
     * A non-blank override name bypasses selection and carries no config entry, so the
     * entry-driven flags fall back to CustomAnimationResolver's handling of a null entry.
     * Snapshots are cleared only after selection has read them. Everything the deferred lambda
     * needs is captured into effectively final locals first.
     */
    private void playInteract(class_310 client, class_1268 hand, UseActionTracker.TriggerType triggerType, class_2680 blockState, boolean fallbackOnly, String animationOverride) {
        UseItemStateMachine.UseSelection selection = animationOverride != null && !animationOverride.isBlank() ? new UseItemStateMachine.UseSelection(PunchyAnimationManager.resolveNamedClip(animationOverride, client, hand), null) : this.resolveUseSelection(client, hand, triggerType, blockState, fallbackOnly);
        // Clears only the snapshot for this trigger's hand and type. The throwable snapshot is
        // consumed during selection instead.
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM) {
            clearPendingDropSnapshot(hand);
        } else if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            clearPendingBoneMealUseOnSnapshot(hand);
        }

        AnimationClip clip = selection.clip;
        // Only interaction entries on USE_ITEM_ON schedule an interface delay, and only a positive
        // delay is scheduled.
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && CustomAnimationResolver.isInteractionEntry(selection.entry)) {
            Float delay = selection.entry.interfaceDelay;
            if (delay != null && delay > 0.0F) {
                InterfaceDelayState.schedule(delay);
            }
        }

        if (clip != null) {
            // Incremented only when a clip was found. A lookup that yields null leaves the epoch
            // and every field unchanged.
            ++visualUseItemEpoch;
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            // A goat horn never holds its last frame. It is also told to stop after its current
            // loop inside the lambda, which makes it a one-shot.
            boolean hornOneShot = this.isGoatHornInHand(client, hand);
            boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
            boolean hold = !hornOneShot && (clip.isHoldOnLastFrame() || PunchyAnimationManager.isClipNamed(clip, "sword_blocking_compat"));
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // shouldSkipBlendIn reads lastTriggerTick before it is overwritten below. The
            // comparison is therefore against the previous clip's start, not this one.
            boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose() || this.shouldSkipBlendIn(client) || PunchyAnimationManager.isClipNamed(clip, "use_bow");
            if (CustomAnimationResolver.shouldSkipBlendIn(selection.entry)) {
                skipBlendIn = true;
            }

            // The fields are set before the request is handed to AnimationIntentCoordinator, so
            // tick() sees the new clip's stop rules even if the lambda runs later.
            this.lastTriggerTick = this.currentTick(client);
            this.holdOnLastFrame = hold;
            this.activeClip = clip;
            this.stopImmediate = CustomAnimationResolver.shouldStopImmediately(selection.entry);
            this.skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
            boolean blendFromCurrentOrigin = CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip);
            boolean blendFromAttackToBlocking = this.shouldBlendFromAttackToBlocking(clip);
            boolean requestedSkipBlendIn = skipBlendIn;
            PunchyTuningConfig.CustomAnimationEntry entry = selection.entry;
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
                CustomAnimationResolver.applyLoopSpeed(entry);
                PunchyAnimationManager.setSourceHand(client, hand);
                if (dualHanded && hand == class_1268.field_5808 && HandEquipStateMachine.isOffhandEquipTransitionActive()) {
                    HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.field_1724);
                }

                // Leave the other arm's running animation alone when it is still busy.
                boolean preserveOppositeUseFlow = hand == class_1268.field_5808 && HandEquipStateMachine.isOffhandEquipTransitionActive() && arm != null;
                if (!preserveOppositeUseFlow) {
                    preserveOppositeUseFlow = dualHanded && arm != null && PunchyAnimationManager.POSE_HANDLER.isPlaying() && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != arm;
                }

                // Mirrors the use arm. A null arm yields field_6182, but preserveOppositeUseFlow
                // is false then, so no arm is forced to be skipped.
                class_1306 opposite = arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
                PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(preserveOppositeUseFlow ? opposite : null);
                // A dual-handed clip animates both arms, so no single active arm is set unless the
                // opposite arm's running use is preserved.
                if (dualHanded && !preserveOppositeUseFlow) {
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
                } else {
                    UseItemStateMachine.this.primeOppositeArmOverlapDuringEquip(client, hand, arm);
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                }

                PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
                // At most one play path is taken: the configured blend from the current origin, a
                // dynamic blend from an attack into blocking, or a plain play.
                if (blendFromCurrentOrigin) {
                    CustomAnimationResolver.playConfiguredClip(clip, entry, speedMultiplier, requestedSkipBlendIn, hold);
                } else if (blendFromAttackToBlocking) {
                    if (requestedSkipBlendIn) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0F);
                    }

                    PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, hold);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, requestedSkipBlendIn, hold);
                }

                if (hornOneShot) {
                    PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                }

            });
        }
    }

    /**
     * Returns false without touching any state when the compat clip cannot be resolved for the
     * hand. Otherwise the tracker and persistent types are cleared first, so no queued use replays
     * over the block. Success is judged by whether playInteract actually made the compat clip
     * active.
     */
    private boolean playPendingSwordBlockingCompat(class_310 client, class_1268 hand) {
        AnimationClip compatClip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
        if (compatClip == null) {
            return false;
        } else {
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            this.playInteract(client, hand, null, null, false);
            return this.activeClip != null && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat");
        }
    }

    /**
     * Read-only view of the counter incremented in playInteract.
     */
    public static long getVisualUseItemEpoch() {
        return visualUseItemEpoch;
    }

    /**
     * The candidate is cleared before any check, so an earlier candidate never outlives a new
     * interaction. When neither an opening nor a closing entry matches, nothing is recorded. A
     * closing entry's name wins; otherwise the opening entry's trimmed close_animation is used.
     * The name passed on may still be null or blank when neither supplies one.
     */
    public static void captureCloseAnimationCandidate(class_310 client, class_1268 hand, class_3965 hit) {
        ContainerCloseAnimationState.clearCandidate();
        if (client != null && client.field_1724 != null && client.field_1687 != null && hand != null && hit != null) {
            class_1799 stack = client.field_1724.method_5998(hand);
            class_2680 blockState = client.field_1687.method_8320(hit.method_17777());
            PunchyTuningConfig.CustomAnimationEntry openingEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
            PunchyTuningConfig.CustomAnimationEntry closingEntry = CustomAnimationResolver.findInteractionCloseEntry(stack, blockState);
            if (openingEntry == null && closingEntry == null) {
                return;
            }

            String closeAnimation = CustomAnimationResolver.resolveInteractionName(closingEntry);
            if ((closeAnimation == null || closeAnimation.isBlank()) && openingEntry != null && openingEntry.close_animation != null) {
                closeAnimation = openingEntry.close_animation.trim();
            }

            ContainerCloseAnimationState.recordCandidate(client, hand, closeAnimation);
        }
    }

    /**
     * Ignored unless a world, a player, a hand and a non-blank name exist. The stored request
     * records the world, player id and nanoTime that consumePendingCloseAnimation checks.
     */
    public static void queueCloseAnimation(class_310 client, class_1268 hand, String animation) {
        if (client != null && client.field_1724 != null && client.field_1687 != null && hand != null && animation != null && !animation.isBlank()) {
            pendingCloseAnimation = new UseItemStateMachine.PendingCloseAnimation(animation.trim(), hand, client.field_1687, client.field_1724.method_5667(), System.nanoTime());
        }
    }

    // Only honours a request from the same world and player that is at most two seconds old.
    private static UseItemStateMachine.PendingCloseAnimation consumePendingCloseAnimation(class_310 client) {
        UseItemStateMachine.PendingCloseAnimation request = pendingCloseAnimation;
        pendingCloseAnimation = null;
        // The world is compared by reference, so a request from a world that has since been
        // replaced is dropped even for the same player. For example, a request recorded 1.5
        // billion ns earlier passes; one recorded 2.1 billion ns earlier does not.
        if (request != null && request.level() == client.field_1687 && client.field_1724 != null && request.playerId().equals(client.field_1724.method_5667()) && System.nanoTime() - request.recordedAtNanos() <= 2_000_000_000L) {
            return request;
        } else {
            return null;
        }
    }

    /**
     * Example: lastTriggerTick 100 and current tick 103 gives 3, which is within 4, so blend-in is
     * skipped; tick 105 gives 5, so it blends. Without a world the current tick is 0, and the
     * negative difference also counts as recent.
     */
    private boolean shouldSkipBlendIn(class_310 client) {
        long now = this.currentTick(client);
        return this.lastTriggerTick > 0L && now - this.lastTriggerTick <= 4L;
    }

    /**
     * Uses the world's method_8510 value, or 0 when there is no world.
     */
    private long currentTick(class_310 client) {
        return client.field_1687 == null ? 0L : client.field_1687.method_8510();
    }

    /**
     * A null client or hand allows the abort. A hand whose opposite hand is equipping per
     * isOppositeShieldEquipInProgress never aborts. Otherwise it aborts only when the pose handler
     * has an active arm and the action's arm is unknown or is that same arm.
     */
    private boolean shouldAbortEquipForHand(class_310 client, class_1268 hand) {
        if (client != null && hand != null) {
            if (HandEquipStateMachine.isOppositeShieldEquipInProgress(hand)) {
                return false;
            }
        } else {
            return true;
        }

        class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        } else {
            class_1306 actionArm = PunchyAnimationManager.getUseArm(client, hand);
            return actionArm == null || actionArm == equipArm;
        }
    }

    /**
     * True only for a field_5808 action during an off-hand equip transition. A use in progress in
     * the other hand keeps it false.
     */
    private boolean shouldPlayUseDuringOffhandEquip(class_310 client, class_1268 activeHand, boolean usingItem, class_1268 usedHandNow) {
        if (client != null && activeHand == class_1268.field_5808) {
            if (!HandEquipStateMachine.isOffhandEquipTransitionActive()) {
                return false;
            } else {
                return usingItem && usedHandNow != class_1268.field_5808 ? false : true;
            }
        } else {
            return false;
        }
    }

    /**
     * During an equip, a main-hand action first asks HandEquipStateMachine to prepare the off
     * hand. When no arm is active yet, the opposite arm is marked active, so the equip keeps
     * running on the arm the action does not use.
     */
    private void primeOppositeArmOverlapDuringEquip(class_310 client, class_1268 hand, class_1306 actionArm) {
        if (client != null && hand != null && actionArm != null) {
            if (!HandEquipStateMachine.isEquipInProgress()) {
                return;
            } else {
                if (hand == class_1268.field_5808) {
                    HandEquipStateMachine.prepareOffhandForMainhandAction(client);
                }

                if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
                    return;
                } else {
                    class_1306 opposite = actionArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
                }
            }
        } else {
            return;
        }
    }

    /**
     * Returns only the clip, following the same order as resolveUseSelection but without its
     * sword-blocking and fallback-attack steps. The live stack is passed to
     * resolveThrowableUseClip, which applies the throwable snapshot itself.
     */
    private AnimationClip resolveUseClip(class_310 client, class_1268 hand, UseActionTracker.TriggerType triggerType, class_2680 blockState) {
        if (client != null && client.field_1724 != null) {
            class_1799 stack = this.resolveUseContextStack(client.field_1724.method_5998(hand), hand, triggerType);
            // With a null or USE_ITEM trigger, the classes checked by isChargeItem yield no clip
            // at all.
            if (this.isChargeItem(stack) && this.shouldBlockChargeForTrigger(triggerType)) {
                return null;
            } else {
                AnimationClip throwable;
                if (this.shouldResolveThrowableUse(triggerType)) {
                    throwable = this.resolveThrowableUseClip(client, hand, stack, triggerType);
                    if (throwable != null) {
                        return throwable;
                    }
                }

                if (this.isInteractionAwareTrigger(triggerType)) {
                    PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
                    String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
                    if (interactionName != null && !interactionName.isBlank()) {
                        throwable = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                        if (throwable != null) {
                            return throwable;
                        }
                    }
                }

                if (this.isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
                    return PunchyAnimationManager.resolveTypeFallbackClip("useItem", client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack));
                } else {
                    PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
                    if (entry != null) {
                        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
                        if (lookup.clip() != null) {
                            return lookup.clip();
                        }
                    }

                    AnimationClip fishingRodClip = this.resolveFishingRodUseClip(client, hand, stack);
                    if (fishingRodClip != null) {
                        return fishingRodClip;
                    } else {
                        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
                        if (kind != VanillaFirstPersonItemLayer.ToolKind.HOE && kind != VanillaFirstPersonItemLayer.ToolKind.AXE) {
                            return kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL ? PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption) : PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption);
                        } else {
                            return PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption);
                        }
                    }
                }
            }
        } else {
            // Without a player, the built-in INTERACT_CLIP is returned.
            return PunchyAnimationManager.INTERACT_CLIP;
        }
    }

    /**
     * Only an untyped trigger can be ignored, and only while a held clip is still playing. It is
     * ignored when resolving it would give the very clip already active; this compares by
     * identity, not by name.
     */
    private boolean shouldIgnoreTrigger(class_310 client, class_1268 hand, UseActionTracker.TriggerType triggerType, class_2680 blockState) {
        if (triggerType != null) {
            return false;
        } else if (this.holdOnLastFrame && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            AnimationClip clip = this.resolveUseSelection(client, hand, triggerType, blockState, false).clip;
            return clip != null && clip == this.activeClip;
        } else {
            return false;
        }
    }

    /**
     * Accepts only fallback USE_ITEM_ON triggers with a block hit, from a non-blacklisted hand,
     * holding neither a consumable nor a charge item. Any non-empty stack passes right away. An
     * empty hand passes if it is a fallback-attack candidate, has an interaction or "useItem"
     * entry, or resolves to a HOE, AXE or SHOVEL kind.
     */
    private boolean shouldUseFallbackTrigger(class_310 client, UseActionTracker.Trigger trigger) {
        if (client != null && client.field_1724 != null && trigger != null) {
            if (trigger.fallback() && trigger.type() == UseActionTracker.TriggerType.USE_ITEM_ON && trigger.blockHit() != null) {
                class_1268 hand = trigger.hand();
                if (hand != null && !PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                    class_1799 stack = client.field_1724.method_5998(hand);
                    if (stack != null && !ConsumeStateMachine.isConsumeStack(stack) && !this.isChargeItem(stack)) {
                        if (!stack.method_7960()) {
                            return true;
                        } else {
                            class_2680 blockState = this.resolveBlockState(client, trigger.blockHit());
                            if (this.isFallbackAttackCandidate(client, hand, stack)) {
                                return true;
                            } else {
                                PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
                                if (interactionEntry == null && CustomAnimationResolver.findEntry(stack, "useItem") == null) {
                                    VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                                    return kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
                                } else {
                                    return true;
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same as the five-argument form with fallbackOnly false.
     */
    private UseItemStateMachine.UseSelection resolveUseSelection(class_310 client, class_1268 hand, UseActionTracker.TriggerType triggerType, class_2680 blockState) {
        return this.resolveUseSelection(client, hand, triggerType, blockState, false);
    }

    /**
     * The first step that yields a clip wins. The order is: charge-item block; throwables;
     * sword-blocking compat unless suppressed; fallback attack for fallback USE_ITEM_ON;
     * interaction entry; bone meal on USE_ITEM_ON; the "useItem" entry; fishing rod; and the tool
     * kind, where HOE and AXE give "mining_use_foward", SHOVEL gives "mining_use_digging" and
     * anything else gives "interact". The entry returned with a clip drives blend and stop flags
     * in playInteract.
     */
    private UseItemStateMachine.UseSelection resolveUseSelection(class_310 client, class_1268 hand, UseActionTracker.TriggerType triggerType, class_2680 blockState, boolean fallbackOnly) {
        if (client != null && client.field_1724 != null) {
            class_1799 stack = this.resolveUseContextStack(client.field_1724.method_5998(hand), hand, triggerType);
            if (this.isChargeItem(stack) && this.shouldBlockChargeForTrigger(triggerType)) {
                return new UseItemStateMachine.UseSelection(null, null);
            } else {
                if (this.shouldResolveThrowableUse(triggerType)) {
                    // May consume the throwable snapshot for this hand. Once consumed, the
                    // snapshot is gone for any later lookup.
                    class_1799 resolvedStack = this.resolveThrowableContextStack(stack, hand, triggerType);
                    AnimationClip throwable = this.resolveThrowableUseClip(client, hand, resolvedStack, triggerType);
                    if (throwable != null) {
                        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(resolvedStack, "useItem");
                        return new UseItemStateMachine.UseSelection(throwable, entry);
                    }
                }

                if (!this.swordBlockingSuppressed && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(hand)) {
                    AnimationClip compatClip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
                    if (compatClip != null) {
                        return new UseItemStateMachine.UseSelection(compatClip, null);
                    }
                }

                if (fallbackOnly && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && this.isFallbackAttackCandidate(client, hand, stack)) {
                    return new UseItemStateMachine.UseSelection(this.resolveFallbackAttackClip(client, hand, stack), null);
                } else {
                    if (this.isInteractionAwareTrigger(triggerType)) {
                        PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
                        String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
                        if (interactionName != null && !interactionName.isBlank()) {
                            AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                            if (override != null) {
                                return new UseItemStateMachine.UseSelection(override, interactionEntry);
                            }
                        }
                    }

                    if (this.isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
                        return new UseItemStateMachine.UseSelection(PunchyAnimationManager.resolveTypeFallbackClip("useItem", client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack)), null);
                    } else {
                        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
                        if (entry != null) {
                            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
                            if (lookup.clip() != null) {
                                return new UseItemStateMachine.UseSelection(lookup.clip(), entry);
                            }
                        }

                        AnimationClip fishingRodClip = this.resolveFishingRodUseClip(client, hand, stack);
                        if (fishingRodClip != null) {
                            return new UseItemStateMachine.UseSelection(fishingRodClip, CustomAnimationResolver.findEntry(stack, "fishingrod"));
                        } else {
                            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
                            if (kind != VanillaFirstPersonItemLayer.ToolKind.HOE && kind != VanillaFirstPersonItemLayer.ToolKind.AXE) {
                                return kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL ? new UseItemStateMachine.UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption), null) : new UseItemStateMachine.UseSelection(PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption), null);
                            } else {
                                return new UseItemStateMachine.UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption), null);
                            }
                        }
                    }
                }
            }
        } else {
            return new UseItemStateMachine.UseSelection(PunchyAnimationManager.INTERACT_CLIP, null);
        }
    }

    /**
     * A hand holding a SWORD, MACE, SPEAR or TRIDENT kind, or a stack BetterCombatCompat reports
     * as a weapon, qualifies. An empty hand qualifies only for field_5808.
     */
    private boolean isFallbackAttackCandidate(class_310 client, class_1268 hand, class_1799 stack) {
        if (client != null && hand != null) {
            if (stack != null && !stack.method_7960()) {
                VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                if (kind != VanillaFirstPersonItemLayer.ToolKind.SWORD && kind != VanillaFirstPersonItemLayer.ToolKind.MACE && kind != VanillaFirstPersonItemLayer.ToolKind.SPEAR && kind != VanillaFirstPersonItemLayer.ToolKind.TRIDENT) {
                    return BetterCombatCompat.isWeaponStack(stack);
                } else {
                    return true;
                }
            } else {
                return hand == class_1268.field_5808;
            }
        } else {
            return false;
        }
    }

    /**
     * Tries a type-specific attack clip by item class or tool kind, in the order class_9362,
     * class_1835, SPEAR. It falls back to the generic "attack" clip. An empty hand gets "punch",
     * or the built-in PUNCH_CLIP when that is missing.
     */
    private AnimationClip resolveFallbackAttackClip(class_310 client, class_1268 hand, class_1799 stack) {
        if (client == null) {
            return PunchyAnimationManager.ATTACK_CLIP;
        } else if (stack != null && !stack.method_7960()) {
            if (stack.method_7909() instanceof class_9362) {
                AnimationClip mace = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand);
                if (mace != null) {
                    return mace;
                }
            }

            if (stack.method_7909() instanceof class_1835) {
                AnimationClip trident = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
                if (trident != null) {
                    return trident;
                }
            }

            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            if (kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
                AnimationClip spear = PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
                if (spear != null) {
                    return spear;
                }
            }

            return PunchyAnimationManager.resolveHandedClip("attack", client, hand);
        } else {
            AnimationClip punch = PunchyAnimationManager.resolveHandedClip("punch", client, hand);
            return punch != null ? punch : PunchyAnimationManager.PUNCH_CLIP;
        }
    }

    /**
     * An entry's throw_animation takes precedence over its single configured name. When neither
     * resolves, the handed "throw_item" clip is used with the stack's preferred mix option.
     */
    private AnimationClip resolveThrowableUseClip(class_310 client, class_1268 hand, class_1799 liveStack, UseActionTracker.TriggerType triggerType) {
        class_1799 stack = this.resolveThrowableContextStack(liveStack, hand, triggerType);
        if (client == null || hand == null || !this.isThrowableUseStack(stack)) {
            return null;
        } else {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
            if (entry != null) {
                String explicitName = null;
                if (entry.throw_animation != null && !entry.throw_animation.isBlank()) {
                    explicitName = entry.throw_animation.trim();
                } else {
                    explicitName = CustomAnimationResolver.resolveSingleName(entry);
                }

                AnimationClip explicit = PunchyAnimationManager.resolveNamedClip(explicitName, client, hand);
                if (explicit != null) {
                    return explicit;
                }
            }

            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            return PunchyAnimationManager.resolveHandedClip("throw_item", client, hand, preferredOption);
        }
    }

    /**
     * The same fixed item list as isThrowableStatic, checked with method_31574. Null or empty
     * stacks are never throwable.
     */
    private boolean isThrowableUseStack(class_1799 stack) {
        if (stack != null && !stack.method_7960()) {
            return stack.method_31574(class_1802.field_8436) || stack.method_31574(class_1802.field_8150) || stack.method_31574(class_1802.field_8287) || stack.method_31574(class_1802.field_8543) || stack.method_31574(class_1802.field_8803) || stack.method_31574(class_1802.field_8634) || stack.method_31574(class_1802.field_8449);
        } else {
            return false;
        }
    }

    // Once thrown, the live stack may already be empty, so fall back to the snapshot taken at use time.
    private class_1799 resolveThrowableContextStack(class_1799 liveStack, class_1268 hand, UseActionTracker.TriggerType triggerType) {
        // A non-empty live stack is used as is. Only USE_ITEM triggers read the snapshot, and a
        // snapshot that is not throwable is treated as empty.
        if (liveStack != null && !liveStack.method_7960()) {
            return liveStack;
        } else if (triggerType == UseActionTracker.TriggerType.USE_ITEM && hand != null) {
            class_1799 pending = consumePendingThrowableSnapshot(hand);
            return this.isThrowableUseStack(pending) ? pending : class_1799.field_8037;
        } else {
            return liveStack == null ? class_1799.field_8037 : liveStack;
        }
    }

    /**
     * Capturing a non-throwable stack clears the hand's slot instead, and a null hand clears both
     * slots.
     */
    public static void capturePendingThrowableSnapshot(class_1268 hand, class_1799 stack) {
        if (hand != null && isThrowableStatic(stack)) {
            class_1799 copy = stack.method_7972();
            if (hand == class_1268.field_5810) {
                pendingThrowableOff = copy;
            } else {
                pendingThrowableMain = copy;
            }
        } else {
            clearPendingThrowableSnapshot(hand);
        }
    }

    /**
     * A null or empty stack clears the hand's drop slot instead of storing it. A null hand clears
     * both slots.
     */
    public static void capturePendingDropSnapshot(class_1268 hand, class_1799 stack) {
        if (hand != null && stack != null && !stack.method_7960()) {
            class_1799 copy = stack.method_7972();
            if (hand == class_1268.field_5810) {
                pendingDropOff = copy;
            } else {
                pendingDropMain = copy;
            }
        } else {
            clearPendingDropSnapshot(hand);
        }
    }

    /**
     * Only a bone meal stack is kept; anything else clears the hand's slot. A null hand clears
     * both slots.
     */
    public static void capturePendingBoneMealUseOnSnapshot(class_1268 hand, class_1799 stack) {
        if (hand != null && isBoneMealStatic(stack)) {
            class_1799 copy = stack.method_7972();
            if (hand == class_1268.field_5810) {
                pendingBoneMealUseOnOff = copy;
            } else {
                pendingBoneMealUseOnMain = copy;
            }
        } else {
            clearPendingBoneMealUseOnSnapshot(hand);
        }
    }

    /**
     * Peeks without clearing, so calling it does not affect the later lookup.
     */
    public static boolean hasPendingBoneMealUseOnSnapshot(class_1268 hand) {
        return isBoneMealStatic(peekPendingBoneMealUseOnSnapshot(hand));
    }

    /**
     * A null hand is recorded as field_5808. A second request before the next tick replaces the
     * first.
     */
    public static void requestSwordBlockingCompat(class_1268 hand) {
        pendingSwordBlockingCompatHand = hand == null ? class_1268.field_5808 : hand;
    }

    private static class_1268 consumePendingSwordBlockingCompatHand() {
        class_1268 hand = pendingSwordBlockingCompatHand;
        pendingSwordBlockingCompatHand = null;
        return hand;
    }

    /**
     * A null hand clears both hands' slots.
     */
    public static void clearPendingThrowableSnapshot(class_1268 hand) {
        if (hand == null || hand == class_1268.field_5808) {
            pendingThrowableMain = class_1799.field_8037;
        }

        if (hand == null || hand == class_1268.field_5810) {
            pendingThrowableOff = class_1799.field_8037;
        }

    }

    /**
     * Reads and empties the slot in one step. Any hand other than field_5810, including null, uses
     * the main slot.
     */
    private static class_1799 consumePendingThrowableSnapshot(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            class_1799 snapshot = pendingThrowableOff;
            pendingThrowableOff = class_1799.field_8037;
            return snapshot == null ? class_1799.field_8037 : snapshot;
        } else {
            class_1799 snapshot = pendingThrowableMain;
            pendingThrowableMain = class_1799.field_8037;
            return snapshot == null ? class_1799.field_8037 : snapshot;
        }
    }

    private static void clearPendingDropSnapshot(class_1268 hand) {
        if (hand == null || hand == class_1268.field_5808) {
            pendingDropMain = class_1799.field_8037;
        }

        if (hand == null || hand == class_1268.field_5810) {
            pendingDropOff = class_1799.field_8037;
        }

    }

    /**
     * Any hand other than field_5810, including null, reads the main slot. Null slots read as
     * field_8037.
     */
    private static class_1799 peekPendingDropSnapshot(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            return pendingDropOff == null ? class_1799.field_8037 : pendingDropOff;
        } else {
            return pendingDropMain == null ? class_1799.field_8037 : pendingDropMain;
        }
    }

    /**
     * After the drop check, a USE_ITEM_ON trigger whose stack is not bone meal uses the bone meal
     * snapshot when one exists. For example, when the last bone meal has left the hand, the
     * trigger still resolves as bone meal.
     */
    private class_1799 resolveUseContextStack(class_1799 liveStack, class_1268 hand, UseActionTracker.TriggerType triggerType) {
        class_1799 stack = this.resolveDropContextStack(liveStack, hand, triggerType);
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && hand != null && !this.isBoneMealStack(stack)) {
            class_1799 pending = peekPendingBoneMealUseOnSnapshot(hand);
            return this.isBoneMealStack(pending) ? pending : stack;
        } else {
            return stack;
        }
    }

    /**
     * A non-empty drop snapshot replaces the live stack for DROP_ITEM triggers. In every case a
     * null live stack becomes field_8037.
     */
    private class_1799 resolveDropContextStack(class_1799 liveStack, class_1268 hand, UseActionTracker.TriggerType triggerType) {
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM && hand != null) {
            class_1799 pending = peekPendingDropSnapshot(hand);
            return pending != null && !pending.method_7960() ? pending : (liveStack == null ? class_1799.field_8037 : liveStack);
        } else {
            return liveStack == null ? class_1799.field_8037 : liveStack;
        }
    }

    private static void clearPendingBoneMealUseOnSnapshot(class_1268 hand) {
        if (hand == null || hand == class_1268.field_5808) {
            pendingBoneMealUseOnMain = class_1799.field_8037;
        }

        if (hand == null || hand == class_1268.field_5810) {
            pendingBoneMealUseOnOff = class_1799.field_8037;
        }

    }

    private static class_1799 peekPendingBoneMealUseOnSnapshot(class_1268 hand) {
        if (hand == class_1268.field_5810) {
            return pendingBoneMealUseOnOff == null ? class_1799.field_8037 : pendingBoneMealUseOnOff;
        } else {
            return pendingBoneMealUseOnMain == null ? class_1799.field_8037 : pendingBoneMealUseOnMain;
        }
    }

    /**
     * Throwable lookup applies to null, USE_ITEM and any other type that is neither
     * interaction-aware nor DROP_ITEM.
     */
    private boolean shouldResolveThrowableUse(UseActionTracker.TriggerType triggerType) {
        return !this.isInteractionAwareTrigger(triggerType) && triggerType != UseActionTracker.TriggerType.DROP_ITEM;
    }

    private boolean isBoneMealStack(class_1799 stack) {
        return isBoneMealStatic(stack);
    }

    private static boolean isBoneMealStatic(class_1799 stack) {
        return stack != null && stack.method_31574(class_1802.field_8324);
    }

    private static boolean isThrowableStatic(class_1799 stack) {
        if (stack != null && !stack.method_7960()) {
            return stack.method_31574(class_1802.field_8436) || stack.method_31574(class_1802.field_8150) || stack.method_31574(class_1802.field_8287) || stack.method_31574(class_1802.field_8543) || stack.method_31574(class_1802.field_8803) || stack.method_31574(class_1802.field_8634) || stack.method_31574(class_1802.field_8449);
        } else {
            return false;
        }
    }

    /**
     * True when the compat layer reports blocking for the hand in use and the pose handler's
     * current clip passes isAttackClip.
     */
    private boolean shouldForceSwordBlockingPlay(class_310 client) {
        if (client != null && client.field_1724 != null) {
            if (!SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(client.field_1724.method_6058())) {
                return false;
            } else {
                AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
                if (current == null) {
                    return false;
                } else {
                    return this.isAttackClip(current);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Decides whether the blocking clip should blend dynamically out of an attack pose that is
     * still playing, instead of starting fresh.
     */
    private boolean shouldBlendFromAttackToBlocking(AnimationClip nextClip) {
        if (nextClip == null) {
            return false;
        } else if (!PunchyAnimationManager.isClipNamed(nextClip, "sword_blocking_compat")) {
            return false;
        } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        } else {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            if (current == null) {
                return false;
            } else {
                return this.isAttackClip(current);
            }
        }
    }

    /**
     * The source hand is kept while a playing clip has any dual-handed effect, so an animation
     * that is still running keeps its source. Suppression is cleared only when asked, which
     * resetState does and the release paths do not.
     */
    private void clearUseItemState(boolean clearSuppression) {
        ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
        ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean keepDualHandedSource = PunchyAnimationManager.POSE_HANDLER.isPlaying() && currentClip != null && PunchyAnimationManager.hasAnyDualHandedEffect(currentClip);
        this.holdOnLastFrame = false;
        this.activeClip = null;
        this.stopImmediate = false;
        this.skipBlendOut = false;
        this.wasUsing = false;
        if (clearSuppression) {
            this.swordBlockingSuppressed = false;
        }

        if (!keepDualHandedSource) {
            PunchyAnimationManager.clearSourceHand();
        }

    }

    /**
     * A null stack is never a charge item.
     */
    private boolean isChargeItem(class_1799 stack) {
        if (stack == null) {
            return false;
        } else {
            return stack.method_7909() instanceof class_1753 || stack.method_7909() instanceof class_1764 || stack.method_7909() instanceof class_1835;
        }
    }

    /**
     * True for a goat horn stack, per isGoatHornStack, whose item the player's method_7357()
     * tracker reports through method_7904.
     */
    private boolean isHornOnCooldown(class_310 client, class_1268 hand) {
        if (client != null && client.field_1724 != null && hand != null) {
            class_1799 stack = client.field_1724.method_5998(hand);
            return isGoatHornStack(stack) && client.field_1724.method_7357().method_7904(stack.method_7909());
        } else {
            return false;
        }
    }

    private boolean isGoatHornInHand(class_310 client, class_1268 hand) {
        return client != null && client.field_1724 != null && hand != null && isGoatHornStack(client.field_1724.method_5998(hand));
    }

    /**
     * The hand in use is checked first, and only when the caller passes true. Otherwise the
     * trigger's hand is checked. null means no horn was found.
     */
    private class_1268 resolveHornUseHand(class_310 client, boolean usingItem, UseActionTracker.Trigger trigger) {
        if (client != null && client.field_1724 != null) {
            class_1268 usedHand;
            if (usingItem) {
                usedHand = client.field_1724.method_6058();
                if (this.isGoatHornInHand(client, usedHand)) {
                    return usedHand;
                }
            }

            if (trigger != null && this.isGoatHornInHand(client, trigger.hand())) {
                return trigger.hand();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private static boolean isGoatHornStack(class_1799 stack) {
        return stack != null && stack.method_31574(class_1802.field_39057);
    }

    /**
     * True while the player is using a horn in exactly this hand. It looks at the stack in use,
     * not the stack held in the hand.
     */
    public static boolean shouldMaskVanillaHornUse(class_1657 player, class_1268 hand) {
        return player != null && hand != null && player.method_6115() && player.method_6058() == hand && isGoatHornStack(player.method_6030());
    }

    /**
     * Charge items are blocked only for untyped and USE_ITEM triggers. USE_ITEM_ON, INTERACT,
     * INTERACT_AT and DROP_ITEM still resolve clips for them.
     */
    private boolean shouldBlockChargeForTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == null || triggerType == UseActionTracker.TriggerType.USE_ITEM;
    }

    private boolean isInteractionAwareTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == UseActionTracker.TriggerType.USE_ITEM_ON || triggerType == UseActionTracker.TriggerType.INTERACT || triggerType == UseActionTracker.TriggerType.INTERACT_AT;
    }

    /**
     * Returns null when the client, the world or the hit is missing. Callers pass that null on as
     * "no block context".
     */
    private class_2680 resolveBlockState(class_310 client, class_3965 hit) {
        return client != null && client.field_1687 != null && hit != null ? client.field_1687.method_8320(hit.method_17777()) : null;
    }

    /**
     * Besides the "attack" name check, any name containing "attack" in any case matches. For
     * example, "attack_mace" and "Attack_Spear" both count.
     */
    private boolean isAttackClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        } else if (PunchyAnimationManager.isClipNamed(clip, "attack")) {
            return true;
        } else {
            String name = clip.getName();
            return name != null && name.toLowerCase(Locale.ROOT).contains("attack");
        }
    }

    /**
     * Only class_1787 stacks with a "fishingrod" entry get a clip. An active bobber picks
     * pull_animation, otherwise throw_animation; a blank choice falls back to the entry's single
     * name, and a blank result gives null.
     */
    private AnimationClip resolveFishingRodUseClip(class_310 client, class_1268 hand, class_1799 stack) {
        if (client != null && client.field_1724 != null && stack != null && !stack.method_7960()) {
            if (!(stack.method_7909() instanceof class_1787)) {
                return null;
            } else {
                PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "fishingrod");
                if (entry == null) {
                    return null;
                } else {
                    // With a bobber out the next use reels in, otherwise it casts.
                    boolean castActive = this.isFishingRodCastActive(client);
                    String explicitName = castActive ? entry.pull_animation : entry.throw_animation;
                    if (explicitName == null || explicitName.isBlank()) {
                        explicitName = CustomAnimationResolver.resolveSingleName(entry);
                    }

                    return explicitName != null && !explicitName.isBlank() ? PunchyAnimationManager.resolveNamedClip(explicitName.trim(), client, hand) : null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * The cast counts as active whenever the accessor returns a non-null fishing object for the
     * player.
     */
    private boolean isFishingRodCastActive(class_310 client) {
        if (client != null && client.field_1724 != null) {
            return ((PlayerFishingAccessor)client.field_1724).punchy$getFishing() != null;
        } else {
            return false;
        }
    }

    /**
     * Requires the game to report an item use and the use key to still be held. A released bow is
     * therefore no longer treated as active.
     */
    private boolean isBowUseActive(class_310 client) {
        if (client != null && client.field_1724 != null) {
            class_1799 usingStack = client.field_1724.method_6030();
            return client.field_1724.method_6115() && usingStack.method_7909() instanceof class_1753 && client.field_1690 != null && client.field_1690.field_1904.method_1434();
        } else {
            return false;
        }
    }

    /**
     * Same held-use test as isBowUseActive, with SpearStateMachine deciding whether the stack in
     * use is a spear.
     */
    private boolean isSpearUseActive(class_310 client) {
        if (client != null && client.field_1724 != null) {
            class_1799 usingStack = client.field_1724.method_6030();
            return client.field_1724.method_6115() && SpearStateMachine.isSpearStack(usingStack) && client.field_1690 != null && client.field_1690.field_1904.method_1434();
        } else {
            return false;
        }
    }

    /**
     * Same held-use test as isBowUseActive, for a class_1764 stack in use.
     */
    private boolean isCrossbowUseActive(class_310 client) {
        if (client != null && client.field_1724 != null) {
            class_1799 usingStack = client.field_1724.method_6030();
            return client.field_1724.method_6115() && usingStack.method_7909() instanceof class_1764 && client.field_1690 != null && client.field_1690.field_1904.method_1434();
        } else {
            return false;
        }
    }

    /**
     * Pairs a clip with the config entry it came from. A null entry leaves the blend and stop
     * flags to CustomAnimationResolver's handling of a missing entry.
     */
    private record UseSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
    }

    /**
     * Records the world reference, player id and nanoTime that consumePendingCloseAnimation checks
     * before playing the named close clip in the given hand.
     */
    private record PendingCloseAnimation(String animation, class_1268 hand, class_1937 level, UUID playerId, long recordedAtNanos) {
    }
}
