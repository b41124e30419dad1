// Stand-in for Minecraft's item renderer (class_918): finds an item's baked model, applies the model's transform for
// the display context and draws it; records `item <id> <context> at (x,y,z)` with the pose it drew at, then the values of
// the item's model properties it picked the model by (`pull=0.35 pulling=1.00`).
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;
import org.joml.Matrix4f;

public class class_918 {
    private final Map<class_1792, class_1087> models = new HashMap<>();

    // As the game picks a model override: evaluates the item's registered model properties for the stack and its holder;
    // the model handed out carries their values.
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        class_1087 model = models.computeIfAbsent(stack.method_7909(),
                item -> new class_1087(String.valueOf(class_7923.field_41178.method_10221(item)), new class_809()));
        StringBuilder values = new StringBuilder();
        for (class_2960 id : class_5272.standInIds(stack.method_7909())) {
            float value = class_5272.method_27878(stack, id).call(stack, world instanceof class_638 level ? level : null, entity, seed);
            values.append(String.format(Locale.ROOT, " %s=%.2f", id.method_12832(), value));
        }
        // A new model object comes back on each call whenever the item has model properties; the
        // game hands out one of the item's baked models.
        return values.isEmpty() ? model : new class_1087(model.toString(), model.method_4709(), values.toString());
    }

    public void method_23179(class_1799 stack, class_811 context, boolean leftHand, class_4587 poseStack,
                             class_4597 buffer, int light, int overlay, class_1087 model) {
        if (stack.method_7960()) {
            return;
        }
        poseStack.method_22903();
        model.method_4709().method_3503(context).method_23075(leftHand, poseStack);
        DrawLog.record("item " + model + " " + context + " " + RenderPoseText.at(poseStack.method_23760().method_23761()) + model.properties);
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);
        class_4588 consumer = buffer.getBuffer(class_1921.method_23578(class_1059.field_5275));
        this.method_23182(model, stack, light, overlay, poseStack, consumer);
        poseStack.method_22909();
    }

    // Emits the model's quad (a unit square facing the viewer) into the consumer.
    private void method_23182(class_1087 model, class_1799 stack, int light, int overlay, class_4587 poseStack,
                              class_4588 consumer) {
        class_4587.class_4665 entry = poseStack.method_23760();
        Matrix4f pose = entry.method_23761();
        for (int i = 0; i < 4; i++) {
            float x = i == 1 || i == 2 ? 1.0f : 0.0f, y = i >= 2 ? 1.0f : 0.0f;
            consumer.method_22918(pose, x, y, 0.5f).method_1336(255, 255, 255, 255).method_22913(x, 1.0f - y)
                    .method_22922(overlay).method_60803(light).method_60831(entry, 0.0f, 0.0f, 1.0f);
        }
    }
}
