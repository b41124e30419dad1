/*
 * Replaces first-person hand rendering with PunchyArmRenderer, but lets vanilla keep a hand when
 * the config, blacklist or equip state allows it. The head hook on method_22976 opens a
 * HandRenderBobContext, may undo view bob on the pose stack, and hands drawing to
 * PunchyArmRenderer; the return hook closes that context. Per-hand hooks on method_3228 cancel or
 * keep the vanilla arm, and two redirects hide active use while horn use is masked. Hooks around
 * method_3233 swap a baseline use transform into PunchyArmRenderer and put the previous one back,
 * keeping it in thread-local state; they may also rewrite the display context, using a per-item
 * cache of whether a non-vanilla pack defines the item.
 */
package punchy.mixin.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.HandRenderBobContext;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;

@Mixin(class_759.class)
public class ItemInHandRendererMixin {
	/**
	 * Baseline held by PunchyArmRenderer before the head hook of method_3233 replaced it; the
	 * return hook writes it back.
	 */
	private static final ThreadLocal<class_804> PUNCHY_PREV_BASELINE = new ThreadLocal<>();
	/**
	 * True only between a head hook that installed a baseline and the matching return hook, so a
	 * call that returned early at the head leaves the renderer's baseline untouched on return.
	 */
	private static final ThreadLocal<Boolean> PUNCHY_BASELINE_ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * Resource manager the item definition cache was filled from; seeing a different instance
	 * clears the cache.
	 */
	private static class_3300 punchy$cachedResourceManager;
	/**
	 * Per item id, whether a pack other than "vanilla" supplies its items/ definition file; filled
	 * lazily and only emptied when the manager changes.
	 */
	private static final Map<class_2960, Boolean> PUNCHY_RESOURCE_PACK_ITEM_DEFINITION_CACHE = new HashMap<>();

	/**
	 * Opens the bob context before anything reads it, then draws Punchy's arms onto the same pose
	 * stack, so any inverse bob applied here also moves them.
	 */
	@Inject(
		method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V",
		at = @At("HEAD")
	)
	private void punchy$renderFirstPersonModel(float partialTicks, class_4587 poseStack, class_4597.class_4598 bufferSource, class_746 player, int light, CallbackInfo ci) {
		HandRenderBobContext.begin();
		if (punchy$shouldSuppressVanillaHandBob(player)) {
			punchy$applyInverseVanillaBob(poseStack);
		}
		PunchyArmRenderer.renderFirstPerson((class_759) (Object) this, player, partialTicks, poseStack, bufferSource, light);
	}

	/**
	 * Closes the context opened at the head; require = 0 keeps a missing target from failing the
	 * mixin.
	 */
	@Inject(
		method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V",
		at = @At("RETURN"),
		require = 0
	)
	private void punchy$endHandRenderContext(float partialTicks, class_4587 poseStack, class_4597.class_4598 bufferSource, class_746 player, int light, CallbackInfo ci) {
		HandRenderBobContext.end();
	}

	/**
	 * Only acts when the options check also used by the interactive-stuff compat test passes and
	 * the player is the client's own. Hide-above-interface cancels every hand. Mod disabled keeps
	 * vanilla. Vanilla hand-out, or a blacklisted hand, keeps vanilla and, if that hand is in
	 * active use, clears its use suppression and mesh start and turns forcing off. A blacklisted
	 * hand that must stay for a dual-handed animation is cancelled. Every other hand is cancelled
	 * so Punchy draws it.
	 */
	@Inject(
		method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
		at = @At("HEAD"),
		cancellable = true
	)
	private void punchy$cancelVanillaArms(class_742 player, float partialTick, float pitch, class_1268 hand,
											  float swingProgress, class_1799 item, float equippedProgress, class_4587 poseStack,
											  class_4597 buffer, int light, CallbackInfo ci) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1690.method_31044().method_31034()) {
			if (mc.field_1724 != player) {
				return;
			}
			if (PunchyArmRenderer.shouldHideAboveInterface(mc)) {
				ci.cancel();
				return;
			}

			if (!PunchyConfig.isModEnabled()) {
				return;
			}

			if (HandEquipStateMachine.shouldAllowVanillaHandOut(hand)) {
				if (punchy$isActiveUseHand(player, hand)) {
					UseAnimationSuppressor.clear(hand);
					UseAnimationSuppressor.clearMeshStart(hand);
					UseAnimationSuppressor.force(false);
				}
				return;
			}

			if (PunchyConfig.isHandBlacklisted(player, hand)) {
				if (PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, hand)) {
					ci.cancel();
				} else if (punchy$isActiveUseHand(player, hand)) {
					UseAnimationSuppressor.clear(hand);
					UseAnimationSuppressor.clearMeshStart(hand);
					UseAnimationSuppressor.force(false);
				}
				return;
			}

			ci.cancel();
		}
	}

	/**
	 * True when the player is using an item with exactly this hand and that use is not masked as
	 * horn use; a null player or hand gives false.
	 */
	private static boolean punchy$isActiveUseHand(class_742 player, class_1268 hand) {
		boolean usingHand = player != null && hand != null && player.method_6115() && player.method_6058() == hand;
		return usingHand && !UseItemStateMachine.shouldMaskVanillaHornUse(player, hand);
	}

	/**
	 * Hide vanilla use transforms for instruments like horns.
	 */
	@Redirect(
		method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_6115()Z")
	)
	private boolean punchy$maskVanillaHornUseTransform(class_742 player) {
		// Reports no active use while horn use is masked for the using hand, so the use transforms
		// are skipped; otherwise the real value passes through.
		if (UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058())) {
			return false;
		}
		return player.method_6115();
	}

	/**
	 * Prevent vanilla from selecting a "using hand" while horn use is masked.
	 */
	@Redirect(
		method = "method_33303(Lnet/minecraft/class_746;)Lnet/minecraft/class_759$class_5773;",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_6115()Z")
	)
	private static boolean punchy$maskVanillaHornHandSelection(class_746 player) {
		// Same masking, applied where a using hand is picked, so masked horn use leaves neither
		// hand treated as using.
		if (UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058())) {
			return false;
		}
		return player.method_6115();
	}

	/**
	 * Runs only with the mod on, no blacklisted hand, the player not riding a boat, and either
	 * custom walk on, or sprint swing on with a sprint blend above 0.001. Either blacklisted hand
	 * disables it because the pose stack is shared by both hands; a blend of 0.0005 keeps vanilla
	 * bob.
	 */
	private static boolean punchy$shouldSuppressVanillaHandBob(class_746 player) {
		if (!PunchyConfig.isModEnabled()) {
			return false;
		}
		if (player != null && (PunchyConfig.isHandBlacklisted(player, class_1268.field_5808)
			|| PunchyConfig.isHandBlacklisted(player, class_1268.field_5810))) {
			return false;
		}
		class_310 mc = class_310.method_1551();
		// Checks the client's own player, not the argument.
		if (mc != null && punchy$isBoatVehicle(mc.field_1724)) {
			return false;
		}
		if (PunchyConfig.enableCustomWalk()) {
			return true;
		}
		if (!PunchyConfig.enableSprintArmSwing()) {
			return false;
		}
		return MovementStateMachine.get().getSprintBlendAlpha() > 0.001f;
	}

	private static boolean punchy$isBoatVehicle(class_1309 entity) {
		return entity != null && entity.method_5854() instanceof class_1690;
	}

	/**
	 * Each step negates a term computed from the stored walk distance and bob amplitude, in
	 * reverse order (X tilt, Z roll, then offset), which is the order that inverting
	 * translate-roll-tilt needs. With walk 0.5 and bob 0.1 the phase is π/2: roll is -0.3°, tilt
	 * about -0.1° from cos(π/2 - 0.2) ≈ 0.199, and the offset is (-0.05, 0, 0). Without a sample
	 * it does nothing.
	 */
	private static void punchy$applyInverseVanillaBob(class_4587 poseStack) {
		if (poseStack == null || !HandRenderBobContext.hasBobSample()) {
			return;
		}
		final float lastWalk = HandRenderBobContext.getLastWalkDist();
		final float lastBob = HandRenderBobContext.getLastBob();
		final float phase = lastWalk * (float) Math.PI;
		final float sin = class_3532.method_15374(phase);
		final float cos = class_3532.method_15362(phase);
		poseStack.method_22907(class_7833.field_40714.rotationDegrees(-Math.abs(class_3532.method_15362(phase - 0.2f) * lastBob) * 5.0f));
		poseStack.method_22907(class_7833.field_40718.rotationDegrees(-(sin * lastBob) * 3.0f));
		poseStack.method_46416(-(sin * lastBob) * 0.5f, Math.abs(cos * lastBob), 0.0f);
	}

	/**
	 * Replaces the vanilla arm draw inside method_3228. The arm is drawn through the invoker only
	 * in the three cases where vanilla keeps the hand, so otherwise no vanilla arm appears, even
	 * when the head hook did not cancel.
	 */
	@Redirect(
		method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_759;method_3219(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IFFLnet/minecraft/class_1306;)V"
		)
	)
	private void punchy$renderCustomArm(class_759 instance, class_4587 poseStack, class_4597 buffer, int light, float equipProgress, float swingProgress, class_1306 arm,
										class_742 player, float partialTicks, float pitch, class_1268 hand, float swingProgress2, class_1799 stack,
										float equippedProgress, class_4587 originalPoseStack, class_4597 originalBuffer, int originalLight) {
		if (!PunchyConfig.isModEnabled() || HandEquipStateMachine.shouldAllowVanillaHandOut(hand)
			|| PunchyConfig.isHandBlacklisted(player, hand)) {
			((ItemInHandRendererInvoker) instance).punchy$renderPlayerArm(poseStack, buffer, light, equipProgress, swingProgress, arm);
		}
	}

	/**
	 * Installs a baseline use transform while the item in active use is rendered. It skips empty
	 * stacks, idle entities, blacklisted items, stacks that method_31577 says differ from the
	 * in-use stack, masked horn use and a null resolved baseline. In compat mode it restores and
	 * clears any pending state instead.
	 */
	@Inject(
		method = "method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
		at = @At("HEAD")
	)
	private void punchy$lockUseDisplayBaseline(class_1309 entity, class_1799 stack, class_811 displayContext, boolean leftHand, class_4587 poseStack, class_4597 buffer, int light, CallbackInfo ci) {
		if (shouldSkipRenderItemHooksForInteractiveStuffCompat()) {
			clearBaselineHookState();
			return;
		}
		if (entity == null || stack == null || stack.method_7960() || !entity.method_6115()) {
			return;
		}
		if (PunchyConfig.isItemBlacklisted(stack)) {
			return;
		}
		class_1799 using = entity.method_6030();
		if (using == null || using.method_7960() || !class_1799.method_31577(stack, using)) {
			return;
		}
		if (entity instanceof class_1657 player
			&& UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058())) {
			return;
		}
		class_804 baseline = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, entity);
		if (baseline == null) {
			return;
		}
		// Save before overwriting so the return hook can put the old value back.
		PUNCHY_PREV_BASELINE.set(PunchyArmRenderer.getBaselineUseTransform());
		PUNCHY_BASELINE_ACTIVE.set(true);
		PunchyArmRenderer.setBaselineUseTransform(baseline);
	}

	/**
	 * Writes back the saved baseline only when the head hook installed one; in compat mode it
	 * clears state the same way the head hook does.
	 */
	@Inject(
		method = "method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
		at = @At("RETURN")
	)
	private void punchy$restoreUseDisplayBaseline(class_1309 entity, class_1799 stack, class_811 displayContext, boolean leftHand, class_4587 poseStack, class_4597 buffer, int light, CallbackInfo ci) {
		if (shouldSkipRenderItemHooksForInteractiveStuffCompat()) {
			clearBaselineHookState();
			return;
		}
		if (!PUNCHY_BASELINE_ACTIVE.get()) {
			return;
		}
		PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get());
		PUNCHY_PREV_BASELINE.remove();
		PUNCHY_BASELINE_ACTIVE.set(false);
	}

	/**
	 * Rewrites the display context before method_3233 uses it. Each of the two third-person
	 * contexts becomes its first-person counterpart when PunchyArmRenderer asks for forcing and
	 * shouldForceVanillaDisplay agrees; any other context passes through.
	 */
	@ModifyVariable(
		method = "method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
		at = @At("HEAD"),
		argsOnly = true
	)
	private class_811 punchy$forceVanillaDisplay(class_811 displayContext, class_1309 entity, class_1799 stack) {
		if (!PunchyArmRenderer.shouldForceVanillaDisplay()) {
			return displayContext;
		}
		if (!shouldForceVanillaDisplay(displayContext, entity, stack)) {
			return displayContext;
		}
		if (displayContext == class_811.field_4320) {
			return class_811.field_4322;
		}
		if (displayContext == class_811.field_4323) {
			return class_811.field_4321;
		}
		return displayContext;
	}

	/**
	 * Cheap checks run first; transforms are resolved only for stacks that are not in active use,
	 * not a class_1835, not blacklisted, not defined by a non-vanilla pack, and not of kind
	 * INGREDIENT or FOOD.
	 */
	private static boolean shouldForceVanillaDisplay(class_811 displayContext, class_1309 entity, class_1799 stack) {
		if (displayContext != class_811.field_4320
			&& displayContext != class_811.field_4323) {
			return false;
		}
		if (entity == null || stack == null || stack.method_7960()) {
			return false;
		}
		if (entity.method_6115() && !(entity instanceof class_1657 player
			&& UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058()))) {
			class_1799 using = entity.method_6030();
			if (using != null && !using.method_7960() && class_1799.method_31577(stack, using)) {
				// The item currently in use keeps its display context.
				return false;
			}
		}
		if (stack.method_7909() instanceof class_1835) {
			return false;
		}
		if (PunchyConfig.isItemBlacklisted(stack)) {
			return false;
		}
		if (isResourcePackItemDefinition(stack)) {
			return false;
		}
		VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
		// Ingredients and food keep their third-person transforms.
		if (kind == VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
			|| kind == VanillaFirstPersonItemLayer.ToolKind.FOOD) {
			return false;
		}
		class_310 mc = class_310.method_1551();
		if (mc == null) {
			return false;
		}
		// Pairs each third-person context with the first-person one whose transform it is compared
		// against.
		class_811 firstContext = displayContext == class_811.field_4320
			? class_811.field_4322
			: class_811.field_4321;
		class_804 thirdTransform = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, entity);
		class_804 firstTransform = PunchyArmRenderer.resolveBaselineUseTransform(stack, firstContext, entity);
		if (thirdTransform == null || firstTransform == null) {
			return false;
		}
		Vector3f upThird = computeUpVector(thirdTransform);
		Vector3f upFirst = computeUpVector(firstTransform);
		if (upThird == null || upFirst == null) {
			return false;
		}
		// Both vectors are unit length, so the dot is the cosine of their angle, and below 0.6
		// means more than about 53°. Example: third-person rotation (90, 0, 0) turns up into (0,
		// 0, 1), while first-person (0, 0, 0) keeps (0, 1, 0); the dot is 0, so forcing applies.
		float dot = upThird.dot(upFirst);
		// Force only when the third- and first-person up vectors diverge strongly.
		return dot < 0.6f;
	}

	/**
	 * Rotates the unit up vector by the transform's Euler angles in degrees. JOML post-multiplies,
	 * so the matrix is X·Y·Z and the vector turns about Z first, then Y, then X. Returns null when
	 * there is no rotation.
	 */
	private static Vector3f computeUpVector(class_804 transform) {
		if (transform == null || transform.field_4287 == null) {
			return null;
		}
		Vector3f rotation = transform.field_4287;
		Matrix3f matrix = new Matrix3f()
			.rotateX((float) Math.toRadians(rotation.x))
			.rotateY((float) Math.toRadians(rotation.y))
			.rotateZ((float) Math.toRadians(rotation.z));
		Vector3f up = new Vector3f(0f, 1f, 0f);
		matrix.transform(up);
		if (up.lengthSquared() > 0f) {
			up.normalize();
		}
		return up;
	}

	/**
	 * Asks the resource manager for every copy of <namespace>:items/<path>.json, e.g.
	 * minecraft:items/stick.json for minecraft:stick, and answers true as soon as one comes from a
	 * pack whose id is not "vanilla". Answers, false included, are cached per item id.
	 */
	private static boolean isResourcePackItemDefinition(class_1799 stack) {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.method_1478() == null || stack == null || stack.method_7960()) {
			return false;
		}
		class_3300 manager = mc.method_1478();
		// Identity comparison: a reload that yields a new manager invalidates every cached answer.
		if (manager != punchy$cachedResourceManager) {
			punchy$cachedResourceManager = manager;
			PUNCHY_RESOURCE_PACK_ITEM_DEFINITION_CACHE.clear();
		}
		class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
		if (itemId == null) {
			return false;
		}
		Boolean cached = PUNCHY_RESOURCE_PACK_ITEM_DEFINITION_CACHE.get(itemId);
		if (cached != null) {
			return cached;
		}
		class_2960 defId = class_2960.method_60655(itemId.method_12836(), "items/" + itemId.method_12832() + ".json");
		List<class_3298> resources = manager.method_14489(defId);
		if (resources == null || resources.isEmpty()) {
			PUNCHY_RESOURCE_PACK_ITEM_DEFINITION_CACHE.put(itemId, false);
			return false;
		}
		for (class_3298 resource : resources) {
			if (resource == null) {
				continue;
			}
			String packId = resource.method_14480();
			if (packId != null && !"vanilla".equals(packId)) {
				PUNCHY_RESOURCE_PACK_ITEM_DEFINITION_CACHE.put(itemId, true);
				return true;
			}
		}
		PUNCHY_RESOURCE_PACK_ITEM_DEFINITION_CACHE.put(itemId, false);
		return false;
	}

	/**
	 * True only when interactive-stuff compat is on and the options check that gates arm
	 * cancelling passes; both method_3233 hooks then skip their baseline work.
	 */
	private static boolean shouldSkipRenderItemHooksForInteractiveStuffCompat() {
		if (!PunchyConfig.isInteractiveStuffCompatEnabled()) {
			return false;
		}
		class_310 mc = class_310.method_1551();
		return mc != null
			&& mc.field_1690 != null
			&& mc.field_1690.method_31044().method_31034();
	}

	/**
	 * Writes back the saved baseline and resets both thread-local values; both method_3233 hooks
	 * call it in compat mode, whether or not a baseline was installed.
	 */
	private static void clearBaselineHookState() {
		PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get());
		PUNCHY_PREV_BASELINE.remove();
		PUNCHY_BASELINE_ACTIVE.set(false);
	}

}
