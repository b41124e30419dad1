/*
 * Animates spear items on the client in three ways on each tick. While the use key is held on a
 * spear it shows a staged charge pose; when the attack tracker reports a swing from the hand
 * holding a spear it plays a one-shot attack clip; and when a charge reaches an entity or a nearby
 * block it sends a movement impact trigger. tick runs these in that order, after deciding whether
 * a running equip animation may be aborted. Charge and attack clips come first from per-item
 * custom animation entries and then from built-in clips, and are requested through the coordinator
 * as two-handed use, while the combo fields cycle attack variants across swings.
 */
package punchy.client.state;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_1839;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

public class SpearStateMachine {
    /**
     * Swings more than this many world ticks apart restart the attack variant cycle at its first
     * entry.
     */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * Item tag tested last by isSpearStack, after the trident exclusion, the custom entries and
     * the use action.
     */
    private static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(class_7924.field_41197,
            class_2960.method_60655("minecraft", "spears"));

    /**
     * wasUsing is the spear-charge state from the previous tick; usingHand, activeStage and
     * activeUseClip describe the charge clip last issued, so an unchanged stage is not replayed.
     */
    private boolean wasUsing;
    private class_1268 usingHand;
    private int activeStage;
    private AnimationClip activeUseClip;
    /**
     * Latch that blocks a new charge pose until the use key is released; it is set only when a
     * ChargeInfo with hasLimit runs past its limit.
     */
    private boolean chargeMaxed;
    /**
     * Edge flag, so the impact fires once when the target is first hit rather than on every tick
     * it stays hit.
     */
    private boolean wasHitting;

    /**
     * lastComboTick stays -1 until the first custom attack; lastComboSize is the variant count
     * seen then, and any change in it restarts the cycle.
     */
    private long lastComboTick = -1L;
    private int comboIndex;
    private int lastComboSize;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // During an equip animation spear handling goes on only if a spear charge or spear attack
        // is pending and the abort succeeds; otherwise the whole tick is skipped, so a queued
        // swing is not consumed.
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (!shouldAbortEquipForAction(client)) {
                return;
            }

            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        tickUse(client);
        checkImpact(client);

        // The swing is only peeked here; it is consumed below only when the spear hand matches,
        // leaving other swings unconsumed.
        class_1268 swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) {
            return;
        }

        // A blacklisted hand returns without consuming the swing.
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            return;
        }

        // The main hand wins when both hands hold spears, so an off-hand swing then plays no spear
        // attack.
        class_1268 spearHand = resolveSpearHand(client);
        if (spearHand != null && spearHand == swingHand) {
            AttackActionTracker.consumeHand();
            AnimationClip clip = resolveSpearAttackClip(client, spearHand);
            if (clip == null) {
                return;
            }

            playSpearAttack(client, spearHand, clip);
        }
    }

    /**
     * Repeats the charge test from tickUse and the attack test from tick, so an equip is cut short
     * only when one of them would act this tick.
     */
    private boolean shouldAbortEquipForAction(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        boolean usingItem = client.field_1724.method_6115();
        class_1799 usingStack = client.field_1724.method_6030();
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);

        class_1268 swingHand = AttackActionTracker.peekHand();
        class_1268 spearHand = resolveSpearHand(client);
        boolean attacking = swingHand != null && spearHand != null && spearHand == swingHand;

        return usingSpear || attacking;
    }

    private void tickUse(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        boolean usingItem = client.field_1724.method_6115();
        class_1799 usingStack = client.field_1724.method_6030();

        // Releasing the use key clears the exhausted-charge latch.
        if (!useDown) {
            chargeMaxed = false;
        }

        // Item use alone is not enough: the use key must also be down, so a use that continues
        // after the key is released shows no charge pose.
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        if (usingSpear) {
            class_1268 hand = client.field_1724.method_6058();
            // A blacklisted hand stops any running charge pose and returns early; wasUsing is
            // cleared here because the final assignment is skipped.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasUsing) {
                    UseActionTracker.clear();
                    stopUse();
                    wasUsing = false;
                }
                return;
            }
        }

        // Once a limited charge has run out, the pose stays stopped until the key is released.
        if (chargeMaxed && useDown) {
            if (wasUsing) {
                UseActionTracker.clear();
                stopUse();
                wasUsing = false;
            }
            return;
        }

        if (usingSpear) {
            UseActionTracker.clear();
            class_1268 hand = client.field_1724.method_6058();

            ChargeInfo info = resolveChargeInfo(client, usingStack);
            if (info.hasLimit && info.elapsedTicks > info.stage3Limit) {
                chargeMaxed = true;
                stopUse();
                wasUsing = false;
                return;
            }

            int stage = info.stage;

            // Stage 0 stops the pose; stages 1 to 3 go to playUseStage, which ignores a repeat of
            // the clip already playing.
            if (stage == 0) {
                stopUse();
            } else {
                playUseStage(client, usingStack, hand, stage);
            }
        } else if (wasUsing) {
            UseActionTracker.clear();
            stopUse();
        }

        wasUsing = usingSpear;
    }

    private void checkImpact(class_310 client) {
        // Runs after tickUse, so wasUsing already reflects this tick's charge; on any tick without
        // a charge the edge flag is cleared.
        if (wasUsing && client.field_1765 != null) {
            boolean isHitting = false;

            // An entity under the crosshair always counts as a hit; a block counts only when the
            // hit point is under 3.0 blocks from the eyes.
            if (client.field_1765.method_17783() == class_239.class_240.field_1331) {
                isHitting = true;
            } else if (client.field_1765.method_17783() == class_239.class_240.field_1332) {
                double dist = client.field_1765.method_17784().method_1022(client.field_1724.method_33571());
                if (dist < 3.0) {
                    isHitting = true;
                }
            }

            if (isHitting && !wasHitting) {
                class_1268 hand = client.field_1724.method_6058();
                // The off hand maps to the arm opposite the main arm; for example, with a right
                // main arm an off-hand spear reports the left arm.
                class_1306 arm = hand == class_1268.field_5810
                        ? (client.field_1724.method_6068() == class_1306.field_6182 ? class_1306.field_6183
                                : class_1306.field_6182)
                        : client.field_1724.method_6068();
                MovementStateMachine.get().triggerSpearImpact(arm);
            }

            wasHitting = isHitting;
        } else {
            wasHitting = false;
        }
    }

    private void playUseStage(class_310 client, class_1799 stack, class_1268 hand, int stage) {
        AnimationClip clip = resolveUseClip(client, stack, hand, stage);
        if (clip == null) {
            return;
        }

        // Skips the replay when the same clip, stage and hand are already active, so a held stage
        // is not restarted on every tick.
        if (activeUseClip == clip && activeStage == stage && usingHand == hand) {
            return;
        }

        // Dual-handed clips pass a null arm rather than a single arm.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        // Speed is the reciprocal of the global animation speed, with the divisor floored at 0.01;
        // for example, ANIMATION_SPEED 0.5 gives 2.0, and zero or a negative value gives 100.
        float speedMultiplier = 1.0F / Math.max(0.01F, PunchyAnimationManager.ANIMATION_SPEED);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        boolean hold = clip.isHoldOnLastFrame();

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
            activeUseClip = clip;
            activeStage = stage;
            usingHand = hand;
        });
    }

    /**
     * Blends out whatever the pose handler is playing, without an ownership check, and resets the
     * tracking so the next stage play is not skipped as a repeat.
     */
    private void stopUse() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
        activeUseClip = null;
        activeStage = 0;
        usingHand = null;
    }

    /**
     * Tries the custom stage clip first, then built-in pose 1, pose 2 or a handed pose 3; any
     * other stage gives null, which makes playUseStage do nothing.
     */
    private AnimationClip resolveUseClip(class_310 client, class_1799 stack, class_1268 hand, int stage) {
        AnimationClip custom = resolveCustomSpearChargeClip(client, stack, hand, stage);
        if (custom != null) {
            return custom;
        }

        if (stage == 1) {
            return PunchyAnimationManager.USE_SPEAR_POSE_1;
        }
        if (stage == 2) {
            return PunchyAnimationManager.USE_SPEAR_POSE_2;
        }
        if (stage == 3) {
            return PunchyAnimationManager.resolveHandedClip("use_spear_pose_3", client, hand);
        }
        return null;
    }

    private AnimationClip resolveCustomSpearChargeClip(class_310 client, class_1799 stack, class_1268 hand,
            int stage) {
        if (stack == null || stack.method_7960()) {
            return null;
        }

        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        // Only the first spear-charge entry is used; if its name for this stage is missing or
        // blank the method returns null, falling back to the built-in pose without checking later
        // entries.
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (!isSpearChargeType(entry)) {
                continue;
            }

            String clipName = switch (stage) {
                case 1 -> entry.stage_1;
                case 2 -> entry.stage_2;
                case 3 -> entry.stage_3;
                default -> null;
            };
            if (clipName == null || clipName.isBlank()) {
                return null;
            }

            // An exact custom clip name wins over the hand-aware named lookup.
            AnimationClip exact = PunchyAnimationManager.resolveCustomClip(clipName);
            if (exact != null) {
                return exact;
            }
            return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
        }

        return null;
    }

    private ChargeInfo resolveChargeInfo(class_310 client, class_1799 stack) {
        if (client == null || client.field_1724 == null) {
            // Without a player the charge is stage 1 with no limit.
            return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);
        }

        // Elapsed is the maximum use time minus (remaining time + 1), floored at 0; for example,
        // 72000 with 71989 left gives 10, which is stage 2. Elapsed 0–9 is stage 1, 10–19 is stage
        // 2, and 20 or more is stage 3.
        int useDuration = stack.method_7935(client.field_1724) - (client.field_1724.method_6014() + 1);
        int elapsed = Math.max(0, useDuration);
        int stage1Limit = 10;
        int stage2Limit = 20;
        int stage3Limit = 30;

        if (elapsed < stage1Limit) {
            return new ChargeInfo(1, elapsed, stage3Limit, false);
        }
        if (elapsed < stage2Limit) {
            return new ChargeInfo(2, elapsed, stage3Limit, false);
        }
        return new ChargeInfo(3, elapsed, stage3Limit, false);
    }

    /**
     * Tries custom combo variants for the "attack" entry, then the static spear attack clip, then
     * the handed "attack_spear" clip.
     */
    private AnimationClip resolveSpearAttackClip(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null) {
            return null;
        }

        class_1799 stack = client.field_1724.method_5998(hand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        AnimationClip custom = resolveCustomSpearAttackClip(stack, hand, client, entry);
        if (custom != null) {
            return custom;
        }

        AnimationClip clip = PunchyAnimationManager.ATTACK_SPEAR_CLIP;
        if (clip != null) {
            return clip;
        }

        return PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
    }

    private AnimationClip resolveCustomSpearAttackClip(class_1799 stack, class_1268 hand, class_310 client,
            PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || stack.method_7960()) {
            return null;
        }

        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }

        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    /**
     * Returns the variant to play and advances the cycle; for example, with 3 variants, swings at
     * ticks 100, 110, 120 and 130 give 0, 1, 2, 0, and a swing at 200 after one at 120 is 80 ticks
     * later, so it restarts at 0.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) {
            return 0;
        }

        if (lastComboTick < 0L || now - lastComboTick > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        // Keeps the index inside 0 to total-1 whatever state was left from before.
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }

        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }

    /**
     * Unlike the charge, the attack always targets the using arm, with no dual-handed check and no
     * hold flag.
     */
    private void playSpearAttack(class_310 client, class_1268 hand, AnimationClip clip) {
        class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
        });
    }

    private class_1268 resolveSpearHand(class_310 client) {
        class_1799 main = client.field_1724.method_6047();
        if (isSpear(main)) {
            return class_1268.field_5808;
        }

        class_1799 offhand = client.field_1724.method_6079();
        if (isSpear(offhand)) {
            return class_1268.field_5810;
        }

        return null;
    }

    /**
     * Rules apply in order: tridents are never spears, a spear-charge custom entry always makes a
     * spear, and any other specific custom animation rules the stack out before the use action and
     * tag are tested.
     */
    public static boolean isSpearStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        if (stack.method_7909() instanceof class_1835) {
            return false;
        }

        if (hasCustomSpearChargeAnimation(stack)) {
            return true;
        }

        if (ToolTuning.getSpecificCustomAnimation(stack) != null) {
            return false;
        }

        if (stack.method_7976() == class_1839.field_8951) {
            return true;
        }

        if (stack.method_31573(SPEAR_TAG)) {
            return true;
        }

        return false;
    }

    private static boolean hasCustomSpearChargeAnimation(class_1799 stack) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return false;
        }

        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (isSpearChargeType(entry)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSpearChargeType(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.type == null || entry.type.isBlank()) {
            return false;
        }

        // Case, underscores, hyphens and spaces are ignored, so "Spear_Charge", "spear-charge" and
        // " SPEAR CHARGE " all match.
        String normalized = entry.type.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        return "spearcharge".equals(normalized);
    }

    private boolean isSpear(class_1799 stack) {
        return isSpearStack(stack);
    }

    private long currentTick(class_310 client) {
        // World time, or 0 with no world loaded; at 0 every swing shares one tick, so the combo
        // reset never fires.
        return client.field_1687 == null ? 0L : client.field_1687.method_8510();
    }

    /**
     * Result of resolveChargeInfo: the pose stage (1 to 3), the elapsed use ticks, and the tick
     * count after which a charge with hasLimit set counts as exhausted.
     */
    private static class ChargeInfo {
        final int stage;
        final int elapsedTicks;
        final int stage3Limit;
        /**
         * Only when this is true can tickUse end the charge on elapsed time.
         */
        final boolean hasLimit;

        private ChargeInfo(int stage, int elapsedTicks, int stage3Limit, boolean hasLimit) {
            this.stage = stage;
            this.elapsedTicks = elapsedTicks;
            this.stage3Limit = stage3Limit;
            this.hasLimit = hasLimit;
        }
    }
}
