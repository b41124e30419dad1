/*
 * Plays the wake-up clip once, on the first tick the player is no longer sleeping, by comparing
 * against wasSleeping from earlier ticks. A missing client or player resets the flag, so no
 * wake-up fires after it.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class WakeUpStateMachine {
    private boolean wasSleeping;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            wasSleeping = false;
            return;
        }

        boolean sleeping = client.field_1724.method_6113();
        if (sleeping) {
            wasSleeping = true;
            return;
        }

        // The flag is cleared before playing, so each sleep gives at most one attempt, even if
        // that attempt is skipped.
        if (wasSleeping) {
            wasSleeping = false;
            triggerWakeUp();
        }
    }

    private void triggerWakeUp() {
        AnimationClip clip = PunchyAnimationManager.WAKE_UP_CLIP;
        if (clip == null) {
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Another clip that is playing is not interrupted, but a wake_up clip already playing is
        // restarted.
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && current != null && !PunchyAnimationManager.isClipNamed(current, "wake_up")) {
            return;
        }

        class_310 client = class_310.method_1551();
        PunchyAnimationManager.setSourceHand(client, class_1268.field_5808);
        // Plays on the main hand's use arm as a single, non-looping pass.
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, class_1268.field_5808));
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
    }
}
