// Stand-in for Minecraft's raft model (class_7754): the bamboo raft hull with a left and a right paddle;
// setupAnim puts the paddles back to rest before drawing.
package net.minecraft;

public class class_7754 {
    private final class_630 root;
    private final class_630 leftPaddle;
    private final class_630 rightPaddle;

    public class_7754(class_630 root) {
        this.root = root;
        this.leftPaddle = root.method_32086("left_paddle");
        this.rightPaddle = root.method_32086("right_paddle");
    }

    public void method_45711(class_1690 boat, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        leftPaddle.method_41923();
        rightPaddle.method_41923();
    }

    void render(class_4587 poseStack, class_4588 consumer, int light) {
        root.method_22698(poseStack, consumer, light, class_4608.field_21444);
    }
}
