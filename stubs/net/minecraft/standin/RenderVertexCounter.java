// Stand-in host support (not a Minecraft class): the concrete vertex consumer (class_4588) that the stand-in buffer
// source hands out per render type; it draws nothing and counts the vertices it was given, keeping the last position.
package net.minecraft.standin;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderVertexCounter implements class_4588 {
    public final class_1921 renderType;
    public int vertices;
    public final Vector3f lastVertex = new Vector3f();

    public RenderVertexCounter(class_1921 renderType) {
        this.renderType = renderType;
    }

    @Override
    public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
        pose.transformPosition(x, y, z, lastVertex);
        vertices++;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_22922(int overlay) {
        return this;
    }

    @Override
    public class_4588 method_60803(int light) {
        return this;
    }

    @Override
    public class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        return this;
    }
}
