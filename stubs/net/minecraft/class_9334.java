// Stand-in for Minecraft's data component types (class_9334): the stack components the mod reads, plus the few
// (marked stand-in) that the item stand-ins read for dye colour, crossbow charge and map ids.
package net.minecraft;

import java.util.List;
import java.util.Map;

public final class class_9334 {
    public static final class_9331<class_9279> field_49610 = reg("bucket_entity_data");
    public static final class_9331<Integer> field_49629 = reg("damage");
    public static final class_9331<class_2561> field_49631 = reg("custom_name");
    public static final class_9331<Map<class_6880<class_1887>, Integer>> field_49633 = reg("enchantments");
    public static final class_9331<Integer> field_49637 = reg("custom_model_data");
    public static final class_9331<class_8053> field_49607 = reg("trim");
    // Food: the nutrition it gives.
    public static final class_9331<Integer> field_50075 = reg("food");
    public static final class_9331<class_9282> DYED_COLOR = reg("dyed_color");
    public static final class_9331<List<class_1799>> CHARGED_PROJECTILES = reg("charged_projectiles");
    public static final class_9331<Integer> MAP_ID = reg("map_id");

    private static <T> class_9331<T> reg(String id) {
        return class_7923.field_49658.register(id, new class_9331<>());
    }
}
