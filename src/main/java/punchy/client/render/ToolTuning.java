/*
 * Keeps the first-person hand transforms, animation lists, particle emitters and combat entries
 * that the renderer looks up for each held item, all in static state. Each tool kind's per-hand
 * Profile is derived as the hand's global profile plus a stored per-field delta, so editing the
 * global moves every attached kind while keeping its offsets. Per-item overrides live in four maps
 * keyed by item id, split by custom model data and normalized custom name, and a stack is matched
 * from its most specific key down to its bare id. Animation, particle and combat lookups fall back
 * from the item entry to its kind's group lists, then to the defaults. resetDefaults runs once
 * from the static initializer and rebuilds every kind profile as a new object before any lookup.
 */
package punchy.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7924;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Static-only holder: the private constructor below prevents instances, and every lookup and
 * mutation goes through static methods sharing the maps and profile fields declared further down.
 */
public final class ToolTuning {
    private ToolTuning() {
    }

    /**
     * Selects the order in which rotX, rotY and rotZ are chained by quaternionFromProfile and
     * unpacked by eulerFromQuaternion; rotationOrderForItemId picks ZXY for a few ids and XYZ for
     * everything else.
     */
    public enum RotationOrder {
        XYZ,
        ZXY
    }

    /**
     * Profiles default to NONE; only FLOWER_PENDULUM starts with FORWARD_PENDULUM in
     * resetDefaults, and bucket kinds are forced back to NONE when a specific profile is seeded.
     */
    public enum PhysicsMode {
        NONE,
        FULL_PENDULUM,
        FORWARD_PENDULUM
    }

    /**
     * Every field is boxed so that null can stand for a setting that is not given, as opposed to
     * an explicit zero or false.
     */
    public static final class PhysicsSettings {
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;

        /**
         * Field-by-field copy; the boxed Float and Boolean values are immutable, so changing a
         * field on the copy never shows through in the original.
         */
        public PhysicsSettings copy() {
            PhysicsSettings copy = new PhysicsSettings();
            copy.limitDeg = limitDeg;
            copy.limitDegUp = limitDegUp;
            copy.limitDegDown = limitDegDown;
            copy.force = force;
            copy.speed = speed;
            copy.cameraSens = cameraSens;
            copy.gravity = gravity;
            copy.motionSens = motionSens;
            copy.invert = invert;
            copy.handSpace = handSpace;
            copy.enableCreaturePhysics = enableCreaturePhysics;
            return copy;
        }
    }

    // Transform of the equipped item in the hand (right/left)
    public static final class Profile {
        /**
         * Uniform scale multiplier; blank profiles use 1.0, and overrides store the difference
         * from the global scale, so 1.2 against a global 1.0 is kept as +0.2.
         */
        public float scale;
        public float offX, offY, offZ;      // translation in hand space
        public float rotX, rotY, rotZ;      // rotations in degrees (internally converted to radians)
        public float pivotX, pivotY, pivotZ; // pivot/origin in hand space
        /**
         * Nullable flags copied by mirror, copyAll and copyProfile, but left alone by refreshKind,
         * so each kind keeps its own flag values when the global profile changes.
         */
        public Boolean disableSprintLateralTilt;
        public Boolean keepArmTuning;
        public Boolean keepTriggerArmTuning;
        /**
         * Never null after construction, because the main constructor turns a null mode into NONE;
         * copyAll can still assign null later if the source holds null.
         */
        public PhysicsMode physicsMode;
        public PhysicsSettings physicsSettings;

        /**
         * Shorthand for a profile with its pivot at the origin and no physics.
         */
        public Profile(float scale,
                       float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f, PhysicsMode.NONE);
        }

        public Profile(float scale,
                       float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       PhysicsMode physicsMode) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f, physicsMode);
        }

        /**
         * Variant that sets a pivot while leaving physics at NONE.
         */
        public Profile(float scale,
                       float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float pivotX, float pivotY, float pivotZ) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, PhysicsMode.NONE);
        }

        /**
         * Every other constructor delegates here, so radians are always computed before the object
         * is returned.
         */
        public Profile(float scale,
                       float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float pivotX, float pivotY, float pivotZ,
                       PhysicsMode physicsMode) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.physicsMode = physicsMode == null ? PhysicsMode.NONE : physicsMode;
            // Fills the cached radians right away so the rotXRad, rotYRad and rotZRad getters are
            // valid from construction on.
            recomputeRadians();
        }

        // Precomputed radians used by the renderer (avoid convert every frame)
        private float rotXRad, rotYRad, rotZRad;

        /**
         * Must be called after any direct change to rotX, rotY or rotZ; until then the getters
         * return radians for the old degree values.
         */
        public void recomputeRadians() {
            rotXRad = (float) Math.toRadians(rotX);
            rotYRad = (float) Math.toRadians(rotY);
            rotZRad = (float) Math.toRadians(rotZ);
        }

        /**
         * Returns the cached value; it stays stale if rotX was assigned without a later
         * recomputeRadians call.
         */
        public float rotXRad() {
            return rotXRad;
        }

        public float rotYRad() {
            return rotYRad;
        }

        public float rotZRad() {
            return rotZRad;
        }

        /**
         * Builds the other hand's profile by negating offX, rotY, rotZ and pivotX and keeping the
         * rest, so offX 0.2 with rotY 15 becomes offX -0.2 with rotY -15; physics settings are
         * copied rather than shared.
         */
        public Profile mirror() {
            Profile mirrored = new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ, -pivotX, pivotY, pivotZ, physicsMode);
            mirrored.disableSprintLateralTilt = disableSprintLateralTilt;
            mirrored.keepArmTuning = keepArmTuning;
            mirrored.keepTriggerArmTuning = keepTriggerArmTuning;
            if (physicsSettings != null) {
                mirrored.physicsSettings = physicsSettings.copy();
            }
            return mirrored;
        }
    }

    // profiles "specifici" (override per singolo item)
    public static final class SpecificSnapshot {
        private final VanillaFirstPersonItemLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        /**
         * Read-only view of a bare-id override as returned by snapshotSpecifics; the profiles
         * passed in are copies, so editing them does not touch the stored entry.
         */
        public SpecificSnapshot(VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public VanillaFirstPersonItemLayer.ToolKind kind() {
            return kind;
        }

        public Profile right() {
            return right;
        }

        public Profile left() {
            return left;
        }
    }

    /**
     * Read-only view of one override from any of the four specific maps; customModelData and
     * renamed are null when the entry's map is not keyed by them.
     */
    public static final class SpecificSnapshotDetailed {
        private final net.minecraft.class_2960 itemId;
        private final Integer customModelData;
        private final String renamed;
        private final String model;
        private final VanillaFirstPersonItemLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        public SpecificSnapshotDetailed(net.minecraft.class_2960 itemId,
                                        Integer customModelData,
                                        String renamed,
                                        String model,
                                        VanillaFirstPersonItemLayer.ToolKind kind,
                                        Profile right,
                                        Profile left) {
            this.itemId = itemId;
            this.customModelData = customModelData;
            this.renamed = renamed;
            this.model = model;
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public net.minecraft.class_2960 itemId() {
            return itemId;
        }

        public Integer customModelData() {
            return customModelData;
        }

        public String renamed() {
            return renamed;
        }

        public String model() {
            return model;
        }

        public VanillaFirstPersonItemLayer.ToolKind kind() {
            return kind;
        }

        public Profile right() {
            return right;
        }

        public Profile left() {
            return left;
        }
    }

    // default 1:1 (value = 0)
    private static Profile GLOBAL_RIGHT;
    /**
     * Built as the mirror of GLOBAL_RIGHT in resetDefaults; after that, each hand's global is
     * edited and refreshed on its own, and a change to one hand is not mirrored to the other.
     */
    private static Profile GLOBAL_LEFT;

    /**
     * Each kind's per-hand profile; resetDefaults swaps in new objects, so Profile references
     * obtained before a reset no longer reflect later changes.
     */
    private static Profile EMPTY_R, EMPTY_L;
    private static Profile AXE_R, AXE_L;
    private static Profile PICKAXE_R, PICKAXE_L;
    private static Profile HOE_R, HOE_L;
    private static Profile SWORD_R, SWORD_L;
    private static Profile SHOVEL_R, SHOVEL_L;
    private static Profile SHIELD_R, SHIELD_L;
    private static Profile BLOCK_R, BLOCK_L;
    // full 3D cube profiles per category.
    private static Profile FULL_BLOCK_R, FULL_BLOCK_L;
    private static Profile BUILDING_BLOCKS_R, BUILDING_BLOCKS_L;
    private static Profile COLORED_BLOCKS_R, COLORED_BLOCKS_L;
    private static Profile NATURAL_BLOCKS_R, NATURAL_BLOCKS_L;
    private static Profile FUNCTIONAL_BLOCKS_R, FUNCTIONAL_BLOCKS_L;
    private static Profile CHEST_R, CHEST_L;
    private static Profile FLOWER_PENDULUM_R, FLOWER_PENDULUM_L;
    private static Profile BOW_R, BOW_L;
    private static Profile ARROW_R, ARROW_L;
    private static Profile CROSSBOW_R, CROSSBOW_L;
    private static Profile SPYGLASS_R, SPYGLASS_L;
    private static Profile FLINT_R, FLINT_L;
    private static Profile FOOD_R, FOOD_L;
    private static Profile SHUBBA_R, SHUBBA_L;
    private static Profile MACE_R, MACE_L;
    private static Profile SPEAR_R, SPEAR_L;
    private static Profile TRIDENT_R, TRIDENT_L;
    private static Profile FISHING_ROD_R, FISHING_ROD_L;
    private static Profile TORCH_R, TORCH_L;
    private static Profile LANTERN_R, LANTERN_L;
    private static Profile REDSTONE_R, REDSTONE_L;
    private static Profile CREATURE_BUCKET_R, CREATURE_BUCKET_L;
    private static Profile BUCKET_R, BUCKET_L;
    private static Profile MINECART_R, MINECART_L;
    private static Profile BOAT_R, BOAT_L;
    private static Profile BUTTON_PLATE_R, BUTTON_PLATE_L;
    private static Profile TRAPDOOR_R, TRAPDOOR_L;
    private static Profile CARPET_R, CARPET_L;
    private static Profile BED_R, BED_L;
    private static Profile INGREDIENT_R, INGREDIENT_L;

    // --- GLOBAL snapshot (base) + SPECIFIC override (delta rispetto al global) ---
    private static final class TransformOverride {
        /**
         * Per-field difference between a kind's committed profile and the hand's global at commit
         * time; all zeros means the kind follows the global exactly.
         */
        float scale;
        float offX, offY, offZ;
        float rotX, rotY, rotZ;
        float pivotX, pivotY, pivotZ;

        /**
         * Stores target minus base for every transform field, so a base offY of 0.1 and a target
         * of 0.4 record 0.3; flags and physics fields are not part of the delta.
         */
        void set(Profile base, Profile target) {
            scale = target.scale - base.scale;
            offX = target.offX - base.offX;
            offY = target.offY - base.offY;
            offZ = target.offZ - base.offZ;
            rotX = target.rotX - base.rotX;
            rotY = target.rotY - base.rotY;
            rotZ = target.rotZ - base.rotZ;
            pivotX = target.pivotX - base.pivotX;
            pivotY = target.pivotY - base.pivotY;
            pivotZ = target.pivotZ - base.pivotZ;
        }
    }

    /**
     * One per-item override. A null field means "not set here", and lookups then fall back to the
     * kind's group data or to the defaults.
     */
    private static final class SpecificEntry {
        /**
         * Kind used when this item is handled; callers only fill it in while it is still null, so
         * the first non-null kind given wins.
         */
        VanillaFirstPersonItemLayer.ToolKind kind;
        String model;
        String renamed;
        // Main-hand player animations triggered by this specific item.
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> customAnimation;
        // Item-state player animations; customAnimation is used when these are absent.
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> customItemAnimations;
        java.util.List<String> particleEmitters;
        java.util.List<EnchantmentParticleVariant> enchantmentParticleVariants;
        java.util.List<PunchyTuningConfig.BetterCombatEntry> betterCombat;
        Boolean hideAboveInterface;
        JsonElement bonePhysics;
        Profile right;
        Profile left;

        SpecificEntry(VanillaFirstPersonItemLayer.ToolKind kind) {
            this.kind = kind;
        }

        /**
         * Returns the hand's profile, which may be null when only the other hand was set.
         */
        Profile get(boolean left) {
            return left ? this.left : this.right;
        }

        void set(boolean left, Profile profile) {
            if (left) {
                this.left = profile;
            } else {
                this.right = profile;
            }
        }
    }

    // Extra particle emitters enabled when the stack carries matching enchantments.
    public static final class EnchantmentParticleVariant {
        /**
         * Requirements combined with OR when matchAny is true, otherwise with AND; the factory
         * guarantees the list is non-empty and unmodifiable.
         */
        private final List<EnchantmentRequirement> requirements;
        private final boolean matchAny;
        /**
         * Variants that match are applied in ascending priority, so a higher number adds its
         * emitters later in the merged list.
         */
        private final int priority;
        private final List<String> particleEmitters;

        private EnchantmentParticleVariant(List<EnchantmentRequirement> requirements,
                                           boolean matchAny,
                                           int priority,
                                           List<String> particleEmitters) {
            this.requirements = requirements;
            this.matchAny = matchAny;
            this.priority = priority;
            this.particleEmitters = particleEmitters;
        }

        /**
         * Checks the stack against the requirements, using AND unless matchAny is set.
         */
        boolean matches(class_1799 stack) {
            // An empty requirement list fails outright instead of passing vacuously in AND mode.
            if (stack == null || stack.method_7960() || requirements.isEmpty()) return false;
            // In OR mode the first requirement that matches decides; in AND mode below, the first
            // one that fails decides.
            if (matchAny) {
                for (EnchantmentRequirement requirement : requirements) {
                    if (requirement.matches(stack)) return true;
                }
                return false;
            }
            for (EnchantmentRequirement requirement : requirements) {
                if (!requirement.matches(stack)) return false;
            }
            return true;
        }
    }

    // A negative maxLevel means no upper bound.
    private record EnchantmentRequirement(class_2960 id, int minLevel, int maxLevel) {
        /**
         * Reads the stack's level for this enchantment id from the registry reached through
         * class_310.method_1551().field_1687, and tests it against the level range.
         */
        boolean matches(class_1799 stack) {
            // Without field_1687 there is no registry to look the id up in, so the requirement
            // fails.
            if (id == null || class_310.method_1551().field_1687 == null) return false;
            try {
                class_7225.class_7226<class_1887> registry = class_310.method_1551().field_1687.method_30349()
                        .method_46762(class_7924.field_41265);
                class_6880.class_6883<class_1887> holder =
                        registry.method_46747(class_5321.method_29179(class_7924.field_41265, id));
                int level = class_1890.method_8225(holder, stack);
                // A level of 3 passes minLevel 2 with maxLevel -1, because the negative maximum
                // removes the upper bound, but fails maxLevel 2; with minLevel 0 a level of 0 also
                // passes.
                return level >= minLevel && (maxLevel < 0 || level <= maxLevel);
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * Delta per kind for the right hand; resetDefaults fills every kind with zeros, and
     * getOverride creates an entry lazily if one is missing.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDE_RIGHT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);

    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDE_LEFT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);

    /**
     * Overrides keyed only by item id; this is the last fallback in getSpecificEntry and the only
     * map that getSpecificProfile creates entries in.
     */
    private static final Map<net.minecraft.class_2960, SpecificEntry> ITEM_SPECIFICS = new HashMap<>();
    /**
     * Overrides for an item id paired with a custom model data value, used when the stack carries
     * that value and no name-keyed entry matches.
     */
    private static final Map<net.minecraft.class_2960, Map<Integer, SpecificEntry>> ITEM_SPECIFICS_BY_MODEL = new HashMap<>();
    /**
     * Overrides for an item id paired with a normalized custom name; these rank above model-data
     * entries in getSpecificEntry.
     */
    private static final Map<net.minecraft.class_2960, Map<String, SpecificEntry>> ITEM_SPECIFICS_BY_RENAMED = new HashMap<>();
    /**
     * Overrides needing both the model data value and the custom name to match; this map is
     * checked first.
     */
    private static final Map<net.minecraft.class_2960, Map<Integer, Map<String, SpecificEntry>>> ITEM_SPECIFICS_BY_MODEL_AND_RENAMED = new HashMap<>();

    /**
     * Whether each kind still follows its hand's global profile; refreshKind only rebuilds
     * attached kinds, and a missing entry counts as attached.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_RIGHT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_LEFT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);

    /**
     * Per-kind player animations, used when a stack has no specific customAnimation list.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, java.util.List<PunchyTuningConfig.CustomAnimationEntry>> GROUP_ANIMATIONS =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    /**
     * Per-kind item-state animations; getCustomItemAnimation prefers these over GROUP_ANIMATIONS
     * for the same kind.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, java.util.List<PunchyTuningConfig.CustomAnimationEntry>> GROUP_ITEM_ANIMATIONS =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    /**
     * Per-kind particle emitter lists, which are the final fallback in getParticleEmitters.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, java.util.List<String>> GROUP_PARTICLE_EMITTERS =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    /**
     * Per-kind combat entries; an empty list here is skipped by getBetterCombat.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, java.util.List<PunchyTuningConfig.BetterCombatEntry>> GROUP_BETTER_COMBAT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    /**
     * Memoizes getCustomItemAnimation by a key built from id, model data, name and kind; null
     * results are cached too, and every method that changes animation data clears it.
     */
    private static final Map<String, java.util.List<PunchyTuningConfig.CustomAnimationEntry>> CUSTOM_ITEM_ANIMATION_CACHE =
            new HashMap<>();

    /**
     * Null means no defaults; setDefaultAnimations stores null for an empty list so that merges
     * treat "empty" and "absent" alike.
     */
    private static java.util.List<PunchyTuningConfig.CustomAnimationEntry> DEFAULT_ANIMATIONS;
    private static java.util.List<PunchyTuningConfig.BetterCombatEntry> DEFAULT_BETTER_COMBAT;

    static {
        // Builds every profile and override before any static method can be called, so get never
        // sees an unset field.
        resetDefaults();
    }

    private static void clearCustomItemAnimationCache() {
        CUSTOM_ITEM_ANIMATION_CACHE.clear();
    }

    /**
     * Reads the path from method_12832 and returns ZXY only for the five container and piston
     * paths listed; a null id and every other path use XYZ.
     */
    public static RotationOrder rotationOrderForItemId(net.minecraft.class_2960 itemId) {
        if (itemId == null) return RotationOrder.XYZ;
        String path = itemId.method_12832();
        if ("chest".equals(path) || "trapped_chest".equals(path) || "ender_chest".equals(path) ||
                "piston".equals(path) || "sticky_piston".equals(path)) {
            return RotationOrder.ZXY;
        }
        return RotationOrder.XYZ;
    }

    /**
     * Rotates the profile about its own local axis. It rebuilds the current rotation as a
     * quaternion, multiplies the delta in on the right, and writes the result back as normalized
     * Euler degrees in the same order.
     */
    public static void rotateProfileLocal(Profile profile, RotationOrder order, char axis, float deltaDegrees) {
        // A zero delta returns early, so the stored angles are not re-extracted and cannot drift
        // through the round trip.
        if (profile == null || order == null || deltaDegrees == 0.0f) return;
        Quaternionf rotation = quaternionFromProfile(profile, order);
        float radians = (float) Math.toRadians(deltaDegrees);
        Quaternionf delta = new Quaternionf();
        switch (Character.toUpperCase(axis)) {
            case 'X' -> delta.rotationX(radians);
            case 'Y' -> delta.rotationY(radians);
            case 'Z' -> delta.rotationZ(radians);
            // An axis other than X, Y or Z, in either case, leaves the profile untouched.
            default -> {
                return;
            }
        }
        // Multiplying on the right applies the delta in the profile's rotated frame, not in hand
        // space.
        rotation.mul(delta);
        Vector3f euler = eulerFromQuaternion(rotation, order);
        // Extracted angles can differ from the inputs while describing the same orientation, for
        // example X 180 with Y 0 may come back as another equivalent triple.
        profile.rotX = normalizeDegrees((float) Math.toDegrees(euler.x));
        profile.rotY = normalizeDegrees((float) Math.toDegrees(euler.y));
        profile.rotZ = normalizeDegrees((float) Math.toDegrees(euler.z));
        profile.recomputeRadians();
    }

    /**
     * Builds the rotation from the stored degrees rather than the cached radians, so it is correct
     * even when recomputeRadians has not been called yet.
     */
    private static Quaternionf quaternionFromProfile(Profile profile, RotationOrder order) {
        Quaternionf rotation = new Quaternionf().identity();
        float rotX = (float) Math.toRadians(profile.rotX);
        float rotY = (float) Math.toRadians(profile.rotY);
        float rotZ = (float) Math.toRadians(profile.rotZ);
        // ZXY chains rotateZ, then rotateX, then rotateY; eulerFromQuaternion must unpack with the
        // same order to get back matching angles.
        if (order == RotationOrder.ZXY) {
            rotation.rotateZ(rotZ).rotateX(rotX).rotateY(rotY);
        } else {
            rotation.rotateX(rotX).rotateY(rotY).rotateZ(rotZ);
        }
        return rotation;
    }

    /**
     * Converts to a 3x3 matrix and reads the angles back from its entries with the extractor that
     * matches the order.
     */
    private static Vector3f eulerFromQuaternion(Quaternionf rotation, RotationOrder order) {
        Matrix3f matrix = new Matrix3f().set(rotation);
        return order == RotationOrder.ZXY ? extractEulerZxy(matrix) : extractEulerXyz(matrix);
    }

    /**
     * Gets Y from the arcsine of m20 and X and Z from atan2 of neighbouring entries, the inverse
     * of the X-then-Y-then-Z chain.
     */
    private static Vector3f extractEulerXyz(Matrix3f matrix) {
        float y = (float) Math.asin(clampUnit(matrix.m20()));
        float cy = (float) Math.cos(y);
        float x, z;
        // When Y is near ±90 degrees, cos(y) is near zero and X and Z turn about the same axis, so
        // Z is pinned to 0 and the whole remaining turn goes into X.
        if (Math.abs(cy) > 1.0e-5f) {
            x = (float) Math.atan2(-matrix.m21(), matrix.m22());
            z = (float) Math.atan2(-matrix.m10(), matrix.m00());
        } else {
            x = (float) Math.atan2(matrix.m12(), matrix.m11());
            z = 0.0f;
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Same approach for Z-then-X-then-Y: X comes from the arcsine of m12, and Y and Z from atan2.
     */
    private static Vector3f extractEulerZxy(Matrix3f matrix) {
        float x = (float) Math.asin(clampUnit(matrix.m12()));
        float cx = (float) Math.cos(x);
        float y, z;
        // When X is near ±90 degrees, Y and Z collapse onto one axis, so Y is set to 0 and the
        // remaining turn goes into Z.
        if (Math.abs(cx) > 1.0e-5f) {
            y = (float) Math.atan2(-matrix.m02(), matrix.m22());
            z = (float) Math.atan2(-matrix.m10(), matrix.m11());
        } else {
            y = 0.0f;
            z = (float) Math.atan2(matrix.m01(), matrix.m00());
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Float rounding can push a matrix entry slightly past ±1, where asin would return NaN;
     * clamping keeps the angle finite.
     */
    private static float clampUnit(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    /**
     * Brings the angle into [-180, 180] using Java's sign-keeping remainder: 200 becomes -160,
     * -190 becomes 170, and 540 stays at 180.
     */
    private static float normalizeDegrees(float degrees) {
        float normalized = degrees % 360.0f;
        if (normalized > 180.0f) {
            normalized -= 360.0f;
        } else if (normalized < -180.0f) {
            normalized += 360.0f;
        }
        return normalized;
    }

    // default (value per categoria = 0)
    public static void resetDefaults() {
        // Restores everything to neutral. It re-attaches all kinds, drops group and default data
        // and the animation cache, rebuilds every profile at scale 1 with zero transforms, zeroes
        // all overrides, clears ITEM_SPECIFICS and re-derives every kind.
        resetAttachments();
        GROUP_ANIMATIONS.clear();
        GROUP_ITEM_ANIMATIONS.clear();
        GROUP_PARTICLE_EMITTERS.clear();
        GROUP_BETTER_COMBAT.clear();
        clearCustomItemAnimationCache();
        DEFAULT_ANIMATIONS = null;
        DEFAULT_BETTER_COMBAT = null;

        GLOBAL_RIGHT = new Profile(
                1.0f,
                // translation (hand space)
                0.0f, 0.0f, 0.0f,
                // rotation (deg)
                0.0f, 0.0f, 0.0f
        );
        // The left global starts as the mirror of the right one, which for the identity profile
        // only flips the sign of the zeros.
        GLOBAL_LEFT = GLOBAL_RIGHT.mirror();

        EMPTY_R = blankProfile();
        EMPTY_L = blankProfile();

        AXE_R = blankProfile();
        AXE_L = blankProfile();

        PICKAXE_R = blankProfile();
        PICKAXE_L = blankProfile();

        HOE_R = blankProfile();
        HOE_L = blankProfile();

        SWORD_R = blankProfile();
        SWORD_L = blankProfile();

        SHOVEL_R = blankProfile();
        SHOVEL_L = blankProfile();

        SHIELD_R = blankProfile();
        SHIELD_L = blankProfile();

        BLOCK_R = blankProfile();
        BLOCK_L = blankProfile();
        // 3D cube profiles
        FULL_BLOCK_R = blankProfile();
        FULL_BLOCK_L = blankProfile();
        BUILDING_BLOCKS_R = blankProfile();
        BUILDING_BLOCKS_L = blankProfile();
        COLORED_BLOCKS_R = blankProfile();
        COLORED_BLOCKS_L = blankProfile();
        NATURAL_BLOCKS_R = blankProfile();
        NATURAL_BLOCKS_L = blankProfile();
        FUNCTIONAL_BLOCKS_R = blankProfile();
        FUNCTIONAL_BLOCKS_L = blankProfile();

        CHEST_R = blankProfile();
        CHEST_L = blankProfile();
        // The only kind that starts with a physics mode; refreshKind later rewrites its transform
        // but keeps the FORWARD_PENDULUM mode.
        FLOWER_PENDULUM_R = new Profile(
                1.0f,
                0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f,
                PhysicsMode.FORWARD_PENDULUM
        );
        FLOWER_PENDULUM_L = FLOWER_PENDULUM_R.mirror();
        TORCH_R = blankProfile();
        TORCH_L = blankProfile();
        LANTERN_R = blankProfile();
        // The left lantern is built by mirroring rather than as a blank, so it copies the right
        // lantern's mode and flags.
        LANTERN_L = LANTERN_R.mirror();
        REDSTONE_R = blankProfile();
        REDSTONE_L = blankProfile();
        CREATURE_BUCKET_R = blankProfile();
        CREATURE_BUCKET_L = blankProfile();
        BUCKET_R = blankProfile();
        BUCKET_L = blankProfile();
        MINECART_R = blankProfile();
        MINECART_L = blankProfile();
        BOAT_R = blankProfile();
        BOAT_L = blankProfile();
        BUTTON_PLATE_R = blankProfile();
        BUTTON_PLATE_L = blankProfile();
        TRAPDOOR_R = blankProfile();
        TRAPDOOR_L = blankProfile();
        CARPET_R = blankProfile();
        CARPET_L = blankProfile();
        BED_R = blankProfile();
        BED_L = blankProfile();
        INGREDIENT_R = blankProfile();
        INGREDIENT_L = blankProfile();

        BOW_R = blankProfile();
        BOW_L = blankProfile();

        ARROW_R = blankProfile();
        ARROW_L = blankProfile();

        CROSSBOW_R = blankProfile();
        CROSSBOW_L = blankProfile();

        SPYGLASS_R = blankProfile();
        SPYGLASS_L = blankProfile();

        FLINT_R = blankProfile();
        FLINT_L = blankProfile();

        FOOD_R = blankProfile();
        FOOD_L = blankProfile();

        SHUBBA_R = blankProfile();
        SHUBBA_L = blankProfile();

        MACE_R = blankProfile();
        MACE_L = blankProfile();

        SPEAR_R = blankProfile();
        SPEAR_L = blankProfile();

        TRIDENT_R = blankProfile();
        TRIDENT_L = blankProfile();

        FISHING_ROD_R = blankProfile();
        FISHING_ROD_L = blankProfile();

        // reset overrides
        OVERRIDE_RIGHT.clear();
        OVERRIDE_LEFT.clear();
        // Gives every kind a zero delta for both hands, so the refresh below sets each attached
        // kind exactly equal to its hand's global.
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            OVERRIDE_RIGHT.put(kind, new TransformOverride());
            OVERRIDE_LEFT.put(kind, new TransformOverride());
        }
        // Only the bare-id map is cleared here; the model-data and name maps are emptied by
        // clearSpecifics.
        ITEM_SPECIFICS.clear();

        // Runs last so that the new profile objects are derived from the new globals and zero
        // overrides.
        refreshAll();
    }

    /**
     * Stores the list as given, including an empty one, whereas setGroupAnimation removes the kind
     * for an empty list; a null kind or list is ignored.
     */
    public static void applyGroupAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
                                           java.util.List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null || anims == null) return;
        GROUP_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * An empty or null list turns defaults off; both branches clear the cache because merged
     * results depend on DEFAULT_ANIMATIONS.
     */
    public static void setDefaultAnimations(java.util.List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (anims == null || anims.isEmpty()) {
            DEFAULT_ANIMATIONS = null;
            clearCustomItemAnimationCache();
            return;
        }
        DEFAULT_ANIMATIONS = anims;
        clearCustomItemAnimationCache();
    }

    /**
     * An empty list is stored as null, so getBetterCombat returns null rather than an empty list
     * when nothing applies.
     */
    public static void setDefaultBetterCombat(java.util.List<PunchyTuningConfig.BetterCombatEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            DEFAULT_BETTER_COMBAT = null;
            return;
        }
        DEFAULT_BETTER_COMBAT = entries;
    }

    /**
     * An empty or null list removes the kind's group animations, so lookups for that kind fall
     * straight through to the defaults.
     */
    public static void setGroupAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
                                         java.util.List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null) {
            return;
        }
        if (anims == null || anims.isEmpty()) {
            GROUP_ANIMATIONS.remove(kind);
            clearCustomItemAnimationCache();
            return;
        }
        GROUP_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * Stores even an empty list, which then hides GROUP_ANIMATIONS for that kind in
     * getCustomItemAnimation.
     */
    public static void applyGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
                                               java.util.List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null || anims == null) return;
        GROUP_ITEM_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * Empty or null removes the kind's item animations, letting getCustomItemAnimation fall back
     * to GROUP_ANIMATIONS.
     */
    public static void setGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind kind,
                                             java.util.List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null) {
            return;
        }
        if (anims == null || anims.isEmpty()) {
            GROUP_ITEM_ANIMATIONS.remove(kind);
            clearCustomItemAnimationCache();
            return;
        }
        GROUP_ITEM_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * Unlike the other group setters, this one stores a new copy of the list, so later changes to
     * the caller's list do not show up here.
     */
    public static void applyGroupParticleEmitters(VanillaFirstPersonItemLayer.ToolKind kind,
                                                  java.util.List<String> emitters) {
        if (kind == null || emitters == null) return;
        GROUP_PARTICLE_EMITTERS.put(kind, new java.util.ArrayList<>(emitters));
    }

    /**
     * The list is stored as given; an empty one is kept but skipped by getBetterCombat.
     */
    public static void applyGroupBetterCombat(VanillaFirstPersonItemLayer.ToolKind kind,
                                              java.util.List<PunchyTuningConfig.BetterCombatEntry> anims) {
        if (kind == null || anims == null) return;
        GROUP_BETTER_COMBAT.put(kind, anims);
    }

    // -------- stack -> kind attachment state (replica/original) --------

    public static void resetAttachments() {
        // Marks every kind as attached for both hands; it does not refresh profiles itself, and
        // resetDefaults refreshes afterwards.
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            ATTACHED_RIGHT.put(kind, Boolean.TRUE);
            ATTACHED_LEFT.put(kind, Boolean.TRUE);
        }
    }

    /**
     * A null kind is ignored, so a detached state is never recorded under a null key.
     */
    private static void setAttachmentState(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, boolean attached) {
        if (kind == null) {
            return;
        }
        EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
        map.put(kind, attached);
    }

    /**
     * A null kind, or one with no recorded state, counts as attached.
     */
    public static boolean isKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return true;
        }
        return (left ? ATTACHED_LEFT : ATTACHED_RIGHT).getOrDefault(kind, Boolean.TRUE);
    }

    /**
     * After this, global changes and refreshes leave the kind's profile as it is, apart from
     * recomputing its radians.
     */
    public static void markKindDetached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        setAttachmentState(kind, left, false);
    }

    /**
     * Re-attaching rebuilds the profile right away from the current global plus the last committed
     * delta, so a global changed while the kind was detached takes effect now.
     */
    public static void markKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        setAttachmentState(kind, left, true);
        refreshKind(kind, left);
    }

    /**
     * Scale 1 with zero offsets, rotations and pivot and PhysicsMode.NONE, which is what a zero
     * override over the default global yields.
     */
    private static Profile blankProfile() {
        return new Profile(
                1.0f,
                0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f
        );
    }

    // -------- get/apply --------

    public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind) {
        // Shorthand for the right-hand profile.
        return get(kind, false);
    }

    /**
     * Returns the live stored object, not a copy. The kind must be non-null, because a switch on a
     * null enum throws NullPointerException, and direct edits need commitKind to survive the next
     * global refresh.
     */
    public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        return switch (kind) {
            case EMPTY_HAND -> left ? EMPTY_L : EMPTY_R;
            case AXE -> left ? AXE_L : AXE_R;
            case PICKAXE -> left ? PICKAXE_L : PICKAXE_R;
            case HOE -> left ? HOE_L : HOE_R;
            case SWORD -> left ? SWORD_L : SWORD_R;
            case SHOVEL -> left ? SHOVEL_L : SHOVEL_R;
            case SHIELD -> left ? SHIELD_L : SHIELD_R;
            case BLOCK -> left ? BLOCK_L : BLOCK_R;
            case FULL_BLOCK -> left ? FULL_BLOCK_L : FULL_BLOCK_R;
            case BUILDING_BLOCKS -> left ? BUILDING_BLOCKS_L : BUILDING_BLOCKS_R;
            case COLORED_BLOCKS -> left ? COLORED_BLOCKS_L : COLORED_BLOCKS_R;
            case NATURAL_BLOCKS -> left ? NATURAL_BLOCKS_L : NATURAL_BLOCKS_R;
            case FUNCTIONAL_BLOCKS -> left ? FUNCTIONAL_BLOCKS_L : FUNCTIONAL_BLOCKS_R;
            case CHEST -> left ? CHEST_L : CHEST_R;
            case FLOWER_PENDULUM -> left ? FLOWER_PENDULUM_L : FLOWER_PENDULUM_R;
            case CREATURE_BUCKET -> left ? CREATURE_BUCKET_L : CREATURE_BUCKET_R;
            case BUCKET -> left ? BUCKET_L : BUCKET_R;
            case MINECART -> left ? MINECART_L : MINECART_R;
            case BOAT -> left ? BOAT_L : BOAT_R;
            case BUTTON_PLATE -> left ? BUTTON_PLATE_L : BUTTON_PLATE_R;
            case TRAPDOOR -> left ? TRAPDOOR_L : TRAPDOOR_R;
            case CARPET -> left ? CARPET_L : CARPET_R;
            case BED -> left ? BED_L : BED_R;
            case TORCH -> left ? TORCH_L : TORCH_R;
            case LANTERN -> left ? LANTERN_L : LANTERN_R;
            case REDSTONE -> left ? REDSTONE_L : REDSTONE_R;
            case INGREDIENT -> left ? INGREDIENT_L : INGREDIENT_R;
            case BOW -> left ? BOW_L : BOW_R;
            case ARROW -> left ? ARROW_L : ARROW_R;
            case CROSSBOW -> left ? CROSSBOW_L : CROSSBOW_R;
            case SPYGLASS -> left ? SPYGLASS_L : SPYGLASS_R;
            case FLINT -> left ? FLINT_L : FLINT_R;
            case FOOD -> left ? FOOD_L : FOOD_R;
            case SHUBBA_DUCK -> left ? SHUBBA_L : SHUBBA_R;
            case MACE -> left ? MACE_L : MACE_R;
            case SPEAR -> left ? SPEAR_L : SPEAR_R;
            case TRIDENT -> left ? TRIDENT_L : TRIDENT_R;
            case FISHING_ROD -> left ? FISHING_ROD_L : FISHING_ROD_R;
        };
    }

    /**
     * Returns the live global profile; after editing it directly, call commitGlobal so that
     * radians and every kind are updated.
     */
    public static Profile getGlobal(boolean left) {
        return left ? GLOBAL_LEFT : GLOBAL_RIGHT;
    }

    /**
     * Copies all fields, flags included, into the stored global, then rebuilds every kind for that
     * hand; the other hand's global is unchanged.
     */
    public static void applyGlobal(boolean left, Profile p) {
        if (p == null) return;
        Profile dst = getGlobal(left);
        // Copied into the existing object rather than replacing it, so references from getGlobal
        // stay current.
        copyAll(p, dst);
        dst.recomputeRadians();
        refresh(left);
    }

    /**
     * Independent copy; changes to it take effect only when passed back through applyGlobal.
     */
    public static Profile snapshotGlobal(boolean left) {
        Profile base = getGlobal(left);
        return copyProfile(base);
    }

    /**
     * Finishes direct edits made on the getGlobal object: recomputes its radians, then rebuilds
     * every kind of that hand from the new base.
     */
    public static void commitGlobal(boolean left) {
        getGlobal(left).recomputeRadians();
        refresh(left);
    }

    /**
     * Writes a full profile into the kind, then commits it, so for an attached kind the result
     * keeps p's transform: a global offX of 0.1 and p.offX 0.3 store +0.2 and rebuild to 0.3.
     */
    public static void apply(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, Profile p) {
        if (p == null) return;
        Profile dst = get(kind, left);
        copyAll(p, dst);
        dst.recomputeRadians();
        commitKind(kind, left);
    }

    /**
     * Records the kind's current profile as a delta against the current global, then rebuilds it;
     * calling this after editing get()'s object keeps the edit across later global changes.
     */
    public static void commitKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile base = getGlobal(left);
        Profile dst = get(kind, left);

        TransformOverride override = getOverride(kind, left);
        // Uses the global as it is now, so an edit committed while the global had offX 0.1 stays
        // 0.2 above whatever the global's offX later becomes.
        override.set(base, dst);

        refreshKind(kind, left);
    }

    /**
     * Independent copy of the kind's profile, suitable as an editing buffer for apply.
     */
    public static Profile snapshot(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile s = get(kind, left);
        return copyProfile(s);
    }

    // -------- apply pipeline: result = global + override --------

    private static void refresh(boolean left) {
        // Rebuilds every kind of one hand; detached kinds only get their radians recomputed.
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            refreshKind(kind, left);
        }
    }

    /**
     * Rebuilds both hands, right first; the hands share no state, so the order has no effect on
     * the result.
     */
    public static void refreshAll() {
        refresh(false);
        refresh(true);
    }

    /**
     * Sets each transform field of the kind to the global value plus the stored delta. Flags,
     * physics mode and physics settings are left as they are.
     */
    private static void refreshKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile dst = get(kind, left);
        if (dst == null) return;

        // A detached kind keeps whatever transform it was last given, so a global edit does not
        // move it.
        if (!isKindAttached(kind, left)) {
            // Detached kinds keep their own transform; only the cached radians are refreshed.
            dst.recomputeRadians();
            return;
        }

        Profile base = getGlobal(left);
        TransformOverride override = getOverride(kind, left);
        // Neither value should be null after resetDefaults and getOverride, but the guard keeps a
        // partly initialised state from throwing.
        if (base == null || override == null) return;

        copyAnchor(base, dst);

        // Override is a delta relative to the global profile captured during commitKind().
        float nextScale = base.scale + override.scale;
        float nextOffX = base.offX + override.offX;
        float nextOffY = base.offY + override.offY;
        float nextOffZ = base.offZ + override.offZ;
        float nextPivotX = base.pivotX + override.pivotX;
        float nextPivotY = base.pivotY + override.pivotY;
        float nextPivotZ = base.pivotZ + override.pivotZ;
        float nextRotX = base.rotX + override.rotX;
        float nextRotY = base.rotY + override.rotY;
        float nextRotZ = base.rotZ + override.rotZ;

        dst.scale = nextScale;
        dst.offX = nextOffX;
        dst.offY = nextOffY;
        dst.offZ = nextOffZ;
        dst.pivotX = nextPivotX;
        dst.pivotY = nextPivotY;
        dst.pivotZ = nextPivotZ;
        dst.rotX = nextRotX;
        dst.rotY = nextRotY;
        dst.rotZ = nextRotZ;

        // Needed because the rotation fields were just rewritten; without it the renderer would
        // keep using the old radians.
        dst.recomputeRadians();
    }

    /**
     * Creates and stores a zero delta on first use, so a kind missing from the map behaves like
     * one that follows the global exactly.
     */
    private static TransformOverride getOverride(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        EnumMap<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> map = left ? OVERRIDE_LEFT : OVERRIDE_RIGHT;
        TransformOverride ovr = map.get(kind);
        if (ovr == null) {
            ovr = new TransformOverride();
            map.put(kind, ovr);
        }
        return ovr;
    }

    /**
     * Copies scale, offsets and pivot only; rotations and flags stay as they were in dst.
     */
    private static void copyAnchor(Profile src, Profile dst) {
        dst.scale = src.scale;
        dst.offX = src.offX;
        dst.offY = src.offY;
        dst.offZ = src.offZ;
        dst.pivotX = src.pivotX;
        dst.pivotY = src.pivotY;
        dst.pivotZ = src.pivotZ;
    }

    /**
     * Copies every field, giving dst its own PhysicsSettings copy so that later edits to src's
     * settings do not reach it; radians are not recomputed here.
     */
    private static void copyAll(Profile src, Profile dst) {
        copyAnchor(src, dst);
        dst.rotX = src.rotX;
        dst.rotY = src.rotY;
        dst.rotZ = src.rotZ;
        dst.disableSprintLateralTilt = src.disableSprintLateralTilt;
        dst.keepArmTuning = src.keepArmTuning;
        dst.keepTriggerArmTuning = src.keepTriggerArmTuning;
        dst.physicsMode = src.physicsMode;
        // Copying instead of sharing keeps a profile's physics settings from changing when another
        // profile's are edited.
        dst.physicsSettings = src.physicsSettings == null ? null : src.physicsSettings.copy();
    }

    /**
     * New Profile with its own radians and its own physics settings copy; used wherever a caller
     * must not hold the stored object.
     */
    private static Profile copyProfile(Profile src) {
        Profile copy = new Profile(
                src.scale,
                src.offX, src.offY, src.offZ,
                src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ,
                src.physicsMode
        );
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        if (src.physicsSettings != null) {
            copy.physicsSettings = src.physicsSettings.copy();
        }
        return copy;
    }

    /**
     * Starting profile for a new item override: a copy of the kind's current profile, with physics
     * removed for bucket kinds.
     */
    private static Profile createSpecificSeedProfile(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile seeded = copyProfile(snapshot(kind, left));
        if (kind == VanillaFirstPersonItemLayer.ToolKind.BUCKET || kind == VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET) {
            // Bucket items start without pendulum physics.
            seeded.physicsMode = PhysicsMode.NONE;
            seeded.physicsSettings = null;
        }
        return seeded;
    }

    /**
     * Looks up the registry id of stack.method_7909() through field_41178; an absent stack or one
     * whose method_7960 is true gives null, which stops every specific lookup.
     */
    private static net.minecraft.class_2960 idFor(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        return net.minecraft.class_7923.field_41178.method_10221(stack.method_7909());
    }

    /**
     * Returns the kind stored on the most specific matching override, or null when no override
     * matches or its kind was never set.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveOverriddenKind(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.kind != null) {
            return entry.kind;
        }
        return null;
    }

    /**
     * Checks the bare-id map only, so overrides keyed by model data or name are not considered.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveSpecificKind(net.minecraft.class_2960 id) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry == null ? null : entry.kind;
    }

    /**
     * Uses the matching override's profile for that hand if it has one; otherwise the kind's
     * profile, so an override with only a right profile still uses the kind profile for the left
     * hand.
     */
    public static Profile resolveProfile(class_1799 stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null) {
            Profile profile = entry.get(left);
            if (profile != null) {
                return profile;
            }
        }
        return get(kind, left);
    }

    /**
     * True when any of the four maps has an entry matching this stack, even if that entry has no
     * profiles.
     */
    public static boolean hasSpecificProfile(class_1799 stack) {
        return getSpecificEntry(stack) != null;
    }

    /**
     * Reads only the bare-id map and never creates anything; returns null when the entry or that
     * hand's profile is missing.
     */
    public static Profile getSpecificProfileIfPresent(net.minecraft.class_2960 id, boolean left) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry == null ? null : entry.get(left);
    }

    public static Profile getSpecificProfileOnly(net.minecraft.class_2960 id, boolean left) {
        return getSpecificProfileIfPresent(id, left);
    }

    /**
     * Get-or-create for the bare-id override. It adds an entry and seeds the hand's profile from
     * the kind when either is missing, so callers always receive a stored, editable profile.
     */
    public static Profile getSpecificProfile(net.minecraft.class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (id == null) return null;
        // A new entry takes the given kind; an existing entry keeps its kind unless that kind was
        // null.
        SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind));
        if (entry.kind == null) {
            entry.kind = kind;
        }

        Profile profile = entry.get(left);
        // Seeding copies the kind's current transform, so a new override starts out looking the
        // same as the kind's profile.
        if (profile == null) {
            profile = createSpecificSeedProfile(kind, left);
            entry.set(left, profile);
        }
        return profile;
    }

    /**
     * Get-or-create starting from a stack. It edits the most specific override that already
     * matches and creates a bare-id entry only when none does.
     */
    public static Profile getSpecificProfile(class_1799 stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (stack == null || stack.method_7960()) return null;
        net.minecraft.class_2960 id = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null) return null;
        // Reuses a model-data or name entry if one matches, so edits go to the override that the
        // renderer would actually pick.
        SpecificEntry resolved = getSpecificEntry(stack);
        if (resolved != null) {
            if (resolved.kind == null) {
                resolved.kind = kind;
            }

            Profile existing = resolved.get(left);
            if (existing != null) {
                return existing;
            }
            existing = createSpecificSeedProfile(kind, left);
            resolved.set(left, existing);
            return existing;
        }
        // No override matches, so an entry keyed only by id is created; it then applies to every
        // stack of this item that lacks a more specific override.
        return getSpecificProfile(id, kind, left);
    }

    /**
     * Copies only the bare-id overrides, keyed by id; use snapshotSpecificsDetailed to include the
     * model-data and name variants.
     */
    public static Map<net.minecraft.class_2960, SpecificSnapshot> snapshotSpecifics() {
        Map<net.minecraft.class_2960, SpecificSnapshot> copy = new HashMap<>();
        ITEM_SPECIFICS.forEach((id, entry) ->
                copy.put(id, new SpecificSnapshot(
                        entry.kind,
                        entry.right != null ? copyProfile(entry.right) : null,
                        entry.left != null ? copyProfile(entry.left) : null
                ))
        );
        return copy;
    }

    /**
     * Lists every override from all four maps, in the order bare, model data, name, then both;
     * inside each map the order follows HashMap iteration and is not defined.
     */
    public static java.util.List<SpecificSnapshotDetailed> snapshotSpecificsDetailed() {
        java.util.List<SpecificSnapshotDetailed> out = new java.util.ArrayList<>();

        ITEM_SPECIFICS.forEach((id, entry) -> {
            SpecificSnapshotDetailed snap = toDetailedSnapshot(id, null, null, entry);
            if (snap != null) out.add(snap);
        });

        ITEM_SPECIFICS_BY_MODEL.forEach((id, perModel) -> {
            if (perModel == null) return;
            perModel.forEach((cmd, entry) -> {
                SpecificSnapshotDetailed snap = toDetailedSnapshot(id, cmd, null, entry);
                if (snap != null) out.add(snap);
            });
        });

        ITEM_SPECIFICS_BY_RENAMED.forEach((id, perRename) -> {
            if (perRename == null) return;
            perRename.forEach((renamed, entry) -> {
                SpecificSnapshotDetailed snap = toDetailedSnapshot(id, null, renamed, entry);
                if (snap != null) out.add(snap);
            });
        });

        ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.forEach((id, perModel) -> {
            if (perModel == null) return;
            perModel.forEach((cmd, perRename) -> {
                if (perRename == null) return;
                perRename.forEach((renamed, entry) -> {
                    SpecificSnapshotDetailed snap = toDetailedSnapshot(id, cmd, renamed, entry);
                    if (snap != null) out.add(snap);
                });
            });
        });

        return out;
    }

    /**
     * Returns null for a missing id or entry. Profiles are copied, so the snapshot cannot be used
     * to change stored state.
     */
    private static SpecificSnapshotDetailed toDetailedSnapshot(net.minecraft.class_2960 id,
                                                               Integer cmd,
                                                               String renamed,
                                                               SpecificEntry entry) {
        if (id == null || entry == null) return null;
        return new SpecificSnapshotDetailed(
                id,
                cmd,
                renamed,
                entry.model,
                entry.kind,
                entry.right != null ? copyProfile(entry.right) : null,
                entry.left != null ? copyProfile(entry.left) : null
        );
    }

    /**
     * Resolved animation list with defaults merged in; see getCustomAnimationInternal.
     */
    public static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimation(class_1799 stack) {
        return getCustomAnimationInternal(stack, true);
    }

    /**
     * Accepts entries whose normalized type is "jump" or "locomotionjump", in that order of
     * preference.
     */
    public static String getJumpAnimationName(class_1799 stack) {
        return getLocomotionAnimationName(stack, "jump", "locomotionjump");
    }

    /**
     * Tries "landing", then "land", then "locomotionlanding", so an entry typed
     * "Locomotion_Landing" is found only after the shorter names fail.
     */
    public static String getLandingAnimationName(class_1799 stack) {
        return getLocomotionAnimationName(stack, "landing", "land", "locomotionlanding");
    }

    /**
     * Searches each level separately, the item's own list first, then its kind's group list, then
     * the defaults, and returns the first name found; levels are not merged here.
     */
    public static String getLocomotionAnimationName(class_1799 stack, String... targetTypes) {
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> specific = getSpecificCustomAnimation(stack);
        String specificClip = findLocomotionAnimationName(specific, targetTypes);
        if (specificClip != null) return specificClip;

        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        if (kind != null) {
            String groupClip = findLocomotionAnimationName(GROUP_ANIMATIONS.get(kind), targetTypes);
            if (groupClip != null) return groupClip;
        }

        return findLocomotionAnimationName(DEFAULT_ANIMATIONS, targetTypes);
    }

    /**
     * The outer loop goes over target types, so an earlier target type wins even if an entry for a
     * later one comes first in the list.
     */
    private static String findLocomotionAnimationName(java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries,
                                                      String... targetTypes) {
        if (entries == null || entries.isEmpty() || targetTypes == null) return null;
        for (String targetType : targetTypes) {
            if (targetType == null || targetType.isBlank()) continue;
            // Lower-cases the type and removes underscores, hyphens and spaces, so
            // "Locomotion_Jump" and "locomotion jump" both become "locomotionjump".
            String normalizedTargetType = targetType.trim().toLowerCase(java.util.Locale.ROOT)
                    .replace("_", "")
                    .replace("-", "")
                    .replace(" ", "");
            for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
                if (entry == null || entry.type == null) continue;
                String normalized = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
                        .replace("_", "")
                        .replace("-", "")
                        .replace(" ", "");
                if (!normalizedTargetType.equals(normalized)) continue;
                String name = entry.animation;
                // Falls back from animation to name to var_1, skipping blank values; a matching
                // entry with all three blank is passed over.
                if (name == null || name.isBlank()) {
                    name = entry.name;
                }
                if (name == null || name.isBlank()) {
                    name = entry.var_1;
                }
                if (name != null && !name.isBlank()) {
                    return name.trim();
                }
            }
        }
        return null;
    }

    /**
     * Gathers every player animation entry from the defaults, groups and all four override maps;
     * item-state lists (customItemAnimations and GROUP_ITEM_ANIMATIONS) are not included.
     */
    public static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getAllCustomAnimations() {
        // An identity set removes an entry object referenced from several places, but keeps
        // separate objects with equal content.
        java.util.Set<PunchyTuningConfig.CustomAnimationEntry> unique =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        addCustomAnimations(unique, DEFAULT_ANIMATIONS);
        for (java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries : GROUP_ANIMATIONS.values()) {
            addCustomAnimations(unique, entries);
        }
        addSpecificCustomAnimations(unique, ITEM_SPECIFICS.values());
        for (Map<Integer, SpecificEntry> entries : ITEM_SPECIFICS_BY_MODEL.values()) {
            if (entries != null) {
                addSpecificCustomAnimations(unique, entries.values());
            }
        }
        for (Map<String, SpecificEntry> entries : ITEM_SPECIFICS_BY_RENAMED.values()) {
            if (entries != null) {
                addSpecificCustomAnimations(unique, entries.values());
            }
        }
        for (Map<Integer, Map<String, SpecificEntry>> byModel : ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.values()) {
            if (byModel == null) {
                continue;
            }
            for (Map<String, SpecificEntry> entries : byModel.values()) {
                if (entries != null) {
                    addSpecificCustomAnimations(unique, entries.values());
                }
            }
        }
        // Returns an unmodifiable list; List.copyOf rejects null elements, which
        // addCustomAnimations has already filtered out. Iteration order follows the identity set
        // and is not defined.
        return java.util.List.copyOf(unique);
    }

    /**
     * Adds only customAnimation from each entry and skips null entries.
     */
    private static void addSpecificCustomAnimations(java.util.Set<PunchyTuningConfig.CustomAnimationEntry> out,
                                                    java.util.Collection<SpecificEntry> entries) {
        if (entries == null) {
            return;
        }
        for (SpecificEntry entry : entries) {
            if (entry != null) {
                addCustomAnimations(out, entry.customAnimation);
            }
        }
    }

    /**
     * Skips null entries so that the final List.copyOf cannot fail.
     */
    private static void addCustomAnimations(java.util.Set<PunchyTuningConfig.CustomAnimationEntry> out,
                                            java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries) {
        if (entries == null) {
            return;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry != null) {
                out.add(entry);
            }
        }
    }

    /**
     * Same resolution as getCustomAnimation but without merging DEFAULT_ANIMATIONS.
     */
    public static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationWithoutDefaults(class_1799 stack) {
        return getCustomAnimationInternal(stack, false);
    }

    /**
     * Picks the item's own customAnimation, otherwise the group list for the kind that
     * ToolKindResolver returns, then optionally fills in defaults for keys that are missing.
     */
    private static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationInternal(class_1799 stack,
                                                                                                      boolean includeDefaults) {
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> resolved = null;
        SpecificEntry entry = getSpecificEntry(stack);
        // Any non-null list wins, including an empty one, which hides the group list; the merge
        // then returns the defaults.
        if (entry != null && entry.customAnimation != null) {
            resolved = entry.customAnimation;
        }
        if (resolved == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
            if (kind != null) {
                java.util.List<PunchyTuningConfig.CustomAnimationEntry> group = GROUP_ANIMATIONS.get(kind);
                if (group != null) {
                    resolved = group;
                }
            }
        }
        // Without defaults the chosen list is returned as the same object, so it may be null or
        // shared with stored state.
        return includeDefaults ? mergeAnimationEntries(resolved, DEFAULT_ANIMATIONS) : resolved;
    }

    /**
     * Checks the merged list, defaults included, for an entry whose normalized type equals the
     * normalized target.
     */
    public static boolean hasCustomAnimationType(class_1799 stack, String targetType) {
        if (targetType == null || targetType.isBlank()) {
            return false;
        }
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries = getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        String normalizedTarget = targetType.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            String normalizedType = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
                    .replace("_", "")
                    .replace("-", "")
                    .replace(" ", "");
            if (normalizedTarget.equals(normalizedType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves item-state animations in this order: the item's own customItemAnimations, its
     * customAnimation, the kind's item list, then the kind's player list, with defaults merged;
     * the result is cached per stack key.
     */
    public static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getCustomItemAnimation(class_1799 stack) {
        String cacheKey = customItemAnimationCacheKey(stack);
        // containsKey instead of a null check, so a cached null result is also served from the
        // cache.
        if (cacheKey != null && CUSTOM_ITEM_ANIMATION_CACHE.containsKey(cacheKey)) {
            return CUSTOM_ITEM_ANIMATION_CACHE.get(cacheKey);
        }
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> resolved = null;
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null) {
            if (entry.customItemAnimations != null) {
                resolved = entry.customItemAnimations;
            } else if (entry.customAnimation != null) {
                resolved = entry.customAnimation;
            }
        }
        if (resolved == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
            if (kind != null) {
                java.util.List<PunchyTuningConfig.CustomAnimationEntry> itemAnimations = GROUP_ITEM_ANIMATIONS.get(kind);
                if (itemAnimations != null) {
                    resolved = itemAnimations;
                } else {
                    resolved = GROUP_ANIMATIONS.get(kind);
                }
            }
        }
        // Merging creates a new list only when both sides are non-empty; otherwise the cache holds
        // one of the source lists itself.
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> merged = mergeAnimationEntries(resolved, DEFAULT_ANIMATIONS);
        if (cacheKey != null) {
            CUSTOM_ITEM_ANIMATION_CACHE.put(cacheKey, merged);
        }
        return merged;
    }

    /**
     * Builds the cache key from every input that can change the resolution; null when the stack
     * has no id, and such stacks are never cached.
     */
    private static String customItemAnimationCacheKey(class_1799 stack) {
        net.minecraft.class_2960 id = idFor(stack);
        if (id == null) {
            return null;
        }
        java.lang.Integer cmd = resolveCustomModelData(stack);
        String renamed = resolveStackRenamedKey(stack);
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        // A stack of a plain item with no model data or name, resolved as SWORD, gives
        // "<id>|||SWORD".
        return id + "|" + (cmd == null ? "" : cmd) + "|" + (renamed == null ? "" : renamed)
                + "|" + (kind == null ? "" : kind.name());
    }

    /**
     * Combines two animation lists so that primary entries win per merge key and defaults only add
     * keys the primary lacks.
     */
    private static java.util.List<PunchyTuningConfig.CustomAnimationEntry> mergeAnimationEntries(
            java.util.List<PunchyTuningConfig.CustomAnimationEntry> primary,
            java.util.List<PunchyTuningConfig.CustomAnimationEntry> defaults) {
        // With both sides empty or null the result is null, not an empty list.
        if ((primary == null || primary.isEmpty()) && (defaults == null || defaults.isEmpty())) {
            return null;
        }
        // When either side is empty the other list is returned as the same object, and its
        // null-typed entries are not filtered.
        if (primary == null || primary.isEmpty()) {
            return defaults;
        }
        if (defaults == null || defaults.isEmpty()) {
            return primary;
        }

        // Insertion order keeps primary keys first, followed by any new default keys; a repeated
        // key in primary keeps its first position but takes the later entry.
        java.util.LinkedHashMap<String, PunchyTuningConfig.CustomAnimationEntry> merged = new java.util.LinkedHashMap<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : primary) {
            String key = animationMergeKey(entry);
            if (key != null) {
                merged.put(key, entry);
            }
        }
        // A default whose key is already present is dropped, so a primary "attack" entry hides the
        // default "attack" entry.
        for (PunchyTuningConfig.CustomAnimationEntry entry : defaults) {
            String key = animationMergeKey(entry);
            if (key != null && !merged.containsKey(key)) {
                merged.put(key, entry);
            }
        }
        return new java.util.ArrayList<>(merged.values());
    }

    /**
     * Key made of the normalized type and the trimmed, lower-cased key, so type "Left_Click" with
     * key "A" gives "leftclick|a"; null when type is null.
     */
    private static String animationMergeKey(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.type == null) {
            return null;
        }
        String type = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        String key = entry.key == null ? "" : entry.key.trim().toLowerCase(java.util.Locale.ROOT);
        // Interaction entries also include their selector fields as JSON, so two interactions that
        // share a key but test different conditions are both kept.
        if ("interaction".equals(type)) {
            String selectors = new com.google.gson.Gson().toJson(new Object[] {
                    entry.items,
                    entry.blockState,
                    entry.in_water,
                    entry.inside_water,
                    entry.block_detection,
                    entry.weather_detection,
                    entry.time_detection,
                    entry.biome_detection
            });
            return type + "|" + key + "|" + selectors;
        }
        return type + "|" + key;
    }

    /**
     * Returns the first of these that exists: the item's own list (even an empty one), the kind's
     * non-empty group list, or the default list, which may be null.
     */
    public static java.util.List<PunchyTuningConfig.BetterCombatEntry> getBetterCombat(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.betterCombat != null) {
            return entry.betterCombat;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        if (kind != null) {
            java.util.List<PunchyTuningConfig.BetterCombatEntry> group = GROUP_BETTER_COMBAT.get(kind);
            // An empty group list is skipped, so the defaults apply.
            if (group != null && !group.isEmpty()) {
                return group;
            }
        }
        return DEFAULT_BETTER_COMBAT;
    }

    /**
     * Tries the matching override first, adding enchantment variants, then less specific overrides
     * for the same id, then the group list of the kind that ToolKindResolver returns.
     */
    public static java.util.List<String> getParticleEmitters(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null) {
            java.util.List<String> resolved = resolveEnchantmentParticleEmitters(entry, stack);
            if (resolved != null) return resolved;

            resolved = resolveInheritedSpecificParticleEmitters(stack, entry);
            if (resolved != null) return resolved;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        return kind != null ? GROUP_PARTICLE_EMITTERS.get(kind) : null;
    }

    /**
     * Walks the name entry, then the model-data entry, then the bare entry for the id, skipping
     * the entry already tried; the combined model-data-and-name map is not consulted here.
     */
    private static java.util.List<String> resolveInheritedSpecificParticleEmitters(class_1799 stack, SpecificEntry mostSpecific) {
        net.minecraft.class_2960 id = idFor(stack);
        if (id == null) return null;
        java.lang.Integer customModelData = resolveCustomModelData(stack);
        String renamed = resolveStackRenamedKey(stack);

        if (renamed != null) {
            Map<String, SpecificEntry> byRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
            SpecificEntry candidate = byRename == null ? null : byRename.get(renamed);
            if (candidate != null && candidate != mostSpecific) {
                java.util.List<String> inherited = resolveEnchantmentParticleEmitters(candidate, stack);
                if (inherited != null) return inherited;
            }
        }
        if (customModelData != null) {
            Map<Integer, SpecificEntry> byModel = ITEM_SPECIFICS_BY_MODEL.get(id);
            SpecificEntry candidate = byModel == null ? null : byModel.get(customModelData);
            if (candidate != null && candidate != mostSpecific) {
                java.util.List<String> inherited = resolveEnchantmentParticleEmitters(candidate, stack);
                if (inherited != null) return inherited;
            }
        }
        SpecificEntry candidate = ITEM_SPECIFICS.get(id);
        if (candidate != null && candidate != mostSpecific) {
            java.util.List<String> inherited = resolveEnchantmentParticleEmitters(candidate, stack);
            if (inherited != null) return inherited;
        }
        return null;
    }

    /**
     * Parses the requirement array into a variant. Returns null when the JSON is not an array, the
     * emitter list is null or empty, or no element yields an id.
     */
    public static EnchantmentParticleVariant createEnchantmentParticleVariant(JsonElement requirementsJson,
                                                                              String match,
                                                                              java.lang.Integer priority,
                                                                              java.util.List<String> particleEmitters) {
        if (requirementsJson == null || !requirementsJson.isJsonArray() || particleEmitters == null || particleEmitters.isEmpty()) {
            return null;
        }

        java.util.List<EnchantmentRequirement> requirements = new java.util.ArrayList<>();
        for (JsonElement element : requirementsJson.getAsJsonArray()) {
            net.minecraft.class_2960 id = null;
            // Defaults for bare string elements and for objects without level fields: at least
            // level 1, with no upper bound.
            int minLevel = 1;
            int maxLevel = -1;

            if (element == null) {
                continue;
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                id = net.minecraft.class_2960.method_12829(element.getAsString());
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("id") && object.get("id").isJsonPrimitive()) {
                    id = net.minecraft.class_2960.method_12829(object.get("id").getAsString());
                }
                minLevel = readEnchantmentLevel(object, "min_level", "minLevel", minLevel);
                maxLevel = readEnchantmentLevel(object, "max_level", "maxLevel", maxLevel);
            }

            if (id != null) {
                // A negative minimum is raised to 0; a max_level below min_level is kept, and that
                // requirement can then never match.
                requirements.add(new EnchantmentRequirement(id, Math.max(0, minLevel), maxLevel));
            }
        }

        // Any match text other than "any", in any case and including null, means every requirement
        // must match; a null priority becomes 0.
        return requirements.isEmpty()
                ? null
                : new EnchantmentParticleVariant(
                        java.util.List.copyOf(requirements),
                        "any".equalsIgnoreCase(match),
                        priority == null ? 0 : priority,
                        java.util.List.copyOf(particleEmitters)
                );
    }

    /**
     * Attaches variants to an override that already exists under exactly this key, with no
     * fallback; if nothing is stored there the call does nothing, so applySpecific must run first.
     */
    public static void setSpecificEnchantmentParticleVariants(net.minecraft.class_2960 id,
                                                              java.lang.Integer customModelData,
                                                              String renamed,
                                                              java.util.List<EnchantmentParticleVariant> variants) {
        SpecificEntry entry = id == null ? null : findSpecificEntry(id, customModelData, renamed);
        if (entry == null) return;
        entry.enchantmentParticleVariants = variants == null || variants.isEmpty() ? null : java.util.List.copyOf(variants);
    }

    /**
     * Without variants, or when none match, this returns the entry's own emitters, which may be
     * null. Otherwise it starts from those and adds each matching variant's emitters in ascending
     * priority.
     */
    private static java.util.List<String> resolveEnchantmentParticleEmitters(SpecificEntry entry, class_1799 stack) {
        if (entry.enchantmentParticleVariants == null || entry.enchantmentParticleVariants.isEmpty()) {
            return entry.particleEmitters;
        }

        java.util.List<EnchantmentParticleVariant> matched = new java.util.ArrayList<>();
        for (EnchantmentParticleVariant variant : entry.enchantmentParticleVariants) {
            if (variant != null && variant.matches(stack)) {
                matched.add(variant);
            }
        }
        if (matched.isEmpty()) {
            return entry.particleEmitters;
        }

        // List.sort is stable, so variants with equal priority keep their configured order.
        matched.sort(java.util.Comparator.comparingInt(variant -> variant.priority));
        // A linked set keeps the first position of each name: base [a] with a priority-5 variant
        // [b, a] and a priority-1 variant [c] gives [a, c, b].
        java.util.LinkedHashSet<String> effects = new java.util.LinkedHashSet<>();
        if (entry.particleEmitters != null) {
            effects.addAll(entry.particleEmitters);
        }
        for (EnchantmentParticleVariant variant : matched) {
            effects.addAll(variant.particleEmitters);
        }
        return effects.isEmpty() ? null : java.util.List.copyOf(effects);
    }

    /**
     * Reads the snake_case key first and the camelCase key only if the first is absent; missing,
     * non-numeric or unreadable values give the fallback.
     */
    private static int readEnchantmentLevel(JsonObject object, String primary, String alternate, int fallback) {
        JsonElement element = object == null ? null : object.get(primary);
        if (element == null && object != null) {
            element = object.get(alternate);
        }
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * False unless the matching override explicitly holds TRUE; a null setting counts as false.
     */
    public static boolean shouldHideAboveInterface(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        return entry != null && Boolean.TRUE.equals(entry.hideAboveInterface);
    }

    /**
     * Returns a deep copy so callers cannot change the stored JSON; a JSON null is reported as
     * absent.
     */
    public static JsonElement getSpecificBonePhysics(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry == null || entry.bonePhysics == null || entry.bonePhysics.isJsonNull()) {
            return null;
        }
        return entry.bonePhysics.deepCopy();
    }

    /**
     * The matching override's own list without group or default fallback; null when there is no
     * override or no list.
     */
    public static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getSpecificCustomAnimation(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.customAnimation != null) return entry.customAnimation;
        return null;
    }

    /**
     * Only the override's customItemAnimations; unlike getCustomItemAnimation it does not fall
     * back to customAnimation.
     */
    public static java.util.List<PunchyTuningConfig.CustomAnimationEntry> getSpecificCustomItemAnimation(class_1799 stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.customItemAnimations != null) return entry.customItemAnimations;
        return null;
    }

    /**
     * Bare-id form with no name and no bone physics.
     */
    public static void applySpecific(net.minecraft.class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, String model,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     java.util.List<String> particleEmitters,
                                     java.util.List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     java.lang.Boolean hideAboveInterface,
                                     Profile right, Profile left) {
        applySpecific(id, kind, null, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, null, right, left);
    }

    public static void applySpecific(net.minecraft.class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, String renamed, String model,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     java.util.List<String> particleEmitters,
                                     java.util.List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     java.lang.Boolean hideAboveInterface,
                                     Profile right, Profile left) {
        applySpecific(id, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, null, right, left);
    }

    /**
     * Creates or updates the name-keyed override, or the bare-id one when the name is blank. Each
     * non-null argument replaces the stored value and each null keeps it, so repeated calls build
     * up an entry.
     */
    public static void applySpecific(net.minecraft.class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, String renamed, String model,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     java.util.List<String> particleEmitters,
                                     java.util.List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     java.lang.Boolean hideAboveInterface,
                                     JsonElement bonePhysics,
                                     Profile right, Profile left) {
        if (id == null || kind == null) {
            return;
        }

        clearCustomItemAnimationCache();
        // Trimming and lower-casing make " Fire Sword" and "fire sword" land on the same entry; a
        // blank name is treated as none.
        String renamedKey = normalizeRenamed(renamed);
        SpecificEntry entry;
        if (renamedKey != null) {
            Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.computeIfAbsent(id, key -> new HashMap<>());
            entry = perRename.get(renamedKey);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                perRename.put(renamedKey, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        } else {
            entry = ITEM_SPECIFICS.get(id);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                ITEM_SPECIFICS.put(id, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        }

        // Because null keeps the old value, this method cannot clear a field;
        // clearSpecificAnimationOverrides and clearSpecificOverride do that.
        entry.renamed = renamedKey != null ? renamedKey : entry.renamed;
        entry.model = model != null ? model : entry.model;
        entry.customAnimation = customAnim != null ? customAnim : entry.customAnimation;
        entry.customItemAnimations = customItemAnim != null ? customItemAnim : entry.customItemAnimations;
        // The emitter list is copied, while animation and combat lists are stored as given, so
        // later changes to the caller's lists still show through.
        entry.particleEmitters = particleEmitters != null ? new java.util.ArrayList<>(particleEmitters) : entry.particleEmitters;
        entry.betterCombat = betterCombat != null ? betterCombat : entry.betterCombat;
        entry.hideAboveInterface = hideAboveInterface != null ? hideAboveInterface : entry.hideAboveInterface;
        // Stored as a deep copy, and a JSON null is treated like a missing argument instead of
        // erasing the stored value.
        entry.bonePhysics = bonePhysics != null && !bonePhysics.isJsonNull() ? bonePhysics.deepCopy() : entry.bonePhysics;
        if (right != null) {
            entry.right = copyProfile(right);
        }
        if (left != null) {
            entry.left = copyProfile(left);
        }
    }

    /**
     * Sets only profiles and model; every list, flag and bone physics value is passed as null and
     * therefore kept.
     */
    public static void applySpecific(net.minecraft.class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, String model, Profile right, Profile left) {
        applySpecific(id, kind, model, null, null, null, null, null, right, left);
    }

    /**
     * Model-data form without bone physics.
     */
    public static void applySpecific(net.minecraft.class_2960 id, java.lang.Integer customModelData, VanillaFirstPersonItemLayer.ToolKind kind, String renamed,
                                     String model,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     java.util.List<String> particleEmitters,
                                     java.util.List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     java.lang.Boolean hideAboveInterface,
                                     Profile right, Profile left) {
        applySpecific(id, customModelData, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, null, right, left);
    }

    /**
     * With model data, updates the entry keyed by model data and name, or by model data alone;
     * without it, defers to the name or bare-id form. Merge rules match that form.
     */
    public static void applySpecific(net.minecraft.class_2960 id, java.lang.Integer customModelData, VanillaFirstPersonItemLayer.ToolKind kind, String renamed,
                                     String model,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     java.util.List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     java.util.List<String> particleEmitters,
                                     java.util.List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     java.lang.Boolean hideAboveInterface,
                                     JsonElement bonePhysics,
                                     Profile right, Profile left) {
        if (id == null || kind == null) {
            return;
        }

        clearCustomItemAnimationCache();
        // Null model data goes through the name or bare-id path, which clears the cache a second
        // time; that is harmless.
        if (customModelData == null) {
            applySpecific(id, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, bonePhysics, right, left);
            return;
        }

        String renamedKey = normalizeRenamed(renamed);
        SpecificEntry entry;

        if (renamedKey != null) {
            Map<Integer, Map<String, SpecificEntry>> perModelAndRename =
                    ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.computeIfAbsent(id, key -> new HashMap<>());
            Map<String, SpecificEntry> perRename =
                    perModelAndRename.computeIfAbsent(customModelData, key -> new HashMap<>());

            entry = perRename.get(renamedKey);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                perRename.put(renamedKey, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        } else {
            Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.computeIfAbsent(id, key -> new HashMap<>());
            entry = perModel.get(customModelData);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                perModel.put(customModelData, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        }

        entry.renamed = renamedKey != null ? renamedKey : entry.renamed;
        entry.model = model != null ? model : entry.model;
        entry.customAnimation = customAnim != null ? customAnim : entry.customAnimation;
        entry.customItemAnimations = customItemAnim != null ? customItemAnim : entry.customItemAnimations;
        entry.particleEmitters = particleEmitters != null ? new java.util.ArrayList<>(particleEmitters) : entry.particleEmitters;
        entry.betterCombat = betterCombat != null ? betterCombat : entry.betterCombat;
        entry.hideAboveInterface = hideAboveInterface != null ? hideAboveInterface : entry.hideAboveInterface;
        entry.bonePhysics = bonePhysics != null && !bonePhysics.isJsonNull() ? bonePhysics.deepCopy() : entry.bonePhysics;
        if (right != null) {
            entry.right = copyProfile(right);
        }
        if (left != null) {
            entry.left = copyProfile(left);
        }
    }

    /**
     * Empties all four override maps and the animation cache; kind profiles, groups and defaults
     * stay as they are.
     */
    public static void clearSpecifics() {
        ITEM_SPECIFICS.clear();
        ITEM_SPECIFICS_BY_MODEL.clear();
        ITEM_SPECIFICS_BY_RENAMED.clear();
        ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.clear();
        clearCustomItemAnimationCache();
    }

    /**
     * Drops every override for the id, whatever its model data or name.
     */
    public static void clearSpecificOverride(net.minecraft.class_2960 id) {
        if (id == null) return;
        ITEM_SPECIFICS.remove(id);
        ITEM_SPECIFICS_BY_MODEL.remove(id);
        ITEM_SPECIFICS_BY_RENAMED.remove(id);
        ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.remove(id);
        clearCustomItemAnimationCache();
    }

    /**
     * Removes both animation lists from every override of the id but keeps profiles, emitters,
     * combat entries and other flags, so lookups fall back to the group and default animations.
     */
    public static void clearSpecificAnimationOverrides(net.minecraft.class_2960 id) {
        if (id == null) return;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry != null) {
            entry.customAnimation = null;
            entry.customItemAnimations = null;
        }

        Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.get(id);
        if (perModel != null) {
            for (SpecificEntry modelEntry : perModel.values()) {
                if (modelEntry == null) continue;
                modelEntry.customAnimation = null;
                modelEntry.customItemAnimations = null;
            }
        }

        Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
        if (perRename != null) {
            for (SpecificEntry renamedEntry : perRename.values()) {
                if (renamedEntry == null) continue;
                renamedEntry.customAnimation = null;
                renamedEntry.customItemAnimations = null;
            }
        }

        Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
        // Returns early when there is no combined-key map, but still clears the cache, since the
        // other maps may have changed.
        if (perModelAndRename == null) {
            clearCustomItemAnimationCache();
            return;
        }
        for (Map<String, SpecificEntry> byRename : perModelAndRename.values()) {
            if (byRename == null) continue;
            for (SpecificEntry renamedEntry : byRename.values()) {
                if (renamedEntry == null) continue;
                renamedEntry.customAnimation = null;
                renamedEntry.customItemAnimations = null;
            }
        }
        clearCustomItemAnimationCache();
    }

    /**
     * Removes all group lists and defaults; override entries and transform profiles stay.
     */
    public static void clearGroups() {
        GROUP_ANIMATIONS.clear();
        GROUP_ITEM_ANIMATIONS.clear();
        GROUP_PARTICLE_EMITTERS.clear();
        GROUP_BETTER_COMBAT.clear();
        clearCustomItemAnimationCache();
        DEFAULT_ANIMATIONS = null;
        DEFAULT_BETTER_COMBAT = null;
    }

    /**
     * Exact-key lookup: only the map that matches the given combination of model data and name is
     * read, with no fallback to less specific entries.
     */
    private static SpecificEntry findSpecificEntry(net.minecraft.class_2960 id, java.lang.Integer customModelData, String renamed) {
        String renamedKey = normalizeRenamed(renamed);
        if (customModelData != null) {
            if (renamedKey != null) {
                Map<Integer, Map<String, SpecificEntry>> byModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
                Map<String, SpecificEntry> byRename = byModelAndRename == null ? null : byModelAndRename.get(customModelData);
                return byRename == null ? null : byRename.get(renamedKey);
            } else {
                Map<Integer, SpecificEntry> byModel = ITEM_SPECIFICS_BY_MODEL.get(id);
                return byModel == null ? null : byModel.get(customModelData);
            }
        } else if (renamedKey != null) {
            Map<String, SpecificEntry> byRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
            return byRename == null ? null : byRename.get(renamedKey);
        }

        return ITEM_SPECIFICS.get(id);
    }

    /**
     * Finds the override for a stack by trying the most specific key first, falling back one level
     * at a time: model data and name, then name, then model data, then bare id.
     */
    private static SpecificEntry getSpecificEntry(class_1799 stack) {
        net.minecraft.class_2960 id = idFor(stack);
        if (id == null) return null;

        java.lang.Integer cmd = resolveCustomModelData(stack);
        String renamedKey = resolveStackRenamedKey(stack);

        // Both values must be present to use the combined map; a miss there moves on to the
        // single-key maps.
        if (cmd != null && renamedKey != null) {
            Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
            if (perModelAndRename != null) {
                Map<String, SpecificEntry> perRename = perModelAndRename.get(cmd);
                if (perRename != null) {
                    SpecificEntry entry = perRename.get(renamedKey);
                    if (entry != null) return entry;
                }
            }
        }

        // A name-keyed entry ranks above a model-data entry, so a renamed stack that has model
        // data uses its name override if there is no combined one.
        if (renamedKey != null) {
            Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
            if (perRename != null) {
                SpecificEntry entry = perRename.get(renamedKey);
                if (entry != null) return entry;
            }
        }

        if (cmd != null) {
            Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.get(id);
            if (perModel != null) {
                SpecificEntry entry = perModel.get(cmd);
                if (entry != null) return entry;
            }
        }

        // Bare id is the last fallback and may also be null.
        return ITEM_SPECIFICS.get(id);
    }

    /**
     * Produces a name key only when the stack has the field_49631 component. It then normalizes
     * the text from method_7964, and any failure counts as no name.
     */
    private static String resolveStackRenamedKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        try {
            // Checking the component first means an unmodified stack gives null here, even though
            // method_7964 would still return some text.
            if (!stack.method_57826(net.minecraft.class_9334.field_49631)) return null;
        } catch (Throwable ignored) {
            return null;
        }
        try {
            return normalizeRenamed(stack.method_7964().getString());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so "  Fire Sword " becomes "fire sword"; a null or
     * blank name becomes null.
     */
    private static String normalizeRenamed(String renamed) {
        if (renamed == null) return null;
        String normalized = renamed.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Reads the field_49637 component and returns it as an Integer if it is one, otherwise via a
     * value() or getValue() accessor that returns an Integer; anything else, or any failure, gives
     * null.
     */
    private static java.lang.Integer resolveCustomModelData(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        try {
            Object cmd = stack.method_57824(net.minecraft.class_9334.field_49637);
            if (cmd == null) return null;
            if (cmd instanceof java.lang.Integer i) return i;
            try {
                // The accessors are looked up by reflection, so component types that wrap the
                // number in another object still yield a key.
                java.lang.reflect.Method method = cmd.getClass().getMethod("value");
                Object v = method.invoke(cmd);
                if (v instanceof java.lang.Integer i) return i;
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Method method = cmd.getClass().getMethod("getValue");
                Object v = method.invoke(cmd);
                if (v instanceof java.lang.Integer i) return i;
            } catch (Throwable ignored) {
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Exposes the same name key that override lookups use, so diagnostics show exactly what the
     * maps are queried with.
     */
    public static String resolveStackRenamedKeyForDebug(class_1799 stack) {
        return resolveStackRenamedKey(stack);
    }

    /**
     * Exposes the model-data value that override lookups use, including null when none can be
     * read.
     */
    public static Integer resolveCustomModelDataForDebug(class_1799 stack) {
        return resolveCustomModelData(stack);
    }
}
