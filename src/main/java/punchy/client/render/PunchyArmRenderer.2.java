package punchy.client.render;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1087;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_804;
import net.minecraft.class_809;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import punchy.compat.EmfFirstPersonHandCompat;

/**
 * Holds the caches and lookups for item and arm transforms used when drawing
 * the player's hand in first person.
 */
public class PunchyArmRenderer {
    private static final EnumMap<class_1306, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(class_1306.class);

    // Last item transform recorded on this thread; read once and cleared.
    private static final ThreadLocal<class_804> LAST_RENDERED_ITEM_TRANSFORM = new ThreadLocal<>();

    // Last item pose recorded on this thread; read once and cleared.
    private static final ThreadLocal<Matrix4f> LAST_RENDERED_ITEM_POSE = new ThreadLocal<>();

    // Idle baseline transforms per item and display context.
    private static final Map<class_1792, EnumMap<class_811, class_804>> IDLE_USE_TRANSFORM_CACHE = new HashMap<>();

    public static class_804 consumeLastRenderedItemTransform() {
        class_804 transform = LAST_RENDERED_ITEM_TRANSFORM.get();
        LAST_RENDERED_ITEM_TRANSFORM.remove();
        return transform == null ? null : cloneTransform(transform);
    }

    public static void setLastRenderedItemPose(Matrix4f pose) {
        if (pose == null) {
            LAST_RENDERED_ITEM_POSE.remove();
            return;
        }
        LAST_RENDERED_ITEM_POSE.set(new Matrix4f(pose));
    }

    public static Matrix4f consumeLastRenderedItemPose() {
        Matrix4f pose = LAST_RENDERED_ITEM_POSE.get();
        LAST_RENDERED_ITEM_POSE.remove();
        return pose == null ? null : new Matrix4f(pose);
    }

    public static void cacheIdleUseTransform(class_1799 stack, class_811 context, class_804 transform) {
        if (stack == null || stack.method_7960() || context == null || transform == null) {
            return;
        }
        class_1792 item = stack.method_7909();
        if (item == null) {
            return;
        }
        EnumMap<class_811, class_804> perContext = IDLE_USE_TRANSFORM_CACHE.computeIfAbsent(
                item,
                key -> new EnumMap<>(class_811.class)
        );
        perContext.put(context, cloneTransform(transform));
    }

    public static class_804 getCachedIdleTransform(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }
        class_1792 item = stack.method_7909();
        if (item == null) {
            return null;
        }
        EnumMap<class_811, class_804> perContext = IDLE_USE_TRANSFORM_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        class_804 cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    public static class_804 resolveBaselineUseTransform(class_1799 stack, class_811 context, class_1309 entity) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }

        class_804 resourcePackTransform = ResourcePackItemTransformResolver.resolve(stack, context);
        if (resourcePackTransform != null) {
            return cloneTransform(resourcePackTransform);
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return null;
        }

        class_1087 model = mc.method_1480().method_4019(
                stack,
                entity != null ? entity.method_37908() : null,
                entity,
                0
        );
        if (model == null) {
            return null;
        }

        class_809 transforms = model.method_4709();
        if (transforms == null) {
            return null;
        }

        class_804 baseline = transforms.method_3503(context);
        return cloneTransform(baseline);
    }

    public static Matrix4f getCachedArmWorld(class_746 player, class_1306 arm) {
        if (player == null || arm == null || player.method_37908() == null) {
            return null;
        }
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        return cached == null ? null : new Matrix4f(cached);
    }

    public static void renderFirstPerson(class_759 handRenderer, class_746 player, float partialTicks,
                                         class_4587 poseStack, class_4597 buffer, int combinedLight) {
        try (EmfFirstPersonHandCompat.Scope ignored = EmfFirstPersonHandCompat.enter(player)) {
            renderFirstPersonInternal(handRenderer, player, partialTicks, poseStack, buffer, combinedLight);
        }
    }
}
