// Stand-in for Minecraft's block constants (class_2246): the blocks the mod names, registered in the block registry
// under their ids (the ids are the stand-in's own choice where the mod's use does not tell them).
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = reg("air", new class_2248());
    public static final class_2248 field_10485 = reg("enchanting_table", new class_2248());
    public static final class_2248 field_10504 = reg("bookshelf", new class_2248());
    public static final class_2665 field_10560 = reg("piston", new class_2665());
    public static final class_2665 field_10615 = reg("sticky_piston", new class_2665());
    public static final class_2671 field_10379 = reg("piston_head", new class_2671());
    public static final class_2248 field_10058 = reg("red_wool", new class_2248());
    public static final class_2248 field_10375 = reg("tnt", new class_2248());
    public static final class_2248 field_10030 = reg("slime_block", new class_2248());
    public static final class_4739 field_10034 = reg("chest", new class_4739());
    public static final class_2531 field_10380 = reg("trapped_chest", new class_2531());
    public static final class_2336 field_10443 = reg("ender_chest", new class_2336());
    public static final class_2248 field_37576 = reg("mud", new class_2248());
    public static final class_2248 field_37556 = reg("packed_mud", new class_2248());
    public static final class_2248 field_37557 = reg("mud_bricks", new class_2248());
    public static final class_2248 field_37547 = reg("muddy_mangrove_roots", new class_2248());
    public static final class_2248 field_10002 = reg("redstone_block", new class_2248());
    public static final class_2248 field_10523 = reg("redstone_torch", new class_2248());
    public static final class_2248 field_10301 = reg("redstone_wall_torch", new class_2248());
    public static final class_2248 field_10091 = reg("redstone_wire", new class_2248());
    public static final class_2248 field_10450 = reg("repeater", new class_2248());
    public static final class_2248 field_10377 = reg("comparator", new class_2248());
    public static final class_2248 field_10363 = reg("lever", new class_2248());
    public static final class_2248 field_10282 = reg("observer", new class_2248());
    public static final class_2248 field_10429 = reg("daylight_detector", new class_2248());
    public static final class_2248 field_22422 = reg("target", new class_2248());
    public static final class_2248 field_10348 = reg("tripwire_hook", new class_2248());
    public static final class_2248 field_10179 = reg("note_block", new class_2248());
    public static final class_2248 field_10200 = reg("dispenser", new class_2248());
    public static final class_2248 field_10228 = reg("dropper", new class_2248());
    public static final class_2248 field_10312 = reg("hopper", new class_2248());
    public static final class_2248 field_27171 = reg("sculk_sensor", new class_2248());
    public static final class_2248 field_10425 = reg("redstone_lamp", new class_2248());
    public static final class_2248 field_10025 = reg("lectern", new class_2248());
    public static final class_2248 field_10546 = reg("detector_rail", new class_2248());
    public static final class_2248 field_28108 = reg("lightning_rod", new class_2248());
    public static final class_2248 field_43231 = reg("calibrated_sculk_sensor", new class_2248());

    static {
        // blocks behind the block items the mod names (class_1802), so those items find their block
        reg("torch", new class_2527());
        reg("stone_button", new class_2269());
        reg("oak_trapdoor", new class_2533());
        reg("white_carpet", new class_2577());
        reg("red_bed", new class_2244());
        // These are plain blocks without the game's block classes, so their states lack properties
        // such as a lantern's hanging or a campfire's lit state.
        for (String id : new String[] {"lantern", "soul_lantern", "stone", "white_wool", "grass_block",
                "crafting_table", "magma_block", "campfire", "soul_campfire"}) {
            reg(id, new class_2248());
        }
        field_10124.air = true;
        field_10124.solid = false;
        // Air gets a null shape here, whereas the game gives air an empty shape.
        field_10124.shape = null;
        // the block that holds water (the host places it with its water fluid)
        class_2248 water = reg("water", new class_2248());
        water.solid = false;
        water.shape = null;
    }

    private static <T extends class_2248> T reg(String path, T block) {
        return class_7923.field_41175.register(path, block);
    }
}
