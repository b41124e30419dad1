/*
 * Turns queued attack requests into first-person arm animations, taking at most one queued hand
 * per tick call. tick advances a private tick counter, lets any tool-mining fallback expire, then
 * peeks the queued hand and consumes it only after the visual-rate cooldown and equip-abort checks
 * pass. playAttack tries clip sources in order: a critical clip, a Better Combat combo, a custom
 * combo, then the handed "attack" clip with "attack_mace" or "attack_trident" variants. Tagged
 * tools aimed away from an entity play a short mining clip instead. Playback goes through
 * AnimationIntentCoordinator, whose callback updates the shared trigger, throttle and fallback
 * fields that resetSessionState clears together.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_9362;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.compat.CrawlCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class AttackStateMachine {
    /**
     * An attack or mining clip requested within this many ticks of the previous trigger skips its
     * blend-in (see shouldSkipBlendIn).
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;
    private static final double VISUAL_ATTACK_MAX_CPS = 3.5;
    /**
     * 20.0 / 3.5 gives about 5.714 ticks between visual attacks; the fraction is kept, so
     * nextVisualAttackTick is a double and the spacing accumulates as 5.71, 11.43, 17.14 rather
     * than rounding each step.
     */
    private static final double VISUAL_ATTACK_INTERVAL_TICKS = 20.0 / VISUAL_ATTACK_MAX_CPS;
    /**
     * Extra speed applied to the next attack after one was held back by the cooldown.
     */
    private static final float THROTTLED_VISUAL_SPEED_MULTIPLIER = 1.12f;
    private static final int RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS = 8;
    /**
     * A gap of more than 30 ticks between combo picks restarts the combo at its first variant.
     */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * A mining fallback clip is stopped this many ticks after it was triggered.
     */
    private static final long TOOL_MINING_FALLBACK_MAX_TICKS = 4L;

    /**
     * -1 means nothing has played yet; shouldSkipBlendIn requires a value above zero.
     */
    private long lastTriggerTick = -1L;
    private long lastComboTick = -1L;
    private int comboIndex = 0;
    private int lastComboSize = 0;
    private boolean toolMiningFallbackActive;
    private boolean toolMiningFallbackStopImmediate;
    private boolean toolMiningFallbackSkipBlendOut;
    private long toolMiningFallbackExpireTick = -1L;
    private String toolMiningFallbackClipName;
    /**
     * Fractional tick before which attacks stay queued; -1.0 means no limit is scheduled.
     */
    private double nextVisualAttackTick = -1.0;
    /**
     * Set when a queued attack had to wait for the cooldown; the next played attack gets
     * THROTTLED_VISUAL_SPEED_MULTIPLIER and the play callback clears it.
     */
    private boolean visualThrottlePending;
    /**
     * Counts only tick calls made while the client and its field_1724 are present; every
     * tick-based field is compared against this value.
     */
    private long clientTick;

    /**
     * The fallback update runs before the hand check so an active mining fallback can expire even
     * when no attack is queued. The hand is only peeked at first, so a cooldown or a refused equip
     * abort leaves it queued for a retry on a later tick.
     */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        clientTick++;
        updateToolMiningFallback(client);
        class_1268 hand = AttackActionTracker.peekHand();
        boolean abortedEquipForAttack = false;
        if (hand == null) {
            return;
        }
        // Runs before the cooldown check, so a stale crawl clip is cleared even when the attack
        // itself is deferred.
        clearStaleCrawlOverlayBeforeAttack(client, "queued");
        if (isAttackAnimationCoolingDown(client)) {
            visualThrottlePending = true;
            return;
        }
        // A blacklisted hand is consumed and dropped rather than left queued.
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            AttackActionTracker.consumeHand();
            return;
        }
        // If abortEquipForAction refuses, the hand stays queued and the whole check repeats next
        // tick.
        if (shouldAbortEquipForHand(client, hand) && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, hand)) {
                return;
            }
            abortedEquipForAttack = true;
        }
        // Only now is the hand removed from the tracker; it is re-checked because the consume call
        // may return null.
        hand = AttackActionTracker.consumeHand();
        if (hand == null) {
            return;
        }
        playAttack(client, hand, abortedEquipForAttack);
    }

    private void playAttack(class_310 client, class_1268 hand, boolean abortedEquipForAttack) {
        class_1799 stack = resolveAttackStack(client, hand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        // A stack in the pickaxes, hoes or shovels tag, with no entity targeted, no custom attack
        // entry and mining animation allowed, plays the mining fallback instead of an attack. If
        // mining is already active or the hit type is field_1332, nothing plays and any fallback
        // state is dropped.
        if (requiresEntityHit(stack) && !isEntityTarget(client) && entry == null
                && !PunchyTuningConfig.isMiningAnimationDisabledForStack(stack)) {
            if (shouldSuppressToolMiningFallback(client)) {
                clearToolMiningFallbackState();
                return;
            }
            playToolMiningFallback(client, hand, stack);
            return;
        }
        ItemAnimationManager.forceTypeOnce(hand, "attack", true);
        // The critical flag is consumed here even when no critical clip is found.
        boolean criticalHit = AttackActionTracker.consumeCritical();
        AnimationClip clip = null;
        boolean usedBetterCombat = false;
        if (criticalHit) {
            String criticalName = CustomAnimationResolver.resolveCriticalName(entry);
            if (criticalName != null) {
                clip = PunchyAnimationManager.resolveNamedClip(criticalName, client, hand);
            }
        }
        if (clip == null && BetterCombatCompat.isAvailable() && PunchyConfig.isBetterCombatCompatEnabled()) {
            clip = resolveBetterCombatClip(stack, hand, client);
            usedBetterCombat = clip != null;
        }
        if (clip == null) {
            clip = resolveCustomAttackClip(stack, hand, client, entry);
        }
        // Loop speed from the entry is applied only when the clip came from it (critical or custom
        // combo); Better Combat and the default handed clip clear it with null.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("attack", client, hand, preferredOption);
        } else if (usedBetterCombat) {
            CustomAnimationResolver.applyLoopSpeed(null);
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        // The variant replaces the clip only when the chosen clip is the plain "attack" one and
        // the variant exists; otherwise "attack" is kept.
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.method_7909() instanceof class_9362) {
            AnimationClip maceClip = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand, preferredOption);
            if (maceClip != null) {
                clip = maceClip;
            }
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.method_7909() instanceof class_1835) {
            AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand, preferredOption);
            if (tridentClip != null) {
                clip = tridentClip;
            }
        }
        if (clip == null) {
            return;
        }

        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        // A dual-handed clip normally plays on both arms (arm becomes null). It keeps a single arm
        // when a Better Combat clip is used and the other hand holds no weapon, or when an equip
        // is in progress and an arm is known; in those cases offArm is passed as the forced-skip
        // arm.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        boolean skipOffhandCombo = dualHanded && usedBetterCombat && !isOffhandWeapon(client, hand);
        boolean preserveOppositeEquipFlow = dualHanded && HandEquipStateMachine.isEquipInProgress() && arm != null;
        class_1306 offArm = (arm == class_1306.field_6182) ? class_1306.field_6183 : class_1306.field_6182;
        if (dualHanded && !skipOffhandCombo && !preserveOppositeEquipFlow) {
            arm = null;
        }

        // The tick is captured when the request is made, and that value becomes lastTriggerTick
        // and the base for the next visual cooldown.
        final long now = currentTick();
        final AnimationClip clipToPlay = clip;
        final class_1306 armToPlay = arm;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        if (visualThrottlePending) {
            speedMultiplier *= THROTTLED_VISUAL_SPEED_MULTIPLIER;
        }
        // Blend-in is skipped after an equip abort, an equip transition in the last 8 ticks, a
        // trigger within FAST_TRIGGER_WINDOW_TICKS, or when the entry asks for it.
        boolean skipBlendIn = abortedEquipForAttack
            || HandEquipStateMachine.wasEquipTransitionRecent(client, RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS)
            || shouldSkipBlendIn(client)
            || CustomAnimationResolver.shouldSkipBlendIn(entry);
        final float finalSpeedMultiplier = speedMultiplier;
        final boolean finalSkipBlendIn = skipBlendIn;
        // Pose setup and the trigger, cooldown and throttle updates all live in the callback, so
        // they change only if the coordinator runs it.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ATTACK, () -> {
            PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay((skipOffhandCombo || preserveOppositeEquipFlow) ? offArm : null);
            PunchyAnimationManager.setSuppressOffhandForAttack(clipToPlay, false);
            // Must run before setActiveArm, because it reads the pose handler's current active arm
            // to decide whether to set an overlap arm.
            primeOppositeArmOverlapDuringEquip(client, hand, armToPlay);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(armToPlay);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(clipToPlay, entry, finalSpeedMultiplier, finalSkipBlendIn, false);
            lastTriggerTick = now;
            scheduleNextVisualAttack(now);
            visualThrottlePending = false;
        });
    }

    /**
     * Despite the name, checks the hand opposite to the given one: field_5808 maps to field_5810
     * and any other value to field_5808.
     */
    private boolean isOffhandWeapon(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_1268 other = (hand == class_1268.field_5808)
            ? class_1268.field_5810
            : class_1268.field_5808;
        class_1799 stack = client.field_1724.method_5998(other);
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * A null hand falls back to field_5808; without a player the result is field_8037.
     */
    private class_1799 resolveAttackStack(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null) {
            return class_1799.field_8037;
        }
        class_1268 resolved = (hand == null) ? class_1268.field_5808 : hand;
        return client.field_1724.method_5998(resolved);
    }

    /**
     * True only for a non-empty stack in one of the three listed item tags; null or empty stacks
     * return false.
     */
    private boolean requiresEntityHit(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        return stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("minecraft", "pickaxes")))
            || stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("minecraft", "hoes")))
            || stack.method_31573(class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("minecraft", "shovels")));
    }

    /**
     * True only when the hit result type is field_1331 and it is a class_3966 whose method_17782
     * is non-null.
     */
    private boolean isEntityTarget(class_310 client) {
        if (client == null) {
            return false;
        }
        class_239 hit = client.field_1765;
        if (hit == null || hit.method_17783() != class_239.class_240.field_1331) {
            return false;
        }
        if (hit instanceof class_3966 entityHit) {
            return entityHit.method_17782() != null;
        }
        return false;
    }

    /**
     * A custom mining clip is tried first. Otherwise only PICKAXE, HOE, AXE and SHOVEL kinds get a
     * clip: AXE tries "mining_sideways", then every tool kind tries the type fallback "mining",
     * and last PICKAXE, HOE and AXE use "mining_foward" while SHOVEL uses "mining_digging". Any
     * other kind leaves clip null and nothing plays.
     */
    private void playToolMiningFallback(class_310 client, class_1268 hand, class_1799 stack) {
        if (client == null || stack == null || stack.method_7960()) {
            return;
        }
        ItemAnimationManager.forceTypeOnce(hand, "mining", true);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");

        AnimationClip clip = resolveCustomMiningClip(client, hand, entry);
        if (clip == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                    VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.AXE || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                    clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", client, hand, preferredOption);
                }
                if (clip == null) {
                    clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", client, hand, preferredOption);
                }
                if (clip == null) {
                    if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", client, hand, preferredOption);
                    }
                }
            }
        } else {
            // Entry loop speed applies only to the custom clip; the built-in clips leave it
            // untouched.
            CustomAnimationResolver.applyLoopSpeed(entry);
        }

        if (clip == null) {
            return;
        }
        final AnimationClip clipToPlay = clip;
        // Stop and blend-out choices are captured now because updateToolMiningFallback applies
        // them later, when the clip expires.
        final boolean stopImmediate = CustomAnimationResolver.shouldStopImmediately(entry);
        final boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);

        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        final float finalSpeedMultiplier = speedMultiplier;
        final boolean skipBlendIn = shouldSkipBlendIn(client) || CustomAnimationResolver.shouldSkipBlendIn(entry);
        // Records the fallback so it can be stopped later; e.g. triggered at tick 100, it expires
        // at 104.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            primeOppositeArmOverlapDuringEquip(client, hand, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(clipToPlay, entry, finalSpeedMultiplier, skipBlendIn, false);
            lastTriggerTick = currentTick();
            toolMiningFallbackActive = true;
            toolMiningFallbackStopImmediate = stopImmediate;
            toolMiningFallbackSkipBlendOut = skipBlendOut;
            toolMiningFallbackExpireTick = lastTriggerTick + TOOL_MINING_FALLBACK_MAX_TICKS;
            toolMiningFallbackClipName = clipToPlay.getName();
        });
    }

    /**
     * Drops the fallback without stopping anything when the player is gone, mining takes over, or
     * the pose handler is no longer playing a clip of the recorded name. Only after expiry does it
     * actively end the clip.
     */
    private void updateToolMiningFallback(class_310 client) {
        if (!toolMiningFallbackActive) {
            return;
        }
        if (client == null || client.field_1724 == null) {
            clearToolMiningFallbackState();
            return;
        }
        if (shouldSuppressToolMiningFallback(client)) {
            clearToolMiningFallbackState();
            return;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null
                || toolMiningFallbackClipName == null
                || !toolMiningFallbackClipName.equals(activeClip.getName())) {
            clearToolMiningFallbackState();
            return;
        }

        long now = currentTick();
        boolean expired = toolMiningFallbackExpireTick >= 0L && now >= toolMiningFallbackExpireTick;
        if (!expired) {
            return;
        }

        // Looping is turned off and a zero blend-out is queued before the stop call, so the stop
        // uses both settings.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        if (toolMiningFallbackSkipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        if (toolMiningFallbackStopImmediate) {
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
        clearToolMiningFallbackState();
    }

    /**
     * True while real mining is active or the hit type is field_1332; a null client is never
     * suppressed.
     */
    private boolean shouldSuppressToolMiningFallback(class_310 client) {
        if (client == null) {
            return false;
        }
        if (MiningActionTracker.isMiningActive()) {
            return true;
        }
        class_239 hit = client.field_1765;
        return hit != null && hit.method_17783() == class_239.class_240.field_1332;
    }

    private void clearToolMiningFallbackState() {
        toolMiningFallbackActive = false;
        toolMiningFallbackStopImmediate = false;
        toolMiningFallbackSkipBlendOut = false;
        toolMiningFallbackExpireTick = -1L;
        toolMiningFallbackClipName = null;
    }

    /**
     * The counter is reset together with every field compared against it, so no old trigger,
     * cooldown or combo tick outlives the restart.
     */
    public void resetSessionState() {
        lastTriggerTick = -1L;
        lastComboTick = -1L;
        comboIndex = 0;
        lastComboSize = 0;
        nextVisualAttackTick = -1.0;
        visualThrottlePending = false;
        clientTick = 0L;
        clearToolMiningFallbackState();
    }

    private AnimationClip resolveCustomMiningClip(class_310 client, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null) {
            return null;
        }
        class_1799 stack = resolveAttackStack(client, hand);
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, client, hand).clip();
    }
    /**
     * Example: last trigger at 50, now 54 gives 4 ≤ 4, skip; at 55 it does not.
     */
    private boolean shouldSkipBlendIn(class_310 client) {
        long now = currentTick();
        return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Example: with nextVisualAttackTick 11.43, ticks 6 to 11 are cooling down and tick 12 is not.
     */
    private boolean isAttackAnimationCoolingDown(class_310 client) {
        double now = currentTick();
        return nextVisualAttackTick >= 0.0 && now < nextVisualAttackTick;
    }

    /**
     * With no schedule, or if play happens at least one interval past the scheduled tick, the
     * limit restarts from now; otherwise it advances from the old schedule. Example: scheduled
     * 5.71, played at 6, gives 11.43; played at 20 (≥ 11.43) gives 25.71.
     */
    private void scheduleNextVisualAttack(long now) {
        if (nextVisualAttackTick < 0.0 || now >= nextVisualAttackTick + VISUAL_ATTACK_INTERVAL_TICKS) {
            nextVisualAttackTick = now + VISUAL_ATTACK_INTERVAL_TICKS;
            return;
        }
        nextVisualAttackTick += VISUAL_ATTACK_INTERVAL_TICKS;
    }

    private long currentTick() {
        return clientTick;
    }

    /**
     * Clears a "crawl" clip left on the swim handler once crawling has ended; while crawling, or
     * with any other swim clip, nothing changes.
     */
    private void clearStaleCrawlOverlayBeforeAttack(class_310 client, String stage) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (CrawlCompat.isCrawling(client.field_1724)) {
            return;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(swimClip, "crawl")) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.clearRequestedArmFilters();
        PunchyAnimationManager.SWIM_HANDLER.setPaused(false);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        PunchyAnimationManager.SWIM_HANDLER.clearCurrentClipState();
    }

    /**
     * A null client or hand forces an abort, as does field_5808 when the offhand may be detached.
     * With no active pose arm nothing needs aborting; otherwise abort when the action arm is
     * unknown or the same as the equip arm.
     */
    private boolean shouldAbortEquipForHand(class_310 client, class_1268 hand) {
        if (client == null || hand == null) {
            return true;
        }
        if (hand == class_1268.field_5808 && HandEquipStateMachine.canDetachOffhandForMainhandAction()) {
            return true;
        }
        class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        class_1306 actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * Acts only during an equip that has not been detached for a mainhand action. For field_5808
     * it first prepares the offhand; then, if the pose handler has no active arm, it sets the arm
     * opposite the action arm.
     */
    private void primeOppositeArmOverlapDuringEquip(class_310 client, class_1268 hand, class_1306 actionArm) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) {
            return;
        }
        if (hand == class_1268.field_5808) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm != null) {
            return;
        }
        class_1306 overlapArm = (actionArm == class_1306.field_6182) ? class_1306.field_6183 : class_1306.field_6182;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(overlapArm);
    }

    private AnimationClip resolveCustomAttackClip(class_1799 stack, class_1268 hand, class_310 client, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null) {
            return null;
        }
        // The combo names come from the custom entry; an empty list means no custom clip, and the
        // default path is used.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        long now = currentTick();
        int index = nextComboIndex(now, variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    private AnimationClip resolveBetterCombatClip(class_1799 stack, class_1268 hand, class_310 client) {
        PunchyTuningConfig.BetterCombatEntry entry = CustomAnimationResolver.findBetterCombatEntry(stack, "melee_combo");
        if (entry == null) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        // Without a weapon in the other hand, only the attack_1 and attack_3 names are used when
        // present.
        boolean singleWeaponMode = !isOffhandWeapon(client, hand);
        List<String> variants = singleWeaponMode
                ? resolveSingleWeaponBetterCombatNames(entry)
                : CustomAnimationResolver.resolveBetterCombatComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        long now = currentTick();
        int index = nextComboIndex(now, variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    /**
     * Falls back to the full combo list when neither attack_1 nor attack_3 is set.
     */
    private List<String> resolveSingleWeaponBetterCombatNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> variants = new ArrayList<>(2);
        addIfPresent(variants, entry == null ? null : entry.attack_1);
        addIfPresent(variants, entry == null ? null : entry.attack_3);
        if (!variants.isEmpty()) {
            return variants;
        }
        return CustomAnimationResolver.resolveBetterCombatComboNames(entry);
    }

    /**
     * Names are trimmed, and blank or null names are skipped.
     */
    private static void addIfPresent(List<String> out, String name) {
        if (out == null || name == null || name.isBlank()) {
            return;
        }
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) {
            out.add(trimmed);
        }
    }

    /**
     * Custom and Better Combat combos share this counter, and a change in list size restarts it.
     * Example with 3 variants and picks within 30 ticks: 0, 1, 2, 0. With one variant or none it
     * returns 0 without touching the combo state.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) {
            return 0;
        }
        if (lastComboTick < 0L || (now - lastComboTick) > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }
}
