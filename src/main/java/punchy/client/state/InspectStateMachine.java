/*
 * Plays an inspect animation once for each consumed inspect request, but does nothing while an
 * equip is in progress. It forces the inspect item type once for the main hand, then looks for a
 * custom inspect clip on the main-hand stack, then on the offhand stack. Playback is passed to
 * AnimationIntentCoordinator as a sustained-use request, whose callback sets up the pose handler
 * and starts the clip.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class InspectStateMachine {
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // Because this check comes first, the inspect tracker is not consumed while an equip runs.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        if (!InspectActionTracker.consume()) {
            return;
        }

        // The item-type inspect is forced even when no custom clip is found below.
        ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "inspect");
        ClipSelection selection = resolveCustomClip(client, "inspect");
        if (selection.clip == null) {
            return;
        }

        playClip(client, selection);
    }

    private void playClip(class_310 client, ClipSelection selection) {
        AnimationClip clip = selection.clip;
        if (clip == null) {
            return;
        }
        // The arm comes from the hand that supplied the clip, but is set to null when the clip
        // plays dual-handed; that null is passed on to setActiveArm.
        class_1306 arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
        if (PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f)) {
            arm = null;
        }
        class_1268 hand = selection.hand == null ? class_1268.field_5808 : selection.hand;

        // arm is reassigned above, so an effectively final copy is needed for the lambda to
        // capture it.
        class_1306 requestedArm = arm;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // Every handler change is inside the callback, so none of it happens unless the
        // coordinator runs it.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false);
        });
    }

    /**
     * The main hand wins; the offhand is tried only when the main-hand stack yields no clip.
     */
    private ClipSelection resolveCustomClip(class_310 client, String type) {
        if (client == null || client.field_1724 == null) {
            return new ClipSelection(null, null, null);
        }
        class_1799 main = client.field_1724.method_6047();
        ClipSelection selection = resolveFromStack(client, main, class_1268.field_5808, type);
        if (selection.clip != null) {
            return selection;
        }
        class_1799 off = client.field_1724.method_6079();
        return resolveFromStack(client, off, class_1268.field_5810, type);
    }

    /**
     * A null or blacklisted stack gives the same empty selection as a stack with no matching clip.
     */
    private ClipSelection resolveFromStack(class_310 client, class_1799 stack, class_1268 hand, String type) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        if (PunchyConfig.isItemBlacklisted(stack)) {
            return new ClipSelection(null, null, null);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    /**
     * An empty selection has all three fields null; a non-null clip may still come with a null
     * entry.
     */
    private record ClipSelection(AnimationClip clip, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry) {}
}
