/*
 * Selects configured custom and combat animation entries for a held stack and turns them into
 * clips to play. Lookups read the stack's entry lists through ToolTuning and keep entries whose
 * normalized type matches. They then filter by item or block lists, block-state selectors and
 * world triggers such as water contact, weather, time of day, nearby blocks and biome, and sort
 * the survivors by specificity. Name resolvers pick which clip name an entry supplies for each
 * phase, and resolveNamedOrTypeFallback turns that name into a clip or falls back to a per-type
 * clip. playConfiguredClip hands the clip to the shared PunchyAnimationManager.POSE_HANDLER,
 * choosing between a rebased start and a normal blended play; the class itself holds only
 * constants.
 */
package punchy.client.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.config.PunchyTuningConfig.BetterCombatEntry;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;

final class CustomAnimationResolver {
    /**
     * Clip effect names; a clip carrying either one makes shouldBlendFromCurrentOrigin return
     * true.
     */
    private static final String EFFECT_BLEND_FROM_CURRENT_ORIGIN = "blend_from_current_origin";
    private static final String EFFECT_REBASE_BLEND_IN = "rebase_blend_in";
    /**
     * Return speed set on the pose handler just before a rebased play, and only when
     * shouldAutoBlendFromWalkOnWater holds.
     */
    static final float WALK_ON_WATER_ACTION_REBASE_SPEED = 0.95f;

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private CustomAnimationResolver() {
    }

    /**
     * Returns the most specific match, because findEntries sorts by descending specificity score;
     * null when nothing matches. Default entries are included.
     */
    static CustomAnimationEntry findEntry(class_1799 stack, String type) {
        List<CustomAnimationEntry> entries = findEntries(stack, type);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Same as above, but with includeDefaults false the entries come from
     * getCustomAnimationWithoutDefaults instead.
     */
    static CustomAnimationEntry findEntry(class_1799 stack, String type, boolean includeDefaults) {
        List<CustomAnimationEntry> entries = findEntries(stack, type, includeDefaults);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Returns the first entry, in config order, whose type normalizes to interaction and whose
     * world triggers, block list and block-state selector all match state. Unlike findEntries,
     * entry.items is read as a list of block ids rather than item ids, and results are not sorted
     * by specificity.
     */
    static CustomAnimationEntry findInteractionEntry(class_1799 heldStack, class_2680 state) {
        if (heldStack == null) {
            return null;
        }
        List<CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(heldStack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String wanted = normalizeType("interaction");
        for (CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!wanted.equals(normalizeType(entry.type))) {
                continue;
            }
            if (!matchesWorldTriggers(entry)) {
                continue;
            }
            // A null state can still match an entry that lists no blocks and has no block-state
            // keys.
            if (!matchesInteractionBlocks(entry.items, state, entry.blockState)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    /**
     * Finds the interaction entry to use for a chest-like block: the entry's selector must require
     * open=false, and the open key is dropped before matching. The current value of open therefore
     * never decides the match; only the entry's other keys and its block list do.
     */
    static CustomAnimationEntry findInteractionCloseEntry(class_1799 heldStack, class_2680 state) {
        if (heldStack == null || state == null || !isChestBlock(state)) {
            return null;
        }
        List<CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(heldStack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (CustomAnimationEntry entry : entries) {
            if (!isInteractionEntry(entry) || !hasClosedChestState(entry.blockState) || !matchesWorldTriggers(entry)) {
                continue;
            }
            // Copied first, so removing open leaves the configured selector intact for later
            // lookups.
            JsonObject closeSelector = entry.blockState.deepCopy();
            closeSelector.remove("open");
            if (matchesInteractionBlocks(entry.items, state, closeSelector)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * True only when the selector has an open key whose primitive value reads false, ignoring case
     * and surrounding spaces; a JSON false and the string "False" both qualify.
     */
    private static boolean hasClosedChestState(JsonObject required) {
        if (required == null || !required.has("open")) {
            return false;
        }
        JsonElement open = required.get("open");
        return open != null
            && open.isJsonPrimitive()
            && "false".equalsIgnoreCase(open.getAsString().trim());
    }

    /**
     * Matches on the id path only, whatever the namespace: chest or any path ending in _chest,
     * such as trapped_chest, qualifies, while chest_boat does not.
     */
    private static boolean isChestBlock(class_2680 state) {
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null) {
            return false;
        }

        String path = id.method_12832();
        return "chest".equals(path) || path.endsWith("_chest");
    }

    static List<CustomAnimationEntry> findEntries(class_1799 stack, String type) {
        return findEntries(stack, type, true);
    }

    /**
     * Returns every entry whose type matches after normalization, whose non-empty item list
     * includes the stack, and whose world triggers currently hold, sorted most specific first. A
     * null stack, a blank type or no configured entries gives an immutable empty list; otherwise
     * the result is a new list.
     */
    static List<CustomAnimationEntry> findEntries(class_1799 stack, String type, boolean includeDefaults) {
        if (stack == null || type == null || type.isBlank()) {
            return List.of();
        }

        List<CustomAnimationEntry> entries = includeDefaults
            ? ToolTuning.getCustomAnimation(stack)
            : ToolTuning.getCustomAnimationWithoutDefaults(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        String wanted = normalizeType(type);
        List<CustomAnimationEntry> matches = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!wanted.equals(normalizeType(entry.type))) {
                continue;
            }
            // An absent or empty item list means the entry applies to any stack; a non-empty list
            // must name the stack's item id or one of its tags.
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (!matchesWorldTriggers(entry)) {
                continue;
            }
            matches.add(entry);
        }
        // Sorts in descending score order; List.sort is stable, so equally scored entries keep
        // their config order. An entry listing items (score 100 or more) therefore beats one with
        // only in_water set (score 1).
        if (matches.size() > 1) {
            matches.sort((a, b) -> Integer.compare(entrySpecificityScore(b), entrySpecificityScore(a)));
        }
        return matches;
    }

    /**
     * First match in config order; combat entries are neither sorted nor filtered by world
     * triggers.
     */
    static BetterCombatEntry findBetterCombatEntry(class_1799 stack, String type) {
        List<BetterCombatEntry> matches = findBetterCombatEntries(stack, type);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Only the type is checked here; no item list or world trigger applies to combat entries.
     */
    static List<BetterCombatEntry> findBetterCombatEntries(class_1799 stack, String type) {
        if (stack == null || type == null || type.isBlank()) {
            return List.of();
        }

        List<BetterCombatEntry> entries = ToolTuning.getBetterCombat(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        String wanted = normalizeType(type);
        List<BetterCombatEntry> matches = new ArrayList<>();
        for (BetterCombatEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (wanted.equals(normalizeType(entry.type))) {
                matches.add(entry);
            }
        }
        return matches;
    }

    /**
     * Collects attack_1 through attack_6 in order, trimmed, skipping null and blank slots, so a
     * gap does not stop later attacks from being added. For example, attack_1 and attack_3 set
     * yields a two-element list.
     */
    static List<String> resolveBetterCombatComboNames(BetterCombatEntry entry) {
        List<String> names = new ArrayList<>(6);
        if (entry == null) {
            return names;
        }
        addIfPresent(names, entry.attack_1);
        addIfPresent(names, entry.attack_2);
        addIfPresent(names, entry.attack_3);
        addIfPresent(names, entry.attack_4);
        addIfPresent(names, entry.attack_5);
        addIfPresent(names, entry.attack_6);
        return names;
    }

    /**
     * Combo variants come from var_1 to var_3 in order. name is used only when no variant is set,
     * so an entry with just a name yields a one-element combo; a null entry gives an empty list.
     */
    static List<String> resolveComboNames(CustomAnimationEntry entry) {
        List<String> names = new ArrayList<>(3);
        if (entry == null) {
            return names;
        }
        addIfPresent(names, entry.var_1);
        addIfPresent(names, entry.var_2);
        addIfPresent(names, entry.var_3);
        if (names.isEmpty()) {
            addIfPresent(names, entry.name);
        }
        return names;
    }

    /**
     * Priority is animation, then name, then var_1, each trimmed; null when all are absent or
     * blank.
     */
    static String resolveSingleName(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.var_1 != null && !entry.var_1.isBlank()) {
            return entry.var_1.trim();
        }
        return null;
    }

    /**
     * Resolves in the same order as resolveSingleName: animation first, then name, then var_1.
     */
    static String resolveInteractionName(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Start phase: start wins; otherwise the single-name chain applies.
     */
    static String resolveStartName(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.start != null && !entry.start.isBlank()) {
            return entry.start.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Loop phase: looping, then keep_looping, then the single-name chain.
     */
    static String resolveLoopingName(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.looping != null && !entry.looping.isBlank()) {
            return entry.looping.trim();
        }
        if (entry.keep_looping != null && !entry.keep_looping.isBlank()) {
            return entry.keep_looping.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * End phase: end wins; otherwise the single-name chain applies.
     */
    static String resolveEndName(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.end != null && !entry.end.isBlank()) {
            return entry.end.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * A plain case-insensitive compare of the trimmed type. Unlike normalizeType it keeps
     * underscores, hyphens and spaces, so inter_action does not count here.
     */
    static boolean isInteractionEntry(CustomAnimationEntry entry) {
        return entry != null && entry.type != null && "interaction".equalsIgnoreCase(entry.type.trim());
    }

    /**
     * No fallback chain: a missing or blank critical_hit yields null.
     */
    static String resolveCriticalName(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.critical_hit != null && !entry.critical_hit.isBlank()) {
            return entry.critical_hit.trim();
        }
        return null;
    }

    /**
     * A null entry resets the loop speed parameters on the shared handler rather than leaving the
     * previous entry's values in place.
     */
    static void applyLoopSpeed(CustomAnimationEntry entry) {
        if (entry == null) {
            PunchyAnimationManager.POSE_HANDLER.resetLoopSpeedParams();
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
    }

    /**
     * These flags are boxed: null and false both mean off.
     */
    static boolean shouldStopImmediately(CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    static boolean shouldSkipBlendIn(CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    static boolean shouldSkipBlendOut(CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    static boolean shouldSkipHandEquip(CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    /**
     * True when the handler is idle, with nothing playing and no blend-out running;
     * playConfiguredClip then drops the blend-in.
     */
    static boolean shouldSkipBlendInOnIdlePose() {
        return !PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive();
    }

    /**
     * True when the entry sets blend_from_current_origin, or when a non-null clip carries either
     * effect name or the walk-on-water auto case holds. The auto case is consulted only when the
     * clip is non-null.
     */
    static boolean shouldBlendFromCurrentOrigin(CustomAnimationEntry entry, AnimationClip clip) {
        if (entry != null && Boolean.TRUE.equals(entry.blend_from_current_origin)) {
            return true;
        }
        return clip != null && (clip.hasEffectAny(EFFECT_BLEND_FROM_CURRENT_ORIGIN)
            || clip.hasEffectAny(EFFECT_REBASE_BLEND_IN)
            || shouldAutoBlendFromWalkOnWater());
    }

    /**
     * Holds when a walk_on_water_v2 item animation is active but the walk-on-water render
     * locomotion is not, and the handler still has a current clip that is playing or blending out.
     */
    static boolean shouldAutoBlendFromWalkOnWater() {
        if (PunchyClient.getWalkOnWaterStateMachine().isRenderLocomotionActive()) {
            return false;
        }
        return ItemAnimationManager.isTypeActive("walk_on_water_v2")
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
            && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
            || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
    }

    /**
     * Plays clip through the shared handler; a null clip does nothing. In the rebased path the
     * skipBlendIn flag is ignored, and the clip starts at its first non-neutral keyframe time,
     * rebased from the current pose and returning to origin.
     */
    static void playConfiguredClip(AnimationClip clip,
                                   CustomAnimationEntry entry,
                                   float speedMultiplier,
                                   boolean skipBlendIn,
                                   boolean holdOnLastFrame) {
        if (clip == null) {
            return;
        }

        if (shouldBlendFromCurrentOrigin(entry, clip)) {
            // Skips the leading stretch where every track is at rest. For example, tracks whose
            // first non-neutral keys are at 0.25 and 0.4 give a start time of 0.25.
            float startTime = resolveBlendFromCurrentOriginStartTime(clip);
            if (shouldAutoBlendFromWalkOnWater()) {
                // The return speed is overridden only in the walk-on-water auto case, and it is
                // set before the play call.
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(WALK_ON_WATER_ACTION_REBASE_SPEED);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
                clip,
                speedMultiplier,
                holdOnLastFrame,
                startTime
            );
            return;
        }

        // Forces no blend-in when the handler is idle, even if the caller asked for a blend.
        boolean effectiveSkipBlendIn = skipBlendIn || shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, effectiveSkipBlendIn, holdOnLastFrame);
    }

    /**
     * Returns a ClipLookup holding the clip, the entry that supplied it (or null once dropped),
     * the name used, and whether the per-type fallback produced the clip. A blank type yields an
     * empty lookup that carries the passed entry.
     */
    static ClipLookup resolveNamedOrTypeFallback(class_1799 heldStack,
                                                 String type,
                                                 CustomAnimationEntry entry,
                                                 class_310 client,
                                                 class_1268 hand) {
        if (type == null || type.isBlank()) {
            return new ClipLookup(null, entry, null, false);
        }
        boolean globalHandEquipType = isGlobalHandEquipType(type);

        // This is the mix-pack option preferred for this stack and type; later steps may replace
        // it with the entry's own option.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForType(heldStack, type);
        if (globalHandEquipType && (preferredOption == null || preferredOption.isBlank())) {
            preferredOption = PunchyTuningConfig.getGlobalMixPriorityOptionId();
        }

        if (globalHandEquipType) {
            String explicitName = resolveSingleName(entry);
            if (explicitName != null && !explicitName.isBlank()) {
                PunchyAnimationManager.ClipResolution explicitResolution =
                    PunchyAnimationManager.resolveNamedClipWithSource(explicitName, client, hand, preferredOption);
                if (explicitResolution != null
                    && explicitResolution.clip() != null
                    && optionMatchesPreferred(explicitResolution.optionId(), preferredOption)) {
                    return new ClipLookup(explicitResolution.clip(), entry, explicitName, false);
                }
            }

            PunchyAnimationManager.ClipResolution fallbackResolution =
                PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOption);
            if (fallbackResolution != null && fallbackResolution.clip() != null) {
                return new ClipLookup(fallbackResolution.clip(), null, fallbackResolution.clip().getName(), true);
            }
            return new ClipLookup(null, null, explicitName, false);
        }

        // An entry tagged with a compat mix option other than the preferred one is discarded, and
        // the lookup continues as if no entry matched. For example, preferred a and entry option
        // b, where b is a compat option, sets entry to null; a differing option that is not a
        // compat option keeps the entry.
        if (entry != null) {
            if (preferredOption != null && !preferredOption.isBlank()) {
                String entryOption = entry.mix_pack_option;
                if (entryOption != null && !entryOption.isBlank()) {
                    String normalizedEntryOption = entryOption.trim().toLowerCase(java.util.Locale.ROOT);
                    String normalizedPreferred = preferredOption.trim().toLowerCase(java.util.Locale.ROOT);
                    if (!normalizedPreferred.equals(normalizedEntryOption)
                        && PunchyTuningConfig.isMixCompatOption(normalizedEntryOption)) {
                        entry = null;
                    }
                }
            }
        }
        // When the entry survives and names an option, that option, lowercased, overrides the
        // preferred one.
        if (entry != null) {
            String entryOption = entry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                preferredOption = entryOption.trim().toLowerCase(java.util.Locale.ROOT);
            }
        }
        // If there is still no option, the config supplies one based on the stack and the possibly
        // null entry.
        if (preferredOption == null || preferredOption.isBlank()) {
            preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(heldStack, entry);
        }

        // A null entry gives a null name, which skips the named lookup and goes straight to the
        // type fallback.
        String resolvedName = resolveSingleName(entry);
        AnimationClip clip = null;
        if (resolvedName != null && !resolvedName.isBlank()) {
            clip = PunchyAnimationManager.resolveNamedClip(resolvedName, client, hand, preferredOption);
        }
        if (clip != null) {
            return new ClipLookup(clip, entry, resolvedName, false);
        }

        // The fallback keeps the entry in the lookup but records the fallback clip's own name and
        // sets usedTypeFallback.
        PunchyAnimationManager.ClipResolution resolution =
            PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOption);
        if (resolution != null && resolution.clip() != null) {
            return new ClipLookup(resolution.clip(), entry, resolution.clip().getName(), true);
        }

        // Nothing was found: clip is null, but the name that was tried is kept for the caller.
        return new ClipLookup(null, entry, resolvedName, false);
    }

    /**
     * Convenience overload that uses the most specific entry from findEntry, with defaults
     * included.
     */
    static ClipLookup resolveNamedOrTypeFallback(class_1799 heldStack,
                                                 String type,
                                                 class_310 client,
                                                 class_1268 hand) {
        return resolveNamedOrTypeFallback(heldStack, type, findEntry(heldStack, type), client, hand);
    }

    /**
     * Sets a zero blend-out duration through setBlendOutDurationNext when skip_blend_out is on;
     * otherwise the handler is left untouched.
     */
    static void applySkipBlendOut(CustomAnimationEntry entry) {
        if (shouldSkipBlendOut(entry)) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
    }

    /**
     * Finds the earliest time, across all tracks, of a keyframe that is past zero and not at rest;
     * each track contributes only its first such key, so keyframes are assumed to be in time
     * order. The result is clamped to the range from 0 to the clip length, and is 0 when no track
     * has such a key.
     */
    private static float resolveBlendFromCurrentOriginStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }

        float firstActiveTime = Float.POSITIVE_INFINITY;
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) {
                continue;
            }
            for (Keyframe keyframe : track.getKeyframes()) {
                if (keyframe == null) {
                    continue;
                }
                float time = keyframe.timeStamp();
                // Keys at time zero are skipped even when they move the bone, and so are keys at
                // rest.
                if (time <= 0.0f || isNeutralKeyframe(keyframe)) {
                    continue;
                }
                firstActiveTime = Math.min(firstActiveTime, time);
                // The remaining keys of this track are not checked.
                break;
            }
        }

        if (!Float.isFinite(firstActiveTime)) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(firstActiveTime, clip.getLength()));
    }

    /**
     * At rest means zero offset, zero rotation and unit scale, each within 0.0001; a null vector
     * counts as at rest.
     */
    private static boolean isNeutralKeyframe(Keyframe keyframe) {
        return isZeroVector(keyframe.position())
            && isZeroVector(keyframe.rotationEuler())
            && isIdentityScale(keyframe.scale());
    }

    /**
     * && binds tighter than ||, so this reads as: null, or all three components near zero.
     */
    private static boolean isZeroVector(org.joml.Vector3f vector) {
        return vector == null
            || Math.abs(vector.x) < 0.0001f
            && Math.abs(vector.y) < 0.0001f
            && Math.abs(vector.z) < 0.0001f;
    }

    private static boolean isIdentityScale(org.joml.Vector3f vector) {
        return vector == null
            || Math.abs(vector.x - 1.0f) < 0.0001f
            && Math.abs(vector.y - 1.0f) < 0.0001f
            && Math.abs(vector.z - 1.0f) < 0.0001f;
    }

    /**
     * Trims the value and adds it only when non-empty, so blank config strings never become names.
     */
    private static void addIfPresent(List<String> names, String value) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            names.add(trimmed);
        }
    }

    /**
     * Lowercases and strips underscores, hyphens and spaces, so Walk_On-Water and walkonwater
     * compare equal, and mining_v2 and mining both map to mining. Null becomes the empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        String normalized = type.trim().toLowerCase(java.util.Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
        if ("miningv2".equals(normalized) || "mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }

    private static boolean isGlobalHandEquipType(String type) {
        return false;
    }

    /**
     * Both options must be present; the comparison trims and ignores case.
     */
    private static boolean optionMatchesPreferred(String resolvedOption, String preferredOption) {
        if (resolvedOption == null || resolvedOption.isBlank() || preferredOption == null || preferredOption.isBlank()) {
            return false;
        }
        return resolvedOption.trim().equalsIgnoreCase(preferredOption.trim());
    }

    /**
     * With no block list, only the state selector is checked. Otherwise each listed string is
     * parsed and compared as text with the state's id, strings that fail to parse are skipped, and
     * the # tag form is not handled here, unlike matchesBlockList.
     */
    private static boolean matchesInteractionBlocks(List<String> blocks, class_2680 state, JsonObject requiredState) {
        if (blocks == null || blocks.isEmpty()) {
            return matchesBlockState(state, requiredState);
        }
        if (state == null) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null) {
            return false;
        }

        String current = id.toString();
        for (String entry : blocks) {
            if (entry == null) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return matchesBlockState(state, requiredState);
            }
        }
        return false;
    }

    /**
     * Every non-blank key must name a property of the state, ignoring case, and its primitive
     * value must equal that property's current value as text, ignoring case and outer spaces. An
     * unknown property or a non-primitive value fails the whole match; for example,
     * {"facing":"North"} matches a state whose facing value prints as north.
     */
    private static boolean matchesBlockState(class_2680 state, JsonObject required) {
        if (required == null || required.isEmpty()) {
            return true;
        }
        if (state == null) {
            return false;
        }
        for (java.util.Map.Entry<String, JsonElement> entry : required.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            class_2769<?> property = findProperty(state, key.trim());
            if (property == null) {
                return false;
            }
            JsonElement desiredElement = entry.getValue();
            if (desiredElement == null || !desiredElement.isJsonPrimitive()) {
                return false;
            }
            String desired = desiredElement.getAsString();
            if (desired == null) {
                return false;
            }
            String actual = String.valueOf(state.method_11654(property));
            if (!desired.trim().equalsIgnoreCase(actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear case-insensitive search by property name; null when the state has no property of that
     * name.
     */
    private static class_2769<?> findProperty(class_2680 state, String name) {
        for (class_2769<?> property : state.method_28501()) {
            if (property.method_11899().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * An item list outweighs any mix of world triggers: items add 100 and each of the six trigger
     * fields adds 1, so trigger-only entries score at most 6. For example, items plus weather and
     * biome scores 102.
     */
    private static int triggerSpecificityScore(CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.items != null && !entry.items.isEmpty()) {
            score += 100;
        }
        if (entry.in_water != null) {
            score += 1;
        }
        if (entry.inside_water != null) {
            score += 1;
        }
        if (entry.block_detection != null) {
            score += 1;
        }
        if (entry.weather_detection != null) {
            score += 1;
        }
        if (entry.time_detection != null) {
            score += 1;
        }
        if (entry.biome_detection != null) {
            score += 1;
        }
        return score;
    }

    /**
     * The sort key used by findEntries; it equals the trigger score.
     */
    private static int entrySpecificityScore(CustomAnimationEntry entry) {
        return triggerSpecificityScore(entry);
    }

    /**
     * An entry with no trigger fields always matches without touching the client. Otherwise every
     * trigger that is set must hold, and a missing client, player or level fails the entry.
     */
    private static boolean matchesWorldTriggers(CustomAnimationEntry entry) {
        if (entry == null) {
            return false;
        }

        if (entry.in_water == null
            && entry.inside_water == null
            && entry.block_detection == null
            && entry.weather_detection == null
            && entry.time_detection == null
            && entry.biome_detection == null) {
            return true;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return false;
        }

        class_746 player = client.field_1724;
        class_1937 level = client.field_1687;
        if (level == null) {
            return false;
        }

        if (entry.in_water != null) {
            boolean inWater = isInWaterContact(level, player);
            // Comparing the boxed flag with a primitive unboxes it, so in_water false requires the
            // player to have no water contact.
            if (entry.in_water != inWater) {
                return false;
            }
        }

        if (entry.inside_water != null) {
            boolean inside = player.method_5777(class_3486.field_15517);
            if (entry.inside_water != inside) {
                return false;
            }
        }

        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level)) {
            return false;
        }

        if (entry.time_detection != null && !matchesTime(entry.time_detection, level)) {
            return false;
        }

        // Block and biome checks center on player.method_24515(), shifted by each detection's
        // offsets.
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, level, player.method_24515())) {
            return false;
        }

        if (entry.biome_detection != null && !matchesBiome(entry.biome_detection, level, player.method_24515())) {
            return false;
        }

        return true;
    }

    /**
     * After the direct checks, samples a 3x3x3 grid of 27 points at three heights (y plus 0.05,
     * 0.6 and 1.1) with x and z offsets of -0.3, 0 and +0.3. It returns true at the first sample
     * whose fluid matches the same fluid the direct checks test.
     */
    private static boolean isInWaterContact(class_1937 level, class_1657 player) {
        if (level == null || player == null) {
            return false;
        }
        if (player.method_5799() || player.method_5777(class_3486.field_15517)) {
            return true;
        }

        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        double[] ys = {y + 0.05d, y + 0.6d, y + 1.1d};
        double[] xs = {x, x - 0.3d, x + 0.3d};
        double[] zs = {z, z - 0.3d, z + 0.3d};

        for (double sampleY : ys) {
            for (double sampleX : xs) {
                for (double sampleZ : zs) {
                    if (level.method_8316(class_2338.method_49637(sampleX, sampleY, sampleZ)).method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each flag that is set must equal the level's state, and clear means neither raining nor
     * thundering. A null detection or level passes.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, class_1937 level) {
        if (weather == null || level == null) {
            return true;
        }
        boolean raining = level.method_8419();
        boolean thundering = level.method_8546();
        if (weather.raining != null && weather.raining != raining) {
            return false;
        }
        if (weather.thundering != null && weather.thundering != thundering) {
            return false;
        }
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            if (weather.clear != clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * min and max default to -1, meaning unset, and a range of two or more values overrides both.
     * One-sided bounds are inclusive, and when min is greater than max the window wraps: min 13000
     * and max 1000 match dayTime 500 and 20000 but not 6000.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, class_1937 level) {
        if (time == null || level == null) {
            return true;
        }
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        // Reduced modulo 24000, so the bounds compare against the position within that period.
        int dayTime = (int) (level.method_8532() % 24000L);
        if (min < 0) {
            return dayTime <= max;
        }
        if (max < 0) {
            return dayTime >= min;
        }
        if (min <= max) {
            return dayTime >= min && dayTime <= max;
        }
        return dayTime >= min || dayTime <= max;
    }

    /**
     * blocks takes precedence over block, and with neither set the check passes. Radius 0 tests
     * only the offset center; otherwise any block in the cube of side 2r+1 around it matches, so
     * radius 2 scans 125 positions. A negative radius is treated as 0.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, class_1937 level, class_2338 origin) {
        if (block == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = block.blocks;
        if ((targets == null || targets.isEmpty()) && block.block != null) {
            targets = List.of(block.block);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }

        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
        class_2338 center = origin.method_10069(offX, offY, offZ);
        if (radius == 0) {
            return matchesBlockList(level.method_8320(center), targets);
        }

        // A single cursor object is reset for each cell through method_10103 instead of creating a
        // position per cell.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.method_10103(center.method_10263() + dx, center.method_10264() + dy, center.method_10260() + dz);
                    if (matchesBlockList(level.method_8320(cursor), targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same shape as matchesBlock: the biomes list takes precedence over biome, an optional offset
     * applies, and a cube is scanned when the radius is positive.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, class_1937 level, class_2338 origin) {
        if (biome == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = biome.biomes;
        if ((targets == null || targets.isEmpty()) && biome.biome != null) {
            targets = List.of(biome.biome);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }

        int radius = biome.radius != null ? Math.max(0, biome.radius) : 0;
        int offX = biome.offsetX != null ? biome.offsetX : 0;
        int offY = biome.offsetY != null ? biome.offsetY : 0;
        int offZ = biome.offsetZ != null ? biome.offsetZ : 0;
        class_2338 center = origin.method_10069(offX, offY, offZ);
        if (radius == 0) {
            return matchesBiomeList(level, center, targets);
        }

        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.method_10103(center.method_10263() + dx, center.method_10264() + dy, center.method_10260() + dz);
                    if (matchesBiomeList(level, cursor, targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entries starting with # are tag ids tested against the holder at pos; other entries are
     * parsed ids checked with method_40225. Entries that fail to parse are skipped, and the first
     * hit wins.
     */
    private static boolean matchesBiomeList(class_1937 level, class_2338 pos, List<String> targets) {
        if (level == null || pos == null || targets == null || targets.isEmpty()) {
            return false;
        }
        class_6880<class_1959> holder = level.method_23753(pos);
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, tagId);
                    if (holder.method_40220(tag)) {
                        return true;
                    }
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null) {
                class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, parsed);
                if (holder.method_40225(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same # tag versus id rules as matchesBiomeList; a state whose id lookup returns null can
     * still match by tag.
     */
    private static boolean matchesBlockList(class_2680 state, List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        String current = id == null ? null : id.toString();
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, tagId);
                    if (state.method_26164(tag)) {
                        return true;
                    }
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null && current != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails for a null stack or one for which method_7960 is true, so in findEntries such a stack
     * never matches an entry that lists items.
     */
    private static boolean matchesItemList(class_1799 stack, List<String> items) {
        if (stack == null || stack.method_7960() || items == null || items.isEmpty()) {
            return false;
        }
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return false;
        }
        String current = itemId.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, tagId);
                    if (stack.method_31573(tag)) {
                        return true;
                    }
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * usedTypeFallback is true only when the clip came from resolveTypeFallbackClipWithSource
     * rather than from an explicit name.
     */
    record ClipLookup(AnimationClip clip, CustomAnimationEntry entry, String resolvedName, boolean usedTypeFallback) {
    }
}
