/*
 * Turns the tuning JSON of every resource pack, plus the active tuning profile, into the state
 * held by ToolTuning, ArmToolTuning and ProxyTuningStore, and answers queries about that state.
 * loadAndApply reads the files into SOURCES (lowest priority first) and then runs rebuildSlots and
 * applyAll in that order. rebuildSlots groups each kind and item into a Slot whose layers and
 * options drive the "mix the packs" choices kept in PunchyConfig. applyAll resets all tuning
 * stores, merges each slot's layers under those choices, applies the pack arm tuning, then lays
 * the profile's transforms on top and keeps a merged copy in EFFECTIVE for export. The getters and
 * the setters that write PunchyConfig read SLOTS, while the per-stack queries read the maps that
 * the last applyAll filled.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;

import org.slf4j.Logger;

import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.debug.PunchyTuningIO;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ProxyTuningStore;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.client.tuning.TuningProfileManager;

/**
 * The tuning that resource packs and tuning profiles supply: item and arm transforms, the custom animations of each
 * tool kind and item, Better Combat combos, what an item disables, and the "mix the packs" choice of which pack
 * supplies each slot.
 *
 * <p>Tuning files are JSON, read from every pack: {@code assets/<namespace>/punchy/tuning/*.json}, and the compat
 * layer {@code assets/<namespace>/punchy/compat/*.json} (the built-in pack ships {@code minecraft:punchy/compat/default_tuning.json}).
 * A file holds any of:
 * <pre>
 * {
 *   "global":  {"right": PROFILE, "left": PROFILE},
 *   "defaultAnimations": [ENTRY, ...], "defaultBetterCombat": [COMBO, ...],
 *   "kinds":   {"sword": ITEM_TUNING, ...},
 *   "specifics": [{"item": "minecraft:stick", "kind": "sword", "customModelData": 1, "renamed": "wand", ...ITEM_TUNING}],
 *   "arm": {"global": {"right": PROFILE, "left": PROFILE}, "kinds": {"empty_hand": {...}}, "specifics": [{"item": ..., "right": ...}]}
 * }
 * ITEM_TUNING: "right"/"left" PROFILE, "customAnimation": [ENTRY], "customItemAnimations": [ENTRY], "particleEmitters": [..],
 *              "betterCombat": [COMBO], "disableMiningAnimation", "disableDryOut", "disableSwiming", "disableWalkOnWater",
 *              specifics also "model", "hideAboveInterface", "bonePhysics", "enchantmentParticleVariants"
 * PROFILE: "scale", "offX", "offY", "offZ", "rotX", "rotY", "rotZ", "pivotX", "pivotY", "pivotZ", "physicsMode", ...
 * ENTRY: a {@link CustomAnimationEntry}, its field names as keys ({"type": "attack", "animation": "my_attack"}).
 * </pre>
 * A profile given for one hand only is mirrored to the other.
 *
 * <p>Mix the packs: every kind ({@code kind:sword}) and item ({@code specific:minecraft:stick}) that some pack's tuning
 * names is a slot; each pack that supplies it is an option ({@code pack:<pack id>}). Packs are layered in resource
 * pack order, the slot's chosen option on top; per animation type another option can be chosen. The choices live in
 * {@link PunchyConfig} ({@code animationPackSelections}, {@code animationPackTypeSelections}).
 */
public final class PunchyTuningConfig {
    /**
     * Shared by the tuning files, the profile read, the entry copies made in stamp and the export;
     * pretty printing only matters for the exported file.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String TUNING_FOLDER = "punchy/tuning";
    private static final String COMPAT_FOLDER = "punchy/compat";
    /**
     * Written next to the profiles in the config/punchy folder under the game directory by
     * exportTuningHelperDevAndOpen.
     */
    private static final String HELPER_DEV_FILE = "punchy_tuning_helper_dev.json";
    /**
     * Counts as a compat option in isMixCompatOption and is never kept as a per-type choice or
     * offered as a per-type alternative.
     */
    private static final String DEFAULT_OPTION = PunchyAnimationLoader.DEFAULT_PACK_OPTION_ID;
    /**
     * Slot ids take the form "kind:<lower-case kind name>" or "specific:<item id>", for example
     * "kind:sword" and "specific:minecraft:stick"; PunchyConfig stores the selections under these
     * same strings.
     */
    private static final String KIND_SLOT_PREFIX = "kind:";
    private static final String SPECIFIC_SLOT_PREFIX = "specific:";
    /**
     * Profile name that saveCurrent uses when no profile is active; saveCurrentAs then makes it
     * the active one.
     */
    private static final String FALLBACK_PROFILE_NAME = "tuning";

    private PunchyTuningConfig() {
    }

    // ===== Types read from tuning JSON =====

    /** One custom animation of an item or kind; the field names are the JSON keys. */
    public static final class CustomAnimationEntry {
        /**
         * The type is compared through normalizeType, so "Critical_Hit" and "critical-hit" fall
         * into one group when layers are merged and when per-type choices are looked up.
         */
        public String type;
        public String key;
        public String id;
        public String title;
        public String name;
        public String animation;
        public String altName;
        public String alternateName;
        public String secondaryName;
        public String tertiaryName;
        public String var_1;
        public String var_2;
        public String var_3;
        public String start;
        public String looping;
        public String keep_looping;
        public String end;
        public String critical_hit;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
        public String stage_1;
        public String stage_2;
        public String stage_3;
        public String charge;
        public String release;
        public String abort;
        public String abbort;
        public String close_animation;
        public String pull_animation;
        public String throw_animation;
        // Option id (pack:<pack id>) of the pack whose clips this entry plays; filled from the pack that supplied it.
        public String mix_pack_option;
        public List<String> items;
        @SerializedName(value = "blockState", alternate = {"block_state"})
        public JsonObject blockState;
        public Boolean in_water;
        public Boolean inside_water;
        public BlockDetection block_detection;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BiomeDetection biome_detection;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean stop_immediate;
        public Boolean skip_blend_in;
        public Boolean skip_blend_out;
        public Boolean skip_hand_equip;
        public Boolean blend_from_current_origin;
        public Boolean disable_swim_animation;
        @SerializedName(value = "isJavaBlock", alternate = {"is_java_block"})
        public Boolean isJavaBlock;
        public List<String> disable_physics_bones;
        @SerializedName(value = "min_blocks", alternate = {"minBlocks"})
        public Float min_blocks;
        @SerializedName(value = "interfaceDelay", alternate = {"interface_delay"})
        public Float interfaceDelay;
        @SerializedName(value = "customFlags", alternate = {"custom_flags"})
        public CustomFlags customFlags;
    }

    /** A Better Combat combo: the clip names of each attack of the combo. */
    public static final class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    /** Flags of an idle/overlap animation: how it blends with the procedural arm movement. */
    public static final class CustomFlags {
        public Float lookDownEnter;
        public Float lookDownExit;
        public Float lookDownForwardOffset;
        // Percentages (0..100).
        public Integer movementInfluence;
        public Float walkAndSprintForce;
        public Float remainingProceduralAnimationsForce;
        public Boolean syncProceduralArmAnimations;
    }

    public static final class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    /** Day time window in ticks (0..24000); {@code range} [min, max] wins over min/max. */
    public static final class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static final class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    // ===== Tuning file layout (also the layout of tuning profiles) =====

    static final class TuningFile {
        /**
         * A file's global pair is taken whole from the highest source that has one (topmost), so
         * its two sides never come from different packs.
         */
        ProfilePair global;
        @SerializedName(value = "defaultAnimations", alternate = {"default_animations"})
        List<CustomAnimationEntry> defaultAnimations;
        @SerializedName(value = "defaultBetterCombat", alternate = {"default_better_combat"})
        List<BetterCombatEntry> defaultBetterCombat;
        Map<String, ItemTuning> kinds;
        List<ItemTuning> specifics;
        ArmTuning arm;
        /**
         * Kept as raw JSON and handed to ProxyTuningStore; the packs' values are never read here,
         * only a profile's in applyTransforms.
         */
        JsonObject proxies;
    }

    static final class ProfilePair {
        ProfileData right;
        ProfileData left;
    }

    /**
     * Every field is a boxed type, so a key that is absent stays null; toToolProfile and
     * toArmProfile turn null into 1 for scale and 0 for the others.
     */
    static final class ProfileData {
        Float scale;
        Float offX, offY, offZ;
        Float rotX, rotY, rotZ;
        Float pivotX, pivotY, pivotZ;
        ToolTuning.PhysicsMode physicsMode;
        ToolTuning.PhysicsSettings physicsSettings;
        Boolean disableSprintLateralTilt;
        Boolean keepArmTuning;
        Boolean keepTriggerArmTuning;
        // Written by profiles: the kind keeps its own transform instead of following the global one.
        Boolean detached;
    }

    /**
     * Serves both as a kind's tuning under "kinds" and as an item's tuning under "specifics";
     * item, items, customModelData, renamed and model are only read for specifics.
     */
    static final class ItemTuning {
        String item;
        List<String> items;
        String kind;
        @SerializedName(value = "customModelData", alternate = {"custom_model_data"})
        Integer customModelData;
        String renamed;
        String model;
        ProfileData right;
        ProfileData left;
        @SerializedName(value = "customAnimation", alternate = {"custom_animation"})
        List<CustomAnimationEntry> customAnimation;
        @SerializedName(value = "customItemAnimations", alternate = {"custom_item_animations"})
        List<CustomAnimationEntry> customItemAnimations;
        @SerializedName(value = "particleEmitters", alternate = {"particle_emitters"})
        List<String> particleEmitters;
        @SerializedName(value = "enchantmentParticleVariants", alternate = {"enchantment_particle_variants"})
        List<EnchantmentParticles> enchantmentParticleVariants;
        @SerializedName(value = "betterCombat", alternate = {"better_combat"})
        List<BetterCombatEntry> betterCombat;
        @SerializedName(value = "hideAboveInterface", alternate = {"hide_above_interface"})
        Boolean hideAboveInterface;
        @SerializedName(value = "bonePhysics", alternate = {"bone_physics"})
        JsonElement bonePhysics;
        @SerializedName(value = "disableMiningAnimation", alternate = {"disable_mining_animation"})
        Boolean disableMiningAnimation;
        @SerializedName(value = "disableDryOut", alternate = {"disable_dry_out"})
        Boolean disableDryOut;
        @SerializedName(value = "disableSwiming", alternate = {"disableSwimming", "disable_swiming", "disable_swimming"})
        Boolean disableSwiming;
        @SerializedName(value = "disableWalkOnWater", alternate = {"disable_walk_on_water"})
        Boolean disableWalkOnWater;
    }

    static final class EnchantmentParticles {
        JsonElement enchantments;
        String match;
        Integer priority;
        @SerializedName(value = "particleEmitters", alternate = {"particle_emitters"})
        List<String> particleEmitters;
    }

    static final class ArmTuning {
        ProfilePair global;
        Map<String, ProfilePair> kinds;
        List<ArmSpecific> specifics;
    }

    static final class ArmSpecific {
        String item;
        List<String> items;
        String kind;
        ProfileData right;
        ProfileData left;
    }

    // ===== Loaded state =====

    // One tuning file of one pack; the list is ordered from the lowest to the highest priority.
    private record Source(String optionId, boolean compat, String resourceId, TuningFile file) {
    }

    /**
     * Ties one kind or specific entry to the pack file that supplied it, so merging can order
     * layers by the pack's priority and by the slot's chosen option.
     */
    private record Layer(Source source, ItemTuning tuning) {
    }

    /**
     * Every kind or item that any pack tunes becomes one slot; rebuildSlots fills it once per
     * source read, and applyAll merges its layers on every apply.
     */
    private static final class Slot {
        final String id;
        final ToolKind kind;
        final class_2960 itemId;
        /**
         * From the lowest priority to the highest, in SOURCES order, and can hold several layers
         * of one pack when it has several tuning files.
         */
        final List<Layer> layers = new ArrayList<>();
        /**
         * Distinct option ids, highest priority first, so the first one is what resource pack
         * order would pick.
         */
        final List<String> options = new ArrayList<>();
        /**
         * Maps each normalized type to the spelling of the highest layer that has it; per-type
         * selections are stored in PunchyConfig under that spelling.
         */
        final LinkedHashMap<String, String> types = new LinkedHashMap<>();
        /**
         * Maps each normalized type to the options that supply it, highest priority first.
         */
        final Map<String, List<String>> typeOptions = new HashMap<>();

        Slot(String id, ToolKind kind, class_2960 itemId) {
            this.id = id;
            this.kind = kind;
            this.itemId = itemId;
        }
    }

    /**
     * Replaced as a whole by readSources, never edited in place; its order is the lowest priority
     * first, which topmost, mergeDefaultAnimations and applyPackArm rely on.
     */
    private static List<Source> SOURCES = List.of();
    /**
     * Once true, reloadActiveProfileFast reuses SOURCES and does not read the packs again.
     */
    private static boolean SOURCES_LOADED = false;
    private static final Map<String, Slot> SLOTS = new LinkedHashMap<>();
    /**
     * Options whose pack supplies only punchy/compat files; a pack that has a punchy/tuning file
     * too is not a compat option.
     */
    private static final Set<String> COMPAT_OPTIONS = new HashSet<>();
    /**
     * Cached by rebuildSlots so getGlobalMixPriorityOptionId does not walk the sources on every
     * call.
     */
    private static String GLOBAL_PRIORITY_OPTION = null;

    // Filled by each apply: the option each slot (and slot|type) prefers, and the flags of kinds and item variants.
    private static final Map<String, String> EFFECTIVE_MAIN = new HashMap<>();
    /**
     * Keyed "<slot id>|<normalized type>", for example "kind:sword|attack", and holds only valid
     * per-type choices.
     */
    private static final Map<String, String> EXPLICIT_TYPE = new HashMap<>();
    /**
     * Merged pack tuning per kind and per variant key (see variantKey), read by flag to answer
     * what an item disables.
     */
    private static final EnumMap<ToolKind, ItemTuning> KIND_TUNING = new EnumMap<>(ToolKind.class);
    private static final Map<String, ItemTuning> SPECIFIC_TUNING = new HashMap<>();
    /**
     * Arm profiles the packs give each kind, as a right and left pair (index 0 right, 1 left);
     * kinds with no pack arm entry have none and fall back to the global base.
     */
    private static final EnumMap<ToolKind, ArmToolTuning.Profile[]> DEFAULT_ARM_KINDS = new EnumMap<>(ToolKind.class);
    /**
     * Starts as scale 1 with no offset or rotation, so getDefaultGlobalArmBase has an answer
     * before the first apply.
     */
    private static ArmToolTuning.Profile[] DEFAULT_ARM_GLOBAL = identityArmPair();
    /**
     * The merged result of the last apply, in the tuning file layout; only
     * exportTuningHelperDevAndOpen reads it.
     */
    private static TuningFile EFFECTIVE = new TuningFile();

    // ===== Loading =====

    /**
     * Reads every pack's tuning files and applies them, the mix choices and the active tuning profile.
     * Returns false when the game or the resources are not there yet (the caller retries later).
     */
    public static boolean loadAndApply(class_3300 resourceManager) {
        // A false return leaves all tuning as it was; the reads below need both the resource
        // manager and the client.
        if (resourceManager == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1697 == null) {
            return false;
        }
        try {
            // The PunchyTuningIO calls run before the sources are read, so an exception from them
            // also skips this whole apply.
            PunchyTuningIO.writeDefaultFromResources(resourceManager);
            PunchyTuningIO.loadDefaultToDebug();
            // SOURCES_LOADED is set only after readSources returns, so a failed read leaves the
            // flag as it was and the next call tries again.
            SOURCES = readSources(resourceManager, client);
            SOURCES_LOADED = true;
            rebuildSlots();
            applyAll();
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Punchy tuning could not be applied yet", exception);
            return false;
        }
    }

    /** Applies the tuning again (packs read last time, current mix choices, active profile), dropping unsaved edits. */
    public static void reloadActiveProfileFast(class_3300 resourceManager) {
        // Reads the packs only if loadAndApply has never finished a read; otherwise the sources of
        // the last read are reused, so packs added since then are not seen until the next full
        // load.
        if (!SOURCES_LOADED && resourceManager != null) {
            class_310 client = class_310.method_1551();
            SOURCES = readSources(resourceManager, client);
            SOURCES_LOADED = true;
            rebuildSlots();
        }
        applyAll();
    }

    /** Saves the current tuning to the active tuning profile (a profile named "tuning" when none is active). */
    public static void saveCurrent() {
        String active = TuningProfileManager.getActiveProfileName();
        // saveCurrentAs also makes the saved profile the active one, so after a first save with no
        // profile active, "tuning" becomes active.
        TuningProfileManager.saveCurrentAs(active != null ? active : FALLBACK_PROFILE_NAME);
        PunchyTuningIO.saveSession();
    }

    private static List<Source> readSources(class_3300 manager, class_310 client) {
        // Used as an insertion-ordered set of resource ids: the tuning folder's ids come first,
        // then the compat folder's, each group sorted by id.
        Map<class_2960, Boolean> ids = new LinkedHashMap<>();
        collectIds(manager, TUNING_FOLDER, ids);
        collectIds(manager, COMPAT_FOLDER, ids);

        record Found(String packId, boolean compat, class_2960 id, class_3298 resource) {
        }
        List<Found> found = new ArrayList<>();
        List<List<String>> packStacks = new ArrayList<>();
        for (class_2960 id : ids.keySet()) {
            // A file counts as compat by its path alone, such as
            // "punchy/compat/default_tuning.json", whatever pack supplies it.
            boolean compat = id.method_12832().startsWith(COMPAT_FOLDER + "/");
            List<class_3298> stack = manager.method_14489(id);
            // With no stack, the single resource from method_14486 is still read, but its pack
            // adds nothing to packStacks, so unless another stack names it, packRank gives it -1
            // and it sorts below every known pack.
            if (stack == null || stack.isEmpty()) {
                manager.method_14486(id).ifPresent(resource -> found.add(new Found(resource.method_14480(), compat, id, resource)));
                continue;
            }
            List<String> packs = new ArrayList<>();
            for (class_3298 resource : stack) {
                found.add(new Found(resource.method_14480(), compat, id, resource));
                packs.add(resource.method_14480());
            }
            packStacks.add(packs);
        }

        // Orders every file's resource by pack priority first; within one pack, compat files sort
        // before tuning files (false sorts before true), so a pack's own tuning lies above its
        // compat layer; ties go by id text.
        List<String> packOrder = packOrderLowToHigh(client, packStacks);
        found.sort(Comparator.comparingInt((Found f) -> packRank(packOrder, f.packId()))
                .thenComparing(f -> !f.compat())
                .thenComparing(f -> f.id().toString()));

        List<Source> sources = new ArrayList<>();
        for (Found f : found) {
            TuningFile file = parse(f.resource(), f.id());
            if (file != null) {
                // Resource id keeps the pack id in front, for example
                // "<pack>/minecraft:punchy/tuning/a.json", so equal paths from different packs
                // stay apart.
                sources.add(new Source(PunchyAnimationLoader.optionIdFromPackId(f.packId()), f.compat(),
                        f.packId() + "/" + f.id(), file));
            }
        }
        // Files that parse to null, because they are unreadable or not a JSON object, are left out
        // here, so an option can have no source at all.
        return List.copyOf(sources);
    }

    private static void collectIds(class_3300 manager, String folder, Map<class_2960, Boolean> out) {
        // The filter keeps only .json files under the folder; nested folders pass too, because the
        // check is only on the prefix.
        Map<class_2960, class_3298> found = manager.method_14488(folder,
                id -> id.method_12832().startsWith(folder + "/") && id.method_12832().endsWith(".json"));
        if (found == null) {
            return;
        }
        // Sorted by id text so the order of the files does not depend on how the manager's map
        // iterates.
        List<class_2960> sorted = new ArrayList<>(found.keySet());
        sorted.sort(Comparator.comparing(class_2960::toString));
        for (class_2960 id : sorted) {
            out.putIfAbsent(id, Boolean.TRUE);
        }
    }

    // The selected packs as the game orders them (lowest first); packs it doesn't name go below, in the order the
    // resource stacks show them.
    private static List<String> packOrderLowToHigh(class_310 client, List<List<String>> stacks) {
        // Merges the resource stacks into one order. Each pack that is not yet known goes right
        // after the pack before it in the same stack. Example: stacks [A,B] then [A,C] give [A,B],
        // then A is found at 0, so C is put at 1, which makes [A,C,B].
        List<String> merged = new ArrayList<>();
        for (List<String> stack : stacks) {
            int insertAt = 0;
            for (String pack : stack) {
                int index = merged.indexOf(pack);
                if (index < 0) {
                    merged.add(insertAt, pack);
                    index = insertAt;
                }
                insertAt = index + 1;
            }
        }
        // Packs the game reports as selected; any failure while asking is swallowed, which leaves
        // only the merged order.
        List<String> selected = new ArrayList<>();
        try {
            if (client != null && client.method_1520() != null) {
                for (String packId : client.method_1520().method_29210()) {
                    if (packId != null && !packId.isBlank()) {
                        selected.add(packId);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Packs that are not selected keep their merged order at the bottom, and the selected ones
        // follow in the order the game lists them, so a selected pack always ranks above an
        // unselected one.
        List<String> order = new ArrayList<>();
        for (String pack : merged) {
            if (!selected.contains(pack)) {
                order.add(pack);
            }
        }
        order.addAll(selected);
        return order;
    }

    private static int packRank(List<String> order, String packId) {
        // Unknown packs rank -1, below index 0, so they sort under every pack in the order.
        int index = order.indexOf(packId);
        return index < 0 ? -1 : index;
    }

    private static TuningFile parse(class_3298 resource, class_2960 id) {
        try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            // A file whose top level is an array or a primitive is skipped quietly, without the
            // warning that parse errors get.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            // Keys that are not in TuningFile are dropped by Gson; a value of the wrong shape
            // throws and ends in the catch below, which skips only this file.
            return GSON.fromJson(json, TuningFile.class);
        } catch (Exception exception) {
            LOGGER.warn("Skipping unreadable Punchy tuning file {} from {}", id, resource.method_14480(), exception);
            return null;
        }
    }

    // ===== Slots (mix the packs) =====

    private static void rebuildSlots() {
        // A full rebuild, because slots hold Layer lists that point into SOURCES and must never
        // mix two reads.
        SLOTS.clear();
        COMPAT_OPTIONS.clear();
        GLOBAL_PRIORITY_OPTION = null;

        Set<String> regularOptions = new HashSet<>();
        Map<ToolKind, Slot> kindSlots = new EnumMap<>(ToolKind.class);
        Map<String, Slot> specificSlots = new HashMap<>();
        for (Source source : SOURCES) {
            (source.compat() ? COMPAT_OPTIONS : regularOptions).add(source.optionId());
            TuningFile file = source.file();
            if (file.kinds != null) {
                for (Map.Entry<String, ItemTuning> entry : file.kinds.entrySet()) {
                    ToolKind kind = parseKind(entry.getKey());
                    if (kind == null || entry.getValue() == null) {
                        continue;
                    }
                    kindSlots.computeIfAbsent(kind, k -> new Slot(kindSlotId(k), k, null))
                            .layers.add(new Layer(source, entry.getValue()));
                }
            }
            if (file.specifics != null) {
                for (ItemTuning tuning : file.specifics) {
                    // A null entry yields no ids, so the loop body, which reads tuning.kind, never
                    // runs for it.
                    for (class_2960 itemId : itemIds(tuning == null ? null : tuning.item, tuning == null ? null : tuning.items)) {
                        String slotId = SPECIFIC_SLOT_PREFIX + itemId;
                        // The slot's kind comes from the first layer that creates the slot: its
                        // "kind" key, else the kind the item's registry entry resolves to. Later
                        // layers with another kind don't change it.
                        ToolKind kind = kindFor(tuning.kind, itemId);
                        specificSlots.computeIfAbsent(slotId, key -> new Slot(key, kind, itemId))
                                .layers.add(new Layer(source, tuning));
                    }
                }
            }
        }
        // Example: pack X ships only compat files and pack Y ships both kinds, so X stays a compat
        // option and Y does not.
        COMPAT_OPTIONS.removeAll(regularOptions);

        kindSlots.values().forEach(slot -> SLOTS.put(slot.id, slot));
        // Kind slots come first in enum order (EnumMap), then the item slots sorted by id, which
        // is the order getMixPackSlotIds returns.
        specificSlots.keySet().stream().sorted().forEach(id -> SLOTS.put(id, specificSlots.get(id)));
        for (Slot slot : SLOTS.values()) {
            // Walks the layers from the highest priority down, so options, typeOptions and the
            // first type spelling put in all follow highest priority first.
            for (int i = slot.layers.size() - 1; i >= 0; i--) {
                Layer layer = slot.layers.get(i);
                addDistinct(slot.options, layer.source().optionId());
                for (CustomAnimationEntry entry : entries(layer.tuning())) {
                    String type = normalizeType(entry.type);
                    // entries() has already dropped entries with a null or blank type, so trim()
                    // here never meets null.
                    slot.types.putIfAbsent(type, entry.type.trim().toLowerCase(Locale.ROOT));
                    addDistinct(slot.typeOptions.computeIfAbsent(type, key -> new ArrayList<>()), layer.source().optionId());
                }
            }
        }

        // Example: sources [pack:a, pack:b (compat only)] give pack:a, because pack:b is skipped
        // as a compat option; if every source is compat or default, the field stays null.
        for (int i = SOURCES.size() - 1; i >= 0 && GLOBAL_PRIORITY_OPTION == null; i--) {
            if (!isMixCompatOption(SOURCES.get(i).optionId())) {
                GLOBAL_PRIORITY_OPTION = SOURCES.get(i).optionId();
            }
        }
    }

    public static List<String> getMixPackSlotIds() {
        return new ArrayList<>(SLOTS.keySet());
    }

    public static String getMixPackSlotLabel(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        // Example: "specific:minecraft:iron_sword" loses the prefix and the namespace and becomes
        // "iron_sword", then "Iron Sword"; "kind:empty_hand" becomes "Empty Hand".
        String raw = slotId;
        if (raw.startsWith(KIND_SLOT_PREFIX)) {
            raw = raw.substring(KIND_SLOT_PREFIX.length());
        } else if (raw.startsWith(SPECIFIC_SLOT_PREFIX)) {
            raw = raw.substring(SPECIFIC_SLOT_PREFIX.length());
            int colon = raw.indexOf(':');
            raw = colon >= 0 ? raw.substring(colon + 1) : raw;
        }
        StringBuilder label = new StringBuilder();
        // Splitting on runs of whitespace after replacing '/' and '_' means "a__b" still gives two
        // words and no empty ones.
        for (String part : raw.replace('/', ' ').replace('_', ' ').trim().split("\\s+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!label.isEmpty()) {
                label.append(' ');
            }
            label.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        // Falls back to the raw id when nothing is left, for example for "kind:" itself.
        return label.isEmpty() ? slotId : label.toString();
    }

    /** The options of a slot, highest resource pack priority first. */
    public static List<String> getMixPackSlotOptionIds(String slotId) {
        Slot slot = slot(slotId);
        return slot == null ? List.of() : List.copyOf(slot.options);
    }

    public static List<String> getMixPackSlotEntryTypes(String slotId) {
        Slot slot = slot(slotId);
        return slot == null ? List.of() : List.copyOf(slot.types.values());
    }

    /** The types of a slot that offer a choice besides the slot's own option. */
    public static List<String> getMixPackExpandableEntryTypes(String slotId) {
        Slot slot = slot(slotId);
        if (slot == null) {
            return List.of();
        }
        String main = getMixPackSelectedOption(slotId);
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> type : slot.types.entrySet()) {
            // Example: typeOptions [pack:a] with main pack:b gives {pack:a, pack:b}, two choices,
            // so the type can be expanded; if main is pack:a too, only one is left and the type is
            // not listed.
            Set<String> choices = new LinkedHashSet<>(slot.typeOptions.getOrDefault(type.getKey(), List.of()));
            if (main != null) {
                choices.add(main);
            }
            // The default option is never a choice, because setMixPackEntryTypeSelection turns it
            // into "no selection".
            choices.remove(DEFAULT_OPTION);
            if (choices.size() > 1) {
                result.add(type.getValue());
            }
        }
        return result;
    }

    /** The options that supply entries of the given type to a slot, highest priority first. */
    public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String typeId) {
        Slot slot = slot(slotId);
        if (slot == null || typeId == null) {
            return List.of();
        }
        // Unlike getMixPackSlotEntryTypes, this takes any spelling of the type, because it is
        // normalized before the lookup.
        return List.copyOf(slot.typeOptions.getOrDefault(normalizeType(typeId), List.of()));
    }

    /** The chosen option of a slot, or the resource pack order's first when nothing (valid) is chosen. */
    public static String getMixPackSelectedOption(String slotId) {
        Slot slot = slot(slotId);
        if (slot == null || slot.options.isEmpty()) {
            return null;
        }
        String explicit = explicitMainSelection(slot);
        // A choice that names an option the slot no longer has (for example a pack that was
        // removed) counts as no choice, so the first option by pack order is returned.
        return explicit != null ? explicit : slot.options.get(0);
    }

    public static String getMixPackSelectedEntryTypeOption(String slotId, String typeId) {
        Slot slot = slot(slotId);
        if (slot == null || typeId == null || typeId.isBlank()) {
            return null;
        }
        String explicit = explicitTypeSelection(slot, normalizeType(typeId));
        if (explicit != null) {
            return explicit;
        }
        String main = getMixPackSelectedOption(slotId);
        List<String> typeOptions = slot.typeOptions.getOrDefault(normalizeType(typeId), List.of());
        // Keeps the main option when it supplies this type or when no option supplies it;
        // otherwise the type would resolve to a pack that has no such entries.
        if (main == null || typeOptions.isEmpty() || typeOptions.contains(main)) {
            return main;
        }
        // Example: main pack:b but only pack:a and pack:c supply "attack", so pack:a, the highest
        // of them, is returned.
        return typeOptions.get(0);
    }

    public static boolean hasMixPackEntryTypeOverride(String slotId, String typeId) {
        Slot slot = slot(slotId);
        return slot != null && typeId != null && storedTypeSelection(slot, normalizeType(typeId)) != null;
    }

    /** Chooses the option of a slot (blank: back to resource pack order); its per-type choices are dropped. */
    public static boolean setMixPackSelection(String slotId, String optionId) {
        if (slotId == null || slotId.isBlank()) {
            return false;
        }
        String option = normalizeOption(optionId);
        // Both sides are normalized, so "Pack:A " and "pack:a" count as the same choice.
        String current = normalizeOption(PunchyConfig.getAnimationPackSelection(slotId));
        boolean hasTypeSelections = hasStoredTypeSelections(slotId);
        // Also returns true when the option is unchanged but type choices exist, because those are
        // still cleared below.
        if (Objects.equals(option, current) && !hasTypeSelections) {
            return false;
        }
        PunchyConfig.setAnimationPackSelection(slotId, option);
        if (hasTypeSelections) {
            PunchyConfig.clearAnimationPackTypeSelections(slotId);
        }
        if (slotId.startsWith(SPECIFIC_SLOT_PREFIX)) {
            // Only specific slots carry the flag: with it set, explicitMainSelection keeps the
            // item's own choice instead of inheriting its kind's.
            PunchyConfig.setMixSpecificForceOverride(slotId, option != null);
        }
        return true;
    }

    /** Chooses the option of one type of a slot; blank or the slot's own option clears the choice. */
    public static boolean setMixPackEntryTypeSelection(String slotId, String typeId, String optionId) {
        if (slotId == null || slotId.isBlank() || typeId == null || typeId.isBlank()) {
            return false;
        }
        String option = normalizeOption(optionId);
        // Choosing the default or the option the slot already uses means "no override", so the
        // stored per-type choice is removed instead of repeating the main one.
        if (option != null && (DEFAULT_OPTION.equals(option) || option.equals(getMixPackSelectedOption(slotId)))) {
            option = null;
        }
        Slot slot = slot(slotId);
        // Without a slot, the type is looked up as given; with one, through the slot's own
        // spelling of the type, the same way explicitTypeSelection reads it later.
        String stored = slot == null
                ? normalizeOption(PunchyConfig.getAnimationPackTypeSelection(slotId, typeId))
                : storedTypeSelection(slot, normalizeType(typeId));
        if (Objects.equals(option, stored)) {
            return false;
        }
        // Kept under the slot's own spelling of the type, where the lookups find it.
        String storedType = slot == null ? typeId : slot.types.getOrDefault(normalizeType(typeId), typeId);
        // Example: a pack wrote "Attack", so a choice made for "attack" is stored under "Attack"
        // and storedTypeSelection finds it through slot.types.
        PunchyConfig.setAnimationPackTypeSelection(slotId, storedType, option);
        return true;
    }

    public static void resetMixPackSelectionsToResourcepackOrder() {
        PunchyConfig.clearAnimationPackSelections();
    }

    /** The option whose clips the stack's animations prefer, or null to follow resource pack order. */
    public static String getMixPreferredOptionForStack(class_1799 stack) {
        String slotId = slotIdFor(stack);
        // Reads EFFECTIVE_MAIN, which only applyAll fills, so choices saved since the last apply
        // have no effect until the next one.
        return slotId == null ? null : EFFECTIVE_MAIN.get(slotId);
    }

    public static String getMixPreferredOptionForEntry(class_1799 stack, CustomAnimationEntry entry) {
        // An option stamped on the entry (see stamp) wins over the slot's option; it is normalized
        // the same way as stamp writes it.
        if (entry != null && entry.mix_pack_option != null && !entry.mix_pack_option.isBlank()) {
            return entry.mix_pack_option.trim().toLowerCase(Locale.ROOT);
        }
        return getMixPreferredOptionForStack(stack);
    }

    public static String getMixPreferredOptionForType(class_1799 stack, String type) {
        String slotId = slotIdFor(stack);
        if (slotId == null) {
            return null;
        }
        if (type != null && !type.isBlank()) {
            // A per-type choice wins only for the given type; an empty type or one with no choice
            // falls back to the slot's option.
            String typed = EXPLICIT_TYPE.get(slotId + "|" + normalizeType(type));
            if (typed != null) {
                return typed;
            }
        }
        return EFFECTIVE_MAIN.get(slotId);
    }

    /** The highest-priority option that is not a compat layer, or null. */
    public static String getGlobalMixPriorityOptionId() {
        return GLOBAL_PRIORITY_OPTION;
    }

    /** Whether an option only supplies the compat layer (punchy/compat): its entries give way to a chosen pack. */
    public static boolean isMixCompatOption(String optionId) {
        String option = normalizeOption(optionId);
        // True for the default option even when no source supplies it, because that option is
        // checked apart from COMPAT_OPTIONS.
        return option != null && (DEFAULT_OPTION.equals(option) || COMPAT_OPTIONS.contains(option));
    }

    private static Slot slot(String slotId) {
        // Ids are normalized before the lookup, matching how they are built (lower-case kind names
        // and ids).
        return slotId == null ? null : SLOTS.get(slotId.trim().toLowerCase(Locale.ROOT));
    }

    private static String slotIdFor(class_1799 stack) {
        if (SLOTS.isEmpty()) {
            return null;
        }
        // A stack whose item has its own slot uses that slot; otherwise the slot of its resolved
        // kind, even if no pack tuned that kind, in which case the map lookups that follow return
        // null.
        if (stack != null && !stack.method_7960()) {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            if (id != null && SLOTS.containsKey(SPECIFIC_SLOT_PREFIX + id)) {
                return SPECIFIC_SLOT_PREFIX + id;
            }
        }
        // The stack can be null or empty here; it is passed on to ToolKindResolver as it is.
        ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        return kind == null ? null : kindSlotId(kind);
    }

    private static String explicitMainSelection(Slot slot) {
        String own = validOption(slot.options, PunchyConfig.getAnimationPackSelection(slot.id));
        // Kind slots, and items forced to their own choice, use their own choice as it stands.
        if (slot.itemId == null || (own != null && PunchyConfig.isMixSpecificForceOverride(slot.id))) {
            return own;
        }
        // An item follows the choice made for its kind when it offers that option and wasn't chosen on its own.
        String inherited = slot.kind == null ? null
                : validOption(slot.options, PunchyConfig.getAnimationPackSelection(kindSlotId(slot.kind)));
        return inherited != null ? inherited : own;
    }

    private static String explicitTypeSelection(Slot slot, String normalizedType) {
        // A stored choice that names an option not offering this type is dropped, so a pack that
        // lost the type does not pin it.
        return validOption(slot.typeOptions.getOrDefault(normalizedType, List.of()), storedTypeSelection(slot, normalizedType));
    }

    private static String storedTypeSelection(Slot slot, String normalizedType) {
        String raw = slot.types.get(normalizedType);
        // The stored key is the slot's spelling of the type, so a type the slot doesn't have
        // returns null even if PunchyConfig holds something for it.
        return raw == null ? null : normalizeOption(PunchyConfig.getAnimationPackTypeSelection(slot.id, raw));
    }

    private static boolean hasStoredTypeSelections(String slotId) {
        // Looks at keys of the form "<slot id>|<type>" in the config snapshot; a slot id that is a
        // prefix of another followed by "|" is not possible, because the separator ends the match.
        Map<String, String> stored = PunchyConfig.snapshot().animationPackTypeSelections;
        String prefix = slotId + "|";
        return stored != null && stored.keySet().stream().anyMatch(key -> key != null && key.startsWith(prefix));
    }

    private static String validOption(List<String> options, String optionId) {
        String option = normalizeOption(optionId);
        // The option must be offered by the given list after normalizing, so a choice that no
        // longer applies turns into null.
        return option != null && options.contains(option) ? option : null;
    }

    // ===== Apply =====

    private static void applyAll() {
        // Each apply starts from a reset, so the result depends only on the sources, the current
        // choices and the profile, never on an earlier apply.
        ToolTuning.resetDefaults();
        ProxyTuningStore.resetAllDefaults();
        ToolTuning.clearSpecifics();
        ArmToolTuning.resetDefaults();
        EFFECTIVE_MAIN.clear();
        EXPLICIT_TYPE.clear();
        KIND_TUNING.clear();
        SPECIFIC_TUNING.clear();
        DEFAULT_ARM_KINDS.clear();
        EFFECTIVE = new TuningFile();
        EFFECTIVE.kinds = new LinkedHashMap<>();
        EFFECTIVE.specifics = new ArrayList<>();

        // Taken from the highest source that has a global pair; if none has one, the global
        // transform stays at what resetDefaults set.
        ProfilePair global = topmost(file -> file.global);
        if (global != null) {
            applyItemGlobal(global);
            EFFECTIVE.global = global;
        }

        // Default animations don't belong to a slot, so per type the highest source wins and no
        // mix choice moves them.
        List<CustomAnimationEntry> defaults = mergeDefaultAnimations();
        ToolTuning.setDefaultAnimations(defaults);
        EFFECTIVE.defaultAnimations = defaults;
        // Default combos are taken as one whole list from the highest source that has them, not
        // merged per type.
        List<BetterCombatEntry> defaultCombos = topmost(file -> file.defaultBetterCombat);
        ToolTuning.setDefaultBetterCombat(defaultCombos);
        EFFECTIVE.defaultBetterCombat = defaultCombos;

        // Each slot's options are resolved before it is merged, because merge and stamp read
        // EFFECTIVE_MAIN and EXPLICIT_TYPE for that slot.
        for (Slot slot : SLOTS.values()) {
            resolveEffectiveOptions(slot);
            if (slot.itemId == null) {
                ItemTuning merged = merge(slot, slot.layers);
                applyKind(slot.kind, merged);
                KIND_TUNING.put(slot.kind, merged);
                EFFECTIVE.kinds.put(slot.kind.name().toLowerCase(Locale.ROOT), merged);
            } else {
                // Layers of one item are split by custom model data and name, so
                // "minecraft:stick|1|" and "minecraft:stick||wand" merge and apply as separate
                // variants.
                Map<String, List<Layer>> variants = new LinkedHashMap<>();
                for (Layer layer : slot.layers) {
                    variants.computeIfAbsent(variantKey(slot.itemId, layer.tuning().customModelData, layer.tuning().renamed),
                            key -> new ArrayList<>()).add(layer);
                }
                for (Map.Entry<String, List<Layer>> variant : variants.entrySet()) {
                    ItemTuning merged = merge(slot, variant.getValue());
                    // An entry naming many items is set to the slot's single item, so the merged
                    // list holds one entry per item variant.
                    merged.item = slot.itemId.toString();
                    merged.items = null;
                    applySpecific(slot, merged);
                    SPECIFIC_TUNING.put(variant.getKey(), merged);
                    EFFECTIVE.specifics.add(merged);
                }
            }
        }

        applyPackArm();
        // Taken after the pack arm is applied and before the profile, so it is the packs' arm
        // global, which "reset" returns to.
        DEFAULT_ARM_GLOBAL = new ArmToolTuning.Profile[] {
                ArmToolTuning.snapshotGlobal(false), ArmToolTuning.snapshotGlobal(true)};

        // Profile transforms go last so they override the packs; an unreadable profile is logged
        // and skipped, leaving the packs' tuning in place.
        TuningFile profile = readActiveTuningProfile();
        if (profile != null) {
            applyTransforms(profile);
        }
        // Runs last, after the profile, so the refresh sees the final state.
        ToolTuning.refreshAll();
    }

    private static void resolveEffectiveOptions(Slot slot) {
        String explicit = explicitMainSelection(slot);
        String effective = explicit;
        // With no choice, the first option counts only if it is a real pack; a slot supplied first
        // by a compat layer or the default gets no entry and follows pack order.
        if (effective == null && !slot.options.isEmpty() && !isMixCompatOption(slot.options.get(0))) {
            effective = slot.options.get(0);
        }
        if (effective != null) {
            EFFECTIVE_MAIN.put(slot.id, effective);
        }
        for (String type : slot.types.keySet()) {
            String typed = explicitTypeSelection(slot, type);
            if (typed != null) {
                // Only valid per-type choices are kept, so mergeEntries and
                // getMixPreferredOptionForType never meet one that is stale.
                EXPLICIT_TYPE.put(slot.id + "|" + type, typed);
            }
        }
    }

    // Layers from the lowest priority to the highest, the slot's chosen option moved on top.
    private static List<Layer> ordered(Slot slot, List<Layer> layers) {
        String chosen = explicitMainSelection(slot);
        if (chosen == null) {
            return layers;
        }
        List<Layer> ordered = new ArrayList<>();
        List<Layer> top = new ArrayList<>();
        // Keeps the relative order inside each group; example: layers [a1, b, a2] with a chosen
        // gives [b, a1, a2].
        for (Layer layer : layers) {
            (chosen.equals(layer.source().optionId()) ? top : ordered).add(layer);
        }
        ordered.addAll(top);
        return ordered;
    }

    private static ItemTuning merge(Slot slot, List<Layer> layers) {
        List<Layer> ordered = ordered(slot, layers);
        ItemTuning merged = new ItemTuning();
        // Walks low to high, and pick keeps a layer's value only when it is not null, so the
        // highest layer that sets a field wins and a missing key never erases a lower one.
        for (Layer layer : ordered) {
            ItemTuning t = layer.tuning();
            merged.kind = pick(t.kind, merged.kind);
            merged.customModelData = pick(t.customModelData, merged.customModelData);
            merged.renamed = pick(t.renamed, merged.renamed);
            merged.model = pick(t.model, merged.model);
            merged.right = pick(t.right, merged.right);
            merged.left = pick(t.left, merged.left);
            merged.particleEmitters = pick(t.particleEmitters, merged.particleEmitters);
            merged.enchantmentParticleVariants = pick(t.enchantmentParticleVariants, merged.enchantmentParticleVariants);
            merged.betterCombat = pick(t.betterCombat, merged.betterCombat);
            merged.hideAboveInterface = pick(t.hideAboveInterface, merged.hideAboveInterface);
            merged.bonePhysics = pick(t.bonePhysics, merged.bonePhysics);
            merged.disableMiningAnimation = pick(t.disableMiningAnimation, merged.disableMiningAnimation);
            merged.disableDryOut = pick(t.disableDryOut, merged.disableDryOut);
            merged.disableSwiming = pick(t.disableSwiming, merged.disableSwiming);
            merged.disableWalkOnWater = pick(t.disableWalkOnWater, merged.disableWalkOnWater);
        }
        // Animations are merged per type, not by pick, so a higher layer that lacks "attack" keeps
        // the lower layer's attack entries.
        merged.customAnimation = mergeEntries(slot, ordered, tuning -> tuning.customAnimation);
        merged.customItemAnimations = mergeEntries(slot, ordered, tuning -> tuning.customItemAnimations);
        return merged;
    }

    // Per animation type, the entries of the highest layer that has that type (or of the option chosen for the type).
    private static List<CustomAnimationEntry> mergeEntries(Slot slot, List<Layer> ordered,
                                                           Function<ItemTuning, List<CustomAnimationEntry>> field) {
        LinkedHashMap<String, List<CustomAnimationEntry>> byType = new LinkedHashMap<>();
        boolean any = false;
        // Walks the layers from the highest down, so putIfAbsent keeps the highest layer's entries
        // for each type.
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Layer layer = ordered.get(i);
            List<CustomAnimationEntry> entries = field.apply(layer.tuning());
            if (entries == null) {
                continue;
            }
            any = true;
            Map<String, List<CustomAnimationEntry>> layerTypes = groupByType(entries);
            for (Map.Entry<String, List<CustomAnimationEntry>> typed : layerTypes.entrySet()) {
                String chosen = EXPLICIT_TYPE.get(slot.id + "|" + typed.getKey());
                // A layer whose option is not the one chosen for this type is skipped only when
                // the chosen option really supplies the type here; otherwise the highest layer
                // still wins.
                if (chosen != null && !chosen.equals(layer.source().optionId()) && hasType(ordered, field, chosen, typed.getKey())) {
                    continue;
                }
                // Here put replaces what a higher layer had already put; the key keeps its first
                // insertion position in the LinkedHashMap, so the type order stays the same.
                if (chosen != null && chosen.equals(layer.source().optionId())) {
                    byType.put(typed.getKey(), stamp(typed.getValue(), layer.source(), slot, typed.getKey()));
                } else {
                    byType.putIfAbsent(typed.getKey(), stamp(typed.getValue(), layer.source(), slot, typed.getKey()));
                }
            }
        }
        // Null when no layer has the list at all, so the field is left out; layers whose lists
        // hold only untyped entries give an empty list instead.
        if (!any) {
            return null;
        }
        List<CustomAnimationEntry> result = new ArrayList<>();
        byType.values().forEach(result::addAll);
        return result;
    }

    private static boolean hasType(List<Layer> layers, Function<ItemTuning, List<CustomAnimationEntry>> field,
                                   String optionId, String type) {
        for (Layer layer : layers) {
            if (optionId.equals(layer.source().optionId()) && field.apply(layer.tuning()) != null
                    && groupByType(field.apply(layer.tuning())).containsKey(type)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, List<CustomAnimationEntry>> groupByType(List<CustomAnimationEntry> entries) {
        Map<String, List<CustomAnimationEntry>> byType = new LinkedHashMap<>();
        for (CustomAnimationEntry entry : entries) {
            // Entries with a null or blank type are dropped, so they never reach a merged list.
            if (entry != null && entry.type != null && !entry.type.isBlank()) {
                byType.computeIfAbsent(normalizeType(entry.type), key -> new ArrayList<>()).add(entry);
            }
        }
        return byType;
    }

    private static List<CustomAnimationEntry> entries(ItemTuning tuning) {
        List<CustomAnimationEntry> all = new ArrayList<>();
        if (tuning != null) {
            // Both animation lists are read, so a type that appears only in customItemAnimations
            // still gets a per-type choice.
            for (List<CustomAnimationEntry> list : Arrays.asList(tuning.customAnimation, tuning.customItemAnimations)) {
                if (list != null) {
                    list.stream().filter(e -> e != null && e.type != null && !e.type.isBlank()).forEach(all::add);
                }
            }
        }
        return all;
    }

    // Copies of the entries, each marked with the option whose clips it plays. A compat layer's entry carries its
    // option only when the slot prefers some option (so a chosen pack replaces it), else it follows pack order.
    private static List<CustomAnimationEntry> stamp(List<CustomAnimationEntry> entries, Source source, Slot slot, String type) {
        // A slot prefers an option if it has a per-type choice for this type or a main option;
        // default animations pass a null slot, so their compat entries never carry an option.
        boolean slotPrefersOption = slot != null
                && (EXPLICIT_TYPE.containsKey(slot.id + "|" + type) || EFFECTIVE_MAIN.containsKey(slot.id));
        List<CustomAnimationEntry> copies = new ArrayList<>(entries.size());
        for (CustomAnimationEntry entry : entries) {
            // A JSON round trip gives each apply fresh entries, so stamping never writes into the
            // parsed sources that later applies reuse.
            CustomAnimationEntry copy = GSON.fromJson(GSON.toJsonTree(entry), CustomAnimationEntry.class);
            if (copy.mix_pack_option == null || copy.mix_pack_option.isBlank()) {
                boolean compat = isMixCompatOption(source.optionId());
                // Example: compat entry of pack:c in a slot whose EFFECTIVE_MAIN is pack:a gets
                // pack:c, so the resolver can tell it apart from pack:a's clips; in a slot with no
                // preference it gets null and plays by pack order.
                copy.mix_pack_option = !compat || slotPrefersOption ? source.optionId() : null;
            } else {
                copy.mix_pack_option = copy.mix_pack_option.trim().toLowerCase(Locale.ROOT);
            }
            copies.add(copy);
        }
        return copies;
    }

    private static List<CustomAnimationEntry> mergeDefaultAnimations() {
        LinkedHashMap<String, List<CustomAnimationEntry>> byType = new LinkedHashMap<>();
        // Walks the sources high to low, so for each type the highest source that has it wins; a
        // source with only untyped entries adds nothing.
        for (int i = SOURCES.size() - 1; i >= 0; i--) {
            Source source = SOURCES.get(i);
            if (source.file().defaultAnimations == null) {
                continue;
            }
            for (Map.Entry<String, List<CustomAnimationEntry>> typed : groupByType(source.file().defaultAnimations).entrySet()) {
                byType.putIfAbsent(typed.getKey(), stamp(typed.getValue(), source, null, typed.getKey()));
            }
        }
        List<CustomAnimationEntry> result = new ArrayList<>();
        byType.values().forEach(result::addAll);
        // Null, not an empty list, when no source gives any typed default.
        return result.isEmpty() ? null : result;
    }

    private static void applyItemGlobal(ProfilePair pair) {
        ToolTuning.Profile right = toToolProfile(pair.right);
        ToolTuning.Profile left = toToolProfile(pair.left);
        if (right == null && left == null) {
            return;
        }
        // A side that is missing is the mirror of the other; if both are given, each is used as it
        // is.
        ToolTuning.applyGlobal(false, right != null ? right : left.mirror());
        ToolTuning.applyGlobal(true, left != null ? left : right.mirror());
    }

    private static void applyKind(ToolKind kind, ItemTuning tuning) {
        if (kind == null || tuning == null) {
            return;
        }
        applyKindProfiles(kind, tuning.right, tuning.left);
        ToolTuning.setGroupAnimation(kind, tuning.customAnimation);
        ToolTuning.setGroupItemAnimation(kind, tuning.customItemAnimations);
        if (tuning.particleEmitters != null) {
            ToolTuning.applyGroupParticleEmitters(kind, tuning.particleEmitters);
        }
        if (tuning.betterCombat != null) {
            ToolTuning.applyGroupBetterCombat(kind, tuning.betterCombat);
        }
    }

    private static void applyKindProfiles(ToolKind kind, ProfileData rightData, ProfileData leftData) {
        ToolTuning.Profile right = toToolProfile(rightData);
        ToolTuning.Profile left = toToolProfile(leftData);
        if (right == null && left == null) {
            return;
        }
        // The side that is missing also borrows the other side's data for the detached flag, so a
        // right-only pair marked detached detaches both hands.
        applyKindSide(kind, false, right != null ? right : left.mirror(), rightData != null ? rightData : leftData);
        applyKindSide(kind, true, left != null ? left : right.mirror(), leftData != null ? leftData : rightData);
    }

    private static void applyKindSide(ToolKind kind, boolean left, ToolTuning.Profile profile, ProfileData data) {
        ToolTuning.apply(kind, left, profile);
        // Only an explicit true detaches; a missing flag attaches the kind, which undoes a detach
        // from a lower step of the same apply.
        if (Boolean.TRUE.equals(data.detached)) {
            ToolTuning.markKindDetached(kind, left);
        } else {
            ToolTuning.markKindAttached(kind, left);
        }
    }

    private static void applySpecific(Slot slot, ItemTuning tuning) {
        ToolKind kind = parseKind(tuning.kind);
        if (kind == null) {
            // The kind comes from the merged "kind" key, then the slot's kind, then INGREDIENT
            // when the item resolved to none.
            kind = slot.kind != null ? slot.kind : ToolKind.INGREDIENT;
        }
        ToolTuning.Profile right = toToolProfile(tuning.right);
        ToolTuning.Profile left = toToolProfile(tuning.left);
        // As for globals, the missing side is the mirror of the given one; both may stay null when
        // the variant has no transform.
        if (right == null && left != null) {
            right = left.mirror();
        } else if (left == null && right != null) {
            left = right.mirror();
        }
        ToolTuning.applySpecific(slot.itemId, tuning.customModelData, kind, tuning.renamed, tuning.model,
                tuning.customAnimation, tuning.customItemAnimations, tuning.particleEmitters, tuning.betterCombat,
                tuning.hideAboveInterface, tuning.bonePhysics, right, left);
        // Variants are set only when some layer gave the list; null entries, and those
        // createEnchantmentParticleVariant turns into null, are dropped.
        if (tuning.enchantmentParticleVariants != null) {
            List<ToolTuning.EnchantmentParticleVariant> variants = new ArrayList<>();
            for (EnchantmentParticles particles : tuning.enchantmentParticleVariants) {
                ToolTuning.EnchantmentParticleVariant variant = particles == null ? null
                        : ToolTuning.createEnchantmentParticleVariant(particles.enchantments, particles.match,
                        particles.priority, particles.particleEmitters);
                if (variant != null) {
                    variants.add(variant);
                }
            }
            ToolTuning.setSpecificEnchantmentParticleVariants(slot.itemId, tuning.customModelData, tuning.renamed, variants);
        }
    }

    private static void applyPackArm() {
        // The arm global follows topmost like the item global, but arm kinds and specifics below
        // are applied from every source in order.
        ProfilePair global = topmost(file -> file.arm == null ? null : file.arm.global);
        if (global != null) {
            applyArmGlobal(global);
        }
        // Sources run low to high, so a higher pack's arm kind or item overwrites a lower one's.
        for (Source source : SOURCES) {
            ArmTuning arm = source.file().arm;
            if (arm == null) {
                continue;
            }
            if (arm.kinds != null) {
                for (Map.Entry<String, ProfilePair> entry : arm.kinds.entrySet()) {
                    ToolKind kind = parseKind(entry.getKey());
                    if (kind != null && entry.getValue() != null && applyArmKind(kind, entry.getValue())) {
                        // Taken right after each kind is applied; when several packs set the same
                        // kind, the highest pack's snapshot is the one kept.
                        DEFAULT_ARM_KINDS.put(kind, new ArmToolTuning.Profile[] {
                                ArmToolTuning.snapshot(kind, false), ArmToolTuning.snapshot(kind, true)});
                    }
                }
            }
            applyArmSpecifics(arm.specifics);
        }
        // Taken before the profile is applied, so the export's arm section is first the packs'
        // arm; exportTuningHelperDevAndOpen replaces it with the current one.
        EFFECTIVE.arm = captureArm();
    }

    private static void applyArmGlobal(ProfilePair pair) {
        ArmToolTuning.Profile right = toArmProfile(pair.right);
        ArmToolTuning.Profile left = toArmProfile(pair.left);
        if (right == null && left == null) {
            return;
        }
        ArmToolTuning.applyGlobal(false, right != null ? right : left.mirror());
        ArmToolTuning.applyGlobal(true, left != null ? left : right.mirror());
    }

    // Arm kinds only keep a transform of their own when detached from the global arm profile.
    private static boolean applyArmKind(ToolKind kind, ProfilePair pair) {
        ArmToolTuning.Profile right = toArmProfile(pair.right);
        ArmToolTuning.Profile left = toArmProfile(pair.left);
        if (right == null && left == null) {
            return false;
        }
        // Each side is detached before it is applied, so a pack or profile that lists an arm kind
        // always gives it its own transform.
        ArmToolTuning.markKindDetached(kind, false);
        ArmToolTuning.apply(kind, false, right != null ? right : left.mirror());
        ArmToolTuning.markKindDetached(kind, true);
        ArmToolTuning.apply(kind, true, left != null ? left : right.mirror());
        return true;
    }

    private static void applyArmSpecifics(List<ArmSpecific> specifics) {
        if (specifics == null) {
            return;
        }
        for (ArmSpecific specific : specifics) {
            if (specific == null) {
                continue;
            }
            ArmToolTuning.Profile right = toArmProfile(specific.right);
            ArmToolTuning.Profile left = toArmProfile(specific.left);
            if (right == null && left == null) {
                continue;
            }
            for (class_2960 itemId : itemIds(specific.item, specific.items)) {
                ToolKind kind = kindFor(specific.kind, itemId);
                // The arm kind falls back to INGREDIENT when neither the entry nor the item gives
                // one.
                ArmToolTuning.applySpecific(itemId, kind != null ? kind : ToolKind.INGREDIENT, right, left);
            }
        }
    }

    // ===== Tuning profiles (transforms only) =====

    /** The current item and arm transforms, in the tuning file layout (what a tuning profile holds). */
    public static JsonObject captureCurrentTuning() {
        TuningFile file = new TuningFile();
        // The global transforms are stored with no detached flag, because only kinds use it.
        file.global = pair(toData(ToolTuning.snapshotGlobal(false), null), toData(ToolTuning.snapshotGlobal(true), null));
        file.kinds = new LinkedHashMap<>();
        for (ToolKind kind : ToolKind.values()) {
            ItemTuning tuning = new ItemTuning();
            // Every kind is written, even one left at its default, together with whether each side
            // is detached, so loading the profile again restores attach state too.
            tuning.right = toData(ToolTuning.snapshot(kind, false), !ToolTuning.isKindAttached(kind, false));
            tuning.left = toData(ToolTuning.snapshot(kind, true), !ToolTuning.isKindAttached(kind, true));
            file.kinds.put(kind.name().toLowerCase(Locale.ROOT), tuning);
        }
        file.specifics = new ArrayList<>();
        for (ToolTuning.SpecificSnapshotDetailed snap : ToolTuning.snapshotSpecificsDetailed()) {
            // Items with no transform on either side are left out, because a profile only holds
            // transforms.
            if (snap.itemId() == null || (snap.right() == null && snap.left() == null)) {
                continue;
            }
            ItemTuning tuning = new ItemTuning();
            tuning.item = snap.itemId().toString();
            tuning.customModelData = snap.customModelData();
            tuning.renamed = snap.renamed();
            tuning.model = snap.model();
            tuning.kind = snap.kind() == null ? null : snap.kind().name().toLowerCase(Locale.ROOT);
            tuning.right = snap.right() == null ? null : toData(snap.right(), null);
            tuning.left = snap.left() == null ? null : toData(snap.left(), null);
            file.specifics.add(tuning);
        }
        // Custom model data is compared as text, so 10 sorts before 2; with no value it sorts
        // first as "".
        file.specifics.sort(Comparator.comparing((ItemTuning t) -> t.item)
                .thenComparing(t -> t.customModelData == null ? "" : String.valueOf(t.customModelData))
                .thenComparing(t -> t.renamed == null ? "" : t.renamed));
        file.arm = captureArm();
        file.proxies = ProxyTuningStore.toJsonAll();
        return GSON.toJsonTree(file).getAsJsonObject();
    }

    private static ArmTuning captureArm() {
        ArmTuning arm = new ArmTuning();
        arm.global = pair(toData(ArmToolTuning.snapshotGlobal(false)), toData(ArmToolTuning.snapshotGlobal(true)));
        arm.kinds = new LinkedHashMap<>();
        for (ToolKind kind : ToolKind.values()) {
            boolean rightDetached = !ArmToolTuning.isKindAttached(kind, false);
            boolean leftDetached = !ArmToolTuning.isKindAttached(kind, true);
            // Only detached arm kinds are written, because an attached kind follows the global arm
            // and has no transform of its own to keep.
            if (rightDetached || leftDetached) {
                ProfilePair pair = new ProfilePair();
                pair.right = rightDetached ? toData(ArmToolTuning.snapshot(kind, false)) : null;
                pair.left = leftDetached ? toData(ArmToolTuning.snapshot(kind, true)) : null;
                arm.kinds.put(kind.name().toLowerCase(Locale.ROOT), pair);
            }
        }
        arm.specifics = new ArrayList<>();
        for (Map.Entry<class_2960, ArmToolTuning.SpecificSnapshot> entry : ArmToolTuning.snapshotSpecifics().entrySet()) {
            ArmSpecific specific = new ArmSpecific();
            specific.item = entry.getKey().toString();
            specific.kind = entry.getValue().kind() == null ? null : entry.getValue().kind().name().toLowerCase(Locale.ROOT);
            specific.right = entry.getValue().right() == null ? null : toData(entry.getValue().right());
            specific.left = entry.getValue().left() == null ? null : toData(entry.getValue().left());
            arm.specifics.add(specific);
        }
        // Sorted by item id so that saved profiles and exports keep a stable order.
        arm.specifics.sort(Comparator.comparing(specific -> specific.item));
        return arm;
    }

    // Applies a profile's transforms over what the packs gave (lists of animations etc. stay as the packs gave them).
    private static void applyTransforms(TuningFile profile) {
        // Proxies are applied before the rest; the profile's proxies are passed on even when null,
        // and ProxyTuningStore handles that case.
        ProxyTuningStore.applyJsonAll(profile.proxies);
        if (profile.global != null) {
            applyItemGlobal(profile.global);
        }
        if (profile.kinds != null) {
            for (Map.Entry<String, ItemTuning> entry : profile.kinds.entrySet()) {
                ToolKind kind = parseKind(entry.getKey());
                if (kind != null && entry.getValue() != null) {
                    applyKindProfiles(kind, entry.getValue().right, entry.getValue().left);
                }
            }
        }
        if (profile.specifics != null) {
            for (ItemTuning tuning : profile.specifics) {
                if (tuning == null) {
                    continue;
                }
                ToolTuning.Profile right = toToolProfile(tuning.right);
                ToolTuning.Profile left = toToolProfile(tuning.left);
                // A profile entry can name many items; each one gets the same transforms, with its
                // kind from the entry or else from its registry entry.
                for (class_2960 itemId : itemIds(tuning.item, tuning.items)) {
                    ToolKind kind = kindFor(tuning.kind, itemId);
                    ToolTuning.applySpecific(itemId, tuning.customModelData, kind != null ? kind : ToolKind.INGREDIENT,
                            tuning.renamed, tuning.model, null, null, null, null, null, null, right, left);
                }
            }
        }
        if (profile.arm != null) {
            if (profile.arm.global != null) {
                applyArmGlobal(profile.arm.global);
            }
            if (profile.arm.kinds != null) {
                for (Map.Entry<String, ProfilePair> entry : profile.arm.kinds.entrySet()) {
                    ToolKind kind = parseKind(entry.getKey());
                    if (kind != null && entry.getValue() != null) {
                        applyArmKind(kind, entry.getValue());
                    }
                }
            }
            applyArmSpecifics(profile.arm.specifics);
        }
    }

    private static TuningFile readActiveTuningProfile() {
        JsonObject json = TuningProfileManager.readActiveProfile();
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, TuningFile.class);
        } catch (RuntimeException exception) {
            LOGGER.warn("Ignoring unreadable tuning profile {}", TuningProfileManager.getActiveProfileName(), exception);
            return null;
        }
    }

    /** The global arm profile the packs give (what "reset" returns the arm editor's global scope to). */
    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean left) {
        // Index 0 holds the right arm and 1 the left; a copy is returned, so editing it does not
        // change the stored default.
        ArmToolTuning.Profile base = DEFAULT_ARM_GLOBAL[left ? 1 : 0];
        return copyArm(base);
    }

    /** The arm profile the packs give a kind, else the global arm base. */
    public static ArmToolTuning.Profile getDefaultArmEditorBase(ToolKind kind, boolean left) {
        ArmToolTuning.Profile[] pair = kind == null ? null : DEFAULT_ARM_KINDS.get(kind);
        // A kind with no pack arm entry uses the global arm base, which is what an attached kind
        // follows.
        return pair != null ? copyArm(pair[left ? 1 : 0]) : getDefaultGlobalArmBase(left);
    }

    /**
     * Writes the tuning in effect (the packs' merged tuning with the current transforms) as one tuning file,
     * config/punchy/punchy_tuning_helper_dev.json, ready to drop into a pack, and opens it.
     */
    public static boolean exportTuningHelperDevAndOpen() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1697 == null) {
            return false;
        }
        Path file = client.field_1697.toPath().resolve("config").resolve("punchy").resolve(HELPER_DEV_FILE);
        try {
            // Starts from the packs' merged tuning, with animations, flags and particles; the
            // entries lose their stamped options and the transforms are then replaced with the
            // current ones.
            JsonObject export = GSON.toJsonTree(EFFECTIVE).getAsJsonObject();
            stripMixOptions(export);
            JsonObject current = captureCurrentTuning();
            // Global and arm are replaced whole by the current state, which already holds the
            // profile's transforms.
            export.add("global", current.get("global"));
            export.add("arm", current.get("arm"));
            JsonObject kinds = export.has("kinds") ? export.getAsJsonObject("kinds") : new JsonObject();
            for (Map.Entry<String, JsonElement> kind : current.getAsJsonObject("kinds").entrySet()) {
                JsonObject target = kinds.has(kind.getKey()) ? kinds.getAsJsonObject(kind.getKey()) : new JsonObject();
                JsonObject transforms = kind.getValue().getAsJsonObject();
                // Only the keys the capture wrote (right and left, since Gson leaves out nulls)
                // replace the merged kind's keys; its animations and flags stay.
                transforms.entrySet().forEach(side -> target.add(side.getKey(), side.getValue()));
                kinds.add(kind.getKey(), target);
            }
            export.add("kinds", kinds);
            JsonArray specifics = export.has("specifics") ? export.getAsJsonArray("specifics") : new JsonArray();
            for (JsonElement element : current.getAsJsonArray("specifics")) {
                JsonObject snapshot = element.getAsJsonObject();
                // A current item transform is laid over the merged entry with the same item,
                // custom model data and name; an item with no merged entry is added as it is.
                JsonObject target = findSpecific(specifics, snapshot);
                if (target == null) {
                    specifics.add(snapshot);
                } else {
                    snapshot.entrySet().forEach(field -> target.add(field.getKey(), field.getValue()));
                }
            }
            export.add("specifics", specifics);
            // Creates the config/punchy folder if needed; any failure while building or writing
            // the file returns false and opens nothing.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(export), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            LOGGER.warn("Could not export the Punchy tuning to {}", file, exception);
            return false;
        }
        try {
            // Asks the platform to open the written file; a failure here still returns true,
            // because the file is there.
            class_156.method_668().method_60932(file);
        } catch (Exception ignored) {
            // Written; opening it is a convenience.
        }
        return true;
    }

    // The export is a pack's own file: the options the packs were merged under don't belong in it.
    private static void stripMixOptions(JsonElement element) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(PunchyTuningConfig::stripMixOptions);
        } else if (element.isJsonObject()) {
            // Removes the key at every depth, not only at the top, because stamped entries sit in
            // kinds, specifics and the default animations.
            element.getAsJsonObject().remove("mix_pack_option");
            element.getAsJsonObject().entrySet().forEach(field -> stripMixOptions(field.getValue()));
        }
    }

    private static JsonObject findSpecific(JsonArray specifics, JsonObject wanted) {
        for (JsonElement element : specifics) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject();
            // JsonElement equality, so 1 and "1" differ, and an entry with no renamed key only
            // matches a capture with none.
            if (Objects.equals(candidate.get("item"), wanted.get("item"))
                    && Objects.equals(candidate.get("customModelData"), wanted.get("customModelData"))
                    && Objects.equals(candidate.get("renamed"), wanted.get("renamed"))) {
                return candidate;
            }
        }
        return null;
    }

    // ===== What an item disables =====

    public static boolean isMiningAnimationDisabledForStack(class_1799 stack) {
        return flag(stack, tuning -> tuning.disableMiningAnimation);
    }

    public static boolean isDryOutDisabledForStack(class_1799 stack) {
        return flag(stack, tuning -> tuning.disableDryOut);
    }

    public static boolean isSwimingDisabledForStack(class_1799 stack) {
        return flag(stack, tuning -> tuning.disableSwiming);
    }

    public static boolean isWalkOnWaterDisabledForStack(class_1799 stack) {
        return flag(stack, tuning -> tuning.disableWalkOnWater);
    }

    // The item's own tuning (custom model data and name variants first, as ToolTuning resolves them), then its kind's.
    private static boolean flag(class_1799 stack, Function<ItemTuning, Boolean> field) {
        // Before any apply, and when packs gave no kinds or items, every flag is false.
        if (KIND_TUNING.isEmpty() && SPECIFIC_TUNING.isEmpty()) {
            return false;
        }
        if (stack != null && !stack.method_7960() && !SPECIFIC_TUNING.isEmpty()) {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            if (id != null) {
                Integer cmd = ToolTuning.resolveCustomModelDataForDebug(stack);
                String renamed = ToolTuning.resolveStackRenamedKeyForDebug(stack);
                // Most specific first. Example: a stick with data 1 named "Wand" tries
                // "minecraft:stick|1|wand", then "minecraft:stick||wand", "minecraft:stick|1|" and
                // "minecraft:stick||".
                String[] keys = {
                        cmd != null && renamed != null ? variantKey(id, cmd, renamed) : null,
                        renamed != null ? variantKey(id, null, renamed) : null,
                        cmd != null ? variantKey(id, cmd, null) : null,
                        variantKey(id, null, null)
                };
                for (String key : keys) {
                    ItemTuning tuning = key == null ? null : SPECIFIC_TUNING.get(key);
                    Boolean value = tuning == null ? null : field.apply(tuning);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        ItemTuning kindTuning = kind == null ? null : KIND_TUNING.get(kind);
        // An item's explicit value, even false, wins in the loop above, while a kind's only counts
        // when it is true.
        return kindTuning != null && Boolean.TRUE.equals(field.apply(kindTuning));
    }

    // ===== Helpers =====

    private static <T> T topmost(Function<TuningFile, T> field) {
        // Walks the sources from the highest down and returns the first non-null value, which is
        // the highest-priority file that sets the field.
        for (int i = SOURCES.size() - 1; i >= 0; i--) {
            T value = field.apply(SOURCES.get(i).file());
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static <T> T pick(T higher, T lower) {
        // The layer applied later wins only if it sets the field, so null means "not given" and
        // never clears a value.
        return higher != null ? higher : lower;
    }

    private static void addDistinct(List<String> list, String value) {
        if (value != null && !list.contains(value)) {
            list.add(value);
        }
    }

    private static String kindSlotId(ToolKind kind) {
        return KIND_SLOT_PREFIX + kind.name().toLowerCase(Locale.ROOT);
    }

    private static ToolKind parseKind(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String name = raw.trim();
        // Accepts a slot id such as "kind:Sword" as well as a plain name; any case works, because
        // the enum constants are looked up in upper case.
        if (name.toLowerCase(Locale.ROOT).startsWith(KIND_SLOT_PREFIX)) {
            name = name.substring(KIND_SLOT_PREFIX.length());
        }
        try {
            return ToolKind.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ToolKind kindFor(String raw, class_2960 itemId) {
        ToolKind kind = parseKind(raw);
        // The item's resolved kind is used only when the raw kind is missing or not a known kind.
        return kind != null ? kind : naturalKind(itemId);
    }

    private static ToolKind naturalKind(class_2960 itemId) {
        class_1792 item = class_7923.field_41178.method_17966(itemId).orElse(null);
        // An id that is not in the item registry gives null here, so the callers fall back to
        // INGREDIENT.
        return item == null ? null : ToolKindResolver.resolveItemKind(item, ToolKind.INGREDIENT);
    }

    private static List<class_2960> itemIds(String item, List<String> items) {
        List<class_2960> ids = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        if (item != null) {
            raw.add(item);
        }
        if (items != null) {
            raw.addAll(items);
        }
        for (String value : raw) {
            // Ids are lower-cased and trimmed; those that fail to parse give null and are skipped,
            // and duplicates of "item" in "items" are kept once.
            class_2960 id = value == null || value.isBlank() ? null : class_2960.method_12829(value.trim().toLowerCase(Locale.ROOT));
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String variantKey(class_2960 itemId, Integer customModelData, String renamed) {
        String name = renamed == null ? "" : renamed.trim().toLowerCase(Locale.ROOT);
        // Example: stick, no data, name " Wand " gives "minecraft:stick||wand"; a missing part
        // leaves that field empty between the bars.
        return itemId + "|" + (customModelData == null ? "" : customModelData) + "|" + name;
    }

    private static String normalizeOption(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return null;
        }
        return optionId.trim().toLowerCase(Locale.ROOT);
    }

    // As CustomAnimationResolver compares types: case, '_', '-' and spaces don't count; mining_v2 is mining.
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        // Example: "Mining_V2" becomes "miningv2" and then "mining", so it merges and is chosen
        // together with "mining"; null gives "".
        return "miningv2".equals(normalized) ? "mining" : normalized;
    }

    private static ProfilePair pair(ProfileData right, ProfileData left) {
        ProfilePair pair = new ProfilePair();
        pair.right = right;
        pair.left = left;
        return pair;
    }

    private static ToolTuning.Profile toToolProfile(ProfileData data) {
        if (data == null) {
            return null;
        }
        // Missing values fall back to scale 1 and 0 for offsets, rotations and pivots; physicsMode
        // is passed as it stands, null included.
        ToolTuning.Profile profile = new ToolTuning.Profile(
                value(data.scale, 1.0f),
                value(data.offX, 0.0f), value(data.offY, 0.0f), value(data.offZ, 0.0f),
                value(data.rotX, 0.0f), value(data.rotY, 0.0f), value(data.rotZ, 0.0f),
                value(data.pivotX, 0.0f), value(data.pivotY, 0.0f), value(data.pivotZ, 0.0f),
                data.physicsMode);
        profile.physicsSettings = data.physicsSettings == null ? null : data.physicsSettings.copy();
        profile.disableSprintLateralTilt = data.disableSprintLateralTilt;
        profile.keepArmTuning = data.keepArmTuning;
        profile.keepTriggerArmTuning = data.keepTriggerArmTuning;
        return profile;
    }

    private static ProfileData toData(ToolTuning.Profile profile, Boolean detached) {
        ProfileData data = new ProfileData();
        data.scale = profile.scale;
        data.offX = profile.offX;
        data.offY = profile.offY;
        data.offZ = profile.offZ;
        data.rotX = profile.rotX;
        data.rotY = profile.rotY;
        data.rotZ = profile.rotZ;
        data.pivotX = profile.pivotX;
        data.pivotY = profile.pivotY;
        data.pivotZ = profile.pivotZ;
        // NONE is written as null, so Gson leaves the key out and a profile stays as small as
        // possible.
        data.physicsMode = profile.physicsMode == ToolTuning.PhysicsMode.NONE ? null : profile.physicsMode;
        data.physicsSettings = profile.physicsSettings == null ? null : profile.physicsSettings.copy();
        data.disableSprintLateralTilt = profile.disableSprintLateralTilt;
        data.keepArmTuning = profile.keepArmTuning;
        data.keepTriggerArmTuning = profile.keepTriggerArmTuning;
        // Only a detached side writes the flag; an attached side leaves it out, which
        // applyKindSide reads as attached.
        data.detached = Boolean.TRUE.equals(detached) ? Boolean.TRUE : null;
        return data;
    }

    private static ArmToolTuning.Profile toArmProfile(ProfileData data) {
        if (data == null) {
            return null;
        }
        return new ArmToolTuning.Profile(value(data.scale, 1.0f),
                value(data.offX, 0.0f), value(data.offY, 0.0f), value(data.offZ, 0.0f),
                value(data.rotX, 0.0f), value(data.rotY, 0.0f), value(data.rotZ, 0.0f));
    }

    private static ProfileData toData(ArmToolTuning.Profile profile) {
        ProfileData data = new ProfileData();
        data.scale = profile.scale;
        data.offX = profile.offX;
        data.offY = profile.offY;
        data.offZ = profile.offZ;
        data.rotX = profile.rotX;
        data.rotY = profile.rotY;
        data.rotZ = profile.rotZ;
        return data;
    }

    private static ArmToolTuning.Profile copyArm(ArmToolTuning.Profile profile) {
        return new ArmToolTuning.Profile(profile.scale, profile.offX, profile.offY, profile.offZ,
                profile.rotX, profile.rotY, profile.rotZ);
    }

    private static ArmToolTuning.Profile[] identityArmPair() {
        ArmToolTuning.Profile right = new ArmToolTuning.Profile(1.0f, 0f, 0f, 0f, 0f, 0f, 0f);
        // The left side is the mirror of the right, both with scale 1 and no offset or rotation.
        return new ArmToolTuning.Profile[] {right, right.mirror()};
    }

    private static float value(Float value, float fallback) {
        return value == null ? fallback : value;
    }
}
