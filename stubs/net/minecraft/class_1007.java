// Stand-in for Minecraft's player renderer (class_1007): a living renderer with the (wide or slim) player model,
// the player's skin texture and an armor layer; also draws a single arm for the first-person view.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591> {
    public class_1007(class_898 dispatcher, class_5599 models, boolean slim) {
        super(dispatcher, new class_591(models.method_32072(slim ? class_5602.field_27581 : class_5602.field_27577), slim));
        field_4738.add(new class_970<class_742, class_591, class_572<class_742>>(
                new class_572<>(class_572.armorMesh()),
                new class_572<>(class_572.armorMesh()),
                new class_1059(class_4722.ARMOR_TRIMS_SHEET)));
    }

    @Override
    protected class_2960 texture(class_742 player) {
        class_8685 skin = player.method_52814();
        return skin != null && skin.comp_1626() != null ? skin.comp_1626() : class_1068.method_4649();
    }

    @Override
    public void method_3936(class_742 player, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
        method_4215(player, yaw, partialTicks, poseStack, buffer, light);
    }

    public void method_4215(class_742 player, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
        super.method_3936(player, yaw, partialTicks, poseStack, buffer, light);
    }

    // First-person arm: the arm and its sleeve at rest pose, drawn with the skin.
    void renderHand(class_4587 poseStack, class_4597 buffer, int light, class_742 player, class_1306 arm) {
        class_591 model = method_4038();
        class_630 armPart = arm == class_1306.field_6182 ? model.field_27433 : model.field_3401;
        class_630 sleeve = arm == class_1306.field_6182 ? model.field_3484 : model.field_3486;
        armPart.method_41923();
        sleeve.method_41923();
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture(player)));
        armPart.method_22698(poseStack, consumer, light, class_4608.field_21444);
        sleeve.method_22698(poseStack, consumer, light, class_4608.field_21444);
    }
}
