// Stand-in host support (not a Minecraft class): formats a pose matrix's translation (or a point) for the draw log lines
// written by the rendering stand-ins (model parts, item renderer, entity renderers).
package net.minecraft.standin;

import java.util.Locale;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderPoseText {
    private RenderPoseText() {
    }

    public static String at(Matrix4f pose) {
        return String.format(Locale.ROOT, "at (%.3f, %.3f, %.3f)", pose.m30(), pose.m31(), pose.m32());
    }

    public static String at(Vector3f point) {
        return String.format(Locale.ROOT, "at (%.3f, %.3f, %.3f)", point.x, point.y, point.z);
    }
}
