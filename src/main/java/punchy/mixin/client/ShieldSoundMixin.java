package punchy.mixin.client;

import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.ShieldImpactPhysics;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

/**
 * Detects when the vanilla shield-block sound plays near the local player
 * (i.e. the player just blocked an incoming attack) and triggers an
 * impact animation on the shield hand.
 *
 * <p>Single responsibility: only client-side impact detection and
 * animation trigger.  Physics lives in {@link ShieldImpactPhysics}.
 *
 * <p>Gated on {@link PunchyConfig#disableArmPhysics()} and
 * {@link PunchyConfig#disableNativeItemPhysics()}.
 */
@Mixin(class_1144.class)
public class ShieldSoundMixin {

    /**
     * HEAD runs before the sound is queued, and the callback never cancels it.
     */
    @Inject(
        method = "method_4873(Lnet/minecraft/class_1113;)V",
        at = @At("HEAD")
    )
    private void punchy$onPlaySound(class_1113 sound, CallbackInfo ci) {
        if (sound == null) {
            return;
        }
        if (PunchyConfig.disableArmPhysics() || PunchyConfig.disableNativeItemPhysics()) {
            return;
        }

        class_2960 id = sound.method_4775();
        // Only the path is compared, so a sound with this path in any namespace also matches.
        if (id == null || !id.method_12832().equals("item.shield.block")) {
            return;
        }

        // A local player is required to measure the distance to the sound.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }

        // If the shield sound is within 2 blocks of the local player,
        // treat it as the player's own shield block and trigger the animation.
        double distSq = mc.field_1724.method_5649(sound.method_4784(), sound.method_4779(), sound.method_4778());
        // Squared distance: 4.0 is 2 blocks. Blocks farther away are taken to belong to other
        // entities.
        if (distSq < 4.0) {
            class_1306 arm = ShieldImpactPhysics.resolveImpactArm(mc.field_1724);
            // No animation when no arm can be resolved for the impact.
            if (arm != null) {
                // The physics and the state machine are always triggered together for the same
                // arm.
                ShieldImpactPhysics.get().trigger(arm);
                MovementStateMachine.get().triggerShieldBlockImpact(arm);
                // Do NOT cancel or mutate the sound — single responsibility.
            }
        }
    }
}
