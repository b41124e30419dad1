/*
 * Hooks the start of class_1309's method_6055 with a cancellable injector; the handler body is
 * empty, so the method runs and returns as before.
 */
package punchy.mixin.client;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public class CancelSwingMixin {
    @Inject(method = "method_6055(F)F", at = @At("HEAD"), cancellable = true)
    private void punchy$freezeSwing(float partialTick, CallbackInfoReturnable<Float> cir) {
    }
}
