// Stand-in for Minecraft's item properties (class_5272): the registry of item model properties (per item, or for
// every item) looked up by property id; "pulling" is registered for all items.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5272 {
    private static final Map<class_2960, class_1800> GENERIC = new HashMap<>();
    private static final Map<class_1792, Map<class_2960, class_1800>> PER_ITEM = new HashMap<>();

    static {
        GENERIC.put(class_2960.method_60655("minecraft", "pulling"),
                (stack, world, entity, seed) -> entity != null && entity.method_6115() && entity.method_6030() == stack ? 1.0f : 0.0f);
    }

    public static void register(class_1792 item, class_2960 id, class_1800 property) {
        PER_ITEM.computeIfAbsent(item, k -> new HashMap<>()).put(id, property);
    }

    public static class_1800 method_27878(class_1799 stack, class_2960 id) {
        class_1800 generic = GENERIC.get(id);
        if (generic != null) {
            return generic;
        }
        Map<class_2960, class_1800> own = PER_ITEM.get(stack.method_7909());
        return own == null ? null : own.get(id);
    }
}
