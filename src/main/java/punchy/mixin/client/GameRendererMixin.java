/*
 * Samples walk and bob values at the start of method_3186, before it runs, and stores them in
 * HandRenderBobContext for hand rendering; the original method then runs as usual. Calls with a
 * negative tickDelta, no client instance, or a camera entity that is not a player record nothing.
 */
package punchy.mixin.client;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.HandRenderBobContext;

@Mixin(class_757.class)
public class GameRendererMixin {

    @Inject(method = "method_3186(Lnet/minecraft/class_4587;F)V", at = @At("HEAD"), cancellable = true)
    private void punchy$disableViewBobDuringSprint(class_4587 poseStack, float tickDelta, CallbackInfo ci) {
        if (tickDelta < 0.0f) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        class_1297 cameraEntity = mc.method_1560();
        if (!(cameraEntity instanceof class_1657 player)) {
            return;
        }

        // Record the current bob sample for the hand renderer.
        float delta = player.field_5973 - player.field_6039;
        // For example, with field_5973 = 10, field_6039 = 9 and tickDelta = 0.5, walk is -(10 + 1
        // * 0.5) = -10.5.
        float walk = -(player.field_5973 + delta * tickDelta);
        float bob = class_3532.method_16439(tickDelta, player.field_7505, player.field_7483);
        HandRenderBobContext.updateBobSample(walk, bob);
        return;
    }
}
