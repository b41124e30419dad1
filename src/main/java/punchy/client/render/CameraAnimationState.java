/*
 * Holds one global camera rotation and offset taken from an animated part. update left-multiplies
 * the part's explicit transform by the inverse of the transform its own fields describe, which
 * leaves only the animated contribution. That contribution is scaled, has some axes negated and
 * two Euler angles swapped, and is stored in static fields shared by every caller. rotation and
 * offset hand out copies; active reports whether either value is non-negligible, and clear resets
 * both to identity.
 */
package punchy.client.render;

import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;

public final class CameraAnimationState {
    /**
     * Public and mutable; multiplies the extracted translation, e.g. an 8-unit offset becomes 0.5
     * with the 1/16 default.
     */
    public static float CAMERA_POS_SCALE = 1.0f / 16.0f;
    public static float CAMERA_ROT_SCALE = 1.0f;

    private static final float EPSILON = 1.0e-4f;
    private static final Quaternionf ROTATION = new Quaternionf();
    private static final Vector3f OFFSET = new Vector3f();
    private static boolean active = false;

    private CameraAnimationState() {
    }

    public static void clear() {
        ROTATION.identity();
        OFFSET.zero();
        active = false;
    }

    /**
     * Any part without an explicit transform clears the state, so a stale rotation never outlives
     * its animation.
     */
    public static void update(class_630 cameraPart) {
        if (cameraPart == null) {
            clear();
            return;
        }
        if (!(cameraPart instanceof TransformablePart transformable)) {
            clear();
            return;
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            clear();
            return;
        }
        Matrix4f base = new Matrix4f()
            .translate(cameraPart.field_3657, cameraPart.field_3656, cameraPart.field_3655)
            .rotateZ(cameraPart.field_3674)
            .rotateY(cameraPart.field_3675)
            .rotateX(cameraPart.field_3654)
            .scale(cameraPart.field_37938, cameraPart.field_37939, cameraPart.field_37940);
        Matrix4f baseInv = new Matrix4f(base).invert();
        // baseInv times explicit gives the animation layered on the base pose; a part with no
        // animation gives identity.
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());

        Vector3f delta = anim.getTranslation(new Vector3f()).mul(CAMERA_POS_SCALE);
        delta.x = -delta.x;

        Quaternionf rot = new Quaternionf();
        anim.getUnnormalizedRotation(rot);
        rot.normalize();

        // The Y and Z Euler angles swap, and all three angles are negated before rebuilding the
        // quaternion, so the stored rotation follows different axis signs than the part's.
        Vector3f euler = rot.getEulerAnglesZYX(new Vector3f());
        euler.x = -euler.x;
        float swap = euler.y;
        euler.y = euler.z;
        euler.z = swap;
        euler.y = -euler.y;
        euler.z = -euler.z;
        euler.mul(CAMERA_ROT_SCALE);

        rot.rotationZYX(euler.z, euler.y, euler.x);

        ROTATION.set(rot);
        OFFSET.set(delta);

        // Active when the squared offset exceeds 1e-4 or w differs from 1 by more than 1e-4.
        active = (delta.lengthSquared() > EPSILON) || (Math.abs(ROTATION.w - 1.0f) > EPSILON);
    }

    public static boolean isActive() {
        return active;
    }

    public static Quaternionf rotation() {
        return new Quaternionf(ROTATION);
    }

    public static Vector3f offset() {
        return new Vector3f(OFFSET);
    }
}
