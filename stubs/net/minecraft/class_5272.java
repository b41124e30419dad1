// Stand-in for Minecraft's item properties (class_5272): the registry of item model properties, per item, looked up by
// property id. The vanilla use properties are registered for the bow, crossbow, fishing rod, shield, trident and goat horn,
// each read off the holder's use state.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_5272 {
    private static final Map<class_1792, Map<class_2960, class_1800>> PER_ITEM = new LinkedHashMap<>();

    static {
        register(class_1802.field_8102, "pull", (stack, world, entity, seed) ->
                usedBy(stack, entity) ? (stack.method_7935(entity) - entity.method_6014()) / 20.0F : 0.0F);
        register(class_1802.field_8102, "pulling", (stack, world, entity, seed) -> usedBy(stack, entity) ? 1.0F : 0.0F);
        register(class_1802.field_8399, "pull", (stack, world, entity, seed) -> usedBy(stack, entity) && !class_1764.method_7781(stack)
                ? (stack.method_7935(entity) - entity.method_6014()) / (float) class_1764.method_7775(stack, entity) : 0.0F);
        register(class_1802.field_8399, "pulling", (stack, world, entity, seed) ->
                usedBy(stack, entity) && !class_1764.method_7781(stack) ? 1.0F : 0.0F);
        register(class_1802.field_8399, "charged", (stack, world, entity, seed) -> class_1764.method_7781(stack) ? 1.0F : 0.0F);
        register(class_1802.field_8399, "firework", (stack, world, entity, seed) -> {
            List<class_1799> loaded = stack.method_57824(class_9334.CHARGED_PROJECTILES);
            class_2960 rocket = class_2960.method_60655("minecraft", "firework_rocket");
            return loaded != null && loaded.stream().anyMatch(p -> rocket.equals(class_7923.field_41178.method_10221(p.method_7909()))) ? 1.0F : 0.0F;
        });
        // Cast while the holder has a hook out and this rod is the one fishing: the main hand's, or the off hand's when the
        // main hand holds no rod.
        register(class_1802.field_8378, "cast", (stack, world, entity, seed) -> entity instanceof class_1657 player
                && player.field_7513 != null && (player.method_6047() == stack
                || player.method_6079() == stack && !(player.method_6047().method_7909() instanceof class_1787)) ? 1.0F : 0.0F);
        register(class_1802.field_8255, "blocking", (stack, world, entity, seed) -> usedBy(stack, entity) ? 1.0F : 0.0F);
        register(class_1802.field_8547, "throwing", (stack, world, entity, seed) -> usedBy(stack, entity) ? 1.0F : 0.0F);
        register(class_1802.field_39057, "tooting", (stack, world, entity, seed) -> usedBy(stack, entity) ? 1.0F : 0.0F);
    }

    private static boolean usedBy(class_1799 stack, class_1309 entity) {
        return entity != null && entity.method_6115() && entity.method_6030() == stack;
    }

    private static void register(class_1792 item, String id, class_1800 property) {
        PER_ITEM.computeIfAbsent(item, k -> new LinkedHashMap<>()).put(class_2960.method_60655("minecraft", id), property);
    }

    public static class_1800 method_27878(class_1799 stack, class_2960 id) {
        Map<class_2960, class_1800> own = PER_ITEM.get(stack.method_7909());
        return own == null ? null : own.get(id);
    }

    // Stand-in only: the ids of the properties registered for an item, in the order they were registered.
    public static Set<class_2960> standInIds(class_1792 item) {
        return PER_ITEM.getOrDefault(item, Map.of()).keySet();
    }
}
