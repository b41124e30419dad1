// Stand-in for Minecraft's pose stack (class_4587): a stack of pose entries (JOML model matrix + normal matrix)
// with push/pop, translate, scale and rotate, all real matrix math.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Unlike the game's pose stack, this one has no double-precision translate, no rotation about an
 * origin point, and no way to reset the top entry to identity.
 */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        class_4665 last = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void method_22909() {
        if (stack.size() <= 1) {
            throw new IllegalStateException("pose stack underflow");
        }
        stack.removeLast();
    }

    public class_4665 method_23760() {
        return stack.getLast();
    }

    public void method_46416(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.getLast();
        e.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0f) {
                e.normal.scale(-1.0f);
            }
            return;
        }
        float ix = 1.0f / x, iy = 1.0f / y, iz = 1.0f / z;
        float n = (float) Math.cbrt(Math.abs(ix * iy * iz));
        e.normal.scale(n * ix, n * iy, n * iz);
    }

    public void method_22907(Quaternionf rotation) {
        class_4665 e = stack.getLast();
        e.pose.rotate(rotation);
        e.normal.rotate(rotation);
    }


    public void method_34425(Matrix4f matrix) {
        class_4665 e = stack.getLast();
        e.pose.mul(matrix);
        e.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    // One pose entry: the model matrix and the normal matrix.
    public static final class class_4665 {
        final Matrix4f pose;
        final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f method_23761() {
            return pose;
        }

        public Matrix3f method_23762() {
            return normal;
        }
    }
}
