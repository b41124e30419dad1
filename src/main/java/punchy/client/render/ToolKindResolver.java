/*
 * Classifies a held stack or a bare item into a VanillaFirstPersonItemLayer.ToolKind by running an
 * ordered chain of checks. The first match wins, so where each test sits decides which category an
 * overlapping item gets. The stack variant consults ToolTuning overrides first and can read
 * per-stack data such as the food component. The item variant reads tags from the item's registry
 * holder and has no override or food step. Both variants share the private predicates and the
 * static tag keys, which are built once when the class loads. resolveArmKind delegates to the
 * stack variant and keeps a shorter item-class chain of its own behind that call.
 */
package punchy.client.render;

import java.util.Set;

import net.minecraft.class_1747;
import net.minecraft.class_1749;
import net.minecraft.class_1753;
import net.minecraft.class_1755;
import net.minecraft.class_1764;
import net.minecraft.class_1785;
import net.minecraft.class_1786;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1808;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_1839;
import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_2440;
import net.minecraft.class_2527;
import net.minecraft.class_2533;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_4739;
import net.minecraft.class_5538;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;
import net.minecraft.class_9362;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Maps an ItemStack or Item to its animation category ToolKind.
 * The priority order for stacks is:
 *
 *   1. Per-item overrides (ToolTuning)
 *   2. Vanilla tool tags (swords, axes, pickaxes, shovels, hoes)
 *   3. Spear tag / spear use animation
 *   4. Food component
 *   5. Lanterns
 *   6. Item-based categories (creature bucket, bucket, minecart, boat, bow,
 *      arrow, crossbow, shield, fishing rod, trident, spyglass, flint, mace)
 *   7. Redstone components
 *   8. Block categories (torch, chest, button/plate, trapdoor, carpet, bed,
 *      full cube, then building, colored, natural, functional tags)
 *   9. INGREDIENT fallback
 */
public final class ToolKindResolver {

    /**
     * The class holds only static members, and the private constructor blocks instantiation.
     */
    private ToolKindResolver() {}

    /**
     * Each key here is built once at class load from namespace "minecraft" and the given path. The
     * stack variant tests these keys through method_31573 and the item variant through the
     * holder's method_40220.
     */
    private static final class_6862<class_1792> SPEAR_TAG             = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "spears"));
    private static final class_6862<class_1792> BUILDING_BLOCKS_TAG   = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "building_blocks"));
    private static final class_6862<class_1792> COLORED_BLOCKS_TAG    = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "colored_blocks"));
    private static final class_6862<class_1792> NATURAL_BLOCKS_TAG    = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "natural_blocks"));
    private static final class_6862<class_1792> FUNCTIONAL_BLOCKS_TAG = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "functional_blocks"));
    private static final class_6862<class_1792> FISHING_RODS_TAG      = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "fishing_rods"));

    /**
     * Set.of throws during class initialisation on a null or duplicate element, so listing an item
     * twice here would stop the whole resolver from loading. The set currently holds 23 entries.
     */
    private static final Set<class_1792> REDSTONE_COMPONENTS = Set.of(
        class_1802.field_8725, class_1802.field_8793, class_1802.field_8530, class_1802.field_8619,
        class_1802.field_8857, class_1802.field_8230, class_1802.field_8537, class_1802.field_8865,
        class_1802.field_8357, class_1802.field_8878, class_1802.field_8643, class_1802.field_8566,
        class_1802.field_8366, class_1802.field_22420, class_1802.field_8239, class_1802.field_8249,
        class_1802.field_8105, class_1802.field_27051, class_1802.field_8848, class_1802.field_8211,
        class_1802.field_8655, class_1802.field_28101, class_1802.field_43194
    );

    /** True if the given item is one of the listed redstone components. */
    private static boolean isRedstoneComponent(class_1792 item) {
        return REDSTONE_COMPONENTS.contains(item);
    }

    /**
     * Matches by identity against six fixed items. Callers test this before isBucket, because that
     * predicate's path-substring rule would otherwise claim any of these whose path contains
     * "bucket" as BUCKET.
     */
    private static boolean isCreatureBucket(class_1792 item) {
        return item == class_1802.field_28354
            || item == class_1802.field_8478
            || item == class_1802.field_8108
            || item == class_1802.field_8666
            || item == class_1802.field_8714
            || item == class_1802.field_37533;
    }

    /** True for bucket item classes or any item whose registry path contains "bucket". */
    private static boolean isBucket(class_1792 item) {
        // Unlike the other predicates here, this one is null-safe. The registry check catches
        // items outside the two classes: any path containing "bucket", such as a hypothetical
        // "x_bucket" in any namespace, matches, since only method_12832 of the id is read.
        if (item == null) return false;
        if (item instanceof class_1785) return true;
        if (item instanceof class_1755) return true;
        class_2960 id = class_7923.field_41178.method_10221(item);
        return id != null && id.method_12832().contains("bucket");
    }

    private static boolean isMinecart(class_1792 item) {
        return item instanceof class_1808;
    }

    private static boolean isBoat(class_1792 item) {
        return item instanceof class_1749;
    }

    /**
     * This and the four predicates below inspect the block returned by method_7711 with instanceof
     * tests, so subclasses of the named block classes also match.
     */
    private static boolean isButtonOrPlate(class_1747 blockItem) {
        class_2248 block = blockItem.method_7711();
        return block instanceof class_2269 || block instanceof class_2440;
    }

    private static boolean isTrapdoor(class_1747 blockItem) {
        return blockItem.method_7711() instanceof class_2533;
    }

    private static boolean isCarpet(class_1747 blockItem) {
        return blockItem.method_7711() instanceof class_2577;
    }

    private static boolean isBed(class_1747 blockItem) {
        return blockItem.method_7711() instanceof class_2244;
    }

    private static boolean isChest(class_1747 blockItem) {
        return blockItem.method_7711() instanceof class_4739;
    }

    /**
     * Uses a substring match on the path alone, so an id like "mod:x_copper_lantern_y" counts,
     * whatever its namespace.
     */
    private static boolean isCopperLantern(class_1792 item) {
        class_2960 id = class_7923.field_41178.method_10221(item);
        return id != null && id.method_12832().contains("copper_lantern");
    }

    /**
     * Judges only the block's default state, so a block whose shape depends on its state is
     * classified by that one state. Both queries run in class_2682.field_12294 at
     * class_2338.field_10980 rather than at a real world position. Both method_26234 and
     * class_2248.method_9614 on the method_26220 shape must hold.
     */
    private static boolean isFullCube(class_1747 blockItem) {
        class_2680 state = blockItem.method_7711().method_9564();
        return state.method_26234(class_2682.field_12294, class_2338.field_10980)
            && class_2248.method_9614(state.method_26220(class_2682.field_12294, class_2338.field_10980));
    }

    /**
     * The order of these checks matters. A stack that ToolTuning gives a specific custom animation
     * is never a spear, and a class_1835 item is rejected even when it carries the spears tag, so
     * it can fall through to TRIDENT. Otherwise the tag, or a method_7976 value equal to
     * class_1839.field_8951, qualifies.
     */
    private static boolean isSpearStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (ToolTuning.getSpecificCustomAnimation(stack) != null) return false;
        if (stack.method_7909() instanceof class_1835) return false;
        if (stack.method_31573(SPEAR_TAG)) return true;
        return stack.method_7976() == class_1839.field_8951;
    }

    /**
     * Accepts the fishing_rods tag, the two listed items or any class_1787 instance. An empty
     * stack is rejected before its item is read.
     */
    private static boolean isFishingRodStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_31573(FISHING_RODS_TAG)) return true;
        class_1792 item = stack.method_7909();
        return item == class_1802.field_8184
            || item == class_1802.field_23254
            || item instanceof class_1787;
    }

    /** Live-hand variant: resolves the kind of a held stack, including per-item overrides. */
    public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(class_1799 stack, VanillaFirstPersonItemLayer.ToolKind fallback) {
        // A null or empty stack gives EMPTY_HAND regardless of fallback. The fallback is returned
        // only at the null-item check below.
        if (stack == null || stack.method_7960()) return VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        class_1792 item = stack.method_7909();

        // A non-null override from ToolTuning wins over every built-in rule below; null means no
        // override.
        VanillaFirstPersonItemLayer.ToolKind overridden = ToolTuning.resolveOverriddenKind(stack);
        if (overridden != null) return overridden;

        if (item == null) return fallback;

        // From here the first matching test returns. For example, an item in both the sword and
        // axe tags resolves to SWORD, and a spear-tagged class_1835 skips SPEAR and can reach
        // TRIDENT.
        if (stack.method_31573(class_3489.field_42611)) return VanillaFirstPersonItemLayer.ToolKind.SWORD;
        if (stack.method_31573(class_3489.field_42612)) return VanillaFirstPersonItemLayer.ToolKind.AXE;
        if (stack.method_31573(class_3489.field_42614)) return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
        if (stack.method_31573(class_3489.field_42615)) return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
        if (stack.method_31573(class_3489.field_42613)) return VanillaFirstPersonItemLayer.ToolKind.HOE;
        if (isSpearStack(stack))        return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        // Any stack with a non-null method_57824 result for class_9334.field_50075 is FOOD. This
        // per-stack data therefore outranks every item-based category below, including block
        // items.
        if (stack.method_57824(class_9334.field_50075) != null) return VanillaFirstPersonItemLayer.ToolKind.FOOD;
        // Two fixed items plus the copper_lantern path rule share the LANTERN kind, checked before
        // the bucket and vehicle tests.
        if (item == class_1802.field_16539 || item == class_1802.field_22016
                || isCopperLantern(item))   return VanillaFirstPersonItemLayer.ToolKind.LANTERN;
        // Creature buckets must come before the broader isBucket path rule.
        if (isCreatureBucket(item))         return VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
        if (isBucket(item))                 return VanillaFirstPersonItemLayer.ToolKind.BUCKET;
        if (isMinecart(item))               return VanillaFirstPersonItemLayer.ToolKind.MINECART;
        if (isBoat(item))                   return VanillaFirstPersonItemLayer.ToolKind.BOAT;
        if (item instanceof class_1753)     return VanillaFirstPersonItemLayer.ToolKind.BOW;
        if (item == class_1802.field_8107)  return VanillaFirstPersonItemLayer.ToolKind.ARROW;
        if (item instanceof class_1764)     return VanillaFirstPersonItemLayer.ToolKind.CROSSBOW;
        if (item instanceof class_1819)     return VanillaFirstPersonItemLayer.ToolKind.SHIELD;
        // Runs after SHIELD and before TRIDENT, so a class_1835 item that also passed this tag or
        // class test would resolve to FISHING_ROD.
        if (isFishingRodStack(stack))       return VanillaFirstPersonItemLayer.ToolKind.FISHING_ROD;
        if (item instanceof class_1835)     return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
        if (item instanceof class_5538)     return VanillaFirstPersonItemLayer.ToolKind.SPYGLASS;
        if (item instanceof class_1786)     return VanillaFirstPersonItemLayer.ToolKind.FLINT;
        if (item instanceof class_9362)     return VanillaFirstPersonItemLayer.ToolKind.MACE;
        // Redstone is checked before the class_1747 branch, so a listed component that is also a
        // class_1747 returns REDSTONE instead of a block category.
        if (isRedstoneComponent(item))      return VanillaFirstPersonItemLayer.ToolKind.REDSTONE;
        // Block items are tested from specific block classes down to the full-cube test and then
        // the four tags. A full cube that is also in building_blocks returns FULL_BLOCK. A
        // class_1747 that matches nothing returns BLOCK, so INGREDIENT below is reached only by
        // items outside class_1747.
        if (item instanceof class_1747 bi) {
            if (bi.method_7711() instanceof class_2527) return VanillaFirstPersonItemLayer.ToolKind.TORCH;
            if (isChest(bi))                return VanillaFirstPersonItemLayer.ToolKind.CHEST;
            if (isButtonOrPlate(bi))        return VanillaFirstPersonItemLayer.ToolKind.BUTTON_PLATE;
            if (isTrapdoor(bi))             return VanillaFirstPersonItemLayer.ToolKind.TRAPDOOR;
            if (isCarpet(bi))               return VanillaFirstPersonItemLayer.ToolKind.CARPET;
            if (isBed(bi))                  return VanillaFirstPersonItemLayer.ToolKind.BED;
            if (isFullCube(bi))             return VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK;
            if (stack.method_31573(BUILDING_BLOCKS_TAG))   return VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS;
            if (stack.method_31573(COLORED_BLOCKS_TAG))    return VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS;
            if (stack.method_31573(NATURAL_BLOCKS_TAG))    return VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS;
            if (stack.method_31573(FUNCTIONAL_BLOCKS_TAG)) return VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS;
            return VanillaFirstPersonItemLayer.ToolKind.BLOCK;
        }
        return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
    }

    /** Registry-based variant for a bare item; uses tags on the item's holder and skips overrides and food. */
    public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(class_1792 item, VanillaFirstPersonItemLayer.ToolKind fallback) {
        // class_1802.field_8162 is treated like null and yields the caller's fallback. The stack
        // variant instead returns EMPTY_HAND for empty input.
        if (item == null || item == class_1802.field_8162) return fallback;
        // Tag membership comes from the item's holder, with no stack data involved. With no
        // override, custom-animation or food step, an item that the stack variant would call FOOD
        // is classified by the later item checks instead.
        class_6880.class_6883<class_1792> holder = item.method_40131();
        if (holder.method_40220(class_3489.field_42611)) return VanillaFirstPersonItemLayer.ToolKind.SWORD;
        if (holder.method_40220(class_3489.field_42612)) return VanillaFirstPersonItemLayer.ToolKind.AXE;
        if (holder.method_40220(class_3489.field_42614)) return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
        if (holder.method_40220(class_3489.field_42615)) return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
        if (holder.method_40220(class_3489.field_42613)) return VanillaFirstPersonItemLayer.ToolKind.HOE;
        // Only the tag and the class_1835 exclusion apply here. The use-animation and
        // custom-animation checks of isSpearStack need a stack, so they are absent.
        if (holder.method_40220(SPEAR_TAG) && !(item instanceof class_1835))
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        if (item == class_1802.field_16539 || item == class_1802.field_22016
                || isCopperLantern(item))   return VanillaFirstPersonItemLayer.ToolKind.LANTERN;
        if (isCreatureBucket(item))         return VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
        if (isBucket(item))                 return VanillaFirstPersonItemLayer.ToolKind.BUCKET;
        if (isMinecart(item))               return VanillaFirstPersonItemLayer.ToolKind.MINECART;
        if (isBoat(item))                   return VanillaFirstPersonItemLayer.ToolKind.BOAT;
        if (item instanceof class_1753)     return VanillaFirstPersonItemLayer.ToolKind.BOW;
        if (item == class_1802.field_8107)  return VanillaFirstPersonItemLayer.ToolKind.ARROW;
        if (item instanceof class_1764)     return VanillaFirstPersonItemLayer.ToolKind.CROSSBOW;
        if (item instanceof class_1819)     return VanillaFirstPersonItemLayer.ToolKind.SHIELD;
        // Repeats isFishingRodStack inline, with the holder's tag check in place of the stack's.
        if (holder.method_40220(FISHING_RODS_TAG) || item == class_1802.field_8184
                || item == class_1802.field_23254
                || item instanceof class_1787)
            return VanillaFirstPersonItemLayer.ToolKind.FISHING_ROD;
        if (item instanceof class_1835)     return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
        if (item instanceof class_5538)     return VanillaFirstPersonItemLayer.ToolKind.SPYGLASS;
        if (item instanceof class_1786)     return VanillaFirstPersonItemLayer.ToolKind.FLINT;
        if (item instanceof class_9362)     return VanillaFirstPersonItemLayer.ToolKind.MACE;
        if (isRedstoneComponent(item))      return VanillaFirstPersonItemLayer.ToolKind.REDSTONE;
        // Same block-class, full-cube and tag order as the stack variant, so both variants agree
        // on block items.
        if (item instanceof class_1747 bi) {
            if (bi.method_7711() instanceof class_2527) return VanillaFirstPersonItemLayer.ToolKind.TORCH;
            if (isChest(bi))                return VanillaFirstPersonItemLayer.ToolKind.CHEST;
            if (isButtonOrPlate(bi))        return VanillaFirstPersonItemLayer.ToolKind.BUTTON_PLATE;
            if (isTrapdoor(bi))             return VanillaFirstPersonItemLayer.ToolKind.TRAPDOOR;
            if (isCarpet(bi))               return VanillaFirstPersonItemLayer.ToolKind.CARPET;
            if (isBed(bi))                  return VanillaFirstPersonItemLayer.ToolKind.BED;
            if (isFullCube(bi))             return VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK;
            if (holder.method_40220(BUILDING_BLOCKS_TAG))   return VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS;
            if (holder.method_40220(COLORED_BLOCKS_TAG))    return VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS;
            if (holder.method_40220(NATURAL_BLOCKS_TAG))    return VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS;
            if (holder.method_40220(FUNCTIONAL_BLOCKS_TAG)) return VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS;
            return VanillaFirstPersonItemLayer.ToolKind.BLOCK;
        }
        return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
    }

    /**
     * Resolves the ToolKind whose arm profile (ArmToolTuning) applies to the stack.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveArmKind(class_1799 stack, VanillaFirstPersonItemLayer.ToolKind fallback) {
        // A null or empty stack gives EMPTY_HAND, as in resolveItemKind, and the fallback is not
        // used.
        if (stack == null || stack.method_7960()) return VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;

        class_1792 item = stack.method_7909();

        // Delegates to the stack variant with INGREDIENT as its fallback, so the caller's fallback
        // is not passed on. valueOf on the constant's own name maps it back to the same constant.
        VanillaFirstPersonItemLayer.ToolKind itemKind = resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (itemKind != null) {
            try {
                return VanillaFirstPersonItemLayer.ToolKind.valueOf(itemKind.name());
            } catch (IllegalArgumentException ignored) { /* fall through to item-class mapping */ }
        }

        // The chain below runs only when itemKind is null or valueOf throws. It is a shorter
        // ordering with no lantern, bucket, vehicle, tool-item or block-subclass checks. It maps
        // every class_1747 to BLOCK and anything unmatched to the caller's fallback.
        if (item == null) return fallback;

        if (stack.method_31573(class_3489.field_42611)) return VanillaFirstPersonItemLayer.ToolKind.SWORD;
        if (stack.method_31573(class_3489.field_42612)) return VanillaFirstPersonItemLayer.ToolKind.AXE;
        if (stack.method_31573(class_3489.field_42614)) return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
        if (stack.method_31573(class_3489.field_42615)) return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
        if (stack.method_31573(class_3489.field_42613)) return VanillaFirstPersonItemLayer.ToolKind.HOE;
        if (isSpearStack(stack))         return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        // As in resolveItemKind, the food component is checked before the item-class tests, so a
        // food stack never reaches BOW or BLOCK here.
        if (stack.method_57824(class_9334.field_50075) != null) return VanillaFirstPersonItemLayer.ToolKind.FOOD;
        if (item instanceof class_1753)  return VanillaFirstPersonItemLayer.ToolKind.BOW;
        if (item instanceof class_1764)  return VanillaFirstPersonItemLayer.ToolKind.CROSSBOW;
        if (item instanceof class_1819)  return VanillaFirstPersonItemLayer.ToolKind.SHIELD;
        if (item instanceof class_1835)  return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
        if (item instanceof class_9362)  return VanillaFirstPersonItemLayer.ToolKind.MACE;
        if (item instanceof class_1747)  return VanillaFirstPersonItemLayer.ToolKind.BLOCK;

        return fallback;
    }
}
