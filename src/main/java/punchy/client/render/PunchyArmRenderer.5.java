package punchy.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {
    private static final class_2960 FREEZE_ARM_STAGE_1
            = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final class_2960 FREEZE_ARM_STAGE_2
            = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final class_2960 FREEZE_ARM_STAGE_3
            = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_3.png");
    private static final class_2960 MUD_ARM_STAGE_1
            = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final class_2960 MUD_ARM_STAGE_2
            = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final class_2960 MUD_ARM_STAGE_3
            = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final class_2960 SWEAT_ARM_STAGE_1
            = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final class_2960 SWEAT_ARM_STAGE_2
            = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final class_2960 SWEAT_ARM_STAGE_3
            = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final class_2960 SWEAT_ARM_STAGE_4
            = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_4.png");
    private static final class_2960 BURN_ARM_HAND_OVERLAY
            = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay.png");
    private static final class_2960 BURN_ARM_HAND_OVERLAY_LEGACY
            = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");
    private static final Map<class_2960, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();

    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    private static Vector3f getAnimatedTranslation(class_630 part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            if (transformable.punchy$hasDirectPoseBase()) {
                return new Vector3f(
                        part.field_3657 - transformable.punchy$getDirectPoseBaseX(),
                        part.field_3656 - transformable.punchy$getDirectPoseBaseY(),
                        part.field_3655 - transformable.punchy$getDirectPoseBaseZ()
                );
            }
            return new Vector3f();
        }
        Matrix4f base = new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
        Matrix4f baseInv = new Matrix4f(base).invert();
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());
        return anim.getTranslation(new Vector3f());
    }

    private static Vector3f getAnimatedGripTranslation(class_630 part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null && transformable.punchy$hasDirectPoseBase()) {
            Vector3f directDelta = new Vector3f(
                    part.field_3657 - transformable.punchy$getDirectPoseBaseX(),
                    part.field_3656 - transformable.punchy$getDirectPoseBaseY(),
                    part.field_3655 - transformable.punchy$getDirectPoseBaseZ()
            );
            return new Vector3f(-directDelta.x, -directDelta.z, -directDelta.y);
        }
        return getAnimatedTranslation(part);
    }

    private static void applyGripLocalTransform(class_4587 poseStack, class_630 geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null) {
            return;
        }
        if (geoGrip instanceof TransformablePart transformable) {
            if (transformable.punchy$getExplicitTransform() == null && transformable.punchy$hasDirectPoseBase()) {
                float deltaX = geoGrip.field_3654 - transformable.punchy$getDirectPoseBaseXRot();
                float deltaY = geoGrip.field_3675 - transformable.punchy$getDirectPoseBaseYRot();
                float deltaZ = geoGrip.field_3674 - transformable.punchy$getDirectPoseBaseZRot();

                float pivotX = pivotOffset != null ? pivotOffset.x : 0.0F;
                float pivotY = pivotOffset != null ? pivotOffset.y : 0.0F;
                float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0F;

                if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
                    poseStack.method_46416(pivotX, pivotY, pivotZ);
                }

                Quaternionf itemAlignment = new Quaternionf()
                        .rotateX(-((float) Math.PI / 2.0F))
                        .rotateY((float) Math.PI);

                Quaternionf blockbenchRotation = new Quaternionf()
                        .rotationZYX(deltaZ, deltaY, deltaX);

                // Conjugate the grip rotation into item space.
                Quaternionf itemRotation = new Quaternionf(itemAlignment)
                        .invert()
                        .mul(blockbenchRotation)
                        .mul(itemAlignment);
                poseStack.method_22907(itemRotation);

                if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
                    poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
                }
                return;
            }
        }
        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null) {
            return;
        }
        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
        rot.invert();

        float pivotX = pivotOffset != null ? pivotOffset.x : 0.0F;
        float pivotY = pivotOffset != null ? pivotOffset.y : 0.0F;
        float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0F;

        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(pivotX, pivotY, pivotZ);
        }
        poseStack.method_22907(rot);
        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
        }
    }

    private static void applyGripTranslation(class_4587 poseStack, Vector3f gripPos) {
        if (gripPos == null) {
            return;
        }
        poseStack.method_46416(gripPos.x, gripPos.y, gripPos.z);
    }

    private static void applyItemPreTransform(class_4587 poseStack, Vector3f pivot, ToolTuning.Profile tuning, boolean legacyOrder) {
        if (tuning == null) {
            return;
        }
        float rotX = tuning.rotX;
        float rotY = tuning.rotY;
        float rotZ = tuning.rotZ;

        float pivotX = pivot != null ? pivot.x : 0.0F;
        float pivotY = pivot != null ? pivot.y : 0.0F;
        float pivotZ = pivot != null ? pivot.z : 0.0F;

        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(pivotX, pivotY, pivotZ);
        }

        if (legacyOrder) {
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotY));
        } else {
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotY));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
        }
        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
        }
    }

    private static void applyItemTranslation(class_4587 poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) {
            return;
        }
        float itemBaseX = isLeft ? 0.04F : -0.04F;
        poseStack.method_46416(
                tuning.offX + itemBaseX,
                tuning.offY + 0.14F + -0.17F,
                tuning.offZ + -0.02F
        );
    }

    private static Vector3f getGeoItemScale(class_630 geoGrip, class_630 geoItem) {
        class_630 source = geoGrip != null ? geoGrip : geoItem;
        if (source == null) {
            return new Vector3f(1.0F, 1.0F, 1.0F);
        }
        Matrix4f local = getLocalMatrix(source);
        if (local == null) {
            return new Vector3f(1.0F, 1.0F, 1.0F);
        }
        return getScaleFromMatrix(local);
    }

    private static void applyGeoItemScale(class_4587 poseStack, class_630 geoGrip, class_630 geoItem) {
        Vector3f scale = getGeoItemScale(geoGrip, geoItem);
        poseStack.method_22905(scale.x, scale.y, scale.z);
    }

    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    private static float getFreezeProgress(class_742 player, float partialTicks) {
        if (player == null) {
            return 0.0F;
        }
        int ticksFrozen = player.method_32312();
        if (ticksFrozen <= 0) {
            return 0.0F;
        }
        int required = player.method_32315();
        if (required <= 0) {
            return 0.0F;
        }
        float progress = (ticksFrozen + partialTicks) / required;
        return class_3532.method_15363(progress, 0.0F, 1.0F);
    }

    private static float smoothStep(float edge0, float edge1, float x) {
        float t = class_3532.method_15363((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static void renderFreezeOverlay(class_630 armPart,
                                            boolean isLeft,
                                            boolean slim,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight,
                                            class_742 player,
                                            float partialTicks) {
        if (!PunchyConfig.enableFreezeArmOverlay()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
            float delayTicks = 24.0F;
            if (player.method_32312() + partialTicks < delayTicks) {
                return;
            }
            int required = player.method_32315();
            if (required > 0) {
                float delayed = (player.method_32312() + partialTicks - delayTicks) / required;
                progress = class_3532.method_15363(delayed, 0.0F, 1.0F);
            }
        }
        if (progress <= 0.0F) {
            return;
        }
        float a1;
        float a2;
        float a3;
        if (progress < 0.33F) {
            a1 = 1.0F;
            a2 = 0.0F;
            a3 = 0.0F;
        } else if (progress < 0.66F) {
            a1 = 0.0F;
            a2 = 1.0F;
            a3 = 0.0F;
        } else {
            a1 = 0.0F;
            a2 = 0.0F;
            a3 = 1.0F;
        }
        class_2960 tex = (a3 > 0.0F) ? FREEZE_ARM_STAGE_3
                : (a2 > 0.0F ? FREEZE_ARM_STAGE_2 : FREEZE_ARM_STAGE_1);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    private static void renderMudOverlay(class_630 armPart,
                                         boolean isLeft,
                                         boolean slim,
                                         class_4587 poseStack,
                                         class_4597 buffer,
                                         int combinedLight) {
        if (!PunchyConfig.enableMud()) {
            return;
        }
        int stage = MudStateMachine.getStageForArm(isLeft ? class_1306.field_6182 : class_1306.field_6183);
        if (stage <= 0) {
            return;
        }
        class_2960 tex = stage == 1 ? MUD_ARM_STAGE_1 : (stage == 2 ? MUD_ARM_STAGE_2 : MUD_ARM_STAGE_3);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    private static void renderSweatOverlay(class_630 armPart,
                                            boolean isLeft,
                                            boolean slim,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight) {
        if (!PunchyConfig.enableSweat()) {
            return;
        }
        int stage = SweatStateMachine.getStage();
        if (stage <= 0) {
            return;
        }
        class_2960 tex = switch (stage) {
            case 1 -> SWEAT_ARM_STAGE_1;
            case 2 -> SWEAT_ARM_STAGE_2;
            case 3 -> SWEAT_ARM_STAGE_3;
            default -> SWEAT_ARM_STAGE_4;
        };
        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0.0F) {
            return;
        }
        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
            0.09F, 0.65F, 0.15F, true, alpha);
    }

    private static void renderLavaHandOverlay(class_630 armPart,
                                              class_4587 poseStack,
                                              class_4597 buffer,
                                              int combinedLight,
                                              class_742 player,
                                              class_1306 arm,
                                              float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        if (!PunchyConfig.enableBurn()) {
            return;
        }
        class_1799 stack = getStackForArm(player, arm);
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001F) {
            return;
        }
        int alpha = class_3532.method_15340((int) (burnAmount * 255.0F), 0, 255);
        int color = (alpha << 24) | 0x00FFFFFF;
        class_2960 burnTex = resolveBurnOverlayTexture(player);
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(burnTex));
        armPart.method_22699(poseStack, consumer, combinedLight, class_4608.field_21444, color);
    }

    private static class_2960 resolveBurnOverlayTexture(class_742 player) {
        if (player == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        class_2960 skinId = getPlayerTexture(player);
        if (skinId == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }
        return (cachedHeight != null && cachedHeight <= 32)
                ? BURN_ARM_HAND_OVERLAY_LEGACY
                : BURN_ARM_HAND_OVERLAY;
    }

    private static Integer readTextureHeight(class_2960 texture) {
        class_3300 manager = class_310.method_1551().method_1478();
        Optional<class_3298> res = manager.method_14486(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().method_14482();
             class_1011 image = class_1011.method_4309(stream)) {
            return image.method_4323();
        } catch (IOException e) {
            return null;
        }
    }

    private static void submitFreezeLayer3d(class_630 armPart,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight,
                                            class_2960 texture,
                                            boolean isLeft,
                                            boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                0.45F, 1.0F, 1.0F, false, 1.0F);
    }

    private static void submitFreezeLayer3dWithMask(class_630 armPart,
                                                    class_4587 poseStack,
                                                    class_4597 buffer,
                                                    int combinedLight,
                                                    class_2960 texture,
                                                    FreezeVoxelMask mask,
                                                    boolean isLeft,
                                                    boolean slim,
                                                    float thickness,
                                                    float pixelScaleX,
                                                    float pixelScaleY,
                                                    boolean translucent,
                                                    float alpha) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
            thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0F);
    }

    private static void submitFreezeLayer3dWithMask(class_630 armPart,
                                                    class_4587 poseStack,
                                                    class_4597 buffer,
                                                    int combinedLight,
                                                    class_2960 texture,
                                                    FreezeVoxelMask mask,
                                                    boolean isLeft,
                                                    boolean slim,
                                                    float thickness,
                                                    float pixelScaleX,
                                                    float pixelScaleY,
                                                    boolean translucent,
                                                    float alpha,
                                                    float yBandMin) {
        if (mask == null || mask.pixels.isEmpty()) {
            return;
        }
        float width = slim ? 3.0F : 4.0F;
        float xMin = isLeft ? -1.0F : (slim ? -2.0F : -3.0F);
        float xMax = xMin + width;
        float zMin = -2.0F;
        float zMax = 2.0F;
        float yMin = yBandMin;
        float pxW = 1.0F;
        float pxH = 1.0F;

        poseStack.method_22903();
        armPart.method_22703(poseStack);
        poseStack.method_22905(0.0625F, 0.0625F, 0.0625F);

        class_4588 consumer = buffer.getBuffer(translucent
            ? class_1921.method_23580(texture)
            : class_1921.method_23578(texture));
        class_4587.class_4665 pose = poseStack.method_23760();
        for (FreezeVoxelMask.Pixel p : mask.pixels) {
            // Each run of 4 mask columns wraps onto one side face of the arm.
            int seg = p.x / 4;
            int segX = p.x % 4;

            if (slim && (seg == 1 || seg == 3) && (p.y == 0 || p.y == 3 || p.y == 1)) {
                continue;
            }

            float x0;
            float x1;
            float z0;
            float z1;
            float y0 = yMin + p.y * pxH;
            float y1 = y0 + pxH;

            float overlap = thickness;
            if (seg == 0) {
                z0 = zMin + segX * pxW;
                z1 = z0 + pxW;
                x0 = xMax;
                x1 = xMax + thickness;
                if (segX == 0) z0 -= overlap;
                if (segX == 3) z1 += overlap;
            } else if (seg == 1) {
                x0 = xMin + segX * pxW;
                x1 = x0 + pxW;
                z0 = zMin - thickness;
                z1 = zMin;
                if (segX == 0) x0 -= overlap;
                if (segX == 3) x1 += overlap;
            } else if (seg == 2) {
                z0 = zMin + segX * pxW;
                z1 = z0 + pxW;
                x0 = xMin - thickness;
                x1 = xMin;
                if (segX == 0) z0 -= overlap;
                if (segX == 3) z1 += overlap;
            } else {
                x0 = xMin + segX * pxW;
                x1 = x0 + pxW;
                z0 = zMax;
                z1 = zMax + thickness;
                if (segX == 0) x0 -= overlap;
                if (segX == 3) x1 += overlap;
            }

            if (pixelScaleX < 1.0F || pixelScaleY < 1.0F) {
                float insetX = (1.0F - pixelScaleX) * 0.5F * pxW;
                float insetY = (1.0F - pixelScaleY) * 0.5F * pxH;
                if (seg == 0 || seg == 2) {
                    z0 += insetX;
                    z1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                } else {
                    x0 += insetX;
                    x1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                }
            }

            renderVoxel(pose, consumer, x0, x1, y0, y1, z0, z1, p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
        }

        poseStack.method_22909();
    }
}
