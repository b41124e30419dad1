/*
 * Delays what the player sees when a held stack changes. Instead of showing the new stack at once,
 * it plays a hand_out clip on the old rendered stack, swaps in the new one at the clip's swap
 * point, then plays hand_in. tick() must run once per client tick and moves the phase IDLE →
 * LOWERING → RAISING → IDLE. renderedMain/renderedOff are what the equip overrides draw, and
 * pendingMain/pendingOff hold the stacks waiting to be shown. Other systems (actions, shield use,
 * pickups, landing) query or interrupt the cycle through static methods that route to the last
 * constructed instance, while static volatile fields publish the active type and countdowns.
 */
package punchy.client.state;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1661;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9331;
import net.minecraft.class_9334;
import net.minecraft.class_9336;

import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Drives hand-equip animation transitions based on mainhand and offhand item changes.
 * Handles detection of item swaps, rapid hotbar scrolling, and ensuring equip clips play correctly.
 */
public class HandEquipStateMachine {
    private static final boolean LOG_EQUIP_ACTION_TRACE = true;
    private static final boolean LOG_OFFHAND_DETACH_DEBUG = false;
    private static final boolean LOG_WALK_ON_WATER_EQUIP_DEBUG = true;
    /**
     * Last constructed machine. Every static query and trigger goes through it and returns a
     * neutral answer while it is null.
     */
    private static HandEquipStateMachine instance;

    /**
     * Copy of phase != IDLE, written at the end of each tick for static readers. A phase change
     * made inside an external call only shows here after the next tick.
     */
    private static volatile boolean equipActive;
    /**
     * "hand_out" while LOWERING, "hand_in" while RAISING, null when idle. Set at the end of each
     * tick and read by shouldTreatHandOutActive and getActiveType.
     */
    private static volatile String activeType;
    /** Very short grace window so offhand hand_out can survive 1-2 tick dips. */
    private static volatile int handOutGraceTicks;
    /**
     * Set by requestRenderedSync and consumed at the start of the next tick. While a single-hand
     * equip runs opposite a shield it stays set, so the sync only happens after that equip ends.
     */
    private static volatile boolean syncRequested;

    /**
     * Countdowns started at VANILLA_HAND_OUT_TICKS when a hand leaves a blacklisted stack. While
     * one is positive, shouldAllowVanillaHandOut returns true for that hand. When it reaches zero,
     * the hand_in for the new stack starts.
     */
    private static volatile int vanillaHandOutMainTicks;
    private static volatile int vanillaHandOutOffTicks;
    /**
     * player.field_6012 value stored by markEquipTransitionTick whenever a cycle settles or is
     * reset. -1 means no transition yet, and then wasEquipTransitionRecent is always false.
     */
    private static volatile int lastEquipTransitionPlayerTick = -1;

    /**
     * Effect names inside a hand_out clip. When any of the three is active at the current time,
     * shouldSwapNow lets the pending stacks replace the rendered ones.
     */
    private static final String EFFECT_SWAP_END = "swap_end";
    private static final String EFFECT_SWAP = "swap_items";
    private static final String EFFECT_SWAP_ITEM = "swap_item";
    /**
     * Decremented once per idle tick, including the tick the change is detected. With 4 the
     * counter reads 3, 2, 1, 0, so the hand_in starts on the fourth tick after the detection tick.
     */
    private static final int VANILLA_HAND_OUT_TICKS = 4;
    /**
     * Each hotbar slot change reloads this window. The streak only resets after a tick with no
     * change while the window is already 0. Example: changes at tick 0 and tick 5 give a streak of
     * 2 with the window refilled to 4, so rapid scrolling is active.
     */
    private static final int HOTBAR_RAPID_WINDOW_TICKS = 4;
    private static final int HOTBAR_RAPID_MIN_STREAK = 2;
    /**
     * trimFunctionalSwapTicks keeps only stamps with now - tick <= 10. Two or more remaining
     * stamps count as a burst of full main/off exchanges.
     */
    private static final int F_SWAP_BURST_WINDOW_TICKS = 10;
    private static final int F_SWAP_BURST_MIN_COUNT = 2;
    /**
     * Extra speed factor for a main-hand hand_out during rapid scrolling. With ANIMATION_SPEED 1
     * the base multiplier is 1.0, so the clip plays at 2.6.
     */
    private static final float HOTBAR_HAND_OUT_SPEED_BOOST = 2.6f;
    private static final float HAND_OUT_ACTION_BLEND_SECONDS = 0.10f;
    /**
     * Lets the swap happen before hand_out fully ends. With a 0.40 s clip at 0.36 s, 0.04 s
     * remain, which is at most 0.05, so the stacks swap and hand_in starts.
     */
    private static final float HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS = 0.05f;
    /**
     * startLowering returns without starting anything while a walk_on_water_start clip is playing
     * at or before this time. The phase stays IDLE and the change is detected again on later ticks
     * until the clip has moved past it.
     */
    private static final float WALK_ON_WATER_MIN_REBASE_TIME = 0.0005f;
    /** Window in which a recent offhand use keeps the offhand item shown. */
    private static final long OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS = 1_800_000_000L;

    /**
     * IDLE draws the rendered stacks. LOWERING plays hand_out on the old stack until the swap
     * point. RAISING plays hand_in on the new stack until it ends.
     */
    private enum Phase {
        IDLE,
        LOWERING,
        RAISING
    }

    private Phase phase = Phase.IDLE;
    /**
     * False until the first tick with a player. Then initialize snapshots the held stacks, so
     * stacks already in hand never trigger an equip.
     */
    private boolean initialized;

    /**
     * Slot read on the previous tick. -1 until first read, so the first read always counts as a
     * change.
     */
    private int lastHotbarSlot = -1;
    private int hotbarRapidWindowTicks;
    private int hotbarChangeStreak;

    /**
     * Player tick stamps of full main/off exchanges in ascending order. Trimmed to the last
     * F_SWAP_BURST_WINDOW_TICKS before each read or append.
     */
    private final Deque<Integer> recentFunctionalSwapTicks = new ArrayDeque<>();

    /**
     * Never null: every assignment goes through copyStack or field_8037, which lets
     * applyEquipOverrides call methods on them without checks. They lag the live stacks for the
     * whole cycle.
     */
    private class_1799 renderedMain = class_1799.field_8037;
    private class_1799 renderedOff = class_1799.field_8037;
    /**
     * Copies of the stacks waiting to be shown. They are only meaningful while the matching
     * pendingMainChange/pendingOffChange flag is set.
     */
    private class_1799 pendingMain = class_1799.field_8037;
    private class_1799 pendingOff = class_1799.field_8037;

    /**
     * A hand has a stack waiting to replace its rendered one. applyPending or
     * revealPickupStackOnRaise clears the flag when the copy lands in rendered.
     */
    private boolean pendingMainChange;
    private boolean pendingOffChange;
    /**
     * Set by a forced pickup cycle. applyPending then leaves that hand's pending stack hidden
     * while LOWERING, and revealPickupStackOnRaise shows it only once RAISING begins.
     */
    private boolean pickupRevealMainOnRaise;
    private boolean pickupRevealOffOnRaise;
    /**
     * Set when a swap must skip the equip animation. handleIdle keeps collecting changes and
     * applies them without any clip once isSkipHandEquipWindowActive turns false.
     */
    private boolean deferSwapWithoutEquip;
    /**
     * Latched by updateSkipEquipLatches while a skip-flagged use clip plays. Consumed by the next
     * change of that hand in shouldSkipHandEquipOnSwap.
     */
    private boolean skipNextEquipMain;
    private boolean skipNextEquipOff;
    /**
     * Ensures the pending swap in LOWERING happens once per hand_out. startLowering resets it.
     */
    private boolean swapTriggered;

    /**
     * Which hands the current cycle animates, copied from the pending flags in startLowering. They
     * drive clip choice, arm choice and the persistent item types set in tick.
     */
    private boolean cycleMain;
    private boolean cycleOff;
    /**
     * Set while a blocking clip (throw or shot) plays mid-cycle. When that clip ends, tick calls
     * resumeEquipClip once.
     */
    private boolean pausedByUseClip;
    private boolean suppressOffhandRender;
    /**
     * Hides the offhand during a hand_out in which a class_1835 stack leaves the offhand empty.
     * startLowering keeps it only for exactly that case.
     */
    private boolean hideOffhandTridentThrowCache;
    /**
     * Offhand went from empty to a stack and the reveal has not happened yet. Cleared once a
     * hand_in that covers the offhand is active.
     */
    private boolean offhandRevealPending;
    /**
     * Edge flag set when the live offhand goes from empty to a stack. Cleared when the offhand
     * empties again or a covering hand_in starts.
     */
    private boolean offhandAwaitingHandIn;
    /**
     * A hand is waiting out the vanilla countdown before its hand_in. blacklistTransitionHandIn
     * makes that hand_in skip its blend-in.
     */
    private boolean pendingBlacklistHandInMain;
    private boolean pendingBlacklistHandInOff;
    private boolean blacklistTransitionHandIn;

    /** Previous tick offhand state; used to detect transitions empty → item. */
    private boolean lastOffhandEmpty = true;

    /**
     * When a hand empties while an action clip plays, its old rendered stack stays until the clip
     * reaches the stored time. During that wait, change detection for the hand is suppressed.
     */
    private boolean pendingMainActionClear;
    private boolean pendingOffActionClear;
    private AnimationClip pendingMainActionClearClip;
    private AnimationClip pendingOffActionClearClip;
    private float pendingMainActionClearTime;
    private float pendingOffActionClearTime;

    /**
     * Compared by identity against the pose handler's primary (or, when detached, secondary) clip
     * to tell whether the hand_in is still running.
     */
    private AnimationClip activeHandInClip;
    /** Offhand hand_in clip played in the secondary slot during a split dual-hand hand_in. */
    private AnimationClip activeHandInSecondaryClip;
    private AnimationClip activeHandOutClip;
    /**
     * Arm the hand_in was posed on. Null means both arms or a custom single-hand split, which
     * shouldClearOffhandReveal treats as not covering the offhand.
     */
    private class_1306 activeHandInArm;
    /**
     * The offhand equip was moved to the secondary slot so a main-hand action can own the primary
     * clip. It only applies while cycleOff is set and cycleMain is not.
     */
    private boolean detachedOffhandEquip;
    /**
     * Set when a main-hand change arrives during a detached offhand hand_in. handleRaising then
     * waits for that clip to leave the secondary slot before lowering the main hand.
     */
    private boolean deferMainEquipUntilDetachedOffhandCompletes;
    /**
     * The equip runs in the pose handler's secondary slot next to an active shield on the other
     * hand. Several blockers and clip stops are skipped while it is set.
     */
    private boolean shieldOppositeEquip;
    private String lastOffhandDebugSnapshot = "";

    /**
     * Updates the equip state machine each tick, handling transitions between idle, hand_out, and hand_in phases.
     */
    public void tick(class_310 client) {
        // Nothing to animate without a client player. The state is kept unchanged until one
        // exists.
        if (client == null || client.field_1724 == null) {
            return;
        }

        class_746 player = client.field_1724;
        if (!initialized) {
            initialize(player);
        }
        // The shield-opposite condition is checked again on every non-idle tick. When it stops
        // applying, the secondary clip pinned for it is released.
        if (phase != Phase.IDLE) {
            boolean previousShieldOppositeEquip = shieldOppositeEquip;
            shieldOppositeEquip = shouldRunOppositeHandEquipOverShield(player);
            if (previousShieldOppositeEquip && !shieldOppositeEquip) {
                PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
            }
        }
        // While a single-hand shield-opposite equip runs, the request is held rather than dropped,
        // so the sync happens on the first tick after it ends.
        if (syncRequested && !shouldDeferRenderedSyncDuringShieldOppositeEquip()) {
            syncRequested = false;
            syncRenderedItems(player);
        }

        class_1799 currentMain = player.method_6047();
        class_1799 currentOff = player.method_6079();
        // Latches are set before change detection, so a skip-flagged stack seen during its use
        // clip is honoured when its change is processed below.
        updateSkipEquipLatches(currentMain, currentOff);
        boolean hotbarChanged = updateHotbarSlot(player);
        // Streak is capped at 8 and only reset after the window has fully run down with no further
        // change. See the constants for a traced example.
        if (hotbarChanged) {
            hotbarChangeStreak = Math.min(8, hotbarChangeStreak + 1);
            hotbarRapidWindowTicks = HOTBAR_RAPID_WINDOW_TICKS;
        } else if (hotbarRapidWindowTicks > 0) {
            hotbarRapidWindowTicks--;
        } else {
            hotbarChangeStreak = 0;
        }
        boolean blockingClipActive = isBlockingEquipClipActive(currentMain);
        // Throws and shots block equips. If the main hand emptied during one, the rendered main is
        // dropped at once, so the emptied hand is not drawn with the old stack.
        if (blockingClipActive) {
            pausedByUseClip = true;
            if (currentMain.method_7960() && !renderedMain.method_7960()) {
                renderedMain = class_1799.field_8037;
            }
        } else if (pausedByUseClip && phase != Phase.IDLE) {
            resumeEquipClip(player);
            pausedByUseClip = false;
        } else if (pausedByUseClip) {
            pausedByUseClip = false;
        }
        // A true result holds that hand's old stack until its action clip passes the clear time,
        // so the emptying is not seen as a change yet.
        boolean suppressMainEquipChange = updatePendingActionClearMain(currentMain, currentOff);
        boolean suppressOffEquipChange = updatePendingActionClearOff(currentOff, currentMain);
        // A hotbar move counts as a change even when the two stacks compare equal, unless both are
        // empty. Example: two slots holding identical stacks still play an equip, while two empty
        // slots do not.
        boolean mainChanged = !suppressMainEquipChange
                && (hasItemChanged(renderedMain, currentMain)
                || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain)));
        boolean offChanged = !suppressOffEquipChange && hasItemChanged(renderedOff, currentOff);
        // Offhand flags are refreshed before the phase handler so its decisions and
        // applyEquipOverrides see this tick's values.
        updateOffhandRevealPending(player, currentOff, offChanged);
        updateOffhandAwaitingHandIn(player, currentOff);
        suppressOffhandRender = shouldSuppressOffhandRender(currentOff);

        switch (phase) {
            case IDLE -> handleIdle(client, player, currentMain, currentOff, mainChanged, offChanged);
            case LOWERING -> handleLowering(client, player, currentMain, currentOff, hotbarChanged);
            case RAISING -> handleRaising(client, player, currentMain, currentOff, hotbarChanged);
        }

        equipActive = phase != Phase.IDLE;
        activeType = switch (phase) {
            case IDLE -> null;
            case LOWERING -> "hand_out";
            case RAISING -> "hand_in";
        };

        // Held at 2 while an offhand hand_out runs. Counting down 2 → 1 → 0 keeps
        // shouldTreatHandOutActive true through the first tick after the phase leaves LOWERING.
        if ("hand_out".equals(activeType) && cycleOff) {
            handOutGraceTicks = 2;
        } else if (handOutGraceTicks > 0) {
            handOutGraceTicks--;
        }

        // Every hand and type pair is either set or cleared on each tick, so a persistent type
        // from an earlier phase cannot linger. The offhand hand_out is left off when
        // shouldSuppressOffhandHandOut applies.
        if (phase == Phase.LOWERING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(class_1268.field_5808, "hand_out", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, currentOff)) {
                ItemAnimationManager.setPersistentType(class_1268.field_5810, "hand_out", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_out");
            }
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_in");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_in");
        } else if (phase == Phase.RAISING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(class_1268.field_5808, "hand_in", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.setPersistentType(class_1268.field_5810, "hand_in", false);
            } else {
                ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_in");
            }
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_out");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_out");
        } else {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_out");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_out");
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "hand_in");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "hand_in");
        }

        logOffhandState(player, currentOff);
    }

    public HandEquipStateMachine() {
        // Registers this object for all static calls. Constructing a second one redirects them to
        // the newer instance.
        instance = this;
    }

    /**
     * Requests a sync of rendered items on the next tick.
     */
    public static void requestRenderedSync() {
        syncRequested = true;
    }

    /**
     * Forces a hand_out/hand_in cycle for a hand after a pickup. A null hand defaults to
     * field_5808.
     */
    public static void triggerPickupEquipCycle(class_310 client, class_1268 hand) {
        if (instance == null || client == null) {
            return;
        }
        // The pattern match also rejects a null player.
        if (!((Object) client.field_1724 instanceof class_746 localPlayer)) {
            return;
        }
        class_1268 targetHand = hand == null ? class_1268.field_5808 : hand;
        instance.forcePickupEquipCycle(localPlayer, targetHand);
    }

    /**
     * Same entry checks as triggerPickupEquipCycle, but the cycle keeps the rendered stack, so the
     * old item is shown lowering.
     */
    public static void triggerImmediateEquipCycle(class_310 client, class_1268 hand) {
        if (instance == null || client == null) {
            return;
        }
        if (!((Object) client.field_1724 instanceof class_746 localPlayer)) {
            return;
        }
        class_1268 targetHand = hand == null ? class_1268.field_5808 : hand;
        instance.forceImmediateEquipCycle(localPlayer, targetHand);
    }

    private void handleIdle(class_310 client, class_746 player, class_1799 currentMain, class_1799 currentOff,
                            boolean mainChanged, boolean offChanged) {
        // During walk-on-water, only main-only changes or a full main/off exchange may still play
        // an equip. Other changes fall through to the usual blockers.
        boolean walkOnWaterActive = isWalkOnWaterPoseActive() || CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
        boolean functionalOffhandSwap = isFunctionalOffhandSwap(renderedMain, renderedOff, currentMain, currentOff,
                mainChanged, offChanged, false);
        boolean allowWalkOnWaterEquip = walkOnWaterActive
                && ((mainChanged && !offChanged) || functionalOffhandSwap);
        // A hand leaving a blacklisted stack takes priority and consumes the whole tick, including
        // its countdown ticks.
        if (handleBlacklistToPunchyTransition(player, currentMain, currentOff, mainChanged, offChanged)) {
            return;
        }
        // Skip-equip swap in progress: changes keep overwriting pending, and everything lands at
        // once without a clip when the use window closes.
        if (deferSwapWithoutEquip) {
            if (mainChanged || offChanged) {
                queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            }
            if (!isSkipHandEquipWindowActive()) {
                applyPending(player);
                deferSwapWithoutEquip = false;
                skipNextEquipMain = false;
                skipNextEquipOff = false;
            } else {
                applyEquipOverrides(player);
            }
            return;
        }

        // Right after mining with a clip that hand_out may blend from, lowering starts at once.
        // This bypasses the looping and blocker checks below. The recent-mining window is
        // 250,000,000 ns (0.25 s).
        if ((mainChanged || offChanged) && shouldPreserveCurrentClipForHandOut()
                && (ItemAnimationManager.isTypeActive("mining") || MiningActionTracker.wasRecentMining(250_000_000L))) {
            queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            startLowering(player);
            return;
        }

        // A looping action clip owns the pose, so new stacks are adopted instantly with no
        // animation and nothing is left pending.
        if (isLoopingActionClip() && !allowWalkOnWaterEquip) {
            if (mainChanged || offChanged) {
                trace("idle_kept_looping_action", player);
            }
            if (mainChanged) {
                renderedMain = copyStack(currentMain);
            }
            if (offChanged) {
                renderedOff = copyStack(currentOff);
            }
            pendingMainChange = false;
            pendingOffChange = false;
            applyEquipOverrides(player);
            return;
        }
        boolean blockEquip = shouldBlockEquip(client, currentMain, mainChanged, offChanged);
        // A blocked change is kept as pending without starting a clip. Hands emptied outside the
        // used hand are cleared from view right away.
        if (!allowWalkOnWaterEquip && blockEquip && (mainChanged || offChanged)) {
            clearRenderedEmptyHandsWhileUseBlocksEquip(player, currentMain, currentOff, mainChanged, offChanged);
            queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            applyEquipOverrides(player);
            return;
        }
        // Because of the return above, this is reached when nothing changed. Re-copying the live
        // stacks also picks up component differences that hasItemChanged ignores.
        if (!allowWalkOnWaterEquip && blockEquip || (!mainChanged && !offChanged)) {
            renderedMain = copyStack(currentMain);
            renderedOff = copyStack(currentOff);
            hideOffhandTridentThrowCache = false;
            applyEquipOverrides(player);
            return;
        }

        // Skip-flagged swaps are parked in pending and handled by the deferSwapWithoutEquip branch
        // on later ticks.
        if (shouldSkipHandEquipOnSwap(currentMain, currentOff, mainChanged, offChanged)) {
            queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            deferSwapWithoutEquip = true;
            applyEquipOverrides(player);
            return;
        }

        queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
        hideOffhandTridentThrowCache = shouldHideOffhandTridentThrowCache(currentOff, offChanged);
        startLowering(player);
    }

    /**
     * Clearing the rendered stack makes hand_out run with an empty hand, and the reveal flags keep
     * the picked-up stack hidden until hand_in. Only the chosen hand is cycled.
     */
    private void forcePickupEquipCycle(class_746 player, class_1268 hand) {
        if (player == null) {
            return;
        }

        class_1799 currentMain = player.method_6047();
        class_1799 currentOff = player.method_6079();
        if (hand == class_1268.field_5810) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            renderedOff = class_1799.field_8037;
            pendingMainChange = false;
            pickupRevealOffOnRaise = true;
            pickupRevealMainOnRaise = false;
        } else {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            renderedMain = class_1799.field_8037;
            pendingOffChange = false;
            pickupRevealMainOnRaise = true;
            pickupRevealOffOnRaise = false;
        }

        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        pausedByUseClip = false;
        // From IDLE a fresh hand_out starts. From RAISING the hand_in is dropped and lowering
        // restarts. In LOWERING the running hand_out continues with the new pending stack.
        if (phase == Phase.IDLE) {
            startLowering(player);
            return;
        }

        if (phase == Phase.RAISING) {
            activeHandInClip = null;
            activeHandInArm = null;
            // The phase is reset first so that, if startLowering exits early, the machine is idle
            // rather than RAISING with no hand_in clip.
            phase = Phase.IDLE;
            startLowering(player);
            return;
        }

        applyEquipOverrides(player);
    }

    /**
     * Unlike the pickup variant, the rendered stack is kept, so hand_out shows the old item, and
     * the new stack is applied at the normal swap point.
     */
    private void forceImmediateEquipCycle(class_746 player, class_1268 hand) {
        if (player == null) {
            return;
        }

        class_1799 currentMain = player.method_6047();
        class_1799 currentOff = player.method_6079();
        if (hand == class_1268.field_5810) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            pendingMainChange = false;
        } else {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            pendingOffChange = false;
        }

        pickupRevealMainOnRaise = false;
        pickupRevealOffOnRaise = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        pausedByUseClip = false;
        if (phase == Phase.RAISING) {
            activeHandInClip = null;
            activeHandInArm = null;
            phase = Phase.IDLE;
        }
        // LOWERING only refreshes overrides: the running hand_out swaps to the new pending stack
        // when it reaches its swap point.
        if (phase == Phase.IDLE) {
            startLowering(player);
        } else {
            applyEquipOverrides(player);
        }
    }

    /**
     * Detects transitions from blacklisted item (e.g. vanilla animation) to an item with Punchy animations.
     * Queues hand_in with grace-tick delay so the vanilla animation can finish.
     */
    private boolean handleBlacklistToPunchyTransition(class_746 player, class_1799 currentMain, class_1799 currentOff,
                                                      boolean mainChanged, boolean offChanged) {
        if (player == null) {
            return false;
        }
        boolean queued = false;
        // Queues a hand whose rendered stack is blacklisted and whose hand no longer is. The flag
        // guard stops the countdown being restarted on later ticks.
        if (!pendingBlacklistHandInMain
                && mainChanged
                && wasItemBlacklisted(renderedMain)
                && !isHandBlacklisted(player, class_1268.field_5808)) {
            pendingBlacklistHandInMain = true;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            vanillaHandOutMainTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        if (!pendingBlacklistHandInOff
                && offChanged
                && wasItemBlacklisted(renderedOff)
                && !isHandBlacklisted(player, class_1268.field_5810)) {
            pendingBlacklistHandInOff = true;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            vanillaHandOutOffTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        // Returning false hands the tick back to the normal idle logic. Returning true below means
        // this method owns the tick.
        if (!queued && !pendingBlacklistHandInMain && !pendingBlacklistHandInOff) {
            return false;
        }

        if (pendingBlacklistHandInMain && vanillaHandOutMainTicks > 0) {
            vanillaHandOutMainTicks--;
        }
        if (pendingBlacklistHandInOff && vanillaHandOutOffTicks > 0) {
            vanillaHandOutOffTicks--;
        }

        boolean readyMain = pendingBlacklistHandInMain && vanillaHandOutMainTicks <= 0;
        boolean readyOff = pendingBlacklistHandInOff && vanillaHandOutOffTicks <= 0;
        // Still counting down: only overrides are refreshed, and the rendered stack stays so the
        // vanilla animation can finish.
        if (!readyMain && !readyOff) {
            applyEquipOverrides(player);
            return true;
        }

        // Pending is re-copied from the live stack because it may have changed during the
        // countdown.
        if (readyMain) {
            pendingBlacklistHandInMain = false;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (readyOff) {
            pendingBlacklistHandInOff = false;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        // Goes straight to hand_in without any hand_out. A hand still counting down keeps its
        // pending flag, and finishRaise later clears its latch and raises it through
        // restartRaisingFromPending.
        cycleMain = readyMain;
        cycleOff = readyOff;
        blacklistTransitionHandIn = true;
        applyPending(player);
        startRaising(player);
        return true;
    }

    private void handleLowering(class_310 client, class_746 player, class_1799 currentMain, class_1799 currentOff,
                                boolean hotbarChanged) {
        // Outside shield-opposite mode, a looping action during hand_out cancels the cycle and
        // shows the live stacks.
        if (!shieldOppositeEquip && isLoopingActionClip()) {
            resetToCurrent(player);
            return;
        }
        // A throw or shot pauses the cycle. tick resumes it through resumeEquipClip when that clip
        // ends.
        if (!shieldOppositeEquip && isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        // Another action took the primary slot. The offhand equip is kept in the secondary slot if
        // possible. Otherwise the cycle exits while leaving the secondary clip playing.
        if (isInterruptedByOtherClip()) {
            if (tryDetachOffhandDuringAction(player)) {
                return;
            }
            exitEquipPreservingSecondary(player);
            return;
        }

        // The held stacks changed again during hand_out. Each branch below restarts or shortens
        // the cycle so the newest stack is the one raised.
        boolean changedNow = updatePendingIfChanged(player, currentMain, currentOff, hotbarChanged);
        if (changedNow) {
            if (detachedOffhandEquip) {
                restartSwapAfterDetachedAction(player);
                startLowering(player);
                return;
            }
            // During rapid main-hand scrolling the rest of hand_out is skipped, and the newest
            // stack is swapped in and raised at once.
            if (isRapidHotbarScrollActive() && pendingMainChange && !pendingOffChange) {
                swapTriggered = true;
                applyPending(player);
                startRaising(player);
                return;
            }
            // Repeated full main/off exchanges (one this tick, or two within 10 ticks) go directly
            // to hand_in instead of replaying hand_out each time.
            if (shouldForceDirectHandInOnRapidRepeat(player)) {
                forceDirectHandInFromPending(player);
                return;
            }
            startLowering(player);
            return;
        }

        boolean handOutReadyToSwap = shouldSwapNow() || isHandOutInEarlyTransitionWindow();
        if (!swapTriggered && handOutReadyToSwap) {
            swapTriggered = true;
            // Evaluated before applyPending because it reads pendingOffChange, which applyPending
            // clears. An offhand-only removal ends with no hand_in.
            boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
            applyPending(player);
            if (!skipRaise && !shouldSkipRaiseForOffhandRemovalAfter(player)) {
                startRaising(player);
            } else {
                finishLoweringWithoutRaise(player);
            }
            return;
        }
        // The hand_out stopped or was replaced before its swap point. The stacks are swapped now
        // with the same raise-or-finish decision.
        if (!isClipPlaying(activeHandOutClip)) {
            boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
            applyPending(player);
            if (!skipRaise && !shouldSkipRaiseForOffhandRemovalAfter(player)) {
                startRaising(player);
            } else {
                finishLoweringWithoutRaise(player);
            }
        }
    }

    private void handleRaising(class_310 client, class_746 player, class_1799 currentMain, class_1799 currentOff,
                               boolean hotbarChanged) {
        // Pickup stacks held back during LOWERING become visible at the start of each RAISING
        // tick.
        revealPickupStackOnRaise(player);

        // Waits for the detached offhand hand_in to leave the secondary slot, then starts the
        // deferred main-hand hand_out.
        if (deferMainEquipUntilDetachedOffhandCompletes && detachedOffhandEquip) {
            if (isDetachedOffhandEquipClipActive()) {
                return;
            }
            beginDeferredMainEquipAfterDetachedOffhand(player);
            return;
        }

        boolean changedNow = updatePendingIfChanged(player, currentMain, currentOff, hotbarChanged);
        // A change during hand_in restarts from lowering, except for the shortcuts for detached
        // offhand and rapid exchanges.
        if (changedNow) {
            if (detachedOffhandEquip) {
                // A main-only change while the offhand hand_in runs detached is postponed instead
                // of cancelling that clip. The new stack is already in pending.
                if (pendingMainChange && !pendingOffChange) {
                    deferMainEquipUntilDetachedOffhandCompletes = true;
                    trace("defer_main_equip_until_detached_offhand_finishes", player);
                    return;
                }
                restartSwapAfterDetachedAction(player);
                startLowering(player);
                return;
            }
            if (shouldForceDirectHandInOnRapidRepeat(player)) {
                forceDirectHandInFromPending(player);
            } else {
                startLowering(player);
            }
            return;
        }
        // A detached offhand equip tolerates a looping main-hand action. Otherwise the loop
        // cancels the hand_in.
        if (!shieldOppositeEquip && !isOffhandEquipDetachedForMainhandAction() && isLoopingActionClip()) {
            trace("raising_loop_guard_reset", player);
            resetToCurrent(player);
            return;
        }
        if (!shieldOppositeEquip && isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            trace("raising_interrupted_by_primary", player);
            if (tryDetachOffhandDuringAction(player)) {
                return;
            }
            exitEquipPreservingSecondary(player);
            return;
        }

        // Raising ends only when neither the primary hand_in nor the split offhand hand_in is
        // still in its slot.
        if (!isClipPlaying(activeHandInClip) && !isSecondaryEquipClipPlaying(activeHandInSecondaryClip)) {
            finishRaise(player);
        }
    }

    private boolean shouldForceDirectHandInOnRapidRepeat(class_746 player) {
        // True when a full main/off exchange was stamped on this very tick, or when two or more
        // were stamped within the last 10 ticks.
        return wasFunctionalSwapRecordedThisTick(player) || isFunctionalSwapBurstActive(player);
    }

    /**
     * Snapshots the live stacks as already shown, so no equip plays for the stacks held on the
     * first tick. It also clears every per-cycle flag.
     */
    private void initialize(class_746 player) {
        renderedMain = copyStack(player.method_6047());
        renderedOff = copyStack(player.method_6079());
        lastHotbarSlot = resolveSelectedSlot(player);
        lastOffhandEmpty = renderedOff == null || renderedOff.method_7960();
        offhandAwaitingHandIn = false;
        offhandRevealPending = false;
        suppressOffhandRender = false;
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        pickupRevealMainOnRaise = false;
        pickupRevealOffOnRaise = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        recentFunctionalSwapTicks.clear();
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        initialized = true;
    }

    /**
     * Drops the whole cycle, shows the live stacks, and records the transition tick. The secondary
     * clip is cleared too.
     */
    private void resetToCurrent(class_746 player) {
        trace("reset_to_current", player);
        resetEquipState(player, true);
        phase = Phase.IDLE;
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
    }

    /**
     * Clears all equip state and returns to rendering current items.
     * @param clearSecondaryClip when false, leaves the secondary clip playing.
     */
    private void resetEquipState(class_746 player, boolean clearSecondaryClip) {
        renderedMain = copyStack(player.method_6047());
        renderedOff = copyStack(player.method_6079());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        swapTriggered = false;
        cycleMain = false;
        cycleOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.method_7960();
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        clearPendingActionClears();
        // Dual-handed detection is turned back on, since startLowering and startRaising may have
        // disabled it for single-arm equips.
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        if (clearSecondaryClip) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
    }

    /**
     * Like resetToCurrent, but the secondary clip keeps playing, such as a detached offhand equip
     * or a shield-side clip.
     */
    private void exitEquipPreservingSecondary(class_746 player) {
        trace("exit_equip_preserving_secondary", player);

        resetEquipState(player, false);
        phase = Phase.IDLE;
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
    }

    /**
     * Syncs rendered items to player's current inventory.
     */
    private void syncRenderedItems(class_746 player) {
        renderedMain = copyStack(player.method_6047());
        renderedOff = copyStack(player.method_6079());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.method_7960();
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        recentFunctionalSwapTicks.clear();
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        // A walk-on-water clip on the offhand arm survives the sync as long as no offhand
        // transition is pending.
        if (!shouldPreserveWalkOnWaterOffhandSecondary()) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        applyEquipOverrides(player);
    }

    /**
     * Ends hand_in and clears the cycle flags. The pose handler keeps a walk-on-water or
     * compat-idle secondary clip and clears any other one.
     */
    private void finishRaise(class_746 player) {
        trace("finish_raise", player);

        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandInClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
        boolean preserveCompatIdleSecondary = PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle();
        debugWalkOnWaterEquip("finishRaise", preserveWalkOnWaterSecondary || preserveCompatIdleSecondary);
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        if (!preserveWalkOnWaterSecondary && !preserveCompatIdleSecondary) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        clearPendingActionClears();
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
        // Stacks still pending at this point are raised directly, without another hand_out.
        if (pendingMainChange || pendingOffChange) {
            restartRaisingFromPending(player);
        }
    }

    /**
     * Cycles exactly the pending hands, shows them and starts hand_in. It does nothing when
     * nothing is pending.
     */
    private void restartRaisingFromPending(class_746 player) {
        if (!pendingMainChange && !pendingOffChange) {
            return;
        }

        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;

        applyPending(player);
        startRaising(player);
    }

    /**
     * Skips the rest of hand_out: the pending stacks are shown and hand_in starts. A detached
     * offhand instead restarts with a full lowering.
     */
    private void forceDirectHandInFromPending(class_746 player) {
        if (!pendingMainChange && !pendingOffChange) {
            return;
        }

        if (detachedOffhandEquip) {
            restartSwapAfterDetachedAction(player);
            startLowering(player);
            return;
        }

        clearSecondaryClipUnlessPreservingWalkOnWater("forceDirectHandInFromPending");
        activeHandOutClip = null;
        activeHandInClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        swapTriggered = true;
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        applyPending(player);
        startRaising(player);
    }

    /**
     * Leaves detached mode and releases the secondary slot so a following startLowering begins
     * from a clean pose state.
     */
    private void restartSwapAfterDetachedAction(class_746 player) {
        trace("restart_swap_after_detached_action", player);
        detachedOffhandEquip = false;
        deferMainEquipUntilDetachedOffhandCompletes = false;
        activeHandInClip = null;
        activeHandInSecondaryClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        shieldOppositeEquip = false;
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
    }

    /** True while the detached offhand equip clip is still in the secondary slot. */
    private boolean isDetachedOffhandEquipClipActive() {
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        return secondary != null && (secondary == activeHandInClip || secondary == activeHandOutClip);
    }

    /**
     * After a main-hand action interrupted the first offhand equip, delay main hand_out until
     * the detached offhand hand_in completes, then run main equip normally.
     */
    private void beginDeferredMainEquipAfterDetachedOffhand(class_746 player) {
        // Offhand is dropped from the cycle and the secondary slot released. startLowering then
        // sets up a fresh cycle from the pending main-hand change.
        trace("begin_deferred_main_equip_after_detached_offhand", player);
        deferMainEquipUntilDetachedOffhandCompletes = false;
        detachedOffhandEquip = false;
        cycleOff = false;
        activeHandInClip = null;
        activeHandInSecondaryClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        phase = Phase.IDLE;
        startLowering(player);
    }

    /**
     * The exchange check compares against the older stacks (pending when set, else rendered)
     * before they are overwritten. The flags are assigned, not accumulated.
     */
    private void queuePending(class_746 player, class_1799 currentMain, class_1799 currentOff,
                              boolean mainChanged, boolean offChanged, boolean hotbarChanged) {
        recordFunctionalSwapIfNeeded(player, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
        pendingMainChange = mainChanged;
        pendingOffChange = offChanged;
        if (mainChanged) {
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOff = copyStack(currentOff);
        }
    }

    private void startLowering(class_746 player) {
        trace("start_lowering", player);
        deferSwapWithoutEquip = false;
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        // The trident-cache hide only survives when the offhand is cycling from a class_1835 stack
        // to empty.
        if (!cycleOff
                || pendingOff == null
                || !pendingOff.method_7960()
                || renderedOff == null
                || !(renderedOff.method_7909() instanceof class_1835)) {
            hideOffhandTridentThrowCache = false;
        }
        boolean autoWalkOnWaterBlend = isWalkOnWaterPoseActive()
                || CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
        // Too early in walk_on_water_start to rebase from it. Returning leaves the phase IDLE, and
        // the still-detected change retries on a later tick.
        if (autoWalkOnWaterBlend && shouldDelayWalkOnWaterHandOut()) {
            return;
        }
        // Read before the clip is chosen, because rapid main-hand lowering both speeds up the clip
        // and skips its blend-in.
        boolean rapidHotbarLowering = cycleMain && isRapidHotbarScrollActive();
        shieldOppositeEquip = shouldRunOppositeHandEquipOverShield(player);
        // Other action clips are stopped unless a shield-side equip runs beside them or hand_out
        // will blend from them.
        if (!shieldOppositeEquip && !shouldPreserveCurrentClipForHandOut()) {
            stopConflictingClip();
        }
        EquipSelection selection = resolveHandOutClip();
        AnimationClip clip = selection.clip;
        // Both hands cycle but the chosen custom clip belongs to one hand. If that clip has no
        // bone names for the other arm, the other hand plays its default hand_out in the secondary
        // slot.
        boolean customSingleHand = cycleMain && cycleOff
                && selection.explicitCustom
                && selection.hand != null;
        boolean splitRebasedSwapHands = false;
        class_1268 customSingleHandOther = null;
        AnimationClip customSingleHandSecondary = null;
        if (customSingleHand) {
            class_310 client = class_310.method_1551();
            class_1268 other = selection.hand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_out", client, other);
            class_1306 otherArm = player == null ? null : resolveArm(player, other);
            if (defaultClip != null && !clipHasTracksForArm(selection.clip, otherArm)) {
                customSingleHandOther = other;
                customSingleHandSecondary = defaultClip;
                clip = selection.clip;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        // No custom clip: the default hand_out is used, for the offhand only when the offhand
        // alone cycles.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            class_310 client = class_310.method_1551();
            class_1268 hand = (cycleOff && !cycleMain) ? class_1268.field_5810 : class_1268.field_5808;
            clip = PunchyAnimationManager.resolveHandedClip("hand_out", client, hand);
        } else if (!customSingleHand) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        // For a both-hands exchange that blends from a previous action, the action's arm plays its
        // hand_out as primary and the other hand plays its own as secondary.
        if (!customSingleHand && cycleMain && cycleOff && !autoWalkOnWaterBlend
                && shouldBlendHandOutFromCurrent() && player != null) {
            class_1306 previousActionArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            if (previousActionArm != null) {
                class_1268 primaryHand = resolveHandForArm(player, previousActionArm);
                class_1268 otherHand = primaryHand == class_1268.field_5808
                        ? class_1268.field_5810 : class_1268.field_5808;
                class_310 client = class_310.method_1551();
                AnimationClip primaryClip =
                        PunchyAnimationManager.resolveHandedClip("hand_out", client, primaryHand);
                AnimationClip secondaryClip =
                        PunchyAnimationManager.resolveHandedClip("hand_out", client, otherHand);
                if (primaryClip != null && secondaryClip != null) {
                    clip = primaryClip;
                    customSingleHandOther = otherHand;
                    customSingleHandSecondary = secondaryClip;
                    splitRebasedSwapHands = true;
                }
            }
        }
        // No clip exists at all. Each cycling hand gets a one-shot item type, and the stacks swap
        // and raise immediately.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, player.method_6079())) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_out");
            }
            clearSecondaryClipUnlessPreservingWalkOnWater("startLowering:noClip");
            applyPending(player);
            startRaising(player);
            return;
        }
        activeHandOutClip = clip;
        swapTriggered = false;
        applyEquipOverrides(player);

        // Null means both arms. A custom single-hand clip is pinned to its own hand's arm, and a
        // split uses the previous action's arm.
        class_1306 arm = resolveActiveArm(player);
        if (customSingleHand) {
            arm = resolveArm(player, selection.hand);
        } else if (splitRebasedSwapHands && player != null) {
            arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        }
        if (autoWalkOnWaterBlend && cycleMain && cycleOff) {
            arm = null;
        }
        // Exactly one hand cycles. Unless a custom clip has dual-handed effects, the pose handler
        // is told to ignore dual-handed detection.
        boolean forceSingleArmEquip = cycleMain ^ cycleOff;
        boolean customDualHandedEquip = selection.explicitCustom
                && PunchyAnimationManager.hasAnyDualHandedEffect(clip);
        boolean ignoreDynamicDualHanded = autoWalkOnWaterBlend || (forceSingleArmEquip && !customDualHandedEquip);
        if (!ignoreDynamicDualHanded
                && PunchyAnimationManager.isDualHandedActive(class_310.method_1551(), clip, 0)) {
            arm = null;
        }
        // Equip speed compensates for the global ANIMATION_SPEED. For example 0.5 gives 2.0, which
        // rapid scrolling raises to 5.2.
        float speedMultiplier = resolveEquipSpeedMultiplier();
        if (rapidHotbarLowering) {
            speedMultiplier *= HOTBAR_HAND_OUT_SPEED_BOOST;
        }
        // Shield-side equips play only in the secondary slot, starting at the first active
        // keyframe, and leave the shield's primary clip alone.
        if (shieldOppositeEquip) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, arm, speedMultiplier, handOutStartTime);
            phase = Phase.LOWERING;
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(ignoreDynamicDualHanded);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        preserveWalkOnWaterOffhandDuringMainhandEquip(player, autoWalkOnWaterBlend);
        if ((customSingleHand || splitRebasedSwapHands)
                && customSingleHandSecondary != null && customSingleHandOther != null) {
            class_1306 otherArm = resolveArm(player, customSingleHandOther);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
        }
        // A blend-in is skipped for rapid scrolling, for built-in clips with no config entry, and
        // for entries that ask for it.
        boolean skipBlendIn = rapidHotbarLowering
                || selection.entry == null
                || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        // Walk-on-water rebases hand_out from the current pose. A both-hands cycle uses both arms
        // with the offhand as source, and a single hand uses its own arm.
        if (autoWalkOnWaterBlend) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            if (cycleMain && cycleOff) {
                PunchyAnimationManager.setSourceHand(class_310.method_1551(), class_1268.field_5810);
                PunchyAnimationManager.POSE_HANDLER.setRebaseUseBothArmsForNextPlay(true);
            } else {
                PunchyAnimationManager.setSourceHand(class_310.method_1551(), resolveHandForArm(player, arm));
                if (arm != null) {
                    PunchyAnimationManager.POSE_HANDLER.setRebaseSourceArmForNextPlay(arm);
                }
            }
            PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(0.95f);
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrent(clip, speedMultiplier, false, handOutStartTime);
        } else {
            // Playback is chosen in this order: rebase from swim when no pose clip plays, rebase
            // to origin when the entry asks for it, blend from the current clip, or a plain play.
            if (shouldBlendHandOutFromSwim()) {
                float handOutStartTime = resolveEquipBlendStartTime(clip);
                PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromHandlerReturnToOrigin(
                        PunchyAnimationManager.SWIM_HANDLER, clip, speedMultiplier, false, handOutStartTime);
            } else if (CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip)) {
                float handOutStartTime = resolveEquipBlendStartTime(clip);
                PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier,
                        false, handOutStartTime);
            } else if (shouldBlendHandOutFromCurrent()) {
                float handOutStartTime = resolveEquipBlendStartTime(clip);
                PunchyAnimationManager.POSE_HANDLER.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, handOutStartTime);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
            }
        }
        phase = Phase.LOWERING;
    }

    private void startRaising(class_746 player) {
        trace("start_raising", player);
        // A detached offhand-only cycle raises in the secondary slot, leaving the primary clip to
        // the main-hand action.
        if (detachedOffhandEquip && cycleOff && !cycleMain) {
            startDetachedOffhandRaising(player);
            return;
        }
        suppressOffhandRender = false;
        boolean autoWalkOnWaterBlend = CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
        if (!shieldOppositeEquip) {
            stopConflictingClip();
        }
        // An empty offhand has nothing to raise. An offhand-only cycle ends here, and a both-hands
        // cycle continues with the main hand alone.
        if (player != null && cycleOff) {
            class_1799 currentOff = player.method_6079();
            if (currentOff == null || currentOff.method_7960()) {
                if (!cycleMain) {
                    finishLoweringWithoutRaise(player);
                    return;
                }
                cycleOff = false;
            }
        }
        EquipSelection selection = resolveHandInClip(player);
        AnimationClip clip = selection.clip;
        boolean splitDualHandIn = false;
        EquipSelection splitMainSelection = null;
        EquipSelection splitOffSelection = null;
        // For a both-hands cycle, each hand resolves its own hand_in (custom first, default
        // otherwise). When both exist, main plays as primary and offhand as secondary.
        if (cycleMain && cycleOff && player != null) {
            class_1799 mainTarget = resolveRaiseTargetStack(class_1268.field_5808, pendingMain, renderedMain, player);
            class_1799 offTarget = resolveRaiseTargetStack(class_1268.field_5810, pendingOff, renderedOff, player);
            splitMainSelection = resolveCustomEquipClip(mainTarget, class_1268.field_5808, "hand_in");
            splitOffSelection = resolveCustomEquipClip(offTarget, class_1268.field_5810, "hand_in");
            class_310 client = class_310.method_1551();
            if (splitMainSelection.clip == null) {
                splitMainSelection = new EquipSelection(
                        PunchyAnimationManager.resolveHandedClip("hand_in", client, class_1268.field_5808),
                        null, class_1268.field_5808, false);
            }
            if (splitOffSelection.clip == null) {
                splitOffSelection = new EquipSelection(
                        PunchyAnimationManager.resolveHandedClip("hand_in", client, class_1268.field_5810),
                        null, class_1268.field_5810, false);
            }
            if (splitMainSelection.clip != null && splitOffSelection.clip != null) {
                splitDualHandIn = true;
                selection = splitMainSelection;
                clip = selection.clip;
            }
        }
        boolean customSingleHand = !splitDualHandIn && cycleMain && cycleOff
                && selection.explicitCustom
                && selection.hand != null;
        class_1268 customSingleHandOther = null;
        AnimationClip customSingleHandSecondary = null;
        if (customSingleHand) {
            class_310 client = class_310.method_1551();
            class_1268 other = selection.hand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_in", client, other);
            class_1306 otherArm = player == null ? null : resolveArm(player, other);
            if (defaultClip != null && !clipHasTracksForArm(selection.clip, otherArm)) {
                customSingleHandOther = other;
                customSingleHandSecondary = defaultClip;
                clip = selection.clip;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        // No custom clip: the default hand_in is used, for the offhand only when the offhand alone
        // cycles.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            class_310 client = class_310.method_1551();
            class_1268 hand = (cycleOff && !cycleMain) ? class_1268.field_5810 : class_1268.field_5808;
            clip = PunchyAnimationManager.resolveHandedClip("hand_in", client, hand);
        } else if (!customSingleHand) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        // No hand_in clip at all. Each cycling hand gets a one-shot item type and the machine
        // returns straight to idle.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_in");
            }
            PunchyAnimationManager.clearAllEquipOverrides();
            clearSecondaryClipUnlessPreservingWalkOnWater("startRaising:noClip");
            phase = Phase.IDLE;
            cycleMain = false;
            cycleOff = false;
            offhandRevealPending = false;
            offhandAwaitingHandIn = false;
            blacklistTransitionHandIn = false;
            pickupRevealMainOnRaise = false;
            pickupRevealOffOnRaise = false;
            return;
        }
        activeHandInClip = clip;
        if (splitDualHandIn && splitOffSelection != null) {
            activeHandInSecondaryClip = splitOffSelection.clip;
        }
        applyEquipOverrides(player);
        // The secondary slot is cleared except for shield-side equips, a walk-on-water main-only
        // cycle, or when the split offhand clip already occupies it.
        if (!shieldOppositeEquip
                && (!autoWalkOnWaterBlend || !cycleMain || cycleOff)
                && !isSecondaryEquipClipPlaying(activeHandInSecondaryClip)) {
            clearSecondaryClipUnlessPreservingWalkOnWater("startRaising");
        }

        class_1306 poseArm = resolveActiveArm(player);
        if (customSingleHand) {
            poseArm = resolveArm(player, selection.hand);
        }
        boolean forceSingleArmEquip = cycleMain ^ cycleOff;
        boolean customDualHandedEquip = selection.explicitCustom
                && PunchyAnimationManager.hasAnyDualHandedEffect(clip);
        boolean ignoreDynamicDualHanded = splitDualHandIn || autoWalkOnWaterBlend
                || (forceSingleArmEquip && !customDualHandedEquip);
        if (splitDualHandIn) {
            poseArm = resolveArm(player, class_1268.field_5808);
        }
        if (!ignoreDynamicDualHanded
                && PunchyAnimationManager.isDualHandedActive(class_310.method_1551(), clip, 0)) {
            poseArm = null;
        }
        // A custom single-hand split records no arm, so shouldClearOffhandReveal does not treat
        // the offhand as covered by this hand_in.
        activeHandInArm = customSingleHand ? null : poseArm;
        float speedMultiplier = resolveEquipSpeedMultiplier();
        // Shield-side hand_in plays from time 0 in the secondary slot only, leaving the shield
        // clip untouched.
        if (shieldOppositeEquip) {
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, poseArm, speedMultiplier, 0f);
            blacklistTransitionHandIn = false;
            phase = Phase.RAISING;
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(ignoreDynamicDualHanded);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(poseArm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        preserveWalkOnWaterOffhandDuringMainhandEquip(player, autoWalkOnWaterBlend);
        // The offhand arm is cleared first so the split offhand hand_in starts from a neutral arm,
        // not a leftover pose.
        if (splitDualHandIn && splitOffSelection != null && splitOffSelection.clip != null && player != null) {
            class_1306 offArm = resolveArm(player, class_1268.field_5810);
            PunchyAnimationManager.POSE_HANDLER.requestClearArm(offArm);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(splitOffSelection.clip, offArm, speedMultiplier);
        }
        if (customSingleHand && customSingleHandSecondary != null && customSingleHandOther != null) {
            class_1306 otherArm = resolveArm(player, customSingleHandOther);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
        }
        boolean skipBlendIn = blacklistTransitionHandIn
                || selection.entry == null
                || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        // Rebasing applies during walk-on-water, for entries that ask for it, or while swimming
        // straight after a hand_out. A null arm rebases both arms.
        if (autoWalkOnWaterBlend || CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip)
                || shouldBlendHandInFromCurrentDuringSwim()) {
            if (autoWalkOnWaterBlend) {
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(0.95f);
            }
            if (poseArm == null) {
                PunchyAnimationManager.POSE_HANDLER.setRebaseUseBothArmsForNextPlay(true);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, 0f);
        } else {
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        }
        blacklistTransitionHandIn = false;
        phase = Phase.RAISING;
    }

    private void applyPending(class_746 player) {
        // Pickup stacks stay hidden while lowering. Their pending flag stays set until
        // revealPickupStackOnRaise shows them.
        boolean deferMainForPickupReveal = pickupRevealMainOnRaise && phase == Phase.LOWERING;
        boolean deferOffForPickupReveal = pickupRevealOffOnRaise && phase == Phase.LOWERING;
        if (pendingMainChange && !deferMainForPickupReveal) {
            renderedMain = copyStack(pendingMain);
            pendingMainChange = false;
            pickupRevealMainOnRaise = false;
        }
        if (pendingOffChange && !deferOffForPickupReveal) {
            renderedOff = copyStack(pendingOff);
            pendingOffChange = false;
            pickupRevealOffOnRaise = false;
        }
        applyEquipOverrides(player);
    }

    private void revealPickupStackOnRaise(class_746 player) {
        // Only acts during RAISING, and only for hands whose pickup reveal is still outstanding.
        boolean changed = false;
        if (phase != Phase.RAISING) {
            return;
        }
        if (pickupRevealMainOnRaise && pendingMainChange) {
            renderedMain = copyStack(pendingMain);
            pendingMainChange = false;
            pickupRevealMainOnRaise = false;
            changed = true;
        }
        if (pickupRevealOffOnRaise && pendingOffChange) {
            renderedOff = copyStack(pendingOff);
            pendingOffChange = false;
            pickupRevealOffOnRaise = false;
            changed = true;
        }
        if (changed) {
            applyEquipOverrides(player);
        }
    }

    /**
     * Pushes the rendered stacks to the equip overrides. The main hand is always overridden. The
     * offhand override is cleared when the offhand is empty and not cycling, or suppressed while
     * empty.
     */
    private void applyEquipOverrides(class_746 player) {
        class_1306 mainArm = resolveArm(player, class_1268.field_5808);
        class_1306 offArm = resolveArm(player, class_1268.field_5810);

        PunchyAnimationManager.setEquipOverride(mainArm, renderedMain);

        if (!cycleOff && renderedOff.method_7960()) {
            PunchyAnimationManager.clearEquipOverride(offArm);
        } else if (suppressOffhandRender && (renderedOff == null || renderedOff.method_7960())) {
            PunchyAnimationManager.clearEquipOverride(offArm);
            // The early return also skips the arm clear below for a detached offhand whose stack
            // is suppressed and empty.
            return;
        } else {
            PunchyAnimationManager.setEquipOverride(offArm, renderedOff);
        }

        // For a detached offhand-only cycle, the offhand arm is cleared on every override refresh
        // so the main-hand action does not pose it.
        if (detachedOffhandEquip && cycleOff && !cycleMain) {
            PunchyAnimationManager.POSE_HANDLER.requestClearArm(offArm);
        }
    }

    private boolean updatePendingIfChanged(class_746 player, class_1799 currentMain, class_1799 currentOff, boolean hotbarChanged) {
        boolean mainChanged = false;
        boolean offChanged = false;
        // Changes are measured against pending when a hand already has one, else against rendered.
        // Example: rendered sword, pending pickaxe, live pickaxe gives no new change.
        class_1799 previousMain = pendingMainChange ? pendingMain : renderedMain;
        class_1799 previousOff = pendingOffChange ? pendingOff : renderedOff;

        if (pendingMainChange) {
            mainChanged = hasItemChanged(pendingMain, currentMain);
        } else {
            mainChanged = hasItemChanged(renderedMain, currentMain)
                    || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain));
        }
        if (pendingOffChange) {
            offChanged = hasItemChanged(pendingOff, currentOff);
        } else {
            offChanged = hasItemChanged(renderedOff, currentOff);
        }
        // Exchange stamps use the same previous stacks so a repeated exchange mid-cycle is
        // counted. Flags here are only ever set, never cleared.
        recordFunctionalSwapIfNeeded(player, previousMain, previousOff, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);

        if (mainChanged) {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        return mainChanged || offChanged;
    }

    private boolean shouldBlockEquip(class_310 client, class_1799 currentMain, boolean mainChanged, boolean offChanged) {
        if (client == null || client.field_1724 == null) {
            return true;
        }
        if (TridentStateMachine.isRecentActionBlockingEquip(client)) {
            return true;
        }
        if (isLoopingActionClip()) {
            return true;
        }
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            return true;
        }
        // Using an item blocks equips unless the used stack is no longer in its hand, or a shield
        // is held on the side opposite the change.
        if (client.field_1724.method_6115()
                && !isUsingStaleSwappedItem(client.field_1724)
                && !isOppositeHandSwapDuringShieldUse(client.field_1724, mainChanged, offChanged)) {
            return true;
        }
        if (isBlockingEquipClipActive(currentMain)) {
            return true;
        }
        return false;
    }

    /**
     * True while the player's use stack no longer matches the stack now in the hand it came from,
     * per method_31577. Such a use does not block an equip.
     */
    private boolean isUsingStaleSwappedItem(class_746 player) {
        if (player == null || !player.method_6115()) {
            return false;
        }
        class_1799 useStack = player.method_6030();
        if (useStack == null || useStack.method_7960()) {
            return false;
        }
        class_1268 usedHand = player.method_6058();
        if (usedHand == null) {
            return false;
        }
        class_1799 currentStack = player.method_5998(usedHand);
        return currentStack == null
                || currentStack.method_7960()
                || !class_1799.method_31577(currentStack, useStack);
    }

    /**
     * True when exactly the hand opposite an active class_1819 use changed. Example: shield in the
     * offhand and only the main hand changed.
     */
    private boolean isOppositeHandSwapDuringShieldUse(class_746 player, boolean mainChanged, boolean offChanged) {
        if (player == null) {
            return false;
        }
        class_1268 usedHand = resolveActiveShieldHand(player);
        if (usedHand == null) {
            return false;
        }
        return (usedHand == class_1268.field_5810 && mainChanged && !offChanged)
                || (usedHand == class_1268.field_5808 && offChanged && !mainChanged);
    }

    /** Shield opposite-hand equip runs alongside {@code use_shield} (idle/block); skip blocker for this combo only. */
    private boolean shouldRunOppositeHandEquipOverShield(class_746 player) {
        return isOppositeHandSwapDuringShieldUse(player, cycleMain, cycleOff);
    }

    /**
     * While a single-hand equip runs opposite an active shield, postpone the rendered item sync.
     */
    private boolean shouldDeferRenderedSyncDuringShieldOppositeEquip() {
        return shieldOppositeEquip
                && phase != Phase.IDLE
                && ((cycleMain && !cycleOff) || (cycleOff && !cycleMain));
    }

    /**
     * Finds the shield hand either from an active use of a class_1819 stack, or from the key
     * binding field_1904 being held while the pose plays use_shield. The offhand is checked first.
     */
    private class_1268 resolveActiveShieldHand(class_746 player) {
        if (player == null) {
            return null;
        }
        if (player.method_6115()) {
            class_1799 useStack = player.method_6030();
            if (useStack != null && useStack.method_7909() instanceof class_1819) {
                return player.method_6058();
            }
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null || !client.field_1690.field_1904.method_1434()) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || !PunchyAnimationManager.isClipNamed(clip, "use_shield")) {
            return null;
        }

        if (player.method_6079().method_7909() instanceof class_1819) {
            return class_1268.field_5810;
        }
        if (player.method_6047().method_7909() instanceof class_1819) {
            return class_1268.field_5808;
        }
        return null;
    }

    private boolean isInterruptedByOtherClip() {
        // Equip clips in the secondary slot for detached or shield-side cycles are never treated
        // as interrupted by the primary clip.
        if (detachedOffhandEquip && cycleOff && !cycleMain) {
            AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
            if (secondary != null && isEquipClip(secondary)) {
                return false;
            }
        }
        if (shieldOppositeEquip) {
            AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
            if (secondary != null && isEquipClip(secondary)) {
                return false;
            }
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isBlockingEquipClip(clip)) {
            return false;
        }
        // A throw or shot does not count as an interruption because it only pauses the cycle. Any
        // other playing non-equip clip does.
        return PunchyAnimationManager.POSE_HANDLER.isPlaying() && !isEquipClip(clip);
    }

    /**
     * Stops a non-equip, non-blocking primary clip with a blend-out and clears its source hand, so
     * the equip clip can take the slot.
     */
    private void stopConflictingClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    public static boolean isEquipInProgress() {
        // Published at the end of each tick, so it can lag a reset made by an external call until
        // the next tick.
        return equipActive;
    }

    /** True while an equip cycle that includes the main hand is active. */
    public static boolean isMainHandEquipCycleInProgress() {
        // Read by other systems to tell whether the main hand is part of the running cycle.
        return instance != null && equipActive && instance.cycleMain;
    }

    public static boolean isOffhandEquipDetachedForMainhandAction() {
        // True only for an offhand-only cycle that runs detached in the secondary slot.
        return instance != null && instance.detachedOffhandEquip && instance.cycleOff && !instance.cycleMain;
    }

    /** True when a first offhand equip can be interrupted so a mainhand action can run immediately. */
    public static boolean canDetachOffhandForMainhandAction() {
        return instance != null
                && equipActive
                && !instance.detachedOffhandEquip
                && instance.cycleOff;
    }

    public static boolean isOppositeShieldEquipInProgress(class_1268 shieldHand) {
        // True when a single-hand equip on the side opposite shieldHand runs in shield-side mode.
        if (instance == null || shieldHand == null || !instance.shieldOppositeEquip) {
            return false;
        }
        return (shieldHand == class_1268.field_5810 && instance.cycleMain && !instance.cycleOff)
                || (shieldHand == class_1268.field_5808 && instance.cycleOff && !instance.cycleMain);
    }

    /**
     * Lets an opposite-hand equip keep running during shield use by pinning its secondary clip.
     */
    public static boolean prepareOppositeEquipForShieldUse(class_310 client, class_1268 shieldHand) {
        if (instance == null || client == null || client.field_1724 == null || shieldHand == null) {
            return false;
        }
        return instance.prepareOppositeEquipForShieldUseInternal(client.field_1724, shieldHand);
    }

    public static boolean isShieldOppositeEquipInProgress() {
        return instance != null && instance.shieldOppositeEquip;
    }

    public static String getActiveType() {
        return activeType;
    }

    private boolean prepareOppositeEquipForShieldUseInternal(class_746 player, class_1268 shieldHand) {
        if (!equipActive || player == null) {
            return false;
        }

        // An existing single-hand shield-side equip is accepted as is. Otherwise the opposite hand
        // must be cycling, and the shield's own hand is dropped from the cycle.
        boolean shieldIsOffhand = shieldHand == class_1268.field_5810;
        boolean shieldCycle = shieldIsOffhand ? cycleOff : cycleMain;
        boolean oppositeCycle = shieldIsOffhand ? cycleMain : cycleOff;
        if (shieldOppositeEquip
                && ((shieldIsOffhand && cycleMain && !cycleOff)
                || (!shieldIsOffhand && cycleOff && !cycleMain))) {
            return true;
        }

        if (!oppositeCycle) {
            return false;
        }

        // The shield hand's pending and rendered stacks snap to the live stack, so it is shown
        // immediately without its own equip.
        if (shieldCycle) {
            if (shieldIsOffhand) {
                cycleOff = false;
                pendingOffChange = false;
                pendingOff = copyStack(player.method_6079());
                renderedOff = copyStack(player.method_6079());
                offhandRevealPending = false;
                offhandAwaitingHandIn = false;
                suppressOffhandRender = false;
            } else {
                cycleMain = false;
                pendingMainChange = false;
                pendingMain = copyStack(player.method_6047());
                renderedMain = copyStack(player.method_6047());
            }
        }

        // Pinning keeps the equip clip in the secondary slot while the shield clip takes the
        // primary one.
        shieldOppositeEquip = true;
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
        return true;
    }

    public static boolean shouldTreatHandOutActive() {
        // Also true for the short grace after an offhand hand_out, so a hand_out dip of a tick or
        // two is not seen as ended.
        if ("hand_out".equals(activeType)) {
            return true;
        }
        return handOutGraceTicks > 0;
    }

    public static boolean shouldAllowVanillaHandOut(class_1268 hand) {
        // A playing clip with dual-handed effects forbids the vanilla hand_out. Otherwise each
        // hand follows its own blacklist countdown, with null treated as field_5808.
        if (isDualHandedPoseBlockingVanillaHandOut()) {
            return false;
        }
        class_1268 resolved = hand == null ? class_1268.field_5808 : hand;
        if (resolved == class_1268.field_5810) {
            return vanillaHandOutOffTicks > 0;
        }
        return vanillaHandOutMainTicks > 0;
    }

    public static boolean shouldKeepOffhandVisibleUntilHandOutEnds() {
        if (instance == null) {
            return false;
        }
        // True while hand_out lowers the old offhand toward an empty pending stack, so the removed
        // item stays visible until the clip ends.
        return instance.phase == Phase.LOWERING
                && instance.cycleOff
                && instance.pendingOffChange
                && (instance.pendingOff == null || instance.pendingOff.method_7960());
    }

    public static boolean isOffhandEquipTransitionActive() {
        if (instance == null) {
            return false;
        }
        // Idle always means no offhand transition, even if a pending flag or reveal is left over.
        if (instance.phase == Phase.IDLE) {
            return false;
        }
        return instance.cycleOff
                || instance.pendingOffChange
                || instance.offhandRevealPending
                || instance.offhandAwaitingHandIn;
    }

    /**
     * Stops an in-flight offhand equip transition and resyncs offhand state to the player's current item.
     * Use this when a custom animation explicitly owns the offhand.
     */
    public static boolean cancelOffhandTransitionForPoseOverride(class_746 player) {
        if (instance == null || player == null) {
            return false;
        }
        return instance.cancelOffhandTransitionForPoseOverrideInternal(player);
    }

    public static boolean shouldHideIncomingOffhandUntilHandInStarts(class_746 player) {
        // Never hides an empty live offhand. While a hand_in covers the offhand (offhand cycling,
        // both arms, or the off arm), the stack shows.
        if (instance == null || player == null) {
            return false;
        }
        class_1799 currentOff = player.method_6079();
        if (currentOff == null || currentOff.method_7960()) {
            return false;
        }
        if (instance.isHandInActive()) {
            class_1306 offArm = instance.resolveArm(player, class_1268.field_5810);
            boolean offhandHandInActive = instance.cycleOff
                    || instance.activeHandInArm == null
                    || instance.activeHandInArm == offArm;
            if (offhandHandInActive) {
                return false;
            }
        }
        boolean renderedEmpty = instance.renderedOff == null || instance.renderedOff.method_7960();
        boolean pendingHasItem = instance.pendingOff != null && !instance.pendingOff.method_7960();
        // Hides while a reveal is pending, while awaiting a hand_in that has not started, or while
        // both rendered and pending are empty. Example: offhand just filled with no cycle yet
        // gives true.
        return instance.offhandRevealPending
                || (instance.offhandAwaitingHandIn && !instance.isHandInActive())
                || (renderedEmpty && !pendingHasItem);
    }

    /**
     * Returns a copy. During any offhand transition the rendered stack is preferred, then pending,
     * then the live offhand. Without an instance it always copies the live offhand.
     */
    public static class_1799 getVisualOffhandStack(class_746 player) {
        if (player == null) {
            return class_1799.field_8037;
        }
        if (instance == null) {
            class_1799 off = player.method_6079();
            return off == null ? class_1799.field_8037 : off.method_7972();
        }

        boolean offhandTransitionActive = instance.cycleOff
                || instance.pendingOffChange
                || instance.detachedOffhandEquip
                || instance.offhandRevealPending
                || instance.offhandAwaitingHandIn;
        if (offhandTransitionActive) {
            if (instance.renderedOff != null && !instance.renderedOff.method_7960()) {
                return instance.renderedOff.method_7972();
            }
            if (instance.pendingOff != null && !instance.pendingOff.method_7960()) {
                return instance.pendingOff.method_7972();
            }
        }

        class_1799 off = player.method_6079();
        return off == null ? class_1799.field_8037 : off.method_7972();
    }

    private static boolean isDualHandedPoseBlockingVanillaHandOut() {
        // Active dual-handed poses own both arms, so vanilla hand_out is refused while one plays.
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.hasAnyDualHandedEffect(clip);
    }

    public static boolean abortEquipForAction(class_310 client) {
        // A null hand means the action is not tied to one hand, which disables the arm check
        // below.
        return abortEquipForAction(client, null);
    }

    public static boolean abortEquipForAction(class_310 client, class_1268 hand) {
        if (instance == null || client == null || client.field_1724 == null) {
            return false;
        }
        return instance.abortEquipForActionInternal(client.field_1724, hand);
    }

    public static boolean prepareOffhandForMainhandAction(class_310 client) {
        // Detaches a running offhand equip so a main-hand action can play at once. Returns false
        // when there is no offhand equip to detach.
        if (instance == null || client == null || client.field_1724 == null) {
            return false;
        }
        return instance.prepareDetachedOffhandForMainhandAction(client.field_1724);
    }

    /** Start offhand hand_out for flight→ground when transient state already ended. */
    public static void requestFlightOffhandLandingHide(class_746 player) {
        if (instance == null || player == null) {
            return;
        }
        instance.requestFlightOffhandLandingHideInternal(player);
    }

    /**
     * Returns true when the action may proceed. Detached offhands and shield-side equips are left
     * running, and a main-hand action first tries to detach the offhand.
     */
    private boolean abortEquipForActionInternal(class_746 player, class_1268 hand) {
        if (!equipActive) {
            return false;
        }

        if (hand == class_1268.field_5808
                && detachedOffhandEquip
                && cycleOff
                && !cycleMain) {
            trace("keep_detached_offhand_for_action", player);
            return true;
        }

        if (isOppositeShieldEquipInProgress(hand)) {
            return true;
        }

        if (hand == class_1268.field_5808 && prepareDetachedOffhandForMainhandAction(player)) {
            return true;
        }

        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        class_1306 actionArm = hand == null ? null : resolveArm(player, hand);
        if (clip != null && isEquipClip(clip) && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            // An equip playing on a different arm from the action is left running.
            if (actionArm != null && equipArm != null && equipArm != actionArm) {
                return true;
            }
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }

        // Otherwise the cycle is abandoned and the live stacks shown, after stopping any playing
        // equip clip.
        resetToCurrent(player);
        return true;
    }

    /**
     * Moves the offhand equip into the secondary slot, keeping its clip and time, and drops the
     * main hand from the cycle so its live stack shows at once.
     */
    private boolean prepareDetachedOffhandForMainhandAction(class_746 player) {
        if (player == null || detachedOffhandEquip || !cycleOff) {
            return false;
        }
        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        PoseHandlerState preserved = captureOffhandEquipState(offArm);
        if (preserved == null) {
            return false;
        }

        renderedMain = copyStack(player.method_6047());
        pendingMain = copyStack(player.method_6047());
        pendingMainChange = false;
        cycleMain = false;
        skipNextEquipMain = false;
        pendingBlacklistHandInMain = false;
        vanillaHandOutMainTicks = 0;
        clearPendingMainActionClear();
        detachedOffhandEquip = true;
        trace("detach_offhand_for_mainhand_action", player);

        // Mid hand_out, the offhand swaps immediately and its hand_in starts in the secondary
        // slot, rather than finishing hand_out there.
        if (phase == Phase.LOWERING) {
            activeHandOutClip = preserved.clip();
            swapTriggered = true;
            applyPending(player);
            startDetachedOffhandRaising(player);
            PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(true);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
            debugOffhandDetach("prepareDetachedOffhandForMainhandAction.forceRaise", player, player.method_6079());
            return true;
        }
        if (phase == Phase.RAISING) {
            activeHandInClip = preserved.clip();
            activeHandInArm = offArm;
        }
        // During RAISING or idle, the captured clip continues in the secondary slot from the
        // captured time at equip speed.
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(
                preserved.clip(),
                offArm,
                resolveEquipSpeedMultiplier(),
                preserved.time()
        );
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(true);
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
        debugOffhandDetach("prepareDetachedOffhandForMainhandAction", player, player.method_6079());
        applyEquipOverrides(player);
        return true;
    }

    /**
     * Plays an offhand hand_out toward empty for a landing. It only runs when idle with an empty
     * live offhand, nothing else cycling, and the three player state checks passing.
     */
    private void requestFlightOffhandLandingHideInternal(class_746 player) {
        if (player == null) {
            return;
        }
        if (phase != Phase.IDLE) {
            return;
        }
        class_1799 currentOff = player.method_6079();
        if (currentOff != null && !currentOff.method_7960()) {
            return;
        }
        if (player.method_6128() || player.method_31549().field_7479 || !player.method_24828()) {
            return;
        }
        if (pendingMainChange || pendingOffChange || cycleMain || cycleOff) {
            return;
        }
        // A pending empty offhand makes startLowering lower whatever the offhand still renders,
        // and the swap then leaves it empty.
        pendingMainChange = false;
        pendingOffChange = true;
        pendingOff = class_1799.field_8037;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        startLowering(player);
    }

    /**
     * Looks for the offhand's equip clip in the secondary slot on the off arm first, then as the
     * primary clip on the off arm or on both arms. Null when neither matches.
     */
    private PoseHandlerState captureOffhandEquipState(class_1306 offArm) {
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondary != null
                && isEquipClip(secondary)
                && PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() == offArm) {
            return new PoseHandlerState(secondary, PunchyAnimationManager.POSE_HANDLER.getSecondaryTime());
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current != null && isEquipClip(current)) {
            class_1306 activeArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            if (activeArm == null || activeArm == offArm) {
                return new PoseHandlerState(current, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
            }
        }
        return null;
    }

    /** True while {@code clip} is the pose handler's playing primary clip. */
    private boolean isClipPlaying(AnimationClip clip) {
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip
                && PunchyAnimationManager.POSE_HANDLER.isPlaying();
    }

    /** True while {@code clip} still runs in the pose handler's secondary slot. */
    private boolean isSecondaryEquipClipPlaying(AnimationClip clip) {
        return clip != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryClip() == clip;
    }

    /** The hand_out clip swaps the items once it reaches one of its swap effects. */
    private boolean shouldSwapNow() {
        if (!isClipPlaying(activeHandOutClip)) {
            return false;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        return activeHandOutClip.isEffectActive(EFFECT_SWAP, time)
                || activeHandOutClip.isEffectActive(EFFECT_SWAP_ITEM, time)
                || activeHandOutClip.isEffectActive(EFFECT_SWAP_END, time);
    }

    /** The last moments of the hand_out clip, where the hand_in may already start. */
    private boolean isHandOutInEarlyTransitionWindow() {
        return isClipPlaying(activeHandOutClip)
                && activeHandOutClip.getLength() - PunchyAnimationManager.POSE_HANDLER.getCurrentTime()
                <= HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS;
    }

    /**
     * Identity with the active clips is checked first, so renamed custom equip clips still count.
     * Then names hand_in/hand_out or their _-suffixed forms match, and isClipNamed last.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (clip == activeHandInClip || clip == activeHandOutClip) {
            return true;
        }
        String name = clip.getName();
        if (name != null
                && (name.equals("hand_in") || name.equals("hand_out")
                || name.startsWith("hand_in_") || name.startsWith("hand_out_"))) {
            return true;
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * Inspect-style clips are excluded even when they loop, so they never block or cancel an
     * equip.
     */
    private boolean isLoopingActionClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        if (isInspectLikeClip(clip)) {
            return false;
        }
        return clip.isLoop() || PunchyAnimationManager.POSE_HANDLER.isForceLooping();
    }

    /**
     * Any playing primary clip that is neither an equip nor a throw or shot.
     */
    private boolean isActionClipActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true while the main hand's old stack is held. A non-empty live stack cancels any
     * hold. Example: clip length 0.8 s releases the hold once time reaches 0.4 s.
     */
    private boolean updatePendingActionClearMain(class_1799 currentMain, class_1799 currentOff) {
        if (currentMain != null && !currentMain.method_7960()) {
            clearPendingMainActionClear();
            return false;
        }
        if (pendingMainActionClear) {
            if (shouldFinishPendingActionClear(pendingMainActionClearClip, pendingMainActionClearTime)) {
                renderedMain = class_1799.field_8037;
                pendingMainChange = false;
                clearPendingMainActionClear();
                return false;
            }
            return true;
        }
        // A hold only starts for a hand that just emptied during an action with no cycle or
        // pending change. It records the current clip and half its length.
        if (!shouldDelayActionClear(currentMain, currentOff, renderedMain, renderedOff, pendingMainChange, cycleMain)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        pendingMainActionClear = true;
        pendingMainActionClearClip = clip;
        pendingMainActionClearTime = resolveActionClearTime(clip);
        return true;
    }

    /**
     * Offhand counterpart of updatePendingActionClearMain, with the two hands' roles swapped.
     */
    private boolean updatePendingActionClearOff(class_1799 currentOff, class_1799 currentMain) {
        if (currentOff != null && !currentOff.method_7960()) {
            clearPendingOffActionClear();
            return false;
        }
        if (pendingOffActionClear) {
            if (shouldFinishPendingActionClear(pendingOffActionClearClip, pendingOffActionClearTime)) {
                renderedOff = class_1799.field_8037;
                pendingOffChange = false;
                clearPendingOffActionClear();
                return false;
            }
            return true;
        }
        if (!shouldDelayActionClear(currentOff, currentMain, renderedOff, renderedMain, pendingOffChange, cycleOff)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        pendingOffActionClear = true;
        pendingOffActionClearClip = clip;
        pendingOffActionClearTime = resolveActionClearTime(clip);
        return true;
    }

    private boolean shouldDelayActionClear(class_1799 current, class_1799 oppositeCurrent, class_1799 rendered, class_1799 oppositeRendered,
                                           boolean pendingChange, boolean cycle) {
        // No hold for a full main/off exchange, nor while hand_out would blend from the clip
        // unless it is a use or interact clip.
        if (!isActionClipActive()) {
            return false;
        }
        if (isFunctionalOffhandSwap(rendered, oppositeRendered, current, oppositeCurrent, true, true, false)) {
            return false;
        }
        if (shouldPreserveCurrentClipForHandOut() && !shouldFinishUseClipBeforeClearing(current, rendered)) {
            return false;
        }
        if (phase != Phase.IDLE || pendingChange || cycle) {
            return false;
        }
        // Only a hand going from a rendered stack to empty qualifies.
        return current != null && current.method_7960() && rendered != null && !rendered.method_7960();
    }

    /**
     * True for an empty hand with a rendered stack while a useItem type or an interact clip plays,
     * the cases where the clip should finish before the hand clears.
     */
    private boolean shouldFinishUseClipBeforeClearing(class_1799 current, class_1799 rendered) {
        if (current == null || !current.method_7960() || rendered == null || rendered.method_7960()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        return ItemAnimationManager.isTypeActive("useItem") || PunchyAnimationManager.isClipNamed(clip, "interact");
    }

    /**
     * Half the clip length. A null clip gives 0, which releases on the next check.
     */
    private float resolveActionClearTime(AnimationClip clip) {
        if (clip == null) {
            return 0f;
        }
        return Math.max(0f, clip.getLength() * 0.5f);
    }

    /**
     * The hold ends as soon as the recorded clip is replaced, stops, or reaches the clear time.
     */
    private boolean shouldFinishPendingActionClear(AnimationClip expectedClip, float clearTime) {
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (expectedClip == null || currentClip != expectedClip) {
            return true;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= clearTime;
    }

    private void clearPendingActionClears() {
        clearPendingMainActionClear();
        clearPendingOffActionClear();
    }

    private void clearPendingMainActionClear() {
        pendingMainActionClear = false;
        pendingMainActionClearClip = null;
        pendingMainActionClearTime = 0f;
    }

    private void clearPendingOffActionClear() {
        pendingOffActionClear = false;
        pendingOffActionClearClip = null;
        pendingOffActionClearTime = 0f;
    }

    /**
     * Blends from a playing or blending-out clip unless it is a throw or shot. A hand_in counts as
     * blendable, but other equip clips do not.
     */
    private boolean shouldBlendHandOutFromCurrent() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        if (isBlockingEquipClip(current)) {
            return false;
        }
        if (current == activeHandInClip || PunchyAnimationManager.isClipNamed(current, "hand_in")) {
            return true;
        }
        if (isEquipClip(current)) {
            return false;
        }
        return true;
    }

    /**
     * Only while a swim clip plays and the primary clip is (or was just) the hand_out, so hand_in
     * rebases from the swim pose.
     */
    private boolean shouldBlendHandInFromCurrentDuringSwim() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        if (isBlockingEquipClip(current)) {
            return false;
        }
        return current == activeHandOutClip || PunchyAnimationManager.isClipNamed(current, "hand_out");
    }

    /**
     * Only while swimming with no primary clip playing or blending out, so hand_out rebases from
     * the swim pose.
     */
    private boolean shouldBlendHandOutFromSwim() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current != null && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive substring test on the trimmed name. Blank names never match.
     */
    private boolean isInspectLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        return name.trim().toLowerCase(Locale.ROOT).contains("inspect");
    }

    /**
     * Also counts a walk-on-water clip that is still blending out.
     */
    private boolean isWalkOnWaterPoseActive() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        if (!(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        String name = current.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("walk_on_water_start")
                || normalized.contains("walk_on_water_loop")
                || normalized.contains("walk_on_water_end");
    }

    /**
     * On a main-only equip during walk-on-water, the offhand keeps its walk pose. The current walk
     * clip is copied to the offhand secondary slot at the same time and speed.
     */
    private void preserveWalkOnWaterOffhandDuringMainhandEquip(class_746 player, boolean autoWalkOnWaterBlend) {
        if (!autoWalkOnWaterBlend || player == null || !cycleMain || cycleOff) {
            return;
        }
        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondary != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() == offArm) {
            syncWalkOnWaterSecondaryPause(secondary);
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !containsWalkOnWaterName(current)) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(
                current,
                offArm,
                PunchyAnimationManager.clipSpeedMultiplier(current),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime()
        );
        syncWalkOnWaterSecondaryPause(current);
    }

    /**
     * Pauses the offhand's walk_on_water_loop copy while none of the four movement bindings is
     * held, and unpauses any other clip.
     */
    private void syncWalkOnWaterSecondaryPause(AnimationClip clip) {
        if (clip == null || !containsWalkOnWaterLoopName(clip)) {
            PunchyAnimationManager.POSE_HANDLER.setSecondaryPaused(false);
            return;
        }
        class_310 client = class_310.method_1551();
        boolean movementActive = client != null
                && client.field_1690 != null
                && (client.field_1690.field_1894.method_1434()
                || client.field_1690.field_1881.method_1434()
                || client.field_1690.field_1913.method_1434()
                || client.field_1690.field_1849.method_1434());
        PunchyAnimationManager.POSE_HANDLER.setSecondaryPaused(!movementActive);
    }

    /**
     * Keeps a walk-on-water secondary only when the offhand has no transition of its own and the
     * clip is on the offhand arm.
     */
    private boolean shouldPreserveWalkOnWaterOffhandSecondary() {
        if (cycleOff || pendingOffChange || detachedOffhandEquip || offhandRevealPending || offhandAwaitingHandIn) {
            return false;
        }
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        class_1306 secondaryArm = PunchyAnimationManager.POSE_HANDLER.getSecondaryArm();
        if (secondary == null || secondaryArm == null || !containsWalkOnWaterName(secondary)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        if (player == null) {
            return false;
        }
        return secondaryArm == resolveArm(player, class_1268.field_5810);
    }

    private void debugWalkOnWaterEquip(String event, boolean preserveSecondary) {
        PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
    }

    /**
     * Clears the secondary slot unless it holds the offhand's walk-on-water clip.
     */
    private void clearSecondaryClipUnlessPreservingWalkOnWater(String event) {
        boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
        debugWalkOnWaterEquip(event, preserveWalkOnWaterSecondary);
        if (!preserveWalkOnWaterSecondary) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
    }

    private static String debugClipName(AnimationClip clip) {
        return clip == null ? "null" : String.valueOf(clip.getName());
    }

    /**
     * True only during the first 0.0005 s of a playing walk_on_water_start clip.
     */
    private boolean shouldDelayWalkOnWaterHandOut() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!containsWalkOnWaterStartName(current)) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() <= WALK_ON_WATER_MIN_REBASE_TIME;
    }

    private boolean containsWalkOnWaterStartName(AnimationClip clip) {
        return containsWalkOnWaterNamedPhase(clip, "walk_on_water_start");
    }

    private boolean containsWalkOnWaterLoopName(AnimationClip clip) {
        return containsWalkOnWaterNamedPhase(clip, "walk_on_water_loop");
    }

    private boolean containsWalkOnWaterName(AnimationClip clip) {
        return containsWalkOnWaterNamedPhase(clip, "walk_on_water_");
    }

    /**
     * Trimmed, lower-cased substring match, so "walk_on_water_" matches all three phases.
     */
    private boolean containsWalkOnWaterNamedPhase(AnimationClip clip, String needle) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        String normalized = clip.getName().trim().toLowerCase(Locale.ROOT);
        return normalized.contains(needle);
    }

    /** Keeps the current action clip running when hand_out starts instead of cutting it. */
    private boolean shouldPreserveCurrentClipForHandOut() {
        return shouldBlendHandOutFromCurrent();
    }

    /** Starts hand equip playback at the first active pose keyframe so it does not visually replay from neutral. */
    private float resolveEquipBlendStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0f;
        }
        float firstActiveTime = Float.POSITIVE_INFINITY;
        // For each track, the first keyframe after 0 that is not neutral is taken, and the
        // smallest over all tracks wins. Example: tracks active at 0.2 and 0.15 give 0.15.
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) {
                continue;
            }
            for (Keyframe keyframe : track.getKeyframes()) {
                if (keyframe == null) {
                    continue;
                }
                float time = keyframe.timeStamp();
                if (time <= 0.0f || isNeutralKeyframe(keyframe)) {
                    continue;
                }
                firstActiveTime = Math.min(firstActiveTime, time);
                break;
            }
        }
        // No active keyframe means playback starts at 0. Otherwise the time is clamped to the clip
        // length.
        if (!Float.isFinite(firstActiveTime)) {
            return 0f;
        }
        return Math.max(0f, Math.min(firstActiveTime, clip.getLength()));
    }

    /**
     * A null vector counts as neutral, and each axis uses a 0.0001 tolerance.
     */
    private boolean isNeutralKeyframe(Keyframe keyframe) {
        return isZeroVector(keyframe.position())
                && isZeroVector(keyframe.rotationEuler())
                && isIdentityScale(keyframe.scale());
    }

    private boolean isZeroVector(Vector3f vector) {
        return vector == null
                || (Math.abs(vector.x) < 0.0001f
                && Math.abs(vector.y) < 0.0001f
                && Math.abs(vector.z) < 0.0001f);
    }

    private boolean isIdentityScale(Vector3f vector) {
        return vector == null
                || (Math.abs(vector.x - 1.0f) < 0.0001f
                && Math.abs(vector.y - 1.0f) < 0.0001f
                && Math.abs(vector.z - 1.0f) < 0.0001f);
    }

    /**
     * Matches arms by bone name only: field_6182 matches names containing left, and any other arm
     * matches right. Empty clips never match.
     */
    private boolean clipHasTracksForArm(AnimationClip clip, class_1306 arm) {
        if (clip == null || arm == null || clip.getTracks().isEmpty()) {
            return false;
        }
        for (String boneName : clip.getTracks().keySet()) {
            if (isBoneForArm(boneName, arm)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBoneForArm(String boneName, class_1306 arm) {
        if (boneName == null || arm == null) {
            return false;
        }
        String normalized = boneName.toLowerCase(Locale.ROOT);
        if (arm == class_1306.field_6182) {
            return normalized.contains("left");
        }
        return normalized.contains("right");
    }

    /**
     * Throw and shot clips. Equips wait for them instead of being cancelled.
     */
    private boolean isBlockingEquipClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")
                || PunchyAnimationManager.isClipNamed(clip, "use_bow_shot")
                || PunchyAnimationManager.isClipNamed(clip, "use_crossbow_shot");
    }

    private boolean isBlockingEquipClipActive(class_1799 currentMain) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && isBlockingEquipClip(clip)) {
            return true;
        }
        return false;
    }

    private void clearRenderedEmptyHandsWhileUseBlocksEquip(class_746 player, class_1799 currentMain, class_1799 currentOff,
                                                           boolean mainChanged, boolean offChanged) {
        // During an item use, a hand other than the used one that became empty is cleared from
        // view immediately, even though its change stays pending.
        if (player == null || !player.method_6115()) {
            return;
        }
        class_1268 usedHand = player.method_6058();
        if (mainChanged && usedHand != class_1268.field_5808 && (currentMain == null || currentMain.method_7960())) {
            renderedMain = class_1799.field_8037;
        }
        if (offChanged && usedHand != class_1268.field_5810 && (currentOff == null || currentOff.method_7960())) {
            renderedOff = class_1799.field_8037;
        }
    }

    /**
     * Restarts the phase's clip only if it no longer plays. Otherwise the paused clip simply
     * continues.
     */
    private void resumeEquipClip(class_746 player) {
        if (player == null) {
            return;
        }
        if (phase == Phase.LOWERING && !isClipPlaying(activeHandOutClip)) {
            startLowering(player);
            return;
        }
        if (phase == Phase.RAISING && !isClipPlaying(activeHandInClip)) {
            startRaising(player);
        }
    }

    /**
     * Offhand-only cycle toward an empty pending stack: no hand_in is needed after the swap.
     */
    private boolean shouldSkipRaiseForOffhandRemovalBefore() {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (!pendingOffChange) {
            return false;
        }
        return pendingOff == null || pendingOff.method_7960();
    }

    /**
     * Checked after the swap: offhand-only, nothing rendered, and an empty live offhand.
     */
    private boolean shouldSkipRaiseForOffhandRemovalAfter(class_746 player) {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (renderedOff != null && !renderedOff.method_7960()) {
            return false;
        }
        class_1799 currentOff = player == null ? class_1799.field_8037 : player.method_6079();
        return currentOff == null || currentOff.method_7960();
    }

    /**
     * Ends a cycle that needs no hand_in. A change that arrived meanwhile starts a new hand_out at
     * once.
     */
    private void finishLoweringWithoutRaise(class_746 player) {
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        swapTriggered = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandOutClip = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
        debugWalkOnWaterEquip("finishLoweringWithoutRaise", preserveWalkOnWaterSecondary);
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        if (!preserveWalkOnWaterSecondary) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
        if (pendingMainChange || pendingOffChange) {
            startLowering(player);
        }
    }

    private void markEquipTransitionTick(class_746 player) {
        if (player == null) {
            return;
        }
        lastEquipTransitionPlayerTick = player.field_6012;
    }

    /**
     * Example: mark 100, now 103, maxTicks 5 gives true. A now value below the mark gives false.
     */
    public static boolean wasEquipTransitionRecent(class_310 client, int maxTicks) {
        if (client == null || client.field_1724 == null || maxTicks < 0) {
            return false;
        }
        int mark = lastEquipTransitionPlayerTick;
        if (mark < 0) {
            return false;
        }
        int now = client.field_1724.field_6012;
        return now >= mark && (now - mark) <= maxTicks;
    }

    private boolean shouldBypassTridentThrowBlock(class_1799 currentMain) {
        if (currentMain == null || currentMain.method_7960()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!(PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide"))) {
            return false;
        }
        return hasItemChanged(renderedMain, currentMain);
    }

    /**
     * Any offhand use in the last 1.8 s keeps the offhand shown regardless of the equip state.
     */
    public boolean isOffhandRenderSuppressed() {
        // If offhand was just used (consume/use), always show offhand item.
        if (UseActionTracker.wasRecentUseForHand(class_1268.field_5810, OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS)) {
            return false;
        }
        return suppressOffhandRender || (offhandAwaitingHandIn && !isHandInActive());
    }

    /**
     * Only during an offhand hand_out from a class_1835 stack to empty.
     */
    public static boolean shouldHideOffhandTridentThrowCacheRender() {
        HandEquipStateMachine instance = HandEquipStateMachine.instance;
        return instance != null
                && instance.hideOffhandTridentThrowCache
                && instance.phase == Phase.LOWERING
                && instance.cycleOff;
    }

    public boolean isHandInActiveForOffhand() {
        return isHandInActive();
    }

    /**
     * Applies on the Fabric platform only, and only for an empty offhand.
     */
    private boolean shouldSuppressOffhandHandOut(class_746 player, class_1799 currentOff) {
        if (!isFabricPlatform()) {
            return false;
        }
        return currentOff == null || currentOff.method_7960();
    }

    /**
     * Any failure reading the platform is treated as not Fabric.
     */
    private static boolean isFabricPlatform() {
        try {
            return Services.PLATFORM != null
                    && "fabric".equalsIgnoreCase(Services.PLATFORM.getPlatformName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lowers the offhand while suppressed, awaiting reveal, or awaiting a hand_in that runs on the
     * other arm alone. A recent offhand use overrides all of these.
     */
    public boolean shouldLowerOffhand(class_746 player) {
        if (player == null) {
            return false;
        }
        // If offhand used recently (consume/use), don't lower it.
        if (UseActionTracker.wasRecentUseForHand(class_1268.field_5810, OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS)) {
            return false;
        }
        if (suppressOffhandRender || offhandRevealPending) {
            return true;
        }
        if (offhandAwaitingHandIn) {
            if (!isHandInActive()) {
                return true;
            }
            class_1306 offArm = resolveArm(player, class_1268.field_5810);
            return activeHandInArm != null && activeHandInArm != offArm;
        }
        return false;
    }

    /**
     * Suppressed while a reveal is pending or while hand_out lowers an offhand that renders
     * nothing.
     */
    private boolean shouldSuppressOffhandRender(class_1799 currentOff) {
        if (offhandRevealPending) {
            return true;
        }
        if (phase == Phase.LOWERING && cycleOff) {
            if (renderedOff == null || renderedOff.method_7960()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cleared once a hand_in covering the offhand runs. Set while an empty rendered offhand
     * receives a stack. Dropped once nothing is live or pending.
     */
    private void updateOffhandRevealPending(class_746 player, class_1799 currentOff, boolean offChanged) {
        if (isHandInActive() && shouldClearOffhandReveal(player)) {
            offhandRevealPending = false;
            return;
        }
        boolean renderedEmpty = renderedOff == null || renderedOff.method_7960();
        boolean currentHasItem = currentOff != null && !currentOff.method_7960();
        if (renderedEmpty && currentHasItem && (offChanged || pendingOffChange)) {
            offhandRevealPending = true;
            return;
        }
        if (!currentHasItem && (pendingOff == null || pendingOff.method_7960()) && !pendingOffChange) {
            offhandRevealPending = false;
        }
    }

    /**
     * Edge-triggered on empty → stack using lastOffhandEmpty. It stays set until the offhand
     * empties or a covering hand_in starts.
     */
    private void updateOffhandAwaitingHandIn(class_746 player, class_1799 currentOff) {
        boolean handInActive = isHandInActive();
        if (handInActive && shouldClearOffhandReveal(player)) {
            offhandAwaitingHandIn = false;
            lastOffhandEmpty = currentOff == null || currentOff.method_7960();
            return;
        }
        boolean currentEmpty = currentOff == null || currentOff.method_7960();
        if (lastOffhandEmpty && !currentEmpty) {
            offhandAwaitingHandIn = true;
        } else if (currentEmpty) {
            offhandAwaitingHandIn = false;
        }
        lastOffhandEmpty = currentEmpty;
    }

    /**
     * A detached offhand hand_in is checked in the secondary slot and needs no primary playback.
     * Otherwise the primary clip must be the active hand_in and playing.
     */
    private boolean isHandInActive() {
        boolean detachedOffhandHandIn = detachedOffhandEquip && cycleOff && !cycleMain;
        AnimationClip clip = detachedOffhandHandIn
                ? PunchyAnimationManager.POSE_HANDLER.getSecondaryClip()
                : PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return phase == Phase.RAISING
                && clip != null
                && clip == activeHandInClip
                && (detachedOffhandHandIn || PunchyAnimationManager.POSE_HANDLER.isPlaying());
    }

    /**
     * True when the offhand cycles or the hand_in arm is the off arm. A null arm (both arms or a
     * custom split) does not clear the reveal.
     */
    private boolean shouldClearOffhandReveal(class_746 player) {
        if (player == null) {
            return true;
        }
        if (cycleOff) {
            return true;
        }
        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        if (activeHandInArm == null) {
            return false;
        }
        return activeHandInArm == offArm;
    }

    /**
     * Snaps every offhand field to the live stack and stops any offhand equip clip. The phase only
     * goes idle when the main hand is not cycling.
     */
    private boolean cancelOffhandTransitionForPoseOverrideInternal(class_746 player) {
        if (player == null) {
            return false;
        }

        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        boolean primaryOffhandEquip = current != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && isEquipClip(current)
                && PunchyAnimationManager.POSE_HANDLER.getActiveArm() == offArm;
        boolean secondaryOffhandEquip = secondary != null && isEquipClip(secondary);

        boolean offhandStateActive = cycleOff
                || pendingOffChange
                || offhandRevealPending
                || offhandAwaitingHandIn
                || primaryOffhandEquip
                || secondaryOffhandEquip;
        if (!offhandStateActive) {
            return false;
        }

        pendingOff = copyStack(player.method_6079());
        renderedOff = copyStack(player.method_6079());
        pendingOffChange = false;
        cycleOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInOff = false;
        vanillaHandOutOffTicks = 0;

        if (primaryOffhandEquip) {
            // Stop the offhand equip clip right away.
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        if (secondaryOffhandEquip) {
            clearSecondaryClipUnlessPreservingWalkOnWater("finishPrimaryOffhandEquip");
        }

        if (!cycleMain) {
            phase = Phase.IDLE;
            activeHandInClip = null;
            activeHandInSecondaryClip = null;
            activeHandOutClip = null;
            activeHandInArm = null;
        }

        applyEquipOverrides(player);
        return true;
    }

    /**
     * Raises the offhand in the secondary slot from time 0 toward the pending stack, or the live
     * one if pending is empty. Nothing to raise ends the cycle.
     */
    private void startDetachedOffhandRaising(class_746 player) {
        suppressOffhandRender = false;
        if (player != null) {
            class_1799 targetOff = pendingOff != null && !pendingOff.method_7960() ? pendingOff : player.method_6079();
            if (targetOff == null || targetOff.method_7960()) {
                finishLoweringWithoutRaise(player);
                return;
            }
            renderedOff = copyStack(targetOff);
            pendingOff = copyStack(targetOff);
            pendingOffChange = false;
            debugOffhandDetach("startDetachedOffhandRaising.sync", player, targetOff);
        }

        EquipSelection selection = resolveHandInClip(player);
        AnimationClip clip = selection.clip;
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("hand_in", class_310.method_1551(), class_1268.field_5810);
        } else {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        if (clip == null) {
            ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_in");
            phase = Phase.IDLE;
            cycleOff = false;
            detachedOffhandEquip = false;
            shieldOppositeEquip = false;
            blacklistTransitionHandIn = false;
            return;
        }

        activeHandInClip = clip;
        activeHandInArm = player == null ? null : resolveArm(player, class_1268.field_5810);
        applyEquipOverrides(player);
        if (activeHandInArm != null) {
            PunchyAnimationManager.POSE_HANDLER.requestClearArm(activeHandInArm);
        }
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, activeHandInArm, resolveEquipSpeedMultiplier(), 0f);
        debugOffhandDetach("startDetachedOffhandRaising.play", player, player != null ? player.method_6079() : class_1799.field_8037);
        blacklistTransitionHandIn = false;
        phase = Phase.RAISING;
    }

    private void debugOffhandTransition(String event, class_746 player) {
    }

    private void trace(String event, class_746 player) {
        PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
    }

    private static String stackName(class_1799 stack) {
        return stack == null || stack.method_7960()
                ? "empty"
                : String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /**
     * Only for a cycling offhand whose equip clip already sits on the off arm's secondary slot.
     * The main hand is dropped from the cycle and shows its live stack.
     */
    private boolean tryDetachOffhandDuringAction(class_746 player) {
        if (player == null || detachedOffhandEquip || !cycleOff) {
            return false;
        }
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        class_1306 offArm = resolveArm(player, class_1268.field_5810);
        if (secondary == null || !isEquipClip(secondary) || PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() != offArm) {
            return false;
        }
        renderedMain = copyStack(player.method_6047());
        pendingMain = copyStack(player.method_6047());
        pendingMainChange = false;
        cycleMain = false;
        skipNextEquipMain = false;
        pendingBlacklistHandInMain = false;
        vanillaHandOutMainTicks = 0;
        clearPendingMainActionClear();
        detachedOffhandEquip = true;
        if (phase == Phase.RAISING) {
            activeHandInArm = offArm;
        }
        applyEquipOverrides(player);
        debugOffhandDetach("tryDetachOffhandDuringAction.detach", player, player.method_6079());
        return true;
    }

    private void logOffhandState(class_746 player, class_1799 currentOff) {
    }

    private void debugOffhandDetach(String event, class_746 player, class_1799 currentOff) {
    }

    private boolean wasItemBlacklisted(class_1799 stack) {
        return PunchyConfig.isItemBlacklisted(stack);
    }

    private boolean isHandBlacklisted(class_746 player, class_1268 hand) {
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    /**
     * Different items always count as changed. Two class_1764 stacks never do. Otherwise a
     * component added, removed or with a different value counts, except field_49629 and components
     * outside the minecraft namespace.
     */
    private boolean hasItemChanged(class_1799 previous, class_1799 current) {
        class_1799 prev = previous == null ? class_1799.field_8037 : previous;
        class_1799 now = current == null ? class_1799.field_8037 : current;
        if (!prev.method_31574(now.method_7909())) {
            return true;
        }
        if (prev.method_7909() instanceof class_1764
                && now.method_7909() instanceof class_1764) {
            return false;
        }
        for (class_9336<?> dataComponent : now.method_57353()) {
            if (shouldIgnoreComponentForEquipDiff(dataComponent.comp_2443())) {
                continue;
            }
            if (!prev.method_57353().method_57832(dataComponent.comp_2443())) {
                return true;
            }
            if (!Objects.equals(prev.method_57824(dataComponent.comp_2443()), dataComponent.comp_2444())) {
                return true;
            }
        }
        for (class_9336<?> dataComponent : prev.method_57353()) {
            if (shouldIgnoreComponentForEquipDiff(dataComponent.comp_2443())) {
                continue;
            }
            if (!now.method_57353().method_57832(dataComponent.comp_2443())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Components registered under a namespace other than minecraft never trigger an equip, nor
     * does field_49629.
     */
    private boolean shouldIgnoreComponentForEquipDiff(class_9331<?> type) {
        if (type == null) {
            return false;
        }
        if (type == class_9334.field_49629) {
            return true;
        }
        class_2960 id = class_7923.field_49658.method_10221(type);
        return id != null && !"minecraft".equals(id.method_12836());
    }

    /**
     * Checked in order: main-hand trident swaps, then main-hand skip flags or latch, then the
     * offhand's. The matching latch is consumed when it applies.
     */
    private boolean shouldSkipHandEquipOnSwap(class_1799 currentMain, class_1799 currentOff, boolean mainChanged, boolean offChanged) {
        if (!mainChanged && !offChanged) {
            return false;
        }
        if (mainChanged && shouldIgnoreMainhandTridentSwap(currentMain)) {
            skipNextEquipMain = false;
            return true;
        }
        if (mainChanged && (hasSkipHandEquipFlag(renderedMain, currentMain) || skipNextEquipMain)) {
            skipNextEquipMain = false;
            return true;
        }
        if (offChanged && (hasSkipHandEquipFlag(renderedOff, currentOff) || skipNextEquipOff)) {
            skipNextEquipOff = false;
            return true;
        }
        return false;
    }

    /**
     * Only for main-hand swaps to or from a class_1835 stack, during a recent blocking trident
     * action or while a use_trident clip plays.
     */
    private boolean shouldIgnoreMainhandTridentSwap(class_1799 currentMain) {
        class_1799 previousMain = renderedMain == null ? class_1799.field_8037 : renderedMain;
        class_1799 nextMain = currentMain == null ? class_1799.field_8037 : currentMain;
        boolean tridentRelated = previousMain.method_7909() instanceof class_1835
                || nextMain.method_7909() instanceof class_1835;
        if (!tridentRelated) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (TridentStateMachine.isRecentActionBlockingEquip(client)) {
            return true;
        }

        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, "use_trident")
                && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()
                    && (PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                    || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                    || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide"));
        }

        return true;
    }

    /**
     * True when the offhand changes from a class_1835 stack to empty.
     */
    private boolean shouldHideOffhandTridentThrowCache(class_1799 currentOff, boolean offChanged) {
        if (!offChanged || currentOff == null || !currentOff.method_7960()) {
            return false;
        }
        class_1799 previousOff = renderedOff == null ? class_1799.field_8037 : renderedOff;
        return previousOff.method_7909() instanceof class_1835;
    }

    /**
     * Latches only while a non-equip action clip plays, so the flag survives until that hand's
     * change is processed.
     */
    private void updateSkipEquipLatches(class_1799 currentMain, class_1799 currentOff) {
        if (!isSkipHandEquipWindowActive()) {
            return;
        }
        if (hasSkipHandEquipFlagForStack(currentMain)) {
            skipNextEquipMain = true;
        }
        if (hasSkipHandEquipFlagForStack(currentOff)) {
            skipNextEquipOff = true;
        }
    }

    /**
     * A throwable used up to empty also skips the equip, as does a skip flag on either the old or
     * the new stack.
     */
    private boolean hasSkipHandEquipFlag(class_1799 previous, class_1799 current) {
        if (isThrowableConsumedToEmpty(previous, current)) {
            return true;
        }
        return hasSkipHandEquipFlagForStack(previous) || hasSkipHandEquipFlagForStack(current);
    }

    /**
     * The old stack must be one of the throwables and now gone, with its custom useItem clip or
     * the throw_item clip still current.
     */
    private boolean isThrowableConsumedToEmpty(class_1799 previous, class_1799 current) {
        if (!isThrowableSkipEquipStack(previous)) {
            return false;
        }
        if (current != null && !current.method_7960()) {
            return false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (activeClip == null) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(previous, "useItem");
        if (entry != null && isEntryActiveForCurrentUseClip(entry, "useItem", activeClip)) {
            return true;
        }
        return PunchyAnimationManager.isClipNamed(activeClip, "throw_item");
    }

    /**
     * A fixed set of seven item constants.
     */
    private boolean isThrowableSkipEquipStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        // Small specific-item exception for throw-style actions.
        return stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150)
                || stack.method_31574(class_1802.field_8287)
                || stack.method_31574(class_1802.field_8543)
                || stack.method_31574(class_1802.field_8803)
                || stack.method_31574(class_1802.field_8634)
                || stack.method_31574(class_1802.field_8449);
    }

    /**
     * True when one of the stack's useDrink, useEat or useItem entries asks to skip the equip and
     * that entry's clip is the current one.
     */
    private boolean hasSkipHandEquipFlagForStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (activeClip == null) {
            return false;
        }
        String[] types = { "useDrink", "useEat", "useItem" };
        for (String type : types) {
            PunchyTuningConfig.CustomAnimationEntry entry =
                    CustomAnimationResolver.findEntry(stack, type);
            if (CustomAnimationResolver.shouldSkipHandEquip(entry)
                    && isEntryActiveForCurrentUseClip(entry, type, activeClip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Open while any playing clip other than an equip, throw or shot runs.
     */
    private boolean isSkipHandEquipWindowActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return true;
    }

    /**
     * A custom entry name must match the clip exactly. Otherwise the type, with case and
     * underscores ignored, maps to its built-in clip names.
     */
    private boolean isEntryActiveForCurrentUseClip(
            PunchyTuningConfig.CustomAnimationEntry entry,
            String type,
            AnimationClip activeClip
    ) {
        if (activeClip == null || type == null) {
            return false;
        }
        String customName = CustomAnimationResolver.resolveSingleName(entry);
        if (customName != null && !customName.isBlank()) {
            return PunchyAnimationManager.isClipNamed(activeClip, customName);
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if ("usedrink".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_drink");
        }
        if ("useeat".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_eat");
        }
        if ("useitem".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "interact")
                    || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_foward")
                    || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_digging");
        }
        return false;
    }

    /**
     * -1 for no player, no inventory or any read failure.
     */
    private int resolveSelectedSlot(class_746 player) {
        if (player == null) {
            return -1;
        }
        class_1661 inventory = player.method_31548();
        if (inventory == null) {
            return -1;
        }
        try {
            return inventory.field_7545;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * A failed read reports no change and keeps the last slot.
     */
    private boolean updateHotbarSlot(class_746 player) {
        int slot = resolveSelectedSlot(player);
        if (slot < 0) {
            return false;
        }
        boolean changed = slot != lastHotbarSlot;
        lastHotbarSlot = slot;
        return changed;
    }

    /**
     * Only a move between two empty slots is ignored.
     */
    private boolean shouldAnimateHotbarChange(class_1799 rendered, class_1799 current) {
        return !(rendered.method_7960() && current.method_7960());
    }

    private boolean isRapidHotbarScrollActive() {
        return hotbarRapidWindowTicks > 0 && hotbarChangeStreak >= HOTBAR_RAPID_MIN_STREAK;
    }

    /**
     * Measures the exchange against pending when set, else rendered, matching
     * updatePendingIfChanged.
     */
    private void recordFunctionalSwapIfNeeded(class_746 player, class_1799 currentMain, class_1799 currentOff,
                                              boolean mainChanged, boolean offChanged, boolean hotbarChanged) {
        class_1799 previousMain = pendingMainChange ? pendingMain : renderedMain;
        class_1799 previousOff = pendingOffChange ? pendingOff : renderedOff;
        recordFunctionalSwapIfNeeded(player, previousMain, previousOff, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
    }

    private void recordFunctionalSwapIfNeeded(class_746 player,
                                              class_1799 previousMain, class_1799 previousOff,
                                              class_1799 currentMain, class_1799 currentOff,
                                              boolean mainChanged, boolean offChanged, boolean hotbarChanged) {
        // Only full exchanges are stamped. Trimming before the append keeps the deque within the
        // window.
        if (player == null || !isFunctionalOffhandSwap(previousMain, previousOff, currentMain, currentOff,
                mainChanged, offChanged, hotbarChanged)) {
            return;
        }
        trimFunctionalSwapTicks(player.field_6012);
        recentFunctionalSwapTicks.addLast(player.field_6012);
    }

    private boolean isFunctionalSwapBurstActive(class_746 player) {
        if (player == null) {
            return false;
        }
        trimFunctionalSwapTicks(player.field_6012);
        return recentFunctionalSwapTicks.size() >= F_SWAP_BURST_MIN_COUNT;
    }

    private boolean wasFunctionalSwapRecordedThisTick(class_746 player) {
        if (player == null) {
            return false;
        }
        trimFunctionalSwapTicks(player.field_6012);
        Integer latestTick = recentFunctionalSwapTicks.peekLast();
        return latestTick != null && latestTick == player.field_6012;
    }

    /**
     * Drops stamps older than 10 ticks from the front. Example: now 30 drops 19 but keeps 20.
     */
    private void trimFunctionalSwapTicks(int now) {
        while (!recentFunctionalSwapTicks.isEmpty()) {
            int tick = recentFunctionalSwapTicks.peekFirst();
            if (now - tick <= F_SWAP_BURST_WINDOW_TICKS) {
                break;
            }
            recentFunctionalSwapTicks.removeFirst();
        }
    }

    /**
     * Both hands changed without a hotbar move, and each new stack equals the other hand's
     * previous one. Example: sword/shield becoming shield/sword.
     */
    private boolean isFunctionalOffhandSwap(class_1799 previousMain, class_1799 previousOff,
                                            class_1799 currentMain, class_1799 currentOff,
                                            boolean mainChanged, boolean offChanged, boolean hotbarChanged) {
        if (hotbarChanged || !mainChanged || !offChanged) {
            return false;
        }
        return areEquivalentStacks(previousMain, currentOff) && areEquivalentStacks(previousOff, currentMain);
    }

    private boolean areEquivalentStacks(class_1799 left, class_1799 right) {
        return !hasItemChanged(left, right);
    }

    /**
     * Null means both hands, or no hand, are cycling.
     */
    private class_1306 resolveActiveArm(class_746 player) {
        if (cycleMain && cycleOff) {
            return null;
        }
        if (cycleMain) {
            return resolveArm(player, class_1268.field_5808);
        }
        if (cycleOff) {
            return resolveArm(player, class_1268.field_5810);
        }
        return null;
    }

    /**
     * The main hand maps to the player's main arm and the offhand to the other arm.
     */
    private class_1306 resolveArm(class_746 player, class_1268 hand) {
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (hand == class_1268.field_5808) {
            return mainRight ? class_1306.field_6183 : class_1306.field_6182;
        }
        return mainRight ? class_1306.field_6182 : class_1306.field_6183;
    }

    /**
     * Null inputs default to field_5808. Any arm other than the main arm maps to field_5810.
     */
    private class_1268 resolveHandForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return class_1268.field_5808;
        }
        return resolveArm(player, class_1268.field_5808) == arm
                ? class_1268.field_5808
                : class_1268.field_5810;
    }

    /**
     * hand_out resolves against the rendered stacks, which are still the old ones at that point.
     */
    private EquipSelection resolveHandOutClip() {
        EquipSelection mainSelection = cycleMain
                ? resolveCustomEquipClip(renderedMain, class_1268.field_5808, "hand_out")
                : new EquipSelection(null, null, class_1268.field_5808, false);
        EquipSelection offSelection = cycleOff
                ? resolveCustomEquipClip(renderedOff, class_1268.field_5810, "hand_out")
                : new EquipSelection(null, null, class_1268.field_5810, false);
        return chooseEquipSelection(mainSelection, offSelection);
    }

    /**
     * hand_in resolves against the stack being raised to (pending, live, then rendered).
     */
    private EquipSelection resolveHandInClip(class_746 player) {
        class_1799 mainTarget = resolveRaiseTargetStack(class_1268.field_5808, pendingMain, renderedMain, player);
        class_1799 offTarget = resolveRaiseTargetStack(class_1268.field_5810, pendingOff, renderedOff, player);
        EquipSelection mainSelection = cycleMain
                ? resolveCustomEquipClip(mainTarget, class_1268.field_5808, "hand_in")
                : new EquipSelection(null, null, class_1268.field_5808, false);
        EquipSelection offSelection = cycleOff
                ? resolveCustomEquipClip(offTarget, class_1268.field_5810, "hand_in")
                : new EquipSelection(null, null, class_1268.field_5810, false);
        return chooseEquipSelection(mainSelection, offSelection);
    }

    /**
     * Picks the stack a hand is raising to: the pending stack first, then the live stack, then the rendered one.
     */
    private class_1799 resolveRaiseTargetStack(class_1268 hand, class_1799 pending, class_1799 rendered, class_746 player) {
        if (pending != null && !pending.method_7960()) {
            return pending;
        }
        class_1799 live = class_1799.field_8037;
        if (player != null) {
            live = (hand == class_1268.field_5810) ? player.method_6079() : player.method_6047();
        }
        if (live != null && !live.method_7960()) {
            return live;
        }
        if (rendered != null && !rendered.method_7960()) {
            return rendered;
        }
        return class_1799.field_8037;
    }

    /**
     * Looks up the stack's config entry and clip. explicitCustom is true only for a named clip
     * that was not a type fallback.
     */
    private EquipSelection resolveCustomEquipClip(class_1799 stack, class_1268 hand, String type) {
        if (stack == null || type == null) {
            return new EquipSelection(null, null, hand, false);
        }
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(stack, type);
        class_310 mc = class_310.method_1551();
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                type,
                entry,
                mc,
                hand
        );
        if (lookup.clip() == null) {
            return new EquipSelection(null, entry, hand, false);
        }
        boolean explicitCustom = !lookup.usedTypeFallback()
                && lookup.resolvedName() != null
                && !lookup.resolvedName().isBlank();
        return new EquipSelection(lookup.clip(), entry, hand, explicitCustom);
    }

    /**
     * Any existing clip beats none. During walk-on-water an offhand-only cycle uses the offhand.
     * Otherwise an explicit custom clip beats a fallback, and main wins ties.
     */
    private EquipSelection chooseEquipSelection(EquipSelection mainSelection, EquipSelection offSelection) {
        if (mainSelection.clip == null) {
            return offSelection;
        }
        if (offSelection.clip == null) {
            return mainSelection;
        }
        if (isWalkOnWaterPoseActive() && cycleOff && !cycleMain) {
            return offSelection;
        }
        if (mainSelection.explicitCustom != offSelection.explicitCustom) {
            return mainSelection.explicitCustom ? mainSelection : offSelection;
        }
        return mainSelection;
    }

    private float resolveEquipSpeedMultiplier() {
        // The lower clamp of 0.01 caps the multiplier at 100 for tiny or zero speeds.
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    private class_1799 copyStack(class_1799 stack) {
        // Null or empty becomes the shared field_8037 constant, so the rendered and pending fields
        // never hold a live stack reference.
        return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_7972();
    }

    private String clipName(AnimationClip clip) {
        if (clip == null) {
            return "null";
        }
        String name = clip.getName();
        return name == null || name.isBlank() ? "<unnamed>" : name;
    }

    private String formatDebugTime(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Clip chosen for a hand, its config entry (null for built-ins), that hand, and whether the
     * clip came from an explicit custom name.
     */
    private record EquipSelection(
            AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry,
            class_1268 hand,
            boolean explicitCustom
    ) {
    }
    /**
     * Clip and playback time captured from the pose handler, used to continue an offhand equip in
     * the secondary slot.
     */
    private record PoseHandlerState(
            AnimationClip clip,
            float time
    ) {
    }
}
