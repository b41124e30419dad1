/*
 * Loads item definitions from JSON resources and holds, per definition, the item names it applies
 * to, a geo model, a texture, animation files and many per-bone options (emission, texture
 * overrides, texture animation, dynamic textures or models, mirroring, physics, camera
 * transparency), plus particle scripts, hand display transforms and alternate state models.
 * loadAll lists the definition files, sorts them and runs parse on each, which reads every
 * optional block through small alias-tolerant helpers and drops files missing required fields.
 * Parsing fills only immutable settings; loadResources must run afterwards to fill the mutable
 * caches (geo models, texture pixel sizes, animation clips) and to apply mirror overrides to the
 * loaded keyframes. resolveStateVariant builds a cached copy of a definition with a different geo
 * model and loads it with the remembered resource manager.
 */
package punchy.client.bedrockitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_9334;

import org.joml.Quaternionf;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning.PhysicsMode;
import punchy.client.render.ToolTuning.PhysicsSettings;
import punchy.config.PunchyTuningConfig;
import punchy.util.ResourceLocationCompat;

/**
 * Instances are created only by parse and resolveStateVariant; the settings fields are fixed at
 * construction, while the geo model, clip map, texture sizes and resource manager change on each
 * loadResources call.
 */
final class BedrockItemDefinition {
    /**
     * A plain Gson instance, used only to turn each modelPartsAnimation object into a
     * CustomAnimationEntry.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private final class_2960 id;
    private final List<String> items;
    private final class_2960 geoId;
    private final class_2960 textureId;
    private final List<class_2960> animationFiles;
    private final List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation;
    /**
     * Each entry is a script string of the form "particle(...)", built from the definition's
     * particle keys by readDefinitionParticleEffects.
     */
    private final List<String> definitionParticleEffects;
    /**
     * Holds at most two entries, one under class_1306.field_6183 for the right-hand display block
     * and one under field_6182 for the left-hand block.
     */
    private final Map<class_1306, DisplayTransform> displayTransforms;
    /**
     * Bone name to emission level; parse only stores levels from 1 to 100, because zero and
     * negative values are dropped.
     */
    private final Map<String, Integer> boneEmission;
    private final Map<String, class_2960> boneTextures;
    private final Map<String, TextureAnimSpec> boneTextureAnim;
    private final List<DynamicBoneTextureSpec> dynamicBoneTextures;
    private final Map<String, BoneMirrorSpec> boneMirror;
    private final Map<String, BonePhysicsSpec> bonePhysics;
    private final Set<String> disablePhysicsBones;
    private final Set<String> cameraTransparentBones;
    private final boolean boneEmissionBlur;
    private final boolean boneEmissionClamp;
    /**
     * Stays within 0 to 100 and defaults to 100 when the JSON gives no strength key.
     */
    private final int boneEmissionStrength;
    private final int textureAnimFrames;
    private final int textureAnimFrameTime;
    /**
     * Zero means no frame height was given; any given value is at least 1.
     */
    private final int textureAnimFrameHeight;
    private final boolean physicsFeedback;
    /**
     * Null or blank means the definition matches every stack in matchesCustomName.
     */
    private final String customName;
    /**
     * Keys are trimmed, lower-case state names; values are the raw geo strings, parsed only when a
     * variant is resolved.
     */
    private final Map<String, String> stateModels;
    /**
     * Null until loadResources runs with a manager and the main geo loads.
     */
    private BedrockItemGeoModel geoModel;
    /**
     * Filled by loadGeoModel for the main geo and for every geo named by a dynamic bone spec;
     * cleared at the start of each loadResources.
     */
    private final Map<class_2960, BedrockItemGeoModel> geoModelCache = new HashMap<>();
    /**
     * Clip name to clip, merged from every animation file in order, so a later file replaces an
     * earlier clip with the same name.
     */
    private final Map<String, AnimationClip> animations = new HashMap<>();
    /**
     * Both pixel sizes stay zero until loadResources reads the main texture image.
     */
    private int texturePixelWidth;
    private int texturePixelHeight;
    /**
     * Texture id to a two-element array of the image's method_4307 and method_4323 values, filled
     * by loadTextureSize.
     */
    private final Map<class_2960, int[]> textureSizeCache = new HashMap<>();
    /**
     * State string to the variant built for it, so each state's geo and resources load only once.
     */
    private final Map<String, BedrockItemDefinition> resolvedStateCache = new HashMap<>();
    /**
     * Kept from the last loadResources call so variants created later can load their own resources
     * straight away.
     */
    private net.minecraft.class_3300 resourceManager;

    /**
     * Null collection arguments become empty immutable ones; the bone maps and sets are copied
     * into new HashMap and HashSet instances, while items, animation files, model-part entries and
     * display transforms keep the passed instances.
     */
    BedrockItemDefinition(class_2960 id,
                                  List<String> items,
                                  class_2960 geoId,
                                  class_2960 textureId,
                                  List<class_2960> animationFiles,
                                  List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation,
                                  List<String> definitionParticleEffects,
                                  Map<String, Integer> boneEmission,
                                  Map<String, class_2960> boneTextures,
                                  Map<String, TextureAnimSpec> boneTextureAnim,
                                  List<DynamicBoneTextureSpec> dynamicBoneTextures,
                                  Map<String, BoneMirrorSpec> boneMirror,
                                  Map<String, BonePhysicsSpec> bonePhysics,
                                  Set<String> disablePhysicsBones,
                                  Set<String> cameraTransparentBones,
                                  boolean boneEmissionBlur,
                                  boolean boneEmissionClamp,
                                  int boneEmissionStrength,
                                  int textureAnimFrames,
                                  int textureAnimFrameTime,
                                  int textureAnimFrameHeight,
                                  boolean physicsFeedback,
                                  Map<class_1306, DisplayTransform> displayTransforms,
                                  String customName,
                                  Map<String, String> stateModels) {
        this.id = id;
        this.items = items == null ? List.of() : items;
        this.geoId = geoId;
        this.textureId = textureId;
        this.animationFiles = animationFiles == null ? List.of() : animationFiles;
        this.modelPartsAnimation = modelPartsAnimation == null ? List.of() : modelPartsAnimation;
        this.definitionParticleEffects = definitionParticleEffects == null ? List.of() : new ArrayList<>(definitionParticleEffects);
        this.displayTransforms = displayTransforms == null ? Map.of() : displayTransforms;
        this.boneEmission = boneEmission == null ? Map.of() : new HashMap<>(boneEmission);
        this.boneTextures = boneTextures == null ? Map.of() : new HashMap<>(boneTextures);
        this.boneTextureAnim = boneTextureAnim == null ? Map.of() : new HashMap<>(boneTextureAnim);
        this.dynamicBoneTextures = dynamicBoneTextures == null ? List.of() : List.copyOf(dynamicBoneTextures);
        this.boneMirror = boneMirror == null ? Map.of() : new HashMap<>(boneMirror);
        this.bonePhysics = bonePhysics == null ? Map.of() : new HashMap<>(bonePhysics);
        this.disablePhysicsBones = disablePhysicsBones == null ? Set.of() : new HashSet<>(disablePhysicsBones);
        this.cameraTransparentBones = cameraTransparentBones == null ? Set.of() : new HashSet<>(cameraTransparentBones);
        this.boneEmissionBlur = boneEmissionBlur;
        this.boneEmissionClamp = boneEmissionClamp;
        // The parser already limits strength to 0 to 100, and it goes through
        // class_3532.method_15340 with those bounds again here because resolveStateVariant passes
        // values back in.
        this.boneEmissionStrength = class_3532.method_15340(boneEmissionStrength, 0, 100);
        this.textureAnimFrames = textureAnimFrames < 1 ? 1 : textureAnimFrames;
        this.textureAnimFrameTime = textureAnimFrameTime < 1 ? 1 : textureAnimFrameTime;
        // Unlike frames and frametime, which rise to 1, a frame height below 1 becomes 0, the
        // marker for no height; for example -5 gives 0 and 16 stays 16.
        this.textureAnimFrameHeight = textureAnimFrameHeight < 1 ? 0 : textureAnimFrameHeight;
        this.physicsFeedback = physicsFeedback;
        this.customName = customName;
        // Map.copyOf rejects null keys and values; parseStateModels never puts either.
        this.stateModels = stateModels == null ? Map.of() : Map.copyOf(stateModels);
    }

    /**
     * Returns definitions in a stable, case-insensitive id order and skips every file that fails
     * to parse; a null manager yields an empty list.
     */
    static List<BedrockItemDefinition> loadAll(net.minecraft.class_3300 manager) {
        if (manager == null) {
            return List.of();
        }
        Map<class_2960, net.minecraft.class_3298> found = new HashMap<>();
        // The first lookup accepts only JSON files directly under the definitions folder path.
        found.putAll(manager.method_14488("punchy/model_parts_items/definitions",
                loc -> loc.method_12832().startsWith("punchy/model_parts_items/definitions/")
                        && loc.method_12832().endsWith(".json")));
        // Only when the first lookup finds nothing, a wider search accepts any JSON under
        // punchy/model_parts_items whose path contains a definitions folder at any depth.
        if (found.isEmpty()) {
            found.putAll(manager.method_14488("punchy/model_parts_items",
                    loc -> loc.method_12832().contains("/definitions/")
                            && loc.method_12832().endsWith(".json")));
        }
        if (found.isEmpty()) {
            return List.of();
        }
        List<class_2960> ids = new ArrayList<>(found.keySet());
        // Sorting by the full id text ignoring case makes the result order independent of the
        // map's iteration order; for example "punchy:a.json" sorts before "punchy:B.json".
        ids.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        List<BedrockItemDefinition> defs = new ArrayList<>();
        for (class_2960 id : ids) {
            net.minecraft.class_3298 res = found.get(id);
            if (res == null) continue;
            BedrockItemDefinition def = parse(id, res);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    /**
     * Reads one definition file and returns null when the JSON is malformed, when any read throws,
     * or when items, geo or texture is missing; otherwise every optional block falls back to its
     * defaults.
     */
    private static BedrockItemDefinition parse(class_2960 id, net.minecraft.class_3298 res) {
        try (InputStreamReader reader = new InputStreamReader(res.method_14482())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<String> items = new ArrayList<>();
            // An "items" array takes precedence over a single "item" string; blank and
            // non-primitive entries are skipped and the rest trimmed.
            if (json.has("items")) {
                JsonArray arr = json.getAsJsonArray("items");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el == null || !el.isJsonPrimitive()) continue;
                        String value = el.getAsString();
                        if (value == null || value.isBlank()) continue;
                        items.add(value.trim());
                    }
                }
            } else if (json.has("item")) {
                String value = json.get("item").getAsString();
                if (value != null && !value.isBlank()) {
                    items.add(value.trim());
                }
            }
            // Both ids come from class_2960.method_12829; only the texture id is normalized to a
            // textures path with a png suffix.
            class_2960 geoId = json.has("geo") ? class_2960.method_12829(json.get("geo").getAsString()) : null;
            class_2960 textureId = json.has("texture") ? class_2960.method_12829(json.get("texture").getAsString()) : null;
            if (textureId != null) {
                textureId = normalizeTextureId(textureId);
            }

            List<class_2960> animations = new ArrayList<>();
            // An "animations" array takes precedence over a single "animation" string; entries
            // that do not parse to an id are skipped.
            if (json.has("animations")) {
                JsonArray arr = json.getAsJsonArray("animations");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el == null || !el.isJsonPrimitive()) continue;
                        class_2960 animId = class_2960.method_12829(el.getAsString());
                        if (animId != null) {
                            animations.add(animId);
                        }
                    }
                }
            } else if (json.has("animation")) {
                class_2960 animId = class_2960.method_12829(json.get("animation").getAsString());
                if (animId != null) {
                    animations.add(animId);
                }
            }

            List<PunchyTuningConfig.CustomAnimationEntry> modelParts = new ArrayList<>();
            // Each object entry is deserialized as a CustomAnimationEntry; non-object entries are
            // skipped.
            if (json.has("modelPartsAnimation")) {
                JsonArray arr = json.getAsJsonArray("modelPartsAnimation");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el == null || !el.isJsonObject()) continue;
                        PunchyTuningConfig.CustomAnimationEntry entry =
                                GSON.fromJson(el, PunchyTuningConfig.CustomAnimationEntry.class);
                        if (entry != null) {
                            modelParts.add(entry);
                        }
                    }
                }
            }

            Map<class_1306, DisplayTransform> display = new HashMap<>();
            // Third-person blocks are preferred for each hand, falling back to the first-person
            // block when the third-person one is absent.
            if (json.has("display")) {
                JsonObject displayObj = json.getAsJsonObject("display");
                DisplayTransform right = readDisplay(displayObj, "thirdperson_righthand");
                if (right == null) {
                    right = readDisplay(displayObj, "firstperson_righthand");
                }
                if (right != null) display.put(class_1306.field_6183, right);
                DisplayTransform left = readDisplay(displayObj, "thirdperson_lefthand");
                if (left == null) {
                    left = readDisplay(displayObj, "firstperson_lefthand");
                }
                if (left != null) display.put(class_1306.field_6182, left);
            }
            String customName = null;
            // "customName" takes precedence over "name"; a blank value leaves the definition
            // without a custom name.
            if (json.has("customName")) {
                String value = json.get("customName").getAsString();
                if (value != null && !value.isBlank()) {
                    customName = value;
                }
            } else if (json.has("name")) {
                String value = json.get("name").getAsString();
                if (value != null && !value.isBlank()) {
                    customName = value;
                }
            }

            // The required fields are checked only after display and name parsing, so a missing
            // item, geo or texture returns null regardless of what else the file contains.
            if (items.isEmpty() || geoId == null || textureId == null) {
                return null;
            }
            boolean physicsFeedback = false;
            // Only the first key present among the three aliases is read; if that one holds a
            // non-primitive value the flag stays false even when a later alias is set.
            if (json.has("physicsFeedback")) {
                JsonElement value = json.get("physicsFeedback");
                if (value != null && value.isJsonPrimitive()) {
                    physicsFeedback = value.getAsBoolean();
                }
            } else if (json.has("fallingFeedBack")) {
                JsonElement value = json.get("fallingFeedBack");
                if (value != null && value.isJsonPrimitive()) {
                    physicsFeedback = value.getAsBoolean();
                }
            } else if (json.has("fallingFeedback")) {
                JsonElement value = json.get("fallingFeedback");
                if (value != null && value.isJsonPrimitive()) {
                    physicsFeedback = value.getAsBoolean();
                }
            }
            // Defaults used when a block is absent or yields nothing; they match the constructor's
            // own fallbacks.
            Map<String, Integer> boneEmission = Map.of();
            boolean boneEmissionBlur = false;
            boolean boneEmissionClamp = false;
            int boneEmissionStrength = 100;
            int textureAnimFrames = 1;
            int textureAnimFrameTime = 1;
            int textureAnimFrameHeight = 0;
            Map<String, class_2960> boneTextures = Map.of();
            Map<String, TextureAnimSpec> boneTextureAnim = Map.of();
            List<DynamicBoneTextureSpec> dynamicBoneTextures = List.of();
            Map<String, BoneMirrorSpec> boneMirror = Map.of();
            Map<String, BonePhysicsSpec> bonePhysics = Map.of();
            java.util.Set<String> disablePhysicsBones = Set.of();
            java.util.Set<String> cameraTransparentBones = Set.of();
            // Inside bone_emission, the keys blur, clamp and strength (or intensity or brightness)
            // are settings matched ignoring case, and every other key is a bone name with a
            // numeric level. For example {"glow": 150, "eye": 0, "strength": -3} gives the
            // emission map {glow=100}, strength 0, with eye dropped because its level is zero.
            if (json.has("bone_emission") && json.get("bone_emission").isJsonObject()) {
                JsonObject boneObj = json.getAsJsonObject("bone_emission");
                if (boneObj != null) {
                    Map<String, Integer> tmp = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : boneObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank()) continue;
                        if ("blur".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                boneEmissionBlur = entry.getValue().getAsBoolean();
                            }
                            continue;
                        }
                        if ("clamp".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                boneEmissionClamp = entry.getValue().getAsBoolean();
                            }
                            continue;
                        }
                        // Strength accepts three key names; if more than one is present, whichever
                        // the object iterates last wins.
                        if ("strength".equalsIgnoreCase(key)
                                || "intensity".equalsIgnoreCase(key)
                                || "brightness".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                int strength = entry.getValue().getAsInt();
                                if (strength < 0) strength = 0;
                                if (strength > 100) strength = 100;
                                boneEmissionStrength = strength;
                            }
                            continue;
                        }
                        // Bone entries need a numeric primitive; strings and objects are skipped
                        // rather than raising an error.
                        JsonElement value = entry.getValue();
                        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                            continue;
                        }
                        int emission = value.getAsInt();
                        if (emission < 0) emission = 0;
                        else if (emission > 100) emission = 100;
                        // Zero-level bones are left out so the map only lists bones that actually
                        // glow.
                        if (emission > 0) {
                            tmp.put(key, emission);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneEmission = tmp;
                    }
                }
            }
            // bone_textures accepts either an object mapping bone name to texture or an array of
            // {texture, bones} groups; each texture is normalized, and a bone listed twice keeps
            // the texture seen last.
            if (json.has("bone_textures")) {
                JsonElement boneTexEl = json.get("bone_textures");
                if (boneTexEl.isJsonObject()) {
                    JsonObject texObj = boneTexEl.getAsJsonObject();
                    Map<String, class_2960> tmp = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : texObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank()) continue;
                        if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) continue;
                        key = key.trim();
                        class_2960 texId = class_2960.method_12829(entry.getValue().getAsString());
                        if (texId == null) continue;
                        texId = normalizeTextureId(texId);
                        tmp.put(key, texId);
                    }
                    if (!tmp.isEmpty()) {
                        boneTextures = tmp;
                    }
                } else if (boneTexEl.isJsonArray()) {
                    JsonArray arr = boneTexEl.getAsJsonArray();
                    Map<String, class_2960> tmp = new HashMap<>();
                    for (JsonElement el : arr) {
                        if (el == null || !el.isJsonObject()) continue;
                        JsonObject obj = el.getAsJsonObject();
                        if (!obj.has("texture") || !obj.get("texture").isJsonPrimitive()) continue;
                        class_2960 texId = class_2960.method_12829(obj.get("texture").getAsString());
                        if (texId == null) continue;
                        texId = normalizeTextureId(texId);
                        // A group without a bones array is skipped, as is a group whose texture
                        // does not parse.
                        JsonArray bones = obj.has("bones") ? obj.getAsJsonArray("bones") : null;
                        if (bones == null) continue;
                        for (JsonElement boneEl : bones) {
                            if (boneEl == null || !boneEl.isJsonPrimitive()) continue;
                            String boneName = boneEl.getAsString();
                            if (boneName == null || boneName.isBlank()) continue;
                            tmp.put(boneName.trim(), texId);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneTextures = tmp;
                    }
                }
            }
            // Each given value is raised to at least 1, so "frame_height": 0 becomes 1, whereas an
            // absent frame_height stays at the default 0.
            if (json.has("texture_anim") && json.get("texture_anim").isJsonObject()) {
                JsonObject animObj = json.getAsJsonObject("texture_anim");
                if (animObj.has("frames")) {
                    textureAnimFrames = Math.max(1, animObj.get("frames").getAsInt());
                }
                if (animObj.has("frametime")) {
                    textureAnimFrameTime = Math.max(1, animObj.get("frametime").getAsInt());
                }
                if (animObj.has("frame_height")) {
                    textureAnimFrameHeight = Math.max(1, animObj.get("frame_height").getAsInt());
                }
            }
            // Each bone gets its own TextureAnimSpec; entries whose value is not an object are
            // skipped.
            if (json.has("bone_texture_anim") && json.get("bone_texture_anim").isJsonObject()) {
                JsonObject animObj = json.getAsJsonObject("bone_texture_anim");
                if (animObj != null) {
                    Map<String, TextureAnimSpec> tmp = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : animObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank()) continue;
                        if (entry.getValue() == null || !entry.getValue().isJsonObject()) continue;
                        TextureAnimSpec spec = TextureAnimSpec.fromJson(entry.getValue().getAsJsonObject());
                        if (spec != null) {
                            tmp.put(key, spec);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneTextureAnim = tmp;
                    }
                }
            }
            // The snake_case key is read in preference to the camelCase key.
            if (json.has("dynamic_bone_textures")) {
                dynamicBoneTextures = parseDynamicBoneTextures(json.get("dynamic_bone_textures"));
            } else if (json.has("dynamicBoneTextures")) {
                dynamicBoneTextures = parseDynamicBoneTextures(json.get("dynamicBoneTextures"));
            }
            // Bone names are trimmed, and a value that is neither a primitive nor an object yields
            // no spec.
            if (json.has("bone_mirror")) {
                JsonElement mirrorEl = json.get("bone_mirror");
                if (mirrorEl != null && mirrorEl.isJsonObject()) {
                    Map<String, BoneMirrorSpec> tmp = new HashMap<>();
                    JsonObject mirrorObj = mirrorEl.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : mirrorObj.entrySet()) {
                        String bone = entry.getKey();
                        if (bone == null || bone.isBlank() || entry.getValue() == null) continue;
                        BoneMirrorSpec spec = BoneMirrorSpec.fromJson(entry.getValue());
                        if (spec != null) {
                            tmp.put(bone.trim(), spec);
                        }
                    }
                    if (!tmp.isEmpty()) {
                        boneMirror = tmp;
                    }
                }
            }
            // bone_physics is preferred over bonePhysics; parseBonePhysics returns an empty map
            // for an absent value.
            JsonElement bonePhysicsEl = null;
            if (json.has("bone_physics")) {
                bonePhysicsEl = json.get("bone_physics");
            } else if (json.has("bonePhysics")) {
                bonePhysicsEl = json.get("bonePhysics");
            }
            bonePhysics = parseBonePhysics(bonePhysicsEl);
            // Only an array is read; disable_physics_bones is preferred over
            // disable_pendulum_bones, and blank names are skipped.
            JsonElement physicsEl = null;
            if (json.has("disable_physics_bones")) {
                physicsEl = json.get("disable_physics_bones");
            } else if (json.has("disable_pendulum_bones")) {
                physicsEl = json.get("disable_pendulum_bones");
            }
            if (physicsEl != null && physicsEl.isJsonArray()) {
                Set<String> tmp = new HashSet<>();
                for (JsonElement el : physicsEl.getAsJsonArray()) {
                    if (el == null || !el.isJsonPrimitive()) continue;
                    String name = el.getAsString();
                    if (name == null || name.isBlank()) continue;
                    tmp.add(name.trim());
                }
                if (!tmp.isEmpty()) {
                    disablePhysicsBones = tmp;
                }
            }
            // camera_transparent_bones is preferred over inside_visible_bones; both must be arrays
            // of names.
            JsonElement cameraTransparentEl = null;
            if (json.has("camera_transparent_bones")) {
                cameraTransparentEl = json.get("camera_transparent_bones");
            } else if (json.has("inside_visible_bones")) {
                cameraTransparentEl = json.get("inside_visible_bones");
            }
            if (cameraTransparentEl != null) {
                Set<String> tmp = parseBoneNameSet(cameraTransparentEl);
                if (!tmp.isEmpty()) {
                    cameraTransparentBones = tmp;
                }
            }
            // Unlike the aliased keys above, all five particle keys are read and their scripts
            // appended in key order.
            List<String> definitionParticleEffects = readDefinitionParticleEffects(json);
            Map<String, String> stateModels = parseStateModels(json.get("state_models"));

            return new BedrockItemDefinition(
                    id,
                    items,
                    geoId,
                    textureId,
                    animations,
                    modelParts,
                    definitionParticleEffects,
                    boneEmission,
                    boneTextures,
                    boneTextureAnim,
                    dynamicBoneTextures,
                    boneMirror,
                    bonePhysics,
                    disablePhysicsBones,
                    cameraTransparentBones,
                    boneEmissionBlur,
                    boneEmissionClamp,
                    boneEmissionStrength,
                    textureAnimFrames,
                    textureAnimFrameTime,
                    textureAnimFrameHeight,
                    physicsFeedback,
                    display,
                    customName,
                    stateModels
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts one object mapping bone names to physics specs, or an array of such objects whose
     * specs for the same bone are merged in array order; anything else yields an empty immutable
     * map.
     */
    static Map<String, BonePhysicsSpec> parseBonePhysics(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Map.of();
        }
        Map<String, BonePhysicsSpec> out = new HashMap<>();
        if (element.isJsonObject()) {
            appendBonePhysicsObject(out, element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (child != null && child.isJsonObject()) {
                    appendBonePhysicsObject(out, child.getAsJsonObject());
                }
            }
        }
        return out.isEmpty() ? Map.of() : out;
    }

    /**
     * Only entries whose value is an object with a non-blank "geo" primitive are kept; for example
     * {"Open ": {"geo": "punchy:chest_open"}} stores open mapped to punchy:chest_open.
     */
    private static Map<String, String> parseStateModels(JsonElement element) {
        if (element == null || !element.isJsonObject()) return Map.of();
        Map<String, String> states = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonElement geo = entry.getValue().getAsJsonObject().get("geo");
            if (geo != null && geo.isJsonPrimitive() && !geo.getAsString().isBlank()) {
                states.put(entry.getKey().trim().toLowerCase(java.util.Locale.ROOT), geo.getAsString().trim());
            }
        }
        return states.isEmpty() ? Map.of() : states;
    }

    /**
     * Returns this definition when the state is blank, has no mapping, or its geo string does not
     * parse; otherwise returns a cached copy that differs only in its geo id.
     */
    BedrockItemDefinition resolveStateVariant(String state) {
        if (state == null || state.isBlank()) return this;
        String geo = stateModels.get(state.trim().toLowerCase(java.util.Locale.ROOT));
        if (geo == null) return this;
        // The cache is looked up and filled with the state string exactly as passed, while the
        // mapping lookup above uses its trimmed lower-case form.
        BedrockItemDefinition cached = resolvedStateCache.get(state);
        if (cached != null) return cached;
        class_2960 stateGeoId = class_2960.method_12829(geo);
        if (stateGeoId == null) return this;
        // The copy gets an empty state map, so calling resolveStateVariant on a variant always
        // returns the variant itself.
        BedrockItemDefinition resolved = new BedrockItemDefinition(
                id, items, stateGeoId, textureId, animationFiles, modelPartsAnimation,
                definitionParticleEffects, boneEmission, boneTextures, boneTextureAnim, dynamicBoneTextures,
                boneMirror, bonePhysics, disablePhysicsBones, cameraTransparentBones,
                boneEmissionBlur, boneEmissionClamp, boneEmissionStrength, textureAnimFrames,
                textureAnimFrameTime, textureAnimFrameHeight, physicsFeedback, displayTransforms, customName, Map.of());
        // Without a stored manager the variant has no geo model, clips or texture sizes until
        // something calls its own loadResources.
        if (resourceManager != null) {
            resolved.loadResources(resourceManager);
        }
        resolvedStateCache.put(state, resolved);
        return resolved;
    }

    /**
     * Uses the same trimmed, lower-case key form as resolveStateVariant, so "Open" and "open "
     * both match a state stored as open.
     */
    boolean hasStateModel(String state) {
        return state != null && stateModels.containsKey(state.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * A single object yields at most one spec; in an array, non-objects and specs rejected by
     * fromJson are skipped.
     */
    private static List<DynamicBoneTextureSpec> parseDynamicBoneTextures(JsonElement element) {
        if (element == null || element.isJsonNull()) return List.of();
        List<DynamicBoneTextureSpec> out = new ArrayList<>();
        if (element.isJsonObject()) {
            DynamicBoneTextureSpec spec = DynamicBoneTextureSpec.fromJson(element.getAsJsonObject());
            if (spec != null) out.add(spec);
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (child == null || !child.isJsonObject()) continue;
                DynamicBoneTextureSpec spec = DynamicBoneTextureSpec.fromJson(child.getAsJsonObject());
                if (spec != null) out.add(spec);
            }
        }
        return out.isEmpty() ? List.of() : out;
    }

    /**
     * Specs for which isEmpty holds are dropped, so an entry that sets only percents or pendulum
     * settings without enabling creature, slime or a pendulum mode has no effect; a bone seen
     * again is merged with its earlier spec.
     */
    private static void appendBonePhysicsObject(Map<String, BonePhysicsSpec> out, JsonObject object) {
        if (object == null) return;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            BonePhysicsSpec spec = BonePhysicsSpec.fromJson(entry.getValue());
            if (spec == null || spec.isEmpty()) continue;
            key = key.trim();
            BonePhysicsSpec previous = out.get(key);
            out.put(key, previous == null ? spec : previous.merge(spec));
        }
    }

    /**
     * Returns a new mutable set even when it is empty; the caller keeps its default when the set
     * is empty.
     */
    private static java.util.Set<String> parseBoneNameSet(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return Set.of();
        }
        java.util.Set<String> out = new HashSet<>();
        for (JsonElement el : element.getAsJsonArray()) {
            if (el == null || !el.isJsonPrimitive()) continue;
            String value = el.getAsString();
            if (value == null || value.isBlank()) continue;
            out.add(value.trim());
        }
        return out;
    }

    private static List<String> readDefinitionParticleEffects(JsonObject json) {
        if (json == null) return List.of();
        List<String> out = new ArrayList<>();
        appendDefinitionParticleEffects(out, json.get("particle"));
        appendDefinitionParticleEffects(out, json.get("particles"));
        appendDefinitionParticleEffects(out, json.get("particle_effects"));
        appendDefinitionParticleEffects(out, json.get("particle_emission"));
        appendDefinitionParticleEffects(out, json.get("particleEmission"));
        return out.isEmpty() ? List.of() : out;
    }

    /**
     * Arrays are flattened recursively, objects become scripts, strings are normalized, and
     * numbers and booleans are ignored; blank results are never added.
     */
    private static void appendDefinitionParticleEffects(List<String> out, JsonElement element) {
        if (out == null || element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                appendDefinitionParticleEffects(out, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            String fromObject = definitionParticleObjectToScript(element.getAsJsonObject());
            if (fromObject != null && !fromObject.isBlank()) {
                out.add(fromObject);
            }
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String normalized = normalizeDefinitionParticleEffect(element.getAsString());
            if (normalized != null && !normalized.isBlank()) {
                out.add(normalized);
            }
        }
    }

    /**
     * Strings already written as particle(...) pass through unchanged; a string containing "=" is
     * wrapped as a parameter list, so "type=flame, count=3" becomes "particle(type=flame,
     * count=3)"; a plain id becomes particle(type=...) with the parsed id's text; anything else
     * gives null.
     */
    private static String normalizeDefinitionParticleEffect(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) {
            return trimmed;
        }
        if (trimmed.contains("=")) {
            return "particle(" + trimmed + ")";
        }
        class_2960 parsed = class_2960.method_12829(trimmed);
        if (parsed != null) {
            return "particle(type=" + parsed + ")";
        }
        return null;
    }

    /**
     * Turns an object into "particle(key=value, ...)" in the object's key order, skipping
     * "enabled" and the emission render hints, expanding triggers and on_animation into their own
     * tokens. For example {"type": "punchy:spark", "count": 3, "offset": [0, 1, 0]} becomes
     * particle(type=punchy:spark, count=3, offset=0:1:0). An "enabled" primitive reading false
     * suppresses the effect, and an object with no usable keys also gives null.
     */
    private static String definitionParticleObjectToScript(JsonObject object) {
        if (object == null) return null;
        if (object.has("enabled")
                && object.get("enabled").isJsonPrimitive()
                && !object.get("enabled").getAsBoolean()) {
            return null;
        }
        java.util.StringJoiner joiner = new java.util.StringJoiner(", ");
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank() || "enabled".equalsIgnoreCase(key)) continue;
            if (isIgnoredDefinitionParticleRenderHint(key)) continue;
            if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
                appendDefinitionTriggerTokens(joiner, entry.getValue().getAsJsonObject());
                continue;
            }
            if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
                appendOnAnimationTokens(joiner, entry.getValue().getAsJsonObject());
                continue;
            }
            String value = definitionParticleValueToToken(entry.getValue());
            if (value != null && !value.isBlank()) {
                joiner.add(key.trim() + "=" + value);
            }
        }
        String body = joiner.toString();
        if (body.isBlank()) return null;
        return "particle(" + body + ")";
    }

    /**
     * Keys are compared trimmed and lower-cased, so "Emissive_Strength" is also skipped.
     */
    private static boolean isIgnoredDefinitionParticleRenderHint(String key) {
        if (key == null || key.isBlank()) return false;
        String normalized = key.trim().toLowerCase(java.util.Locale.ROOT);
        return "emissive_strength".equals(normalized)
                || "emission_strength".equals(normalized)
                || "emissive_blur".equals(normalized)
                || "emission_blur".equals(normalized)
                || "emissive_clamp".equals(normalized)
                || "emission_clamp".equals(normalized);
    }

    /**
     * Converts one parameter value to token text, or null when it cannot be expressed.
     */
    private static String definitionParticleValueToToken(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            boolean allPrimitive = true;
            for (JsonElement element : arr) {
                if (element == null || !element.isJsonPrimitive()) {
                    allPrimitive = false;
                    break;
                }
            }
            if (!allPrimitive) return null;
            // A three-element array reads as a vector joined with colons, [1, 2, 3] giving 1:2:3,
            // while any other length is a list joined with pipes, [1, 2] giving 1|2; an empty
            // array gives an empty string, which the caller skips as blank.
            if (arr.size() == 3) {
                java.util.StringJoiner vecJoiner = new java.util.StringJoiner(":");
                for (JsonElement element : arr) {
                    vecJoiner.add(element.getAsString());
                }
                return vecJoiner.toString();
            }
            java.util.StringJoiner listJoiner = new java.util.StringJoiner("|");
            for (JsonElement element : arr) {
                listJoiner.add(element.getAsString());
            }
            return listJoiner.toString();
        }
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            // An object is accepted only with primitive x, y and z, producing the same colon form
            // as a three-element array; other objects give null.
            if (obj.has("x") && obj.has("y") && obj.has("z")
                    && obj.get("x").isJsonPrimitive()
                    && obj.get("y").isJsonPrimitive()
                    && obj.get("z").isJsonPrimitive()) {
                return obj.get("x").getAsString()
                        + ":" + obj.get("y").getAsString()
                        + ":" + obj.get("z").getAsString();
            }
        }
        return null;
    }

    /**
     * Each trigger emits at most one token through its aliases, and the tokens follow a fixed
     * order: the seven boolean triggers, then falling, then biomes.
     */
    private static void appendDefinitionTriggerTokens(java.util.StringJoiner joiner, JsonObject triggers) {
        if (joiner == null || triggers == null) return;
        appendTrueTrigger(joiner, triggers, "trigger_jump", "jump", "triggerJump");
        appendTrueTrigger(joiner, triggers, "trigger_landing", "landing", "triggerLanding");
        appendTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "triggerWalking");
        appendTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "triggerSprinting");
        appendTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "triggerSwimming");
        appendTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "triggerAttacking");
        appendTrueTrigger(joiner, triggers, "trigger_mining", "mining", "triggerMining");
        // A primitive falling value adds the token only when it reads true, while any falling
        // object adds it unconditionally, plus a minimum height when one of the height keys is
        // numeric.
        JsonElement falling = triggers.get("falling");
        if (falling != null && !falling.isJsonNull()) {
            if (falling.isJsonPrimitive()) {
                if (readBoolean(falling, false)) {
                    joiner.add("trigger_falling=true");
                }
            } else if (falling.isJsonObject()) {
                JsonObject obj = falling.getAsJsonObject();
                joiner.add("trigger_falling=true");
                Float minBlocks = readFallingMinBlocks(obj);
                if (minBlocks != null) {
                    joiner.add("trigger_falling_min_blocks=" + minBlocks.floatValue());
                }
            }
        }
        // Biome names are joined with pipes, so ["plains", "desert"] yields
        // trigger_biomes=plains|desert.
        JsonElement biome = triggers.get("biome");
        List<String> biomeNames = readTriggerBiomeNames(biome);
        if (!biomeNames.isEmpty()) {
            joiner.add("trigger_biomes=" + String.join("|", biomeNames));
        }
    }

    /**
     * The name is trimmed and skipped when blank, while the timecode is copied as its raw
     * primitive text.
     */
    private static void appendOnAnimationTokens(java.util.StringJoiner joiner, JsonObject onAnimation) {
        if (joiner == null || onAnimation == null) return;
        JsonElement name = onAnimation.get("name");
        JsonElement timecode = onAnimation.get("timecode");
        if (name != null && name.isJsonPrimitive()) {
            String n = name.getAsString();
            if (n != null && !n.isBlank()) {
                joiner.add("on_animation_name=" + n.trim());
            }
        }
        if (timecode != null && timecode.isJsonPrimitive()) {
            joiner.add("on_animation_timecode=" + timecode.getAsString());
        }
    }

    /**
     * Scans the aliases in order and adds "tokenKey=true" for the first one that reads true; an
     * alias reading false does not stop the scan, so {"walking": false, "triggerWalking": true}
     * still adds trigger_walking=true.
     */
    private static void appendTrueTrigger(java.util.StringJoiner joiner, JsonObject triggers, String tokenKey, String... keys) {
        if (joiner == null || triggers == null || tokenKey == null || keys == null || keys.length == 0) return;
        for (String key : keys) {
            if (key == null || key.isBlank()) continue;
            JsonElement element = triggers.get(key);
            if (readBoolean(element, false)) {
                joiner.add(tokenKey + "=true");
                return;
            }
        }
    }

    /**
     * Booleans are taken as they are; numbers read as true when their int value is non-zero, so
     * 0.5 reads as false; strings true, 1 and yes or false, 0 and no count ignoring case and
     * surrounding space; anything else, or a failed read, returns the fallback.
     */
    private static boolean readBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return fallback;
        try {
            if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
            if (element.getAsJsonPrimitive().isNumber()) return element.getAsInt() != 0;
            if (!element.getAsJsonPrimitive().isString()) return fallback;
            String value = element.getAsString();
            if (value == null) return fallback;
            String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
            if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) return true;
            if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) return false;
        } catch (Exception ignored) {
            return fallback;
        }
        return fallback;
    }

    /**
     * The first key holding a number wins and negative values become 0, so {"minHeight": -2}
     * yields 0.0; null means no key held a number.
     */
    private static Float readFallingMinBlocks(JsonObject obj) {
        if (obj == null) return null;
        String[] keys = {"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
        for (String key : keys) {
            JsonElement element = obj.get(key);
            if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                float value = element.getAsFloat();
                return value < 0.0F ? 0.0F : value;
            }
        }
        return null;
    }

    /**
     * Accepts a name string, an array of strings, or an object whose names or biomes list takes
     * priority over a single name or biome entry, read recursively with these same rules; blank
     * names are dropped and the rest trimmed.
     */
    private static List<String> readTriggerBiomeNames(JsonElement biome) {
        if (biome == null || biome.isJsonNull()) return List.of();
        List<String> out = new ArrayList<>();
        if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
            String value = biome.getAsString();
            if (value != null && !value.isBlank()) out.add(value.trim());
            return out;
        }
        if (biome.isJsonArray()) {
            for (JsonElement element : biome.getAsJsonArray()) {
                if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) continue;
                String value = element.getAsString();
                if (value != null && !value.isBlank()) out.add(value.trim());
            }
            return out;
        }
        if (!biome.isJsonObject()) return out;
        JsonObject obj = biome.getAsJsonObject();
        JsonElement names = obj.get("names");
        if (names == null) names = obj.get("biomes");
        if (names != null) {
            out.addAll(readTriggerBiomeNames(names));
            return out;
        }
        JsonElement one = obj.get("name");
        if (one == null) one = obj.get("biome");
        if (one != null) {
            out.addAll(readTriggerBiomeNames(one));
        }
        return out;
    }

    /**
     * Returns null when the key is absent; otherwise the key's value is read as an object and
     * converted.
     */
    private static DisplayTransform readDisplay(JsonObject displayObj, String key) {
        if (displayObj == null || key == null) return null;
        if (!displayObj.has(key)) return null;
        JsonObject entry = displayObj.getAsJsonObject(key);
        return DisplayTransform.fromJson(entry);
    }

    class_2960 getId() {
        return id;
    }

    List<String> getItems() {
        return items;
    }

    class_2960 getGeoId() {
        return geoId;
    }

    class_2960 getTextureId() {
        return textureId;
    }

    List<class_2960> getAnimationFiles() {
        return animationFiles;
    }

    List<PunchyTuningConfig.CustomAnimationEntry> getModelPartsAnimation() {
        return modelPartsAnimation;
    }

    List<String> getDefinitionParticleEffects() {
        return definitionParticleEffects;
    }

    Map<String, Integer> getBoneEmission() {
        return boneEmission;
    }

    Map<String, class_2960> getBoneTextures() {
        return boneTextures;
    }

    Map<String, TextureAnimSpec> getBoneTextureAnim() {
        return boneTextureAnim;
    }

    List<DynamicBoneTextureSpec> getDynamicBoneTextures() {
        return dynamicBoneTextures;
    }

    java.util.Set<String> getDisablePhysicsBones() {
        return disablePhysicsBones;
    }

    java.util.Set<String> getCameraTransparentBones() {
        return cameraTransparentBones;
    }

    boolean isBoneEmissionBlur() {
        return boneEmissionBlur;
    }

    boolean isBoneEmissionClamp() {
        return boneEmissionClamp;
    }

    int getBoneEmissionStrength() {
        return boneEmissionStrength;
    }

    int getTextureAnimFrames() {
        return textureAnimFrames;
    }

    int getTextureAnimFrameTime() {
        return textureAnimFrameTime;
    }

    int getTextureAnimFrameHeight() {
        return textureAnimFrameHeight;
    }

    boolean isPhysicsFeedbackEnabled() {
        return physicsFeedback;
    }

    int getTexturePixelWidth() {
        return texturePixelWidth;
    }

    int getTexturePixelHeight() {
        return texturePixelHeight;
    }

    /**
     * Returns the cached array itself, or null when the id was never measured or failed to load.
     */
    int[] getTexturePixelSize(class_2960 id) {
        if (id == null) {
            return null;
        }
        return textureSizeCache.get(id);
    }

    Map<String, BonePhysicsSpec> getBonePhysics() {
        return bonePhysics;
    }

    /**
     * True when at least one bone spec enables creature physics; hasSlimeBonePhysics below applies
     * the same scan to the slime flag.
     */
    boolean hasCreatureBonePhysics() {
        if (bonePhysics == null || bonePhysics.isEmpty()) return false;
        for (BonePhysicsSpec spec : bonePhysics.values()) {
            if (spec != null && spec.enableCreaturePhysics()) return true;
        }
        return false;
    }

    boolean hasSlimeBonePhysics() {
        if (bonePhysics == null || bonePhysics.isEmpty()) return false;
        for (BonePhysicsSpec spec : bonePhysics.values()) {
            if (spec != null && spec.enableSlimePhysics()) return true;
        }
        return false;
    }

    /**
     * With no custom name every stack matches, even a null or empty one; otherwise the stack's
     * name component, read through method_57824, must equal the custom name after trimming both,
     * ignoring case.
     */
    boolean matchesCustomName(class_1799 stack) {
        if (customName == null || customName.isBlank()) {
            return true;
        }
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2561 name = stack.method_57824(class_9334.field_49631);
        if (name == null) {
            return false;
        }
        String value = name.getString();
        if (value == null) {
            return false;
        }
        return value.trim().equalsIgnoreCase(customName.trim());
    }

    boolean hasCustomName() {
        return customName != null && !customName.isBlank();
    }

    /**
     * Returns null for a hand whose display block was absent from the definition.
     */
    DisplayTransform getDisplayTransform(class_1306 arm) {
        return displayTransforms.get(arm);
    }

    /**
     * Rebuilds every resource-backed cache for the given manager, in an order that matters: the
     * geo cache is cleared before the main model loads, texture sizes are measured before dynamic
     * specs are processed, and mirror overrides run last because they edit the freshly loaded
     * clips. A null manager leaves the geo model null and the clip map empty.
     */
    void loadResources(net.minecraft.class_3300 manager) {
        this.resourceManager = manager;
        geoModelCache.clear();
        this.geoModel = loadGeoModel(manager, geoId);
        animations.clear();
        if (manager == null) {
            return;
        }
        textureSizeCache.clear();
        if (textureId != null) {
            loadTextureSize(manager, textureId);
            int[] size = textureSizeCache.get(textureId);
            if (size != null) {
                texturePixelWidth = size[0];
                texturePixelHeight = size[1];
            }
        }
        // Bone override textures are measured too, so getTexturePixelSize can answer for them.
        for (class_2960 tex : boneTextures.values()) {
            loadTextureSize(manager, tex);
        }
        for (DynamicBoneTextureSpec spec : dynamicBoneTextures) {
            if (spec == null) {
                continue;
            }
            // Texture-type specs only need pixel sizes, while geo-type specs preload every named
            // model into geoModelCache for getGeoModel(class_2960); a null fallback is ignored by
            // both loaders.
            if (spec.isTextureType()) {
                loadTextureSize(manager, spec.fallbackResource());
                for (class_2960 tex : spec.resourceMap().values()) {
                    loadTextureSize(manager, tex);
                }
            } else {
                if (spec.fallbackResource() != null) {
                    loadGeoModel(manager, spec.fallbackResource());
                }
                for (class_2960 geo : spec.resourceMap().values()) {
                    loadGeoModel(manager, geo);
                }
            }
        }
        // Clips from later files replace earlier clips with the same name.
        for (class_2960 animId : animationFiles) {
            Map<String, AnimationClip> loaded = BedrockItemAnimationLoader.loadAll(manager, animId);
            if (loaded != null && !loaded.isEmpty()) {
                animations.putAll(loaded);
            }
        }
        if (!boneMirror.isEmpty()) {
            applyBoneMirrorOverrides();
        }
    }

    BedrockItemGeoModel getGeoModel() {
        return geoModel;
    }

    /**
     * A null override or the main geo id gives the main model; any other id gives only what
     * loadResources put in the cache, and null otherwise.
     */
    BedrockItemGeoModel getGeoModel(class_2960 overrideGeoId) {
        if (overrideGeoId == null || overrideGeoId.equals(geoId)) {
            return geoModel;
        }
        return geoModelCache.get(overrideGeoId);
    }

    Map<String, AnimationClip> getAnimations() {
        return animations;
    }

    /**
     * Rewrites keyframes of loaded clips in place for each bone with a mirror spec, so it must run
     * once per freshly loaded set of clips, since a second pass would undo the first. Only an
     * explicit false value triggers a change: position false negates the x offset, and rotation
     * false negates the x and y Euler angles, so (30, -45, 10) becomes (-30, 45, 10).
     */
    private void applyBoneMirrorOverrides() {
        for (Map.Entry<String, AnimationClip> clipEntry : animations.entrySet()) {
            AnimationClip clip = clipEntry.getValue();
            if (clip == null) continue;
            for (Map.Entry<String, BoneTrack> trackEntry : clip.getTracks().entrySet()) {
                String boneName = trackEntry.getKey();
                if (boneName == null) continue;
                BoneMirrorSpec spec = boneMirror.get(boneName);
                if (spec == null || spec.isDefault()) continue;
                BoneTrack track = trackEntry.getValue();
                if (track == null) continue;
                for (Keyframe key : track.getKeyframes()) {
                    if (key == null) continue;
                    // Comparing with == against Boolean.FALSE works because boxing a false
                    // primitive yields that same cached instance, and a null field never matches.
                    if (spec.mirrorPosition == Boolean.FALSE && key.position() != null) {
                        key.position().x = -key.position().x;
                    }
                    if (spec.mirrorRotation == Boolean.FALSE && key.rotationEuler() != null) {
                        key.rotationEuler().x = -key.rotationEuler().x;
                        key.rotationEuler().y = -key.rotationEuler().y;
                        if (key.rotation() != null) {
                            // The quaternion is rebuilt from the changed Euler degrees so it
                            // agrees with them; the z angle keeps its value.
                            float rx = (float) Math.toRadians(key.rotationEuler().x);
                            float ry = (float) Math.toRadians(key.rotationEuler().y);
                            float rz = (float) Math.toRadians(key.rotationEuler().z);
                            key.rotation().set(new Quaternionf().rotationXYZ(rx, ry, rz));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only successful loads are cached, so a model that failed to load is tried again on the next
     * request.
     */
    private BedrockItemGeoModel loadGeoModel(net.minecraft.class_3300 manager, class_2960 modelId) {
        if (manager == null || modelId == null) return null;
        BedrockItemGeoModel cached = geoModelCache.get(modelId);
        if (cached != null) return cached;
        BedrockItemGeoModel loaded = BedrockItemGeoLoader.load(manager, modelId);
        if (loaded != null) {
            geoModelCache.put(modelId, loaded);
        }
        return loaded;
    }

    /**
     * One hand's display transform read from the definition's display block: rotation, translation
     * and scale, each split into x, y and z.
     */
    static final class DisplayTransform {
        final float rotX;
        final float rotY;
        final float rotZ;
        final float transX;
        final float transY;
        final float transZ;
        final float scaleX;
        final float scaleY;
        final float scaleZ;

        private DisplayTransform(float rotX, float rotY, float rotZ,
                                 float transX, float transY, float transZ,
                                 float scaleX, float scaleY, float scaleZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.transX = transX;
            this.transY = transY;
            this.transZ = transZ;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        /**
         * Missing rotation and translation default to zeros and missing scale to ones, so an empty
         * block gives an identity transform.
         */
        static DisplayTransform fromJson(JsonObject obj) {
            if (obj == null) return null;
            float[] rot = readVec3(obj, "rotation", 0.0f, 0.0f, 0.0f);
            float[] trans = readVec3(obj, "translation", 0.0f, 0.0f, 0.0f);
            float[] scale = readVec3(obj, "scale", 1.0f, 1.0f, 1.0f);
            return new DisplayTransform(rot[0], rot[1], rot[2],
                    trans[0], trans[1], trans[2],
                    scale[0], scale[1], scale[2]);
        }

        /**
         * An array shorter than three falls back to the defaults, and elements past the third are
         * ignored.
         */
        private static float[] readVec3(JsonObject obj, String key, float defX, float defY, float defZ) {
            if (obj == null || !obj.has(key)) return new float[]{defX, defY, defZ};
            JsonArray arr = obj.getAsJsonArray(key);
            if (arr == null || arr.size() < 3) return new float[]{defX, defY, defZ};
            return new float[]{arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat()};
        }
    }

    /**
     * Paths already under punchy/model_parts_items/textures/ only gain a png suffix; any other
     * path gets a textures/ prefix and png suffix as needed, so "item/sword" becomes
     * "textures/item/sword.png" while "textures/item/sword.png" stays as it is, and the namespace
     * is unchanged.
     */
    private static class_2960 normalizeTextureId(class_2960 id) {
        if (id == null) return null;
        String path = id.method_12832();
        if (path == null || path.isBlank()) return id;
        String normalized = path;
        if (normalized.startsWith("punchy/model_parts_items/textures/")) {
            if (!normalized.endsWith(".png")) {
                normalized = normalized + ".png";
            }
            return ResourceLocationCompat.fromNamespaceAndPath(id.method_12836(), normalized);
        }
        if (!normalized.startsWith("textures/")) {
            normalized = "textures/" + normalized;
        }
        if (!normalized.endsWith(".png")) {
            normalized = normalized + ".png";
        }
        return ResourceLocationCompat.fromNamespaceAndPath(id.method_12836(), normalized);
    }

    /**
     * Applies the same scheme for geo models: paths under punchy/model_parts_items/geo/ only get a
     * .geo.json suffix, others also gain a geo/ prefix; a plain .json suffix is replaced, so
     * "foo.json" becomes "geo/foo.geo.json" and "foo" becomes the same.
     */
    private static class_2960 normalizeGeoId(class_2960 id) {
        if (id == null) return null;
        String path = id.method_12832();
        if (path == null || path.isBlank()) return id;
        String normalized = path;
        if (normalized.startsWith("punchy/model_parts_items/geo/")) {
            if (!normalized.endsWith(".geo.json")) {
                normalized = normalized.endsWith(".json")
                        ? normalized.substring(0, normalized.length() - 5) + ".geo.json"
                        : normalized + ".geo.json";
            }
            return ResourceLocationCompat.fromNamespaceAndPath(id.method_12836(), normalized);
        }
        if (!normalized.startsWith("geo/")) {
            normalized = "geo/" + normalized;
        }
        if (!normalized.endsWith(".geo.json")) {
            normalized = normalized.endsWith(".json")
                    ? normalized.substring(0, normalized.length() - 5) + ".geo.json"
                    : normalized + ".geo.json";
        }
        return ResourceLocationCompat.fromNamespaceAndPath(id.method_12836(), normalized);
    }

    /**
     * Each id is measured once per loadResources; a missing or unreadable resource leaves no cache
     * entry and the error is swallowed, so getTexturePixelSize returns null for it.
     */
    private void loadTextureSize(net.minecraft.class_3300 manager, class_2960 id) {
        if (manager == null || id == null || textureSizeCache.containsKey(id)) {
            return;
        }
        try {
            Optional<net.minecraft.class_3298> resourceOpt = manager.method_14486(id);
            if (resourceOpt.isEmpty()) return;
            try (InputStream stream = resourceOpt.get().method_14482()) {
                net.minecraft.class_1011 image = net.minecraft.class_1011.method_4309(stream);
                // The image is closed right after its two sizes are copied, since only the numbers
                // are kept.
                if (image != null) {
                    textureSizeCache.put(id, new int[]{image.method_4307(), image.method_4323()});
                    image.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Per-bone texture animation, read with the same rules as the top-level texture_anim block:
     * frames and frametime at least 1, and frame height 0 when absent or at least 1 when given.
     */
    static final class TextureAnimSpec {
        final int frames;
        final int frameTime;
        final int frameHeight;

        private TextureAnimSpec(int frames, int frameTime, int frameHeight) {
            this.frames = frames;
            this.frameTime = frameTime;
            this.frameHeight = frameHeight;
        }

        static TextureAnimSpec fromJson(JsonObject obj) {
            if (obj == null) return null;
            int frames = obj.has("frames") ? Math.max(1, obj.get("frames").getAsInt()) : 1;
            int frameTime = obj.has("frametime") ? Math.max(1, obj.get("frametime").getAsInt()) : 1;
            int frameHeight = obj.has("frame_height") ? Math.max(1, obj.get("frame_height").getAsInt()) : 0;
            return new TextureAnimSpec(frames, frameTime, frameHeight);
        }
    }

    /**
     * Describes a bone whose texture, or a geo model whose resource, is chosen from a keyed map
     * with a fallback; type texture needs a bone name, type geo does not, and map values are
     * normalized by type.
     */
    record DynamicBoneTextureSpec(String type, String bone, String source,
                                  class_2960 fallbackResource,
                                  Map<String, class_2960> resourceMap) {
        static final String TYPE_TEXTURE = "texture";
        static final String TYPE_GEO = "geo";
        static final String SOURCE_AXOL_VARIANTS = "axol_variants";

        DynamicBoneTextureSpec {
            // Any type other than geo, ignoring case, counts as texture, and a null map becomes an
            // empty immutable copy.
            type = type == null || type.isBlank() ? TYPE_TEXTURE : type.trim();
            resourceMap = resourceMap == null ? Map.of() : Map.copyOf(resourceMap);
        }

        boolean isTextureType() {
            return !TYPE_GEO.equalsIgnoreCase(type);
        }

        boolean isGeoType() {
            return TYPE_GEO.equalsIgnoreCase(type);
        }

        boolean usesAxolVariants() {
            return SOURCE_AXOL_VARIANTS.equalsIgnoreCase(source);
        }

        static DynamicBoneTextureSpec fromJson(JsonObject obj) {
            if (obj == null) return null;
            String type = readString(obj, "type");
            if (type == null || type.isBlank()) {
                type = TYPE_TEXTURE;
            }
            boolean geoType = TYPE_GEO.equalsIgnoreCase(type);
            String bone = readString(obj, "bone");
            // A texture-type spec without a bone has nothing to apply to and is rejected.
            if (!geoType && (bone == null || bone.isBlank())) return null;
            String source = readString(obj, "source");
            if (source != null) {
                source = source.trim();
            }
            class_2960 fallback = readResourceId(obj, "fallback", geoType);
            Map<String, class_2960> map = new HashMap<>();
            JsonObject mapObj = obj.has("map") && obj.get("map").isJsonObject()
                    ? obj.getAsJsonObject("map") : null;
            if (mapObj != null) {
                for (Map.Entry<String, JsonElement> entry : mapObj.entrySet()) {
                    String key = entry.getKey();
                    if (key == null || key.isBlank()) continue;
                    if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) continue;
                    class_2960 resource = class_2960.method_12829(entry.getValue().getAsString());
                    if (resource == null) continue;
                    map.put(key.trim(), geoType ? normalizeGeoId(resource) : normalizeTextureId(resource));
                }
            }
            // A spec with neither a fallback nor any usable map entry is rejected.
            if (fallback == null && map.isEmpty()) return null;
            return new DynamicBoneTextureSpec(
                    type.trim(),
                    bone == null ? null : bone.trim(),
                    source,
                    fallback,
                    map
            );
        }

        /**
         * Returns the trimmed string, or null for an absent, non-primitive or blank value.
         */
        private static String readString(JsonObject obj, String key) {
            if (obj == null || key == null) return null;
            if (!obj.has(key) || obj.get(key) == null || !obj.get(key).isJsonPrimitive()) return null;
            String value = obj.get(key).getAsString();
            return value == null || value.isBlank() ? null : value.trim();
        }

        private static class_2960 readResourceId(JsonObject obj, String key, boolean geoType) {
            String value = readString(obj, key);
            if (value == null) return null;
            class_2960 id = class_2960.method_12829(value);
            if (id == null) return null;
            return geoType ? normalizeGeoId(id) : normalizeTextureId(id);
        }
    }

    /**
     * Per-bone mirror flags where null means unset; applyBoneMirrorOverrides acts only on flags
     * set to false.
     */
    static final class BoneMirrorSpec {
        final Boolean mirrorPosition;
        final Boolean mirrorRotation;

        private BoneMirrorSpec(Boolean mirrorPosition, Boolean mirrorRotation) {
            this.mirrorPosition = mirrorPosition;
            this.mirrorRotation = mirrorRotation;
        }

        boolean isDefault() {
            return mirrorPosition == null && mirrorRotation == null;
        }

        static BoneMirrorSpec fromJson(JsonElement el) {
            if (el == null || el.isJsonNull()) return null;
            // A single boolean sets position and rotation to the same value, while an object sets
            // only the keys it contains.
            if (el.isJsonPrimitive()) {
                boolean mirror = el.getAsBoolean();
                return new BoneMirrorSpec(mirror, mirror);
            }
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                Boolean pos = obj.has("position") ? obj.get("position").getAsBoolean() : null;
                Boolean rot = obj.has("rotation") ? obj.get("rotation").getAsBoolean() : null;
                return new BoneMirrorSpec(pos, rot);
            }
            return null;
        }
    }

    /**
     * Physics options for one bone; the six percents lie between 0 and 100, default to 100, and
     * their scale methods divide by 100, so 50 gives 0.5.
     */
    record BonePhysicsSpec(boolean enableCreaturePhysics,
                           boolean enableSlimePhysics,
                           PhysicsMode pendulumMode,
                           PhysicsSettings pendulumSettings,
                           float impactInclinationPercent,
                           float fallInclinationPercent,
                           float impactTranslationPercent,
                           float fallTranslationPercent,
                           float slimeImpactPercent,
                           float slimeFallPercent) {
        private static final float DEFAULT_INCLINATION_PERCENT = 100.0f;

        /**
         * A spec is empty when it enables neither creature nor slime physics and has no pendulum
         * mode other than NONE; appendBonePhysicsObject drops such specs.
         */
        boolean isEmpty() {
            return !enableCreaturePhysics && !enableSlimePhysics
                    && (pendulumMode == null || pendulumMode == PhysicsMode.NONE);
        }

        float impactInclinationScale() {
            return impactInclinationPercent / 100.0f;
        }

        float fallInclinationScale() {
            return fallInclinationPercent / 100.0f;
        }

        float impactTranslationScale() {
            return impactTranslationPercent / 100.0f;
        }

        float fallTranslationScale() {
            return fallTranslationPercent / 100.0f;
        }

        float slimeImpactScale() {
            return slimeImpactPercent / 100.0f;
        }

        float slimeFallScale() {
            return slimeFallPercent / 100.0f;
        }

        /**
         * Flags are ORed; the pendulum mode and each percent come from other unless other holds
         * NONE or the default 100; settings overlay other's non-null fields. For example an
         * earlier impact percent of 60 merged with a later 100 stays 60, while a later 30 gives
         * 30.
         */
        BonePhysicsSpec merge(BonePhysicsSpec other) {
            if (other == null) return this;
            return new BonePhysicsSpec(
                    enableCreaturePhysics || other.enableCreaturePhysics,
                    enableSlimePhysics || other.enableSlimePhysics,
                    choosePendulumMode(pendulumMode, other.pendulumMode),
                    mergePendulumSettings(pendulumSettings, other.pendulumSettings),
                    choosePercent(impactInclinationPercent, other.impactInclinationPercent),
                    choosePercent(fallInclinationPercent, other.fallInclinationPercent),
                    choosePercent(impactTranslationPercent, other.impactTranslationPercent),
                    choosePercent(fallTranslationPercent, other.fallTranslationPercent),
                    choosePercent(slimeImpactPercent, other.slimeImpactPercent),
                    choosePercent(slimeFallPercent, other.slimeFallPercent)
            );
        }

        /**
         * An array merges its children's specs in order; a primitive enables or disables both
         * creature and slime physics with no pendulum and all percents at 100; an object reads
         * each field through its aliases.
         */
        static BonePhysicsSpec fromJson(JsonElement element) {
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonArray()) {
                BonePhysicsSpec merged = null;
                for (JsonElement child : element.getAsJsonArray()) {
                    BonePhysicsSpec childSpec = fromJson(child);
                    if (childSpec == null) continue;
                    merged = merged == null ? childSpec : merged.merge(childSpec);
                }
                return merged;
            }
            if (element.isJsonPrimitive()) {
                boolean enabled = readBoolean(element, false);
                return new BonePhysicsSpec(enabled, enabled, PhysicsMode.NONE, null, 100.0f, 100.0f, 100.0f, 100.0f, 100.0f, 100.0f);
            }
            if (!element.isJsonObject()) return null;
            JsonObject obj = element.getAsJsonObject();
            boolean creature = false;
            boolean slime = false;
            // Only the first key present among the creature aliases is read, and likewise for
            // slime below.
            if (obj.has("enableCreaturePhysics")) {
                creature = readBoolean(obj.get("enableCreaturePhysics"), false);
            } else if (obj.has("creature")) {
                creature = readBoolean(obj.get("creature"), false);
            } else if (obj.has("puffer")) {
                creature = readBoolean(obj.get("puffer"), false);
            }
            if (obj.has("enableSlimePhysics")) {
                slime = readBoolean(obj.get("enableSlimePhysics"), false);
            } else if (obj.has("slime")) {
                slime = readBoolean(obj.get("slime"), false);
            }
            PhysicsMode pendulumMode = readPendulumMode(obj);
            PhysicsSettings pendulumSettings = readPendulumSettings(obj);
            float impactPercent = readPercent(obj,
                    "impactInclinationPercent", "impact_inclination_percent",
                    "impactInclination", "impact_inclination",
                    "landingInclinationPercent", "landing_inclination_percent",
                    "landingInclination", "landing_inclination");
            float fallPercent = readPercent(obj,
                    "fallInclinationPercent", "fall_inclination_percent",
                    "fallInclination", "fall_inclination",
                    "upwardInclinationPercent", "upward_inclination_percent",
                    "upwardInclination", "upward_inclination");
            float impactTranslationPercent = readPercent(obj,
                    "impactTranslationPercent", "impact_translation_percent",
                    "landingTranslationPercent", "landing_translation_percent",
                    "impactTranslation", "impact_translation",
                    "landingTranslation", "landing_translation");
            float fallTranslationPercent = readPercent(obj,
                    "fallTranslationPercent", "fall_translation_percent",
                    "upwardTranslationPercent", "upward_translation_percent",
                    "fallTranslation", "fall_translation",
                    "upwardTranslation", "upward_translation");
            float slimeImpactPercent = readPercent(obj,
                    "slimeImpactPercent", "slime_impact_percent",
                    "impactSlimePercent", "impact_slime_percent",
                    "slimeImpact", "slime_impact");
            float slimeFallPercent = readPercent(obj,
                    "slimeFallPercent", "slime_fall_percent",
                    "fallSlimePercent", "fall_slime_percent",
                    "slimeFall", "slime_fall");
            return new BonePhysicsSpec(creature, slime, pendulumMode, pendulumSettings,
                    impactPercent, fallPercent, impactTranslationPercent, fallTranslationPercent,
                    slimeImpactPercent, slimeFallPercent);
        }

        private static float choosePercent(float current, float other) {
            // The default is compared exactly, so any value other than 100 counts as a deliberate
            // setting.
            return other != DEFAULT_INCLINATION_PERCENT ? other : current;
        }

        private static PhysicsMode choosePendulumMode(PhysicsMode current, PhysicsMode other) {
            return other == null || other == PhysicsMode.NONE ? current : other;
        }

        private static PhysicsSettings mergePendulumSettings(PhysicsSettings current, PhysicsSettings other) {
            if (current == null) {
                // Works on copies rather than the passed settings objects, then overlays every
                // non-null field of other onto the copy of current.
                return other == null ? null : other.copy();
            }
            if (other == null) {
                return current.copy();
            }
            PhysicsSettings merged = current.copy();
            if (other.limitDeg != null) merged.limitDeg = other.limitDeg;
            if (other.limitDegUp != null) merged.limitDegUp = other.limitDegUp;
            if (other.limitDegDown != null) merged.limitDegDown = other.limitDegDown;
            if (other.force != null) merged.force = other.force;
            if (other.speed != null) merged.speed = other.speed;
            if (other.cameraSens != null) merged.cameraSens = other.cameraSens;
            if (other.gravity != null) merged.gravity = other.gravity;
            if (other.motionSens != null) merged.motionSens = other.motionSens;
            if (other.invert != null) merged.invert = other.invert;
            return merged;
        }

        /**
         * Returns the first alias whose value reads as a float, passed through
         * class_3532.method_15363 with limits 0 and 100; unreadable values move on to the next
         * alias, and 100 is returned when none qualifies.
         */
        private static float readPercent(JsonObject obj, String... keys) {
            if (obj == null || keys == null) return DEFAULT_INCLINATION_PERCENT;
            for (String key : keys) {
                if (key == null || !obj.has(key)) continue;
                JsonElement value = obj.get(key);
                if (value == null || value.isJsonNull()) continue;
                try {
                    float percent = value.getAsFloat();
                    return class_3532.method_15363(percent, 0.0f, 100.0f);
                } catch (RuntimeException ignored) {
                    // Keep scanning compatible aliases.
                }
            }
            return DEFAULT_INCLINATION_PERCENT;
        }

        /**
         * Tries four keys in order and returns the first mode other than NONE, so a key set to
         * "none" does not stop later keys from being read.
         */
        private static PhysicsMode readPendulumMode(JsonObject obj) {
            if (obj == null) return PhysicsMode.NONE;
            PhysicsMode parsed = parsePendulumMode(obj.get("pendulum_mode"));
            if (parsed != PhysicsMode.NONE) return parsed;
            parsed = parsePendulumMode(obj.get("pendulumMode"));
            if (parsed != PhysicsMode.NONE) return parsed;
            parsed = parsePendulumMode(obj.get("pendulum"));
            if (parsed != PhysicsMode.NONE) return parsed;
            return parsePendulumMode(obj.get("physics_mode"));
        }

        private static PhysicsMode parsePendulumMode(JsonElement element) {
            if (element == null || element.isJsonNull()) return PhysicsMode.NONE;
            try {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                    // A boolean true means the full pendulum and false means no pendulum.
                    return element.getAsBoolean() ? PhysicsMode.FULL_PENDULUM : PhysicsMode.NONE;
                }
                String value = element.getAsString();
                if (value == null) return PhysicsMode.NONE;
                // Case, hyphens and spaces are normalized first, so "Forward-Pendulum" becomes
                // forward_pendulum and maps to FORWARD_PENDULUM; unknown words map to NONE.
                String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
                return switch (normalized) {
                    case "forward", "foward", "pendulum_forward", "pendulum_foward",
                            "forward_pendulum", "foward_pendulum" -> PhysicsMode.FORWARD_PENDULUM;
                    case "full", "pendulum_full", "full_pendulum" -> PhysicsMode.FULL_PENDULUM;
                    default -> PhysicsMode.NONE;
                };
            } catch (RuntimeException ignored) {
                return PhysicsMode.NONE;
            }
        }

        /**
         * Returns null when no pendulum setting is present, so merge treats the bone as having no
         * settings rather than an all-null object.
         */
        private static PhysicsSettings readPendulumSettings(JsonObject obj) {
            if (obj == null) return null;
            PhysicsSettings settings = new PhysicsSettings();
            settings.limitDeg = readOptionalFloat(obj, "limit_deg", "limitDeg", "pendulum_limit_deg", "pendulumLimitDeg");
            settings.limitDegUp = readOptionalFloat(obj, "limit_deg_up", "limitDegUp", "pendulum_limit_deg_up", "pendulumLimitDegUp");
            settings.limitDegDown = readOptionalFloat(obj, "limit_deg_down", "limitDegDown", "pendulum_limit_deg_down", "pendulumLimitDegDown");
            settings.force = readOptionalFloat(obj, "force", "pendulum_force", "pendulumForce");
            settings.speed = readOptionalFloat(obj, "speed", "pendulum_speed", "pendulumSpeed");
            settings.cameraSens = readOptionalFloat(obj, "camera_sens", "cameraSens", "pendulum_camera_sens", "pendulumCameraSens");
            settings.gravity = readOptionalFloat(obj, "gravity", "pendulum_gravity", "pendulumGravity");
            settings.motionSens = readOptionalFloat(obj, "motion_sens", "motionSens", "pendulum_motion_sens", "pendulumMotionSens");
            settings.invert = readOptionalBoolean(obj, "invert", "pendulum_invert", "pendulumInvert");
            return hasPendulumSettings(settings) ? settings : null;
        }

        private static boolean hasPendulumSettings(PhysicsSettings settings) {
            return settings != null && (settings.limitDeg != null
                    || settings.limitDegUp != null
                    || settings.limitDegDown != null
                    || settings.force != null
                    || settings.speed != null
                    || settings.cameraSens != null
                    || settings.gravity != null
                    || settings.motionSens != null
                    || settings.invert != null);
        }

        /**
         * Returns the first alias whose value reads as a float; values that fail to read are
         * skipped, and null means none was usable.
         */
        private static Float readOptionalFloat(JsonObject obj, String... keys) {
            if (obj == null || keys == null) return null;
            for (String key : keys) {
                if (key == null || !obj.has(key)) continue;
                JsonElement value = obj.get(key);
                if (value == null || value.isJsonNull()) continue;
                try {
                    return value.getAsFloat();
                } catch (RuntimeException ignored) {
                    // Keep scanning compatible aliases.
                }
            }
            return null;
        }

        /**
         * Same alias scan as readOptionalFloat, returning the first value that reads as a boolean.
         */
        private static Boolean readOptionalBoolean(JsonObject obj, String... keys) {
            if (obj == null || keys == null) return null;
            for (String key : keys) {
                if (key == null || !obj.has(key)) continue;
                JsonElement value = obj.get(key);
                if (value == null || value.isJsonNull()) continue;
                try {
                    return value.getAsBoolean();
                } catch (RuntimeException ignored) {
                    // Keep scanning compatible aliases.
                }
            }
            return null;
        }
    }
}
