/*
 * Draws a held item made of Bedrock-style bones and cubes for one arm. It either renders the
 * model's root part directly or draws cube by cube with per-bone textures, animated texture frames
 * and emissive overlays. render resets and animates the bone pose, applies the display and
 * left-arm mirror steps to both the pose stack and a parallel internalTransform matrix, then hands
 * off to renderCubes. renderCubes builds one world matrix per bone, layers axol feedback, puffer
 * feedback, per-bone pendulum and slime physics and optional physics removal onto it, and feeds
 * the results to the particle system. It then draws a base pass, an emissive pass and an optional
 * enlarged blur pass. Static state is a per-arm record of the last drawn definition id and a cache
 * of emissive render types.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_804;
import net.minecraft.class_809;
import net.minecraft.class_811;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.render.PendulumPhysics;
import punchy.client.render.ResourcePackItemTransformResolver;
import punchy.client.render.SlimeInHandPhysics;
import punchy.client.render.ToolTuning;
import punchy.client.render.UseAnimationSuppressor;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyTuningConfig;

/**
 * Holds no instance state; its two static maps persist across frames and arms, and every other
 * member is a private step reached from render.
 */
final class BedrockItemRenderer {
    /**
     * Remembers, per arm, the definition id drawn last; render compares against it to decide
     * whether that arm's particles must be reset before recording the new id.
     */
    private static final EnumMap<class_1306, class_2960> LAST_RENDER_DEF_ID = new EnumMap<>(class_1306.class);
    /**
     * Converts Bedrock pixel units to block units; the pose is scaled by it, and display
     * translations are multiplied by it, so a display transX of 8 becomes 0.5.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    /**
     * Base extra scale of the blur copy; renderCubes adds extraGlow * 0.08, so full glow enlarges
     * the copy by 1.16.
     */
    private static final float EMISSIVE_BLUR_SCALE = 1.08F;
    /**
     * Base alpha of the blur copy, multiplied by 1 + 1.5 * extraGlow and capped at 1; at extraGlow
     * 0.4 it reaches 0.4 * 1.6 = 0.64.
     */
    private static final float EMISSIVE_BLUR_ALPHA = 0.4F;
    /**
     * Base color factor of the blur copy, raised by 0.4 * extraGlow, then multiplied by the
     * emissive colorScale and capped at 1.
     */
    private static final float EMISSIVE_BLUR_COLOR = 0.6F;
    /**
     * Shared multiplier for puffer pitch, puffer roll and the fin roll angles, so all puffer
     * inclination grows together.
     */
    private static final float PUFFER_INCLINATION_SCALE = 1.19F;
    /**
     * Extra multiplier on puffer pitch only; combined with the inclination scale, a 10-degree pose
     * pitch becomes 10 * 1.19 * 1.30 ≈ 15.5 degrees.
     */
    private static final float PUFFER_PITCH_BOOST = 1.30f;
    /**
     * Bones that still get their own axol feedback transform when they sit outside both the head
     * rig and the body rig; any other bone outside those rigs is left as is.
     */
    private static final Set<String> AXOL_PHYSICS_BONES = Set.of(
        "fish",
        "head",
        "top_gills",
        "left_gills",
        "right_gills",
        "body",
        "legs_front",
        "leg1",
        "leg2",
        "leg4",
        "leg5"
    );
    private static final Set<String> PUFFER_PHYSICS_BONES = Set.of(
        "fish",
        "body",
        "right_fin",
        "left_fin",
        "fin_top",
        "tail",
        "eye",
        "fin_left",
        "fin_right",
        "spikes"
    );
    /**
     * Emissive render types keyed by texture plus the blur and clamp flags, so each combination is
     * created once; only filled while no shader pack is active.
     */
    private static final Map<EmissiveKey, class_1921> EMISSIVE_OVERLAY_TYPES = new HashMap<>();

    /**
     * Not instantiable; all use goes through the static render method.
     */
    private BedrockItemRenderer() {
    }

    /**
     * Draws the item for one arm and returns true only when it has a definition, a non-empty
     * stack, a player, an arm, a geometry model with a root, and a texture. Every false return
     * happens before anything is pushed, so the pose stack is left untouched. applyDisplay adds
     * the per-arm display transform before mirroring. The entry opened here is closed before
     * returning true.
     */
    static boolean render(
        BedrockItemDefinition def,
        class_1799 stack,
        class_746 player,
        class_1306 arm,
        class_4587 poseStack,
        class_4597 buffer,
        int packedLight,
        float partialTicks,
        boolean applyDisplay
    ) {
        if (def == null || stack == null || stack.method_7960() || player == null || arm == null) {
            return false;
        }

        // The geometry can be swapped per stack by a geo-type dynamic spec, such as one keyed on
        // an axolotl variant; a null id is passed to getGeoModel unchanged.
        class_2960 dynamicGeoId = resolveDynamicGeoId(stack, def);
        BedrockItemGeoModel geo = def.getGeoModel(dynamicGeoId);
        if (geo == null || geo.getRoot() == null) {
            return false;
        }

        class_2960 texture = def.getTextureId();
        if (texture == null) {
            return false;
        }

        class_2960 renderTexture = texture;
        class_2960 currentDefId = def.getId();
        class_2960 lastDefId = LAST_RENDER_DEF_ID.get(arm);
        if (arm != null) {
            // Only a change between two non-null ids resets the arm's particles; the first draw
            // for an arm, or a null id, never triggers a reset.
            if (lastDefId != null && currentDefId != null && !lastDefId.equals(currentDefId)) {
                ModelPartsParticleSystem.resetArm(arm);
            }
            LAST_RENDER_DEF_ID.put(arm, currentDefId);
        }

        // The pose is reset before animation is applied, so this frame's rotations are built from
        // rest rather than added onto last frame's.
        geo.resetPose();
        BedrockItemAnimationManager.applyToParts(arm, geo.getParts(), partialTicks);

        // Opens the pose-stack entry that the method_22909 call before the return closes; every
        // transform below is scoped to this item.
        poseStack.method_22903();
        // internalTransform repeats each scale, translate, display and mirror step applied to the
        // pose stack, but without the outer pose. renderCubes uses it to move physics removal into
        // the item's own space.
        Matrix4f internalTransform = new Matrix4f();
        poseStack.method_22905(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
        internalTransform.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        internalTransform.translate(0.5F, 0.0F, 0.5F);

        // Both calls must stay in step: if the pose stack and internalTransform diverge, the
        // conjugated removal matrix in renderCubes no longer cancels in the right space.
        if (applyDisplay) {
            applyDisplayTransform(def, stack, player, arm, poseStack);
            applyDisplayTransformMatrix(def, stack, player, arm, internalTransform);
        }
        class_1268 interactionHand = resolveInteractionHand(player, arm);

        BedrockItemAnimationManager.isAnimMirrorActive(arm);
        // Left-hand models are mirrored across X.
        if (arm == class_1306.field_6182) {
            poseStack.method_22905(-1.0F, 1.0F, 1.0F);
            internalTransform.scale(-1.0F, 1.0F, 1.0F);
            // The normal matrix gets the same X flip, so lighting normals follow the mirrored
            // geometry; emitFace also reverses quad winding when flipNormalsX is set.
            poseStack.method_23760().method_23762().scale(-1.0F, 1.0F, 1.0F);
        }
        // Together with the earlier (0.5, 0, 0.5) shift, display and mirror steps pivot about that
        // point, while the model ends up net offset by (0, -0.5, 0) in scaled units.
        poseStack.method_46416(-0.5F, -0.5F, -0.5F);
        internalTransform.translate(-0.5F, -0.5F, -0.5F);

        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
        boolean flipNormalsX = arm == class_1306.field_6182;
        // With no per-bone cube data, the root part draws itself with the definition texture and
        // incoming light. No per-bone texture, emission, texture animation, physics or particles
        // apply on this path.
        if (cubesByBone == null || cubesByBone.isEmpty()) {
            class_630 root = geo.getRoot();
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(renderTexture));
            root.method_22698(poseStack, consumer, packedLight, class_4608.field_21444);
        } else {
            // Animation clock from the player's field_6012 plus partialTicks; resolveTextureAnim
            // divides it by the frame time to pick a frame.
            float animTime = player.field_6012 + partialTicks;
            renderCubes(
                stack,
                geo,
                poseStack,
                buffer,
                packedLight,
                renderTexture,
                def.getBoneEmission(),
                def.getBoneTextures(),
                def.getBoneTextureAnim(),
                def.isBoneEmissionBlur(),
                def.isBoneEmissionClamp(),
                def.getBoneEmissionStrength(),
                def.getTextureAnimFrames(),
                def.getTextureAnimFrameTime(),
                def.getTextureAnimFrameHeight(),
                def.getTexturePixelWidth(),
                def.getTexturePixelHeight(),
                animTime,
                partialTicks,
                def,
                arm,
                interactionHand,
                internalTransform,
                flipNormalsX
            );
        }
        poseStack.method_22909();
        return true;
    }

    /**
     * Applies the definition's per-arm display transform to the pose stack, or falls back to the
     * resource-pack or model transform when the definition has none. Translations are given in
     * pixels and scaled by MODEL_UNIT. Rotations are degrees applied X, then Y, then Z, followed
     * by scale.
     */
    private static void applyDisplayTransform(
        BedrockItemDefinition def,
        class_1799 stack,
        class_746 player,
        class_1306 arm,
        class_4587 poseStack
    ) {
        BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
        if (transform == null) {
            applyVanillaDisplayTransform(stack, player, arm, poseStack);
            return;
        }

        float tx = transform.transX * MODEL_UNIT;
        float ty = transform.transY * MODEL_UNIT;
        float tz = transform.transZ * MODEL_UNIT;
        float rx = transform.rotX;
        float ry = transform.rotY;
        float rz = transform.rotZ;

        // Reflecting across X keeps the X rotation and the scale but negates the X translation and
        // the Y and Z rotations, which is how a rotation maps under that mirror.
        if (arm == class_1306.field_6182) {
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }

        poseStack.method_46416(tx, ty, tz);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(rx));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(ry));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(rz));
        poseStack.method_22905(transform.scaleX, transform.scaleY, transform.scaleZ);
    }

    /**
     * Matrix twin of applyDisplayTransform, including its fallback, applied to internalTransform;
     * it must give the same result as the pose-stack path. rotateXYZ multiplies X, Y and then Z on
     * the right, matching the three successive pose-stack rotations.
     */
    private static void applyDisplayTransformMatrix(
        BedrockItemDefinition def,
        class_1799 stack,
        class_746 player,
        class_1306 arm,
        Matrix4f matrix
    ) {
        if (matrix == null) {
            return;
        }
        BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
        if (transform == null) {
            // The left arm uses context field_4321 and the right arm field_4322; the same choice
            // is made in applyVanillaDisplayTransform.
            class_811 context = arm == class_1306.field_6182
                ? class_811.field_4321
                : class_811.field_4322;
            class_804 vanilla = resolveDisplayTransform(stack, context, player);
            if (vanilla == null) {
                return;
            }
            Vector3f rotation = vanilla.field_4287;
            Vector3f translation = vanilla.field_4286;
            Vector3f scale = vanilla.field_4285;
            if (rotation == null || translation == null || scale == null) {
                return;
            }
            matrix.translate(
                translation.x() * MODEL_UNIT,
                translation.y() * MODEL_UNIT,
                translation.z() * MODEL_UNIT
            );
            matrix.rotateXYZ(
                (float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(rotation.y()),
                (float) Math.toRadians(rotation.z())
            );
            matrix.scale(scale.x(), scale.y(), scale.z());
            return;
        }

        float tx = transform.transX * MODEL_UNIT;
        float ty = transform.transY * MODEL_UNIT;
        float tz = transform.transZ * MODEL_UNIT;
        float rx = transform.rotX;
        float ry = transform.rotY;
        float rz = transform.rotZ;

        if (arm == class_1306.field_6182) {
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }

        matrix.translate(tx, ty, tz);
        matrix.rotateXYZ(
            (float) Math.toRadians(rx),
            (float) Math.toRadians(ry),
            (float) Math.toRadians(rz)
        );
        matrix.scale(transform.scaleX, transform.scaleY, transform.scaleZ);
    }

    /**
     * Fallback for arms without a definition transform: looks up the transform for this arm's
     * context and applies it in the same translate, X/Y/Z rotate and scale order. Does nothing if
     * the lookup or any of its three vectors is null.
     */
    private static void applyVanillaDisplayTransform(
        class_1799 stack,
        class_746 player,
        class_1306 arm,
        class_4587 poseStack
    ) {
        if (stack == null || stack.method_7960() || player == null || arm == null) {
            return;
        }
        class_811 context = arm == class_1306.field_6182
            ? class_811.field_4321
            : class_811.field_4322;
        class_804 transform = resolveDisplayTransform(stack, context, player);
        if (transform == null) {
            return;
        }
        Vector3f rotation = transform.field_4287;
        Vector3f translation = transform.field_4286;
        Vector3f scale = transform.field_4285;
        if (rotation == null || translation == null || scale == null) {
            return;
        }
        poseStack.method_46416(
            translation.x() * MODEL_UNIT,
            translation.y() * MODEL_UNIT,
            translation.z() * MODEL_UNIT
        );
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotation.x()));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotation.y()));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotation.z()));
        poseStack.method_22905(scale.x(), scale.y(), scale.z());
    }

    /**
     * Prefers a transform resolved from resource packs and asks the item model only when that
     * returns null.
     */
    private static class_804 resolveDisplayTransform(
        class_1799 stack,
        class_811 context,
        class_1309 entity
    ) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }
        class_804 resourcePack = ResourcePackItemTransformResolver.resolve(stack, context);
        if (resourcePack != null) {
            return resourcePack;
        }
        return resolveVanillaTransform(stack, context, entity);
    }

    /**
     * Reads the display transform from the model for this stack and entity. UseAnimationSuppressor
     * is forced on during the lookup and restored to its previous value in finally, so nested or
     * failing calls leave the flag as they found it. Any Throwable yields null instead of
     * propagating into the frame.
     */
    private static class_804 resolveVanillaTransform(
        class_1799 stack,
        class_811 context,
        class_1309 entity
    ) {
        if (stack == null || stack.method_7960() || context == null || entity == null) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return null;
        }
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            class_1087 model = mc.method_1480().method_4019(stack, entity.method_37908(), entity, 0);
            if (model == null) {
                return null;
            }
            class_809 transforms = model.method_4709();
            if (transforms == null) {
                return null;
            }
            return transforms.method_3503(context);
        } catch (Throwable ignored) {
            return null;
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
    }

    /**
     * Maps the drawn arm to a hand. The arm on the player's main-arm side gets field_5808 and the
     * other arm gets field_5810; for example, a left-handed player drawing the right arm gets
     * field_5810. Null inputs default to field_5808.
     */
    private static class_1268 resolveInteractionHand(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return class_1268.field_5808;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? class_1268.field_5808 : class_1268.field_5810;
        }
        return mainRight ? class_1268.field_5810 : class_1268.field_5808;
    }

    /**
     * Per-bone drawing behind render. First it computes one adjusted world matrix per bone,
     * layering axol, puffer and then custom physics. Next it publishes the final bone transforms
     * to the particle system and draws particles. Only then does it draw cubes, in a base pass and
     * an emissive pass with optional blur.
     */
    private static void renderCubes(
        class_1799 stack,
        BedrockItemGeoModel geo,
        class_4587 poseStack,
        class_4597 buffer,
        int packedLight,
        class_2960 texture,
        Map<String, Integer> boneEmission,
        Map<String, class_2960> boneTextures,
        Map<String, BedrockItemDefinition.TextureAnimSpec> boneTextureAnim,
        boolean emissiveBlur,
        boolean emissiveClamp,
        int emissiveStrength,
        int textureAnimFrames,
        int textureAnimFrameTime,
        int textureAnimFrameHeight,
        int texturePixelWidth,
        int texturePixelHeight,
        float animTime,
        float partialTicks,
        BedrockItemDefinition def,
        class_1306 arm,
        class_1268 interactionHand,
        Matrix4f internalTransform,
        boolean flipNormalsX
    ) {
        Map<String, class_630> parts = geo.getParts();
        Map<String, String> parentByBone = geo.getParentByBone();
        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
        // Puffer detection takes precedence: a model matching both shapes is treated only as
        // puffer, so axol feedback is never applied to it.
        boolean pufferModel = isPufferModel(parts);
        boolean axolModel = !pufferModel && isAxolModel(parts, cubesByBone);
        // Memo for computeWorldMatrix shared across this call. Cached matrices are handed out
        // as-is, so every consumer below copies before mutating.
        Map<String, Matrix4f> matrixCache = new HashMap<>();
        // Rig anchors are computed up front; each is null when the model type doesn't match or the
        // part is missing, which disables the matching rig branch.
        Matrix4f headWorld = axolModel ? computeWorldMatrix("head", parts, parentByBone, matrixCache) : null;
        Matrix4f bodyWorld = axolModel ? computeWorldMatrix("body", parts, parentByBone, matrixCache) : null;
        Matrix4f fishWorld = pufferModel ? computeWorldMatrix("fish", parts, parentByBone, matrixCache) : null;
        int texW = geo.getTextureWidth();
        int texH = geo.getTextureHeight();
        Map<String, Integer> emissionByBone = boneEmission == null ? Map.of() : boneEmission;
        // Definition strength in percent, clamped to 0..1. For example, 50 halves both emissive
        // intensity and extra glow, and values above 100 count as 100.
        float strengthScale = class_3532.method_15363(emissiveStrength / 100.0f, 0.0f, 1.0f);
        Map<String, class_2960> texturesByBone = mergeDynamicBoneTextures(stack, def, boneTextures);
        // Per-call cache of textures found through ancestor lookup, shared by the base and
        // emissive passes so the second pass mostly hits it.
        Map<String, class_2960> resolvedTextureByBone = new HashMap<>();
        Map<String, BedrockItemDefinition.TextureAnimSpec> animByBone =
            boneTextureAnim == null ? Map.of() : boneTextureAnim;
        boolean shaderPackInUse = isShaderPackInUse();
        Set<String> cameraTransparentBones = def == null ? Set.of() : def.getCameraTransparentBones();
        // Stack-specific physics from ToolTuning is parsed and merged onto the definition's specs,
        // bone by bone.
        Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics = mergeBonePhysics(
            def == null ? null : def.getBonePhysics(),
            ToolTuning.getSpecificBonePhysics(stack)
        );

        // An active custom animation's disable_physics_bones list replaces the definition's list
        // entirely; blank names are dropped and the rest trimmed. A present but empty list yields
        // an empty set, which turns suppression off even if the definition names bones.
        Set<String> noPhysicsBones = null;
        if (arm != null) {
            PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
            if (entry != null && entry.disable_physics_bones != null) {
                noPhysicsBones = new HashSet<>();
                for (String bone : entry.disable_physics_bones) {
                    if (bone != null && !bone.isBlank()) {
                        noPhysicsBones.add(bone.trim());
                    }
                }
            }
        }
        if (noPhysicsBones == null) {
            noPhysicsBones = def == null ? Set.of() : def.getDisablePhysicsBones();
        }

        // Matrix that undoes arm-level physics for suppressed bones. The system's current physics
        // delta is used as given; otherwise the inverse of the pendulum's last applied matrix is
        // used. It is null when nothing is suppressed or neither source exists.
        Matrix4f physicsRemoval = null;
        if (noPhysicsBones != null && !noPhysicsBones.isEmpty() && arm != null) {
            Matrix4f physicsDelta = BedrockItemSystem.getCurrentPhysicsDelta(arm);
            if (physicsDelta != null) {
                physicsRemoval = new Matrix4f(physicsDelta);
            } else {
                Matrix4f pendulum = PendulumPhysics.get().getLastAppliedMatrix(arm);
                if (pendulum != null) {
                    physicsRemoval = new Matrix4f(pendulum).invert();
                }
            }
        }
        // Conjugation by internalTransform moves the removal outside the item's own steps.
        // renderRoot already ends in internal, so renderRoot * internal^-1 * removal * internal *
        // world equals outer * removal * internal * world.
        Matrix4f internal = internalTransform == null ? new Matrix4f() : new Matrix4f(internalTransform);
        Matrix4f internalInv = new Matrix4f(internal).invert();
        Matrix4f adjustedPhysicsRemoval = null;
        if (physicsRemoval != null) {
            adjustedPhysicsRemoval = new Matrix4f(internalInv).mul(physicsRemoval).mul(internal);
        }
        Matrix4f adjustedRemoval = adjustedPhysicsRemoval == null ? null : new Matrix4f(adjustedPhysicsRemoval);
        BedrockAxolPhysicsStateMachine.FeedbackPose axolPose = null;
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose = null;
        // Axol feedback needs both the definition flag and an axol-shaped model; an identity pose
        // is dropped so no bone pays for a no-op transform.
        if (def != null && def.isPhysicsFeedbackEnabled() && axolModel) {
            axolPose = BedrockItemSystem.get().getAxolPhysicsPose(arm, partialTicks);
            if (axolPose != null && axolPose.isIdentity()) {
                axolPose = null;
            }
        }
        // The puffer pose is fetched for puffer-shaped models, or whenever any bone spec enables
        // creature physics, without checking the feedback flag. Custom bone physics reuses it
        // through buildPufferBaseTransform.
        if (def != null && (pufferModel || hasCreatureBonePhysics(bonePhysics))) {
            pufferPose = BedrockItemSystem.get().getPufferPhysicsPose(arm, partialTicks);
            if (pufferPose != null && pufferPose.isIdentity()) {
                pufferPose = null;
            }
        }

        List<Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>>> entries =
            new ArrayList<>(cubesByBone.entrySet());
        Map<String, Matrix4f> adjustedWorldByBone = new HashMap<>();
        Map<String, Boolean> suppressPhysicsByBone = new HashMap<>();
        Map<String, Matrix4f> renderBoneTransforms = new HashMap<>();
        Matrix4f renderRoot = new Matrix4f(poseStack.method_23760().method_23761());
        // Union of part names and cube bones, with part order first and duplicates removed. A bone
        // without a part gets no world matrix, so it is skipped here and in both draw passes.
        Set<String> particleBoneNames = new LinkedHashSet<>(parts.keySet());
        particleBoneNames.addAll(cubesByBone.keySet());

        for (String boneName : particleBoneNames) {
            if (boneName == null) {
                continue;
            }
            Matrix4f world = computeWorldMatrix(boneName, parts, parentByBone, matrixCache);
            if (world == null) {
                continue;
            }
            // Suppression covers each listed bone and all of its descendants.
            boolean suppressBonePhysics = noPhysicsBones != null
                && isPendulumSuppressed(boneName, parentByBone, noPhysicsBones);
            // world can be the cached instance and may be stored unchanged, so it must never be
            // mutated later; every physics step returns a new matrix when it changes anything.
            Matrix4f adjustedWorld = world;
            if (axolPose != null) {
                adjustedWorld = applyAxolPhysicsIfNeeded(
                    adjustedWorld,
                    boneName,
                    axolPose,
                    parentByBone,
                    headWorld,
                    bodyWorld
                );
            }
            if (pufferPose != null) {
                adjustedWorld = applyPufferPhysicsIfNeeded(
                    adjustedWorld,
                    boneName,
                    pufferPose,
                    parentByBone,
                    fishWorld
                );
            }
            adjustedWorld = applyCustomBonePhysicsIfNeeded(
                adjustedWorld,
                boneName,
                bonePhysics,
                renderRoot,
                parts,
                parentByBone,
                matrixCache,
                pufferPose,
                arm,
                interactionHand,
                partialTicks
            );
            adjustedWorldByBone.put(boneName, adjustedWorld);
            suppressPhysicsByBone.put(boneName, suppressBonePhysics);
            // Same product the draw passes later build on the pose stack, stored in render-root
            // space so the particle system can anchor emitters to bones.
            Matrix4f finalMatrix = new Matrix4f(renderRoot);
            if (adjustedRemoval != null && suppressBonePhysics) {
                finalMatrix.mul(adjustedRemoval);
            }
            finalMatrix.mul(adjustedWorld);
            renderBoneTransforms.put(boneName, finalMatrix);
        }

        // Particles are emitted and drawn from this frame's bone transforms before any cube is
        // drawn; definition effects come first, with ToolTuning emitters appended after them.
        List<String> compatParticleEffects = ToolTuning.getParticleEmitters(stack);
        ModelPartsParticleSystem.setRenderRoot(arm, poseStack.method_23760().method_23761());
        List<String> definitionParticleEffects = mergeParticleEffects(
            def == null ? List.of() : def.getDefinitionParticleEffects(),
            compatParticleEffects
        );
        ModelPartsParticleSystem.emitDefinitionForRenderBones(
            class_310.method_1551(),
            arm,
            renderBoneTransforms,
            definitionParticleEffects
        );
        ModelPartsParticleSystem.emitPendingForRenderBones(class_310.method_1551(), arm, renderBoneTransforms);
        ModelPartsParticleSystem.renderForArm(class_310.method_1551(), arm, buffer, poseStack, packedLight);

        // Base pass: every bone with cubes is drawn with its resolved texture and animation frame,
        // using the incoming light and full color and alpha.
        for (Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>> entry : entries) {
            String boneName = entry.getKey();
            List<BedrockItemGeoModel.BedrockCube> cubes = entry.getValue();
            if (boneName == null || cubes == null || cubes.isEmpty()) {
                continue;
            }
            class_2960 boneTexture = resolveBoneTexture(
                boneName,
                texturesByBone,
                parentByBone,
                resolvedTextureByBone,
                texture
            );
            if (boneTexture == null) {
                continue;
            }
            class_1921 baseRenderType = class_1921.method_23580(boneTexture);
            TextureAnim anim = resolveAnimForBone(
                animByBone.get(boneName),
                textureAnimFrames,
                textureAnimFrameTime,
                textureAnimFrameHeight,
                def,
                boneTexture,
                texW,
                texH,
                animTime
            );
            Matrix4f adjustedWorld = adjustedWorldByBone.get(boneName);
            if (adjustedWorld == null) {
                continue;
            }
            boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
            // Each bone gets its own pose entry. Optional physics removal comes first, then the
            // adjusted world matrix, applied to both the position matrix and the normal matrix
            // built from its upper 3x3.
            poseStack.method_22903();
            if (adjustedRemoval != null && suppressBonePhysics) {
                poseStack.method_23760().method_23761().mul(adjustedRemoval);
                poseStack.method_23760().method_23762().mul(new Matrix3f(adjustedRemoval));
            }
            poseStack.method_23760().method_23761().mul(adjustedWorld);
            poseStack.method_23760().method_23762().mul(new Matrix3f(adjustedWorld));
            // Camera-relative face culling applies only to bones that are, or sit under, a
            // camera-transparent bone and that have no physics spec anywhere in their lineage.
            boolean cameraTransparent = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) == null
                && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
            class_4588 baseConsumer = buffer.getBuffer(baseRenderType);
            class_4587.class_4665 basePose = poseStack.method_23760();
            for (BedrockItemGeoModel.BedrockCube cube : cubes) {
                renderCubeFaces(basePose, baseConsumer, cube, packedLight, texW, texH, 1.0f, 1.0f, anim, flipNormalsX, cameraTransparent);
            }
            poseStack.method_22909();
        }

        // Emissive pass: only bones with positive emission are drawn again, with the emissive
        // render type, the fixed packed light 15728880 and a grey tint of colorScale.
        for (Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>> entry : entries) {
            String boneName = entry.getKey();
            List<BedrockItemGeoModel.BedrockCube> cubes = entry.getValue();
            if (boneName == null || cubes == null || cubes.isEmpty()) {
                continue;
            }
            // Emission is looked up by exact bone name only; unlike textures, it is not inherited
            // from ancestors.
            int emission = getBoneEmission(emissionByBone, boneName);
            if (emission <= 0) {
                continue;
            }
            class_2960 boneTexture = resolveBoneTexture(
                boneName,
                texturesByBone,
                parentByBone,
                resolvedTextureByBone,
                texture
            );
            if (boneTexture == null) {
                continue;
            }
            // The render type depends on whether a shader pack is active, checked once per
            // renderCubes call.
            class_1921 emissiveRenderType = emissiveOverlay(boneTexture, emissiveBlur, emissiveClamp, shaderPackInUse);
            TextureAnim anim = resolveAnimForBone(
                animByBone.get(boneName),
                textureAnimFrames,
                textureAnimFrameTime,
                textureAnimFrameHeight,
                def,
                boneTexture,
                texW,
                texH,
                animTime
            );
            Matrix4f adjustedWorld = adjustedWorldByBone.get(boneName);
            if (adjustedWorld == null) {
                continue;
            }
            boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
            // For example, emission 10 at strength 100 gives base 10/15 ≈ 0.67 and no extra glow,
            // while emission 58 gives base 1 and extra glow (58 - 15)/85 ≈ 0.51.
            float baseIntensity = emissionToBaseIntensity(emission) * strengthScale;
            float extraGlow = emissionToExtraGlow(emission) * strengthScale;
            if (baseIntensity <= 0f && extraGlow <= 0f) {
                continue;
            }
            // Vertex color is capped at 1, so intensity above 1 shows up only through the blur
            // copy.
            float colorScale = Math.min(1.0f, baseIntensity);
            poseStack.method_22903();
            if (adjustedRemoval != null && suppressBonePhysics) {
                poseStack.method_23760().method_23761().mul(adjustedRemoval);
                poseStack.method_23760().method_23762().mul(new Matrix3f(adjustedRemoval));
            }
            poseStack.method_23760().method_23761().mul(adjustedWorld);
            poseStack.method_23760().method_23762().mul(new Matrix3f(adjustedWorld));
            boolean cameraTransparent = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) == null
                && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
            class_4588 emissiveConsumer = buffer.getBuffer(emissiveRenderType);
            class_4587.class_4665 emissivePose = poseStack.method_23760();
            for (BedrockItemGeoModel.BedrockCube cube : cubes) {
                renderCubeFaces(emissivePose, emissiveConsumer, cube, 15728880, texW, texH, colorScale, 1.0f, anim, flipNormalsX, cameraTransparent);
            }
            poseStack.method_22909();
            // The blur copy redraws the same cubes scaled up about the bone origin, with boosted
            // alpha. At extraGlow 0.5 and colorScale 1 this gives scale 1.12, color 0.8 and alpha
            // 0.7.
            if (emissiveBlur) {
                float glowBoost = 1.0f + extraGlow * 1.5f;
                float blurScale = EMISSIVE_BLUR_SCALE + extraGlow * 0.08f;
                float blurColor = Math.min(1.0f, colorScale * (EMISSIVE_BLUR_COLOR + extraGlow * 0.4f));
                float blurAlpha = Math.min(1.0f, EMISSIVE_BLUR_ALPHA * glowBoost);
                poseStack.method_22903();
                if (adjustedRemoval != null && suppressBonePhysics) {
                    poseStack.method_23760().method_23761().mul(adjustedRemoval);
                    poseStack.method_23760().method_23762().mul(new Matrix3f(adjustedRemoval));
                }
                poseStack.method_23760().method_23761().mul(adjustedWorld);
                poseStack.method_23760().method_23762().mul(new Matrix3f(adjustedWorld));
                poseStack.method_22905(blurScale, blurScale, blurScale);
                class_4588 blurConsumer = buffer.getBuffer(emissiveRenderType);
                class_4587.class_4665 blurPose = poseStack.method_23760();
                for (BedrockItemGeoModel.BedrockCube cube : cubes) {
                    renderCubeFaces(blurPose, blurConsumer, cube, 15728880, texW, texH, blurColor, blurAlpha, anim, flipNormalsX, cameraTransparent);
                }
                poseStack.method_22909();
            }
        }
    }

    /**
     * Applies feedback F as anchor * F * anchor^-1 * world, so F acts in the anchor bone's frame
     * and carries every descendant along. The fish bone never moves, and the head rig takes
     * priority over the body rig. leg1, leg2, leg4 and leg5 get a second, bone-local transform on
     * top of the body one. Other bones move only if listed in AXOL_PHYSICS_BONES.
     */
    private static Matrix4f applyAxolPhysicsIfNeeded(
        Matrix4f world,
        String boneName,
        BedrockAxolPhysicsStateMachine.FeedbackPose axolPose,
        Map<String, String> parentByBone,
        Matrix4f headWorld,
        Matrix4f bodyWorld
    ) {
        if (world == null || axolPose == null || boneName == null) {
            return world;
        }
        if ("fish".equals(boneName)) {
            return world;
        }
        boolean inHeadRig = headWorld != null
            && ("head".equals(boneName) || isBoneOrDescendantOf(boneName, "head", parentByBone));
        if (inHeadRig) {
            Matrix4f headFeedback = buildAxolPhysicsTransform("head", axolPose);
            Matrix4f invHead = new Matrix4f(headWorld).invert();
            return new Matrix4f(headWorld).mul(headFeedback).mul(invHead).mul(world);
        }
        boolean inBodyRig = bodyWorld != null
            && ("body".equals(boneName) || isBoneOrDescendantOf(boneName, "body", parentByBone));
        if (inBodyRig) {
            Matrix4f bodyFeedback = buildAxolPhysicsTransform("body", axolPose);
            Matrix4f invBody = new Matrix4f(bodyWorld).invert();
            Matrix4f adjusted = new Matrix4f(bodyWorld).mul(bodyFeedback).mul(invBody).mul(world);
            if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
                adjusted.mul(buildAxolPhysicsTransform(boneName, axolPose));
            }
            return adjusted;
        }
        if (!AXOL_PHYSICS_BONES.contains(boneName)) {
            return world;
        }
        Matrix4f fallbackFeedback = buildAxolPhysicsTransform(boneName, axolPose);
        return new Matrix4f(world).mul(fallbackFeedback);
    }

    /**
     * Scales the shared feedback pose by bone group and composes translate, X/Y/Z rotation and
     * scale. The groups are head, body group, the four legs, tail, and all other bones at full
     * strength. Scale is blended toward 1; for example, pose scaleX 1.2 with the head's 0.45 gives
     * 1 + 0.2 * 0.45 = 1.09.
     */
    private static Matrix4f buildAxolPhysicsTransform(
        String boneName,
        BedrockAxolPhysicsStateMachine.FeedbackPose axolPose
    ) {
        float tyMul = 1.0f;
        float tzMul = 1.0f;
        float pitchMul = 1.0f;
        float rollMul = 1.0f;
        float scaleMul = 1.0f;
        float extraPitch = 0.0f;
        float extraYaw = 0.0f;
        float extraRoll = 0.0f;
        float extraTranslateX = 0.0f;
        float extraTranslateZ = 0.0f;
        float wf = axolPose.impactWave();
        float armGate = axolPose.armRaiseGate();
        axolPose.landingPunch();
        float walkPitch = axolPose.walkPitchDeg();
        // Share of walk pitch fed into roll for bones outside the named groups; groups below
        // replace it.
        float walkRollMul = 0.5f;

        if ("head".equals(boneName)) {
            tyMul = 1.0f;
            tzMul = 1.0f;
            pitchMul = 0.975f;
            rollMul = 1.6575f;
            scaleMul = 0.45f;
            walkRollMul = -0.5f;
            // The head sways against walk pitch and rolls strongly with sideways translation;
            // translateXUnits 0.1 adds 3.12 degrees of roll.
            extraTranslateX = -walkPitch * 0.035f;
            extraRoll += axolPose.translateXUnits() * 31.2f;
        } else if ("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) {
            tyMul = 0.65f;
            tzMul = 0.60f;
            pitchMul = 0.40f;
            rollMul = 0.55f;
            scaleMul = 0.35f;
            walkRollMul = 0.30f;
            extraRoll += axolPose.translateXUnits() * 12.0f;
        } else if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
            tyMul = 0.25f;
            tzMul = 0.20f;
            pitchMul = 0.25f;
            rollMul = 0.30f;
            scaleMul = 0.20f;
            // leg2 and leg5 mirror the yaw and roll of leg1 and leg4; with armGate 1, the legs
            // gain 24 degrees of pitch and ±18 degrees of yaw.
            float side = ("leg2".equals(boneName) || "leg5".equals(boneName)) ? -1.0f : 1.0f;
            extraPitch = 24.0f * armGate;
            extraYaw = 18.0f * armGate * side;
            extraRoll = 12.0f * wf * armGate * side;
            extraTranslateZ = 0.08f * armGate;
        } else if ("tail".equals(boneName)) {
            tyMul = 0.35f;
            tzMul = 0.30f;
            pitchMul = 0.45f;
            rollMul = 0.55f;
            scaleMul = 0.25f;
        }

        // X translation is never scaled per bone; Y adds highFallLiftUnits unscaled on top of the
        // group share.
        float tx = axolPose.translateXUnits();
        float ty = axolPose.translateYUnits() * tyMul + axolPose.highFallLiftUnits();
        float tz = axolPose.translateZUnits() * tzMul;

        float pitchBase = axolPose.pitchDeg();
        // Only negative pitch is damped for the body group: -10 degrees becomes -3.2 before the
        // 0.40 group share, ending at -1.28.
        if (("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) && pitchBase < 0.0f) {
            // Dampen body pitch-down.
            pitchBase *= 0.32f;
        }

        float pitch = pitchBase * pitchMul + extraPitch;
        float yaw = extraYaw;
        float roll = axolPose.rollDeg() * rollMul + walkPitch * walkRollMul + extraRoll;

        float sx = 1.0f + (axolPose.scaleX() - 1.0f) * scaleMul;
        float sy = 1.0f + (axolPose.scaleY() - 1.0f) * scaleMul;
        float sz = 1.0f + (axolPose.scaleZ() - 1.0f) * scaleMul;

        return new Matrix4f()
            .translate(tx + extraTranslateX, ty, tz + extraTranslateZ)
            .rotateXYZ(
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(yaw),
                (float) Math.toRadians(roll)
            )
            .scale(sx, sy, sz);
    }

    /**
     * Only fish and its descendants move. The base transform acts in fish's frame as fishWorld *
     * base * fishWorld^-1 * world. Fins and anything under a fin then get the inverse of the pose
     * scale and a fin flap in their own local frame, so the pose scale is cancelled locally on
     * fins while they flap.
     */
    private static Matrix4f applyPufferPhysicsIfNeeded(
        Matrix4f world,
        String boneName,
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
        Map<String, String> parentByBone,
        Matrix4f fishWorld
    ) {
        if (world == null || boneName == null || pufferPose == null) {
            return world;
        }
        boolean underFish = isBoneOrDescendantOf(boneName, "fish", parentByBone);
        if (!underFish) {
            return world;
        }
        Matrix4f adjusted = new Matrix4f(world);
        if (fishWorld != null) {
            Matrix4f base = buildPufferBaseTransform(pufferPose);
            Matrix4f invFish = new Matrix4f(fishWorld).invert();
            adjusted = new Matrix4f(fishWorld).mul(base).mul(invFish).mul(adjusted);
        }
        if (isPufferFinBone(boneName)) {
            adjusted.mul(buildPufferInverseScaleTransform(pufferPose));
            adjusted.mul(buildPufferFinTransform(boneName, pufferPose));
            return adjusted;
        }

        // Descendants of a fin flap with their fin's transform; the checks run right_fin,
        // fin_right, left_fin and then fin_left, and the first match wins.
        String finAnchor = null;
        if (isBoneOrDescendantOf(boneName, "right_fin", parentByBone)) {
            finAnchor = "right_fin";
        } else if (isBoneOrDescendantOf(boneName, "fin_right", parentByBone)) {
            finAnchor = "fin_right";
        } else if (isBoneOrDescendantOf(boneName, "left_fin", parentByBone)) {
            finAnchor = "left_fin";
        } else if (isBoneOrDescendantOf(boneName, "fin_left", parentByBone)) {
            finAnchor = "fin_left";
        }

        if (finAnchor != null) {
            adjusted.mul(buildPufferInverseScaleTransform(pufferPose));
            adjusted.mul(buildPufferFinTransform(finAnchor, pufferPose));
        }
        return adjusted;
    }

    /**
     * Walks the lineage root first and pre-multiplies a world-space delta for every ancestor, and
     * the bone itself, that has a non-empty spec. accumulatedDelta carries parent deltas down, so
     * a child's solver sees its base matrix already moved by its parents. With physics on both a
     * parent and a child, the child's result is childDelta * parentDelta * world.
     */
    private static Matrix4f applyCustomBonePhysicsIfNeeded(
        Matrix4f world,
        String boneName,
        Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics,
        Matrix4f renderRoot,
        Map<String, class_630> parts,
        Map<String, String> parentByBone,
        Map<String, Matrix4f> matrixCache,
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
        class_1306 arm,
        class_1268 hand,
        float partialTicks
    ) {
        if (world == null || boneName == null || bonePhysics == null || bonePhysics.isEmpty()) {
            return world;
        }
        List<String> lineage = collectBoneLineage(boneName, parentByBone);
        if (lineage.isEmpty()) {
            return world;
        }

        Matrix4f adjusted = new Matrix4f(world);
        Matrix4f accumulatedDelta = new Matrix4f();
        for (String currentBone : lineage) {
            BedrockItemDefinition.BonePhysicsSpec spec = bonePhysics.get(currentBone);
            if (spec == null || spec.isEmpty()) {
                continue;
            }
            Matrix4f baseWorld = computeWorldMatrix(currentBone, parts, parentByBone, matrixCache);
            if (baseWorld == null) {
                continue;
            }
            // The application frame includes ancestors' physics, while the solver frame is the
            // untouched pose; their difference gives the inherited pitch.
            Matrix4f inheritedWorld = new Matrix4f(accumulatedDelta).mul(baseWorld);
            Matrix4f delta = computeCustomBonePhysicsDelta(
                inheritedWorld,
                baseWorld,
                renderRoot,
                spec,
                pufferPose,
                arm,
                hand,
                partialTicks,
                currentBone
            );
            if (delta == null) {
                continue;
            }
            adjusted = new Matrix4f(delta).mul(adjusted);
            accumulatedDelta = new Matrix4f(delta).mul(accumulatedDelta);
        }
        return adjusted;
    }

    /**
     * Builds applicationWorld * creature * slime * pendulum and returns it times
     * applicationWorld^-1. That is the world-space matrix turning applicationWorld into the
     * physics-adjusted one, and identity when every effect is off or zero. Null only for missing
     * input or an empty spec.
     */
    private static Matrix4f computeCustomBonePhysicsDelta(
        Matrix4f applicationWorld,
        Matrix4f solverWorld,
        Matrix4f renderRoot,
        BedrockItemDefinition.BonePhysicsSpec spec,
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
        class_1306 arm,
        class_1268 hand,
        float partialTicks,
        String bonePhysicsChannel
    ) {
        if (applicationWorld == null || solverWorld == null || spec == null || spec.isEmpty()) {
            return null;
        }

        Matrix4f adjusted = new Matrix4f(applicationWorld);
        if (spec.enableCreaturePhysics() && pufferPose != null) {
            adjusted.mul(buildPufferBaseTransform(pufferPose, spec));
        }

        if (spec.enableSlimePhysics()) {
            float deform = SlimeInHandPhysics.get().sampleSlimeBlockDeform(hand, partialTicks);
            // Deform within ±0.0001 counts as rest. Positive deform is scaled by slimeFallScale
            // and negative by slimeImpactScale before SlimeInHandPhysics turns it into scales,
            // with X and Z sharing the horizontal one.
            if (Math.abs(deform) > 0.0001f) {
                if (deform > 0.0f) {
                    deform *= spec.slimeFallScale();
                } else if (deform < 0.0f) {
                    deform *= spec.slimeImpactScale();
                }
                float horizontal = SlimeInHandPhysics.horizontalScaleForDeform(deform);
                float vertical = SlimeInHandPhysics.verticalScaleForDeform(deform);
                adjusted.scale(horizontal, vertical, horizontal);
            }
        }

        // The pendulum is solved against the bone without inherited physics, placed in render-root
        // space, so parent motion doesn't feed back into the solver. bonePhysicsChannel passes the
        // bone name, and the inherited pitch is deducted from the limits first.
        if (spec.pendulumMode() != null && spec.pendulumMode() != ToolTuning.PhysicsMode.NONE && arm != null) {
            Matrix4f pendulumSolverBasis = new Matrix4f(solverWorld);
            Matrix4f pendulumReference = renderRoot == null
                ? pendulumSolverBasis
                : new Matrix4f(renderRoot).mul(pendulumSolverBasis);
            float inheritedPitchDeg = extractInheritedPitchDeg(applicationWorld, solverWorld);
            ToolTuning.PhysicsSettings effectiveSettings =
                applyRemainingPendulumLimit(spec.pendulumSettings(), inheritedPitchDeg);
            Matrix4f pendulum = PendulumPhysics.get().computeAppliedMatrix(
                pendulumReference,
                spec.pendulumMode(),
                new Vector3f(),
                effectiveSettings,
                arm,
                partialTicks,
                bonePhysicsChannel,
                inheritedPitchDeg
            );
            if (pendulum != null) {
                adjusted.mul(pendulum);
            }
        }

        return adjusted.mul(new Matrix4f(applicationWorld).invert());
    }

    /**
     * Pitch, in degrees, of the local +Z axis after the rotation taking solverWorld to
     * applicationWorld. For example, a 30-degree turn about X sends (0,0,1) to (0,-0.5,0.866), and
     * atan2(0.5, 0.866) gives 30. A near-zero quaternion returns 0.
     */
    private static float extractInheritedPitchDeg(Matrix4f applicationWorld, Matrix4f solverWorld) {
        if (applicationWorld == null || solverWorld == null) {
            return 0.0f;
        }
        Matrix4f inheritedDelta = new Matrix4f(applicationWorld).mul(new Matrix4f(solverWorld).invert());
        Quaternionf rotation = inheritedDelta.getUnnormalizedRotation(new Quaternionf());
        if (rotation.lengthSquared() < 1.0e-8f) {
            return 0.0f;
        }
        rotation.normalize();
        Vector3f forward = rotation.transform(new Vector3f(0.0f, 0.0f, 1.0f));
        float horizontalLen = (float) Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        return (float) Math.toDegrees(Math.atan2(-forward.y, horizontalLen));
    }

    /**
     * Subtracts the magnitude of the inherited pitch from each limit that is set, on a copy,
     * clamping at 0. For example, limitDeg 45 with inherited -30 leaves 15, and limitDegUp 20
     * becomes 0. Settings with no limits are returned as the same object.
     */
    private static ToolTuning.PhysicsSettings applyRemainingPendulumLimit(
        ToolTuning.PhysicsSettings settings,
        float inheritedPitchDeg
    ) {
        if (settings == null) {
            return null;
        }
        boolean hasAnyLimit =
            settings.limitDeg != null
                || settings.limitDegUp != null
                || settings.limitDegDown != null;
        if (!hasAnyLimit) {
            return settings;
        }

        ToolTuning.PhysicsSettings adjusted = settings.copy();
        float consumed = Math.abs(inheritedPitchDeg);
        if (adjusted.limitDeg != null) {
            adjusted.limitDeg = Math.max(0.0f, adjusted.limitDeg - consumed);
        }
        if (adjusted.limitDegUp != null) {
            adjusted.limitDegUp = Math.max(0.0f, adjusted.limitDegUp - consumed);
        }
        if (adjusted.limitDegDown != null) {
            adjusted.limitDegDown = Math.max(0.0f, adjusted.limitDegDown - consumed);
        }
        return adjusted;
    }

    /**
     * Returns the chain root first, ending at boneName; the 64-step guard caps long chains and
     * ends parent cycles.
     */
    private static List<String> collectBoneLineage(String boneName, Map<String, String> parentByBone) {
        if (boneName == null) {
            return List.of();
        }
        List<String> reversed = new ArrayList<>();
        int guard = 0;
        for (String current = boneName;
             current != null && guard < 64;
             current = parentByBone == null ? null : parentByBone.get(current), guard++) {
            reversed.add(current);
        }
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Nearest spec walking up from the bone, including specs that report isEmpty; used only to
     * keep physics-driven bones out of camera culling.
     */
    private static BedrockItemDefinition.BonePhysicsSpec findBonePhysicsSpec(
        String boneName,
        Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics,
        Map<String, String> parentByBone
    ) {
        if (boneName == null || bonePhysics == null || bonePhysics.isEmpty()) {
            return null;
        }
        int guard = 0;
        for (String current = boneName;
             current != null && guard < 64;
             current = parentByBone == null ? null : parentByBone.get(current), guard++) {
            BedrockItemDefinition.BonePhysicsSpec spec = bonePhysics.get(current);
            if (spec != null) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Layers stack-specific specs onto definition specs. A bone present in both gets
     * previous.merge(spec), a new bone is added, and blank or null entries are skipped. The parsed
     * map is used without a null check, and an immutable empty map is returned when both sides are
     * empty.
     */
    private static Map<String, BedrockItemDefinition.BonePhysicsSpec> mergeBonePhysics(
        Map<String, BedrockItemDefinition.BonePhysicsSpec> definitionPhysics,
        JsonElement specificPhysicsJson
    ) {
        Map<String, BedrockItemDefinition.BonePhysicsSpec> parsedSpecific =
            BedrockItemDefinition.parseBonePhysics(specificPhysicsJson);
        if ((definitionPhysics == null || definitionPhysics.isEmpty()) && parsedSpecific.isEmpty()) {
            return Map.of();
        }

        Map<String, BedrockItemDefinition.BonePhysicsSpec> merged = new HashMap<>();
        if (definitionPhysics != null && !definitionPhysics.isEmpty()) {
            merged.putAll(definitionPhysics);
        }
        for (Map.Entry<String, BedrockItemDefinition.BonePhysicsSpec> entry : parsedSpecific.entrySet()) {
            String bone = entry.getKey();
            BedrockItemDefinition.BonePhysicsSpec spec = entry.getValue();
            if (bone == null || bone.isBlank() || spec == null) {
                continue;
            }
            BedrockItemDefinition.BonePhysicsSpec previous = merged.get(bone);
            merged.put(bone, previous == null ? spec : previous.merge(spec));
        }
        return merged;
    }

    /**
     * True when any spec enables creature physics; that alone makes renderCubes fetch the puffer
     * pose, even for models of another shape.
     */
    private static boolean hasCreatureBonePhysics(
        Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics
    ) {
        if (bonePhysics == null || bonePhysics.isEmpty()) {
            return false;
        }
        for (BedrockItemDefinition.BonePhysicsSpec spec : bonePhysics.values()) {
            if (spec != null && spec.enableCreaturePhysics()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puffer body transform: translate, pitch about X and roll about Z, then the pose scale.
     * Positive pitch uses the spec's impact scales, negative pitch uses the fall scales, and zero
     * pitch keeps translation scale 1. X translation and roll never take a spec scale.
     */
    private static Matrix4f buildPufferBaseTransform(
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
        BedrockItemDefinition.BonePhysicsSpec spec
    ) {
        float pitch = pufferPose.pitchDeg() * PUFFER_INCLINATION_SCALE * PUFFER_PITCH_BOOST;
        float translationScale = 1.0f;
        if (spec != null) {
            if (pitch > 0.0f) {
                pitch *= spec.impactInclinationScale();
                translationScale = spec.impactTranslationScale();
            } else if (pitch < 0.0f) {
                pitch *= spec.fallInclinationScale();
                translationScale = spec.fallTranslationScale();
            }
        }
        float tx = pufferPose.translateXUnits();
        float ty = pufferPose.translateYUnits() * translationScale;
        float tz = pufferPose.translateZUnits() * translationScale;
        float roll = pufferPose.rollDeg() * PUFFER_INCLINATION_SCALE;
        float sx = pufferPose.scaleX();
        float sy = pufferPose.scaleY();
        float sz = pufferPose.scaleZ();
        return new Matrix4f()
            .translate(tx, ty, tz)
            .rotateXYZ(
                (float) Math.toRadians(pitch),
                0.0f,
                (float) Math.toRadians(roll)
            )
            .scale(sx, sy, sz);
    }

    /**
     * Overload used for puffer-shaped models. It passes a fixed spec whose flags are true and
     * false, whose mode is NONE with null settings, and whose six numeric arguments are 100.0f.
     */
    private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        return buildPufferBaseTransform(
            pufferPose,
            new BedrockItemDefinition.BonePhysicsSpec(
                true,
                false,
                ToolTuning.PhysicsMode.NONE,
                null,
                100.0f,
                100.0f,
                100.0f,
                100.0f,
                100.0f,
                100.0f
            )
        );
    }

    /**
     * Reciprocal of each pose scale; an axis whose scale is within 0.0001 of zero stays at 1
     * instead of dividing. For example, scale 1.25 gives 0.8.
     */
    private static Matrix4f buildPufferInverseScaleTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        float sx = pufferPose.scaleX();
        float sy = pufferPose.scaleY();
        float sz = pufferPose.scaleZ();
        float invX = Math.abs(sx) > 0.0001f ? 1.0f / sx : 1.0f;
        float invY = Math.abs(sy) > 0.0001f ? 1.0f / sy : 1.0f;
        float invZ = Math.abs(sz) > 0.0001f ? 1.0f / sz : 1.0f;
        return new Matrix4f().scale(invX, invY, invZ);
    }

    /**
     * Fin flap from finLift, clamped to 0..1 and eased with smoothstep 3t² - 2t³. finLift 0.5
     * gives curve 0.5, roll 19.04 + 3.57 = 22.61 degrees and an offset of (0, 0.03, 0.0425). Right
     * fins roll positive; every other name rolls negative.
     */
    private static Matrix4f buildPufferFinTransform(
        String boneName,
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose
    ) {
        boolean rightFin = "right_fin".equals(boneName) || "fin_right".equals(boneName);
        float side = rightFin ? 1.0f : -1.0f;

        float fin = class_3532.method_15363(pufferPose.finLift(), 0.0f, 1.0f);
        float finCurve = fin * fin * (3.0f - 2.0f * fin);
        float liftRoll = 32.0f * finCurve * PUFFER_INCLINATION_SCALE;
        float sideRoll = 6.0f * finCurve * PUFFER_INCLINATION_SCALE;
        float yaw = 0.0f;
        float pitch = 0.0f;
        float roll = (liftRoll + sideRoll) * side;
        return new Matrix4f()
            .translate(0.0f, 0.06f * finCurve, 0.085f * finCurve)
            .rotateXYZ(
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(yaw),
                (float) Math.toRadians(roll)
            );
    }

    private static boolean isPufferFinBone(String boneName) {
        return "right_fin".equals(boneName)
            || "fin_right".equals(boneName)
            || "left_fin".equals(boneName)
            || "fin_left".equals(boneName);
    }

    /**
     * Puffer shape: a fish part plus one right fin and one left fin, under either naming.
     */
    private static boolean isPufferModel(Map<String, class_630> parts) {
        if (parts == null || parts.isEmpty()) {
            return false;
        }
        return parts.containsKey("fish")
            && (parts.containsKey("right_fin") || parts.containsKey("fin_right"))
            && (parts.containsKey("left_fin") || parts.containsKey("fin_left"));
    }

    /**
     * Axol shape: head, body or body_root, and legs_front or leg1; parts are checked first, then
     * cube bones.
     */
    private static boolean isAxolModel(
        Map<String, class_630> parts,
        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone
    ) {
        boolean hasHeadPart = parts != null && parts.containsKey("head");
        boolean hasBodyPart = parts != null
            && (parts.containsKey("body") || parts.containsKey("body_root"));
        boolean hasLegPart = parts != null
            && (parts.containsKey("legs_front") || parts.containsKey("leg1"));
        if (hasHeadPart && hasBodyPart && hasLegPart) {
            return true;
        }
        if (cubesByBone == null || cubesByBone.isEmpty()) {
            return false;
        }
        return cubesByBone.containsKey("head")
            && (cubesByBone.containsKey("body") || cubesByBone.containsKey("body_root"))
            && (cubesByBone.containsKey("legs_front") || cubesByBone.containsKey("leg1"));
    }

    /**
     * True for the bone itself or any ancestor; stops after 128 parent steps so a cycle ends.
     */
    private static boolean isBoneOrDescendantOf(String boneName, String ancestor, Map<String, String> parentByBone) {
        if (boneName == null || ancestor == null) {
            return false;
        }
        if (ancestor.equals(boneName)) {
            return true;
        }
        String current = boneName;
        int guard = 0;
        while (current != null && guard < 128) {
            current = parentByBone == null ? null : parentByBone.get(current);
            if (ancestor.equals(current)) {
                return true;
            }
            guard++;
        }
        return false;
    }

    /**
     * Memoized parent * local chain. A bone without a part returns null and is not cached. A
     * parent without a part counts as absent, so the bone's world matrix equals its local one. The
     * cached instance itself is returned.
     */
    private static Matrix4f computeWorldMatrix(
        String boneName,
        Map<String, class_630> parts,
        Map<String, String> parentByBone,
        Map<String, Matrix4f> cache
    ) {
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return cached;
        }
        class_630 part = parts.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = ModelPartMath.getLocalMatrix(part);
        String parent = parentByBone.get(boneName);
        Matrix4f world;
        if (parent != null) {
            Matrix4f parentMatrix = computeWorldMatrix(parent, parts, parentByBone, cache);
            if (parentMatrix != null) {
                world = new Matrix4f(parentMatrix).mul(local);
            } else {
                world = local;
            }
        } else {
            world = local;
        }
        cache.put(boneName, world);
        return world;
    }

    /**
     * Overlays dynamic per-bone textures onto the static ones. Each texture-type spec maps the
     * resolved key through resourceMap, falls back to fallbackResource, and writes under the
     * trimmed bone name; later specs for the same bone win. With no dynamic specs, the static map
     * itself is returned.
     */
    private static Map<String, class_2960> mergeDynamicBoneTextures(
        class_1799 stack,
        BedrockItemDefinition def,
        Map<String, class_2960> baseTextures
    ) {
        Map<String, class_2960> base = baseTextures == null ? Map.of() : baseTextures;
        if (def == null || def.getDynamicBoneTextures().isEmpty()) {
            return base;
        }
        Map<String, class_2960> merged = new HashMap<>(base);
        DynamicValueCache cache = new DynamicValueCache();
        for (BedrockItemDefinition.DynamicBoneTextureSpec spec : def.getDynamicBoneTextures()) {
            if (spec == null || !spec.isTextureType()) {
                continue;
            }
            if (spec.bone() == null || spec.bone().isBlank()) {
                continue;
            }
            String dynamicKey = resolveDynamicKey(stack, spec, cache);
            class_2960 texture = dynamicKey == null ? null : spec.resourceMap().get(dynamicKey);
            if (texture == null) {
                texture = spec.fallbackResource();
            }
            if (texture != null) {
                merged.put(spec.bone().trim(), texture);
            }
        }
        return merged;
    }

    /**
     * The last geo-type spec that yields an id wins; null when there are no dynamic specs or none
     * resolves.
     */
    private static class_2960 resolveDynamicGeoId(class_1799 stack, BedrockItemDefinition def) {
        if (def == null || def.getDynamicBoneTextures().isEmpty()) {
            return null;
        }
        class_2960 resolved = null;
        DynamicValueCache cache = new DynamicValueCache();
        for (BedrockItemDefinition.DynamicBoneTextureSpec spec : def.getDynamicBoneTextures()) {
            if (spec == null || !spec.isGeoType()) {
                continue;
            }
            String dynamicKey = resolveDynamicKey(stack, spec, cache);
            class_2960 geoId = dynamicKey == null ? null : spec.resourceMap().get(dynamicKey);
            if (geoId == null) {
                geoId = spec.fallbackResource();
            }
            if (geoId != null) {
                resolved = geoId;
            }
        }
        return resolved;
    }

    /**
     * Only axol-variant specs produce a key. The variant is read from the stack once per
     * DynamicValueCache and reused for later specs, even when it resolved to null.
     */
    private static String resolveDynamicKey(
        class_1799 stack,
        BedrockItemDefinition.DynamicBoneTextureSpec spec,
        DynamicValueCache cache
    ) {
        if (spec == null) {
            return null;
        }
        if (spec.usesAxolVariants()) {
            if (!cache.axolResolved) {
                cache.axolResolved = true;
                cache.axolVariant = resolveAxolotlVariant(stack);
            }
            return cache.axolVariant;
        }
        return null;
    }

    /**
     * Reads Variant from the stack's field_49610 data. An entry passing the type-8 check is
     * normalized as a name, and one passing the type-99 check is mapped as a numeric id. Missing
     * data, a missing key or any other type gives null.
     */
    private static String resolveAxolotlVariant(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_9279 data = stack.method_57824(class_9334.field_49610);
        if (data == null || data.method_57458()) {
            return null;
        }
        class_2487 tag = data.method_57461();
        if (tag == null || !tag.method_10545("Variant")) {
            return null;
        }
        if (tag.method_10573("Variant", 8)) {
            return normalizeAxolotlVariant(tag.method_10558("Variant"));
        }
        if (tag.method_10573("Variant", 99)) {
            return axolotlVariantNameById(tag.method_10550("Variant"));
        }
        return null;
    }

    /**
     * Trims, lowercases and strips a namespace prefix, then accepts only the five listed names.
     * For example, " Minecraft:Gold " becomes gold, while "gold:" keeps its colon and is rejected.
     */
    private static String normalizeAxolotlVariant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        int namespaceSplit = normalized.indexOf(':');
        if (namespaceSplit >= 0 && namespaceSplit + 1 < normalized.length()) {
            normalized = normalized.substring(namespaceSplit + 1);
        }
        return switch (normalized) {
            case "lucy", "wild", "gold", "cyan", "blue" -> normalized;
            default -> null;
        };
    }

    /**
     * Ids 0 to 4 map to the same five names used by normalizeAxolotlVariant; any other id gives
     * null.
     */
    private static String axolotlVariantNameById(int id) {
        return switch (id) {
            case 0 -> "lucy";
            case 1 -> "wild";
            case 2 -> "gold";
            case 3 -> "cyan";
            case 4 -> "blue";
            default -> null;
        };
    }

    /**
     * Per-call memo; axolResolved tells "not yet read" apart from "read as null".
     */
    private static final class DynamicValueCache {
        private boolean axolResolved;
        private String axolVariant;
    }

    /**
     * A direct override on the bone wins and is cached. Otherwise the cached result is used, then
     * the nearest ancestor's override within 64 steps, then the fallback. A null fallback is
     * returned but not cached.
     */
    private static class_2960 resolveBoneTexture(
        String boneName,
        Map<String, class_2960> texturesByBone,
        Map<String, String> parentByBone,
        Map<String, class_2960> resolvedTextureByBone,
        class_2960 fallback
    ) {
        if (boneName == null) {
            return fallback;
        }
        class_2960 direct = findTextureOverride(texturesByBone, boneName);
        if (direct != null) {
            resolvedTextureByBone.put(boneName, direct);
            return direct;
        }
        class_2960 cached = resolvedTextureByBone.get(boneName);
        if (cached != null) {
            return cached;
        }
        int guard = 0;
        for (String current = boneName;
             current != null && guard < 64;
             current = parentByBone == null ? null : parentByBone.get(current), guard++) {
            class_2960 found = findTextureOverride(texturesByBone, current);
            if (found != null) {
                resolvedTextureByBone.put(boneName, found);
                return found;
            }
        }
        if (fallback != null) {
            resolvedTextureByBone.put(boneName, fallback);
        }
        return fallback;
    }

    /**
     * Matches the exact name, then the trimmed name, then any key equal ignoring case and
     * surrounding spaces; that last step scans the whole map.
     */
    private static class_2960 findTextureOverride(Map<String, class_2960> texturesByBone, String boneName) {
        if (texturesByBone == null || texturesByBone.isEmpty() || boneName == null) {
            return null;
        }
        class_2960 direct = texturesByBone.get(boneName);
        if (direct != null) {
            return direct;
        }
        String trimmed = boneName.trim();
        if (!trimmed.equals(boneName)) {
            class_2960 trimmedMatch = texturesByBone.get(trimmed);
            if (trimmedMatch != null) {
                return trimmedMatch;
            }
        }
        for (Map.Entry<String, class_2960> entry : texturesByBone.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.trim().equalsIgnoreCase(trimmed)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Emits each non-null face of the cube unless computeThinFaceSkips marks its direction as
     * skipped.
     */
    private static void renderCubeFaces(
        class_4587.class_4665 pose,
        class_4588 consumer,
        BedrockItemGeoModel.BedrockCube cube,
        int packedLight,
        int texW,
        int texH,
        float colorScale,
        float alphaScale,
        TextureAnim anim,
        boolean flipNormalsX,
        boolean cameraTransparent
    ) {
        Map<class_2350, BedrockItemGeoModel.BedrockFace> faces = cube.faces;
        if (faces == null || faces.isEmpty()) {
            return;
        }
        Map<class_2350, Boolean> skipFaces = computeThinFaceSkips(cube, faces);

        for (Map.Entry<class_2350, BedrockItemGeoModel.BedrockFace> entry : faces.entrySet()) {
            class_2350 direction = entry.getKey();
            BedrockItemGeoModel.BedrockFace face = entry.getValue();
            if (direction == null || face == null) {
                continue;
            }
            if (skipFaces != null && Boolean.TRUE.equals(skipFaces.get(direction))) {
                continue;
            }
            emitFace(pose, consumer, direction, cube, face, packedLight, texW, texH, colorScale, alphaScale, anim, flipNormalsX, cameraTransparent);
        }
    }

    /**
     * An axis is thin when the cube's extent along it is at most 0.001; cubes thick on every axis
     * skip nothing. Two or three thin axes keep only the face with the largest UV area. One thin
     * axis keeps the two faces across it, per getQuadVertices' layout: X keeps
     * field_11034/field_11039, Y keeps field_11036/field_11033, Z keeps field_11043/field_11035.
     */
    private static Map<class_2350, Boolean> computeThinFaceSkips(
        BedrockItemGeoModel.BedrockCube cube,
        Map<class_2350, BedrockItemGeoModel.BedrockFace> faces
    ) {
        if (cube == null || faces == null || faces.isEmpty()) {
            return null;
        }
        float dx = Math.abs(cube.x2 - cube.x1);
        float dy = Math.abs(cube.y2 - cube.y1);
        float dz = Math.abs(cube.z2 - cube.z1);
        float eps = 0.001f;
        if (dx > eps && dy > eps && dz > eps) {
            return null;
        }

        Map<class_2350, Boolean> skip = new HashMap<>();
        boolean thinX = dx <= eps;
        boolean thinY = dy <= eps;
        boolean thinZ = dz <= eps;
        int thinCount = (thinX ? 1 : 0) + (thinY ? 1 : 0) + (thinZ ? 1 : 0);
        if (thinCount >= 2) {
            class_2350 keep = findLargestFace(faces);
            for (class_2350 dir : faces.keySet()) {
                if (dir != keep) {
                    skip.put(dir, true);
                }
            }
            return skip;
        }
        if (thinX) {
            skip.put(class_2350.field_11043, true);
            skip.put(class_2350.field_11035, true);
            skip.put(class_2350.field_11036, true);
            skip.put(class_2350.field_11033, true);
            return skip;
        }
        if (thinY) {
            skip.put(class_2350.field_11043, true);
            skip.put(class_2350.field_11035, true);
            skip.put(class_2350.field_11034, true);
            skip.put(class_2350.field_11039, true);
            return skip;
        }
        if (thinZ) {
            skip.put(class_2350.field_11034, true);
            skip.put(class_2350.field_11039, true);
            skip.put(class_2350.field_11036, true);
            skip.put(class_2350.field_11033, true);
            return skip;
        }
        return skip;
    }

    /**
     * Picks the face with the largest |uSize * vSize|; ties keep the first in map order. Returns
     * null when every face is null, and the caller then skips all directions.
     */
    private static class_2350 findLargestFace(Map<class_2350, BedrockItemGeoModel.BedrockFace> faces) {
        class_2350 best = null;
        float bestArea = -1.0f;
        for (Map.Entry<class_2350, BedrockItemGeoModel.BedrockFace> entry : faces.entrySet()) {
            BedrockItemGeoModel.BedrockFace face = entry.getValue();
            if (face == null) {
                continue;
            }
            float area = Math.abs(face.uSize * face.vSize);
            if (area > bestArea) {
                bestArea = area;
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Turns one face into a quad. UVs are normalized by texture size and normals come from the
     * direction, adjusted for mirroring and the left-arm flip. Optional cube rotation about the
     * pivot and optional camera culling follow, then four vertices are written.
     */
    private static void emitFace(
        class_4587.class_4665 pose,
        class_4588 consumer,
        class_2350 direction,
        BedrockItemGeoModel.BedrockCube cube,
        BedrockItemGeoModel.BedrockFace face,
        int packedLight,
        int texW,
        int texH,
        float colorScale,
        float alphaScale,
        TextureAnim anim,
        boolean flipNormalsX,
        boolean cameraTransparent
    ) {
        if (cube == null) {
            return;
        }
        float x1 = cube.x1;
        float y1 = cube.y1;
        float z1 = cube.z1;
        float x2 = cube.x2;
        float y2 = cube.y2;
        float z2 = cube.z2;
        float uPx = face.u;
        float vPx = face.v;
        float uSize = face.uSize;
        float vSize = face.vSize;
        int rotation = face.rotation;
        // Normalizes rotation into 0..359 and quarter turns; -90 becomes 270 and 3 steps, 450
        // becomes 90 and 1 step, and non-multiples of 90 round down.
        rotation = (rotation % 360 + 360) % 360;
        int rotSteps = (rotation / 90) % 4;
        // uWidth and vHeight hold the far edge, not the size: uPx 4, uSize 8 and texW 64 give u
        // 0.0625 and uWidth 0.1875. A zero texture size collapses the UVs to 0.
        float uWidth = texW > 0 ? (uPx + uSize) / texW : 0f;
        float vHeight = texH > 0 ? (vPx + vSize) / texH : 0f;
        float u = texW > 0 ? uPx / texW : 0f;
        float v = texH > 0 ? vPx / texH : 0f;

        Vector3f normal = new Vector3f(direction.method_10148(), direction.method_10164(), direction.method_10165());
        if (flipNormalsX) {
            normal.x = -normal.x;
        }
        // Unmirrored faces swap the u ends so the texture runs from far edge to near edge;
        // mirrored faces keep them and negate the normal's X instead.
        if (!cube.mirror) {
            float tmp = uWidth;
            uWidth = u;
            u = tmp;
        } else {
            normal.mul(-1.0f, 1.0f, 1.0f);
        }

        float[] uvs = rotateUvs(u, v, uWidth, vHeight, rotSteps);
        Vector3f[] vertices = getQuadVertices(direction, x1, y1, z1, x2, y2, z2, cube.mirror);
        if (vertices == null) {
            return;
        }

        // With the pose mirrored across X, swapping vertices 1 and 3 along with their UV pairs
        // reverses the quad's winding back, while each vertex keeps its own UV.
        if (flipNormalsX) {
            Vector3f tmpV = vertices[1];
            vertices[1] = vertices[3];
            vertices[3] = tmpV;

            float tmpU = uvs[2];
            float tmpVuv = uvs[3];
            uvs[2] = uvs[6];
            uvs[3] = uvs[7];
            uvs[6] = tmpU;
            uvs[7] = tmpVuv;
        }

        // Cube rotation happens about the pivot, with X, then Y, then Z applied to each vertex
        // because rotateX is the rightmost factor. The normal gets the same rotations without
        // translation, and angles are used as given in radians.
        if (cube.hasRotation) {
            Matrix4f rotationMatrix = new Matrix4f()
                .translate(cube.pivotX, cube.pivotY, cube.pivotZ)
                .rotateZ(cube.rotZ)
                .rotateY(cube.rotY)
                .rotateX(cube.rotX)
                .translate(-cube.pivotX, -cube.pivotY, -cube.pivotZ);
            Matrix3f normalMatrix = new Matrix3f()
                .rotateZ(cube.rotZ)
                .rotateY(cube.rotY)
                .rotateX(cube.rotX);
            for (Vector3f vertex : vertices) {
                rotationMatrix.transformPosition(vertex);
            }
            normalMatrix.transform(normal);
        }

        // Culling uses the rotated vertices and runs before any vertex is written, so a culled
        // face emits nothing.
        if (cameraTransparent && !isInsideVisibleFace(pose, vertices, normal, flipNormalsX)) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            Vector3f vertex = vertices[i];
            // UVs are clamped to 0..1 before animation; with an animation, the clamped v is
            // squeezed into the current frame's band, so frame 2 of 4 maps 0..1 to 0.5..0.75.
            float uNorm = class_3532.method_15363(uvs[i * 2], 0f, 1f);
            float vNorm = class_3532.method_15363(uvs[i * 2 + 1], 0f, 1f);
            if (anim != null) {
                vNorm = (vNorm + anim.frameIndex) * anim.invFrames;
            }
            addVertex(pose, consumer, vertex.x, vertex.y, vertex.z, uNorm, vNorm, packedLight, normal.x, normal.y, normal.z, colorScale, alphaScale);
        }
    }

    /**
     * Back-face test in the pose's space, treating its origin as the camera: the face is kept when
     * its normal points from the face center toward the origin. The normal is the cross product of
     * the first two edges, or the transformed given normal if that is degenerate. Fewer than three
     * vertices or zero-length vectors keep the face.
     */
    private static boolean isInsideVisibleFace(
        class_4587.class_4665 pose,
        Vector3f[] vertices,
        Vector3f normal,
        boolean flipNormalsX
    ) {
        if (pose == null || vertices == null || vertices.length < 4) {
            return true;
        }

        Vector3f[] transformed = new Vector3f[4];
        Vector3f center = new Vector3f();
        int count = 0;
        for (int i = 0; i < 4; i++) {
            Vector3f vertex = vertices[i];
            if (vertex == null) {
                continue;
            }
            Vector3f tv = new Vector3f(vertex);
            pose.method_23761().transformPosition(tv);
            transformed[i] = tv;
            center.add(tv);
            count++;
        }

        if (count < 3) {
            return true;
        }

        center.mul(1.0f / count);

        Vector3f worldNormal = null;
        if (transformed[0] != null && transformed[1] != null && transformed[2] != null) {
            Vector3f e1 = new Vector3f(transformed[1]).sub(transformed[0]);
            Vector3f e2 = new Vector3f(transformed[2]).sub(transformed[0]);
            worldNormal = e1.cross(e2, new Vector3f());
        }

        if ((worldNormal == null || worldNormal.lengthSquared() <= 1.0e-6f) && normal != null) {
            worldNormal = new Vector3f(normal);
            pose.method_23762().transform(worldNormal);
        }

        if (worldNormal.lengthSquared() <= 1.0e-6f || center.lengthSquared() <= 1.0e-6f) {
            return true;
        }

        worldNormal.normalize();
        Vector3f toCamera = new Vector3f(center).negate().normalize();
        float dot = worldNormal.dot(toCamera);
        return dot >= 0.0f;
    }

    /**
     * Corner names encode x1/x2 as Back/Front, z1/z2 as Left/Right and y1/y2 as bottom/top. The
     * two X-facing directions swap their vertex sets when mirror is set; the other four ignore it.
     */
    private static Vector3f[] getQuadVertices(
        class_2350 direction,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        boolean mirror
    ) {
        if (direction == null) {
            return null;
        }
        Vector3f bottomLeftBack = new Vector3f(x1, y1, z1);
        Vector3f bottomRightBack = new Vector3f(x1, y1, z2);
        Vector3f topLeftBack = new Vector3f(x1, y2, z1);
        Vector3f topRightBack = new Vector3f(x1, y2, z2);
        Vector3f topLeftFront = new Vector3f(x2, y2, z1);
        Vector3f topRightFront = new Vector3f(x2, y2, z2);
        Vector3f bottomLeftFront = new Vector3f(x2, y1, z1);
        Vector3f bottomRightFront = new Vector3f(x2, y1, z2);
        return switch (direction) {
            case field_11039 -> mirror
                ? new Vector3f[]{topLeftFront, topRightFront, bottomRightFront, bottomLeftFront}
                : new Vector3f[]{topRightBack, topLeftBack, bottomLeftBack, bottomRightBack};
            case field_11034 -> mirror
                ? new Vector3f[]{topRightBack, topLeftBack, bottomLeftBack, bottomRightBack}
                : new Vector3f[]{topLeftFront, topRightFront, bottomRightFront, bottomLeftFront};
            case field_11043 -> new Vector3f[]{topLeftBack, topLeftFront, bottomLeftFront, bottomLeftBack};
            case field_11035 -> new Vector3f[]{topRightFront, topRightBack, bottomRightBack, bottomRightFront};
            case field_11036 -> new Vector3f[]{topRightBack, topRightFront, topLeftFront, topLeftBack};
            case field_11033 -> new Vector3f[]{bottomLeftBack, bottomLeftFront, bottomRightFront, bottomRightBack};
        };
    }

    /**
     * Shifts which corner gets which UV by quarter turns. The array holds (u, v) for vertices 0 to
     * 3 in order, and step 0 gives (u,v), (uWidth,v), (uWidth,vHeight), (u,vHeight).
     */
    private static float[] rotateUvs(float u, float v, float uWidth, float vHeight, int rotSteps) {
        return switch (rotSteps & 3) {
            case 1 -> new float[]{uWidth, v, uWidth, vHeight, u, vHeight, u, v};
            case 2 -> new float[]{uWidth, vHeight, u, vHeight, u, v, uWidth, v};
            case 3 -> new float[]{u, vHeight, u, v, uWidth, v, uWidth, vHeight};
            default -> new float[]{u, v, uWidth, v, uWidth, vHeight, u, vHeight};
        };
    }

    /**
     * Writes one vertex: grey color from colorScale, alpha from alphaScale, the fixed overlay
     * field_21444, the packed light, and the normal passed through the pose.
     */
    private static void addVertex(
        class_4587.class_4665 pose,
        class_4588 consumer,
        float x,
        float y,
        float z,
        float u,
        float v,
        int packedLight,
        float nx,
        float ny,
        float nz,
        float colorScale,
        float alphaScale
    ) {
        int color = scaleToColor(colorScale);
        int alpha = scaleToColor(alphaScale);
        consumer.method_22918(pose.method_23761(), x, y, z)
            .method_1336(color, color, color, alpha)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(packedLight)
            .method_60831(pose, nx, ny, nz);
    }

    /**
     * True when the bone or any ancestor within 64 steps is in the suppressed set.
     */
    private static boolean isPendulumSuppressed(
        String boneName,
        Map<String, String> parentByBone,
        Set<String> suppressed
    ) {
        if (boneName == null || suppressed == null || suppressed.isEmpty()) {
            return false;
        }
        int guard = 0;
        for (String current = boneName;
             current != null && guard < 64;
             current = parentByBone == null ? null : parentByBone.get(current), guard++) {
            if (suppressed.contains(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the bone or any ancestor within 64 steps is listed as camera-transparent.
     */
    private static boolean isCameraTransparentBone(
        String boneName,
        Map<String, String> parentByBone,
        Set<String> cameraTransparentBones
    ) {
        if (boneName == null || cameraTransparentBones == null || cameraTransparentBones.isEmpty()) {
            return false;
        }
        int guard = 0;
        for (String current = boneName;
             current != null && guard < 64;
             current = parentByBone == null ? null : parentByBone.get(current), guard++) {
            if (cameraTransparentBones.contains(current)) {
                return true;
            }
        }
        return false;
    }

    private static int getBoneEmission(Map<String, Integer> emissionByBone, String boneName) {
        if (emissionByBone == null || emissionByBone.isEmpty() || boneName == null) {
            return 0;
        }
        Integer value = emissionByBone.get(boneName);
        return value == null ? 0 : value;
    }

    /**
     * Emission 1 to 15 ramps base intensity linearly (5 gives 0.33), and anything above 15 is full
     * intensity.
     */
    private static float emissionToBaseIntensity(int emission) {
        if (emission <= 0) {
            return 0f;
        }
        if (emission <= 15) {
            return emission / 15f;
        }
        return 1f;
    }

    /**
     * Only emission above 15 adds glow, reaching 1 at 100; for example, 40 gives 25/85 ≈ 0.29.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0f;
        }
        return Math.min(1f, (emission - 15) / 85f);
    }

    /**
     * Maps 0..1 to 0..255 with rounding (0.5 gives 128); values outside that range clamp to 0 or
     * 255.
     */
    private static int scaleToColor(float scale) {
        if (scale <= 0f) {
            return 0;
        }
        if (scale >= 1f) {
            return 255;
        }
        return Math.max(0, Math.min(255, Math.round(255f * scale)));
    }

    /**
     * With a shader pack active, method_42600 is returned uncached; otherwise method_23026 is
     * created once per texture and flag combination and reused.
     */
    private static class_1921 emissiveOverlay(class_2960 texture, boolean blur, boolean clamp, boolean shaderPackInUse) {
        if (shaderPackInUse) {
            return class_1921.method_42600(texture);
        }
        EmissiveKey key = new EmissiveKey(texture, blur, clamp);
        class_1921 cached = EMISSIVE_OVERLAY_TYPES.get(key);
        if (cached != null) {
            return cached;
        }
        class_1921 created = class_1921.method_23026(texture);
        EMISSIVE_OVERLAY_TYPES.put(key, created);
        return created;
    }

    private static boolean isShaderPackInUse() {
        return IrisShaderPackCompat.isShaderPackInUse();
    }

    /**
     * Equality covers all three fields, so the same texture with different flags gets its own
     * cache entry.
     */
    private record EmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    /**
     * Animation applies only when the texture's pixel height equals frameHeight * frames, where
     * frameHeight is the override or the model's texH. For example, 4 frames with texH 16 need 64
     * pixels, and animTime 13.5 with frameTime 2 gives (int) 6.75 % 4 = 2 and invFrames 0.25. A
     * single frame, a non-positive time or an unknown size gives null.
     */
    private static TextureAnim resolveTextureAnim(
        int frames,
        int frameTime,
        int frameHeightOverride,
        int texturePixelWidth,
        int texturePixelHeight,
        int texW,
        int texH,
        float animTime
    ) {
        if (frames <= 1 || frameTime <= 0 || texturePixelWidth <= 0 || texturePixelHeight <= 0 || texW <= 0 || texH <= 0) {
            return null;
        }
        int frameHeight = frameHeightOverride > 0 ? frameHeightOverride : texH;
        int expectedHeight = frameHeight * frames;
        if (texturePixelHeight != expectedHeight) {
            return null;
        }
        int frameIndex = (int) (animTime / frameTime) % frames;
        float invFrames = 1.0f / frames;
        return new TextureAnim(frameIndex, invFrames);
    }

    /**
     * Frame index and 1/frames, used by emitFace to squeeze v into one frame's band.
     */
    private record TextureAnim(int frameIndex, float invFrames) {
    }

    /**
     * A per-bone spec replaces all three defaults at once, so its frameHeight of 0 falls back to
     * texH rather than to the default height. Pixel size is looked up for the bone's own texture,
     * and an unknown size disables animation.
     */
    private static TextureAnim resolveAnimForBone(
        BedrockItemDefinition.TextureAnimSpec spec,
        int defaultFrames,
        int defaultFrameTime,
        int defaultFrameHeight,
        BedrockItemDefinition def,
        class_2960 textureId,
        int texW,
        int texH,
        float animTime
    ) {
        int frames = defaultFrames;
        int frameTime = defaultFrameTime;
        int frameHeight = defaultFrameHeight;
        if (spec != null) {
            frames = spec.frames;
            frameTime = spec.frameTime;
            frameHeight = spec.frameHeight;
        }
        int[] size = def == null ? null : def.getTexturePixelSize(textureId);
        int pixelW = size == null ? 0 : size[0];
        int pixelH = size == null ? 0 : size[1];
        return resolveTextureAnim(frames, frameTime, frameHeight, pixelW, pixelH, texW, texH, animTime);
    }

    /**
     * Concatenates definition effects and then compat effects, keeping duplicates; returns an
     * immutable empty list when both are empty.
     */
    private static List<String> mergeParticleEffects(List<String> primary, List<String> secondary) {
        if ((primary == null || primary.isEmpty()) && (secondary == null || secondary.isEmpty())) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        if (primary != null && !primary.isEmpty()) {
            out.addAll(primary);
        }
        if (secondary != null && !secondary.isEmpty()) {
            out.addAll(secondary);
        }
        return out;
    }
}
