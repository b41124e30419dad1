package punchy.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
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
import net.minecraft.class_4722;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_8053;
import net.minecraft.class_8056;
import net.minecraft.class_897;
import net.minecraft.class_9282;
import net.minecraft.class_9334;
import net.minecraft.class_970;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.HumanoidArmorLayerAccessor;
import punchy.mixin.client.accessor.LivingEntityRendererAccessor;
import punchy.mixin.client.accessor.ModelPartAccessor;

public class PunchyArmRenderer {

    private static class_897<? super class_742> armorLayerRenderer;
    private static class_970<?, ?, ?> armorLayer;

    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();
    private static final EnumMap<class_1306, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(class_1306.class);

    private static void renderVoxel(class_4587.class_4665 pose, class_4588 consumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight) {
        addVertex(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0, 1, 0);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0, 1, 0);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 1, 0);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 1, 0);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0, -1, 0);
        addVertex(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0, -1, 0);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, -1, 0);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, -1, 0);

        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, 0, -1);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, 0, -1);
        addVertex(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0, 0, -1);
        addVertex(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0, 0, -1);

        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 0, 1);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 0, 1);
        addVertex(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0, 0, 1);
        addVertex(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0, 0, 1);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1, 0, 0);
        addVertex(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1, 0, 0);
        addVertex(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1, 0, 0);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1, 0, 0);

        addVertex(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1, 0, 0);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1, 0, 0);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1, 0, 0);
        addVertex(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1, 0, 0);
    }

    private static void renderVoxel(class_4587.class_4665 pose, class_4588 consumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight, float alpha) {
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0, 1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0, 1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 1, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 1, 0, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0, -1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0, -1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, -1, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, -1, 0, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, 0, -1, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, 0, -1, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0, 0, -1, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0, 0, -1, alpha);

        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 0, 1, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 0, 1, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0, 0, 1, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0, 0, 1, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1, 0, 0, alpha);

        addVertexAlpha(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1, 0, 0, alpha);
    }

    private static void addVertex(class_4587.class_4665 pose, class_4588 consumer,
                                  float x, float y, float z,
                                  float u, float v, int packedLight,
                                  float nx, float ny, float nz) {
        consumer.method_22918(pose.method_23761(), x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(packedLight)
                .method_60831(pose, nx, ny, nz);
    }

    private static void addVertexAlpha(class_4587.class_4665 pose, class_4588 consumer,
                                       float x, float y, float z,
                                       float u, float v, int packedLight,
                                       float nx, float ny, float nz,
                                       float alpha) {
        int a = class_3532.method_15340((int) (alpha * 255.0f), 0, 255);
        consumer.method_22918(pose.method_23761(), x, y, z)
                .method_1336(255, 255, 255, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(packedLight)
                .method_60831(pose, nx, ny, nz);
    }

    private static FreezeVoxelMask getFreezeMask(class_2960 texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "freeze", 40, 28, 32, 60, 16, 4);
    }

    private static FreezeVoxelMask getSweatMask(class_2960 texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "sweat", 40, 28, 40, 28, 16, 16);
    }

    private static FreezeVoxelMask getOverlayMask(class_2960 texture, boolean isLeft, String prefix, int rightU0, int rightV0, int leftU0, int leftV0, int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        class_3300 manager = class_310.method_1551().method_1478();
        Optional<class_3298> res = manager.method_14486(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().method_14482()) {
            class_1011 image = class_1011.method_4309(stream);
            int w = image.method_4307();
            int h = image.method_4323();

            List<FreezeVoxelMask.Pixel> pixels = new ArrayList<>();
            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.method_4315(u0 + x, v0 + y);
                    int a = (argb >> 24) & 0xFF;
                    if (a <= 0) continue;
                    float uA = (float) (u0 + x) / (float) w;
                    float vA = (float) (v0 + y) / (float) h;
                    float uB = (float) (u0 + x + 1) / (float) w;
                    float vB = (float) (v0 + y + 1) / (float) h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }
            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    private static boolean isHotItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_31574(class_1802.field_8187)) return true;
        if (stack.method_31574(class_1802.field_8354)) return true;
        if (stack.method_31574(class_1802.field_8135)) return true;
        if (stack.method_31574(class_1802.field_8894)) return true;
        if (stack.method_31574(class_1802.field_8183)) return true;
        if (stack.method_31574(class_1802.field_8814)) return true;
        if (stack.method_31574(class_1802.field_17346)) return true;
        if (stack.method_31574(class_1802.field_23842)) return true;
        return false;
    }

    private static float updateBurnFade(class_742 player, class_1306 arm, class_1799 stack, float partialTicks) {
        if (player == null || arm == null || player.method_37908() == null) {
            return 0.0f;
        }
        boolean target = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;

        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, key -> new BurnFadeState());
        float time = (float) player.method_37908().method_8510() + partialTicks;
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return 0.0f;
        }
        // Reset fade when a hot item is equipped
        if (equipMatchesArm && target && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return 0.0f;
        }
        // Hold the current fade while the hand_out animation is playing
        if (equipMatchesArm && !target && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }
        float dt = time - state.lastTime;
        state.lastTime = time;

        float desired = target ? 1.0f : 0.0f;
        float fadeTicks = target ? 30.0f : 60.0f;
        float step = fadeTicks <= 0.0f ? 1.0f : class_3532.method_15363(dt / fadeTicks, 0.0f, 1.0f);
        state.value = class_3532.method_15363(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    private static void applyFreezeShake(class_4587 poseStack, class_742 player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) return;
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) return;
        float time = player.field_6012 + partialTicks;
        float translateAmp = 0.000765f * progress;
        float rotAmp = 0.1275f * progress;
        float offsetX = class_3532.method_15374(time * 3.2f) * translateAmp;
        float offsetY = class_3532.method_15374(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = class_3532.method_15374(time * 2.4f + 2.1f) * translateAmp;
        poseStack.method_46416(offsetX, offsetY, offsetZ);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_15374(time * 5.1f) * rotAmp));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_15374(time * 4.3f + 0.5f) * rotAmp));
    }

    private static void renderArmArmor(class_591 playerModel, class_742 player, class_1306 arm,
                                       class_4587 poseStack, class_4597 buffer, int combinedLight,
                                       boolean slim, float partialTicks) {
        if (!PunchyConfig.renderArmorArmsFP() || playerModel == null || player == null || arm == null) return;
        if (!ensureArmorLayer(player)) return;
        class_1799 chestStack = player.method_6118(class_1304.field_6174);
        if (!(chestStack.method_7909() instanceof class_1738 armorItem)) return;
        if (armorItem.method_7685() != class_1304.field_6174) return;

        HumanoidArmorLayerAccessor accessor = (HumanoidArmorLayerAccessor) armorLayer;
        class_572<?> armorModel = accessor.punchy$getOuterModel();
        if (armorModel == null) return;

        class_630 sourceArm = arm == class_1306.field_6182 ? armorModel.field_27433 : armorModel.field_3401;
        class_630 armorArm = cloneModelPart(sourceArm);
        class_630 playerArm = arm == class_1306.field_6182 ? playerModel.field_27433 : playerModel.field_3401;
        if (armorArm == null || playerArm == null) return;

        copyMatrixToSleeve(playerArm, armorArm);
        armorArm.field_3665 = true;

        class_1741 material = armorItem.method_7686().comp_349();
        boolean foil = chestStack.method_7958();
        int dyeColor = class_9282.method_57470(chestStack, -6265536);
        boolean leftArm = arm == class_1306.field_6182;
        poseStack.method_22903();
        if (slim) {
            poseStack.method_46416((leftArm ? 1.0f : -1.0f) * (0.5f / 16.0f), 0.0f, 0.0f);
        }
        applyArmMeshOffsets(poseStack, leftArm);
        applyFreezeShake(poseStack, player, partialTicks);
        for (class_1741.class_9196 layer : material.comp_2302()) {
            int color = layer.method_56692() ? dyeColor : -1;
            class_2960 texture = layer.method_56693(false);
            armorArm.method_22699(poseStack, buffer.getBuffer(class_1921.method_25448(texture)), combinedLight, class_4608.field_21444, color);
            if (foil) {
                armorArm.method_22699(poseStack, buffer.getBuffer(class_1921.method_27949()), combinedLight, class_4608.field_21444, color);
                foil = false;
            }
        }

        class_8053 trim = chestStack.method_57824(class_9334.field_49607);
        if (trim != null) {
            class_1058 sprite = accessor.punchy$getArmorTrimAtlas().method_4608(trim.method_48436(armorItem.method_7686()));
            armorArm.method_22699(poseStack, sprite.method_24108(buffer.getBuffer(class_4722.method_48480(((class_8056) trim.method_48424().comp_349()).comp_1905()))), combinedLight, class_4608.field_21444, -1);
        }
        poseStack.method_22909();
    }

    private static boolean ensureArmorLayer(class_742 player) {
        class_897<? super class_742> renderer = class_310.method_1551().method_1561().method_3953(player);
        if (renderer == armorLayerRenderer && armorLayer != null) {
            return true;
        }
        armorLayerRenderer = renderer;
        armorLayer = null;
        if (renderer instanceof LivingEntityRendererAccessor accessor) {
            for (Object layer : accessor.punchy$getLayers()) {
                if (layer instanceof class_970<?, ?, ?> foundLayer) {
                    armorLayer = foundLayer;
                    return true;
                }
            }
        }
        return false;
    }

    private static class_630 cloneModelPart(class_630 source) {
        if (source == null) return null;
        ModelPartAccessor accessor = (ModelPartAccessor) source;
        Map<String, class_630> children = new HashMap<>();
        for (Map.Entry<String, class_630> entry : accessor.punchy$getChildren().entrySet()) {
            class_630 child = cloneModelPart(entry.getValue());
            if (child != null) {
                children.put(entry.getKey(), child);
            }
        }
        class_630 clone = new class_630(accessor.punchy$getCubes(), children);
        clone.field_3657 = source.field_3657;
        clone.field_3656 = source.field_3656;
        clone.field_3655 = source.field_3655;
        clone.field_3654 = source.field_3654;
        clone.field_3675 = source.field_3675;
        clone.field_3674 = source.field_3674;
        clone.field_37938 = source.field_37938;
        clone.field_37939 = source.field_37939;
        clone.field_37940 = source.field_37940;
        clone.field_3665 = source.field_3665;
        clone.field_38456 = source.field_38456;
        return clone;
    }

}
