// Stand-in for Minecraft's items (class_1802): the item constants the mod names, each registered under its id in
// the item registry, of the item class the mod tests for. Block items name their block's id.
package net.minecraft;

import java.util.List;
import java.util.Set;

public final class class_1802 {
    public static final class_1792 field_8162 = item("air");
    // tools and weapons
    public static final class_1792 field_8802 = item("diamond_sword");
    /**
     * The axe, pickaxe, shovel and hoe are plain items here; the game builds each from its own
     * tool item class.
     */
    public static final class_1792 field_8556 = item("diamond_axe");
    public static final class_1792 field_8377 = item("diamond_pickaxe");
    public static final class_1792 field_8250 = item("diamond_shovel");
    public static final class_1792 field_8527 = item("diamond_hoe");
    public static final class_1792 field_8547 = reg("trident", new class_1835());
    public static final class_1792 field_49814 = reg("mace", new class_9362());
    public static final class_1792 field_8102 = reg("bow", new class_1753());
    public static final class_1792 field_8107 = item("arrow");
    public static final class_1792 field_8399 = reg("crossbow", new class_1764());
    public static final class_1792 field_8255 = reg("shield", new class_1819());
    public static final class_1792 field_8378 = reg("fishing_rod", new class_1787());
    /**
     * Both on-a-stick items are plain items here; the game makes them of an item class that steers
     * the ridden mob.
     */
    public static final class_1792 field_8184 = item("carrot_on_a_stick");
    public static final class_1792 field_23254 = item("warped_fungus_on_a_stick");
    public static final class_1792 field_27070 = reg("spyglass", new class_5538());
    public static final class_1792 field_8884 = reg("flint_and_steel", new class_1786());
    /**
     * The brush, the goat horn and, below, the milk bucket are plain items with only a use
     * animation and time; the game gives each its own item class.
     */
    public static final class_1792 field_42696 = reg("brush", new class_1792(class_1839.field_42717, 200));
    public static final class_1792 field_39057 = reg("goat_horn", new class_1792(class_1839.field_39058, 140));
    public static final class_1792 field_8833 = item("elytra");
    // food and drink
    public static final class_1792 field_8176 = food("cooked_beef", 8);
    public static final class_1792 field_8103 = reg("milk_bucket", new class_1792(class_1839.field_8946, 32));
    // buckets
    public static final class_1792 field_8705 = reg("water_bucket", new class_1755());
    public static final class_1792 field_8187 = reg("lava_bucket", new class_1755());
    public static final class_1792 field_28354 = reg("axolotl_bucket", new class_1785());
    public static final class_1792 field_8478 = reg("pufferfish_bucket", new class_1785());
    public static final class_1792 field_8108 = reg("salmon_bucket", new class_1785());
    public static final class_1792 field_8666 = reg("cod_bucket", new class_1785());
    public static final class_1792 field_8714 = reg("tropical_fish_bucket", new class_1785());
    public static final class_1792 field_37533 = reg("tadpole_bucket", new class_1785());
    // vehicles
    public static final class_1792 field_8045 = reg("minecart", new class_1808(class_1688.class_1689.field_7674));
    public static final class_1792 field_8533 = reg("oak_boat", new class_1749(false, new class_1690.class_1692("oak")));
    // thrown
    public static final class_1792 field_8436 = item("splash_potion");
    public static final class_1792 field_8150 = item("lingering_potion");
    public static final class_1792 field_8287 = item("experience_bottle");
    public static final class_1792 field_8543 = item("snowball");
    public static final class_1792 field_8803 = item("egg");
    public static final class_1792 field_8634 = item("ender_pearl");
    public static final class_1792 field_8449 = item("ender_eye");
    // other items
    public static final class_1792 field_8324 = item("bone_meal");
    public static final class_1792 field_8407 = item("paper");
    public static final class_1792 field_8777 = item("slime_ball");
    public static final class_1792 field_8135 = item("magma_cream");
    public static final class_1792 field_8894 = item("blaze_rod");
    public static final class_1792 field_8183 = item("blaze_powder");
    public static final class_1792 field_8814 = item("fire_charge");
    public static final class_1792 field_8197 = item("glowstone_dust");
    public static final class_1792 field_8737 = item("lime_dye");
    // blocks
    public static final class_1792 field_16539 = block("lantern");
    public static final class_1792 field_22016 = block("soul_lantern");
    public static final class_1792 field_8810 = block("torch");
    public static final class_1792 field_8106 = block("chest");
    public static final class_1792 field_8667 = block("stone_button");
    public static final class_1792 field_8376 = block("oak_trapdoor");
    public static final class_1792 field_8482 = block("white_carpet");
    public static final class_1792 field_8789 = block("red_bed");
    public static final class_1792 field_20391 = block("stone");
    public static final class_1792 field_19058 = block("white_wool");
    public static final class_1792 field_8270 = block("grass_block");
    public static final class_1792 field_8465 = block("crafting_table");
    public static final class_1792 field_8657 = block("enchanting_table");
    public static final class_1792 field_8828 = block("slime_block");
    public static final class_1792 field_8354 = block("magma_block");
    public static final class_1792 field_17346 = block("campfire");
    public static final class_1792 field_23842 = block("soul_campfire");
    // redstone
    public static final class_1792 field_8725 = reg("redstone", new class_1747("redstone_wire"));
    public static final class_1792 field_8793 = block("redstone_torch");
    public static final class_1792 field_8530 = block("redstone_block");
    public static final class_1792 field_8619 = block("repeater");
    public static final class_1792 field_8857 = block("comparator");
    public static final class_1792 field_8230 = block("lever");
    public static final class_1792 field_8537 = block("tripwire_hook");
    public static final class_1792 field_8865 = block("daylight_detector");
    public static final class_1792 field_8357 = block("observer");
    public static final class_1792 field_8878 = block("dropper");
    public static final class_1792 field_8643 = block("dispenser");
    public static final class_1792 field_8566 = block("hopper");
    public static final class_1792 field_8366 = block("note_block");
    public static final class_1792 field_22420 = block("target");
    public static final class_1792 field_8239 = block("tnt");
    public static final class_1792 field_8249 = block("piston");
    public static final class_1792 field_8105 = block("sticky_piston");
    public static final class_1792 field_27051 = block("lightning_rod");
    public static final class_1792 field_8848 = block("redstone_lamp");
    public static final class_1792 field_8211 = block("trapped_chest");
    public static final class_1792 field_8655 = block("lectern");
    public static final class_1792 field_28101 = block("sculk_sensor");
    public static final class_1792 field_43194 = block("calibrated_sculk_sensor");

    // Items the mod draws without naming them: a raft and a chest boat (boat items of the bamboo and oak kinds), TNT and
    // chest minecarts, the ender chest, a spear (held like a trident, in the spears tag) and an iron chestplate.
    static {
        reg("bamboo_raft", new class_1749(false, new class_1690.class_1692("bamboo")));
        reg("oak_chest_boat", new class_1749(true, new class_1690.class_1692("oak")));
        reg("tnt_minecart", new class_1808(class_1688.class_1689.field_7675));
        reg("chest_minecart", new class_1808(class_1688.class_1689.field_7678));
        block("ender_chest");
        reg("iron_spear", new class_1792(class_1839.field_8951, 72000));
        class_6862.MEMBERS.put(class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "spears")),
                Set.of(class_2960.method_60655("minecraft", "iron_spear")));
        // Only texture layers make up this material; the game's armor material also has defense,
        // enchantability, an equip sound, repair items, toughness and knockback resistance.
        class_1741 iron = new class_1741(List.of(new class_1741.class_9196(class_2960.method_60655("minecraft", "iron"), "", false)));
        reg("iron_chestplate", new class_1738(new class_6880.class_6883<>(new class_5321<>(class_2960.method_60655("minecraft", "armor_material"),
                class_2960.method_60655("minecraft", "iron")), iron), class_1304.field_6174));
    }

    // The game's vanilla tool tags (from its data pack), for the tools above.
    static {
        // Each tag here holds only the diamond tool; the game's tags list every tool of that kind.
        class_6862.MEMBERS.put(class_3489.field_42611, Set.of(class_2960.method_60655("minecraft", "diamond_sword")));
        class_6862.MEMBERS.put(class_3489.field_42612, Set.of(class_2960.method_60655("minecraft", "diamond_axe")));
        class_6862.MEMBERS.put(class_3489.field_42614, Set.of(class_2960.method_60655("minecraft", "diamond_pickaxe")));
        class_6862.MEMBERS.put(class_3489.field_42615, Set.of(class_2960.method_60655("minecraft", "diamond_shovel")));
        class_6862.MEMBERS.put(class_3489.field_42613, Set.of(class_2960.method_60655("minecraft", "diamond_hoe")));
    }

    private static <T extends class_1792> T reg(String id, T item) {
        return class_7923.field_41178.register(id, item);
    }

    private static class_1792 item(String id) {
        return reg(id, new class_1792());
    }

    private static class_1792 block(String id) {
        return reg(id, new class_1747(id));
    }

    private static class_1792 food(String id, int nutrition) {
        class_1792 food = new class_1792(class_1839.field_8950, 32);
        // Nutrition is stored as a bare number; the game's food component holds a record that also
        // has saturation.
        food.components.put(class_9334.field_50075, nutrition);
        return reg(id, food);
    }
}
