/*
 * At the start of class_310's method_1507, asks InterfaceDelayState whether the given class_437
 * should wait. If so, the screen is queued there and the original call is cancelled, so nothing is
 * applied now.
 */
package punchy.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.InterfaceDelayState;

@Mixin(class_310.class)
public class MinecraftScreenDelayMixin {
    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"), cancellable = true)
    private void punchy$delayInterface(class_437 screen, CallbackInfo ci) {
        if (InterfaceDelayState.shouldDelay(screen)) {
            InterfaceDelayState.queue(screen);
            ci.cancel();
        }
    }
}
