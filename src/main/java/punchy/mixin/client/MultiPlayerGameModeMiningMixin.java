/*
 * Reports the local player's block-breaking actions in class_636 to MiningActionTracker. For the
 * start (method_2910) and continue (method_2902) calls, a HEAD hook saves whether the target block
 * is non-empty into a per-instance flag before the method runs, and the RETURN hook reads that
 * flag, so the check reflects the block as it was before the call. A start is recorded as a start
 * or an attempt depending on the return value, and a continue only on true. method_2925 records a
 * stop every time.
 */
package punchy.mixin.client;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;

@Mixin(class_636.class)
public class MultiPlayerGameModeMiningMixin {

    /**
     * Each flag is set at HEAD and read at RETURN of the same call, so calls to the same method
     * must not interleave.
     */
    @Unique private boolean punchy$startTargetWasTrackable;
    @Unique private boolean punchy$continueTargetWasTrackable;

    @Inject(method = "method_2910(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
            at = @At("HEAD"))
    private void punchy$captureStartDestroy(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        this.punchy$startTargetWasTrackable = punchy$isTrackableMiningTarget(pos);
    }

    @Inject(method = "method_2910(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
            at = @At("RETURN"))
    private void punchy$onStartDestroy(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        if (!this.punchy$startTargetWasTrackable) {
            return;
        }

        class_243 hitLocation = punchy$resolveHitLocation(pos, direction);
        // Only Boolean.TRUE counts as started; false or null records an attempt instead.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordStart(pos, direction, hitLocation);
        } else {
            MiningActionTracker.recordAttempt(pos, direction, hitLocation);
        }
    }

    @Inject(method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
            at = @At("HEAD"))
    private void punchy$captureContinueDestroy(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        this.punchy$continueTargetWasTrackable = punchy$isTrackableMiningTarget(pos);
    }

    @Inject(method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
            at = @At("RETURN"))
    private void punchy$onContinueDestroy(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        // A continue is recorded only if it returned true and the target was trackable.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || !this.punchy$continueTargetWasTrackable) {
            return;
        }

        MiningActionTracker.recordContinue(pos, direction, punchy$resolveHitLocation(pos, direction));
    }

    @Inject(method = "method_2925()V", at = @At("HEAD"))
    private void punchy$onStopDestroy(CallbackInfo ci) {
        // Runs at HEAD whether or not a start was ever tracked, so the tracker must accept a stop
        // with nothing in progress.
        MiningActionTracker.recordStop();
    }

    @Unique
    private boolean punchy$isTrackableMiningTarget(class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || pos == null) {
            return false;
        }

        class_2680 state = client.field_1687.method_8320(pos);
        // A null state, or one for which method_26215 is true, is not tracked.
        return state != null && !state.method_26215();
    }

    /**
     * Returns null unless the client's current hit result is a class_3965 of type field_1332 on
     * exactly pos and, when direction is non-null, on that face; a null direction skips the face
     * check.
     */
    @Unique
    private class_243 punchy$resolveHitLocation(class_2338 pos, class_2350 direction) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1765 == null || pos == null) {
            return null;
        }

        class_239 hit = client.field_1765;
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }

        if (!pos.equals(blockHit.method_17777())) {
            return null;
        }

        if (direction != null && blockHit.method_17780() != direction) {
            return null;
        }

        // The exact hit point from the crosshair result, not a block corner.
        return blockHit.method_17784();
    }
}
