// Stand-in for Minecraft's living entity (class_1309): an entity with two hands and held stacks, equipment, an item
// being used (hand, stack, ticks left), a hand swing, status effects, movement input and walk animation.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class class_1309 extends class_1297 {
    /**
     * The swing here always lasts six ticks, whereas the game shortens it under Haste and
     * lengthens it under Mining Fatigue.
     */
    private static final int SWING_DURATION = 6;

    public static final class LimbAnimator {
        public float speed, pos;

        public void update(float targetSpeed) {
            speed += (Math.min(targetSpeed, 1.0F) - speed) * 0.4F;
            pos += speed;
        }

        public float method_48566() {
            return speed;
        }

        public float method_48569() {
            return pos;
        }
    }

    public final LimbAnimator field_42108 = new LimbAnimator();
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    public final Set<class_1294> effects = new HashSet<>();
    public class_1799 mainHandStack = class_1799.field_8037;
    public class_1799 offHandStack = class_1799.field_8037;
    public class_1306 mainArm = class_1306.field_6183;
    public class_1268 activeHand = class_1268.field_5808;
    public class_1799 activeItem = class_1799.field_8037;
    public int itemUseTimeLeft;
    public boolean swinging;
    public int swingTicks;
    public class_1268 swingHand = class_1268.field_5808;
    public float swingProgress, prevSwingProgress;
    public float field_6220;
    public float field_6259;
    public float headYaw;
    public float field_6212;
    public float field_6250;
    public boolean climbing, fallFlying;

    protected class_1309(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        prevSwingProgress = swingProgress;
        if (swinging && ++swingTicks >= SWING_DURATION) {
            swingTicks = 0;
            swinging = false;
        }
        swingProgress = swingTicks / (float) SWING_DURATION;
        // When the use time runs out, the game finishes the use (food is eaten, a potion drunk),
        // but here the item is only let go.
        if (method_6115() && --itemUseTimeLeft <= 0 && !(activeItem.method_7909() instanceof class_1764)) {
            stopUsingItem();
        }
        double dx = x - prevX, dz = z - prevZ;
        field_42108.update((float) Math.sqrt(dx * dx + dz * dz) * 4.0F);
    }

    public class_1799 method_6047() {
        return mainHandStack;
    }

    public class_1799 method_6079() {
        return offHandStack;
    }

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? method_6047() : method_6079();
    }

    public void setStackInHand(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            mainHandStack = stack;
        } else {
            offHandStack = stack;
        }
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public class_1306 method_6068() {
        return mainArm;
    }

    public void startUsingItem(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960()) {
            return;
        }
        activeHand = hand;
        activeItem = stack;
        itemUseTimeLeft = stack.method_7935(this);
    }

    public void stopUsingItem() {
        // Only class_1764 gets a release step here, whereas the game tells any item in use that it
        // was stopped.
        if (activeItem.method_7909() instanceof class_1764) {
            class_1764.standinRelease(activeItem, this, itemUseTimeLeft);
        }
        activeItem = class_1799.field_8037;
        itemUseTimeLeft = 0;
    }

    public boolean method_6115() {
        return !activeItem.method_7960();
    }

    public class_1799 method_6030() {
        return activeItem;
    }

    public class_1268 method_6058() {
        return activeHand;
    }

    public int method_6014() {
        return itemUseTimeLeft;
    }

    /**
     * The fromServer flag is ignored, and no swing is sent to other clients as the game's server
     * does.
     */
    public void method_23667(class_1268 hand, boolean fromServer) {
        if (!swinging || swingTicks >= SWING_DURATION / 2 || swingTicks < 0) {
            swingTicks = -1;
            swinging = true;
            swingHand = hand;
        }
    }

    public float method_6055(float tickDelta) {
        float delta = swingProgress - prevSwingProgress;
        if (delta < 0.0F) {
            delta += 1.0F;
        }
        return prevSwingProgress + delta * tickDelta;
    }

    public boolean method_6059(class_1294 effect) {
        return effects.contains(effect);
    }

    public boolean method_6101() {
        return climbing;
    }

    public boolean method_6128() {
        return fallFlying;
    }

    public boolean method_6113() {
        return pose == Pose.SLEEPING;
    }

    public void method_5636(float bodyYaw) {
        field_6220 = bodyYaw;
    }

    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }
}
