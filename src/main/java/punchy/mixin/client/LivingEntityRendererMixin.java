package punchy.mixin.client;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.PunchyThirdPersonAnimator;

/**
 * Hooks the player renderer at the start of rendering a player avatar.
 */
@Mixin(class_1007.class)
public abstract class LivingEntityRendererMixin {

    /**
     * Runs at the start of render: poses the player model from the third-person clips.
     */
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"))
    private void punchy$applyThirdPersonAnimation(class_742 player, float entityYaw,
            float partialTicks, class_4587 poseStack, class_4597 buffer, int packedLight,
            CallbackInfo ci) {
        // At HEAD, this runs before any of the renderer's own code, on the model returned by
        // method_4038.
        PunchyThirdPersonAnimator.apply(player, ((class_1007) (Object) this).method_4038(), partialTicks);
    }
}
