// Stand-in for Minecraft's player (class_1657): a living entity with an inventory (its hands are the selected hotbar
// slot and the off-hand slot), abilities (creative, flying), item cooldowns, an attack cooldown, view bobbing and a fishing hook.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public abstract class class_1657 extends class_1309 {
    public static final class ItemCooldowns {
        public final Map<class_1792, Integer> ticksLeft = new HashMap<>();

        public boolean method_7904(class_1792 item) {
            return ticksLeft.getOrDefault(item, 0) > 0;
        }

        void tick() {
            ticksLeft.replaceAll((item, t) -> t - 1);
            ticksLeft.values().removeIf(t -> t <= 0);
        }
    }

    public static final class Abilities {
        public boolean field_7477;
        public boolean field_7479;
    }

    private final class_1661 inventory = new class_1661();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public float field_7505;
    public float field_7483;
    public class_1536 field_7513;
    public int ticksSinceAttack = 100;
    /**
     * Full charge always takes five ticks here, whereas the game derives it from the attack speed
     * attribute.
     */
    public float attackCooldownTicks = 5.0F;
    public boolean spectator;

    protected class_1657(class_1937 level) {
        super(class_1299.PLAYER, level);
        this.eyeHeight = 1.62F;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        ticksSinceAttack++;
        cooldowns.tick();
        field_7505 = field_7483;
        double dx = x - prevX, dz = z - prevZ;
        float target = onGround ? (float) Math.min(0.1, Math.sqrt(dx * dx + dz * dz)) : 0.0F;
        field_7483 += (target - field_7483) * 0.4F;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public Abilities method_31549() {
        return abilities;
    }

    public ItemCooldowns method_7357() {
        return cooldowns;
    }

    @Override
    public class_1799 method_6047() {
        return inventory.selectedStack();
    }

    @Override
    public class_1799 method_6079() {
        return inventory.offHand;
    }

    @Override
    public void setStackInHand(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            inventory.main[inventory.field_7545] = stack;
        } else {
            inventory.offHand = stack;
        }
    }

    public float method_7261(float tickDelta) {
        return Math.max(0.0F, Math.min(1.0F, (ticksSinceAttack + tickDelta) / attackCooldownTicks));
    }

    public boolean method_7325() {
        return spectator;
    }

    public boolean method_31550() {
        return method_6115() && method_6030().method_7909() instanceof class_5538;
    }

    public class_1799 method_18808(class_1799 weapon) {
        if (weapon.method_7960()) {
            return class_1799.field_8037;
        }
        if (method_6079().method_31574(class_1802.field_8107)) {
            return method_6079();
        }
        if (method_6047().method_31574(class_1802.field_8107)) {
            return method_6047();
        }
        for (class_1799 stack : inventory.main) {
            if (stack.method_31574(class_1802.field_8107)) {
                return stack;
            }
        }
        // Here creative mode gets an empty stack when nothing is found, whereas the game hands
        // back a default arrow stack.
        return class_1799.field_8037;
    }
}
