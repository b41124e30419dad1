// Stand-in for Minecraft's enchantment helper (class_1890): reads enchantment levels off a stack.
package net.minecraft;

import java.util.Map;

public final class class_1890 {
    public static int method_8225(class_6880<class_1887> enchantment, class_1799 stack) {
        Map<class_6880<class_1887>, Integer> levels = stack.method_57824(class_9334.field_49633);
        return levels == null ? 0 : levels.getOrDefault(enchantment, 0);
    }
}
