/*
 * Holds static first-person tool transforms: one global Profile per side, one Profile per ToolKind
 * per side, and optional per-item entries keyed by class_2960. Each kind and item profile is kept
 * both as absolute values and as a TransformOverride. Scale and offsets are stored there as
 * differences from a base, while rotations are stored absolute. On refresh an attached kind copies
 * the global exactly, and a detached kind becomes the global plus its deltas, so moving the global
 * drags every kind with it. Item entries use a base with the global's scale and offsets but zero
 * rotation, and are re-derived whenever they are read.
 */
package punchy.client.renderer.layer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ArmToolTuning {
    /**
     * Mutable seven-float transform; the maps and callers share instances, so edits made through a
     * reference are seen everywhere it is held.
     */
    public static final class Profile {
        public float scale, offX, offY, offZ, rotX, rotY, rotZ;
        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale; this.offX = offX; this.offY = offY; this.offZ = offZ; this.rotX = rotX; this.rotY = rotY; this.rotZ = rotZ;
        }
        /**
         * Mirrors across the vertical plane by negating offX, rotY and rotZ. Example: offX 0.2,
         * rotY 30 becomes -0.2, -30, with scale, offY, offZ and rotX kept.
         */
        public Profile mirror() { return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ); }
        /**
         * Copies in place rather than replacing the object, so references already handed out by
         * get or resolveProfile see the new values.
         */
        public void copyFrom(Profile other) {
            this.scale = other.scale;
            this.offX = other.offX;
            this.offY = other.offY;
            this.offZ = other.offZ;
            this.rotX = other.rotX;
            this.rotY = other.rotY;
            this.rotZ = other.rotZ;
        }
    }

    /**
     * Either side may be null, meaning that side has no item profile and lookups fall back to the
     * kind; pruneSpecificEntry drops the entry once both are null.
     */
    public static final class SpecificEntry {
        VanillaFirstPersonItemLayer.ToolKind kind;
        Profile right;
        Profile left;
        TransformOverride rightOverride = new TransformOverride();
        TransformOverride leftOverride = new TransformOverride();

        SpecificEntry(VanillaFirstPersonItemLayer.ToolKind kind) { this.kind = kind; }

        Profile get(boolean left) { return left ? this.left : this.right; }

        void set(boolean left, Profile profile) {
            if (left) {
                this.left = profile;
            } else {
                this.right = profile;
            }
        }

        TransformOverride getOverride(boolean left) { return left ? leftOverride : rightOverride; }

        public VanillaFirstPersonItemLayer.ToolKind kind() { return kind; }
        public Profile right() { return right; }
        public Profile left() { return left; }
    }

    /**
     * Read-only holder that snapshotSpecifics fills with copied profiles.
     */
    public static final class SpecificSnapshot {
        private final VanillaFirstPersonItemLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        public SpecificSnapshot(VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public VanillaFirstPersonItemLayer.ToolKind kind() { return kind; }
        public Profile right() { return right; }
        public Profile left() { return left; }
    }

    private ArmToolTuning() {}

    private static final class TransformOverride {
        float scale; float offX; float offY; float offZ;
        float rotX; float rotY; float rotZ;

        /**
         * Stores target minus base for all seven fields, rotations included.
         */
        void set(Profile base, Profile target) {
            this.scale = target.scale - base.scale;
            this.offX = target.offX - base.offX;
            this.offY = target.offY - base.offY;
            this.offZ = target.offZ - base.offZ;
            this.rotX = target.rotX - base.rotX;
            this.rotY = target.rotY - base.rotY;
            this.rotZ = target.rotZ - base.rotZ;
        }
    }

    /**
     * Replaced only by resetDefaults; otherwise changed in place through copyFrom.
     */
    private static Profile RIGHT_GLOBAL;
    private static Profile LEFT_GLOBAL;

    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Profile> PROFILES_RIGHT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Profile> PROFILES_LEFT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDES_RIGHT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDES_LEFT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final Map<class_2960, SpecificEntry> ITEM_SPECIFICS = new HashMap<>();
    /**
     * true means the kind follows the global exactly; isKindAttached treats a missing key as
     * attached.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_RIGHT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_LEFT =
            new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);

    static {
        resetDefaults();
    }

    /**
     * Each kind gets its own copy of the global so a later copyFrom on one kind never touches the
     * global or another kind. Every kind starts attached with zero deltas, and item entries are
     * dropped.
     */
    public static void resetDefaults() {
        RIGHT_GLOBAL = new Profile(1.0f, 0f, 0f, 0f, 0f, 0f, 0f);
        LEFT_GLOBAL = RIGHT_GLOBAL.mirror();
        PROFILES_RIGHT.clear();
        PROFILES_LEFT.clear();
        OVERRIDES_RIGHT.clear();
        OVERRIDES_LEFT.clear();
        ATTACHED_RIGHT.clear();
        ATTACHED_LEFT.clear();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            PROFILES_RIGHT.put(kind, copyProfile(RIGHT_GLOBAL));
            PROFILES_LEFT.put(kind, copyProfile(LEFT_GLOBAL));
            OVERRIDES_RIGHT.put(kind, new TransformOverride());
            OVERRIDES_LEFT.put(kind, new TransformOverride());
            ATTACHED_RIGHT.put(kind, true);
            ATTACHED_LEFT.put(kind, true);
        }
        ITEM_SPECIFICS.clear();
    }

    /**
     * A null kind stands for the global profile and so always counts as attached.
     */
    public static boolean isKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return true;
        }
        return (left ? ATTACHED_LEFT : ATTACHED_RIGHT).getOrDefault(kind, true);
    }

    /**
     * Only flips the flag; the profile keeps its values and the override keeps whatever commitKind
     * last stored.
     */
    public static void markKindDetached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return;
        }
        (left ? ATTACHED_LEFT : ATTACHED_RIGHT).put(kind, false);
    }

    /**
     * Refreshing right away snaps the kind's profile back to the global instead of waiting for the
     * next global change.
     */
    public static void markKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return;
        }
        (left ? ATTACHED_LEFT : ATTACHED_RIGHT).put(kind, true);
        refreshKind(kind, left);
    }

    /**
     * A null kind returns the live global object, so mutating the result changes the global
     * itself.
     */
    public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return getGlobal(left);
        }
        return (left ? PROFILES_LEFT : PROFILES_RIGHT).get(kind);
    }
    public static Profile getGlobal(boolean left) { return left ? LEFT_GLOBAL : RIGHT_GLOBAL; }

    /**
     * Copies into the stored kind profile, then recomputes its deltas. The attached flag is not
     * changed, so an attached kind is overwritten by the global on the next refresh.
     */
    public static void apply(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, Profile p) {
        if (p == null) {
            return;
        }
        if (kind == null) {
            applyGlobal(left, p);
            return;
        }
        Profile dst = get(kind, left);
        if (dst != null) {
            dst.copyFrom(p);
            commitKind(kind, left);
        }
    }

    /**
     * Refreshes only the kinds on this side; item entries pick up the change when they are next
     * read.
     */
    public static void applyGlobal(boolean left, Profile p) {
        if (p == null) {
            return;
        }
        getGlobal(left).copyFrom(p);
        refresh(left);
    }

    /**
     * For callers that changed the object from getGlobal directly, so the kinds re-derive from it.
     */
    public static void commitGlobal(boolean left) {
        refresh(left);
    }

    /**
     * Returns a copy, so edits to the result do not reach the stored profile until passed to
     * apply.
     */
    public static Profile snapshot(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile s = get(kind, left);
        return copyProfile(s);
    }
    public static Profile snapshotGlobal(boolean left) { return snapshot(null, left); }

    private static Profile copyProfile(Profile src) {
        return new Profile(src.scale, src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ);
    }

    /**
     * kind must be non-null. Example: global scale 1.0, offY 0.1 and kind scale 1.2, offY 0.3,
     * rotX 15 store scale +0.2, offY +0.2, rotX 15. If the global offY later becomes 0.2, a
     * detached kind refreshes to offY 0.4 with rotX still 15.
     */
    public static void commitKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile base = getGlobal(left);
        Profile dst = get(kind, left);
        TransformOverride override = getOverride(kind, left);
        override.scale = dst.scale - base.scale;
        override.offX = dst.offX - base.offX;
        override.offY = dst.offY - base.offY;
        override.offZ = dst.offZ - base.offZ;
        override.rotX = dst.rotX;
        override.rotY = dst.rotY;
        override.rotZ = dst.rotZ;
    }

    private static TransformOverride getOverride(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        return (left ? OVERRIDES_LEFT : OVERRIDES_RIGHT).get(kind);
    }

    private static void refresh(boolean left) {
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            refreshKind(kind, left);
        }
    }

    /**
     * Attached kinds copy the global exactly, rotations included; detached kinds add scale and
     * offset deltas to the global and take rotations from the override unchanged.
     */
    private static void refreshKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile dst = get(kind, left);
        Profile base = getGlobal(left);
        if (dst == null || base == null) {
            return;
        }
        if (isKindAttached(kind, left)) {
            dst.copyFrom(base);
            return;
        }
        TransformOverride override = getOverride(kind, left);
        if (override == null) {
            return;
        }
        dst.scale = base.scale + override.scale;
        dst.offX = base.offX + override.offX;
        dst.offY = base.offY + override.offY;
        dst.offZ = base.offZ + override.offZ;
        dst.rotX = override.rotX;
        dst.rotY = override.rotY;
        dst.rotZ = override.rotZ;
    }

    /**
     * Re-derives every item entry on one side from the current global.
     */
    private static void refreshSpecifics(boolean left) {
        ITEM_SPECIFICS.values().forEach(entry -> refreshSpecificEntry(entry, left));
    }

    private static void refreshSpecifics(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        ITEM_SPECIFICS.values().forEach(entry -> {
            if (entry != null && entry.kind == kind) {
                refreshSpecificEntry(entry, left);
            }
        });
    }

    /**
     * Builds a new object on every call. Rotations are zeroed so item rotations stay absolute, and
     * a null global falls back to identity.
     */
    private static Profile getSpecificBase(boolean left) {
        Profile global = getGlobal(left);
        if (global == null) {
            return new Profile(1.0f, 0f, 0f, 0f, 0f, 0f, 0f);
        }
        return new Profile(global.scale, global.offX, global.offY, global.offZ, 0f, 0f, 0f);
    }

    /**
     * A side whose profile is null is skipped, leaving that side unset.
     */
    private static void refreshSpecificEntry(SpecificEntry entry, boolean left) {
        if (entry == null) {
            return;
        }
        Profile dst = entry.get(left);
        if (dst == null) {
            return;
        }
        Profile base = getSpecificBase(left);
        if (base == null) {
            return;
        }
        TransformOverride override = entry.getOverride(left);
        dst.scale = base.scale + override.scale;
        dst.offX = base.offX + override.offX;
        dst.offY = base.offY + override.offY;
        dst.offZ = base.offZ + override.offZ;
        dst.rotX = override.rotX;
        dst.rotY = override.rotY;
        dst.rotZ = override.rotZ;
    }

    /**
     * Example: global scale 1.0, offX 0.1 and item profile scale 0.8, offX 0.3, rotZ 45 store
     * scale -0.2, offX +0.2, rotZ 45; the refresh then reproduces the same values from the current
     * base.
     */
    public static void commitSpecific(class_2960 id, boolean left) {
        if (id == null) {
            return;
        }
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry == null) {
            return;
        }
        Profile profile = entry.get(left);
        if (profile == null) {
            return;
        }
        Profile base = getSpecificBase(left);
        if (base == null) {
            return;
        }
        TransformOverride override = entry.getOverride(left);
        override.scale = profile.scale - base.scale;
        override.offX = profile.offX - base.offX;
        override.offY = profile.offY - base.offY;
        override.offZ = profile.offZ - base.offZ;
        override.rotX = profile.rotX;
        override.rotY = profile.rotY;
        override.rotZ = profile.rotZ;
        refreshSpecificEntry(entry, left);
        pruneSpecificEntry(id);
    }

    /**
     * Returns null for a null stack or one where method_7960 is true, which sends resolveProfile
     * to the kind profile.
     */
    private static class_2960 idFor(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        return class_7923.field_41178.method_10221(stack.method_7909());
    }

    /**
     * An item entry for that side takes precedence over the kind. It is refreshed first so it
     * reflects the current global, and the live stored object is returned, not a copy.
     */
    public static Profile resolveProfile(class_1799 stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        class_2960 id = idFor(stack);
        if (id != null) {
            SpecificEntry entry = ITEM_SPECIFICS.get(id);
            if (entry != null) {
                Profile profile = entry.get(left);
                if (profile != null) {
                    refreshSpecificEntry(entry, left);
                    return profile;
                }
            }
        }
        return get(kind, left);
    }

    /**
     * Returns null both for a null id and for an id with no entry.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveSpecificKind(class_2960 id) {
        if (id == null) {
            return null;
        }
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry != null ? entry.kind : null;
    }

    public static boolean hasSpecificProfile(class_1799 stack, boolean left) {
        class_2960 id = idFor(stack);
        if (id == null) {
            return false;
        }
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry != null && entry.get(left) != null;
    }

    /**
     * Passing both sides as null removes the entry. Inputs are copied, and a null side replaces
     * any profile already stored for that side. Each supplied side gets deltas against the item
     * base and is refreshed.
     */
    public static void applySpecific(class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
        if (id == null || kind == null) {
            return;
        }
        if (right == null && left == null) {
            ITEM_SPECIFICS.remove(id);
            return;
        }
        SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind));
        entry.kind = kind;
        entry.right = right != null ? copyProfile(right) : null;
        entry.left = left != null ? copyProfile(left) : null;
        if (entry.right != null) {
            Profile base = getSpecificBase(false);
            if (base != null) {
                entry.rightOverride.scale = entry.right.scale - base.scale;
                entry.rightOverride.offX = entry.right.offX - base.offX;
                entry.rightOverride.offY = entry.right.offY - base.offY;
                entry.rightOverride.offZ = entry.right.offZ - base.offZ;
                entry.rightOverride.rotX = entry.right.rotX;
                entry.rightOverride.rotY = entry.right.rotY;
                entry.rightOverride.rotZ = entry.right.rotZ;
            }
            refreshSpecificEntry(entry, false);
        }
        if (entry.left != null) {
            Profile base = getSpecificBase(true);
            if (base != null) {
                entry.leftOverride.scale = entry.left.scale - base.scale;
                entry.leftOverride.offX = entry.left.offX - base.offX;
                entry.leftOverride.offY = entry.left.offY - base.offY;
                entry.leftOverride.offZ = entry.left.offZ - base.offZ;
                entry.leftOverride.rotX = entry.left.rotX;
                entry.leftOverride.rotY = entry.left.rotY;
                entry.leftOverride.rotZ = entry.left.rotZ;
            }
            refreshSpecificEntry(entry, true);
        }
        pruneSpecificEntry(id);
    }

    /**
     * Creates the entry if absent, so even a read leaves an entry behind. A missing side is seeded
     * from the kind's snapshot, or from the item base when kind is null, then committed. An
     * existing entry's kind is only filled in when null. The live profile is returned.
     */
    public static Profile getSpecificProfile(class_2960 id, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind));
        if (entry.kind == null) {
            entry.kind = kind;
        }
        Profile profile = entry.get(left);
        if (profile == null) {
            Profile seed = kind != null ? snapshot(kind, left) : getSpecificBase(left);
            profile = seed != null ? copyProfile(seed) : copyProfile(getSpecificBase(left));
            entry.set(left, profile);
            commitSpecific(id, left);
        } else {
            refreshSpecificEntry(entry, left);
        }
        return profile;
    }

    /**
     * Refreshes both sides first so the copies reflect the current global; the returned map is
     * independent of later edits.
     */
    public static Map<class_2960, SpecificSnapshot> snapshotSpecifics() {
        Map<class_2960, SpecificSnapshot> copy = new HashMap<>();
        ITEM_SPECIFICS.forEach((id, entry) -> {
            refreshSpecificEntry(entry, false);
            refreshSpecificEntry(entry, true);
            copy.put(id, new SpecificSnapshot(entry.kind,
                    entry.right != null ? copyProfile(entry.right) : null,
                    entry.left != null ? copyProfile(entry.left) : null));
        });
        return copy;
    }

    public static void clearSpecificOverride(class_2960 id) {
        if (id == null) {
            return;
        }
        ITEM_SPECIFICS.remove(id);
    }

    public static void clearSpecifics() {
        ITEM_SPECIFICS.clear();
    }

    /**
     * Keeps the invariant that a stored entry has at least one side set.
     */
    private static void pruneSpecificEntry(class_2960 id) {
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry == null) {
            return;
        }
        if (entry.right == null && entry.left == null) {
            ITEM_SPECIFICS.remove(id);
        }
    }

    /**
     * Compares all seven fields with an absolute tolerance; a null on either side gives false.
     */
    private static boolean profileMatchesBase(Profile profile, Profile base) {
        if (profile == null || base == null) {
            return false;
        }
        return nearlyEqual(profile.scale, base.scale)
                && nearlyEqual(profile.offX, base.offX)
                && nearlyEqual(profile.offY, base.offY)
                && nearlyEqual(profile.offZ, base.offZ)
                && nearlyEqual(profile.rotX, base.rotX)
                && nearlyEqual(profile.rotY, base.rotY)
                && nearlyEqual(profile.rotZ, base.rotZ);
    }

    /**
     * Absolute, not relative, tolerance: 1.0 and 1.0000005 compare equal, while values differing
     * by 0.00001 do not.
     */
    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= 1.0e-6f;
    }
}
