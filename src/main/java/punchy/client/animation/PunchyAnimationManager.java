/*
 * Keeps the animation clips loaded from resource packs and picks which clip variant to play for a
 * name, a hand and a preferred pack option. It also turns the clip and time of the shared
 * POSE_HANDLER and SWIM_HANDLER into per-tick side state: held-item render overrides,
 * mesh-animation suppression, timed sounds, blacklist stops and a movement-force multiplier.
 * loadAnimations fills ALL_CLIP_VARIANTS and ALL_CLIPS. The resolve methods read those maps
 * through CLIP_RESOLUTION_CACHE. The update methods write ITEM_OVERRIDES, sound bookkeeping and
 * UseAnimationSuppressor state, which render-time queries such as resolveRenderStack then read.
 * All state is static, and activeSourceArm, set by setSourceHand, steers dual-handed hiding,
 * hide_item and mesh suppression.
 */
package punchy.client.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

import punchy.client.PunchyClient;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.ConsumeStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class PunchyAnimationManager {
    /**
     * Effect names looked up on clips to decide when both hands take part. The two start names are
     * treated as equal: resolveLastOffhandStartTime takes the later of the two.
     */
    private static final String EFFECT_DUAL_HANDED = "dual_handed";
    private static final String EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM = "dual_handed_if_has_off_item";
    private static final String EFFECT_START_WITH_OFFHAND = "start_here_if_off_hand_item";
    private static final String EFFECT_START_WITH_OFFHAND_ALIAS = "start_if_offhand_item";
    private static final String EFFECT_STOP_WITH_OFFHAND = "stop_if_offhand_item";
    /**
     * Shared handler for the main pose clip. Most per-tick queries here (item overrides, sounds,
     * blacklist, mesh suppression) read its current clip and time.
     */
    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    /**
     * Second handler, used for swim clips. It is checked alongside POSE_HANDLER for dual-handed
     * state, offhand hiding and the movement multiplier.
     */
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();
    /**
     * A selectable pack choice: the raw option id stored in config and a display label built by
     * packOptionLabel.
     */
    public record PackOption(String optionId, String label) {
    }

    /**
     * Result of a clip lookup. It carries the pack option the clip came from ("punchy_default" for
     * the merged default) and a note naming the branch taken. Wrappers prefix the note, so a chain
     * such as "type_fallback:use_item:preferred_option_variant" records each step.
     */
    public record ClipResolution(AnimationClip clip, String optionId, String note) {
    }

    /**
     * Shortcut fields for well-known clip names. assignKnownClips refreshes them from ALL_CLIPS,
     * so each is null when no loaded pack defines that name.
     */
    public static AnimationClip PUNCH_CLIP,
            INTERACT_CLIP,
            USE_BOW_RIGHT_CLIP,
            USE_BOW_LEFT_CLIP,
            ATTACK_CLIP,
            ATTACK_SPEAR_CLIP,
            ATTACK_TRIDENT_CLIP,
            ATTACK_MACE_CLIP,
            USE_SPEAR_POSE_1,
            USE_SPEAR_POSE_2,
            USE_SPEAR_POSE_3_RIGHT,
            USE_SPEAR_POSE_3_LEFT,
            USE_SHIELD_RIGHT_CLIP,
            USE_SHIELD_LEFT_CLIP,
            USE_CROSSBOW_RIGHT_CLIP,
            USE_CROSSBOW_LEFT_CLIP,
            USE_CROSSBOW_SHOT_CLIP,
            USE_TRIDENT_CLIP,
            USE_TRIDENT_THROW_CLIP,
            USE_EAT_CLIP,
            USE_DRINK_CLIP,
            SWIMING_CLIP,
            SWIMING_ABOVE_CLIP,
            ROWING_CLIP,
            ROWING_BACK_CLIP,
            FALLING_IN_WATER_CLIP,
            USE_TRIDENT_THROW_LOYALTY_CLIP,
            USE_TRIDENT_THROW_RIPTIDE_CLIP,
            MINING_FORWARD_CLIP,
            MINING_SIDEWAYS_CLIP,
            MINING_DIGGING_CLIP,
            MINING_USE_FORWARD_CLIP,
            MINING_USE_DIGGING_CLIP,
            PUT_OUT_FIRE_CLIP,
            HAND_IN_CLIP,
            HAND_OUT_CLIP,
            WAKE_UP_CLIP;

    /**
     * Global playback speed. setAnimationSpeed keeps it within 0.5..7, and clipSpeedMultiplier
     * divides by it.
     */
    public static float ANIMATION_SPEED = 5.5f;
    /**
     * Per-arm item overrides, rebuilt on every updateItemOverrides call from the current clip's
     * effects and cleared when nothing is playing.
     */
    private static final java.util.EnumMap<net.minecraft.class_1306, ItemOverrideState> ITEM_OVERRIDES =
            new java.util.EnumMap<>(net.minecraft.class_1306.class);
    /**
     * Per-arm equip overrides set from outside. Entries are created once and then toggled on and
     * off; they are never removed.
     */
    private static final java.util.EnumMap<net.minecraft.class_1306, EquipOverrideState> EQUIP_OVERRIDES =
            new java.util.EnumMap<>(net.minecraft.class_1306.class);
    /**
     * The arm that started the current dual-handed clip. It decides which arm hide_item and
     * dual-handed hiding act on, and which hand mesh suppression follows when no item is in use.
     * Null means no source is known.
     */
    private static net.minecraft.class_1306 activeSourceArm = null;
    /**
     * The clip and time of the last sound update. They let updateSoundEffects play only the sound
     * keys crossed since the previous tick.
     */
    private static AnimationClip lastSoundClip = null;
    private static float lastSoundTime = 0f;
    /**
     * Sounds started through playTrackedSound, kept so they can be stopped when the clip changes
     * or on reset.
     */
    private static final java.util.List<net.minecraft.class_1109> ACTIVE_ANIMATION_SOUNDS = new java.util.ArrayList<>();
    /**
     * Set during loadAnimations when any variant carries sound effects. While false,
     * updateSoundEffects only resets.
     */
    public static boolean SOUND_ENABLED = false;
    /**
     * Offhand suppression for an attack. It stays valid only while POSE_HANDLER keeps playing this
     * exact clip instance.
     */
    private static boolean suppressOffhandForAttack = false;
    private static AnimationClip suppressOffhandClip = null;
    /**
     * Clip name to the merged default clip: the "punchy_default" variant, or the first variant in
     * load order.
     */
    private static final java.util.Map<String, AnimationClip> ALL_CLIPS = new java.util.HashMap<>();
    /**
     * Clip name to every variant, keyed by pack option id in load order.
     */
    private static final java.util.Map<String, java.util.LinkedHashMap<String, AnimationClip>> ALL_CLIP_VARIANTS = new java.util.HashMap<>();
    /**
     * Normalized type key to the clip names tried in order by the type fallback lookups. It is
     * built during static initialisation.
     */
    private static final java.util.Map<String, java.util.List<String>> TYPE_CLIP_ALIASES = buildTypeClipAliases();
    /**
     * Memo of resolveClipByOptionWithSource, keyed "clipName|option". It also stores misses, so it
     * must be cleared whenever the clip maps or selections change.
     */
    private static final java.util.Map<String, ClipResolution> CLIP_RESOLUTION_CACHE = new java.util.HashMap<>();

    /**
     * Timeline and clip effect prefixes read by applyItemEffect. A "switch" prefix is followed by
     * an item id, for example "left_switch_item_minecraft:torch".
     */
    private static final String LEFT_SWITCH_PREFIX = "left_switch_item_";
    private static final String RIGHT_SWITCH_PREFIX = "right_switch_item_";
    private static final String HIDE_LEFT_SWITCH_PREFIX = "hide_left_switch_item_";
    private static final String HIDE_RIGHT_SWITCH_PREFIX = "hide_right_switch_item_";
    private static final String SHOW_LEFT_SWITCH = "show_left_switch_item";
    private static final String SHOW_RIGHT_SWITCH = "show_right_switch_item";
    private static final String SHOW_LEFT_SWITCH_PREFIX = "show_left_switch_item_";
    private static final String SHOW_RIGHT_SWITCH_PREFIX = "show_right_switch_item_";
    /**
     * Hides the item on the arm opposite activeSourceArm.
     */
    private static final String HIDE_ITEM_EFFECT = "hide_item";
    /**
     * Followed by a percentage: "reduce_movement_force_30" scales movement force to 0.7.
     */
    private static final String REDUCE_MOVEMENT_FORCE_PREFIX = "reduce_movement_force_";

    /**
     * Keys go through normalizeTypeKey, so callers can pass "useItem", "use_item" or "use-item"
     * and reach the same list. Each list is tried in order, and the first name that resolves wins.
     */
    private static java.util.Map<String, java.util.List<String>> buildTypeClipAliases() {
        java.util.Map<String, java.util.List<String>> aliases = new java.util.HashMap<>();
        aliases.put(normalizeTypeKey("attack"), java.util.List.of("attack"));
        aliases.put(normalizeTypeKey("mining"), java.util.List.of(
                "mining",
                "mining_foward",
                "mining_forward",
                "mining_sideways",
                "mining_digging"
        ));
        // "mining_v2" normalizes to "mining", so this put replaces the previous entry under the
        // same key with an identical list.
        aliases.put(normalizeTypeKey("mining_v2"), java.util.List.of(
                "mining",
                "mining_foward",
                "mining_forward",
                "mining_sideways",
                "mining_digging"
        ));
        // Lists names such as interaction clips, so a pack without a dedicated use_item clip can
        // still supply one.
        aliases.put(normalizeTypeKey("useItem"), java.util.List.of(
                "use_item",
                "useitem",
                "interaction",
                "interact",
                "mining_use_foward",
                "mining_use_forward",
                "mining_use_digging"
        ));
        aliases.put(normalizeTypeKey("interaction"), java.util.List.of("interaction", "interact", "use_item", "useitem"));
        aliases.put(normalizeTypeKey("spear_charge"), java.util.List.of(
                "use_spear_pose_1",
                "use_spear_pose_1_left",
                "use_spear_pose_1_right",
                "use_spear_pose_2",
                "use_spear_pose_2_left",
                "use_spear_pose_2_right",
                "use_spear_pose_3",
                "use_spear_pose_3_left",
                "use_spear_pose_3_right"
        ));
        aliases.put(normalizeTypeKey("inspect"), java.util.List.of("inspect"));
        aliases.put(normalizeTypeKey("hand_in"), java.util.List.of("hand_in", "handin"));
        aliases.put(normalizeTypeKey("hand_out"), java.util.List.of("hand_out", "handout"));
        aliases.put(normalizeTypeKey("falling"), java.util.List.of("falling"));
        aliases.put(normalizeTypeKey("triggerable"), java.util.List.of("triggerable"));
        aliases.put(normalizeTypeKey("use_shield"), java.util.List.of("use_shield"));
        aliases.put(normalizeTypeKey("use_bow"), java.util.List.of("use_bow"));
        aliases.put(normalizeTypeKey("use_bow_shot"), java.util.List.of("use_bow_shot"));
        aliases.put(normalizeTypeKey("use_crossbow"), java.util.List.of("use_crossbow"));
        aliases.put(normalizeTypeKey("use_crossbow_shot"), java.util.List.of("use_crossbow_shot"));
        aliases.put(normalizeTypeKey("useEat"), java.util.List.of("use_eat", "useeat"));
        aliases.put(normalizeTypeKey("useDrink"), java.util.List.of("use_drink", "usedrink"));
        aliases.put(normalizeTypeKey("idle"), java.util.List.of("idle"));
        return aliases;
    }

    /**
     * Rebuilds all clip state from the resource manager. The caches are cleared and both handlers
     * are stopped first, so no playing clip, sound or cached resolution points at a clip from the
     * previous load.
     */
    public static void loadAnimations(net.minecraft.class_3300 manager) {
        ALL_CLIPS.clear();
        ALL_CLIP_VARIANTS.clear();
        CLIP_RESOLUTION_CACHE.clear();
        // Reset before the scan so that it reflects only the packs loaded now.
        SOUND_ENABLED = false;
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        stopActiveAnimationSounds(client);
        lastSoundClip = null;
        lastSoundTime = 0f;
        // Stops both handlers with a blend-out so no clip from the previous load stays in use.
        POSE_HANDLER.stopImmediateWithBlendOut();
        SWIM_HANDLER.stopImmediateWithBlendOut();
        // The outer key is the clip name and the inner key is the pack option id. The inner
        // LinkedHashMap keeps pack order, which decides the fallback default below.
        Map<String, LinkedHashMap<String, AnimationClip>> loadedVariants = PunchyAnimationLoader.loadAllWithPackVariants(manager);
        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : loadedVariants.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> source = entry.getValue();
            if (source == null || source.isEmpty()) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> variants = new LinkedHashMap<>();
            for (Map.Entry<String, AnimationClip> variant : source.entrySet()) {
                if (variant == null || variant.getKey() == null || variant.getValue() == null) {
                    continue;
                }
                // One variant with sounds is enough to switch on per-tick sound tracking for
                // everything.
                if (!variant.getValue().getSoundEffects().isEmpty()) {
                    SOUND_ENABLED = true;
                }
                // Each variant is stored as a copy made by AnimationClip.copyOf rather than the
                // object returned by the loader.
                variants.put(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
            }
            if (variants.isEmpty()) {
                continue;
            }
            ALL_CLIP_VARIANTS.put(entry.getKey(), variants);
            // The default clip is the "punchy_default" variant when present. Otherwise it is the
            // first inserted variant: with options "pack:a" then "pack:b" and no default, "pack:a"
            // is chosen.
            AnimationClip merged = variants.get("punchy_default");
            if (merged == null) {
                merged = variants.values().iterator().next();
            }
            if (merged != null) {
                // ALL_CLIPS gets its own copy, separate from the one kept in the variant map.
                ALL_CLIPS.put(entry.getKey(), AnimationClip.copyOf(merged));
            }
        }
        // Must run after the maps are filled, or the shortcut fields would still hold clips from
        // the old load.
        assignKnownClips();
    }

    public static List<String> getMixPackAnimationNames() {
        return PunchyTuningConfig.getMixPackSlotIds();
    }

    public static String getMixPackEntryLabel(String entryId) {
        return PunchyTuningConfig.getMixPackSlotLabel(entryId);
    }

    /**
     * Options come from tuning config. "punchy_default" is dropped, so the list shows pack entries
     * only and may be empty even when the config lists ids.
     */
    public static List<PackOption> getMixPackOptions(String animationName) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotOptionIds(animationName);
        if (optionIds == null || optionIds.isEmpty()) {
            return List.of();
        }
        List<PackOption> options = new ArrayList<>();
        for (String optionId : optionIds) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return options;
    }

    public static String getSelectedMixPackOption(String animationName) {
        return PunchyTuningConfig.getMixPackSelectedOption(animationName);
    }

    /**
     * Returns false and does nothing else when config reports no change. On a change, the active
     * profile is reloaded (with the resource manager when one exists) before the clips are
     * rebuilt, so later lookups see the new selection.
     */
    public static boolean selectMixPackOption(String animationName, String optionId) {
        PunchyTuningConfig.getMixPackSelectedOption(animationName);
        boolean changed = PunchyTuningConfig.setMixPackSelection(animationName, optionId);
        if (!changed) {
            return false;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.method_1478() != null) {
            PunchyTuningConfig.reloadActiveProfileFast(mc.method_1478());
        } else {
            PunchyTuningConfig.reloadActiveProfileFast(null);
        }
        // Clears the resolution cache so the next lookup uses the updated selection.
        rebuildActiveClipsFromSelections();
        PunchyTuningConfig.getMixPackSelectedOption(animationName);
        return true;
    }

    public static List<String> getMixPackEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackSlotEntryTypes(animationName);
    }

    public static List<String> getMixPackExpandableEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackExpandableEntryTypes(animationName);
    }

    /**
     * The slot's selected main option is put first when the type list lacks it, so the current
     * choice is always offered. If it is "punchy_default", it is then filtered out like any other
     * default entry.
     */
    public static List<PackOption> getMixPackTypeOptions(String animationName, String entryType) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(animationName, entryType);
        if (optionIds == null) {
            return List.of();
        }
        List<String> normalizedOptionIds = new ArrayList<>(optionIds);
        String selectedMain = getSelectedMixPackOption(animationName);
        if (selectedMain != null && !selectedMain.isBlank() && !normalizedOptionIds.contains(selectedMain)) {
            normalizedOptionIds.add(0, selectedMain);
        }
        if (normalizedOptionIds.isEmpty()) {
            return List.of();
        }
        List<PackOption> options = new ArrayList<>();
        for (String optionId : normalizedOptionIds) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return options;
    }

    public static String getSelectedMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
    }

    public static boolean hasExplicitMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.hasMixPackEntryTypeOverride(animationName, entryType);
    }

    /**
     * Same reload-and-rebuild order as selectMixPackOption, applied to one entry type within a
     * slot.
     */
    public static boolean selectMixPackTypeOption(String animationName, String entryType, String optionId) {
        PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
        boolean changed = PunchyTuningConfig.setMixPackEntryTypeSelection(animationName, entryType, optionId);
        if (!changed) {
            return false;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.method_1478() != null) {
            PunchyTuningConfig.reloadActiveProfileFast(mc.method_1478());
        } else {
            PunchyTuningConfig.reloadActiveProfileFast(null);
        }
        rebuildActiveClipsFromSelections();
        PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
        return true;
    }

    /**
     * Puts all selections back to resource-pack order, then reloads and rebuilds exactly as after
     * a single selection change.
     */
    public static void resetMixPacksToResourcePackOrder() {
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.method_1478() != null) {
            PunchyTuningConfig.reloadActiveProfileFast(mc.method_1478());
        } else {
            PunchyTuningConfig.reloadActiveProfileFast(null);
        }
        rebuildActiveClipsFromSelections();
    }

    /**
     * ALL_CLIPS itself is unchanged. Only cached resolutions are dropped, and the shortcut fields
     * are reassigned from ALL_CLIPS.
     */
    private static void rebuildActiveClipsFromSelections() {
        CLIP_RESOLUTION_CACHE.clear();
        assignKnownClips();
    }

    /**
     * Plain lookups by exact name, so every shortcut field becomes null when its name is absent.
     * The names are used as they stand, including "swiming" and "mining_foward".
     */
    private static void assignKnownClips() {
        PUNCH_CLIP = ALL_CLIPS.get("punch");
        INTERACT_CLIP = ALL_CLIPS.get("interact");
        USE_BOW_RIGHT_CLIP = ALL_CLIPS.get("use_bow_right");
        USE_BOW_LEFT_CLIP = ALL_CLIPS.get("use_bow_left");
        ATTACK_CLIP = ALL_CLIPS.get("attack");
        ATTACK_SPEAR_CLIP = ALL_CLIPS.get("attack_spear");
        ATTACK_TRIDENT_CLIP = ALL_CLIPS.get("attack_trident");
        ATTACK_MACE_CLIP = ALL_CLIPS.get("attack_mace");
        USE_SPEAR_POSE_1 = ALL_CLIPS.get("use_spear_pose_1");
        USE_SPEAR_POSE_2 = ALL_CLIPS.get("use_spear_pose_2");
        USE_SPEAR_POSE_3_RIGHT = ALL_CLIPS.get("use_spear_pose_3_right");
        USE_SPEAR_POSE_3_LEFT = ALL_CLIPS.get("use_spear_pose_3_left");
        USE_SHIELD_RIGHT_CLIP = ALL_CLIPS.get("use_shield_right");
        USE_SHIELD_LEFT_CLIP = ALL_CLIPS.get("use_shield_left");
        USE_CROSSBOW_RIGHT_CLIP = ALL_CLIPS.get("use_crossbow_right");
        USE_CROSSBOW_LEFT_CLIP = ALL_CLIPS.get("use_crossbow_left");
        USE_CROSSBOW_SHOT_CLIP = ALL_CLIPS.get("use_crossbow_shot");
        USE_TRIDENT_CLIP = ALL_CLIPS.get("use_trident");
        USE_TRIDENT_THROW_CLIP = ALL_CLIPS.get("use_trident_throw");
        USE_EAT_CLIP = ALL_CLIPS.get("use_eat");
        USE_DRINK_CLIP = ALL_CLIPS.get("use_drink");
        SWIMING_CLIP = ALL_CLIPS.get("swiming");
        SWIMING_ABOVE_CLIP = ALL_CLIPS.get("swiming_above");
        ROWING_CLIP = ALL_CLIPS.get("rowing");
        ROWING_BACK_CLIP = ALL_CLIPS.get("rowing_back");
        FALLING_IN_WATER_CLIP = ALL_CLIPS.get("falling_in_water");
        USE_TRIDENT_THROW_LOYALTY_CLIP = ALL_CLIPS.get("use_trident_throw_loyalty");
        USE_TRIDENT_THROW_RIPTIDE_CLIP = ALL_CLIPS.get("use_trident_throw_riptide");
        MINING_FORWARD_CLIP = ALL_CLIPS.get("mining_foward");
        MINING_SIDEWAYS_CLIP = ALL_CLIPS.get("mining_sideways");
        MINING_DIGGING_CLIP = ALL_CLIPS.get("mining_digging");
        MINING_USE_FORWARD_CLIP = ALL_CLIPS.get("mining_use_foward");
        MINING_USE_DIGGING_CLIP = ALL_CLIPS.get("mining_use_digging");
        PUT_OUT_FIRE_CLIP = ALL_CLIPS.get("put_out_fire");
        HAND_IN_CLIP = ALL_CLIPS.get("hand_in");
        HAND_OUT_CLIP = ALL_CLIPS.get("hand_out");
        WAKE_UP_CLIP = ALL_CLIPS.get("wake_up");
    }

    /**
     * Null or blank becomes null, which the resolver treats as "use the default". Anything else is
     * trimmed and lowercased, so " Pack:A " becomes "pack:a".
     */
    private static String normalizeOptionId(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return null;
        }
        return optionId.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Lowercases the type and strips underscores, hyphens and spaces, so "use_Shield" and
     * "useShield" both become "useshield". "miningv2" is folded into "mining". Null or blank gives
     * "", which has no alias entry.
     */
    private static String normalizeTypeKey(String type) {
        if (type == null || type.isBlank()) {
            return "";
        }
        String normalized = type.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        if ("miningv2".equals(normalized)) {
            return "mining";
        }
        if ("mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }

    /**
     * Turns a stored option id into a display label. Two fixed ids have fixed labels. Any other id
     * loses its "pack:", "file/" or "file\" prefix and ".zip"/".jar" suffix, and its words are
     * capitalised.
     */
    private static String packOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }
        if ("pack:punchy:punchy".equals(optionId)) {
            return "§bPunchy! §eDefault";
        }
        if ("punchy_default".equals(optionId)) {
            return "§7Default";
        }
        // Example: "pack:file/my_cool-pack.zip" becomes "file/my_cool-pack.zip", then
        // "my_cool-pack.zip", then "my_cool-pack". The separators below turn it into "my cool
        // pack", and the loop yields "My Cool Pack".
        String cleaned = optionId;
        if (cleaned.startsWith("pack:")) {
            cleaned = cleaned.substring("pack:".length());
        }
        if (cleaned.startsWith("file/")) {
            cleaned = cleaned.substring("file/".length());
        }
        if (cleaned.startsWith("file\\")) {
            cleaned = cleaned.substring("file\\".length());
        }
        if (cleaned.endsWith(".zip")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.endsWith(".jar")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.isBlank()) {
            return "Unknown";
        }
        cleaned = cleaned.replace('_', ' ').replace('-', ' ').replace('/', ' ').replace('\\', ' ');
        String[] parts = cleaned.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            // Drops a leftover "file" word, for example from a nested path, so it does not show in
            // the label.
            if ("file".equalsIgnoreCase(part)) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            String lowered = part.toLowerCase(java.util.Locale.ROOT);
            // The part is not blank here, so charAt(0) exists. Only the first letter is raised and
            // the rest stays lowercased.
            builder.append(Character.toUpperCase(lowered.charAt(0)));
            if (lowered.length() > 1) {
                builder.append(lowered.substring(1));
            }
        }
        return builder.isEmpty() ? "Unknown" : builder.toString();
    }

    private static AnimationClip resolveClipByOption(String clipName, String preferredOptionId) {
        return resolveClipByOptionWithSource(clipName, preferredOptionId).clip();
    }

    /**
     * Exact lookup of the merged default only. It ignores pack selections and does not try _left
     * or _right suffixes.
     */
    public static AnimationClip resolveCustomClip(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim();
        return ALL_CLIPS.get(key);
    }

    public static AnimationClip resolveHandedClip(String baseName, net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        return resolveHandedClip(baseName, mc, hand, null);
    }

    /**
     * Looks up three names, base, base_right and base_left, all with the same preferred option.
     * Handedness matters only when a suffixed variant exists.
     */
    public static AnimationClip resolveHandedClip(
            String baseName,
            net.minecraft.class_310 mc,
            net.minecraft.class_1268 hand,
            String preferredOptionId
    ) {
        if (baseName == null || baseName.isBlank()) {
            return null;
        }
        // Without an explicit option, the option configured for the item stack in that hand is
        // used. It may still be null, which means the default clip.
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(mc, hand);
        }
        String key = baseName.trim();
        AnimationClip base = resolveClipByOption(key, preferred);
        AnimationClip right = resolveClipByOption(key + "_right", preferred);
        AnimationClip left = resolveClipByOption(key + "_left", preferred);
        // With no suffixed clip at all, the base lookup is returned as is, even when it is null.
        boolean hasSuffixed = right != null || left != null;
        if (hasSuffixed) {
            // Without a player or a hand, the order base, then right, then left is used.
            if (mc == null || mc.field_1724 == null || hand == null) {
                return base != null ? base : (right != null ? right : left);
            }
            // True when the hand sits on the field_6183 arm. Example: hand field_5808 with main
            // arm field_6183 gives true == true, so true. Hand field_5810 with main arm field_6182
            // gives false == false, also true. Either case picks the _right clip first.
            boolean useRight = (hand == net.minecraft.class_1268.field_5808)
                    == (mc.field_1724.method_6068() == net.minecraft.class_1306.field_6183);
            if (useRight) {
                if (right != null) {
                    return right;
                }
                if (base != null) {
                    return base;
                }
                return left;
            }
            if (left != null) {
                return left;
            }
            if (base != null) {
                return base;
            }
            return right;
        }
        return base;
    }

    public static AnimationClip resolveNamedClip(String name, net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        return resolveNamedClip(name, mc, hand, null);
    }

    /**
     * Names already ending in _left or _right are looked up as given. Any other name goes through
     * the handed selection.
     */
    public static AnimationClip resolveNamedClip(
            String name,
            net.minecraft.class_310 mc,
            net.minecraft.class_1268 hand,
            String preferredOptionId
    ) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(mc, hand);
        }
        String key = name.trim();
        if (key.endsWith("_left") || key.endsWith("_right")) {
            return resolveClipByOption(key, preferred);
        }
        return resolveHandedClip(key, mc, hand, preferred);
    }

    /**
     * Same branching as resolveNamedClip, but the result keeps the pack option and a trace note
     * instead of only the clip.
     */
    public static ClipResolution resolveNamedClipWithSource(
            String name,
            net.minecraft.class_310 mc,
            net.minecraft.class_1268 hand,
            String preferredOptionId
    ) {
        if (name == null || name.isBlank()) {
            return new ClipResolution(null, null, "name_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(mc, hand);
        }
        String key = name.trim();
        if (key.endsWith("_left") || key.endsWith("_right")) {
            return resolveClipByOptionWithSource(key, preferred);
        }
        return resolveHandedClipWithSource(key, mc, hand, preferred);
    }

    /**
     * Mirrors resolveHandedClip step by step. A fallback choice gets a note of the form
     * "suffixed_<case>_<choice>:" followed by the inner note, and a direct hit keeps the inner
     * note unchanged.
     */
    public static ClipResolution resolveHandedClipWithSource(
            String baseName,
            net.minecraft.class_310 mc,
            net.minecraft.class_1268 hand,
            String preferredOptionId
    ) {
        if (baseName == null || baseName.isBlank()) {
            return new ClipResolution(null, null, "base_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(mc, hand);
        }
        String key = baseName.trim();
        ClipResolution base = resolveClipByOptionWithSource(key, preferred);
        ClipResolution right = resolveClipByOptionWithSource(key + "_right", preferred);
        ClipResolution left = resolveClipByOptionWithSource(key + "_left", preferred);
        // Each lookup returns a non-null ClipResolution, so clip() can be read without a null
        // check.
        boolean hasSuffixed = right.clip() != null || left.clip() != null;
        if (!hasSuffixed) {
            return base;
        }
        if (mc == null || mc.field_1724 == null || hand == null) {
            if (base.clip() != null) {
                return new ClipResolution(base.clip(), base.optionId(), "suffixed_no_context_base:" + base.note());
            }
            if (right.clip() != null) {
                return new ClipResolution(right.clip(), right.optionId(), "suffixed_no_context_right:" + right.note());
            }
            if (left.clip() != null) {
                return new ClipResolution(left.clip(), left.optionId(), "suffixed_no_context_left:" + left.note());
            }
            return new ClipResolution(null, null, "suffixed_no_context_missing");
        }
        // Same arm test as resolveHandedClip: true picks the _right clip first, false picks the
        // _left clip first.
        boolean useRight = (hand == net.minecraft.class_1268.field_5808)
                == (mc.field_1724.method_6068() == net.minecraft.class_1306.field_6183);
        if (useRight) {
            if (right.clip() != null) {
                return right;
            }
            if (base.clip() != null) {
                return new ClipResolution(base.clip(), base.optionId(), "suffixed_main_fallback_base:" + base.note());
            }
            if (left.clip() != null) {
                return new ClipResolution(left.clip(), left.optionId(), "suffixed_main_fallback_left:" + left.note());
            }
            return new ClipResolution(null, null, "suffixed_main_missing");
        }
        if (left.clip() != null) {
            return left;
        }
        if (base.clip() != null) {
            return new ClipResolution(base.clip(), base.optionId(), "suffixed_off_fallback_base:" + base.note());
        }
        if (right.clip() != null) {
            return new ClipResolution(right.clip(), right.optionId(), "suffixed_off_fallback_right:" + right.note());
        }
        return new ClipResolution(null, null, "suffixed_off_missing");
    }

    public static AnimationClip resolveTypeFallbackClip(String type, net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        return resolveTypeFallbackClip(type, mc, hand, null);
    }

    public static AnimationClip resolveTypeFallbackClip(
            String type,
            net.minecraft.class_310 mc,
            net.minecraft.class_1268 hand,
            String preferredOptionId
    ) {
        return resolveTypeFallbackClipWithSource(type, mc, hand, preferredOptionId).clip();
    }

    /**
     * Tries each alias for the type in list order and returns the first that resolves to a clip
     * through the named and handed lookups. An unknown type gives "type_unmapped", and a known
     * type with no loaded clip gives "type_missing".
     */
    public static ClipResolution resolveTypeFallbackClipWithSource(
            String type,
            net.minecraft.class_310 mc,
            net.minecraft.class_1268 hand,
            String preferredOptionId
    ) {
        // Normalizing makes "useItem", "use_item" and "USEITEM" all read the list under "useitem".
        java.util.List<String> candidates = TYPE_CLIP_ALIASES.get(normalizeTypeKey(type));
        if (candidates == null || candidates.isEmpty()) {
            return new ClipResolution(null, null, "type_unmapped");
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            ClipResolution resolution = resolveNamedClipWithSource(candidate, mc, hand, preferredOptionId);
            if (resolution != null && resolution.clip() != null) {
                return new ClipResolution(resolution.clip(), resolution.optionId(), "type_fallback:" + candidate + ":" + resolution.note());
            }
        }
        return new ClipResolution(null, null, "type_missing");
    }

    /**
     * Does not depend on a hand: a candidate counts when its base, _left or _right clip resolves
     * for the given option.
     */
    public static boolean hasTypeFallbackClip(String type, String preferredOptionId) {
        java.util.List<String> candidates = TYPE_CLIP_ALIASES.get(normalizeTypeKey(type));
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (hasNamedOrHandedClip(candidate, preferredOptionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Central lookup for one exact clip name. A null, blank or "punchy_default" option returns the
     * merged default. Any other option returns that variant, or the default when the pack lacks
     * it. Every result, including misses, is cached until the next clear.
     */
    private static ClipResolution resolveClipByOptionWithSource(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return new ClipResolution(null, null, "clip_blank");
        }
        String normalized = normalizeOptionId(preferredOptionId);
        // An absent option is cached under "__auto__". Example: "punch" with "Pack:A" is cached as
        // "punch|pack:a".
        String cacheKey = clipName + "|" + (normalized == null ? "__auto__" : normalized);
        ClipResolution cached = CLIP_RESOLUTION_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        java.util.LinkedHashMap<String, AnimationClip> variants = ALL_CLIP_VARIANTS.get(clipName);
        ClipResolution resolved;
        if (normalized == null || normalized.isBlank() || "punchy_default".equals(normalized)) {
            AnimationClip clip = ALL_CLIPS.get(clipName);
            resolved = new ClipResolution(clip, clip == null ? null : "punchy_default", clip == null ? "clip_missing" : "resource_order_default");
        } else {
            // The option was lowercased, so only variant keys already in lowercase can match here.
            AnimationClip preferred = variants == null ? null : variants.get(normalized);
            if (preferred != null) {
                resolved = new ClipResolution(preferred, normalized, "preferred_option_variant");
            } else {
                AnimationClip fallback = ALL_CLIPS.get(clipName);
                resolved = new ClipResolution(
                        fallback,
                        fallback == null ? null : "punchy_default",
                        fallback == null ? "preferred_option_missing" : "preferred_option_fallback_default"
                );
            }
        }
        // Misses are cached too. A later load or selection change must clear the cache for new
        // clips to be found.
        CLIP_RESOLUTION_CACHE.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * A name counts as present when the base name or its _left or _right form resolves, for the
     * given option or the default.
     */
    private static boolean hasNamedOrHandedClip(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return false;
        }
        if (resolveClipByOption(clipName, preferredOptionId) != null) {
            return true;
        }
        return resolveClipByOption(clipName + "_left", preferredOptionId) != null
                || resolveClipByOption(clipName + "_right", preferredOptionId) != null;
    }

    /**
     * The preferred option comes from config for the stack held in that hand. The second argument
     * is passed as null.
     */
    private static String inferPreferredOptionFromHand(net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        if (mc == null || mc.field_1724 == null || hand == null) {
            return null;
        }
        net.minecraft.class_1799 stack = mc.field_1724.method_5998(hand);
        return PunchyTuningConfig.getMixPreferredOptionForEntry(stack, null);
    }

    public static void logMixSelectionTrace(
            String context,
            String key,
            String clipName,
            String preferredOptionId,
            ClipResolution resolution
    ) {
    }

    /**
     * Exact match against base, base_left or base_right. "use_bow" matches "use_bow_left" but not
     * "use_bow_shot".
     */
    public static boolean isClipNamed(AnimationClip clip, String baseName) {
        if (clip == null || baseName == null || baseName.isBlank()) {
            return false;
        }
        String name = clip.getName();
        String key = baseName.trim();
        return key.equals(name) || (key + "_left").equals(name) || (key + "_right").equals(name);
    }

    /**
     * Maps the arm to a hand through getHandForArm and asks PunchyConfig. Without a player,
     * nothing is blacklisted.
     */
    public static boolean isHandBlacklisted(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return false;
        }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        net.minecraft.class_1268 hand = getHandForArm(mc, arm);
        return PunchyConfig.isHandBlacklisted(mc.field_1724, hand);
    }

    public static boolean isHandBlacklisted(net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        if (mc == null || mc.field_1724 == null) {
            return false;
        }
        // A null hand is checked as field_5808.
        net.minecraft.class_1268 resolved = hand == null ? net.minecraft.class_1268.field_5808 : hand;
        return PunchyConfig.isHandBlacklisted(mc.field_1724, resolved);
    }

    public static boolean isAnyHandBlacklisted() {
        return isHandBlacklisted(net.minecraft.class_1306.field_6183) || isHandBlacklisted(net.minecraft.class_1306.field_6182);
    }

    /**
     * Blocks when the clip's own arm is blacklisted. During a dual-handed window it also blocks
     * when any hand is blacklisted and the source arm is blacklisted or unknown.
     */
    public static boolean shouldBlockClip(AnimationClip clip, net.minecraft.class_1306 activeArm) {
        if (clip == null) {
            return false;
        }
        if (activeArm != null && isHandBlacklisted(activeArm)) {
            return true;
        }
        // The effect time is the handler's current time when a handler is playing this clip,
        // otherwise 0.
        if (isDualHandedActive(clip, resolveDualHandedEffectTime(clip))) {
            if (isAnyHandBlacklisted()) {
                net.minecraft.class_1306 sourceArm = getSourceArm();
                if (sourceArm == null) {
                    return true;
                }
                return isHandBlacklisted(sourceArm);
            }
        }
        return false;
    }

    /**
     * Stops the pose clip as soon as shouldBlockClip reports it, for example after a hand becomes
     * blacklisted mid-clip. Looping is switched off before the stop.
     */
    public static void enforceBlacklist(net.minecraft.class_310 mc) {
        if (mc == null || mc.field_1724 == null) {
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            return;
        }
        net.minecraft.class_1306 arm = POSE_HANDLER.getActiveArm();
        if (shouldBlockClip(clip, arm)) {
            POSE_HANDLER.setLooping(false);
            POSE_HANDLER.stopImmediateWithBlendOut();
        }
    }

    private static net.minecraft.class_1799 getStackForArm(net.minecraft.class_1657 player, net.minecraft.class_1306 arm) {
        if (player == null || arm == null) {
            return net.minecraft.class_1799.field_8037;
        }
        boolean mainRight = player.method_6068() == net.minecraft.class_1306.field_6183;
        if (arm == net.minecraft.class_1306.field_6183) {
            return mainRight ? player.method_6047() : player.method_6079();
        }
        return mainRight ? player.method_6079() : player.method_6047();
    }

    /**
     * Values outside 0.5..7 are passed with those bounds to class_3532.method_15363.
     * clipSpeedMultiplier divides by the stored value.
     */
    public static void setAnimationSpeed(float speed) {
        ANIMATION_SPEED = net.minecraft.class_3532.method_15363(speed, 0.5f, 7f);
    }

    /**
     * Checks POSE_HANDLER's current clip at its current time. This is true even when the handler
     * is not playing, as long as a clip is set.
     */
    public static boolean isDualHandedActive() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        float time = POSE_HANDLER.getCurrentTime();
        return isDualHandedActive(clip, time);
    }
    /**
     * True when either dual-handed effect appears anywhere on the clip, whatever the time.
     */
    public static boolean hasAnyDualHandedEffect(AnimationClip clip) {
        return clip != null && (clip.hasEffectAny(EFFECT_DUAL_HANDED)
                || clip.hasEffectAny(EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM));
    }

    public static boolean isDualHandedActive(AnimationClip clip, float time) {
        return isDualHandedActive(net.minecraft.class_310.method_1551(), clip, time);
    }

    /**
     * An active dual_handed effect counts only inside the offhand window. The conditional variant
     * counts only when there is an offhand item or one of the offhand render states listed in
     * hasDualHandedOffhandContext.
     */
    public static boolean isDualHandedActive(net.minecraft.class_310 client, AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (clip.isEffectActive(EFFECT_DUAL_HANDED, time)) {
            return isConditionalOffhandWindowActive(client, clip, time);
        }
        return clip.isEffectActive(EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM, time) && hasDualHandedOffhandContext(client);
    }

    /**
     * With no offhand item, the window is always open. With one, the latest start marker and the
     * latest stop marker at or before the time decide. The clip method returns NaN when there is
     * no marker.
     */
    private static boolean isConditionalOffhandWindowActive(net.minecraft.class_310 client, AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (!hasOffhandItem(client)) {
            return true;
        }
        float lastStart = resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime(EFFECT_STOP_WITH_OFFHAND, time);
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasStop = !Float.isNaN(lastStop);
        // With no markers at all, the whole clip counts as dual-handed.
        if (!hasStart && !hasStop) {
            return true;
        }
        // A stop without any start closes the window.
        if (!hasStart) {
            return !hasStop;
        }
        // Example: start at 0.2 and stop at 0.5. At 0.4 only the start has been passed, so the
        // window is open. At 0.6 the stop is later (0.2 < 0.5), so it is closed. A new start at
        // 0.7 reopens it from then on.
        return !hasStop || lastStart > lastStop;
    }

    private static float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(EFFECT_START_WITH_OFFHAND, time);
        float alias = clip.getLastEffectTime(EFFECT_START_WITH_OFFHAND_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        // When both names mark a start, the later one wins.
        return Math.max(canonical, alias);
    }

    /**
     * Only a playing swim clip with no active arm counts. A clip tied to one arm is never treated
     * as dual-handed here.
     */
    public static boolean isSwimDualHandedActive() {
        if (!SWIM_HANDLER.isPlaying()) {
            return false;
        }
        if (SWIM_HANDLER.getActiveArm() != null) {
            return false;
        }
        AnimationClip clip = SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        return isDualHandedActive(clip, SWIM_HANDLER.getCurrentTime());
    }

    public static boolean isOffhandHiddenIfEmptyActive() {
        return POSE_HANDLER.isOffhandHiddenIfEmptyActive() || SWIM_HANDLER.isOffhandHiddenIfEmptyActive();
    }

    public static boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        return POSE_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks) || SWIM_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks);
    }

    /**
     * Keeps a blacklisted hand in use while a dual-handed pose clip is running and that hand is
     * not the one the clip started from.
     */
    public static boolean shouldKeepBlacklistedOppositeHandForDualHanded(net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        if (mc == null || mc.field_1724 == null || hand == null) {
            return false;
        }
        if (!PunchyConfig.isHandBlacklisted(mc.field_1724, hand)) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!isDualHandedActive(clip, POSE_HANDLER.getCurrentTime())) {
            return false;
        }
        net.minecraft.class_1306 sourceArm = getSourceArm();
        if (sourceArm == null) {
            return false;
        }
        net.minecraft.class_1268 sourceHand = getHandForArm(mc, sourceArm);
        return sourceHand != hand;
    }

    /**
     * Called each tick. It decides, for the hand in use or the source hand, whether
     * UseAnimationSuppressor holds back the item's own use animation, according to timed effects
     * on the current pose clip.
     */
    public static void updateUseMeshSuppression(net.minecraft.class_310 mc) {
        if (mc == null || mc.field_1724 == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        // When the hand actually in use is blacklisted, suppression is cleared and forced off, so
        // the clip has no say.
        if (mc.field_1724.method_6115()) {
            net.minecraft.class_1268 activeHand = mc.field_1724.method_6058();
            if (PunchyConfig.isHandBlacklisted(mc.field_1724, activeHand)) {
                UseAnimationSuppressor.clear();
                UseAnimationSuppressor.force(false);
                return;
            }
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        net.minecraft.class_1268 activeHand = resolveMeshSuppressorHand(mc);
        if (activeHand == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        // Only the resolved hand keeps suppressor state. The other hand is cleared first, so
        // switching hands leaves nothing behind.
        net.minecraft.class_1268 oppositeHand = activeHand == net.minecraft.class_1268.field_5808
                ? net.minecraft.class_1268.field_5810
                : net.minecraft.class_1268.field_5808;
        UseAnimationSuppressor.clear(oppositeHand);

        // Shield and trident clips skip the trigger logic and always suppress, at the end of the
        // method.
        if (!isClipNamed(clip, "use_shield") && !isClipNamed(clip, "use_trident")) {
            float time = POSE_HANDLER.getCurrentTime();
            // The mesh animation stays suppressed until a start trigger follows the latest suppress trigger.
            boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                    || clip.hasEffectAny("loadstart")
                    || clip.hasEffectAny("load_start")
                    || clip.hasEffectAny("suppress_mesh_animation");
            if (!hasTrigger) {
                UseAnimationSuppressor.clear();
                return;
            }
            // The local helper returns POSITIVE_INFINITY for a clip-level effect and
            // NEGATIVE_INFINITY when the effect has not yet appeared. With two clip-level effects
            // both are infinite, and the release branch wins because the comparison is strict.
            float lastSuppress = getLastEffectTime(clip, "suppress_mesh_animation", time);
            float lastStart = Math.max(
                    getLastEffectTime(clip, "start_mesh_animation", time),
                    Math.max(
                            getLastEffectTime(clip, "loadstart", time),
                            getLastEffectTime(clip, "load_start", time)
                    )
            );
            // Example: suppress at 0.1 and start at 0.4. At time 0.3 no start has been passed, so
            // the code suppresses. At time 0.5, 0.1 is not after 0.4, so the code releases.
            if (lastSuppress > lastStart) {
                UseAnimationSuppressor.suppress(activeHand);
                return;
            }
            // NEGATIVE_INFINITY fails this test, so no start yet means suppress. A start marker at
            // time 0 counts as started.
            boolean started = lastStart >= 0f;
            if (!started) {
                UseAnimationSuppressor.suppress(activeHand);
            } else {
                // remaining is 0 when the player is not using an item. While using, it starts from
                // method_6014() and is replaced by the use stack's method_7935 value when
                // method_7960() is false for that stack.
                int remaining = mc.field_1724.method_6115() ? mc.field_1724.method_6014() : 0;
                if (mc.field_1724.method_6115()) {
                    net.minecraft.class_1799 useStack = mc.field_1724.method_6030();
                    if (!useStack.method_7960()) {
                        remaining = useStack.method_7935(mc.field_1724);
                    }
                }
                UseAnimationSuppressor.release(activeHand, mc.field_1687.method_8510(), remaining);
            }
            return;
        }
        UseAnimationSuppressor.suppress(activeHand);
    }

    /**
     * A hand actively in use takes priority. Otherwise the source arm is mapped to a hand, and
     * with neither, there is no hand and the suppressor is cleared.
     */
    private static net.minecraft.class_1268 resolveMeshSuppressorHand(net.minecraft.class_310 mc) {
        if (mc == null || mc.field_1724 == null) {
            return null;
        }
        if (mc.field_1724.method_6115()) {
            return mc.field_1724.method_6058();
        }
        if (activeSourceArm == null) {
            return null;
        }
        return getHandForArm(mc, activeSourceArm);
    }

    /**
     * Differs from AnimationClip.getLastEffectTime: a clip-level effect gives POSITIVE_INFINITY
     * and an absence gives NEGATIVE_INFINITY rather than NaN. These sentinels feed the max and
     * greater-than comparisons in updateUseMeshSuppression.
     */
    private static float getLastEffectTime(AnimationClip clip, String effect, float time) {
        if (clip == null || effect == null || effect.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        if (clip.hasEffect(effect)) {
            return Float.POSITIVE_INFINITY;
        }
        float lastTime = Float.NEGATIVE_INFINITY;
        // The last matching entry in iteration order overwrites earlier ones.
        for (Map.Entry<Float, java.util.Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            if (entry.getValue().contains(effect)) {
                lastTime = entry.getKey();
            }
        }
        return lastTime;
    }

    /**
     * Rebuilds both arm states from scratch on every call, so an override lasts only while its
     * effect stays within the elapsed part of the timeline.
     */
    public static void updateItemOverrides(net.minecraft.class_310 mc) {
        if (mc == null || mc.field_1724 == null) {
            clearItemOverrides();
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            clearItemOverrides();
            return;
        }
        float time = POSE_HANDLER.getCurrentTime();

        ItemOverrideState left = new ItemOverrideState();
        ItemOverrideState right = new ItemOverrideState();
        // Clip-level effects are applied first. Each timeline entry up to the current time is then
        // applied in turn, so a later entry overrides an earlier one on the same arm.
        applyItemEffectsOrdered(clip.getEffects(), left, right);
        for (Map.Entry<Float, java.util.Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            applyItemEffectsOrdered(entry.getValue(), left, right);
        }
        net.minecraft.class_1306 mainArm = net.minecraft.class_1306.field_6183;
        net.minecraft.class_1306 offArm = net.minecraft.class_1306.field_6182;
        // The right state is stored under field_6183 and the left state under field_6182.
        ITEM_OVERRIDES.put(mainArm, right);
        ITEM_OVERRIDES.put(offArm, left);
    }

    /**
     * Plays clip sounds whose key times were crossed since the last tick. A new clip stops the
     * previous clip's tracked sounds, and a backward time jump replays from 0.
     */
    public static void updateSoundEffects(net.minecraft.class_310 mc) {
        if (!SOUND_ENABLED) {
            resetSoundEffects(mc);
            return;
        }
        if (mc == null) {
            resetSoundEffects(mc);
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            // When a clip ends on its own, its sounds are left to finish and only forgotten. A
            // clip stopped early has its sounds cut off.
            resetSoundEffects(mc, !POSE_HANDLER.didCurrentClipFinishNaturally());
            return;
        }
        float currentTime = POSE_HANDLER.getCurrentTime();

        // A new clip instance, even with the same name, resets tracking and plays its time-0
        // sounds at once.
        if (clip != lastSoundClip) {
            stopActiveAnimationSounds(mc);
            lastSoundClip = clip;
            lastSoundTime = 0f;
            playSoundsAtTime(clip, 0f, mc);
        }

        // Time going backwards, as on a loop wrap or restart, plays from 0. Example: last 1.8 and
        // now 0.2 plays the sounds keyed in 0..0.2.
        if (currentTime < lastSoundTime) {
            playSoundsBetween(clip, 0f, currentTime, mc);
        } else {
            playSoundsBetween(clip, lastSoundTime, currentTime, mc);
        }
        lastSoundTime = currentTime;
    }

    /**
     * Chooses the stack drawn for an arm. Checks run in priority order, and the first hit wins: an
     * in-use item, a forced consume stack, offhand suppression, equip-transition visuals,
     * trident-throw hiding, clip item overrides, equip overrides, then dual-handed hiding.
     */
    public static net.minecraft.class_1799 resolveRenderStack(net.minecraft.class_1657 player, net.minecraft.class_1306 arm, net.minecraft.class_1799 baseStack) {
        if (player == null || arm == null) {
            return baseStack;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        boolean forceShow = override != null && override.forceShow;
        // The arm holding the item in use always draws its real stack, ahead of every override.
        if (player.method_6115()) {
            net.minecraft.class_1268 usedHand = player.method_6058();
            net.minecraft.class_1306 usedArm = usedHand == net.minecraft.class_1268.field_5808
                    ? player.method_6068()
                    : opposite(player.method_6068());
            if (usedArm == arm) {
                return baseStack;
            }
        }
        net.minecraft.class_1799 forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
        if (forcedConsumeStack != null && !forcedConsumeStack.method_7960()) {
            return forcedConsumeStack;
        }
        // forceShow from a clip switch or show effect overrides the general offhand suppression.
        if (!forceShow && PunchyClient.shouldSuppressOffhandRender(player)) {
            net.minecraft.class_1306 offArm = player.method_6068() == net.minecraft.class_1306.field_6183
                    ? net.minecraft.class_1306.field_6182
                    : net.minecraft.class_1306.field_6183;
            if (arm == offArm) {
                return net.minecraft.class_1799.field_8037;
            }
        }
        net.minecraft.class_1306 offArm = player.method_6068() == net.minecraft.class_1306.field_6183
                ? net.minecraft.class_1306.field_6182
                : net.minecraft.class_1306.field_6183;
        if (arm == offArm && punchy.client.state.HandEquipStateMachine.shouldHideOffhandTridentThrowCacheRender()) {
            return net.minecraft.class_1799.field_8037;
        }
        if (arm == offArm && punchy.client.state.HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            net.minecraft.class_1799 visualOffhand = punchy.client.state.HandEquipStateMachine.getVisualOffhandStack((net.minecraft.class_746) player);
            if (visualOffhand != null && !visualOffhand.method_7960()) {
                return visualOffhand;
            }
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        // While a trident is being thrown, the throwing arm draws field_8037.
        if ((isClipNamed(clip, "use_trident_throw")
                || isClipNamed(clip, "use_trident_throw_loyalty")
                || isClipNamed(clip, "use_trident_throw_riptide"))
                && activeSourceArm != null
                && arm == activeSourceArm) {
            return net.minecraft.class_1799.field_8037;
        }
        // A hide effect beats any equip override below it. A switch effect's stack is used when
        // method_7960() is false for it.
        if (override != null && override.hidden) {
            return net.minecraft.class_1799.field_8037;
        }
        if (override != null && !override.stack.method_7960()) {
            return override.stack;
        }
        // An active equip override returns its stack as is, even field_8037, which then replaces
        // the base item.
        EquipOverrideState equipOverride = EQUIP_OVERRIDES.get(arm);
        if (equipOverride != null && equipOverride.active) {
            return equipOverride.stack;
        }
        if (shouldHideBaseItem(player, arm)) {
            return net.minecraft.class_1799.field_8037;
        }
        return baseStack;
    }

    /**
     * During a dual-handed window with a known source arm, the other arm draws nothing, unless a
     * clip effect force-shows it or the clip is a shield clip.
     */
    private static boolean shouldHideBaseItem(net.minecraft.class_1657 player, net.minecraft.class_1306 arm) {
        if (player == null || arm == null) {
            return false;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        if (override != null && override.forceShow) {
            return false;
        }
        if (!isDualHandedActive()) {
            return false;
        }
        if (activeSourceArm == null) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip != null && isClipNamed(clip, "use_shield")) {
            return false;
        }
        return arm != activeSourceArm;
    }

    /**
     * Stores the arm behind the hand: field_5810 maps to the arm opposite the main arm, and
     * anything else maps to the main arm.
     */
    public static void setSourceHand(net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        activeSourceArm = getUseArm(mc, hand);
    }

    public static void clearSourceHand() {
        activeSourceArm = null;
    }

    public static net.minecraft.class_1306 getSourceArm() {
        return activeSourceArm;
    }

    /**
     * Drops the source arm once the pose clip stops or leaves its dual-handed window, so hide_item
     * and dual-handed hiding stop acting on a stale arm.
     */
    public static void syncSourceHandToActiveClip() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!POSE_HANDLER.isPlaying() || !isDualHandedActive(clip, POSE_HANDLER.getCurrentTime())) {
            activeSourceArm = null;
        }
    }

    private static boolean hasOffhandItem(net.minecraft.class_310 mc) {
        return mc != null
                && mc.field_1724 != null
                && mc.field_1724.method_6079() != null
                && !mc.field_1724.method_6079().method_7960();
    }

    /**
     * An offhand item counts. Without one, it also counts when the local player's offhand is being
     * suppressed or lowered, or is in a hand-out or equip transition.
     */
    private static boolean hasDualHandedOffhandContext(net.minecraft.class_310 mc) {
        if (hasOffhandItem(mc)) {
            return true;
        }
        // The cast to Object allows a pattern-matching instanceof on the field value. A non-local
        // or missing player gives false.
        if (mc == null || !((Object) mc.field_1724 instanceof net.minecraft.class_746 localPlayer)) {
            return false;
        }
        return PunchyClient.shouldSuppressOffhandRender(localPlayer)
                || PunchyClient.shouldLowerOffhand(localPlayer)
                || punchy.client.state.HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || punchy.client.state.HandEquipStateMachine.isOffhandEquipTransitionActive();
    }

    /**
     * Finds the time at which a clip is playing in either handler, POSE_HANDLER first, and uses 0
     * when neither is playing it.
     */
    private static float resolveDualHandedEffectTime(AnimationClip clip) {
        if (clip == null) {
            return 0f;
        }
        if (POSE_HANDLER.getCurrentClip() == clip && POSE_HANDLER.isPlaying()) {
            return POSE_HANDLER.getCurrentTime();
        }
        if (SWIM_HANDLER.getCurrentClip() == clip && SWIM_HANDLER.isPlaying()) {
            return SWIM_HANDLER.getCurrentTime();
        }
        return 0f;
    }

    /**
     * Enabling needs a clip. The flag is tied to that instance and checked again on every read.
     */
    public static void setSuppressOffhandForAttack(AnimationClip clip, boolean enable) {
        if (enable && clip != null) {
            suppressOffhandForAttack = true;
            suppressOffhandClip = clip;
        } else {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
        }
    }

    /**
     * Clears itself lazily: once POSE_HANDLER stops or switches to another clip instance, the
     * first read resets both fields and returns false.
     */
    public static boolean shouldSuppressOffhandForAttack() {
        if (!suppressOffhandForAttack) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || clip != suppressOffhandClip) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        return true;
    }

    /**
     * True only when a switch or show effect set forceShow for that arm in the last
     * updateItemOverrides.
     */
    public static boolean isItemForceShown(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return false;
        }
        ItemOverrideState state = ITEM_OVERRIDES.get(arm);
        return state != null && state.forceShow;
    }

    private static void clearItemOverrides() {
        ITEM_OVERRIDES.clear();
    }

    /**
     * Plays every sound name the clip lists between the two times, in the order of the returned
     * map.
     */
    private static void playSoundsBetween(AnimationClip clip, float start, float end, net.minecraft.class_310 mc) {
        if (clip == null || mc == null) {
            return;
        }
        for (Map.Entry<Float, java.util.Set<String>> entry : clip.getSoundEffectsBetween(start, end).entrySet()) {
            for (String name : entry.getValue()) {
                playAnimationSound(name, mc);
            }
        }
    }

    private static void playSoundsAtTime(AnimationClip clip, float time, net.minecraft.class_310 mc) {
        if (clip == null || mc == null) {
            return;
        }
        for (String name : clip.getSoundEffectsAt(time)) {
            playAnimationSound(name, mc);
        }
    }

    /**
     * Plays a sound under the fixed "punchy" animationssounds path when its .ogg file exists. It
     * is not added to ACTIVE_ANIMATION_SOUNDS, so the reset and stop methods here never stop it.
     */
    public static void playModelPartAnimationSound(String name, net.minecraft.class_310 mc) {
        if (name == null || name.isBlank() || mc == null) {
            return;
        }
        String clean = name.trim();
        class_2960 fileId = class_2960.method_60655("punchy", "sounds/animationssounds/" + clean + ".ogg");
        try {
            // A missing file or any lookup failure skips the sound quietly.
            if (mc.method_1478().method_14486(fileId).isEmpty()) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        class_2960 soundId = class_2960.method_60655("punchy", "animationssounds/" + clean);
        mc.method_1483().method_4873(net.minecraft.class_1109.method_4758(net.minecraft.class_3414.method_47908(soundId), 1.0f));
    }

    /**
     * Resolves a sound name in three steps and plays only the first whose .ogg file exists: the
     * name as a full id, then the "punchy" animationssounds folder, then a third fixed namespace.
     * A failure in one step falls through to the next.
     */
    private static void playAnimationSound(String name, net.minecraft.class_310 mc) {
        if (name == null || name.isBlank() || mc == null) {
            return;
        }
        String clean = name.trim();
        if (clean.isEmpty()) {
            return;
        }

        // The full-id step runs only when method_12829 yields an id. Its file is looked up under
        // "sounds/" in that id's namespace.
        class_2960 explicitId = class_2960.method_12829(clean);
        if (explicitId != null) {
            class_2960 fileId = class_2960.method_60655(explicitId.method_12836(), "sounds/" + explicitId.method_12832() + ".ogg");
            try {
                if (mc.method_1478().method_14486(fileId).isPresent()) {
                    net.minecraft.class_3414 event = net.minecraft.class_3414.method_47908(explicitId);
                    playTrackedSound(event, mc);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        class_2960 punchyLegacy = class_2960.method_60655("punchy", "animationssounds/" + clean);
        class_2960 punchyLegacyFile = class_2960.method_60655("punchy", "sounds/animationssounds/" + clean + ".ogg");
        try {
            if (mc.method_1478().method_14486(punchyLegacyFile).isPresent()) {
                net.minecraft.class_3414 event = net.minecraft.class_3414.method_47908(punchyLegacy);
                playTrackedSound(event, mc);
                return;
            }
        } catch (Exception ignored) {
        }

        class_2960 ahpId = class_2960.method_60655("adorablehamsterpets", clean);
        class_2960 ahpFile = class_2960.method_60655("adorablehamsterpets", "sounds/" + clean + ".ogg");
        try {
            if (mc.method_1478().method_14486(ahpFile).isPresent()) {
                net.minecraft.class_3414 event = net.minecraft.class_3414.method_47908(ahpId);
                playTrackedSound(event, mc);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers the sound before playing it so stopActiveAnimationSounds can later stop it.
     */
    private static void playTrackedSound(net.minecraft.class_3414 event, net.minecraft.class_310 mc) {
        net.minecraft.class_1109 sound = net.minecraft.class_1109.method_4758(event, 1.0f);
        ACTIVE_ANIMATION_SOUNDS.add(sound);
        mc.method_1483().method_4873(sound);
    }

    private static void resetSoundEffects(net.minecraft.class_310 mc) {
        resetSoundEffects(mc, true);
    }

    /**
     * With stopSounds false, the sounds keep playing but are forgotten, so no later reset will
     * stop them.
     */
    private static void resetSoundEffects(net.minecraft.class_310 mc, boolean stopSounds) {
        if (stopSounds) {
            stopActiveAnimationSounds(mc);
        } else {
            ACTIVE_ANIMATION_SOUNDS.clear();
        }
        lastSoundClip = null;
        lastSoundTime = 0f;
    }

    private static void stopActiveAnimationSounds(net.minecraft.class_310 mc) {
        if (mc != null) {
            for (net.minecraft.class_1109 sound : ACTIVE_ANIMATION_SOUNDS) {
                mc.method_1483().method_4870(sound);
            }
        }
        // The list is cleared even when there is no client, so stale sound instances are never
        // kept.
        ACTIVE_ANIMATION_SOUNDS.clear();
    }

    /**
     * Enables the override for the arm, creating its state on first use. A null stack is stored as
     * field_8037, which still counts as active and blanks the arm in resolveRenderStack.
     */
    public static void setEquipOverride(net.minecraft.class_1306 arm, net.minecraft.class_1799 stack) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.computeIfAbsent(arm, key -> new EquipOverrideState());
        state.active = true;
        state.stack = stack == null ? net.minecraft.class_1799.field_8037 : stack;
    }

    /**
     * Only switches the state off. The entry stays in the map for reuse.
     */
    public static void clearEquipOverride(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        if (state == null) {
            return;
        }
        state.active = false;
        state.stack = net.minecraft.class_1799.field_8037;
    }

    public static void clearAllEquipOverrides() {
        for (net.minecraft.class_1306 arm : net.minecraft.class_1306.values()) {
            clearEquipOverride(arm);
        }
    }

    /**
     * Active can be true with a field_8037 stack. hasRenderableEquipOverride additionally requires
     * a stack for which method_7960() is false.
     */
    public static boolean isEquipOverrideActive(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active;
    }

    public static boolean hasRenderableEquipOverride(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active && state.stack != null && !state.stack.method_7960();
    }

    /**
     * True only for a switch or show effect that set a real stack and no hide effect on that arm.
     */
    public static boolean hasRenderableAnimationItemOverride(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return false;
        }
        ItemOverrideState state = ITEM_OVERRIDES.get(arm);
        return state != null && !state.hidden && state.stack != null && !state.stack.method_7960();
    }

    /**
     * Returns field_8037 whenever there is no active state.
     */
    public static net.minecraft.class_1799 getEquipOverrideStack(net.minecraft.class_1306 arm) {
        if (arm == null) {
            return net.minecraft.class_1799.field_8037;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        if (state == null || !state.active || state.stack == null) {
            return net.minecraft.class_1799.field_8037;
        }
        return state.stack;
    }

    /**
     * Applies one effect set in two passes. Switch effects go first; hide, show and hide_item
     * follow, so within one set they win over a switch whatever the set's iteration order.
     */
    private static void applyItemEffectsOrdered(Iterable<String> effects, ItemOverrideState left, ItemOverrideState right) {
        if (effects == null) {
            return;
        }
        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(java.util.Locale.ROOT).trim();
            if (normalized.startsWith(LEFT_SWITCH_PREFIX) || normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
        }
        // Inside this second pass, a hide and a show for the same arm apply in the set's iteration
        // order.
        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(java.util.Locale.ROOT).trim();
            if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX) || normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (normalized.equals(SHOW_LEFT_SWITCH)
                    || normalized.equals(SHOW_RIGHT_SWITCH)
                    || normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)
                    || normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (HIDE_ITEM_EFFECT.equals(normalized)) {
                applyHideItemEffect(left, right);
            }
        }
    }

    /**
     * Sets the stack and the hidden and forceShow flags of one arm from one normalized effect. A
     * switch or show sets forceShow, and a hide clears it and marks the arm hidden.
     */
    private static void applyItemEffect(String effect, ItemOverrideState left, ItemOverrideState right) {
        if (effect == null || effect.isBlank()) {
            return;
        }
        String normalized = effect.toLowerCase(java.util.Locale.ROOT).trim();
        if (normalized.startsWith(LEFT_SWITCH_PREFIX)) {
            left.stack = resolveItemStack(normalized.substring(LEFT_SWITCH_PREFIX.length()));
            left.hidden = false;
            left.forceShow = true;
        } else if (normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
            right.stack = resolveItemStack(normalized.substring(RIGHT_SWITCH_PREFIX.length()));
            right.hidden = false;
            right.forceShow = true;
        } else if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX)) {
            left.stack = net.minecraft.class_1799.field_8037;
            left.hidden = true;
            left.forceShow = false;
        } else if (normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
            right.stack = net.minecraft.class_1799.field_8037;
            right.hidden = true;
            right.forceShow = false;
        } else if (normalized.equals(SHOW_LEFT_SWITCH)) {
            left.stack = net.minecraft.class_1799.field_8037;
            left.hidden = false;
            left.forceShow = true;
        } else if (normalized.equals(SHOW_RIGHT_SWITCH)) {
            right.stack = net.minecraft.class_1799.field_8037;
            right.hidden = false;
            right.forceShow = true;
        } else if (normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)) {
            // "*" or an empty suffix force-shows the arm with field_8037 as the override stack, so
            // resolveRenderStack skips the stack override and returns the base item.
            String suffix = normalized.substring(SHOW_LEFT_SWITCH_PREFIX.length()).trim();
            if (suffix.isBlank() || "*".equals(suffix)) {
                left.stack = net.minecraft.class_1799.field_8037;
            } else {
                left.stack = resolveItemStack(suffix);
            }
            left.hidden = false;
            left.forceShow = true;
        } else if (normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_RIGHT_SWITCH_PREFIX.length()).trim();
            if (suffix.isBlank() || "*".equals(suffix)) {
                right.stack = net.minecraft.class_1799.field_8037;
            } else {
                right.stack = resolveItemStack(suffix);
            }
            right.hidden = false;
            right.forceShow = true;
        }
    }

    /**
     * Acts on the state opposite the source arm: a field_6183 source hides the left state. Without
     * a source arm it does nothing.
     */
    private static void applyHideItemEffect(ItemOverrideState left, ItemOverrideState right) {
        if (activeSourceArm == null) {
            return;
        }
        if (activeSourceArm == net.minecraft.class_1306.field_6183) {
            left.stack = net.minecraft.class_1799.field_8037;
            left.hidden = true;
        } else {
            right.stack = net.minecraft.class_1799.field_8037;
            right.hidden = true;
        }
    }

    /**
     * Null, blank or unparsable ids and unknown items all give field_8037, so an effect never
     * throws on a bad id.
     */
    private static net.minecraft.class_1799 resolveItemStack(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return net.minecraft.class_1799.field_8037;
        }
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(itemId.trim());
        if (id == null) {
            return net.minecraft.class_1799.field_8037;
        }
        // The registry lookup falls back to class_1802.field_8162, and that item is then rejected
        // like a missing one.
        net.minecraft.class_1792 item = net.minecraft.class_7923.field_41178.method_17966(id).orElse(net.minecraft.class_1802.field_8162);
        if (item == net.minecraft.class_1802.field_8162) {
            return net.minecraft.class_1799.field_8037;
        }
        return new net.minecraft.class_1799(item);
    }

    /**
     * Per-arm result of the clip's item effects. hidden forces field_8037, and forceShow bypasses
     * offhand suppression and dual-handed hiding.
     */
    private static final class ItemOverrideState {
        net.minecraft.class_1799 stack = net.minecraft.class_1799.field_8037;
        boolean hidden;
        boolean forceShow;
    }

    /**
     * An equip override that resolveRenderStack returns whenever active is set, ranking below clip
     * item overrides.
     */
    private static final class EquipOverrideState {
        net.minecraft.class_1799 stack = net.minecraft.class_1799.field_8037;
        boolean active;
    }

    /**
     * Playback scale per clip family, matched by name except for the swim clip. Bow, shield,
     * crossbow, trident, mace, swim, dry_out and hand in/out clips scale by 1/ANIMATION_SPEED: 5.5
     * gives about 0.18. Interact gives 5.4/5.5, about 0.98. Everything else stays at 1.
     */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        if (clip == null) {
            return 1.0f;
        }
        if (isClipNamed(clip, "use_bow")
                || isClipNamed(clip, "use_shield")
                || isClipNamed(clip, "use_crossbow")
                || isClipNamed(clip, "use_crossbow_shot")) {
            // The 0.01 floor avoids dividing by zero when ANIMATION_SPEED is assigned directly and
            // not through setAnimationSpeed.
            return (1.0f / Math.max(0.01f, ANIMATION_SPEED));
        }
        if (isClipNamed(clip, "use_trident")
                || isClipNamed(clip, "use_trident_throw")
                || isClipNamed(clip, "use_trident_throw_loyalty")
                || isClipNamed(clip, "use_trident_throw_riptide")
                || isClipNamed(clip, "attack_mace")) {
            return (1.0f / Math.max(0.01f, ANIMATION_SPEED));
        }
        if (isClipNamed(clip, "use_eat") || isClipNamed(clip, "use_drink")) {
            return 1.0f;
        }
        // Matched by identity, so only the exact SWIMING_CLIP instance qualifies, and a copy with
        // the same name does not.
        if (clip == SWIMING_CLIP) {
            return (1.0f / Math.max(0.01f, ANIMATION_SPEED));
        }
        if (isClipNamed(clip, "falling_in_water")) {
            return 1.0f;
        }
        if (isClipNamed(clip, "dry_out")) {
            return (1.0f / Math.max(0.01f, ANIMATION_SPEED));
        }
        if (isClipNamed(clip, "hand_in") || isClipNamed(clip, "hand_out")) {
            return (1.0f / Math.max(0.01f, ANIMATION_SPEED));
        }
        if (isClipNamed(clip, "interact")) {
            return 5.4f / Math.max(0.01f, ANIMATION_SPEED);
        }
        return 1.0f;
    }

    /**
     * Returns the player's main arm, or field_6183 when there is no player.
     */
    public static net.minecraft.class_1306 getMiningArm() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 == null ? net.minecraft.class_1306.field_6183 : mc.field_1724.method_6068();
    }

    /**
     * Falls back to field_6183 without a player. Hand field_5810 gives the arm opposite the main
     * arm.
     */
    public static net.minecraft.class_1306 getUseArm(net.minecraft.class_310 mc, net.minecraft.class_1268 hand) {
        if (mc == null || mc.field_1724 == null) {
            return net.minecraft.class_1306.field_6183;
        }
        return hand == net.minecraft.class_1268.field_5810
                ? opposite(mc.field_1724.method_6068())
                : mc.field_1724.method_6068();
    }

    /**
     * Inverse of getUseArm. Example: with main arm field_6182, arm field_6183 maps to field_5810.
     * Missing input gives field_5808.
     */
    public static net.minecraft.class_1268 getHandForArm(net.minecraft.class_310 mc, net.minecraft.class_1306 arm) {
        if (mc == null || mc.field_1724 == null || arm == null) {
            return net.minecraft.class_1268.field_5808;
        }
        boolean mainRight = mc.field_1724.method_6068() == net.minecraft.class_1306.field_6183;
        if (arm == net.minecraft.class_1306.field_6183) {
            return mainRight ? net.minecraft.class_1268.field_5808 : net.minecraft.class_1268.field_5810;
        }
        return mainRight ? net.minecraft.class_1268.field_5810 : net.minecraft.class_1268.field_5808;
    }

    /**
     * Combines the pose clip, the secondary pose clip and the swim clip. The strongest reduction
     * wins.
     */
    public static float resolveMovementForceMultiplier() {
        float pose = resolveMovementForceMultiplierForClip(
                POSE_HANDLER.getCurrentClip(),
                POSE_HANDLER.isPlaying(),
                POSE_HANDLER.getCurrentTime()
        );
        float secondary = resolveMovementForceMultiplierForClip(
                POSE_HANDLER.getSecondaryClip(),
                POSE_HANDLER.isSecondaryCompatIdle(),
                POSE_HANDLER.getSecondaryTime()
        );
        float swim = resolveMovementForceMultiplierForClip(
                SWIM_HANDLER.getCurrentClip(),
                SWIM_HANDLER.isPlaying(),
                SWIM_HANDLER.getCurrentTime()
        );
        // Example: pose at 0.7 (reduce 30), secondary at 1 and swim at 0.5 (reduce 50) give 0.5,
        // clamped to 0..1.
        return Math.max(0.0f, Math.min(1.0f, Math.min(pose, Math.min(secondary, swim))));
    }

    /**
     * Picks the last reduce marker at or before the time in ascending key order and uses it if the
     * clip reports it still active. Otherwise the first clip-level reduce effect applies, and with
     * neither the result is 1.
     */
    private static float resolveMovementForceMultiplierForClip(
            AnimationClip clip,
            boolean active,
            float time
    ) {
        if (clip == null || !active) {
            return 1.0f;
        }
        String latest = null;
        Float latestTime = null;
        // headMap with true includes an entry exactly at the current time.
        for (Map.Entry<Float, java.util.Set<String>> entry : clip.getTimelineEffects().headMap(time, true).entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (String effect : entry.getValue()) {
                String normalized = normalizeEffect(effect);
                if (normalized == null || !normalized.startsWith(REDUCE_MOVEMENT_FORCE_PREFIX)) {
                    continue;
                }
                latest = normalized;
                latestTime = entry.getKey();
            }
        }
        // A timeline marker that is no longer active falls through to the clip-level effects
        // below.
        if (latest != null && latestTime != null && clip.isEffectActive(latest, time)) {
            return parseReduceMovementMultiplier(latest);
        }
        for (String effect : clip.getEffects()) {
            String normalized = normalizeEffect(effect);
            if (normalized == null || !normalized.startsWith(REDUCE_MOVEMENT_FORCE_PREFIX)) {
                continue;
            }
            return parseReduceMovementMultiplier(normalized);
        }
        return 1.0f;
    }

    private static String normalizeEffect(String effect) {
        if (effect == null || effect.isBlank()) {
            return null;
        }
        return effect.toLowerCase(java.util.Locale.ROOT).trim();
    }

    /**
     * Reads the percentage after the prefix. Missing, non-numeric or out-of-range values (below 1
     * or above 100) give 1, meaning no reduction.
     */
    private static float parseReduceMovementMultiplier(String normalizedEffect) {
        if (normalizedEffect == null || !normalizedEffect.startsWith(REDUCE_MOVEMENT_FORCE_PREFIX)) {
            return 1.0f;
        }
        String value = normalizedEffect.substring(REDUCE_MOVEMENT_FORCE_PREFIX.length()).trim();
        if (value.isEmpty()) {
            return 1.0f;
        }
        int percent;
        try {
            percent = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 1.0f;
        }
        if (percent < 1 || percent > 100) {
            return 1.0f;
        }
        // Example: 30 gives 1 - 0.30 = 0.7, and 100 gives 0, which stops movement force
        // completely.
        return 1.0f - (percent / 100.0f);
    }

    /**
     * Any value other than field_6182, including null, returns field_6182.
     */
    private static net.minecraft.class_1306 opposite(net.minecraft.class_1306 arm) {
        return arm == net.minecraft.class_1306.field_6182 ? net.minecraft.class_1306.field_6183 : net.minecraft.class_1306.field_6182;
    }
}
