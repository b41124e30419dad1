/*
 * Computes the world-space point where a fishing line attaches for the local player, replacing the
 * original result with a point on the animated rod grip. Each call loads the player geometry if it
 * is missing and resets the pose parts. It then runs the pose and swim handlers on them and
 * rebuilds a camera matrix and a grip matrix by multiplying the part transforms from parent to
 * child. The two matrices are blended by a field-of-view factor, adjusted by a per-arm tuning
 * profile, and placed in the world at the camera position using the player's pitch and yaw. If any
 * required piece is missing, the method returns early and the original computation runs.
 */
package punchy.mixin.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;
import net.minecraft.class_898;
import net.minecraft.class_906;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.render.CameraAnimationState;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

/**
 * Overrides the fishing line grip point of class_906#method_59755(player, handAngle, tickDelta)
 * so the line attaches to the animated rod grip.
 */
@Mixin(class_906.class)
public abstract class FishingHookRendererMixin {

    @Inject(
        method = "method_59755(Lnet/minecraft/class_1657;FF)Lnet/minecraft/class_243;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void punchy$useAnimatedGrip(class_1657 player, float handAngle, float tickDelta, CallbackInfoReturnable<class_243> cir) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 != player) {
            return; // only for the local player
        }

        class_898 dispatcher = mc.method_1561();
        // Each early return leaves cir untouched, so the original method still supplies the point.
        if (dispatcher == null || dispatcher.field_4692 == null) return;
        if (!dispatcher.field_4692.method_31044().method_31034()) return;

        // The player geometry is loaded when there are no parts at all, or when neither camera
        // part is present.
        if (SimpleBedrockGeo.loadedParts.isEmpty()
            || (!SimpleBedrockGeo.loadedParts.containsKey("camera_animation") && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            class_2960 playerGeoId = class_2960.method_60655("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }

        // Build the full hierarchical pose for the held rod.
        class_630 cameraAnim = SimpleBedrockGeo.loadedParts.get("camera_animation");
        class_630 camera = SimpleBedrockGeo.loadedParts.get("camera");
        // When "camera_animation" is absent, "camera" stands in for both, so the camera chain
        // multiplies the camera transform twice.
        if (cameraAnim == null) {
            cameraAnim = camera;
        }
        class_630 body = SimpleBedrockGeo.loadedParts.get("body");
        class_630 rightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        class_630 leftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        class_630 rightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        class_630 leftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        class_630 rightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        class_630 leftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");
        // Arm, item and grip parts may be null at this point; they are checked only after the
        // holding side is known.
        if (cameraAnim == null || camera == null || body == null) {
            return;
        }

        // Every part goes through resetPose before the handlers write this frame's pose; null
        // parts are skipped there.
        resetPose(cameraAnim);
        resetPose(camera);
        resetPose(body);
        resetPose(rightArm);
        resetPose(leftArm);
        resetPose(rightItem);
        resetPose(leftItem);
        resetPose(rightGrip);
        resetPose(leftGrip);

        // Only non-null parts go into the map, so the handlers see just the parts that exist.
        Map<String, class_630> geoMap = new HashMap<>();
        geoMap.put("camera_animation", cameraAnim);
        geoMap.put("camera", camera);
        geoMap.put("body", body);
        if (rightArm != null) geoMap.put("right_arm", rightArm);
        if (leftArm != null) geoMap.put("left_arm", leftArm);
        if (rightItem != null) geoMap.put("item_right", rightItem);
        if (leftItem != null) geoMap.put("item_left", leftItem);
        if (rightGrip != null) geoMap.put("itemgrip_right", rightGrip);
        if (leftGrip != null) geoMap.put("itemgrip_left", leftGrip);

        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, tickDelta);
        PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, tickDelta, false);
        CameraAnimationState.update(camera);

        class_1306 arm = resolveHoldingArm(player);
        // Only field_6182 selects the left-side parts; any other value, including field_6183,
        // selects the right side.
        boolean rightHand = arm != class_1306.field_6182;
        class_630 armPart = rightHand ? rightArm : leftArm;
        class_630 itemPart = rightHand ? rightItem : leftItem;
        class_630 gripPart = rightHand ? rightGrip : leftGrip;
        if (armPart == null || itemPart == null || gripPart == null) {
            return;
        }

        // Reconstruct the held-item world transform in model space.
        Matrix4f cameraTransform = resolveJointTransform(cameraAnim, camera);
        Matrix4f rootTransform = resolveJointTransform(cameraAnim, camera, body);
        Matrix4f armLocal = getLocalMatrix(armPart);
        Matrix4f itemLocal = getLocalMatrix(itemPart);
        Matrix4f gripLocal = getLocalMatrix(gripPart);
        Matrix4f cachedItemTransform = null;
        Matrix4f cachedArmWorld = player != null ? PunchyArmRenderer.getCachedArmWorld(mc.field_1724, arm) : null;
        // A cached arm matrix from the arm renderer is preferred; then only the item and grip
        // locals are appended. Otherwise the arm chain is rebuilt from the root below.
        if (cachedArmWorld != null && itemLocal != null && gripLocal != null) {
            cachedItemTransform = new Matrix4f(cachedArmWorld).mul(itemLocal).mul(gripLocal);
        } else if (rootTransform != null && armLocal != null && itemLocal != null && gripLocal != null) {
            // The order matters because matrix products do not commute: look pitch, root motion
            // and shield impact act in root space before the arm's local matrix, while arm motion
            // and yaw lag act after it, in arm space.
            cachedItemTransform = new Matrix4f(rootTransform);
            MovementStateMachine movement = MovementStateMachine.get();
            KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
            float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(tickDelta);
            if (!PunchyConfig.disableArmPhysics()) {
                // Pitch the root from the player's view.
                movement.applyCameraLookToRoot(cachedItemTransform, tickDelta);
            }
            if (!PunchyConfig.disableArmPhysics()) {
                movement.applyRootSpaceMotion(cachedItemTransform, tickDelta, arm, proceduralLocomotionWeight);
                movement.applyShieldImpactToRoot(cachedItemTransform, tickDelta, arm);
            }
            // The arm part's current offset is passed as the pivot for the keyframe locomotion
            // transform.
            keyframeLocomotion.applyToMatrix(
                cachedItemTransform,
                tickDelta,
                arm,
                new Vector3f(armPart.field_3657, armPart.field_3656, armPart.field_3655)
            );
            cachedItemTransform.mul(armLocal);
            if (MovementStateMachine.APPLY_TO_ARMS) {
                movement.applyToMatrix(cachedItemTransform, tickDelta, arm, proceduralLocomotionWeight);
            }
            movement.applyCameraYawLagToArm(cachedItemTransform, tickDelta);
            cachedItemTransform.mul(itemLocal).mul(gripLocal);
        }
        if (cameraTransform == null || cachedItemTransform == null) return;

        // The camera center is a point five model units along the camera's local -Z. It is built
        // by dividing model units by 16 and mirroring Y and Z, the same conversion used for the
        // grip.
        Matrix4f cameraCenter = new Matrix4f()
            .scale(1.0f / 16.0f)
            .scale(1.0f, -1.0f, -1.0f)
            .mul(cameraTransform)
            .translate(0.0f, 0.0f, -5.0f);
        Matrix4f itemGrip = new Matrix4f()
            .scale(1.0f / 16.0f)
            .scale(1.0f, -1.0f, -1.0f)
            .mul(cachedItemTransform);
        // Blend from the camera center toward the item grip by the square of the FOV,
        // normalized so that an FOV of 70 gives 1.
        float fovScale = ((Integer) dispatcher.field_4692.method_41808().method_41753()).intValue();
        // For example, an FOV of 90 gives 8100 / 4900, about 1.65, so lerp moves past the grip. An
        // FOV of 50 gives about 0.51, roughly halfway between center and grip.
        fovScale = 0.00020408163f * (fovScale * fovScale);
        Matrix4f blended = cameraCenter.lerp(itemGrip, fovScale);
        // The profile is chosen by the ROD kind and by whether the left arm holds the rod; a null
        // profile leaves the blended matrix as is.
        FishingLineProxyTuning.Profile lineProfile = FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, arm == class_1306.field_6182);
        if (lineProfile != null) {
            // Because the tuning matrix is multiplied onto the right of blended, its rotations are
            // in degrees and its offset is applied after scaling and rotation, so it moves along
            // the grip's own axes.
            Matrix4f tuning = new Matrix4f()
                .scale(lineProfile.scale)
                .rotateX((float)Math.toRadians(lineProfile.rotX))
                .rotateY((float)Math.toRadians(lineProfile.rotY))
                .rotateZ((float)Math.toRadians(lineProfile.rotZ))
                .translate(lineProfile.offX, lineProfile.offY, lineProfile.offZ);
            blended.mul(tuning);
        }

        // Convert local model space to world space using the current player's pitch/yaw.
        float pitch = player.method_36455() * 0.017453292f;
        // Degrees become radians by multiplying by pi/180. Yaw is negated before the Y rotation,
        // which is applied before the X (pitch) rotation.
        float yaw = player.method_36454() * -0.017453292f;
        Quaternionf playerRotation = new Quaternionf().rotateY(yaw).rotateX(pitch);
        class_243 cameraPos = dispatcher.field_4686.method_19326();
        Matrix4f playerTransform = new Matrix4f()
            .translate(new Vector3f((float) cameraPos.field_1352, (float) cameraPos.field_1351, (float) cameraPos.field_1350))
            .rotate(playerRotation);

        // Only the translation of the final matrix is read, giving the blended grip offset carried
        // from the camera position through the player rotation.
        Vector3f gripPos = playerTransform
            .translate(blended.getTranslation(new Vector3f()))
            .rotate(blended.getNormalizedRotation(new Quaternionf()))
            .getTranslation(new Vector3f());
        // Setting the return value cancels the original method, so this point is used instead.
        cir.setReturnValue(new class_243(gripPos));
    }

    private static void resetPose(class_630 part) {
        if (part != null) {
            part.method_41923();
        }
    }

    /**
     * Multiplies local matrices from parent to child. If the array is empty or any part is null,
     * the whole chain is null rather than partial.
     */
    private static Matrix4f resolveJointTransform(class_630... parts) {
        if (parts == null || parts.length == 0) return null;
        Matrix4f out = new Matrix4f();
        for (class_630 part : parts) {
            if (part == null) return null;
            Matrix4f local = getLocalMatrix(part);
            out.mul(local);
        }
        return out;
    }

    /**
     * An explicit transform takes precedence and is copied, so callers may change the result.
     * Otherwise the matrix is translate, then Z, Y and X rotations, then scale, all taken from the
     * part's fields.
     */
    private static Matrix4f getLocalMatrix(class_630 part) {
        if (part == null) return null;
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) return new Matrix4f(explicit);
        }
        return new Matrix4f()
            .translate(part.field_3657, part.field_3656, part.field_3655)
            .rotateZ(part.field_3674)
            .rotateY(part.field_3675)
            .rotateX(part.field_3654)
            .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    /**
     * If only the main hand has a rod, the main arm is returned; if only the off hand has one, the
     * opposite arm is returned. With rods in both hands or neither, the hand from method_6058
     * decides: field_5810 gives the opposite arm, and anything else gives the main arm.
     */
    private static class_1306 resolveHoldingArm(class_1657 player) {
        if (player == null) return class_1306.field_6183;
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();

        boolean mainRod = isFishingRod(main);
        boolean offRod = isFishingRod(off);
        if (mainRod && !offRod) return player.method_6068();
        if (offRod && !mainRod) {
            return player.method_6068() == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
        }

        class_1268 used = player.method_6058();
        if (used == class_1268.field_5810) {
            return player.method_6068() == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
        }
        return player.method_6068();
    }

    private static boolean isFishingRod(class_1799 stack) {
        return stack != null && stack.method_7909() instanceof class_1787;
    }
}
