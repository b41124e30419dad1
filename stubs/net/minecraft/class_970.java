// Stand-in for Minecraft's humanoid armor layer (class_970): draws the armor worn in each slot with its armor model
// (the inner one for leggings, the outer one otherwise), posed like the wearer's model and showing only the parts the slot
// covers, with the armor material's texture layers; holds the inner and outer armor models and the armor trim atlas.
package net.minecraft;

import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;

public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> {
    private final A field_4830;
    private final A field_4831;
    private final class_1059 field_42074;

    public class_970(A inner, A outer, class_1059 trimAtlas) {
        this.field_4830 = inner;
        this.field_4831 = outer;
        this.field_42074 = trimAtlas;
    }

    void render(class_4587 poseStack, class_4597 buffer, int light, class_1309 entity, class_572<?> wearer) {
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = entity.method_6118(slot);
            if (stack.method_7909() instanceof class_1738 armor && armor.method_7685() == slot) {
                boolean inner = slot == class_1304.LEGS;
                A model = inner ? field_4830 : field_4831;
                wearer.copyPoseTo(model);
                model.field_3398.field_3665 = model.field_3394.field_3665 = slot == class_1304.HEAD;
                model.field_3391.field_3665 = slot == class_1304.field_6174 || inner;
                model.field_3401.field_3665 = model.field_27433.field_3665 = slot == class_1304.field_6174;
                model.field_3392.field_3665 = model.field_3397.field_3665 = inner || slot == class_1304.FEET;
                DrawLog.record("armor " + class_7923.field_41178.method_10221(armor) + " " + slot + " "
                        + RenderPoseText.at(poseStack.method_23760().method_23761()));
                for (class_1741.class_9196 layer : armor.method_7686().comp_349().comp_2302()) {
                    model.renderRoot(poseStack, buffer.getBuffer(class_1921.method_25448(layer.method_56693(inner))), light,
                            class_4608.field_21444);
                }
            }
        }
    }
}
