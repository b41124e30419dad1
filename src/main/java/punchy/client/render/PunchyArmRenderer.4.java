package punchy.client.render;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.debug.PunchyDebug;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class PunchyArmRenderer {
    // Per-arm world matrices of the current world tick
    private static final EnumMap<class_1306, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(class_1306.class);
    private static long lastArmCacheTick = -1L;

    public static void render(class_742 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight, class_1306 arm) {
    }

    // Render the player's actual arm from the player model (first-person view)
    public static void renderPlayerArm(class_742 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight, class_1306 arm) {
        class_310 mc = class_310.method_1551();
        class_897<? super class_742> renderer = mc.method_1561().method_3953(player);
        if (!(renderer instanceof class_922<?, ?> livingRenderer)) {
            return;
        }

        Object modelObj = livingRenderer.method_4038();
        if (!(modelObj instanceof class_591 playerModel)) {
            return;
        }

        poseStack.method_22903();
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.method_46416(
                PunchyDebug.POS_X * 0.0625f,
                PunchyDebug.POS_Y * 0.0625f,
                PunchyDebug.POS_Z * 0.0625f
            );
        }

        // Reset arm and sleeve poses, then show only the requested side
        playerModel.field_3401.method_41923();
        playerModel.field_27433.method_41923();
        playerModel.field_3486.method_41923();
        playerModel.field_3484.method_41923();

        playerModel.field_3401.field_3665 = (arm == class_1306.field_6183);
        playerModel.field_27433.field_3665 = (arm == class_1306.field_6182);
        playerModel.field_3486.field_3665 = (arm == class_1306.field_6183);
        playerModel.field_3484.field_3665 = (arm == class_1306.field_6182);

        Map<String, class_630> partsMap = new HashMap<>();
        partsMap.put("right_arm", playerModel.field_3401);
        partsMap.put("left_arm", playerModel.field_27433);
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
        }
        copyMatrixToSleeve(playerModel.field_3401, playerModel.field_3486);
        copyMatrixToSleeve(playerModel.field_27433, playerModel.field_3484);
        boolean slim = isSlim(player);
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, arm == class_1306.field_6182, arm == class_1306.field_6183);

        class_2960 texture = getPlayerTexture(player);
        if (arm == class_1306.field_6183) {
            // Right arm (and sleeve)
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
            playerModel.field_3401.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
            playerModel.field_3486.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        } else {
            // Left arm (and sleeve)
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
            playerModel.field_27433.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
            playerModel.field_3484.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        }

        poseStack.method_22909();
    }

    private static void copyMatrixToSleeve(class_630 arm, class_630 sleeve) {
        if (arm == null || sleeve == null) {
            return;
        }
        sleeve.field_3657 = arm.field_3657;
        sleeve.field_3656 = arm.field_3656;
        sleeve.field_3655 = arm.field_3655;
        sleeve.field_3654 = arm.field_3654;
        sleeve.field_3675 = arm.field_3675;
        sleeve.field_3674 = arm.field_3674;
        if (arm instanceof TransformablePart tArm && sleeve instanceof TransformablePart tSleeve) {
            Matrix4f armMatrix = tArm.punchy$getExplicitTransform();
            if (armMatrix == null) {
                tSleeve.punchy$setExplicitTransform(null);
            } else {
                tSleeve.punchy$setExplicitTransform(new Matrix4f(armMatrix));
            }
        }
    }

    private static boolean shouldApplySwimTransforms() {
        if (ClimbStateMachine.shouldSuppressSwimForSwap()) {
            return false;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            AnimationClip overlay = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            if (PunchyAnimationManager.isClipNamed(overlay, "swiming")
                || PunchyAnimationManager.isClipNamed(overlay, "crawl")
                || PunchyAnimationManager.isClipNamed(overlay, "climb")) {
                return true;
            }
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return true;
        }
        if (isDualHandedEquipPoseActive(clip)) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return true;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("use_") || key.startsWith("set_fire") || key.startsWith("put_out_fire")) {
            return false;
        }
        return true;
    }

    private static boolean isDualHandedEquipPoseActive(AnimationClip clip) {
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!key.equals("hand_in")
            && !key.equals("hand_out")
            && !key.startsWith("hand_in_")
            && !key.startsWith("hand_out_")) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    private static void applyGeoArmToPlayer(class_630 playerArm, class_630 geoArm, Matrix4f rootWorld, class_746 player, class_1306 arm, float partialTicks) {
        if (playerArm == null || !(playerArm instanceof TransformablePart tPlayer)) {
            return;
        }
        if (geoArm == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        Matrix4f armLocal = getLocalMatrix(geoArm);
        if (armLocal == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        if (isBlacklistedForArm(player, arm)) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        Matrix4f world = new Matrix4f(rootWorld);
        KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
        float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTicks);
        if (!PunchyConfig.disableArmPhysics()) {
            MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm, proceduralLocomotionWeight);
            MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
        }
        PunchyClient.getHorseRidingStateMachine().applyToMatrix(
            world,
            partialTicks,
            arm,
            new Vector3f(geoArm.field_3657, geoArm.field_3656, geoArm.field_3655)
        );
        keyframeLocomotion.applyToMatrix(
            world,
            partialTicks,
            arm,
            new Vector3f(geoArm.field_3657, geoArm.field_3656, geoArm.field_3655)
        );
        Matrix4f armBase = getArmBaseMatrix(geoArm);
        Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());
        world.mul(armBase);
        PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
        PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);
        world.mul(actionDelta);
        if (!PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
            applyArmOffsets(world, player, arm, partialTicks);
        }
        MovementStateMachine.get().applyCameraYawLagToArm(world, partialTicks);
        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine.get().applyToMatrix(world, partialTicks, arm, proceduralLocomotionWeight);
        }
        cacheArmWorld(player, arm, world);
        tPlayer.punchy$setExplicitTransform(world);
    }

    private static void cacheArmWorld(class_746 player, class_1306 arm, Matrix4f world) {
        if (player == null || arm == null || world == null || player.method_37908() == null) {
            return;
        }
        long tick = player.method_37908().method_8510();
        if (tick != lastArmCacheTick) {
            ARM_WORLD_CACHE.clear();
            lastArmCacheTick = tick;
        }
        ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
    }

    private static void applyArmOffsets(Matrix4f world, class_746 player, class_1306 arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        boolean syncWalkArms = movement != null && movement.isWalkArmSyncEnabled();
        class_1306 sourceArm = syncWalkArms
            ? movement.getSyncWalkReferenceArm(arm)
            : arm;
        boolean leftArm = arm == class_1306.field_6182;
        boolean sourceLeftArm = sourceArm == class_1306.field_6182;
        class_1268 hand = resolveHand(player, sourceArm);
        class_1799 actualArmStack = player.method_5998(resolveHand(player, arm));
        class_1799 baseStack = player.method_5998(hand);
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, sourceArm, baseStack);
        PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
        boolean hasSpecificArmOverride = !stack.method_7960() && ArmToolTuning.hasSpecificProfile(stack, sourceLeftArm);
        ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(stack, armKind, sourceLeftArm);
        if (syncWalkArms && sourceArm != arm && profile != null) {
            profile = profile.mirror();
        }
        if (shouldResetBurningEmptyMainHandTuning(player, arm, actualArmStack)) {
            profile = zeroArmRotations(profile);
        }
        if (!PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(world, player, arm, partialTicks);
        }
        if (profile == null) {
            return;
        }
        ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(sourceLeftArm);
        if (globalProfile == null) {
            globalProfile = new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        if (syncWalkArms && sourceArm != arm) {
            globalProfile = globalProfile.mirror();
        }
        if (profile == null) {
            profile = globalProfile;
        }
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            globalProfile = new ArmToolTuning.Profile(globalProfile.scale,
                globalProfile.offX * globalHandFactor, globalProfile.offY * globalHandFactor, globalProfile.offZ * globalHandFactor,
                globalProfile.rotX * globalHandFactor, globalProfile.rotY * globalHandFactor, globalProfile.rotZ * globalHandFactor);
        }
        if (globalHandFactor < 0.999f && armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND && profile != null) {
            profile = new ArmToolTuning.Profile(profile.scale,
                profile.offX * globalHandFactor, profile.offY * globalHandFactor, profile.offZ * globalHandFactor,
                profile.rotX * globalHandFactor, profile.rotY * globalHandFactor, profile.rotZ * globalHandFactor);
        }
        float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
        if (armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND) {
            tuningFactor *= updateEmptyHandSprintTuningBlend(player, arm, partialTicks);
        }
        tuningFactor *= updateWaterArmTuningBlend(arm, partialTicks);
        float factor = class_3532.method_15363(tuningFactor, 0.0f, 1.0f);
        if (hasSpecificArmOverride) {
            factor = 1.0f;
        }
        float profileRotationFactor = class_3532.method_15363(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
        profile = blendArmRotations(profile, profileRotationFactor);
        float posX = (globalProfile.offX + (profile.offX - globalProfile.offX) * factor) * 16.0f;
        float posY = (globalProfile.offY + (profile.offY - globalProfile.offY) * factor) * 16.0f;
        float posZ = (globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor) * 16.0f;
        float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
        float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
        float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
        float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;
        world.translateLocal(posX, posY, posZ);
        Matrix4f debug = new Matrix4f()
            .rotateX((float) Math.toRadians(rotX))
            .rotateY((float) Math.toRadians(rotY))
            .rotateZ((float) Math.toRadians(rotZ))
            .scale(scale, scale, scale);
        world.mul(debug);
    }

    private static boolean shouldResetBurningEmptyMainHandTuning(class_746 player, class_1306 arm, class_1799 actualStack) {
        return player != null
            && arm != null
            && actualStack != null
            && actualStack.method_7960()
            && player.method_5809()
            && resolveHand(player, arm) == class_1268.field_5808;
    }

    private static ArmToolTuning.Profile zeroArmRotations(ArmToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        return new ArmToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            0.0f,
            0.0f,
            0.0f);
    }

    private static ArmToolTuning.Profile blendArmRotations(ArmToolTuning.Profile profile, float factor) {
        if (profile == null) {
            return null;
        }
        float clamped = class_3532.method_15363(factor, 0.0f, 1.0f);
        return new ArmToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            profile.rotX * clamped,
            profile.rotY * clamped,
            profile.rotZ * clamped);
    }

    private static ToolTuning.Profile zeroItemRotations(ToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        ToolTuning.Profile adjusted = new ToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            0.0f,
            0.0f,
            0.0f,
            profile.pivotX,
            profile.pivotY,
            profile.pivotZ,
            profile.physicsMode);
        adjusted.disableSprintLateralTilt = profile.disableSprintLateralTilt;
        adjusted.keepArmTuning = profile.keepArmTuning;
        adjusted.keepTriggerArmTuning = profile.keepTriggerArmTuning;
        if (profile.physicsSettings != null) {
            adjusted.physicsSettings = profile.physicsSettings.copy();
        }
        return adjusted;
    }

    private static void applyCrawlCameraDecouple(Matrix4f world, class_746 player) {
        if (world == null || player == null) {
            return;
        }
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return;
        }
        String clipName = clip.getName();
        boolean crawl = "crawl".equals(clipName);
        boolean climb = "climb".equals(clipName);
        if (!crawl && !climb) {
            return;
        }
        float pitch = player.method_36455();
        float absPitch = Math.abs(pitch);
        float start = crawl ? 0.0f : 0.0f;
        float end = crawl ? 0.0f : 0.0f;
        if (absPitch <= start) {
            return;
        }
        float t;
        if (end <= start) {
            t = 1.0f;
        } else {
            t = (absPitch - start) / (end - start);
        }
        t = class_3532.method_15363(t, 0.0f, 1.0f);
        float rotLimit = 75.0f;
        float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
        float counter = -rotPitch * t;
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            world.rotateX((float) Math.toRadians(counter));
            return;
        }
        world.rotate((float) Math.toRadians(counter), 1.0f, 0.0f, 0.0f);
        if (crawl && pitch > 0.0f) {
            float extra = class_3532.method_15363(pitch / 90.0f, 0.0f, 1.0f);
            world.translate(0.0f, 20.0f * extra, 0.0f);
        }
    }

    private static void applyCompatLookDownPitchDecouple(Matrix4f world, class_746 player) {
        if (world == null || player == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || !handler.isSecondaryCompatIdle()) {
            return;
        }
        PunchyTuningConfig.CustomFlags flags = handler.getOverlapCustomFlags();
        if (flags == null || flags.lookDownEnter == null || flags.lookDownExit == null) {
            return;
        }
        float enter = class_3532.method_15363(flags.lookDownEnter, 0.0f, 90.0f);
        float exit = class_3532.method_15363(flags.lookDownExit, 0.0f, 90.0f);
        if (enter <= exit || enter <= 0.0f) {
            return;
        }
        float down = Math.max(0.0f, player.method_36455());
        float amount = class_3532.method_15363((down - exit) / (enter - exit), 0.0f, 1.0f);
        if (amount <= 0.0f) {
            return;
        }
        world.rotateX((float) Math.toRadians(-Math.min(down, 75.0f) * amount));
        if (flags.lookDownForwardOffset != null) {
            world.translate(0.0f, 0.0f, -flags.lookDownForwardOffset.floatValue() * amount);
        }
    }

    private static void applyCameraLookOffset(Matrix4f world, float partialTicks) {
        if (world == null || PunchyConfig.disableArmPhysics()) {
            return;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            return;
        }
        movement.applyCameraLookToRoot(world, partialTicks);
    }

    static Matrix4f getLocalMatrix(class_630 part) {
        if (part == null) return null;
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return new Matrix4f()
            .translate(part.field_3657, part.field_3656, part.field_3655)
            .rotateZ(part.field_3674)
            .rotateY(part.field_3675)
            .rotateX(part.field_3654)
            .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    private static Matrix4f getArmBaseMatrix(class_630 arm) {
        if (arm instanceof TransformablePart transformable && transformable.punchy$hasDirectPoseBase()) {
            return new Matrix4f()
                .translate(
                    transformable.punchy$getDirectPoseBaseX(),
                    transformable.punchy$getDirectPoseBaseY(),
                    transformable.punchy$getDirectPoseBaseZ()
                )
                .rotateZ(transformable.punchy$getDirectPoseBaseZRot())
                .rotateY(transformable.punchy$getDirectPoseBaseYRot())
                .rotateX(transformable.punchy$getDirectPoseBaseXRot())
                .scale(
                    transformable.punchy$getDirectPoseBaseXScale(),
                    transformable.punchy$getDirectPoseBaseYScale(),
                    transformable.punchy$getDirectPoseBaseZScale()
                );
        }
        return new Matrix4f()
            .translate(arm.field_3657, arm.field_3656, arm.field_3655)
            .rotateZ(arm.field_3674)
            .rotateY(arm.field_3675)
            .rotateX(arm.field_3654)
            .scale(arm.field_37938, arm.field_37939, arm.field_37940);
    }
}
