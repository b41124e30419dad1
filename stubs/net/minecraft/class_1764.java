// Stand-in for Minecraft's crossbow item (class_1764): charged over a charge time (shorter with quick charge);
// a stack is charged while its charged-projectiles component holds projectiles. Its use lasts until let go.
package net.minecraft;

import java.util.List;

public class class_1764 extends class_1792 {
    public class_1764() {
        super(class_1839.field_8947, 0);
    }

    public static boolean method_7781(class_1799 stack) {
        List<class_1799> loaded = stack.method_57824(class_9334.CHARGED_PROJECTILES);
        return loaded != null && !loaded.isEmpty();
    }

    public static int method_7775(class_1799 stack, class_1309 user) {
        class_5321<class_1887> quickCharge = class_5321.method_29179(class_7924.field_41265, class_2960.method_60655("minecraft", "quick_charge"));
        int level = class_1890.method_8225(class_7923.ENCHANTMENTS.method_46747(quickCharge), stack);
        return Math.max(0, 25 - 5 * level);
    }

    @Override
    public int useTicks(class_1799 stack, class_1309 user) {
        return method_7775(stack, user) + 3;
    }

    // Stand-in only (the use of the crossbow, as the game does it): a charged crossbow shoots its projectiles; an
    // uncharged one starts drawing when the player has a projectile (or is in creative).
    public class_1269 standinUse(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (method_7781(stack)) {
            stack.components.put(class_9334.CHARGED_PROJECTILES, List.of());
            return class_1269.CONSUME;
        }
        if (player.method_18808(stack).method_7960() && !player.method_31549().field_7477) {
            return class_1269.FAIL;
        }
        player.startUsingItem(hand);
        return class_1269.CONSUME;
    }

    // Stand-in only: letting go after a full draw loads one projectile (taken from the player unless in creative).
    public static void standinRelease(class_1799 stack, class_1309 user, int ticksLeft) {
        if (stack.method_7935(user) - ticksLeft < method_7775(stack, user) || !(user instanceof class_1657 player)) {
            return;
        }
        class_1799 ammo = player.method_18808(stack);
        if (ammo.method_7960() && !player.method_31549().field_7477) {
            return;
        }
        class_1799 loaded = new class_1799(ammo.method_7960() ? class_1802.field_8107 : ammo.method_7909());
        if (!player.method_31549().field_7477) {
            ammo.method_7934(1);
        }
        stack.components.put(class_9334.CHARGED_PROJECTILES, List.of(loaded));
    }
}
