/*
 * Overrides the float that a third-party use-duration property resolver reports, so that an item's
 * mesh animation follows the local player's use_bow clip. @Pseudo lets the mixin apply only if the
 * target class exists. On each call the head hook first asks shouldGateUseDuration whether the
 * clip's mesh-start effect has not yet begun, and if so forces 0. Otherwise resolveMeshStartValue
 * may supply remaining or elapsed ticks, counted from the mesh start that UseAnimationSuppressor
 * recorded. Both helpers repeat the same chain of checks, and a failed check leaves getValue to
 * run unchanged.
 */
package punchy.mixin.client;

import java.lang.reflect.Method;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_5498;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyConfig;

@Pseudo
@Mixin(targets = "timmychips/modefiteitemdefinitions/property/resolver/rangeentry/UseDurationFloat", remap = false)
public class ModefiteUseDurationMixin {

    @Inject(method = "getValue", at = @At("HEAD"), cancellable = true)
    private void punchy$gateUseDuration(class_1799 stack, class_1309 entity, @Coerce Object definition, CallbackInfoReturnable<Float> cir) {
        if (shouldGateUseDuration(stack, entity)) {
            cir.setReturnValue(0.0F);
            // The early return keeps resolveMeshStartValue from replacing the forced 0 while
            // gating applies.
            return;
        }
        Float adjusted = resolveMeshStartValue(stack, entity, definition);
        if (adjusted != null) {
            cir.setReturnValue(adjusted);
        }
    }

    /**
     * Returns true only when every check passes and the use_bow clip carries a mesh-start trigger
     * that is not yet active at the current playback time. A blacklisted stack, another entity, a
     * mismatched stack or any other clip gives false.
     */
    private static boolean shouldGateUseDuration(class_1799 stack, class_1309 entity) {
        if (stack != null && PunchyConfig.isItemBlacklisted(stack)) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        // Applies only while the client option value from method_31044 equals
        // class_5498.field_26664.
        if (mc == null || mc.field_1690 == null || mc.field_1690.method_31044() != class_5498.field_26664) {
            return false;
        }
        if (!(entity instanceof class_1657 player) || mc.field_1724 != player) {
            return false;
        }
        if (!player.method_6115()) {
            return false;
        }
        class_1799 useStack = player.method_6030();
        if (stack == null || stack.method_7960() || useStack == null || useStack.method_7960()) {
            return false;
        }
        // Limits the override to the stack the player is actually using, so other stacks the
        // resolver evaluates keep their normal values.
        if (!class_1799.method_31577(stack, useStack)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return false;
        }
        // Three spellings of the trigger effect are accepted; a clip that has none of them is
        // never gated or adjusted.
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                || clip.hasEffectAny("loadstart") || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return false;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        boolean started = clip.isEffectActive("start_mesh_animation", time)
                || clip.isEffectActive("loadstart", time) || clip.isEffectActive("load_start", time);
        // Once any trigger is active at the current time, gating stops and resolveMeshStartValue
        // takes over on the next call.
        return !started;
    }

    /**
     * Returns null to let getValue compute its own value; a non-null result replaces it.
     */
    private static Float resolveMeshStartValue(class_1799 stack, class_1309 entity, Object definition) {
        if (stack != null && PunchyConfig.isItemBlacklisted(stack)) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null || mc.field_1690.method_31044() != class_5498.field_26664) {
            return null;
        }
        if (!(entity instanceof class_1657 player) || mc.field_1724 != player) {
            return null;
        }
        if (!player.method_6115()) {
            return null;
        }
        class_1799 useStack = player.method_6030();
        if (stack == null || stack.method_7960() || useStack == null || useStack.method_7960()) {
            return null;
        }
        if (!class_1799.method_31577(stack, useStack)) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return null;
        }
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                || clip.hasEffectAny("loadstart") || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return null;
        }
        int startRemaining = UseAnimationSuppressor.getMeshStartRemainingTicks(player.method_6058());
        // A negative value means no mesh start is recorded for the hand from method_6058.
        if (startRemaining < 0) {
            return null;
        }
        int remaining = player.method_6014();
        // Counts ticks since the mesh start: a start with 72 remaining and 60 now remaining gives
        // 12. The clamp keeps this at 0 if remaining is ever larger than the recorded start.
        int elapsed = Math.max(0, startRemaining - remaining);
        boolean useRemaining = resolveUseRemaining(definition);
        return useRemaining ? (float) remaining : (float) elapsed;
    }

    /**
     * Uses reflection because the definition's type is only known at runtime. A missing method, a
     * failed invoke or any non-TRUE result gives false, which selects elapsed ticks.
     */
    private static boolean resolveUseRemaining(Object definition) {
        if (definition != null) {
            try {
                Method method = definition.getClass().getMethod("useRemaining");
                Object value = method.invoke(definition);
                return Boolean.TRUE.equals(value);
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }
}
