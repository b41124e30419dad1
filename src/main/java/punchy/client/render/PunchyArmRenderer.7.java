package punchy.client.render;
import java.util.Set;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1806;
import net.minecraft.class_1835;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_6862;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_7924;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.debug.PunchyDebug;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.compat.AdorableHamsterPetsCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;

public class PunchyArmRenderer {

    // ── Constants ────────────────────────────────────────────────────────────
    private static final class_1799 DEBUG_PIVOT_STACK = new class_1799(class_1802.field_8197);
    private static volatile boolean FIRSTPERSON_HIDE = false;

    public static void setFirstPersonHidden(boolean hidden) {
        FIRSTPERSON_HIDE = hidden;
    }

    public static boolean shouldHideAboveInterface(class_310 mc) {
        if (mc == null) return false;
        boolean hideRequestedByItem = isExposureHideConfigured(mc.field_1724);
        boolean hideRequestedByTimeline = isInterfaceHideEffectActive(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying(),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime()) || isInterfaceHideEffectActive(
                PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(),
                PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryTime()) || isInterfaceHideEffectActive(
                PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                PunchyAnimationManager.SWIM_HANDLER.isPlaying(),
                PunchyAnimationManager.SWIM_HANDLER.getCurrentTime());

        if (!hideRequestedByItem && !hideRequestedByTimeline) {
            return false;
        }

        if (mc.field_1755 != null) {
            String screenClass = mc.field_1755.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) {
                return true;
            }
        }

        return isExposureInterfaceActive(mc);
    }

    private static boolean isExposureHideConfigured(class_742 player) {
        if (player == null) return false;
        return ToolTuning.shouldHideAboveInterface(player.method_6047())
                || ToolTuning.shouldHideAboveInterface(player.method_6079());
    }

    public static boolean isExposureInterfaceActive(class_310 mc) {
        if (mc == null) return false;
        if (mc.field_1755 != null) {
            String screenClass = mc.field_1755.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) {
                return true;
            }
        }
        return isExposureViewfinderVisible();
    }

    private static boolean isInterfaceHideEffectActive(AnimationClip clip, boolean active, float time) {
        return clip != null && active && clip.hasEffectAny("hide_above_interface")
                && clip.isEffectActive("hide_above_interface", time);
    }

    // Simple class names of the Exposure screens that count as an active camera interface.
    private static final Set<String> EXPOSURE_INTERFACE_SCREEN_NAMES = Set.of("ViewfinderCameraControlsScreen", "CameraAttachmentsScreen", "InstantCameraControlsScreen");

    private static void renderArm(class_591 playerModel, class_742 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int combinedLight, class_2960 texture, boolean slim, float partialTicks) {
        class_630 armPart  = arm == class_1306.field_6182 ? playerModel.field_27433 : playerModel.field_3401;
        class_630 sleevePart = arm == class_1306.field_6182 ? playerModel.field_3484  : playerModel.field_3486;
        boolean isLeft = arm == class_1306.field_6182;

        // Sync geo bone matrix -> vanilla sleeve
        copyMatrixToSleeve(armPart, sleevePart);

        poseStack.method_22903();

        if (slim) {
            // Classic is 4px wide, slim is 3px wide. 0.5 pixel offset.
            float xOff = (isLeft ? 1.0f : -1.0f) * 0.5f / 16.0f;
            poseStack.method_46416(xOff, 0, 0);
        }

        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);

        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
        armPart.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        if (sleevePart.field_3665) {
            sleevePart.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        }

        // Overlays: pass the current generic player state
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player, isLeft ? class_1306.field_6182 : class_1306.field_6183, partialTicks);
        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);

        // Flame effect on the arm while the player is burning
        if (player.method_5809()) {
            poseStack.method_22903();
            armPart.method_22703(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
            renderFlameOnArm(poseStack, buffer);
            }
            poseStack.method_22909();
        }

        poseStack.method_22909();
    }

    private static void clearExplicitTransform(class_630 part) {
        if (part != null && part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * @param geoItem   Bone with the block/item in it — used for the grip position and item scale
     * @param geoGrip   Bone with the grip location; null skips the grip transforms
     * @param partialTicks Frame interpolation for animations and physics
     */
    private static void renderItemInHand(class_759 handRenderer, class_591 playerModel, class_746 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int combinedLight, Matrix4f rootWorld, class_630 geoArm, class_630 geoItem, class_630 geoGrip, float partialTicks) {
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack;
        if (arm == class_1306.field_6183) {
            if (mainRight) baseStack = player.method_6047();
            else if (player.method_6115() && player.method_6058() == class_1268.field_5810) baseStack = player.method_6079();
            else baseStack = HandEquipStateMachine.getVisualOffhandStack(player);
        } else {
            if (!mainRight) baseStack = player.method_6047();
            else if (player.method_6115() && player.method_6058() == class_1268.field_5810) baseStack = player.method_6079();
            else baseStack = HandEquipStateMachine.getVisualOffhandStack(player);
        }
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean     isLeft        = arm == class_1306.field_6182;
        class_1268  interactionHand = resolveHand(player, arm);

        boolean isSlimeBlock = stack.method_31574(class_1802.field_8828);
        boolean isSlimeBall  = stack.method_31574(class_1802.field_8777);

        boolean forceBlockTuning = shouldForceBlockTuning(stack);
        VanillaFirstPersonItemLayer.ToolKind kind =
                forceBlockTuning ? VanillaFirstPersonItemLayer.ToolKind.BLOCK :
                ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile tuning = forceBlockTuning
                ? ToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
                : ToolTuning.resolveProfile(stack, kind, isLeft);
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            tuning = zeroItemRotations(tuning);
        }
        final ToolTuning.Profile effectiveTuning = tuning;

        poseStack.method_22903();

        // ── Apply the animated local transform for this hand ──────────────
        playerModel.method_2803(arm, poseStack);

        applyFreezeShake(poseStack, player, partialTicks);

        if (!PunchyConfig.disableNativeItemPhysics()) {
            ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
        }

        poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180));
        boolean hasSlimeBonePhysics = BedrockItemSystem.get().hasSlimeBonePhysics(stack);

        // ── 4. Slime in-hand physics ──────────────────────────────────────────
        // Items without slime physics reset the slime state of this hand.
        if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
            SlimeInHandPhysics.get().resetHand(interactionHand);
        }

        // ── 5. Base item position in hand ─────────────────────────────────────
        float side = isLeft ? -1f : 1f;
        poseStack.method_46416(side / 16f, 0.125f, -0.625f);

        if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
        }
        boolean stackEmpty = stack.method_7960();

        // ── Grip translation ──────────────────────────────────────────────────
        Vector3f gripPos = geoGrip != null
                ? getGripPos(geoGrip, geoItem, isLeft)
                : null;

        // Apply animated grip translation if available
        if (geoGrip != null && gripPos != null) {
            Vector3f animPos = getAnimatedGripTranslation(geoGrip).mul(0.0625f);
            // Combine rest pose with animation offset
            gripPos = new Vector3f(gripPos).add(animPos);
        }

        applyGripTranslation(poseStack, gripPos);

        // ── 6. Pivot coordinates from the tuning profile ──
        Vector3f tuningPivot = new Vector3f();
        Vector3f pivotFull = new Vector3f();
        if (effectiveTuning != null) {
            tuningPivot.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
            pivotFull = getTuningPivot(effectiveTuning, isLeft);
        }
        Vector3f hamsterPivot = new Vector3f(pivotFull).sub(tuningPivot);

        // ── 6b. Hamster (pet item model) — dedicated path ───────────────────
        poseStack.method_22903();
        applyGripLocalTransform(poseStack, geoGrip, hamsterPivot);
        if (AdorableHamsterPetsCompat.tryRenderHamsterInGrip(player, arm, poseStack, buffer, combinedLight, partialTicks)) {
            poseStack.method_22909(); // matches the push above
            poseStack.method_22909();
            return;
        }
        poseStack.method_22909(); // matches the push above

        // Nothing to render for an empty hand.
        if (stackEmpty) {
            poseStack.method_22909();
            return;
        }

        // ── 7. Grip local transform and geo item scale ───────────────
        applyGripLocalTransform(poseStack, geoGrip, pivotFull);
        Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
        poseStack.method_22905(geoScale.x, geoScale.y, geoScale.z);

        // ── 8. Scale ─────────────────────────────────────────────────────────
        if (effectiveTuning != null && effectiveTuning.scale != 1.0f) {
            poseStack.method_22905(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
        }

        // ── 9. Move to the tuning pivot ──
        if (tuningPivot.x != 0 || tuningPivot.y != 0 || tuningPivot.z != 0) {
            poseStack.method_46416(tuningPivot.x, tuningPivot.y, tuningPivot.z);
        }

        // ── 10. Pendulum Tuning ─────────────────────────────────────────────
        // Offset from the tuning pivot to the full pivot; also used for the held pivot and debug marker
        Vector3f markerPivot = new Vector3f(pivotFull).sub(tuningPivot);

        if (geoGrip != null && effectiveTuning != null) {
            poseStack.method_22903();
            poseStack.method_46416(markerPivot.x, markerPivot.y, markerPivot.z);
            InHandBlockEntityRenderer.updateHeldPivot(player, arm, poseStack);

            if (PunchyDebug.DEBUG_POSITION_ENABLED) {
                poseStack.method_22905(geoScale.x * 0.1f, geoScale.y * 0.1f, geoScale.z * 0.1f);
                handRenderer.method_3233(player, DEBUG_PIVOT_STACK, class_811.field_4319, false, poseStack, buffer, combinedLight);
            }
            poseStack.method_22909();
        }

        boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack)
                || stack.method_31574(class_1802.field_8249)
                || stack.method_31574(class_1802.field_8105);
        boolean pendulumHandSpace = effectiveTuning != null
                && effectiveTuning.physicsMode != null
                && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
                && (effectiveTuning.physicsSettings == null
                    || !Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
        boolean disablePendulumByAnimation =
                PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm);
        Matrix4f baseBeforeItem = new Matrix4f(poseStack.method_23760().method_23761());
        Matrix4f finalPose = null;

        if (pendulumHandSpace) {
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot,
                        effectiveTuning.physicsSettings, arm, partialTicks);
            }
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
        } else {
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot,
                        effectiveTuning.physicsSettings, arm, partialTicks);
            }
        }

        applyItemTranslation(poseStack, effectiveTuning, isLeft);

        // ── 14. SlimeBall jelly deformation ──────────────────────────────
        if (isSlimeBall) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.method_23760().method_23761());
            }
        } else if (isSlimeBlock) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.method_23760().method_23761());
            }
        }

        if (finalPose == null) {
            finalPose = new Matrix4f(poseStack.method_23760().method_23761());
        }

        // ── 15. Render item ─────────────────────────────────────────────
        class_811 context;
        if (stack.method_31574(class_1802.field_42696)) {
            context = arm == class_1306.field_6183 ? class_811.field_4322 : class_811.field_4321;
        } else {
            context = arm == class_1306.field_6183 ? class_811.field_4320 : class_811.field_4323;
        }


        // Render boat-family items using their own full model layouts instead of the generic item path.
        if (!PunchyConfig.disableBoatMinecartRaftModels()) {
            if (BoatInHandRenderer.isBoatStack(stack)
                    && BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
            if (MinecartInHandRenderer.isMinecartStack(stack) &&
                    MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
        }

        // Then try specific chest model renders for fancy chests
        if (!PunchyConfig.disableChestModels()
                && ChestInHandRenderer.isChestStack(stack)
                && ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
            poseStack.method_22909();
            return;
        }

        // ── 15b. Block entity items rendered in hand ─────────────────────
        if (InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight, partialTicks)) {
            poseStack.method_22909();
            return;
        }

        // ── 16. Render item with modifiers ─────────────────────────────────────
        // Rebuild the pose without physics by replaying the item transforms on the base pose.
        Matrix4f noPhysicsPose = new Matrix4f(baseBeforeItem);
        class_4587 tmp = new class_4587();
        tmp.method_23760().method_23761().set(noPhysicsPose);
        
        applyItemPreTransform(tmp, markerPivot, effectiveTuning, legacyRotationOrder);
        applyItemTranslation(tmp, effectiveTuning, isLeft);
        noPhysicsPose = new Matrix4f(tmp.method_23760().method_23761());
        
        // Delta that removes the physics from the final pose
        Matrix4f physicsRemoval = new Matrix4f(finalPose).invert().mul(noPhysicsPose);
        
        // ── Use state of the held item ────────────
        boolean usingItem = player.method_6115() && player.method_6058() == interactionHand
                && !UseItemStateMachine.shouldMaskVanillaHornUse(player, interactionHand);
        // Pack-defined bone models first; otherwise fall through to the vanilla renderer.
        boolean bypassPackModelRenderers = false;
        BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
        try {
            if (!bypassPackModelRenderers
                    && BedrockItemSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
                poseStack.method_22909();
                return;
            }
        } finally {
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
        }

        if (!bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
            poseStack.method_22909();
            return;
        }

        boolean prevNeutralize = shouldNeutralizeUseTransforms();
        if (isFunctionalMap(player, stack)) {
            ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(
                    poseStack, buffer, combinedLight, stack);
            Matrix4f particleRoot = new Matrix4f(poseStack.method_23760().method_23761());
            ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
            ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
            ModelPartsParticleSystem.emitDefinitionForItemRender(
                    class_310.method_1551(),
                    arm,
                    particleRoot,
                    ToolTuning.getParticleEmitters(stack));
            ModelPartsParticleSystem.renderForArm(class_310.method_1551(), arm, buffer, poseStack, combinedLight);
            poseStack.method_22909();
            return;
        }
        setForceVanillaDisplay(!isSpearStack(stack));
        setNeutralizeUseTransforms(usingItem);
        Matrix4f particleBaseRoot = new Matrix4f(poseStack.method_23760().method_23761());
        setLastRenderedItemTransform(null);
        setLastRenderedItemPose(null);
        try {
            beginItemRendererCapture();
            handRenderer.method_3233(player, stack, context, isLeft, poseStack, buffer, combinedLight);
        } finally {
            endItemRendererCapture();
            setForceVanillaDisplay(false);
            setNeutralizeUseTransforms(prevNeutralize);
        }
        consumeLastRenderedItemPose();
        Matrix4f particleRoot = resolveVanillaItemParticleRoot(player, stack, context, particleBaseRoot, isLeft);
        ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
        ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
        ModelPartsParticleSystem.emitDefinitionForItemRender(
                class_310.method_1551(),
                arm,
                particleRoot,
                ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.renderForArm(class_310.method_1551(), arm, buffer, poseStack, combinedLight);
        poseStack.method_22909();
}

    private static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(
            class_7924.field_41197,
            class_2960.method_60655("minecraft", "spears")
    );

    private static boolean isSpearStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_7909() instanceof class_1835) return true;
        return stack.method_31573(SPEAR_TAG);
    }

    private static Matrix4f resolveVanillaItemParticleRoot(class_746 player, class_1799 stack, class_811 context,
                                                            Matrix4f baseRoot, boolean isLeft) {
        Matrix4f resolved = baseRoot == null ? new Matrix4f() : new Matrix4f(baseRoot);
        class_804 displayTransform = consumeLastRenderedItemTransform();
        if (displayTransform == null) {
            displayTransform = resolveBaselineUseTransform(stack, context, player);
        }

        class_4587 tmp = new class_4587();
        tmp.method_23760().method_23761().set(resolved);
        if (displayTransform != null) {
            displayTransform.method_23075(isLeft, tmp);
        }
        // Item models use a unit block from [0,1], while vanilla renders the centered item from
        // [-0.5,0.5]. Shift particle-space items back onto the visible item volume.
        tmp.method_46416(-0.5f, -0.5f, -0.5f);
        return new Matrix4f(tmp.method_23760().method_23761());
    }

    private static boolean isFunctionalMap(class_746 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return false;
        }
        return class_1806.method_8001(stack, player.method_37908()) != null;
    }

    private static boolean isBlacklistedForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) return false;
        boolean mainRight = (player.method_6068() == class_1306.field_6183);
        class_1268 hand;
        if (arm == class_1306.field_6183) {
            hand = mainRight ? class_1268.field_5808 : class_1268.field_5810;
        } else {
            hand = mainRight ? class_1268.field_5810 : class_1268.field_5808;
        }
        return PunchyConfig.isHandBlacklisted(player, hand);
    }
}
