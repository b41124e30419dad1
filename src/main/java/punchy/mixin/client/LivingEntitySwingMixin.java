/*
 * Turns swings of the local player, caught at the start of class_1309's method_23667, into attack
 * records in AttackActionTracker. A swing is dropped when another entity makes it, when
 * ItemPhysicCompat suppresses it, or when a use trigger is pending or recent. It is also dropped
 * under one key state, and on a block target when the held stack isn't a spear.
 */
package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.compat.ItemPhysicCompat;

/**
 * Capture local player swings as attack triggers. Swing events are emitted
 * from the entity.
 */
@Mixin(class_1309.class)
public class LivingEntitySwingMixin {
    /**
     * Window passed to wasRecentUse: a swing within 250,000,000 ns (0.25 s) of a recorded use is
     * skipped.
     */
    private static final long USE_SWING_GUARD_NANOS = 250_000_000L; // 0.25s

    @Inject(method = "method_23667(Lnet/minecraft/class_1268;Z)V",
            at = @At("HEAD"))
    private void punchy$onSwing(class_1268 hand, boolean fromServer, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        // The hook runs for every class_1309 instance, so anything other than the client's
        // field_1724 player is ignored.
        if ((Object) this != mc.field_1724) {
            return;
        }
        if (ItemPhysicCompat.shouldSuppressSwingAsAttack(mc)) {
            return;
        }
        // Skip swing-based attack animations when there's a pending or recent use trigger
        // (prevents swing animation overlapping press animation during rapid fire)
        if (UseActionTracker.peekTrigger() != null) {
            return;
        }
        if (UseActionTracker.wasRecentUse(USE_SWING_GUARD_NANOS)) {
            return;
        }
        // Skips the swing while field_1904 reports method_1434 true and field_1886 does not; when
        // both are true the swing still counts.
        if (mc.field_1690 != null && mc.field_1690.field_1904.method_1434() && !mc.field_1690.field_1886.method_1434()) {
            return;
        }
        // For a field_1332 hit result, the stack in the swinging hand decides, and only a spear
        // stack goes on to record an attack.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            if (shouldIgnoreBlockSwing(mc.field_1724.method_5998(hand))) {
                return;
            }
        }
        AttackActionTracker.recordAttack(hand);
    }

    /**
     * The negation of isSpearStack, so any stack it doesn't report as a spear makes a block swing
     * ignored.
     */
    private static boolean shouldIgnoreBlockSwing(class_1799 stack) {
        return !SpearStateMachine.isSpearStack(stack);
    }
}
