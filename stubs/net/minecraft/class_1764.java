// Stand-in for Minecraft's crossbow item (class_1764): charged over a charge time (shorter with quick charge);
// a stack is charged while its charged-projectiles component holds projectiles.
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
}
