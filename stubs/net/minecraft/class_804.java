// Stand-in for Minecraft's item transform (class_804): rotation (degrees), translation and scale of an item
// model for one display context; applies itself to a pose stack (mirrored for the left hand).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_804 {
    public static final class_804 field_4284 = new class_804(new Vector3f(), new Vector3f(), new Vector3f(1.0f, 1.0f, 1.0f));

    public final Vector3f field_4287;
    public final Vector3f field_4286;
    public final Vector3f field_4285;

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.field_4287 = new Vector3f(rotation);
        this.field_4286 = new Vector3f(translation);
        this.field_4285 = new Vector3f(scale);
    }

    public void method_23075(boolean leftHand, class_4587 poseStack) {
        if (this == field_4284) {
            return;
        }
        float side = leftHand ? -1.0f : 1.0f;
        poseStack.method_46416(side * field_4286.x, field_4286.y, field_4286.z);
        float rx = (float) Math.toRadians(field_4287.x);
        float ry = (float) Math.toRadians(field_4287.y) * side;
        float rz = (float) Math.toRadians(field_4287.z) * side;
        poseStack.method_22907(new Quaternionf().rotationXYZ(rx, ry, rz));
        poseStack.method_22905(field_4285.x, field_4285.y, field_4285.z);
    }
}
