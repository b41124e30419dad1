package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Plays the put-out-fire clip exactly once when an extinguish is detected.
 *
 * Driven by the entity's on-fire state change rather than a key press, and
 * held back while a hand equip is in progress.
 */
public class FireStateMachine {
   private static final float FIRE_ANIM_SECONDS = 1.7713F;
   private static final int FIRE_ANIM_TICKS = Math.round(35.426F);
   private boolean wasOnFire;
   private boolean playedThisFire;

   public void tick(class_310 client) {
      if (client != null && client.field_1724 != null) {
         // Returning before wasOnFire is updated keeps the old on-fire state, so a fire that goes
         // out during an equip still triggers the clip on the first tick afterwards.
         if (HandEquipStateMachine.isEquipInProgress()) {
            return;
         }

         class_746 player = client.field_1724;
         boolean onFire = player.method_5809();
         if (onFire) {
            if (!this.wasOnFire) {
               // Each new fire clears the flag, so every burn plays the clip once.
               this.playedThisFire = false;
            }
         } else if (this.wasOnFire && !this.playedThisFire) {
            this.triggerPutOut();
            this.playedThisFire = true;
         }

         this.wasOnFire = onFire;
      }
   }

   private void triggerPutOut() {
      AnimationClip clip = PunchyAnimationManager.PUT_OUT_FIRE_CLIP;
      if (clip != null) {
         // Don't restart the clip if it's already the active, playing pose.
         if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip
               && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return;
         }

         // The multiplier is the inverse of ANIMATION_SPEED, floored at 0.01 so zero or negative
         // speeds give 100 instead of dividing by zero; a speed of 0.5 gives 2.0.
         float speedMultiplier = 1.0F / Math.max(0.01F, PunchyAnimationManager.ANIMATION_SPEED);

         class_310 client = class_310.method_1551();
         class_1268 hand = class_1268.field_5808;
         PunchyAnimationManager.setSourceHand(client, hand);
         PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, hand));
         PunchyAnimationManager.POSE_HANDLER.setLooping(false);
         boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
         PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
      }
   }
}
