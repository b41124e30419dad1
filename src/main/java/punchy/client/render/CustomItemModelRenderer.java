package punchy.client.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.model.ItemModelDefinition;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.config.PunchyTuningConfig;

/**
 * Draws a held item with a resource-pack model part (a Java block-model style
 * item model mapped to the item in {@code rp_geo_map.json}), animated through
 * {@link ItemAnimationManager} on the model's bones.
 *
 * <p>Coordinates follow the Java model format: element corners in pixels of
 * a 16-pixel block, face UVs in 0..16 of the texture, display translation in
 * pixels and rotation in degrees. Each element is drawn under its bone: the
 * bone chain's part transforms (pivots relative to the parent) place the
 * origin at the bone's animated pivot, and the element's corners are taken
 * relative to the bone's rest pivot.
 */
public final class CustomItemModelRenderer {
    private static final float PIXEL = 1.0f / 16.0f;
    private static final int MAX_BONE_DEPTH = 64;

    private CustomItemModelRenderer() {}

    /**
     * Draws {@code stack} in {@code arm} with its pack model, if it has one.
     *
     * @param applyDisplay whether to apply the model's display transform for the arm
     * @return true when a pack model was drawn (the caller then skips the vanilla item)
     */
    public static boolean tryRender(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack,
                                    class_4597 buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        if (stack == null || stack.method_7960() || player == null || arm == null
                || poseStack == null || buffer == null) {
            return false;
        }
        ModelPartsSystem system = ModelPartsSystem.get();
        class_2960 modelId = system.resolveItemModelId(stack, player);
        if (modelId == null) {
            return false;
        }
        ItemModelDefinition model = system.getItemModel(modelId);
        if (model == null || model.getElements() == null || model.getElements().isEmpty()) {
            return false;
        }

        ItemModelDefinition.Pose pose = model.getPose(arm);
        Map<String, class_630> parts = pose != null ? pose.getParts() : Map.of();
        Map<String, String> parentByBone = pose != null && pose.getParentByBone() != null
                ? pose.getParentByBone()
                : Map.of();

        // Rest pose first: the rest pivots anchor the elements, then the animation moves the bones.
        for (class_630 part : parts.values()) {
            if (part != null) {
                part.method_41923();
            }
        }
        Map<String, Vector3f> restPivots = new HashMap<>();
        for (String bone : parts.keySet()) {
            restPivots.put(bone, absolutePivot(bone, parts, parentByBone));
        }
        ItemAnimationManager.applyToParts(arm, parts, partialTicks);
        // An isJavaBlock entry's clip is already given in the model's axes (PoseHandler's javaBlock mode).
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
        boolean javaBlock = entries != null && entries.stream().anyMatch(e -> Boolean.TRUE.equals(e.isJavaBlock));
        for (class_630 part : parts.values()) {
            if (!javaBlock && part instanceof TransformablePart animated && animated.punchy$getExplicitTransform() != null) {
                animated.punchy$setExplicitTransform(toModelAxes(part, animated.punchy$getExplicitTransform()));
            }
        }

        poseStack.method_22903();
        if (applyDisplay) {
            applyDisplayTransform(model.getDisplayTransform(arm), poseStack);
        }
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);

        for (ItemModelDefinition.Element element : model.getElements()) {
            if (element == null || element.getFrom() == null || element.getTo() == null) {
                continue;
            }
            List<class_630> chain = boneChain(element.getBoneName(), parts, parentByBone);
            if (!isVisible(chain)) {
                continue;
            }
            Vector3f pivot = element.getBoneName() != null ? restPivots.get(element.getBoneName()) : null;
            int light = element.getLightEmission() > 0
                    ? withBlockLight(packedLight, element.getLightEmission())
                    : packedLight;
            poseStack.method_22903();
            if (pivot != null) {
                for (class_630 part : chain) {
                    part.method_22703(poseStack);
                }
                poseStack.method_46416(-pivot.x * PIXEL, -pivot.y * PIXEL, -pivot.z * PIXEL);
            }
            renderElement(model, element, poseStack, buffer, light);
            poseStack.method_22909();
        }
        // The item's pose (the model filling [0, 1]) for its particles, as the arm renderer gives a vanilla item's
        PunchyArmRenderer.renderItemParticles(arm, new Matrix4f(poseStack.method_23760().method_23761()), stack, buffer, poseStack, packedLight);
        poseStack.method_22909();
        return true;
    }

    /**
     * The part's animated transform with the clip's pose turned from the player rig's axes, in which
     * {@link ItemAnimationManager} gives it (a clip's move (x, y, z) as (x, -y, -z), its turns about x, y, z as
     * turns about x, z, -y), to the model's, as BedrockItemAnimationLoader.toItemSpace turns Bedrock items' clips
     * (move (-x, y, z), turns about -x, -y, z): the move negated, the turn's axes taken through (x, y, z) to (-x, -z, -y).
     */
    private static Matrix4f toModelAxes(class_630 part, Matrix4f explicit) {
        Matrix4f base = new Matrix4f().translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674).rotateY(part.field_3675).rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
        Matrix4f pose = new Matrix4f(base).invert().mul(explicit);
        Vector3f move = pose.getTranslation(new Vector3f()).negate();
        Vector3f scale = pose.getScale(new Vector3f());
        Matrix4f axes = new Matrix4f(-1, 0, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, 0, 1);
        return base.mul(new Matrix4f(axes).mul(pose.normalize3x3()).mul(axes).setTranslation(move)).scale(scale);
    }

    private static void applyDisplayTransform(ItemModelDefinition.DisplayTransform display, class_4587 poseStack) {
        if (display == null) {
            return;
        }
        Vector3f translation = display.getTranslation();
        Vector3f rotation = display.getRotation();
        Vector3f scale = display.getScale();
        if (translation != null) {
            poseStack.method_46416(translation.x * PIXEL, translation.y * PIXEL, translation.z * PIXEL);
        }
        if (rotation != null) {
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotation.x));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotation.y));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotation.z));
        }
        if (scale != null) {
            poseStack.method_22905(scale.x, scale.y, scale.z);
        }
    }

    /** The parts from the root bone down to {@code bone}; empty when the bone has no part. */
    private static List<class_630> boneChain(String bone, Map<String, class_630> parts, Map<String, String> parentByBone) {
        List<class_630> chain = new ArrayList<>();
        if (bone == null || parts.get(bone) == null) {
            return chain;
        }
        int guard = 0;
        for (String current = bone; current != null && guard < MAX_BONE_DEPTH; current = parentByBone.get(current), guard++) {
            class_630 part = parts.get(current);
            if (part != null) {
                chain.add(0, part);
            }
        }
        return chain;
    }

    private static boolean isVisible(List<class_630> chain) {
        for (class_630 part : chain) {
            if (!part.field_3665) {
                return false;
            }
        }
        return true;
    }

    /** The bone's pivot in model pixels: the sum of the part offsets up its chain. */
    private static Vector3f absolutePivot(String bone, Map<String, class_630> parts, Map<String, String> parentByBone) {
        Vector3f pivot = new Vector3f();
        int guard = 0;
        for (String current = bone; current != null && guard < MAX_BONE_DEPTH; current = parentByBone.get(current), guard++) {
            class_630 part = parts.get(current);
            if (part != null) {
                pivot.add(part.field_3657, part.field_3656, part.field_3655);
            }
        }
        return pivot;
    }

    private static void renderElement(ItemModelDefinition model, ItemModelDefinition.Element element,
                                      class_4587 poseStack, class_4597 buffer, int light) {
        Map<class_2350, ItemModelDefinition.Face> faces = element.getFaces();
        if (faces == null || faces.isEmpty()) {
            return;
        }
        Vector3f from = element.getFrom();
        Vector3f to = element.getTo();
        float x1 = Math.min(from.x, to.x) * PIXEL;
        float y1 = Math.min(from.y, to.y) * PIXEL;
        float z1 = Math.min(from.z, to.z) * PIXEL;
        float x2 = Math.max(from.x, to.x) * PIXEL;
        float y2 = Math.max(from.y, to.y) * PIXEL;
        float z2 = Math.max(from.z, to.z) * PIXEL;
        class_4587.class_4665 entry = poseStack.method_23760();
        for (Map.Entry<class_2350, ItemModelDefinition.Face> faceEntry : faces.entrySet()) {
            class_2350 direction = faceEntry.getKey();
            ItemModelDefinition.Face face = faceEntry.getValue();
            if (direction == null || face == null) {
                continue;
            }
            class_2960 texture = resolveTexture(model, face.getTextureRef());
            if (texture == null) {
                continue;
            }
            float[][] corners = faceCorners(direction, x1, y1, z1, x2, y2, z2);
            float[] normal = faceNormal(direction);
            float[][] uvs = {
                    {face.getU0() * PIXEL, face.getV0() * PIXEL},
                    {face.getU0() * PIXEL, face.getV1() * PIXEL},
                    {face.getU1() * PIXEL, face.getV1() * PIXEL},
                    {face.getU1() * PIXEL, face.getV0() * PIXEL}
            };
            int shift = Math.floorMod(face.getRotation() / 90, 4);
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
            for (int i = 0; i < 4; i++) {
                float[] corner = corners[i];
                float[] uv = uvs[(i + shift) % 4];
                consumer.method_22918(entry.method_23761(), corner[0], corner[1], corner[2])
                        .method_1336(255, 255, 255, 255)
                        .method_22913(uv[0], uv[1])
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_60831(entry, normal[0], normal[1], normal[2]);
            }
        }
    }

    /**
     * The face's corners in the order whose UVs are (u0,v0), (u0,v1), (u1,v1), (u1,v0),
     * as the Java model format maps a face's UV rectangle.
     */
    private static float[][] faceCorners(class_2350 direction, float x1, float y1, float z1, float x2, float y2, float z2) {
        return switch (direction) {
            case field_11033 -> new float[][]{{x1, y1, z2}, {x1, y1, z1}, {x2, y1, z1}, {x2, y1, z2}};
            case field_11036 -> new float[][]{{x1, y2, z1}, {x1, y2, z2}, {x2, y2, z2}, {x2, y2, z1}};
            case field_11043 -> new float[][]{{x2, y2, z1}, {x2, y1, z1}, {x1, y1, z1}, {x1, y2, z1}};
            case field_11035 -> new float[][]{{x1, y2, z2}, {x1, y1, z2}, {x2, y1, z2}, {x2, y2, z2}};
            case field_11039 -> new float[][]{{x1, y2, z1}, {x1, y1, z1}, {x1, y1, z2}, {x1, y2, z2}};
            case field_11034 -> new float[][]{{x2, y2, z2}, {x2, y1, z2}, {x2, y1, z1}, {x2, y2, z1}};
        };
    }

    private static float[] faceNormal(class_2350 direction) {
        return switch (direction) {
            case field_11033 -> new float[]{0f, -1f, 0f};
            case field_11036 -> new float[]{0f, 1f, 0f};
            case field_11043 -> new float[]{0f, 0f, -1f};
            case field_11035 -> new float[]{0f, 0f, 1f};
            case field_11039 -> new float[]{-1f, 0f, 0f};
            case field_11034 -> new float[]{1f, 0f, 0f};
        };
    }

    /**
     * Follows {@code #ref} links through the model's texture map to a texture
     * name, and turns it into the texture's file id
     * ({@code ns:item/x} → {@code ns:textures/item/x.png}; no namespace means the model's).
     */
    private static class_2960 resolveTexture(ItemModelDefinition model, String ref) {
        Map<String, String> textures = model.getTextures();
        String value = ref;
        int guard = 0;
        while (value != null && guard++ < 16) {
            String key = value.startsWith("#") ? value.substring(1) : value;
            String next = textures != null ? textures.get(key) : null;
            if (next == null) {
                if (value.startsWith("#")) {
                    return null;
                }
                break;
            }
            value = next;
        }
        if (value == null || value.isEmpty() || value.startsWith("#")) {
            return null;
        }
        String namespace = model.getNamespace() != null ? model.getNamespace() : "minecraft";
        String path = value;
        int colon = value.indexOf(':');
        if (colon >= 0) {
            namespace = value.substring(0, colon);
            path = value.substring(colon + 1);
        }
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        try {
            return class_2960.method_60655(namespace, path);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /** Raises the block-light half of a packed light value to at least {@code emission} (0..15). */
    private static int withBlockLight(int packedLight, int emission) {
        int block = (packedLight & 0xFFFF) >> 4;
        int sky = (packedLight >> 20) & 0xF;
        block = Math.max(block, Math.min(15, emission));
        return (block << 4) | (sky << 20);
    }
}
