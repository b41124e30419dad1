// Stand-in for Minecraft's player model (class_591): the humanoid model plus sleeves, trouser layers and jacket,
// wide or slim armed.
package net.minecraft;

public class class_591 extends class_572<class_742> {
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3482;
    public final class_630 field_3479;
    public final class_630 field_3483;
    private final boolean field_3480;

    public class_591(class_630 root, boolean slim) {
        super(root);
        this.field_3480 = slim;
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3482 = root.method_32086("left_pants");
        this.field_3479 = root.method_32086("right_pants");
        this.field_3483 = root.method_32086("jacket");
    }

    static class_5607 layer(boolean slim) {
        class_5609 mesh = new class_5609();
        class_5610 root = humanoidMesh(mesh, slim);
        float armWidth = slim ? 3.0f : 4.0f, armY = slim ? 2.5f : 2.0f;
        // Unlike the game, which inflates sleeve, trouser and jacket boxes by 0.25 pixel to sit
        // outside the limbs and body, these boxes keep the bare limb sizes.
        root.method_32117("left_sleeve", class_5606.method_32108().method_32097(-1, -2, -2, armWidth, 12, 4),
                class_5603.method_32090(5, armY, 0));
        root.method_32117("right_sleeve", class_5606.method_32108().method_32097(1 - armWidth, -2, -2, armWidth, 12, 4),
                class_5603.method_32090(-5, armY, 0));
        root.method_32117("left_pants", class_5606.method_32108().method_32097(-2, 0, -2, 4, 12, 4), class_5603.method_32090(1.9f, 12, 0));
        root.method_32117("right_pants", class_5606.method_32108().method_32097(-2, 0, -2, 4, 12, 4), class_5603.method_32090(-1.9f, 12, 0));
        root.method_32117("jacket", class_5606.method_32108().method_32097(-4, 0, -2, 8, 12, 4), class_5603.field_27701);
        return class_5607.method_32110(mesh, 64, 64);
    }
}
