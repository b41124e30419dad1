/*
 * While MinecartInHandContext is active, changes how class_925's method_4064 draws a minecart's
 * block. It cancels the draw for one minecart type and shifts a field_10375 block by the context's
 * offset. The head hook pushes a pose and sets a per-thread flag. The return hook pops only when
 * that flag is set, so each push is matched by one pop.
 */
package punchy.mixin.client;

import net.minecraft.class_1688;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_925;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.MinecartInHandContext;

/**
 * Offsets the TNT block of minecarts rendered in hand.
 */
@Mixin(class_925.class)
public class MinecartRendererMixin {
    /**
     * Per-thread, so the flag set at head is read by the return hook of the same call on the same
     * thread.
     */
    @Unique
    private static final ThreadLocal<Boolean> PUNCHY_TNT_OFFSET = ThreadLocal.withInitial(() -> false);

    @Inject(method = "method_4064(Lnet/minecraft/class_1688;FLnet/minecraft/class_2680;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"), cancellable = true)
    private void punchy$offsetTntHead(class_1688 cart, float partialTicks, class_2680 blockState,
            class_4587 matrices, class_4597 buffer, int light, CallbackInfo ci) {
        if (!MinecartInHandContext.isActive()) {
            return;
        }
        // This minecart type renders no block when held
        if (MinecartInHandContext.getType() == class_1688.class_1689.field_7678) {
            // Cancelling at head skips the method and the return hook, and the flag stays false,
            // so nothing is left pushed.
            ci.cancel();
            return;
        }
        if (blockState == null || blockState.method_26204() != class_2246.field_10375) {
            return;
        }
        float offset = MinecartInHandContext.getTntOffset();
        // A zero offset skips the push entirely, so the return hook sees the flag false and pops
        // nothing.
        if (offset == 0.0f) {
            return;
        }
        matrices.method_22903();
        // Applied to the just-pushed pose with the first and third components zero, so only the
        // second axis shifts, by exactly the offset.
        matrices.method_46416(0.0f, offset, 0.0f);
        PUNCHY_TNT_OFFSET.set(true);
    }

    @Inject(method = "method_4064(Lnet/minecraft/class_1688;FLnet/minecraft/class_2680;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("RETURN"))
    private void punchy$offsetTntTail(class_1688 cart, float partialTicks, class_2680 blockState,
            class_4587 matrices, class_4597 buffer, int light, CallbackInfo ci) {
        if (!PUNCHY_TNT_OFFSET.get()) {
            return;
        }
        // Reset before popping so the next call on this thread starts with the flag false.
        PUNCHY_TNT_OFFSET.set(false);
        matrices.method_22909();
    }
}
