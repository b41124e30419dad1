// Stand-in for Minecraft's inventory helper (class_1262): writes a list of stacks into a compound's "Items" list.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_1262 {
    public static class_2487 method_5426(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        List<class_2487> items = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            class_1799 stack = stacks.get(i);
            if (stack.method_7960()) continue;
            class_2487 entry = new class_2487();
            entry.map.put("Slot", (byte) i);
            entry.map.put("id", String.valueOf(class_7923.field_41178.method_10221(stack.method_7909())));
            entry.map.put("count", stack.method_7947());
            items.add(entry);
        }
        // Leaves out Items when every stack is empty, whereas the game writes an empty list.
        if (!items.isEmpty()) nbt.map.put("Items", items);
        return nbt;
    }
}
