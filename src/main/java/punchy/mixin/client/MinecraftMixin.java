/*
 * Feeds drop and attack input from class_310 into the mod's trackers. A drop-key hook records a
 * DROP_ITEM use at once unless ItemPhysicCompat is available. In that case it only captures a
 * candidate, and a hook at the end of method_1574 records the drop once it is reported complete.
 * The method_1536 hooks note a critical candidate at head, then at return either record an attack
 * or clear the pending critical, based on the result and the block target.
 */
package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.ToolTuning;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.compat.ItemPhysicCompat;
import punchy.config.PunchyTuningConfig;

@Mixin(class_310.class)
public class MinecraftMixin {

    @Inject(method = "method_1508()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_7290(Z)Z"))
    private void punchy$onDropKeyUse(CallbackInfo ci) {
        class_310 mc = (class_310) (Object) this;
        if (mc.field_1724 == null) {
            return;
        }
        // With ItemPhysicCompat the drop is not recorded here; the method_1574 tail hook records
        // it once consumeCompletedDrop returns a non-empty stack.
        if (ItemPhysicCompat.isAvailable()) {
            ItemPhysicCompat.captureDropCandidate(mc.field_1724.method_6047());
            return;
        }
        class_746 player = mc.field_1724;
        class_1799 stack = player.method_6047();
        if (stack == null || stack.method_7960()) {
            return;
        }
        // The drop snapshot is captured before the trigger is recorded, both keyed to field_5808.
        UseItemStateMachine.capturePendingDropSnapshot(class_1268.field_5808, stack);
        UseActionTracker.recordUse(class_1268.field_5808, UseActionTracker.TriggerType.DROP_ITEM);
    }

    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void punchy$recordCompletedItemPhysicDropAfterSlotChanges(CallbackInfo ci) {
        class_310 mc = (class_310) (Object) this;
        class_1799 droppedStack = ItemPhysicCompat.consumeCompletedDrop(mc);
        // consumeCompletedDrop's result is used without a null check; an empty stack means no drop
        // completed.
        if (!droppedStack.method_7960()) {
            UseItemStateMachine.capturePendingDropSnapshot(class_1268.field_5808, droppedStack);
            ItemPhysicCompat.logConfirmedAnimationTrigger(droppedStack);
            UseActionTracker.recordUse(class_1268.field_5808, UseActionTracker.TriggerType.DROP_ITEM);
        }
    }

    @Inject(method = "method_1536()Z", at = @At("HEAD"))
    private void punchy$onStartAttackHead(CallbackInfoReturnable<Boolean> cir) {
        class_310 mc = (class_310) (Object) this;
        AttackActionTracker.recordCriticalCandidate(mc);
    }

    @Inject(method = "method_1536()Z", at = @At("RETURN"))
    private void punchy$onStartAttackReturn(CallbackInfoReturnable<Boolean> cir) {
        class_310 mc = (class_310) (Object) this;
        // Computed before the result is checked because both branches use it; it is true for a
        // stack with mining animation disabled while a field_1332 target is hit.
        boolean disabledMiningBlock = mc.field_1724 != null
            && mc.field_1765 != null
            && mc.field_1765.method_17783() == class_239.class_240.field_1332
            && PunchyTuningConfig.isMiningAnimationDisabledForStack(mc.field_1724.method_6047());
        // A null or false return counts as a failed attempt.
        if (cir.getReturnValue() != null && cir.getReturnValue()) {
            ItemPhysicCompat.logAttackAttempt(mc.field_1765, true);
            // A successful hit on a block with a stack that shouldSuppressBlockAttack accepts
            // clears the pending critical and records no attack.
            if (mc.field_1724 != null
                && mc.field_1765 != null
                && mc.field_1765.method_17783() == class_239.class_240.field_1332
                && shouldSuppressBlockAttack(mc.field_1724.method_6047())) {
                AttackActionTracker.clearPendingCritical();
                return;
            }
            // With mining disabled for the stack and mining active, no attack is recorded and the
            // pending critical is left in place.
            if (disabledMiningBlock && MiningActionTracker.isMiningActive()) {
                return;
            }
            AttackActionTracker.recordAttack();
        } else {
            ItemPhysicCompat.logAttackAttempt(mc.field_1765, false);
            // On failure the pending critical is kept only for the disabled-mining block case; in
            // every other case it is cleared.
            if (!disabledMiningBlock) {
                AttackActionTracker.clearPendingCritical();
            }
        }
    }

    /**
     * A stack with mining animation disabled, a null or empty stack, and a spear are never
     * suppressed; only after those checks does the mining_v2 custom animation type decide.
     */
    private static boolean shouldSuppressBlockAttack(class_1799 stack) {
        if (PunchyTuningConfig.isMiningAnimationDisabledForStack(stack)) {
            return false;
        }
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (SpearStateMachine.isSpearStack(stack)) {
            return false;
        }
        return ToolTuning.hasCustomAnimationType(stack, "mining_v2");
    }

}
