/*
 * Adds a tilt driven by vertical velocity to the raft model's paddle parts after its animation
 * setup runs. This happens only when first-person boat animations are enabled and the boat reports
 * through BoatLidState that it is held in hand. Each paddle part is found once per model instance
 * and kept in one of two identity-keyed caches. The lookup first scans part-typed fields whose
 * lowercase name contains both "paddle" and the side. If that fails, it locates a root part and
 * searches its child tree depth first against a fixed list of names. A side that is never found is
 * not cached, so its lookup repeats on every call.
 */
package punchy.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1690;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_7754;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatLidState;
import punchy.config.PunchyConfig;

/**
 * Applies a paddle animation to the first-person raft model.
 *
 * <p>At the TAIL of the model's animation setup this mixin finds the paddle
 * parts (by field introspection or by name in the part tree) and rotates them
 * around the X axis based on the boat's vertical velocity.
 *
 * <p>If paddle parts are not found the mixin is a no-op.
 */
@Mixin(class_7754.class)
public class RaftModelMixin {

    /**
     * Keyed by the model object's identity rather than equals. It only ever holds parts that were
     * actually found, so no stored value is null.
     */
    @Unique
    private static final Map<Object, class_630> LEFT_PADDLE_CACHE = new IdentityHashMap<>();

    @Unique
    private static final Map<Object, class_630> RIGHT_PADDLE_CACHE = new IdentityHashMap<>();

    /**
     * The tree search tries these names in this order. Each is lowercase because child keys are
     * lowercased before the substring test.
     */
    @Unique
    private static final String[] LEFT_PADDLE_NAMES = new String[] {
            "left_paddle", "paddle_left", "leftpaddle", "paddleleft"
    };

    @Unique
    private static final String[] RIGHT_PADDLE_NAMES = new String[] {
            "right_paddle", "paddle_right", "rightpaddle", "paddleright"
    };

    @Inject(method = "method_45711(Lnet/minecraft/class_1690;FFFFF)V", at = @At("TAIL"))
    private void punchy$applyPaddlePhysics(class_1690 boat, float limbSwing, float limbSwingAmount,
                                            float ageInTicks, float netHeadYaw, float headPitch,
                                            CallbackInfo ci) {
        if (PunchyConfig.disableBoatFirstPersonAnimations()) {
            return;
        }

        if (!(boat instanceof BoatLidState boatLidState) || !boatLidState.punchy$isInHand()) {
            return;
        }

        // Derive the paddle offset from vertical velocity (vy): only a
        // downward motion produces a positive offset; otherwise it stays 0.
        double vy = boatLidState.punchy$getVy();
        // Any upward motion, or a fall slower than 0.01, gives 0. For example, vy = -0.4 gives 0.4
        // × 1.275 = 0.51.
        float fall = vy < -0.01 ? (float) (-vy) * 1.275f : 0f;

        // Always 0 here, so the sum below equals fall.
        float drift = 0f;

        // A fall of vy = -2.0 gives 2.55, which is clamped to 1.275. Since fall is never negative,
        // the lower bound is never reached.
        float offset = class_3532.method_15363(fall + drift, -1.275f, 1.275f);

        // Rotate both paddle parts around the X axis by the offset.
        class_630 leftPaddle = resolvePaddle(this, true);
        class_630 rightPaddle = resolvePaddle(this, false);
        if (leftPaddle != null) {
            // The offset is added rather than assigned, so it stacks on the rotation left by the
            // animation setup that this runs after.
            leftPaddle.field_3654 += offset;
        }
        if (rightPaddle != null) {
            rightPaddle.field_3654 += offset;
        }
    }

    @Unique
    private static class_630 resolvePaddle(Object model, boolean left) {
        if (model == null) {
            return null;
        }

        // The side picks both the cache and, later, the name list.
        Map<Object, class_630> cache = left ? LEFT_PADDLE_CACHE : RIGHT_PADDLE_CACHE;
        class_630 cached = cache.get(model);
        if (cached != null) {
            return cached;
        }

        // Pass 1: field introspection
        String key = left ? "left" : "right";
        // Walks from the runtime class up through its superclasses, stopping before Object, so
        // fields declared on parent model classes are searched too.
        for (Class<?> cursor = model.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (!class_630.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                // Both substrings must appear, in any position, so a field named rightPaddle
                // matches the right side.
                if (!fieldName.contains("paddle") || !fieldName.contains(key)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    class_630 part = (class_630) field.get(model);
                    // A null field value is skipped and the scan continues, so null is never
                    // cached.
                    if (part != null) {
                        cache.put(model, part);
                        return part;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        // Pass 2: tree traversal from root part
        class_630 root = findRootPart(model);
        if (root == null) {
            return null;
        }

        String[] names = left ? LEFT_PADDLE_NAMES : RIGHT_PADDLE_NAMES;
        for (String name : names) {
            class_630 part = findChildRecursive(root, name);
            if (part != null) {
                cache.put(model, part);
                return part;
            }
        }

        return null;
    }

    @Unique
    private static class_630 findRootPart(Object model) {
        // For each class from the most derived upward, a declared no-argument root method that
        // returns a part wins. Failing that, the value of the first part-typed field is returned,
        // even when that value is null.
        for (Class<?> cursor = model.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            try {
                // getDeclaredMethod throws when the class declares no root method. The catch turns
                // that, and any invocation failure, into a fall-through to the field scan.
                Method getter = cursor.getDeclaredMethod("root");
                if (class_630.class.isAssignableFrom(getter.getReturnType())) {
                    getter.setAccessible(true);
                    return (class_630) getter.invoke(model);
                }
            } catch (Throwable ignored) {
            }
            for (Field field : cursor.getDeclaredFields()) {
                if (!class_630.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return (class_630) field.get(model);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    @Unique
    private static class_630 findChildRecursive(class_630 root, String name) {
        if (root == null || name == null) {
            return null;
        }

        try {
            // Any throwable from this direct lookup counts as not found, so the search falls back
            // to the reflected child map.
            class_630 direct = root.method_32086(name);
            if (direct != null) {
                return direct;
            }
        } catch (Throwable ignored) {
        }

        Map<String, class_630> children = getChildren(root);
        if (children == null || children.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, class_630> entry : children.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            // Uses a substring match on the lowercased key, so a key such as Left_Paddle matches
            // left_paddle. The first match in the map's iteration order wins.
            if (key.toLowerCase(Locale.ROOT).contains(name)) {
                return entry.getValue();
            }
        }

        // Recursion happens only after no direct child matches. It goes depth first into each
        // child in iteration order.
        for (class_630 child : children.values()) {
            class_630 found = findChildRecursive(child, name);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    @Unique
    private static Map<String, class_630> getChildren(class_630 part) {
        // Returns the first non-null Map-typed field found from the most derived class upward. Its
        // entries are cast unchecked to name-to-part pairs.
        for (Class<?> cursor = part.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(part);
                    if (value instanceof Map<?, ?> map) {
                        return (Map<String, class_630>) map;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }
}
