// Stand-in for Minecraft's living entity renderer (class_922): turns the pose to the entity's yaw, draws its model
// with the entity's texture, then its render layers (armor).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Quaternionf;

/**
 * Among its layers, this draws only armor layers and skips every other kind, always with the
 * default overlay, whereas the game draws every feature layer and tints a hurt entity red.
 */
public abstract class class_922<T extends class_1309, M extends class_572<T>> extends class_897<T> implements class_3883<T, M> {
    protected M field_4737;
    protected final List<Object> field_4738 = new ArrayList<>();

    protected class_922(class_898 dispatcher, M model) {
        super(dispatcher);
        this.field_4737 = model;
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    protected abstract class_2960 texture(T entity);

    @Override
    public void method_3936(T entity, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
        poseStack.method_22903();
        poseStack.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0f - yaw)));
        poseStack.method_22905(-1.0f, -1.0f, 1.0f);
        poseStack.method_46416(0.0f, -1.501f, 0.0f);
        super.method_3936(entity, yaw, partialTicks, poseStack, buffer, light);
        field_4737.renderRoot(poseStack, buffer.getBuffer(class_1921.method_23580(texture(entity))), light, class_4608.field_21444);
        for (Object layer : field_4738) {
            if (layer instanceof class_970<?, ?, ?> armor) {
                armor.render(poseStack, buffer, light, entity, field_4737);
            }
        }
        poseStack.method_22909();
    }
}
