/*
 * Holds the mod's client settings in one static Data instance, loaded from and written back to
 * punchy/punchy_config.json under a config directory, and serves typed read-only getters over it.
 * load() reads the file with Gson, falling back to defaults on any failure, and every mutator
 * calls sanitize() before write(). sanitize() bounds the float settings, replaces null
 * collections, lowercases and de-duplicates blacklist entries, and rebuilds the selection maps so
 * later lookups see consistent keys. Blacklist checks run through findBlacklistMatch, which tries
 * each candidate key of an item against each entry using exact, namespace or glob matching.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

import punchy.compat.TaczBlacklistCompat;

public final class PunchyConfig {
    /**
     * Pretty printing keeps the saved file readable and hand-editable; the same instance parses
     * and writes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy_config.json";

    /**
     * Bounds used by sanitize(); a file value outside MIN..MAX is passed with these bounds through
     * class_3532.method_15363 on load and on every save.
     */
    public static final float ANIMATION_SPEED_DEFAULT = 5.5f;
    public static final float ANIMATION_SPEED_MIN = 0.5f;
    public static final float ANIMATION_SPEED_MAX = 7.0f;
    public static final float FIRSTPERSON_HIDE_PITCH_DEFAULT = 60.0f;
    public static final float FIRSTPERSON_HIDE_PITCH_MIN = 0.0f;
    public static final float FIRSTPERSON_HIDE_PITCH_MAX = 90.0f;
    /**
     * Pitch values strictly above this count as never hiding; see isFirstPersonModelHideNever.
     */
    public static final float FIRSTPERSON_HIDE_PITCH_NEVER_THRESHOLD = 85.0f;
    public static final float SPRINT_ARM_SWING_INTENSITY_DEFAULT = 1.0f;
    public static final float SPRINT_ARM_SWING_INTENSITY_MIN = -1.0f;
    public static final float SPRINT_ARM_SWING_INTENSITY_MAX = 1.0f;
    public static final float SPRINT_ARM_SWING_SPEED_DEFAULT = 0.0f;
    public static final float SPRINT_ARM_SWING_SPEED_MIN = -1.0f;
    public static final float SPRINT_ARM_SWING_SPEED_MAX = 1.0f;

    /**
     * The live settings shared by every static getter and mutator; mutators replace it with the
     * sanitized instance and then persist it.
     */
    private static Data DATA = new Data();

    /**
     * Gson maps this class field by field, so a field missing from the JSON keeps the default
     * written here, and an unknown JSON key is skipped.
     */
    public static final class Data {
        // General
        public boolean renderArmorArmsFP = true;
        public boolean interactiveStuffCompat = false;
        /**
         * Gson reads the value under any of the alternate names but always writes the first name,
         * so older spellings are renamed on the next save.
         */
        @SerializedName(value = "bettercombatCompat", alternate = {"BetterCombatCompat", "betterCombatCompat"})
        public boolean bettercombatCompat = false;
        @SerializedName(value = "swordBlockingCompat", alternate = {"SwordBlockingCompat", "swordblockingCompat"})
        public boolean swordBlockingCompat = false;
        public float animationSpeed = ANIMATION_SPEED_DEFAULT;

        // Tuning
        public boolean enableMod = true;
        public boolean enableTuning = false;
        public boolean disableResourcePackModelParts = false;
        public boolean disableArmPhysics = false;

        public boolean disableNativeItemPhysics = false;
        public boolean disableBoatMinecartRaftModels = false;
        public boolean disablePistonModels = false;
        public boolean disableChestModels = false;
        public boolean disableEnchantingTableModels = false;
        public boolean disableBoatFirstPersonAnimations = false;
        public boolean disableEnhancedFireArmEffects = false;

        // Movement animations
        public boolean enableCrawlAnimation = true;
        public boolean enableClimbAnimation = true;
        public boolean enableSwimAnimation = true;
        public boolean enableElytraFlightAnimation = true;
        public boolean disableNewKeyframeMoves = true;
        public boolean enableCustomWalk = true;
        public boolean enableSprintArmSwing = true;
        public boolean enableFallArmAnimation = true;
		public float sprintArmSwingIntensity = SPRINT_ARM_SWING_INTENSITY_DEFAULT;
		public float sprintArmSwingSpeed = SPRINT_ARM_SWING_SPEED_DEFAULT;

        // Freeze / generic overlays
        @SerializedName(value = "enableFreezeShake", alternate = { "disableFreezeShake" })
        public boolean enableFreezeShake = true;
        /**
         * As with enableFreezeShake, the alternate name is only accepted on read; saves use the
         * enable name.
         */
        @SerializedName(value = "enableFreezeArmOverlay", alternate = { "disableFreezeArmOverlay" })
        public boolean enableFreezeArmOverlay = true;
        public boolean enableMud = true;
        public boolean enableSweat = true;
        public boolean enableBurn = true;

        // Particles
        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public boolean enableBlurGlowAtDark = false;
        public boolean firstPersonModelHideEnabled = true;
        /**
         * Bounded to FIRSTPERSON_HIDE_PITCH_MIN..MAX by sanitize().
         */
        public float firstPersonModelHidePitch = FIRSTPERSON_HIDE_PITCH_DEFAULT;

		// Item blacklist
		// Supports full IDs ("mod:item") and namespace wildcards ("mod:*").
		public List<String> itemBlacklist = new ArrayList<>();
		/**
		 * Keyed by a normalized blacklist entry; after sanitize() it holds exactly one key per
		 * itemBlacklist entry, defaulting to false.
		 */
		public Map<String, Boolean> blacklistApplyDualHanded = new LinkedHashMap<>();

        // Animation pack selections (animation name -> option id)
        public Map<String, String> animationPackSelections = new LinkedHashMap<>();
        // Animation pack selections per type (slotId|typeId -> option id)
        public Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        // Force-override flags for mix specific animations (slotId -> true)
        public Map<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    private PunchyConfig() {
    }

    /**
     * Call once the config directory can be resolved; it is the only place that creates the punchy
     * folder, which write() relies on.
     */
    public static void load() {
        Path dir = getConfigDirectory().resolve("punchy");
        Path file = dir.resolve(FILE_NAME);
        Data loaded = null;

        try {
            Files.createDirectories(dir);
            // Any I/O or parse error, including a malformed file, is swallowed and leaves loaded
            // null, so defaults are used.
            if (Files.exists(file)) {
                try (FileReader reader = new FileReader(file.toFile())) {
                    loaded = GSON.fromJson(reader, Data.class);
                }
            }
        } catch (Exception ignored) {
        }

        if (loaded == null) {
            loaded = new Data();
            // A file that exists but failed to parse is left untouched on disk; defaults apply
            // only in memory until the next save overwrites it.
            if (!Files.exists(file)) {
                write(file, loaded);
            }
        }

        // sanitize() mutates and returns the same object, so DATA never holds unnormalized lists
        // or out-of-range floats after loading.
        DATA = sanitize(loaded);
    }

    public static boolean renderArmorArmsFP() {
        // Getters built with && fall back to false and those built with || fall back to true when
        // DATA is null, matching each field's default in Data.
        return DATA != null && DATA.renderArmorArmsFP;
    }

    public static boolean isInteractiveStuffCompatEnabled() {
        return DATA != null && DATA.interactiveStuffCompat;
    }

    public static boolean isBetterCombatCompatEnabled() {
        return DATA != null && DATA.bettercombatCompat;
    }

    public static boolean isSwordBlockingCompatEnabled() {
        return DATA != null && DATA.swordBlockingCompat;
    }

    public static float getAnimationSpeed() {
        return DATA == null ? ANIMATION_SPEED_DEFAULT : DATA.animationSpeed;
    }

    public static float getFirstPersonModelHidePitch() {
        return DATA == null ? FIRSTPERSON_HIDE_PITCH_DEFAULT : DATA.firstPersonModelHidePitch;
    }

    /**
     * With the pitch bounded to 0..90, only 85 < pitch <= 90 counts as never; for example 86
     * returns true and 85 returns false.
     */
    public static boolean isFirstPersonModelHideNever() {
        return getFirstPersonModelHidePitch() > FIRSTPERSON_HIDE_PITCH_NEVER_THRESHOLD;
    }

    public static boolean isFirstPersonModelHideEnabled() {
        return DATA == null || DATA.firstPersonModelHideEnabled;
    }

    public static boolean isModEnabled() {
        return DATA == null || DATA.enableMod;
    }

    public static boolean isTuningEnabled() {
        return DATA != null && DATA.enableTuning;
    }

    /**
     * Only the item's own entries matter here; the dual-handed flag is checked separately by
     * isItemBlacklistDualHanded.
     */
    public static boolean isItemBlacklisted(class_1799 stack) {
        if (DATA == null || DATA.itemBlacklist == null || stack == null || stack.method_7960()) return false;
        return findBlacklistMatch(stack) != null;
	}

	/**
	 * The flag is looked up under the blacklist entry that matched, not under the item id, so a
	 * wildcard entry "mod:*" governs every item of that namespace.
	 */
	public static boolean isItemBlacklistDualHanded(class_1799 stack) {
		if (DATA == null || DATA.blacklistApplyDualHanded == null || stack == null || stack.method_7960()) return false;
		String match = findBlacklistMatch(stack);
		if (match == null) return false;
		return Boolean.TRUE.equals(DATA.blacklistApplyDualHanded.get(match));
	}

	/**
	 * True when the stack in the given hand matches any entry, or when the other hand's stack
	 * matches an entry whose dual-handed flag is set.
	 */
	public static boolean isHandBlacklisted(class_1657 player, class_1268 hand) {
		if (player == null) return false;
		// A null hand is treated as field_5808, and the opposite hand is the other of the two
		// class_1268 values used here.
		class_1268 resolved = hand == null ? class_1268.field_5808 : hand;
		class_1799 handStack = player.method_5998(resolved);
		if (isItemBlacklisted(handStack)) return true;
		class_1268 opposite = resolved == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
		class_1799 oppositeStack = player.method_5998(opposite);
		return isItemBlacklistDualHanded(oppositeStack);
	}

	/**
	 * entry is a blacklist string; itemKey is a full candidate key such as "mod:item" and
	 * namespace is the part before its first colon.
	 */
	private static boolean matchesBlacklistEntry(String entry, String itemKey, String namespace) {
		if (entry == null || entry.isBlank()) return false;
		String trimmed = entry;
		// Mirrors the trailing-colon rule in sanitize(), so "mod:" behaves like "mod" and matches
		// by namespace.
		if (trimmed.endsWith(":")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		if (trimmed.isEmpty()) return false;

		// '*' and '?' switch to glob matching; entries without them compare by plain equality.
		boolean hasWildcard = trimmed.indexOf('*') >= 0 || trimmed.indexOf('?') >= 0;
		boolean hasNamespace = trimmed.indexOf(':') >= 0;

		// An entry with a colon is compared against the whole key, e.g. "mod:*" matches
		// "mod:sword" via globMatch; one without a colon is compared only against the namespace,
		// e.g. "mod" matches "mod:sword".
		if (hasNamespace) {
			if (!hasWildcard) {
				return itemKey.equals(trimmed);
			}
			return globMatch(trimmed, itemKey);
		}

		if (!hasWildcard) {
			return namespace.equals(trimmed);
		}
		return globMatch(trimmed, namespace);
	}

	/** Minimal glob matcher: '*' matches any sequence, '?' matches a single char. */
	private static boolean globMatch(String pattern, String value) {
		// Builds a Java regex from the pattern: wildcards become ".*" and ".", listed
		// metacharacters are backslash-escaped, and other characters are copied.
		if (pattern == null || value == null) return false;
		// Doubling the length leaves room for an escape before each character without regrowing.
		StringBuilder regex = new StringBuilder(pattern.length() * 2);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			switch (c) {
				case '*': regex.append(".*"); break;
				case '?': regex.append('.'); break;
				case '.': case '+': case '(': case ')': case '[': case ']':
				case '{': case '}': case '^': case '$': case '|': case '\\':
					regex.append('\\').append(c);
					break;
				default: regex.append(c);
			}
		}
		// String.matches anchors the regex, so the whole value must match: "mod:s*" matches
		// "mod:sword" but "s*" does not match namespace "mod".
		return value.matches(regex.toString());
	}

    public static boolean disableResourcePackModelParts() {
        return DATA != null && DATA.disableResourcePackModelParts;
    }

    public static boolean disableArmPhysics() {
        return DATA != null && DATA.disableArmPhysics;
    }

    public static boolean disableNativeItemPhysics() {
        return DATA != null && DATA.disableNativeItemPhysics;
    }

    /**
     * This and the next three piston, chest and enchanting-table checks also return true whenever
     * interactiveStuffCompat is on, regardless of their own flag.
     */
    public static boolean disableBoatMinecartRaftModels() {
        return DATA != null && (DATA.disableBoatMinecartRaftModels || DATA.interactiveStuffCompat);
    }

    public static boolean disablePistonModels() {
        return DATA != null && (DATA.disablePistonModels || DATA.interactiveStuffCompat);
    }

    public static boolean disableChestModels() {
        return DATA != null && (DATA.disableChestModels || DATA.interactiveStuffCompat);
    }

    public static boolean disableEnchantingTableModels() {
        return DATA != null && (DATA.disableEnchantingTableModels || DATA.interactiveStuffCompat);
    }

    public static boolean disableBoatFirstPersonAnimations() {
        return DATA != null && DATA.disableBoatFirstPersonAnimations;
    }

    public static boolean disableEnhancedFireArmEffects() {
        return DATA != null && DATA.disableEnhancedFireArmEffects;
    }

    public static boolean enableCrawlAnimation() {
        return DATA != null && DATA.enableCrawlAnimation;
    }

    public static boolean enableClimbAnimation() {
        return DATA != null && DATA.enableClimbAnimation;
    }

    public static boolean enableSwimAnimation() {
        return DATA != null && DATA.enableSwimAnimation;
    }

    public static boolean enableElytraFlightAnimation() {
        return DATA == null || DATA.enableElytraFlightAnimation;
    }

    public static boolean disableNewKeyframeMoves() {
        return DATA != null && DATA.disableNewKeyframeMoves;
    }

    public static boolean enableCustomWalk() {
        return DATA == null || DATA.enableCustomWalk;
    }

    public static boolean enableSprintArmSwing() {
        return DATA == null || DATA.enableSprintArmSwing;
    }

    public static boolean enableFallArmAnimation() {
        return DATA == null || DATA.enableFallArmAnimation;
    }

    /**
     * The float getters return the already bounded values from sanitize(), e.g. intensity within
     * -1..1.
     */
    public static float getSprintArmSwingIntensity() {
        return DATA == null ? SPRINT_ARM_SWING_INTENSITY_DEFAULT : DATA.sprintArmSwingIntensity;
    }

    public static float getSprintArmSwingSpeed() {
        return DATA == null ? SPRINT_ARM_SWING_SPEED_DEFAULT : DATA.sprintArmSwingSpeed;
    }

    public static boolean enableFreezeShake() {
        return DATA == null || DATA.enableFreezeShake;
    }

    public static boolean enableFreezeArmOverlay() {
        return DATA == null || DATA.enableFreezeArmOverlay;
    }

    public static boolean enableMud() {
        return DATA == null || DATA.enableMud;
    }

    public static boolean enableSweat() {
        return false;
    }

    public static boolean enableBurn() {
        return DATA == null || DATA.enableBurn;
    }

    public static boolean enableParticles() {
        return DATA == null || DATA.enableParticles;
    }

    public static boolean enableModelPartsGlow() {
        return DATA == null || DATA.enableModelPartsGlow;
    }

    public static boolean enableBlurGlowAtDark() {
        return DATA != null && DATA.enableBlurGlowAtDark;
    }

    /**
     * Returns a detached Data whose lists and maps are new copies, so callers may edit it freely;
     * nothing changes in DATA until the copy is passed to applyAndSave.
     */
    public static Data snapshot() {
        Data copy = new Data();
        if (DATA == null) {
            return copy;
        }

        copy.renderArmorArmsFP = DATA.renderArmorArmsFP;
        copy.interactiveStuffCompat = DATA.interactiveStuffCompat;
        copy.bettercombatCompat = DATA.bettercombatCompat;
        copy.swordBlockingCompat = DATA.swordBlockingCompat;
        copy.animationSpeed = DATA.animationSpeed;

        copy.enableMod = DATA.enableMod;
        copy.enableTuning = DATA.enableTuning;
        copy.disableResourcePackModelParts = DATA.disableResourcePackModelParts;
        copy.disableArmPhysics = DATA.disableArmPhysics;
        copy.disableNativeItemPhysics = DATA.disableNativeItemPhysics;
        copy.disableBoatMinecartRaftModels = DATA.disableBoatMinecartRaftModels;
        copy.disablePistonModels = DATA.disablePistonModels;
        copy.disableChestModels = DATA.disableChestModels;
        copy.disableEnchantingTableModels = DATA.disableEnchantingTableModels;
        copy.disableBoatFirstPersonAnimations = DATA.disableBoatFirstPersonAnimations;
        copy.disableEnhancedFireArmEffects = DATA.disableEnhancedFireArmEffects;

        copy.enableCrawlAnimation = DATA.enableCrawlAnimation;
        copy.enableClimbAnimation = DATA.enableClimbAnimation;
        copy.enableSwimAnimation = DATA.enableSwimAnimation;
        copy.enableElytraFlightAnimation = DATA.enableElytraFlightAnimation;
        copy.disableNewKeyframeMoves = DATA.disableNewKeyframeMoves;
        copy.enableCustomWalk = DATA.enableCustomWalk;
        copy.enableSprintArmSwing = DATA.enableSprintArmSwing;
        copy.enableFallArmAnimation = DATA.enableFallArmAnimation;
        copy.sprintArmSwingIntensity = DATA.sprintArmSwingIntensity;
        copy.sprintArmSwingSpeed = DATA.sprintArmSwingSpeed;

        copy.enableFreezeShake = DATA.enableFreezeShake;
        copy.enableFreezeArmOverlay = DATA.enableFreezeArmOverlay;
        copy.enableMud = DATA.enableMud;
        copy.enableSweat = DATA.enableSweat;
        copy.enableBurn = DATA.enableBurn;

        copy.enableParticles = DATA.enableParticles;
        copy.enableModelPartsGlow = DATA.enableModelPartsGlow;
        copy.enableBlurGlowAtDark = DATA.enableBlurGlowAtDark;
        copy.firstPersonModelHideEnabled = DATA.firstPersonModelHideEnabled;
        copy.firstPersonModelHidePitch = DATA.firstPersonModelHidePitch;

        // Null collections in DATA become empty ones in the copy rather than being shared or left
        // null.
        copy.itemBlacklist = DATA.itemBlacklist == null ? new ArrayList<>() : new ArrayList<>(DATA.itemBlacklist);
        copy.blacklistApplyDualHanded = DATA.blacklistApplyDualHanded == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(DATA.blacklistApplyDualHanded);
        copy.animationPackSelections = DATA.animationPackSelections == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(DATA.animationPackSelections);
        copy.animationPackTypeSelections = DATA.animationPackTypeSelections == null
            ? new LinkedHashMap<>()
            : new LinkedHashMap<>(DATA.animationPackTypeSelections);
        copy.mixSpecificForceOverride = DATA.mixSpecificForceOverride == null
            ? new LinkedHashMap<>()
            : new LinkedHashMap<>(DATA.mixSpecificForceOverride);

        return copy;
    }

    /** Returns the selected animation option id for a given animation name, or null if none is set. */
    public static String getAnimationPackSelection(String animationName) {
        // Lookup uses the name exactly as passed; sanitize() stores keys trimmed, so a name with
        // surrounding spaces will not find its entry.
        if (animationName == null || animationName.isBlank()) return null;
        return DATA == null || DATA.animationPackSelections == null ? null : DATA.animationPackSelections.get(animationName);
    }

    /** Persists an animation pack selection immediately. Pass null to clear. */
    public static void setAnimationPackSelection(String animationName, String optionId) {
        // Option ids are stored trimmed and lowercased; the animation name is stored as given and
        // trimmed later by sanitize().
        if (animationName == null || animationName.isBlank()) return;
        if (DATA == null) DATA = new Data();
        if (DATA.animationPackSelections == null) DATA.animationPackSelections = new LinkedHashMap<>();

        if (optionId == null || optionId.isBlank()) {
            DATA.animationPackSelections.remove(animationName);
        } else {
            DATA.animationPackSelections.put(animationName, optionId.trim().toLowerCase(Locale.ROOT));
        }

        // Each mutator sanitizes and then writes synchronously, so every call touches the config
        // file.
        DATA = sanitize(DATA);
        write(getConfigFile(), DATA);
    }

    /**
     * Returns the selected option id for a given slot and type, or null.
     */
    public static String getAnimationPackTypeSelection(String slotId, String typeId) {
        if (slotId == null || slotId.isBlank() || typeId == null || typeId.isBlank()) {
            return null;
        }
        if (DATA == null || DATA.animationPackTypeSelections == null) {
            return null;
        }
        // Keys are "slot|type", both parts trimmed and lowercased, e.g. (" Main ", "Idle") becomes
        // "main|idle"; this must match the key built in setAnimationPackTypeSelection.
        return DATA.animationPackTypeSelections.get(slotId.trim().toLowerCase(Locale.ROOT) + "|" + typeId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Persists the per-type selection for a slot. Pass null/blank optionId to clear.
     */
    public static void setAnimationPackTypeSelection(String slotId, String typeId, String optionId) {
        if (slotId == null || slotId.isBlank() || typeId == null || typeId.isBlank()) {
            return;
        }
        if (DATA == null) {
            DATA = new Data();
        }
        if (DATA.animationPackTypeSelections == null) {
            DATA.animationPackTypeSelections = new LinkedHashMap<>();
        }

        // Same key form as the getter; sanitize() discards any key lacking the '|' separator.
        String key = slotId.trim().toLowerCase(Locale.ROOT) + "|" + typeId.trim().toLowerCase(Locale.ROOT);
        if (optionId == null || optionId.isBlank()) {
            DATA.animationPackTypeSelections.remove(key);
        } else {
            DATA.animationPackTypeSelections.put(key, optionId.trim().toLowerCase(Locale.ROOT));
        }

        DATA = sanitize(DATA);
        write(getConfigFile(), DATA);
    }

    /**
     * Removes every type selection whose key starts with the normalized slot followed by '|', then
     * saves; nothing happens for a blank slot or a null map.
     */
    public static void clearAnimationPackTypeSelections(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return;
        }
        if (DATA == null || DATA.animationPackTypeSelections == null) {
            return;
        }

        // Including the '|' in the prefix keeps slot "main" from also clearing keys of a slot such
        // as "mainhand".
        String prefix = slotId.trim().toLowerCase(Locale.ROOT) + "|";
        DATA.animationPackTypeSelections.entrySet().removeIf(
                e -> e != null && e.getKey() != null && e.getKey().startsWith(prefix));
        DATA = sanitize(DATA);
        write(getConfigFile(), DATA);
    }


    /**
     * Empties the name, per-type and force-override selection maps in one save; it leaves the
     * blacklist and other settings unchanged.
     */
    public static void clearAnimationPackSelections() {
        if (DATA == null) {
            DATA = new Data();
        }
        if (DATA.animationPackSelections == null) {
            DATA.animationPackSelections = new LinkedHashMap<>();
        } else {
            DATA.animationPackSelections.clear();
        }

        if (DATA.animationPackTypeSelections == null) {
            DATA.animationPackTypeSelections = new LinkedHashMap<>();
        } else {
            DATA.animationPackTypeSelections.clear();
        }

        if (DATA.mixSpecificForceOverride == null) {
            DATA.mixSpecificForceOverride = new LinkedHashMap<>();
        } else {
            DATA.mixSpecificForceOverride.clear();
        }

        DATA = sanitize(DATA);
        write(getConfigFile(), DATA);
    }

    /**
     * Replaces all three selection maps with copies of the arguments, treating null as empty, so
     * later edits to the caller's maps do not reach DATA; sanitize() then normalizes and drops
     * invalid entries.
     */
    public static void replaceAnimationPackSelections(
            Map<String, String> selections,
            Map<String, String> typeSelections,
            Map<String, Boolean> forceOverrides) {
        if (DATA == null) {
            DATA = new Data();
        }

        DATA.animationPackSelections = selections == null ? new LinkedHashMap<>() : new LinkedHashMap<>(selections);
        DATA.animationPackTypeSelections = typeSelections == null ? new LinkedHashMap<>() : new LinkedHashMap<>(typeSelections);
        DATA.mixSpecificForceOverride = forceOverrides == null ? new LinkedHashMap<>() : new LinkedHashMap<>(forceOverrides);

        DATA = sanitize(DATA);
        write(getConfigFile(), DATA);
    }

    /** Returns true if the given slot has been force-overridden for mix specific animations. */
    public static boolean isMixSpecificForceOverride(String slotId) {
        // Looked up with the slot as passed, untrimmed and case-sensitive, unlike the lowercased
        // slot part of type-selection keys.
        if (slotId == null || slotId.isBlank()) return false;
        return DATA != null && DATA.mixSpecificForceOverride != null
            && Boolean.TRUE.equals(DATA.mixSpecificForceOverride.get(slotId));
    }

    /** Persists the force-override flag for the given slot. */
    public static void setMixSpecificForceOverride(String slotId, boolean forced) {
        if (slotId == null || slotId.isBlank()) return;
        if (DATA == null) DATA = new Data();
        if (DATA.mixSpecificForceOverride == null) DATA.mixSpecificForceOverride = new LinkedHashMap<>();
        // Only true is ever stored; clearing removes the key, and sanitize() drops any entry that
        // is not true.
        if (forced) DATA.mixSpecificForceOverride.put(slotId, true);
        else DATA.mixSpecificForceOverride.remove(slotId);
        DATA = sanitize(DATA);
        write(getConfigFile(), DATA);
    }

    /**
     * The passed object itself becomes the live DATA after sanitize() mutates it, so callers
     * should not keep editing it afterwards; a null argument is ignored.
     */
    public static void applyAndSave(Data data) {
        if (data == null) return;
        DATA = sanitize(data);
        write(getConfigFile(), DATA);
    }

	/**
	 * Overwrites the whole file; any error, such as a missing parent directory, is swallowed and
	 * leaves the in-memory settings as they are.
	 */
	private static void write(Path file, Data data) {
        try (FileWriter writer = new FileWriter(file.toFile())) {
            GSON.toJson(data, writer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves the same path load() uses, but does not create the directory.
     */
    private static Path getConfigFile() {
        return getConfigDirectory().resolve("punchy").resolve(FILE_NAME);
    }

    /**
     * Uses the config folder under the directory held in field_1697 of the class_310 instance, or
     * a relative "config" path when method_1551 returns null.
     */
    private static Path getConfigDirectory() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return Path.of("config");
        }
        return client.field_1697.toPath().resolve("config");
    }

    /**
     * Mutates and returns the same instance; only a null input yields a fresh default Data.
     */
    private static Data sanitize(Data data) {
        if (data == null) return new Data();

        // Each float is passed with its MIN and MAX constants through class_3532.method_15363, so
        // values saved by hand or by old versions fall back into range.
        data.animationSpeed = class_3532.method_15363(data.animationSpeed, ANIMATION_SPEED_MIN, ANIMATION_SPEED_MAX);
        data.firstPersonModelHidePitch = class_3532.method_15363(data.firstPersonModelHidePitch, FIRSTPERSON_HIDE_PITCH_MIN, FIRSTPERSON_HIDE_PITCH_MAX);
        data.sprintArmSwingIntensity = class_3532.method_15363(data.sprintArmSwingIntensity, SPRINT_ARM_SWING_INTENSITY_MIN, SPRINT_ARM_SWING_INTENSITY_MAX);
        data.sprintArmSwingSpeed = class_3532.method_15363(data.sprintArmSwingSpeed, SPRINT_ARM_SWING_SPEED_MIN, SPRINT_ARM_SWING_SPEED_MAX);

	// Gson sets a field to null when the JSON holds an explicit null, so every collection is
	// replaced before the loops below iterate it.
	if (data.itemBlacklist == null) data.itemBlacklist = new ArrayList<>();
	if (data.blacklistApplyDualHanded == null) data.blacklistApplyDualHanded = new LinkedHashMap<>();
        if (data.animationPackSelections == null) data.animationPackSelections = new LinkedHashMap<>();
        if (data.animationPackTypeSelections == null) data.animationPackTypeSelections = new LinkedHashMap<>();
        if (data.mixSpecificForceOverride == null) data.mixSpecificForceOverride = new LinkedHashMap<>();

        // Normalize and de-duplicate blacklist entries.
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        // Entries are trimmed, lowercased and stripped of one trailing colon; the LinkedHashSet
        // keeps first-seen order and drops duplicates, so " Mod:Sword " and "mod:sword" collapse
        // to one entry.
        for (String entry : data.itemBlacklist) {
            if (entry == null) continue;
            String trimmed = entry.trim().toLowerCase(Locale.ROOT);
            if (trimmed.endsWith(":")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            if (!trimmed.isEmpty()) normalized.add(trimmed);
        }
        data.itemBlacklist = new ArrayList<>(normalized);

        // The dual-handed keys get the same normalization as the blacklist so they line up with
        // the entries; null values become false.
        LinkedHashMap<String, Boolean> normalizedDualInput = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> entry : data.blacklistApplyDualHanded.entrySet()) {
            if (entry == null || entry.getKey() == null) continue;
            String key = entry.getKey().trim().toLowerCase(Locale.ROOT);
            if (key.endsWith(":")) {
                key = key.substring(0, key.length() - 1);
            }
            if (key.isEmpty()) continue;
            normalizedDualInput.put(key, Boolean.TRUE.equals(entry.getValue()));
        }

        // Rebuilt from the blacklist itself, so flags for removed entries are dropped and every
        // entry has a flag, e.g. blacklist ["mod"] with flags {"other": true} ends as {"mod":
        // false}.
        LinkedHashMap<String, Boolean> normalizedDual = new LinkedHashMap<>();
        for (String entry : data.itemBlacklist) {
            normalizedDual.put(entry, Boolean.TRUE.equals(normalizedDualInput.get(entry)));
        }
        data.blacklistApplyDualHanded = normalizedDual;

        // Entries with a null or blank name or option are dropped.
        LinkedHashMap<String, String> normalizedPackSelections = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.animationPackSelections.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            // Animation names are trimmed but keep their case, while option ids are lowercased.
            String animation = entry.getKey().trim();
            String option = entry.getValue().trim().toLowerCase(Locale.ROOT);
            if (animation.isEmpty() || option.isEmpty()) continue;
            normalizedPackSelections.put(animation, option);
        }
        data.animationPackSelections = normalizedPackSelections;

        // Type-selection keys are lowercased as a whole, matching the form the getter and setter
        // build.
        LinkedHashMap<String, String> normalizedTypePackSelections = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.animationPackTypeSelections.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            String key = entry.getKey().trim().toLowerCase(Locale.ROOT);
            String option = entry.getValue().trim().toLowerCase(Locale.ROOT);
            // A key without '|' cannot have come from the slot|type form and is discarded.
            if (key.isEmpty() || option.isEmpty() || !key.contains("|")) continue;
            normalizedTypePackSelections.put(key, option);
        }
        data.animationPackTypeSelections = normalizedTypePackSelections;

        // Keys are trimmed but keep their case; entries that are not exactly true are dropped.
        LinkedHashMap<String, Boolean> normalizedSpecificForce = new LinkedHashMap<>();
        for (Map.Entry<String, Boolean> entry : data.mixSpecificForceOverride.entrySet()) {
            if (entry == null || entry.getKey() == null) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty() || !Boolean.TRUE.equals(entry.getValue())) continue;
            normalizedSpecificForce.put(key, true);
        }
        data.mixSpecificForceOverride = normalizedSpecificForce;

        return data;
    }

	/**
	 * Returns the first blacklist entry, in list order, that matches any candidate key of the
	 * stack, or null; that entry is the key used for the dual-handed flag.
	 */
	private static String findBlacklistMatch(class_1799 stack) {
		if (DATA == null || DATA.itemBlacklist == null || stack == null || stack.method_7960()) return null;
		// The item id from class_7923.field_41178.method_10221 gives the primary key, in
		// "namespace:path" form via toString.
		class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
		if (id == null) return null;

		// A set keeps insertion order with the real id first and ignores keys that repeat it.
		LinkedHashSet<String> candidateKeys = new LinkedHashSet<>();
		String key = id.toString();
		candidateKeys.add(key);

		// Additional virtual keys supplied by the TACZ compat layer
		TaczBlacklistCompat.appendVirtualKeys(stack, candidateKeys);

		// Entries form the outer loop, so an earlier entry wins even if a later entry matches the
		// real id more precisely.
		for (String entry : DATA.itemBlacklist) {
			for (String candidateKey : candidateKeys) {
				int separator = candidateKey.indexOf(':');
				// A candidate key with no colon is treated as its own namespace, so a
				// namespace-only entry can still match it.
				String namespace = separator >= 0 ? candidateKey.substring(0, separator) : candidateKey;
				if (matchesBlacklistEntry(entry, candidateKey, namespace)) {
					return entry;
				}
			}
		}
		return null;
	}
}
