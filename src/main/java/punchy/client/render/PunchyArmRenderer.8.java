package punchy.client.render;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1068;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5538;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_8685;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.PlayerModelAccessor;

public class PunchyArmRenderer {

    // Cached player arm models (Default + Slim)
    private static class_591 fpModelDefault;
    private static class_591 fpModelSlim;

    // +Z nudge applied onto pivot markers
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);

    private static final class_2960 FIRE_ATLAS_ID = class_1059.field_5275;
    private static final class_2960 FIRE_ATLAS_TEXTURE = class_1059.field_5275;
    private static final class_2960 FIRE_SPRITE_ID = class_2960.method_60655("minecraft", "block/fire_1");
    private static final Map<UUID, SlimResolutionState> SLIM_RESOLUTION_CACHE = new HashMap<>();

    private static boolean exposureCameraClientLookupDone;
    private static Method exposureCameraClientIsActiveMethod;
    private static Method exposureCameraClientViewfinderMethod;
    private static Boolean shaderPackInUseCached;
    private static long shaderPackInUseLastCheckNanos;

    private static boolean isExposureViewfinderActive() {
        if (!exposureCameraClientLookupDone) {
            exposureCameraClientLookupDone = true;
            try {
                Class<?> cameraClientClass = Class.forName("io.github.mortuusars.exposure.client.camera.CameraClient");
                exposureCameraClientIsActiveMethod = cameraClientClass.getMethod("isActive");
                exposureCameraClientViewfinderMethod = cameraClientClass.getMethod("viewfinder");
            } catch (Throwable ignored) {
                exposureCameraClientIsActiveMethod = null;
                exposureCameraClientViewfinderMethod = null;
            }
        }

        if (exposureCameraClientIsActiveMethod == null) {
            return false;
        }

        try {
            Object result = exposureCameraClientIsActiveMethod.invoke(null);
            return result instanceof Boolean active && active;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isExposureViewfinderVisible() {
        if (!exposureCameraClientLookupDone) {
            exposureCameraClientLookupDone = true;
            try {
                Class<?> cameraClientClass = Class.forName("io.github.mortuusars.exposure.client.camera.CameraClient");
                exposureCameraClientIsActiveMethod = cameraClientClass.getMethod("isActive");
                exposureCameraClientViewfinderMethod = cameraClientClass.getMethod("viewfinder");
            } catch (Throwable ignored) {
                exposureCameraClientIsActiveMethod = null;
                exposureCameraClientViewfinderMethod = null;
            }
        }

        if (exposureCameraClientViewfinderMethod == null) {
            return false;
        }

        try {
            return exposureCameraClientViewfinderMethod.invoke(null) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isUsingSpyglass(class_742 player) {
        if (player == null) return false;
        // Spyglass is consumed on the *use* hand (getUseItem), not necessarily the viewed hand (getMainHandItem).
        if (player.method_6115()) {
            class_1799 useStack = player.method_6030();
            if (useStack != null && useStack.method_7909() instanceof class_5538) return true;
        }
        // Fallback: vanilla-compatible flag.
        return player.method_31550();
    }

    private static boolean shouldForceBlockTuning(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (PunchyConfig.disableBoatMinecartRaftModels() && (BoatInHandRenderer.isBoatStack(stack) || MinecartInHandRenderer.isMinecartStack(stack))) {
            return true;
        }
        if (PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            return true;
        }
        if (PunchyConfig.disablePistonModels() && (stack.method_31574(class_1802.field_8249) || stack.method_31574(class_1802.field_8105))) {
            return true;
        }
        return PunchyConfig.disableEnchantingTableModels() && stack.method_31574(class_1802.field_8657);
    }

    private static boolean isShaderPackInUse() {
        long now = System.nanoTime();
        if (shaderPackInUseCached != null && (now - shaderPackInUseLastCheckNanos) < 250_000_000L) {
            return shaderPackInUseCached;
        }

        Boolean irisState = queryIrisShaderPackInUse();
        boolean active = irisState != null && irisState;
        shaderPackInUseCached = active;
        shaderPackInUseLastCheckNanos = now;
        return active;
    }

    private static Boolean queryIrisShaderPackInUse() {
        return IrisShaderPackCompat.queryShaderPackInUse();
    }

    private static void renderFlameOnArm(class_4587 poseStack, class_4597 buffer) {
        if (poseStack == null || buffer == null) {
            return;
        }

        class_1058 sprite = class_310.method_1551().method_1554()
                .method_24153(FIRE_ATLAS_ID)
                .method_4608(FIRE_SPRITE_ID);

        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(FIRE_ATLAS_TEXTURE));

        float[] segments = new float[] {-0.02f, -0.22f, -0.42f, -0.62f};
        float outerRadius = 0.060f;
        float innerRadius = 0.020f;
        float forwardBias = 0.56f;
        float heightBias = -0.04f;
        float lateralBias = 0.004f;

        float[] angles = new float[] {
            0.0f,
            (float) (Math.PI * 0.5f),
            (float) (Math.PI),
            (float) (Math.PI * 1.5f)
        };

        poseStack.method_22903();
        poseStack.method_46416(lateralBias, forwardBias, heightBias);

        Quaternionf baseRotation = new Quaternionf().rotateX(-((float) Math.PI * 0.5f));

        for (float y : segments) {
            for (float angle : angles) {
                float x = (float) Math.cos(angle) * outerRadius;
                float z = (float) Math.sin(angle) * outerRadius;
                Quaternionf rotation = new Quaternionf(baseRotation).rotateY(angle);

                poseStack.method_22903();
                poseStack.method_46416(x, y, z);
                poseStack.method_22907(rotation);
                renderArmFlameQuad(poseStack, consumer, sprite, 0.240f, 0.320f, 0.950f);
                poseStack.method_22909();
            }

            // small front cap for volume
            poseStack.method_22903();
            poseStack.method_46416(0.0f, y, -innerRadius);
            poseStack.method_22907(baseRotation);
            renderArmFlameQuad(poseStack, consumer, sprite, 0.180f, 0.280f, 0.700f);
            poseStack.method_22909();
        }

        poseStack.method_22909();
    }

    private static void renderArmFlameQuad(class_4587 poseStack, class_4588 consumer, class_1058 sprite, float width, float height, float alpha) {
        class_4587.class_4665 pose = poseStack.method_23760();
        float halfW = width * 0.5f;
        float top = height * 0.5f;
        float bottom = -height * 0.5f;
        int packedLight = 15728880;

        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();

        addVertexAlpha(pose, consumer, -halfW, top, 0.0f, u0, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer,  halfW, top, 0.0f, u1, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer,  halfW, bottom, 0.0f, u1, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer, -halfW, bottom, 0.0f, u0, v1, packedLight, 0f, 0f, 1f, alpha);
    }



    private static Vector3f getGripPos(class_630 geoGrip, class_630 geoItem, boolean leftArm) {
        // Prefer authored Bedrock pivots, then fall back to part-based data.
        String gripName = leftArm ? "itemgrip_left" : "itemgrip_right";
        Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName);
        if (bbLocal == null) {
            String aliasGripName = leftArm ? "item_grip_left" : "item_grip_right";
            bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(aliasGripName);
        }
        if (bbLocal != null) {
            Vector3f pivot = convertPivot(bbLocal);
            return pivot.mul(1.0f / 16.0f);
        }

        return new Vector3f(-geoGrip.field_3657, -geoGrip.field_3656,  geoGrip.field_3655).mul(1.0f / 16.0f);
    }

    private static class_630 resolveGripPart(String primaryName, String aliasName) {
        class_630 primary = SimpleBedrockGeo.loadedParts.get(primaryName);
        if (primary != null) return primary;
        return SimpleBedrockGeo.loadedParts.get(aliasName);
    }

    private static Vector3f convertPivot(Vector3f bb) {
        // Bedrock pivot to render space: mirror X and swap Y/Z.
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return new Vector3f();
        float pivotBaseX = isLeft ? 0.04f : -0.04f;

        return new Vector3f(
                tuning.pivotX + pivotBaseX,
                tuning.pivotY + -0.14f,
                tuning.pivotZ + 0.11f
        );

    }

    private static void applyPivotMarkerTransform(class_4587 poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;

        poseStack.method_22905(tuning.scale, tuning.scale, tuning.scale);

        Vector3f pivot = getTuningPivot(tuning, isLeft);
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.method_46416(pivot.x, pivot.y, pivot.z);
    }

    private static class_1268 resolveHand(class_746 player, class_1306 arm) {
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? class_1268.field_5808 : class_1268.field_5810;
        }
        return mainRight ? class_1268.field_5810 : class_1268.field_5808;
    }

    private static class_1799 getStackForArm(class_742 player, class_1306 arm) {
        if (player == null || arm == null) {
            return class_1799.field_8037;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? player.method_6047() : player.method_6079();
        }
        return mainRight ? player.method_6079() : player.method_6047();
    }

    private static void applyArmMeshOffsets(class_4587 poseStack, boolean leftArm) {
        ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm);
        if (profile == null) return;
        poseStack.method_46416(profile.offX, profile.offY, profile.offZ);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ));
        poseStack.method_22905(profile.scale, profile.scale, profile.scale);
    }

    private static void renderPivotMarker(class_4597 buffer, class_4587 poseStack) {
        // Intentionally empty.
    }

    private static void renderFace(Matrix4f pose, class_4588 consumer, class_2350 direction, float x1, float y1, float z1, float x2, float y2, float z2, float red, float green, float blue, float alpha) {
        switch (direction) {
            case field_11033:
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                break;
            case field_11036:
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                break;
            case field_11043:
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                break;
            case field_11035:
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                break;
            case field_11039:
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                break;
            case field_11034:
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                break;
            default:
                break;
        }
    }

    private static void addVertex(class_4588 consumer, Matrix4f pose, float x, float y, float z, float red, float green, float blue, float alpha) {
        consumer.method_22918(pose, x, y, z).method_22915(red, green, blue, alpha);
    }


    private static void resetPlayerModelPose(class_591 model) {
        if (model == null) return;
        model.field_3398.method_41923();
        model.field_3394.method_41923();
        model.field_3391.method_41923();
        model.field_3401.method_41923();
        model.field_27433.method_41923();
        model.field_3392.method_41923();
        model.field_3397.method_41923();
        model.field_3483.method_41923();
        model.field_3486.method_41923();
        model.field_3484.method_41923();
        model.field_3479.method_41923();
        model.field_3482.method_41923();
    }

    private static class_2960 getPlayerTexture(class_742 player) {
        // Skin texture of the player, or the default skin when none is resolved.
        class_2960 texture = class_1068.method_4649();
        try {
            if (player.method_52814() != null && player.method_52814().comp_1626() != null) {
                texture = player.method_52814().comp_1626();
            }
        } catch (Exception ignored) {}
        return texture;
    }

    private static class_591 getFirstPersonModel(boolean slim) {
        if (slim) {
            if (fpModelSlim == null) {
                class_630 root = class_310.method_1551().method_31974().method_32072(class_5602.field_27581);
                fpModelSlim = new class_591(root, true);
            }
            return fpModelSlim;
        } else {
            if (fpModelDefault == null) {
                class_630 root = class_310.method_1551().method_31974().method_32072(class_5602.field_27577);
                fpModelDefault = new class_591(root, false);
            }
            return fpModelDefault;
        }
    }

    private static boolean isSlim(class_742 player) {
        if (player == null) return false;
        Boolean rendererSlim = resolveSlimFromRendererModel(player);
        if (rendererSlim != null) {
            rememberSlimResolution(player, rendererSlim);
            return rendererSlim;
        }
        try {
            // The model type is exposed via the player's skin textures.
            class_8685 skin = player.method_52814();
            if (skin == null || skin.comp_1629() == null) {
                // Skin model not available yet: use the recently cached result.
                return getCachedSlimResolution(player);
            }
            Object modelValue = skin.comp_1629();

            // Compare by string value rather than by type.
            if (isSlimModelValue(modelValue)) {
                rememberSlimResolution(player, true);
                return true;
            }
            rememberSlimResolution(player, false);
            return false;
        } catch (Throwable e) {
            // Reflective fallback via getModelName.
            try {
                var m = player.getClass().getMethod("getModelName");
                Object modelName = m.invoke(player);
                if (isSlimModelValue(modelName)) {
                    rememberSlimResolution(player, true);
                    return true;
                }
                rememberSlimResolution(player, false);
                return false;
            } catch (Throwable ignored) {
                return getCachedSlimResolution(player);
            }
        }
    }

    private static void rememberSlimResolution(class_742 player, boolean slim) {
        if (player == null || player.method_5667() == null) {
            return;
        }

        long now = System.currentTimeMillis();
        SLIM_RESOLUTION_CACHE.put(player.method_5667(), new SlimResolutionState(slim, now));

        if (SLIM_RESOLUTION_CACHE.size() > 256) {
            pruneSlimResolutionCache(now);
        }
    }

    private static boolean getCachedSlimResolution(class_742 player) {
        if (player == null || player.method_5667() == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        SlimResolutionState cached = SLIM_RESOLUTION_CACHE.get(player.method_5667());
        if (cached == null) {
            return false;
        }

        if (now - cached.updatedAtMs > 15_000L) {
            SLIM_RESOLUTION_CACHE.remove(player.method_5667());
            return false;
        }

        return cached.slim;
    }

    private static void pruneSlimResolutionCache(long nowMs) {
        Iterator<Map.Entry<UUID, SlimResolutionState>> it = SLIM_RESOLUTION_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SlimResolutionState> entry = it.next();
            if (nowMs - entry.getValue().updatedAtMs > 15_000L) {
                it.remove();
            }
        }
    }

    private static final class SlimResolutionState {
        private final boolean slim;
        private final long updatedAtMs;

        private SlimResolutionState(boolean slim, long updatedAtMs) {
            this.slim = slim;
            this.updatedAtMs = updatedAtMs;
        }
    }

    private static Boolean resolveSlimFromRendererModel(class_742 player) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1561() == null) {
                return null;
            }

            class_897<? super class_742> renderer = mc.method_1561().method_3953(player);
            if (!(renderer instanceof class_922<?, ?> livingRenderer)) {
                return null;
            }

            Object modelObj = livingRenderer.method_4038();
            if (!(modelObj instanceof class_591 playerModel)) {
                return null;
            }

            return ((PlayerModelAccessor) playerModel).punchy$isSlim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isSlimModelValue(Object modelValue) {
        if (modelValue == null) return false;

        if (modelValue instanceof CharSequence text) {
            return "slim".equalsIgnoreCase(text.toString());
        }
        if (modelValue instanceof Enum<?> enumValue) {
            return "SLIM".equalsIgnoreCase(enumValue.name()) || "slim".equalsIgnoreCase(enumValue.toString());
        }

        String value = String.valueOf(modelValue);
        return "slim".equalsIgnoreCase(value) || value.endsWith(".SLIM");
    }

    private static void applyCameraAnimationCompensation(class_4587 poseStack) {
        if (poseStack == null || !CameraAnimationState.isActive()) {
            return;
        }

        Vector3f offset = CameraAnimationState.offset();
        Quaternionf rotation = CameraAnimationState.rotation();

        if (Math.abs(rotation.w - 1.0f) > 1.0E-4f || rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f) {
            Quaternionf inverse = new Quaternionf(rotation).invert();
            Vector3f euler = inverse.getEulerAnglesZYX(new Vector3f());

            // Mirror pitch and yaw before rebuilding the rotation from ZYX angles.
            euler.x = -euler.x;
            euler.y = -euler.y;

            inverse.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.method_22907(inverse);
        }

        if (offset.lengthSquared() > 0.0f) {
            // Mirror Z when applying the camera offset.
            poseStack.method_46416(offset.x, offset.y, -offset.z);
        }
    }
    
}
