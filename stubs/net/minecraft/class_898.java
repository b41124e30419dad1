// Stand-in for Minecraft's entity render dispatcher (class_898): picks the renderer for an entity (players by skin
// model, fishing hooks, minecarts, boats; others get the plain entity renderer) and draws it at an offset.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.joml.Quaternionf;

public class class_898 {
    public class_4184 field_4686;
    public class_315 field_4692;
    private final Map<Class<?>, class_897<?>> renderers = new HashMap<>();
    private final class_1007 wideRenderer;
    private final class_1007 slimRenderer;
    private final class_897<class_1297> plainRenderer = new class_897<>(this);

    public class_898(class_315 options, class_5599 models, class_776 blockRenderer) {
        this.field_4692 = options;
        this.wideRenderer = new class_1007(this, models, false);
        this.slimRenderer = new class_1007(this, models, true);
        renderers.put(class_1536.class, new class_906(this));
        renderers.put(class_1688.class, new class_925<>(this, blockRenderer));
        renderers.put(class_1690.class, new class_897<class_1690>(this) {
            private final class_554 boat = new class_554(class_554.bake(1.0f));
            private final class_7754 raft = new class_7754(class_554.bake(1.25f));

            @Override
            public void method_3936(class_1690 entity, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
                super.method_3936(entity, yaw, partialTicks, poseStack, buffer, light);
                poseStack.method_22903();
                poseStack.method_46416(0.0f, 0.375f, 0.0f);
                poseStack.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0f - yaw)));
                // Unlike the game, there is no damage wobble, and no further 90-degree turn about
                // Y after this flip.
                poseStack.method_22905(-1.0f, -1.0f, 1.0f);
                boolean bamboo = entity.variant != null && "bamboo".equals(entity.variant.name);
                class_2960 texture = class_2960.method_60655("minecraft", "textures/entity/boat/" + (entity.variant == null ? "oak" : entity.variant.name) + ".png");
                class_4588 consumer = buffer.getBuffer(class_1921.method_23578(texture));
                if (bamboo) {
                    raft.method_45711(entity, partialTicks, 0.0f, -0.1f, 0.0f, 0.0f);
                    raft.render(poseStack, consumer, light);
                } else {
                    boat.method_22952(entity, partialTicks, 0.0f, -0.1f, 0.0f, 0.0f);
                    boat.render(poseStack, consumer, light);
                }
                poseStack.method_22909();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742 player) {
            class_8685 skin = player.method_52814();
            return (class_897<? super T>) (skin != null && skin.comp_1629() == class_8685.class_7920.SLIM ? slimRenderer : wideRenderer);
        }
        // Unlike the game, which looks renderers up by entity type and gives null for an
        // unregistered one, this walks the entity's class chain and falls back to the plain
        // renderer.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            class_897<?> renderer = renderers.get(type);
            if (renderer != null) {
                return (class_897<? super T>) renderer;
            }
        }
        return plainRenderer;
    }

    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float partialTicks,
                                                  class_4587 poseStack, class_4597 buffer, int light) {
        poseStack.method_22903();
        poseStack.method_46416((float) x, (float) y, (float) z);
        method_3953(entity).method_3936(entity, yaw, partialTicks, poseStack, buffer, light);
        poseStack.method_22909();
    }
}
