/*
 * Builds a part's local transform: a copy of its explicit transform when one is set, otherwise a
 * matrix composed from its translation, rotation and scale fields; a null part gives null.
 */
package punchy.client.modelparts.util;

import net.minecraft.class_630;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;

public final class ModelPartMath {
    private ModelPartMath() {
    }

    public static Matrix4f getLocalMatrix(class_630 part) {
        if (part == null) {
            return null;
        }
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        // With this composition order a transformed point is scaled first, then rotated about X, Y
        // and Z, then translated.
        return new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
    }
}
