/*
 * Forwards the start and stop of item use from the sword blocking mod's handler to
 * SwordBlockingMechanicsCompat, so blocking state follows that mod's own events.
 */
package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SwordBlockingMechanicsCompat;

@Pseudo
@Mixin(targets = "fuzs/swordblockingmechanics/handler/SwordBlockingHandler", remap = false)
public class SwordBlockingMechanicsHandlerMixin {
    /**
     * Runs at RETURN, after the handler has processed the use. It records a start only when
     * method_6115 is true and method_6058 equals the hand passed in.
     */
    @Inject(method = "onUseItem", at = @At("RETURN"), require = 0)
    private static void punchy$onSwordBlockingUseItem(
            class_1657 player,
            class_1937 level,
            class_1268 interactionHand,
            CallbackInfoReturnable<Object> cir
    ) {
        if (player != null && player.method_6115() && player.method_6058() == interactionHand) {
            SwordBlockingMechanicsCompat.recordBlockingStart(player, interactionHand);
        }
    }

    /**
     * Runs at HEAD, before the handler body. Non-player entities are ignored, and the stop is
     * recorded against whatever hand method_6058 returns at that moment.
     */
    @Inject(method = "onUseItemStop", at = @At("HEAD"), require = 0)
    private static void punchy$onSwordBlockingUseItemStop(
            class_1309 livingEntity,
            class_1799 itemStack,
            int remainingUseDuration,
            CallbackInfoReturnable<Object> cir
    ) {
        if (livingEntity instanceof class_1657 player) {
            SwordBlockingMechanicsCompat.recordBlockingStop(player, player.method_6058());
        }
    }
}
