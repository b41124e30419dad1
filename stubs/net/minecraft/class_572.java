// Stand-in for Minecraft's humanoid (biped) model (class_572): head, hat, body, arms and legs taken from a baked
// root part; renders the whole tree and moves a pose stack to a hand.
package net.minecraft;

public class class_572<T extends class_1309> {
    final class_630 root;
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        this.root = root;
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    // The humanoid parts with the proportions of a player, arms 4 (or 3 when slim) pixels wide.
    static class_5610 humanoidMesh(class_5609 mesh, boolean slim) {
        class_5610 root = mesh.method_32111();
        float armWidth = slim ? 3.0f : 4.0f, armY = slim ? 2.5f : 2.0f;
        root.method_32117("head", class_5606.method_32108().method_32097(-4, -8, -4, 8, 8, 8), class_5603.field_27701);
        root.method_32117("hat", class_5606.method_32108().method_32097(-4, -8, -4, 8, 8, 8), class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108().method_32097(-4, 0, -2, 8, 12, 4), class_5603.field_27701);
        root.method_32117("right_arm", class_5606.method_32108().method_32097(1 - armWidth, -2, -2, armWidth, 12, 4),
                class_5603.method_32090(-5, armY, 0));
        root.method_32117("left_arm", class_5606.method_32108().method_32097(-1, -2, -2, armWidth, 12, 4),
                class_5603.method_32090(5, armY, 0));
        root.method_32117("right_leg", class_5606.method_32108().method_32097(-2, 0, -2, 4, 12, 4), class_5603.method_32090(-1.9f, 12, 0));
        root.method_32117("left_leg", class_5606.method_32108().method_32097(-2, 0, -2, 4, 12, 4), class_5603.method_32090(1.9f, 12, 0));
        return root;
    }

    // The armor models' part tree: the humanoid parts alone, on a 64x32 texture.
    static class_630 armorMesh() {
        class_5609 mesh = new class_5609();
        humanoidMesh(mesh, false);
        return class_5607.method_32110(mesh, 64, 32).method_32109();
    }

    // As the game's armor layer does before drawing: the other model takes this model's part poses.
    void copyPoseTo(class_572<?> other) {
        other.field_3398.copyPose(field_3398);
        other.field_3394.copyPose(field_3394);
        other.field_3391.copyPose(field_3391);
        other.field_3401.copyPose(field_3401);
        other.field_27433.copyPose(field_27433);
        other.field_3392.copyPose(field_3392);
        other.field_3397.copyPose(field_3397);
    }

    public void method_2803(class_1306 arm, class_4587 poseStack) {
        (arm == class_1306.field_6182 ? field_27433 : field_3401).method_22703(poseStack);
    }

    void renderRoot(class_4587 poseStack, class_4588 consumer, int light, int overlay) {
        root.method_22698(poseStack, consumer, light, overlay);
    }
}
