// Stand-in for Minecraft's model part (class_630): a pivot (x/y/z in pixels), rotation (x/y/z radians), scale,
// visibility, cubes and named children; renders by applying its transform to a pose stack and recording itself.
package net.minecraft;

import java.util.List;
import java.util.Map;
import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1.0f;
    public float field_37939 = 1.0f;
    public float field_37940 = 1.0f;
    public boolean field_3665 = true;
    public boolean field_38456;
    private final List<class_628> field_3663;
    private final Map<String, class_630> field_3661;
    private class_5603 initialPose = class_5603.field_27701;
    private String name = "root";

    public class_630(List<class_628> cubes, Map<String, class_630> children) {
        this.field_3663 = cubes;
        this.field_3661 = children;
        children.forEach((childName, child) -> child.name = childName);
    }

    public class_630 method_32086(String childName) {
        class_630 child = field_3661.get(childName);
        if (child == null) {
            throw new java.util.NoSuchElementException("Can't find part " + childName);
        }
        return child;
    }

    void setInitialPose(class_5603 pose) {
        this.initialPose = pose;
        method_41923();
    }

    public void method_41923() {
        class_5603 p = initialPose;
        field_3657 = p.x;
        field_3656 = p.y;
        field_3655 = p.z;
        field_3654 = p.xRot;
        field_3675 = p.yRot;
        field_3674 = p.zRot;
        field_37938 = 1.0f;
        field_37939 = 1.0f;
        field_37940 = 1.0f;
    }

    // Stand-in only: takes the other part's pose (pivot and rotation), as the armor layer does.
    void copyPose(class_630 other) {
        field_3657 = other.field_3657;
        field_3656 = other.field_3656;
        field_3655 = other.field_3655;
        field_3654 = other.field_3654;
        field_3675 = other.field_3675;
        field_3674 = other.field_3674;
    }

    public void method_22703(class_4587 poseStack) {
        poseStack.method_46416(field_3657 / 16.0f, field_3656 / 16.0f, field_3655 / 16.0f);
        if (field_3654 != 0.0f || field_3675 != 0.0f || field_3674 != 0.0f) {
            poseStack.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0f || field_37939 != 1.0f || field_37940 != 1.0f) {
            poseStack.method_22905(field_37938, field_37939, field_37940);
        }
    }

    public void method_22698(class_4587 poseStack, class_4588 consumer, int light, int overlay) {
        method_22699(poseStack, consumer, light, overlay, -1);
    }

    public void method_22699(class_4587 poseStack, class_4588 consumer, int light, int overlay, int color) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) {
            return;
        }
        poseStack.method_22903();
        method_22703(poseStack);
        if (!field_38456 && !field_3663.isEmpty()) {
            class_4587.class_4665 entry = poseStack.method_23760();
            for (class_628 cube : field_3663) {
                cube.emit(entry, consumer, light, overlay, color);
            }
            // Unlike the game, each part that draws cubes also records its name and pose to the
            // draw log.
            DrawLog.record("part " + name + " " + RenderPoseText.at(entry.method_23761()));
        }
        for (class_630 child : field_3661.values()) {
            child.method_22699(poseStack, consumer, light, overlay, color);
        }
        poseStack.method_22909();
    }

    // One box of a model part, in pixels relative to the part's pivot, with its texture offset.
    public static final class class_628 {
        final int u, v;
        final float minX, minY, minZ, maxX, maxY, maxZ;

        public class_628(int u, int v, float x, float y, float z, float width, float height, float depth) {
            this.u = u;
            this.v = v;
            this.minX = x;
            this.minY = y;
            this.minZ = z;
            this.maxX = x + width;
            this.maxY = y + height;
            this.maxZ = z + depth;
        }

        /**
         * Unlike the game, which emits four vertices per face with that face's normal and texture
         * coordinates scaled by the texture size, this emits the box's eight corners once each,
         * all with the normal (0, 1, 0) and the raw texture offset as coordinates.
         */
        void emit(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, int color) {
            Matrix4f pose = entry.method_23761();
            for (int i = 0; i < 8; i++) {
                float x = (i & 1) == 0 ? minX : maxX, y = (i & 2) == 0 ? minY : maxY, z = (i & 4) == 0 ? minZ : maxZ;
                consumer.method_22918(pose, x / 16.0f, y / 16.0f, z / 16.0f)
                        .method_1336(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24)
                        .method_22913(u, v)
                        .method_22922(overlay)
                        .method_60803(light)
                        .method_60831(entry, 0.0f, 1.0f, 0.0f);
            }
        }
    }
}
