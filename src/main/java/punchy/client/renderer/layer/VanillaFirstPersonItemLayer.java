package punchy.client.renderer.layer;

/**
 * The first-person held-item layer: the item drawn in the player's hand, placed
 * by the tuning profile of its {@link ToolKind} ({@code ToolTuning}) and, for
 * the arm holding it, by the arm profile of the same kind ({@code ArmToolTuning}).
 */
public final class VanillaFirstPersonItemLayer {

    private VanillaFirstPersonItemLayer() {}

    /**
     * Animation and tuning category of a held stack, as sorted by
     * {@code ToolKindResolver}. The names are stable: they are stored in
     * config and profiles, and matched in resource-pack slots as
     * {@code kind:<name>} (case-insensitive).
     */
    public enum ToolKind {
        /** Nothing in the hand. */
        EMPTY_HAND,
        AXE,
        PICKAXE,
        HOE,
        SWORD,
        SHOVEL,
        SHIELD,
        /** A block item that fits none of the block categories below. */
        BLOCK,
        /** A block item whose shape is a full cube. */
        FULL_BLOCK,
        BUILDING_BLOCKS,
        COLORED_BLOCKS,
        NATURAL_BLOCKS,
        FUNCTIONAL_BLOCKS,
        CHEST,
        /** Items hung as a pendulum; reached only through a per-item kind override. */
        FLOWER_PENDULUM,
        /** A bucket holding a creature (fish, axolotl, tadpole). */
        CREATURE_BUCKET,
        BUCKET,
        MINECART,
        BOAT,
        BUTTON_PLATE,
        TRAPDOOR,
        CARPET,
        BED,
        TORCH,
        LANTERN,
        REDSTONE,
        /** Everything else: the fallback kind. */
        INGREDIENT,
        BOW,
        ARROW,
        CROSSBOW,
        SPYGLASS,
        /** Flint and steel. */
        FLINT,
        FOOD,
        /** Reached only through a per-item kind override. */
        SHUBBA_DUCK,
        MACE,
        SPEAR,
        TRIDENT,
        FISHING_ROD
    }
}
