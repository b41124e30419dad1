/*
 * Hooks the item render method method_23179 of class_918 at head and return, and redirects two
 * calls inside it. None of this adds work unless PunchyArmRenderer.isCapturingItemRenderer() is
 * true. The head hook stores the stack, display context and hand in thread-locals. For four
 * class_811 contexts it then either installs a baseline transform in PunchyArmRenderer, while the
 * player is using an equal stack, or caches the model's own transform as the idle one. The
 * model-list redirect reads the stored context and hand to choose plain or split creature
 * rendering. The return hook restores the previous baseline and clears the thread-locals, so head
 * and return must pair up for each call.
 */
package punchy.mixin.client;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_804;
import net.minecraft.class_809;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.UseItemStateMachine;
import punchy.mixin.client.accessor.ItemRendererInvoker;

/**
 * Captures item display transforms for the arm renderer and renders
 * bucket-backed mob items with creature bodies.
 * <p>
 * The model-list render is redirected so bucket model and creature can be
 * rendered separately.
 */
@Mixin(class_918.class)
public class ItemRendererMixin {

    /** Previous baseline, restored when this render call returns. */
    private static final ThreadLocal<class_804> PUNCHY_PREV_BASELINE = new ThreadLocal<>();
    /**
     * True only between a head hook that installed a baseline and its matching return hook; the
     * return hook checks it to know whether PUNCHY_PREV_BASELINE holds a value to write back.
     */
    private static final ThreadLocal<Boolean> PUNCHY_BASELINE_ACTIVE = ThreadLocal.withInitial(() -> false);
    /**
     * These three are set by the head hook for every captured call, read by the model-list
     * redirect and removed at return, with each thread keeping its own values.
     */
    private static final ThreadLocal<class_1799> PUNCHY_CURRENT_STACK = new ThreadLocal<>();
    private static final ThreadLocal<class_811> PUNCHY_DISPLAY_CONTEXT = new ThreadLocal<>();
    /**
     * Boxed, so the redirect reads it through Boolean.TRUE.equals, which treats an unset value as
     * false.
     */
    private static final ThreadLocal<Boolean> PUNCHY_LEFT_HAND = new ThreadLocal<>();

    @Inject(
        method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
        at = @At("HEAD")
    )
    private void punchy$lockUseDisplayBaseline(class_1799 stack, class_811 displayContext, boolean leftHand,
                                               class_4587 poseStack, class_4597 buffer, int packedLight, int packedOverlay,
                                               class_1087 model, CallbackInfo ci) {
        // Outside capture nothing is stored, and the return hook's matching check skips its
        // cleanup too.
        if (!PunchyArmRenderer.isCapturingItemRenderer()) {
            return;
        }
        // Stored before the empty and null checks so the model-list redirect sees context and hand
        // even for stacks that get no baseline handling.
        PUNCHY_DISPLAY_CONTEXT.set(displayContext);
        PUNCHY_LEFT_HAND.set(leftHand);
        PUNCHY_CURRENT_STACK.set(stack);
        // An empty stack or missing model stops here with PUNCHY_BASELINE_ACTIVE still false, so
        // the return hook only clears the three per-call values.
        if (stack == null || stack.method_7960() || model == null) {
            return;
        }
        // Only these four class_811 contexts get baseline or idle-cache handling; any other
        // context returns here.
        if (displayContext != class_811.field_4322
                && displayContext != class_811.field_4321
                && displayContext != class_811.field_4320
                && displayContext != class_811.field_4323) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        class_746 player = mc.field_1724;
        // When UseItemStateMachine masks vanilla horn use for the method_6058 hand, the using
        // branch is skipped and the model's own transform is cached as idle instead.
        final boolean hornBaselineMasked = player != null
                && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058());
        if (player != null
                && player.method_6115()
                && !hornBaselineMasked) {
            class_1799 useStack = player.method_6030();
            // method_31577 compares the rendered stack with the player's method_6030 stack; only a
            // match is treated as rendering the item in use.
            if (useStack != null && !useStack.method_7960() && class_1799.method_31577(stack, useStack)) {
                // A cached idle transform for this stack and context wins, and
                // resolveBaselineUseTransform is the fallback; if both give null, nothing is
                // installed and nothing is cached.
                class_804 baseline = PunchyArmRenderer.getCachedIdleTransform(stack, displayContext);
                if (baseline == null) {
                    baseline = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, player);
                }
                if (baseline == null) {
                    return;
                }
                // The current baseline is saved first, and the return hook writes it back even
                // when it is null.
                PUNCHY_PREV_BASELINE.set(PunchyArmRenderer.getBaselineUseTransform());
                PUNCHY_BASELINE_ACTIVE.set(true);
                PunchyArmRenderer.setBaselineUseTransform(baseline);
                PunchyArmRenderer.setLastRenderedItemTransform(baseline);
                return;
            }
        }
        // Not using this stack, so the model's transform for this context becomes the cached idle
        // one, which a later using render of the same stack picks up in the lookup above.
        class_804 idle = model.method_4709().method_3503(displayContext);
        if (idle != null) {
            PunchyArmRenderer.cacheIdleUseTransform(stack, displayContext, idle);
            PunchyArmRenderer.setLastRenderedItemTransform(idle);
        }
    }

    @Inject(
        method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
        at = @At("RETURN")
    )
    private void punchy$restoreUseDisplayBaseline(class_1799 stack, class_811 displayContext, boolean leftHand,
                                                  class_4587 poseStack, class_4597 buffer, int packedLight, int packedOverlay,
                                                  class_1087 model, CallbackInfo ci) {
        if (!PunchyArmRenderer.isCapturingItemRenderer()) {
            return;
        }
        // No baseline was installed, so there is nothing to restore; only the per-call values are
        // cleared.
        if (!PUNCHY_BASELINE_ACTIVE.get()) {
            PUNCHY_CURRENT_STACK.remove();
            PUNCHY_DISPLAY_CONTEXT.remove();
            PUNCHY_LEFT_HAND.remove();
            return;
        }
        // Writes back the baseline saved at head, then resets the flag so the next call on this
        // thread starts from false.
        PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get());
        PUNCHY_PREV_BASELINE.remove();
        PUNCHY_BASELINE_ACTIVE.set(false);
        PUNCHY_CURRENT_STACK.remove();
        PUNCHY_DISPLAY_CONTEXT.remove();
        PUNCHY_LEFT_HAND.remove();
    }

    /**
     * Hook on the display transform lookup.
     */
    @Redirect(
        method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/class_809;method_3503(Lnet/minecraft/class_811;)Lnet/minecraft/class_804;"),
        require = 0
    )
    private class_804 punchy$neutralizeUseTransform(class_809 transforms, class_811 context) {
        // Pass-through: returns the vanilla transform unchanged.
        return transforms.method_3503(context);
    }

    /**
     * Replace the model-list render with a split creature pass for
     * bucket-backed mob items; falls through otherwise.
     */
    @Redirect(
        method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/class_918;method_23182(Lnet/minecraft/class_1087;Lnet/minecraft/class_1799;IILnet/minecraft/class_4587;Lnet/minecraft/class_4588;)V")
    )
    private void punchy$renderCreatureBucket(class_918 instance, class_1087 model, class_1799 stack,
                                             int light, int overlay, class_4587 poseStack,
                                             class_4588 consumer) {

        // Outside capture the redirect just makes the original call through the invoker.
        if (!PunchyArmRenderer.isCapturingItemRenderer()) {
            ((ItemRendererInvoker) instance).punchy$renderModelLists(model, stack, light, overlay, poseStack, consumer);
            return;
        }

        // A copy, so later changes to poseStack don't alter the recorded pose; it is stored before
        // the creature check, so every captured render records its pose.
        Matrix4f baseModelView = new Matrix4f(poseStack.method_23760().method_23761());
        PunchyArmRenderer.setLastRenderedItemPose(baseModelView);

        // Display context captured at the head of this render call
        class_811 context = PUNCHY_DISPLAY_CONTEXT.get();
        // Stacks that CreatureBucketAnimator does not animate in this context go through the
        // normal model-list call.
        if (!CreatureBucketAnimator.shouldAnimate(stack, context)) {
            ((ItemRendererInvoker) instance).punchy$renderModelLists(model, stack, light, overlay, poseStack, consumer);
            return;
        }
        // The left-hand flag stored at head is passed as false when it is unset.
        CreatureBucketAnimator.renderSplit((ItemRendererInvoker) instance, model, stack,
            light, overlay, poseStack, consumer, Boolean.TRUE.equals(PUNCHY_LEFT_HAND.get()));
    }
}
