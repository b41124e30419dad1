/*
 * drives the third-person player model from a bedrock geo skeleton. apply lazily loads the geo
 * file into the shared SimpleBedrockGeoThirdPerson maps, lets
 * PunchyThirdPersonAnimationManager.POSE_HANDLER pose the geo parts, and then turns each posed
 * bone into an explicit transform on the matching model part through TransformablePart. The six
 * main parts receive their bone's world-space change from the rest pose, and the six overlay parts
 * receive their change relative to a parent bone. When posing is skipped, or a part's bone chain
 * has no explicit pose, the part's explicit transform is set back to null so no stale pose stays
 * behind.
 */
package punchy.client.render;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.model.SimpleBedrockGeoThirdPerson;
import punchy.compat.FirstPersonModelCompat;

/**
 * applies bedrock geo animation poses to the third-person player model
 * through explicit part transforms.
 */
public final class PunchyThirdPersonAnimator {
    private static final String GEO_PATH = "geo/player_3_per.geo.json";

    private PunchyThirdPersonAnimator() {
    }

    /**
     * called with the render's interpolation factor; apart from the first two null checks, every
     * early return clears the whole model first, so no part keeps an explicit transform from an
     * earlier frame.
     */
    public static void apply(class_742 player, class_591 model, float partialTicks) {
        if (player == null || model == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null) {
            return;
        }
        // while method_31044().method_31034() is true the model is cleared and left unposed.
        if (mc.field_1690.method_31044().method_31034()) {
            if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(mc)) {
                clearModel(model);
            } else {
                clearModel(model);
            }
            return;
        }
        // only the player identical to mc.field_1724 is posed; any other player's parts are
        // cleared and render from their plain part values.
        if (mc.field_1724 != player) {
            clearModel(model);
            return;
        }
        // loading runs only while loadedParts is empty, so a failed load is retried on later calls
        // and the empty check below keeps the model unposed meanwhile.
        ensureGeoLoaded();
        Map<String, class_630> geoMap = SimpleBedrockGeoThirdPerson.loadedParts;
        if (geoMap.isEmpty()) {
            clearModel(model);
            return;
        }
        // posing has to come before the matrix building below, which reads the geo parts' current
        // values and explicit transforms.
        PunchyThirdPersonAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);

        class_630 geoHead = geoMap.get("head");
        class_630 geoBody = geoMap.get("body");
        class_630 geoLeftArm = geoMap.get("left_arm");
        class_630 geoRightArm = geoMap.get("right_arm");
        class_630 geoLeftLeg = geoMap.get("left_leg");
        class_630 geoRightLeg = geoMap.get("right_leg");

        applyWorldPart("head", model.field_3398, geoHead, geoMap);
        applyWorldPart("body", model.field_3391, geoBody, geoMap);
        applyWorldPart("left_arm", model.field_27433, geoLeftArm, geoMap);
        applyWorldPart("right_arm", model.field_3401, geoRightArm, geoMap);
        applyWorldPart("left_leg", model.field_3397, geoLeftLeg, geoMap);
        applyWorldPart("right_leg", model.field_3392, geoRightLeg, geoMap);

        // overlay parts take only their motion relative to the named parent bone, so an overlay
        // bone that moves rigidly with its parent yields an identity delta and keeps its base
        // matrix.
        applyLocalPart("hat", "head", model.field_3394, geoMap);
        applyLocalPart("jacket", "body", model.field_3483, geoMap);
        applyLocalPart("left_sleeve", "left_arm", model.field_3484, geoMap);
        applyLocalPart("right_sleeve", "right_arm", model.field_3486, geoMap);
        applyLocalPart("left_pants", "left_leg", model.field_3482, geoMap);
        applyLocalPart("right_pants", "right_leg", model.field_3479, geoMap);
    }

    private static void ensureGeoLoaded() {
        if (!SimpleBedrockGeoThirdPerson.loadedParts.isEmpty()) {
            return;
        }
        class_2960 geoId = class_2960.method_60655("punchy", GEO_PATH);
        SimpleBedrockGeoThirdPerson.load(geoId);
    }

    /**
     * stores base * inverse(restWorld) * animatedWorld on the part. Example: if the animated world
     * matrix equals the rest one, the delta is identity and the stored transform is just the base
     * matrix; a pose that appends translate(0, 2, 0) to the rest matrix stores base * translate(0,
     * 2, 0).
     */
    private static void applyWorldPart(String boneName, class_630 target, class_630 source, Map<String, class_630> geoMap) {
        if (target == null) {
            return;
        }
        // single-element array used as an out flag that the recursive walk sets when any bone on
        // the chain carries an explicit transform.
        boolean[] hasExplicit = new boolean[1];
        Matrix4f world = buildWorldMatrix(boneName, geoMap, new HashSet<>(), hasExplicit);
        Matrix4f restWorld = SimpleBedrockGeoThirdPerson.restWorldByName.get(boneName);
        if (world == null || restWorld == null || !hasExplicit[0]) {
            clearPart(target);
            return;
        }
        // the rest matrix is copied first because JOML's invert and mul change the receiver, and
        // the cached rest pose must survive for later frames.
        Matrix4f delta = new Matrix4f(restWorld).invert().mul(world);
        Matrix4f base = getVanillaBaseMatrix(target);
        Matrix4f finalWorld = base.mul(delta);
        if (target instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(finalWorld);
        }
    }

    /**
     * same pattern as applyWorldPart but with the overlay's change relative to parentBone; the
     * part is cleared when neither bone chain is explicitly posed or a matrix is missing.
     */
    private static void applyLocalPart(String boneName, String parentBone, class_630 target, Map<String, class_630> geoMap) {
        if (target == null) {
            return;
        }
        boolean[] hasExplicit = new boolean[1];
        Matrix4f localDelta = buildLocalDeltaMatrix(boneName, parentBone, geoMap, hasExplicit);
        if (localDelta == null || !hasExplicit[0]) {
            clearPart(target);
            return;
        }
        Matrix4f base = getVanillaBaseMatrix(target);
        Matrix4f finalLocal = base.mul(localDelta);
        if (target instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(finalLocal);
        }
    }

    /**
     * returns a copy, so callers may mutate it without touching the part's stored transform.
     */
    private static Matrix4f getExplicitTransform(class_630 part) {
        if (part == null) {
            return null;
        }
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return null;
    }

    /**
     * walks parentByName upward and returns parentWorld * local, so left_arm under body gives
     * bodyLocal * armLocal. A bone seen twice returns null and its child is then treated as a
     * root, as is a bone whose parent is absent from geoMap. The flag is only ever set, never
     * reset, so it ends true if any bone on the chain was explicit.
     */
    private static Matrix4f buildWorldMatrix(String boneName,
                                             Map<String, class_630> geoMap,
                                             Set<String> visited,
                                             boolean[] hasExplicit) {
        if (boneName == null || geoMap == null || visited.contains(boneName)) {
            return null;
        }
        visited.add(boneName);
        class_630 part = geoMap.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = getLocalMatrix(part, hasExplicit);
        String parent = SimpleBedrockGeoThirdPerson.parentByName.get(boneName);
        if (parent == null) {
            return local;
        }
        Matrix4f parentWorld = buildWorldMatrix(parent, geoMap, visited, hasExplicit);
        if (parentWorld == null) {
            return local;
        }
        return parentWorld.mul(local, new Matrix4f());
    }

    /**
     * returns inverse(localRest) * localAnim, each local being inverse(parentWorld) * childWorld.
     * Example: a child that moved rigidly with its parent gives localAnim equal to localRest and
     * an identity result. The flag is written before the null check and is true when either chain
     * was explicit.
     */
    private static Matrix4f buildLocalDeltaMatrix(String boneName,
                                                  String parentBone,
                                                  Map<String, class_630> geoMap,
                                                  boolean[] hasExplicit) {
        if (boneName == null || parentBone == null || geoMap == null) {
            return null;
        }
        boolean[] childExplicit = new boolean[1];
        boolean[] parentExplicit = new boolean[1];
        Matrix4f childWorld = buildWorldMatrix(boneName, geoMap, new HashSet<>(), childExplicit);
        Matrix4f parentWorld = buildWorldMatrix(parentBone, geoMap, new HashSet<>(), parentExplicit);
        Matrix4f childRest = SimpleBedrockGeoThirdPerson.restWorldByName.get(boneName);
        Matrix4f parentRest = SimpleBedrockGeoThirdPerson.restWorldByName.get(parentBone);
        boolean explicit = childExplicit[0] || parentExplicit[0];
        if (hasExplicit != null) {
            hasExplicit[0] = explicit;
        }
        if (childWorld == null || parentWorld == null || childRest == null || parentRest == null) {
            return null;
        }
        Matrix4f localAnim = new Matrix4f(parentWorld).invert().mul(childWorld);
        Matrix4f localRest = new Matrix4f(parentRest).invert().mul(childRest);
        return new Matrix4f(localRest).invert().mul(localAnim);
    }

    /**
     * an explicit transform takes precedence; otherwise composes translate * rotZ * rotY * rotX *
     * scale from the part's own fields.
     */
    private static Matrix4f getLocalMatrix(class_630 part, boolean[] hasExplicit) {
        Matrix4f explicit = getExplicitTransform(part);
        if (explicit != null) {
            if (hasExplicit != null) {
                hasExplicit[0] = true;
            }
            return new Matrix4f(explicit);
        }
        return new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    /**
     * same composition as getLocalMatrix but ignoring any explicit transform, so the part's own
     * pose is the base the delta is applied to.
     */
    private static Matrix4f getVanillaBaseMatrix(class_630 part) {
        return new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    private static void clearPart(class_630 part) {
        if (part == null) {
            return;
        }
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * clears the twelve parts that apply can pose.
     */
    private static void clearModel(class_591 model) {
        if (model == null) {
            return;
        }
        clearPart(model.field_3398);
        clearPart(model.field_3391);
        clearPart(model.field_27433);
        clearPart(model.field_3401);
        clearPart(model.field_3397);
        clearPart(model.field_3392);
        clearPart(model.field_3394);
        clearPart(model.field_3483);
        clearPart(model.field_3484);
        clearPart(model.field_3486);
        clearPart(model.field_3482);
        clearPart(model.field_3479);
    }

}
