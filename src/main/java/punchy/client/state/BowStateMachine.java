/*
 * Drives the bow draw and release animations by polling the player's use state on each call. tick
 * compares the current use with what it saw on the previous call. Starting to draw, or switching
 * hands, starts a draw clip through playBow. The end of a use stops that clip and passes the
 * remembered hand, stack and draw time to playReleaseShot. resolveBowClip picks the clip, and both
 * clips start only through AnimationIntentCoordinator requests tagged TWO_HANDED_USE. The fields
 * hold state from the previous tick, so tick must run once per client tick on the same instance.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class BowStateMachine {

    /**
     * Threshold on class_1753.method_7722(drawTicks): a release that scores below it plays no shot
     * clip.
     */
    private static final float MIN_SHOT_POWER = 0.1f;

    /**
     * Whether the previous tick counted as drawing; its change from true to false is what triggers
     * the release shot.
     */
    private boolean wasUsing;
    /**
     * Assigned only inside the playBow request callback, so it stays null until the coordinator
     * runs that callback, and a null value makes tick call playBow again.
     */
    private AnimationClip activeClip;

    private class_1268 lastUsedHand;

    /**
     * Captured on every drawing tick so that the release branch, which runs once usingBow turns
     * false, still has the last value.
     */
    private int lastDrawTicks;

    /**
     * Holds the method_7972 result from the last drawing tick and goes back to field_8037 whenever
     * the player is not drawing.
     */
    private class_1799 lastBowStack = class_1799.field_8037;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) return;
        class_1799 usingStack = client.field_1724.method_6030();
        boolean isBow = usingStack.method_7909() instanceof class_1753;
        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // All three must hold: a use is in progress, the used stack's item is a class_1753, and
        // the field_1904 key is held.
        boolean usingBow = client.field_1724.method_6115() && isBow && useDown;
        class_1268 usedHand = client.field_1724.method_6058();


        // A blacklisted hand gets no bow animation. Any running clip is blended out and wasUsing
        // is cleared, so letting go later plays no shot.
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // While an equip is running, drawing must first abort it. If abortEquipForAction refuses,
        // the whole tick returns without touching any state, so the same check runs again next
        // tick.
        if (usingBow && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
                return;
            }
        }

        if (usingBow) {
            // method_7935 minus method_6014; for example, 50 and 40 give 10 draw ticks.
            lastDrawTicks = usingStack.method_7935(client.field_1724) - client.field_1724.method_6014();
            lastBowStack = usingStack.method_7972();
            ItemAnimationManager.setPersistentType(usedHand, "useItem", true, true);

            // The hand changed mid-draw. The old clip is torn down and a rendered sync requested,
            // then the condition below starts the clip again on the new hand.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }

            // Starts the draw clip on the first drawing tick, after a hand switch, or when the
            // clip stopped or never started; otherwise the running clip is left alone.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || activeClip == null) {
                playBow(client, usedHand, usingStack);
            }
        } else if (wasUsing) {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            playReleaseShot(client, lastUsedHand, lastBowStack, lastDrawTicks);
            lastUsedHand = null;
        } else {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
        }

        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
        if (!usingBow) {
            lastDrawTicks = 0;
            lastBowStack = class_1799.field_8037;
        }
    }

    private void playBow(class_310 client, class_1268 hand, class_1799 usingStack) {
        AnimationClip clip = resolveBowClip(client, hand, usingStack);
        if (clip == null) {
            return;
        }

        // For a dual-handed clip the arm stays null, so no single arm is set on the pose handler.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        // A clip that holds on its last frame is played with looping off; every other clip loops.
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        // Everything is computed before the request so the callback only applies it. activeClip is
        // set inside the callback, so it names a clip only once the coordinator has run it.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
            activeClip = clip;
        });
    }

    private AnimationClip resolveBowClip(class_310 client, class_1268 hand, class_1799 usingStack) {
        // Lookup order: first an item-specific or type-based custom clip for use_bow, then the
        // handed default, which uses the stack's preferred mix option.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(usingStack, "use_bow");
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(usingStack, "use_bow", entry, client, hand);
        if (lookup.clip() != null) {
            return lookup.clip();
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        return PunchyAnimationManager.resolveHandedClip("use_bow", client, hand, preferredOption);
    }

    private void playReleaseShot(class_310 client, class_1268 hand, class_1799 stack, int drawTicks) {
        if (client == null || client.field_1724 == null || hand == null || stack.method_7960()) {
            return;
        }
        if (class_1753.method_7722(drawTicks) < MIN_SHOT_POWER) {
            return;
        }
        // No arrow available and not in creative: the bow did not fire
        if (client.field_1724.method_18808(stack).method_7960() && !client.field_1724.method_31549().field_7477) {
            return;
        }


        // Same lookup as the draw clip but for use_bow_shot, and here the handed fallback is given
        // no preferred option.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "use_bow_shot");
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_bow_shot", entry, client, hand);
        AnimationClip clip = lookup.clip();
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_bow_shot", client, hand);
        }
        if (clip == null) {
            return;
        }

        // clip is reassigned above, so this unchanging copy is the one the lambda is allowed to
        // capture.
        AnimationClip requestedClip = clip;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            // Played once: looping off, blend-in skipped, and no hold on the last frame.
            PunchyAnimationManager.POSE_HANDLER.play(requestedClip, speedMultiplier, true, false);
        });
    }
}
