/*
 * Drives the shield-raise pose on each client tick. While the player is using a shield item, it
 * resolves a clip for the using hand and requests it through the animation intent coordinator as a
 * sustained use; when use ends it stops the clip and forgets it. Fields carry state between ticks:
 * wasUsing marks the previous tick, and lastShieldHand lets the pose outlast the use while the use
 * key stays held. activeClip, activeArm and activeHand record the last issued play, so the machine
 * only stops a pose that the pose handler still attributes to it.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class ShieldStateMachine {
    private boolean wasUsing;
    private AnimationClip activeClip;
    private class_1306 activeArm;
    private class_1268 activeHand;
    private class_1268 lastShieldHand;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        class_1799 usingStack = client.field_1724.method_6030();
        boolean isShield = usingStack.method_7909() instanceof class_1819;
        // While no item is in use, the hand falls back to the last shield hand, so the visual-hold
        // branch and the blacklist check still have a hand to test.
        class_1268 usedHand = client.field_1724.method_6115() ? client.field_1724.method_6058() : lastShieldHand;
        boolean visualHold = false;
        boolean usingShield = client.field_1724.method_6115() && isShield;
        if (usingShield) {
            lastShieldHand = usedHand;
        } else if (wasUsing && shouldKeepShieldVisualHold(client)) {
            usedHand = lastShieldHand;
            usingShield = true;
            visualHold = true;
        }

        if (usingShield && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            stopOwnedShield();
            clearState();
            return;
        }

        // During an equip animation the shield proceeds only if the opposite hand's equip could be
        // prepared, an opposite shield equip is already running, or the equip could be aborted;
        // otherwise the method returns before wasUsing is updated, so the attempt repeats next
        // tick.
        if (usingShield && !visualHold && HandEquipStateMachine.isEquipInProgress()) {
            boolean preparedOppositeEquip = HandEquipStateMachine.prepareOppositeEquipForShieldUse(client, usedHand);
            if (!preparedOppositeEquip
                    && !HandEquipStateMachine.isOppositeShieldEquipInProgress(usedHand)
                    && !HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
                return;
            }
        }

        if (usingShield) {
            // Replays when use has just begun, when the hand has changed, or when the pose handler
            // no longer attributes its current clip to this machine's clip and arm.
            if (!wasUsing || activeHand != usedHand || !ownsActiveShieldClip()) {
                playShield(client, usedHand);
            }
        } else if (wasUsing) {
            stopOwnedShield();
            clearState();
        }

        wasUsing = usingShield;
    }

    private boolean shouldKeepShieldVisualHold(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null || lastShieldHand == null) {
            return false;
        }
        if (!client.field_1690.field_1904.method_1434()) {
            return false;
        }
        class_1799 stack = client.field_1724.method_5998(lastShieldHand);
        return stack != null && stack.method_7909() instanceof class_1819;
    }

    private void playShield(class_310 client, class_1268 hand) {
        AnimationClip clip = resolveShieldClip(client, hand);
        if (clip == null) {
            return;
        }

        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // The fields are set inside the callback, so they change only when the play is actually
        // issued; if it is not, the replay condition still holds next tick and the request is made
        // again.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
            activeClip = clip;
            activeArm = arm;
            activeHand = hand;
        });
    }

    private boolean ownsActiveShieldClip() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
    }

    /**
     * Interrupts the pose only while it still belongs to this machine, so a clip started in the
     * meantime by another source is left running.
     */
    private void stopOwnedShield() {
        if (!ownsActiveShieldClip()) {
            return;
        }

        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    /**
     * Also forgets lastShieldHand, so a later visual hold cannot start without a fresh shield use.
     */
    private void clearState() {
        wasUsing = false;
        activeClip = null;
        activeArm = null;
        activeHand = null;
        lastShieldHand = null;
    }

    /**
     * Prefers a custom "use_shield" clip configured for the stack in the given hand, then falls
     * back to the built-in handed clip.
     */
    private AnimationClip resolveShieldClip(class_310 client, class_1268 hand) {
        if (client != null && client.field_1724 != null) {
            class_1799 stack = client.field_1724.method_5998(hand);
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "use_shield");
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_shield", entry, client, hand);
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }

        return PunchyAnimationManager.resolveHandedClip("use_shield", client, hand);
    }
}
