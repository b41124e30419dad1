// Stand-in for Minecraft's texture atlas sprite (class_1058): a named region (u0..u1, v0..v1) of an atlas.
package net.minecraft;

import org.joml.Matrix4f;

public class class_1058 {
    private final class_2960 atlas;
    private final class_2960 id;
    private final float u0, u1, v0, v1;

    public class_1058(class_2960 atlas, class_2960 id, float u0, float u1, float v0, float v1) {
        this.atlas = atlas;
        this.id = id;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public float method_4594() {
        return u0;
    }

    public float method_4577() {
        return u1;
    }

    public float method_4593() {
        return v0;
    }

    public float method_4575() {
        return v1;
    }

    // Wraps a consumer so that uv coordinates given in 0..1 land inside this sprite's region.
    public class_4588 method_24108(class_4588 consumer) {
        class_1058 s = this;
        return new class_4588() {
            public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
                consumer.method_22918(pose, x, y, z);
                return this;
            }

            public class_4588 method_1336(int r, int g, int b, int a) {
                consumer.method_1336(r, g, b, a);
                return this;
            }

            public class_4588 method_22913(float u, float v) {
                consumer.method_22913(s.u0 + (s.u1 - s.u0) * u, s.v0 + (s.v1 - s.v0) * v);
                return this;
            }

            public class_4588 method_22922(int overlay) {
                consumer.method_22922(overlay);
                return this;
            }

            public class_4588 method_60803(int light) {
                consumer.method_60803(light);
                return this;
            }

            public class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
                consumer.method_60831(pose, x, y, z);
                return this;
            }
        };
    }

    /**
     * Gives only the sprite and atlas ids, unlike Minecraft's sprite, whose text lists its
     * contents and uv bounds.
     */
    @Override
    public String toString() {
        return "sprite " + id + " in " + atlas;
    }
}
