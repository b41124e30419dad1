/*
 * Reads animation JSON resources into AnimationClip objects, each holding per-bone keyframe
 * tracks, loop flags and effect and sound events. Discovery scans two resource paths, gives every
 * copy of each file a priority from the client's selected pack order, and sorts the copies highest
 * first. The variant loader then groups clips by name under option IDs, with a leading
 * "punchy_default" entry that holds the highest-priority copy. loadAll reduces those variants to
 * one clip per name, and load reads one named clip from one resource. Most lookup and parse
 * failures yield null, an empty map or a partial map rather than an exception.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Loads animation information directly from animation.json files embedded in
 * resource packs.
 */
public class PunchyAnimationLoader {
  /**
   * Option ID that leads every variant map built by loadAllWithPackVariants. optionIdFromPackId
   * also returns it for a null, blank, "vanilla" or "mod_resources" pack id.
   */
  public static final String DEFAULT_PACK_OPTION_ID = "punchy_default";

  /**
   * Option ID given to any file under the "punchy" namespace's "animations/" path, whichever pack
   * supplies the file.
   */
  private static final String BUILTIN_PACK_OPTION_ID = "pack:punchy:punchy";
  private static final List<class_2960> INTERNAL_ANIMATION_IDS = List.of(
      class_2960.method_60655("punchy", "animations/player_3_p.animation.json"),
      class_2960.method_60655("minecraft", "punchy/animations/player.animation.json"));

  /**
   * Load a specific animation from a resource pack's animation file.
   *
   * @param manager             The resource manager
   * @param id                  The animation file ID
   * @param animationNameInJson The name of the animation as it appears in the
   *                            JSON (e.g., "animation.player.walk")
   * @return The loaded animation clip. Returns {@code null} if no valid resource
   *         or sub-animation is found.
   */
  public static AnimationClip load(class_3300 manager, class_2960 id, String animationNameInJson) {
    // A blank name is rejected here, so readClipsFromResource is never reached for an unusable
    // key.
    if (manager == null || id == null || animationNameInJson == null || animationNameInJson.isBlank()) {
      return null;
    }

    try {
      // A missing resource or failed lookup throws and lands in the catch below. A parse failure
      // does not throw out of readClipsFromResource; it only makes the map empty or partial.
      class_3298 resource = manager.getResourceOrThrow(id);
      Map<String, AnimationClip> clips = readClipsFromResource(resource);
      // Only the requested name is trimmed, not the JSON keys, so a key written with surrounding
      // spaces in the file cannot be found by this lookup.
      return clips.get(animationNameInJson.trim());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Scan all resource packs for animation files and parse their definitions.
   *
   * @param manager The resource manager
   * @return Map of animation names to AnimationClip objects (one per clip,
   *         preferring the default option, otherwise the first variant)
   */
  public static Map<String, AnimationClip> loadAll(class_3300 manager) {
    // Builds the full variant map first, then keeps a single clip per name.
    Map<String, AnimationClip> selected = new HashMap<>();
    Map<String, LinkedHashMap<String, AnimationClip>> variants = loadAllWithPackVariants(manager);
    for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : variants.entrySet()) {
      if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
        continue;
      }

      // The priority-chosen copy is preferred. Otherwise the first value is taken in LinkedHashMap
      // insertion order.
      AnimationClip clip = entry.getValue().get(DEFAULT_PACK_OPTION_ID);
      if (clip == null) {
        clip = entry.getValue().values().iterator().next();
      }
      if (clip != null) {
        // Stores the result of AnimationClip.copyOf rather than the object held in the variant
        // map.
        selected.put(entry.getKey(), AnimationClip.copyOf(clip));
      }
    }

    return selected;
  }

  /**
   * Load all animation clips and preserve variants by pack option ID.
   * Keys are base clip names (e.g. "animation.arm.right.swing.basic"),
   * values map option IDs (pack:&lt;id&gt;) to parsed clips.
   */
  public static Map<String, LinkedHashMap<String, AnimationClip>> loadAllWithPackVariants(class_3300 manager) {
    // A null manager yields an empty, mutable map.
    Map<String, LinkedHashMap<String, AnimationClip>> result = new HashMap<>();
    if (manager == null) {
      return result;
    }

    // Entries arrive sorted by descending pack priority, so the first copy seen of any clip name
    // comes from the highest-priority pack.
    List<AnimationResourceEntry> entries = collectAnimationResourceEntries(manager);
    // Holds the first, and therefore highest-priority, clip per name. It becomes the
    // "punchy_default" variant in the second pass.
    Map<String, AnimationClip> selectedByPriority = new HashMap<>();

    for (AnimationResourceEntry entry : entries) {
      if (entry == null || entry.resource == null) {
        continue;
      }

      // An unreadable or empty file contributes nothing and does not stop the scan.
      Map<String, AnimationClip> clips = readClipsFromResource(entry.resource);
      if (clips.isEmpty()) {
        continue;
      }

      // All clips from one file share one option ID, derived from the file's path or its pack id.
      String optionId = optionIdForAnimationEntry(entry);
      for (Map.Entry<String, AnimationClip> clipEntry : clips.entrySet()) {
        if (clipEntry == null || clipEntry.getKey() == null || clipEntry.getValue() == null) {
          continue;
        }

        // Names are trimmed here, so " walk" and "walk" from different files fall into one group.
        String clipName = clipEntry.getKey().trim();
        if (clipName.isBlank()) {
          continue;
        }

        LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(clipName, ignored -> new LinkedHashMap<>());
        // putIfAbsent keeps the earlier, higher-priority copy when two files mapping to the same
        // option ID define the same clip name.
        variants.putIfAbsent(optionId, AnimationClip.copyOf(clipEntry.getValue()));
        selectedByPriority.putIfAbsent(clipName, AnimationClip.copyOf(clipEntry.getValue()));
      }
    }

    // Rebuilds each group with "punchy_default" first, followed by the pack variants in the order
    // they were first seen. Example: "walk" in pack "A" (weight 2) and in the built-in path
    // (weight 1) becomes {punchy_default: A's clip, pack:a: A's clip, pack:punchy:punchy: built-in
    // clip}.
    for (Map.Entry<String, AnimationClip> entry : selectedByPriority.entrySet()) {
      if (entry == null || entry.getKey() == null || entry.getValue() == null) {
        continue;
      }
      LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>());
      LinkedHashMap<String, AnimationClip> ordered = new LinkedHashMap<>();
      // The default key is inserted first. A variant whose option ID is also "punchy_default",
      // such as one from a "vanilla" pack id, is then dropped by the putIfAbsent below.
      ordered.put(PunchyAnimationLoader.DEFAULT_PACK_OPTION_ID, AnimationClip.copyOf(entry.getValue()));
      for (Map.Entry<String, AnimationClip> variant : variants.entrySet()) {
        if (variant == null || variant.getKey() == null || variant.getValue() == null) {
          continue;
        }
        ordered.putIfAbsent(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
      }
      // Replaces the map built in the first loop with the reordered copy.
      result.put(entry.getKey(), ordered);
    }

    return result;
  }

  /**
   * Path takes precedence over pack: any "punchy:animations/..." file gets the built-in ID. Other
   * files derive their ID from the supplying pack's id, and a null entry or resource maps to
   * "punchy_default".
   */
  private static String optionIdForAnimationEntry(AnimationResourceEntry entry) {
    if (entry != null
        && entry.id != null
        && "punchy".equals(entry.id.method_12836())
        && entry.id.method_12832() != null
        && entry.id.method_12832().startsWith("animations/")) {
      return BUILTIN_PACK_OPTION_ID;
    }
    return optionIdFromPackId(entry != null && entry.resource != null ? entry.resource.method_14480() : null);
  }

  /**
   * Turns every discovered file ID into one entry per resource copy, tags each with a pack
   * priority, and sorts the result.
   */
  private static List<AnimationResourceEntry> collectAnimationResourceEntries(class_3300 manager) {
    Map<class_2960, Boolean> animationResources = discoverAnimationResourceIds(manager);
    if (animationResources.isEmpty()) {
      return Collections.emptyList();
    }

    Map<String, Integer> packPriorities = resolvePackPriorities();
    // Packs missing from the selected list get priorities below every selected weight. With
    // weights 3, 2, 1 the fallback starts at 0, and with no selected packs it starts at -1.
    int nextFallbackPriority = packPriorities.values().stream().mapToInt(Integer::intValue).min().orElse(0) - 1;
    int discoveryOrder = 0;
    List<AnimationResourceEntry> entries = new ArrayList<>();

    for (class_2960 id : animationResources.keySet()) {
      List<class_3298> stack = tryGetResourceStack(manager, id);
      if (stack != null && !stack.isEmpty()) {
        int stackOrder = 0;
        // Walks the stack from its last element, so stackOrder 0 goes to the last element. This
        // only breaks ties between copies that have equal priority.
        for (int i = stack.size() - 1; i >= 0; i--) {
          class_3298 resource = stack.get(i);
          if (resource == null) {
            continue;
          }
          // getOrDefault's argument is evaluated before the call, so the fallback counter drops on
          // every lookup, including lookups that find a selected pack.
          int priority = packPriorities.getOrDefault(resource.method_14480(), nextFallbackPriority--);
          entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, stackOrder++));
        }
        // discoveryOrder is advanced once per file ID, not per copy, so every copy of one file
        // shares the same value.
        discoveryOrder++;
        continue;
      }

      // Used when no stack is available: only the single resource the manager returns is read. A
      // failed lookup skips the ID, but discoveryOrder still advances.
      try {
        class_3298 resource = manager.getResourceOrThrow(id);
        int priority = packPriorities.getOrDefault(resource.method_14480(), nextFallbackPriority--);
        entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, 0));
      } catch (Exception ignored) {
      }
      discoveryOrder++;
    }

    // reversed() applies only to the priority comparator, so priority sorts descending while
    // discovery order, stack order and the ID string sort ascending.
    entries.sort(Comparator.comparingInt((AnimationResourceEntry entry) -> entry.packPriority).reversed()
        .thenComparingInt(entry -> entry.discoveryOrder)
        .thenComparingInt(entry -> entry.stackOrder)
        .thenComparing(entry -> entry.id.toString()));
    return entries;
  }

  /**
   * Runs two scans in a fixed order: "punchy" files under "animations", then "minecraft" files
   * under "punchy/animations". The LinkedHashMap keeps that order, and it becomes discoveryOrder.
   */
  private static Map<class_2960, Boolean> discoverAnimationResourceIds(class_3300 manager) {
    Map<class_2960, Boolean> result = new LinkedHashMap<>();
    if (manager == null) {
      return result;
    }

    collectAnimationResourceIds(manager, "animations", "punchy", "animations/", result);
    collectAnimationResourceIds(manager, "punchy/animations", "minecraft", "punchy/animations/", result);
    return result;
  }

  private static void collectAnimationResourceIds(
      class_3300 manager,
      String searchPath,
      String namespace,
      String prefix,
      Map<class_2960, Boolean> result) {
    // The filter requires the exact namespace, the path prefix and a ".json" suffix, so names
    // ending ".animation.json" also match.
    Map<class_2960, class_3298> found = manager.method_14488(
        searchPath,
        loc -> loc.method_12836().equals(namespace)
            && loc.method_12832().startsWith(prefix)
            && loc.method_12832().endsWith(".json"));

    for (class_2960 id : found.keySet()) {
      // putIfAbsent keeps the first insertion position if both scans ever report the same ID.
      result.putIfAbsent(id, Boolean.TRUE);
    }
  }

  /**
   * Returns null for an empty stack as well as on failure, which sends the caller down its
   * single-resource path.
   */
  private static List<class_3298> tryGetResourceStack(class_3300 manager, class_2960 id) {
    if (manager == null || id == null) {
      return null;
    }

    try {
      List<class_3298> stack = manager.method_14489(id);
      if (stack == null || stack.isEmpty()) {
        return null;
      }
      // Copies the list so the caller walks its own ArrayList.
      return new ArrayList<>(stack);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Weights count down from the list size. For ["b", "a"], b gets 2 and a gets 1, and a higher
   * weight means higher priority.
   */
  private static Map<String, Integer> resolvePackPriorities() {
    Map<String, Integer> priorities = new HashMap<>();
    List<String> selected = getSelectedResourcePackIdsHighToLow();
    int weight = selected.size();

    for (String packId : selected) {
      if (packId == null || packId.isBlank()) {
        continue;
      }
      // A repeated id keeps its first, higher weight.
      priorities.putIfAbsent(packId, weight--);
    }

    return priorities;
  }

  private static List<String> getSelectedResourcePackIdsHighToLow() {
    // Without a client instance no packs are known, and every resource later gets a fallback
    // priority.
    class_310 client = class_310.method_1551();
    if (client == null) {
      return List.of();
    }

    List<String> result = new ArrayList<>();
    try {
      // Any failure while reading the repository leaves whatever ids were gathered so far and
      // carries on.
      class_3283 repository = client.method_1520();
      if (repository != null) {
        for (String packId : repository.method_29210()) {
          if (packId != null && !packId.isBlank()) {
            result.add(packId);
          }
        }
      }
    } catch (Exception ignored) {
    }

    // Reversed, so the repository's last id ends up first and receives the highest weight in
    // resolvePackPriorities.
    Collections.reverse(result);

    String builtinPackId = resolveActiveBuiltInPackId(client);
    if (builtinPackId != null && !builtinPackId.isBlank() && !result.contains(builtinPackId)) {
      // The pack supplying the compat tuning file is placed first, giving it the top weight,
      // unless it is already in the list.
      result.add(0, builtinPackId);
    }

    return result;
  }

  /**
   * Finds which pack supplies "minecraft:punchy/compat/default_tuning.json" and returns that
   * pack's id. An absent resource, blank id or any exception yields null.
   */
  private static String resolveActiveBuiltInPackId(class_310 client) {
    if (client == null || client.method_1478() == null) {
      return null;
    }

    try {
      class_2960 id = class_2960.method_60655("minecraft", "punchy/compat/default_tuning.json");
      return client.method_1478().method_14486(id)
          .map(class_3298::method_14480)
          .filter(packId -> packId != null && !packId.isBlank())
          .orElse(null);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Any exception during reading ends parsing but keeps the clips already added. A malformed bone
   * midway through a file therefore loses that clip and every clip after it in iteration order.
   */
  private static Map<String, AnimationClip> readClipsFromResource(class_3298 resource) {
    Map<String, AnimationClip> clips = new HashMap<>();

    if (resource == null) {
      return clips;
    }

    try (
        InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
      // Throws when the root is not an object, so the catch returns an empty map.
      JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
      // Gson throws if "animations" exists but is not an object, which also ends in the catch.
      JsonObject animationsObj = json.getAsJsonObject("animations");
      if (animationsObj == null) {
        return clips;
      }

      // Parse each animation defined in this file
      for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
        // Only object-valued entries are treated as animations. Strings or numbers under
        // "animations" are skipped.
        if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
          continue;
        }

        AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
        if (clip != null) {
          // Stores the key as written in the file, untrimmed.
          clips.put(entry.getKey(), clip);
        }
      }
    } catch (Exception ignored) {
    }

    return clips;
  }

  /**
   * Each bone's channels are merged by time. When stretchToLength is set, the last keyframe is
   * moved onto animationLength.
   */
  private static BoneTrack parseBoneTrack(
      String boneName,
      JsonObject data,
      float animationLength,
      boolean stretchToLength) {
    BoneTrack track = new BoneTrack(boneName);

    // Collect all keyframes for this bone, organized by time
    TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

    // Parse each channel (rotation, position, scale)
    if (data.has("rotation")) {
      JsonElement rotEl = data.get("rotation");
      // The array form is a constant pose, stored as a single keyframe at time 0.
      if (rotEl.isJsonArray()) {
        // Every rotation form is stored both as remapped angles and as a quaternion. V2 keeps the
        // raw JSON angles for pre and post.
        KeyframeBuilder b = getBuilder(builders, 0.0f);
        b.rotationEuler = parseRotation(rotEl);
        b.rotation = parseEuler(rotEl);
        Vector3f rotV2 = parseRotationV2(rotEl);
        b.rotationPreEulerV2 = rotV2 != null ? new Vector3f(rotV2) : null;
        b.rotationPostEulerV2 = rotV2 != null ? new Vector3f(rotV2) : null;
      } else if (rotEl.isJsonObject()) {
        for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
          // A non-numeric time key makes parseFloat throw. The exception passes up to
          // readClipsFromResource, which abandons the rest of that file.
          KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
          b.rotationEuler = parseRotation(entry.getValue());
          b.rotation = parseEuler(entry.getValue());
          Vector3f preV2 = parseRotationEndpointV2(entry.getValue(), "pre");
          Vector3f postV2 = parseRotationEndpointV2(entry.getValue(), "post");
          // When neither "pre" nor "post" is present, the whole value is unwrapped once and used
          // for both endpoints.
          if (preV2 == null && postV2 == null) {
            Vector3f rotV2 = parseRotationV2(entry.getValue());
            if (rotV2 != null) {
              b.rotationPreEulerV2 = new Vector3f(rotV2);
              b.rotationPostEulerV2 = new Vector3f(rotV2);
            }
          } else {
            // When only one endpoint is given, the other gets a copy of it, so both ends are
            // non-null.
            b.rotationPreEulerV2 = preV2 != null ? preV2 : (postV2 == null ? null : new Vector3f(postV2));
            b.rotationPostEulerV2 = postV2 != null ? postV2 : (preV2 == null ? null : new Vector3f(preV2));
          }
          // Interpolation is a single field per time, so it is overwritten by whichever channel is
          // parsed later: scale over position over rotation.
          String interpolation = readInterpolation(entry.getValue());
          if (interpolation != null) {
            b.interpolation = interpolation;
          }
        }
      }
    }

    if (data.has("position")) {
      JsonElement posEl = data.get("position");
      if (posEl.isJsonArray()) {
        KeyframeBuilder b = getBuilder(builders, 0.0f);
        b.position = parsePosition(posEl, boneName);
        // Position is stored twice, once with the bone-specific axis remap and once with the plain
        // V2 remap.
        b.positionV2 = parsePositionV2(posEl);
      } else if (posEl.isJsonObject()) {
        for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
          KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
          b.position = parsePosition(entry.getValue(), boneName);
          b.positionV2 = parsePositionV2(entry.getValue());
          String interpolation = readInterpolation(entry.getValue());
          if (interpolation != null) {
            b.interpolation = interpolation;
          }
        }
      }
    }

    if (data.has("scale")) {
      JsonElement scaleEl = data.get("scale");
      if (scaleEl.isJsonArray()) {
        // A constant scale goes on the shared time-0 builder.
        getBuilder(builders, 0.0f).scale = parseScale(scaleEl, boneName);
      } else if (scaleEl.isJsonObject()) {
        for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
          KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
          b.scale = parseScale(entry.getValue(), boneName);
          String interpolation = readInterpolation(entry.getValue());
          if (interpolation != null) {
            b.interpolation = interpolation;
          }
        }
      }
    }

    // Move the last keyframe onto the animation end so a held pose lasts the full length
    if (stretchToLength && animationLength > 0.0f && !builders.isEmpty()) {
      Float lastTime = builders.lastKey();
      // Applies only when the last key falls short of the length by more than 0.0001 and no key
      // already sits at the length. For example, length 2.0 with a last key at 1.5 moves that
      // keyframe to 2.0, while a last key at 2.0 stays.
      if (lastTime != null && (animationLength - lastTime) > 0.0001f && !builders.containsKey(animationLength)) {
        KeyframeBuilder last = builders.remove(lastTime);
        if (last != null) {
          builders.put(animationLength, last);
        }
      }
    }

    // Convert builders to keyframes
    for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
      // Builders are read in ascending time order, so keyframes are added to the track sorted by
      // time.
      KeyframeBuilder b = entry.getValue();
      Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
      Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
      Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
      Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
      // A time with no "lerp_mode" or "easing" on any channel defaults to "linear".
      String interpolation = b.interpolation != null ? b.interpolation : "linear";
      Vector3f posV2 = b.positionV2 != null ? new Vector3f(b.positionV2) : null;
      Vector3f rotPreV2 = b.rotationPreEulerV2 != null ? new Vector3f(b.rotationPreEulerV2) : null;
      Vector3f rotPostV2 = b.rotationPostEulerV2 != null ? new Vector3f(b.rotationPostEulerV2) : null;

      // Channels missing at a time stay null in the Keyframe, and the last three arguments are
      // always null here.
      track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, interpolation, posV2, rotPreV2, rotPostV2, null, null, null));
    }

    return track;
  }

  /**
   * Keys are boxed floats, so "0" and "0.0" both parse to 0.0f and share one builder.
   */
  private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
    return map.computeIfAbsent(time, k -> new KeyframeBuilder());
  }

  /**
   * A non-array value gives a zero offset. An array with fewer than three numbers throws, and that
   * ends parsing of the file.
   */
  private static Vector3f parsePosition(JsonElement el, String boneName) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new Vector3f(0f);
    }
    // Bedrock JSON positions use a different axis layout;
    // remap them to bone entity coordinates (item grip bones use their own mapping)
    float x = el.getAsJsonArray().get(0).getAsFloat();
    float y = el.getAsJsonArray().get(1).getAsFloat();
    float z = el.getAsJsonArray().get(2).getAsFloat();
    // Example: [1, 2, 3] becomes (1, -3, -2) for ordinary bones and (-1, -3, 2) for bones whose
    // name contains "itemgrip".
    if (shouldFlipGripZ(boneName)) {
      return new Vector3f(-x, -z, y);
    }
    return new Vector3f(x, -z, -y);
  }

  /**
   * V2 negates only Y and ignores bone names: [1, 2, 3] becomes (1, -2, 3). A non-array value
   * gives zero.
   */
  private static Vector3f parsePositionV2(JsonElement el) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new Vector3f(0f);
    }
    float x = el.getAsJsonArray().get(0).getAsFloat();
    float y = el.getAsJsonArray().get(1).getAsFloat();
    float z = el.getAsJsonArray().get(2).getAsFloat();
    return new Vector3f(x, -y, z);
  }

  private static Quaternionf parseEuler(JsonElement el) {
    // Builds a ZYX-ordered quaternion from the remapped euler angles (degrees).
    Vector3f e = parseRotation(el);
    float rx = (float) Math.toRadians(e.x);
    float ry = (float) Math.toRadians(e.y);
    float rz = (float) Math.toRadians(e.z);
    return new Quaternionf().rotationZYX(rz, ry, rx);
  }

  private static Vector3f parseRotationEndpoint(JsonElement el, String member) {
    if (el == null || el.isJsonNull()) {
      return null;
    }
    if (!el.isJsonObject()) {
      return parseRotation(el);
    }

    JsonObject obj = el.getAsJsonObject();
    if (!obj.has(member)) {
      return null;
    }

    JsonElement endpoint = obj.get(member);
    if (endpoint == null || endpoint.isJsonNull()) {
      return null;
    }

    return parseRotation(endpoint);
  }

  /**
   * A plain array is parsed whole, so the "pre" and "post" calls give equal vectors. An object
   * lacking the member, or with a null member, gives null so the caller can fall back.
   */
  private static Vector3f parseRotationEndpointV2(JsonElement el, String member) {
    if (el == null || el.isJsonNull()) {
      return null;
    }
    if (!el.isJsonObject()) {
      return parseRotationV2(el);
    }

    JsonObject obj = el.getAsJsonObject();
    if (!obj.has(member)) {
      return null;
    }

    JsonElement endpoint = obj.get(member);
    if (endpoint == null || endpoint.isJsonNull()) {
      return null;
    }

    return parseRotationV2(endpoint);
  }

  private static Vector3f parseRotation(JsonElement el) {
    // An object value is reduced to its "post", "vector" or "pre" member before parsing. Any other
    // shape gives zero angles.
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new Vector3f(0f);
    }
    // JSON [x, y, z] is remapped to (x, -z, y);
    // parseEuler decodes those values into a quaternion.
    float x = el.getAsJsonArray().get(0).getAsFloat();
    float y = el.getAsJsonArray().get(1).getAsFloat();
    float z = el.getAsJsonArray().get(2).getAsFloat();
    // Example: [10, 20, 30] becomes (10, -30, 20).
    return new Vector3f(x, -z, y);
  }

  /**
   * Keeps the JSON axis order unchanged. A non-array value gives zero, never null.
   */
  private static Vector3f parseRotationV2(JsonElement el) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new Vector3f(0f);
    }

    float x = el.getAsJsonArray().get(0).getAsFloat();
    float y = el.getAsJsonArray().get(1).getAsFloat();
    float z = el.getAsJsonArray().get(2).getAsFloat();
    return new Vector3f(x, y, z);
  }

  /**
   * A missing or non-array value gives unit scale rather than zero.
   */
  private static Vector3f parseScale(JsonElement el, String boneName) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new Vector3f(1f, 1f, 1f);
    }

    float x = el.getAsJsonArray().get(0).getAsFloat();
    float y = el.getAsJsonArray().get(1).getAsFloat();
    float z = el.getAsJsonArray().get(2).getAsFloat();
    // Example: bone "ItemGrip" with [1, 2, 3] gives (1, 3, 2).
    if (shouldSwapScaleAxes(boneName)) {
      return new Vector3f(x, z, y);
    }
    return new Vector3f(x, y, z);
  }

  /**
   * "lerp_mode" wins over "easing". The value is trimmed and lowercased, so " Catmullrom " becomes
   * "catmullrom". A non-object keyframe value yields null.
   */
  private static String readInterpolation(JsonElement el) {
    if (el == null || !el.isJsonObject()) {
      return null;
    }

    JsonObject obj = el.getAsJsonObject();
    if (obj.has("lerp_mode")) {
      return obj.get("lerp_mode").getAsString().trim().toLowerCase(Locale.ROOT);
    }
    if (obj.has("easing")) {
      return obj.get("easing").getAsString().trim().toLowerCase(Locale.ROOT);
    }
    return null;
  }

  /**
   * Matches "item" anywhere in the lowercased name, which includes every "itemgrip" bone, so grip
   * bones get both the scale swap and the grip position remap.
   */
  private static boolean shouldSwapScaleAxes(String boneName) {
    if (boneName == null) {
      return false;
    }
    String name = boneName.toLowerCase(Locale.ROOT);
    return name.contains("item");
  }

  /**
   * Matched case-insensitively, so "rightItemGrip" qualifies.
   */
  private static boolean shouldFlipGripZ(String boneName) {
    if (boneName == null) {
      return false;
    }
    String name = boneName.toLowerCase(Locale.ROOT);
    return name.contains("itemgrip");
  }

  /**
   * Precedence is "post", then "vector", then "pre". An object with none of these comes back
   * unchanged, and the parsers then treat it as non-array and return their defaults.
   */
  private static JsonElement unwrapKeyframeElement(JsonElement el) {
    if (el == null || el.isJsonNull()) {
      return null;
    }
    if (!el.isJsonObject()) {
      return el;
    }

    JsonObject obj = el.getAsJsonObject();
    if (obj.has("post")) {
      return obj.get("post");
    }
    if (obj.has("vector")) {
      return obj.get("vector");
    }
    if (obj.has("pre")) {
      return obj.get("pre");
    }

    return el;
  }

  /**
   * Helper class for building keyframes during parsing
   * (To collect multiple channels at the same time)
   */
  private static class KeyframeBuilder {
    Vector3f position;
    Vector3f positionV2;
    Vector3f rotationEuler;
    Quaternionf rotation;
    Vector3f scale;
    String interpolation;
    Vector3f rotationPreEulerV2;
    Vector3f rotationPostEulerV2;
  }

  /**
   * Collect effect strings from the "effects", "effect", "events" and "event"
   * fields, and timed sound effects from the "sound_effects" field.
   */
  static void parseEffects(AnimationClip clip, JsonObject animData) {
    if (clip == null || animData == null) {
      return;
    }

    if (animData.has("effects")) {
      collectEffectStrings(clip, animData.get("effects"));
    }
    if (animData.has("effect")) {
      collectEffectStrings(clip, animData.get("effect"));
    }
    if (animData.has("events")) {
      collectEffectStrings(clip, animData.get("events"));
    }
    if (animData.has("event")) {
      collectEffectStrings(clip, animData.get("event"));
    }
    if (animData.has("sound_effects")) {
      collectSoundEffects(clip, animData.get("sound_effects"));
    }
  }

  /**
   * Parse timeline effects from an animation data object.
   * Maps semicolon-delimited effect strings from the timeline object to
   * timed effect events.
   */
  static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
    if (clip == null || animData == null || !animData.has("timeline")) {
      return;
    }

    JsonObject timeline = animData.getAsJsonObject("timeline");
    for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
      float time = parseTime(entry.getKey());
      collectTimelineEffects(clip, time, entry.getValue());
    }
  }

  /**
   * Recursively collect effect strings from JSON elements and add them to the
   * clip.
   * Handles strings (split by semicolon), arrays, and objects.
   */
  private static void collectEffectStrings(AnimationClip clip, JsonElement element) {
    if (clip == null || element == null || element.isJsonNull()) {
      return;
    }

    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      String value = element.getAsString();
      if (value == null || value.isEmpty()) {
        return;
      }

      String[] parts = value.split(";");
      for (String part : parts) {
        String trimmed = part.trim();
        if (!trimmed.isEmpty()) {
          clip.addEffect(trimmed.toLowerCase(Locale.ROOT));
        }
      }
      return;
    }

    if (element.isJsonArray()) {
      for (JsonElement child : element.getAsJsonArray()) {
        collectEffectStrings(clip, child);
      }
      return;
    }

    if (element.isJsonObject()) {
      JsonObject obj = element.getAsJsonObject();
      for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
        collectEffectStrings(clip, entry.getValue());
      }
    }
  }

  /**
   * Recursively collect effects from timeline elements and add them to the clip
   * with their associated time.
   * Handles strings (split by semicolon), arrays, and objects.
   */
  private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
    if (clip == null || element == null || element.isJsonNull()) {
      return;
    }

    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      String value = element.getAsString();
      if (value == null || value.isEmpty()) {
        return;
      }

      String[] parts = value.split(";");
      for (String part : parts) {
        String trimmed = part.trim();
        if (!trimmed.isEmpty()) {
          String normalized = trimmed.toLowerCase(Locale.ROOT);
          clip.addTimelineEffect(time, normalized);

          // Backwards compatibility: some timeline events are entirely sound-driven.
          // Map play_hamster_sound_* / play_sound_* style commands onto soundEffects map.
          String legacySound = extractLegacyTimelineSoundEffect(normalized);
          if (legacySound != null) {
            clip.addSoundEffect(time, legacySound);
          }
        }
      }
      return;
    }

    if (element.isJsonArray()) {
      for (JsonElement child : element.getAsJsonArray()) {
        collectTimelineEffects(clip, time, child);
      }
      return;
    }

    if (element.isJsonObject()) {
      JsonObject obj = element.getAsJsonObject();
      for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
        collectTimelineEffects(clip, time, entry.getValue());
      }
    }
  }

  /**
   * Extract a sound event name from legacy sound-command style timeline tokens.
   * Examples:
   * - play_hamster_sound_swing -> swing
   * - play_sound_punch -> punch
   */
  private static String extractLegacyTimelineSoundEffect(String normalizedEffect) {
    if (normalizedEffect == null || normalizedEffect.isBlank()) {
      return null;
    }

    if (normalizedEffect.startsWith("play_hamster_sound_") && normalizedEffect.length() > "play_hamster_sound_".length()) {
      return normalizedEffect.substring("play_hamster_sound_".length()).trim();
    }
    if (normalizedEffect.startsWith("play_sound_") && normalizedEffect.length() > "play_sound_".length()) {
      return normalizedEffect.substring("play_sound_".length()).trim();
    }

    return null;
  }

  /**
   * Parse sound effects from the "sound_effects" section.
   * Maps timestamps to sound effect names.
   */
  private static void collectSoundEffects(AnimationClip clip, JsonElement element) {
    if (clip == null || element == null || element.isJsonNull() || !element.isJsonObject()) {
      return;
    }

    JsonObject obj = element.getAsJsonObject();
    for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
      float time = parseTime(entry.getKey());
      JsonElement value = entry.getValue();

      if (value != null && value.isJsonObject()) {
        JsonObject soundObj = value.getAsJsonObject();
        if (soundObj.has("effect")) {
          String effect = soundObj.get("effect").getAsString();
          if (effect != null && !effect.isBlank()) {
            clip.addSoundEffect(time, effect.trim());
          }
        }
      } else if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
        String effect = value.getAsString();
        if (effect != null && !effect.isBlank()) {
          clip.addSoundEffect(time, effect.trim());
        }
      }
    }
  }

  /**
   * Parse time from a string key (handles both integer and float formats).
   */
  private static float parseTime(String key) {
    if (key == null || key.isEmpty()) {
      return 0.0f;
    }

    try {
      return Float.parseFloat(key);
    } catch (NumberFormatException ignored) {
      return 0.0f;
    }
  }

  /**
   * Example: true gives loop. "LOOP" or "true" as a string gives loop. " hold_on_last_frame" gives
   * hold without loop. Any other string, number or false gives neither.
   */
  private static LoopInfo parseLoopInfo(JsonObject animData) {
    boolean loop = false;
    boolean holdOnLastFrame = false;

    if (animData == null || !animData.has("loop")) {
      return new LoopInfo(loop, holdOnLastFrame);
    }

    JsonElement loopEl = animData.get("loop");
    if (loopEl.isJsonPrimitive()) {
      if (loopEl.getAsJsonPrimitive().isBoolean()) {
        loop = loopEl.getAsBoolean();
      } else if (loopEl.getAsJsonPrimitive().isString()) {
        String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
        if ("hold_on_last_frame".equals(value)) {
          holdOnLastFrame = true;
        } else if ("loop".equals(value) || "true".equals(value)) {
          loop = true;
        }
      }
    }

    return new LoopInfo(loop, holdOnLastFrame);
  }

  private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
  }

  /**
   * A missing "animation_length" gives 0, which also turns off the last-keyframe stretch in
   * parseBoneTrack.
   */
  private static AnimationClip buildClip(String name, JsonObject animData) {
    if (name == null || animData == null) {
      return null;
    }

    float length = animData.has("animation_length")
        ? animData.get("animation_length").getAsFloat()
        : 0f;
    LoopInfo loopInfo = parseLoopInfo(animData);

    AnimationClip clip = new AnimationClip(name, length, loopInfo.loop);
    clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame);
    // Records whether length and loop were written in the file, so a 0 length or false loop can be
    // told apart from an absent one.
    clip.setLengthDefined(animData.has("animation_length"));
    clip.setLoopDefined(animData.has("loop"));

    if (animData.has("bones")) {
      // A bone value that is not an object throws here, and the whole file is abandoned by
      // readClipsFromResource.
      JsonObject bonesObj = animData.getAsJsonObject("bones");
      for (String boneName : bonesObj.keySet()) {
        JsonObject boneData = bonesObj.getAsJsonObject(boneName);
        // The hold-on-last-frame flag is what requests the stretch of each bone's last keyframe
        // onto the clip length.
        clip.addTrack(parseBoneTrack(boneName, boneData, length, loopInfo.holdOnLastFrame));
      }
    }

    // Effects are read after the tracks and run in order: the plain fields first, then the
    // timeline.
    parseEffects(clip, animData);
    parseTimelineEffects(clip, animData);
    return clip;
  }

  /**
   * Examples: "MyPack.zip" gives "pack:mypack.zip", "PACK:X" gives "pack:x", and " Vanilla " gives
   * "punchy_default".
   */
  public static String optionIdFromPackId(String packId) {
    if (packId == null || packId.isBlank()) {
      return DEFAULT_PACK_OPTION_ID;
    }

    String normalized = packId.trim().toLowerCase(Locale.ROOT);
    if ("vanilla".equals(normalized) || "mod_resources".equals(normalized)) {
      return DEFAULT_PACK_OPTION_ID;
    }

    if (normalized.startsWith("pack:")) {
      return normalized;
    }
    return "pack:" + normalized;
  }

  private static boolean isPunchyBuiltInPackId(String packId) {
    if (packId == null || packId.isBlank()) {
      return false;
    }

    String normalized = packId.trim().toLowerCase(Locale.ROOT);
    return "punchy".equals(normalized)
        || normalized.startsWith("punchy:")
        || normalized.endsWith(":punchy")
        || normalized.endsWith("/punchy")
        || normalized.endsWith("\\punchy")
        || "builtin/punchy".equals(normalized)
        || "builtin\\punchy".equals(normalized);
  }

  /**
   * Sorted by descending packPriority, then discoveryOrder (position of the file ID in discovery),
   * then stackOrder (position among that ID's copies), then the ID's string form.
   */
  private record AnimationResourceEntry(
      class_2960 id,
      class_3298 resource,
      int packPriority,
      int discoveryOrder,
      int stackOrder) {
  }
}
