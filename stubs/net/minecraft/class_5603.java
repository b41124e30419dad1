// Stand-in for Minecraft's part pose (class_5603): a model part's pivot offset (pixels) and rotation (radians).
package net.minecraft;

/**
 * Part pose holding a pivot offset and rotation, both set once at creation.
 */
public final class class_5603 {
    public static final class_5603 field_27701 = new class_5603(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);

    final float x;
    final float y;
    final float z;
    final float xRot;
    final float yRot;
    final float zRot;

    private class_5603(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public static class_5603 method_32090(float x, float y, float z) {
        return new class_5603(x, y, z, 0.0f, 0.0f, 0.0f);
    }

    public static class_5603 method_32091(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new class_5603(x, y, z, xRot, yRot, zRot);
    }
}
