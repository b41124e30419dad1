package punchy.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import punchy.config.PunchyConfig;

/**
 * Intercepts {@link class_4603#method_23067} to skip the vanilla
 * on-fire screen overlay.
 *
 * <p>The overlay is still rendered when the mod is disabled or when the
 * enhanced fire arm effects are disabled in the config.
 */
@Mixin(class_4603.class)
public class ScreenEffectRendererMixin {

    /**
     * The body never runs; Mixin swaps in a call to the private target method.
     */
    @Invoker("method_23070")
    public static void punchy$renderFire(class_310 client, class_4587 poseStack) {
        throw new AssertionError();
    }

    /**
     * Replaces the single overlay call inside the caller. Skipping the invoke suppresses just the
     * fire overlay and leaves the caller's other effects alone.
     */
    @Redirect(
            method = "method_23067(Lnet/minecraft/class_310;Lnet/minecraft/class_4587;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_4603;method_23070(Lnet/minecraft/class_310;Lnet/minecraft/class_4587;)V"))
    private static void punchy$skipFireOverlay(class_310 client,
                                               class_4587 poseStack) {
        // Vanilla behaviour is kept whenever the mod or the fire arm effects are switched off.
        if (!PunchyConfig.isModEnabled() || PunchyConfig.disableEnhancedFireArmEffects()) {
            punchy$renderFire(client, poseStack);
        }
    }
}
