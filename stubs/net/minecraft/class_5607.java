// Stand-in for Minecraft's layer definition (class_5607): a mesh with its texture size, baked into a model part tree.
package net.minecraft;

public class class_5607 {
    private final class_5609 mesh;
    private final int textureWidth;
    private final int textureHeight;

    private class_5607(class_5609 mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static class_5607 method_32110(class_5609 mesh, int textureWidth, int textureHeight) {
        return new class_5607(mesh, textureWidth, textureHeight);
    }

    public class_630 method_32109() {
        return mesh.method_32111().bake(textureWidth, textureHeight);
    }
}
