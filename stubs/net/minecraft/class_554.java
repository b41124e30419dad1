// Stand-in for Minecraft's boat model (class_554): a hull with a left and a right paddle; setupAnim puts the
// paddles back to rest before drawing.
package net.minecraft;

/**
 * Bakes and renders a boat made of a hull bottom and two paddles.
 */
public class class_554 {
    private final class_630 root;
    protected class_630 field_27396;
    protected class_630 field_27397;

    public class_554(class_630 root) {
        this.root = root;
        this.field_27396 = root.method_32086("left_paddle");
        this.field_27397 = root.method_32086("right_paddle");
    }

    static class_630 bake(float hullWidth) {
        class_5609 mesh = new class_5609();
        class_5610 root = mesh.method_32111();
        root.method_32117("bottom", class_5606.method_32108().method_32097(-14, -9, -3, 28, 16 * hullWidth, 3), class_5603.method_32090(0, 3, 1));
        root.method_32117("left_paddle", class_5606.method_32108().method_32097(-1, 0, -5, 2, 2, 18), class_5603.method_32090(3, -5, 9));
        root.method_32117("right_paddle", class_5606.method_32108().method_32097(-1, 0, -5, 2, 2, 18), class_5603.method_32090(3, -5, -9));
        return class_5607.method_32110(mesh, 128, 64).method_32109();
    }

    /**
     * Only resets the paddles, unlike Minecraft, which swings them by the boat's paddle phase.
     */
    public void method_22952(class_1690 boat, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        field_27396.method_41923();
        field_27397.method_41923();
    }

    void render(class_4587 poseStack, class_4588 consumer, int light) {
        root.method_22698(poseStack, consumer, light, class_4608.field_21444);
    }
}
