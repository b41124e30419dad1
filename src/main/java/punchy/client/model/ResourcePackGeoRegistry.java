/*
 * Loads model data from resource packs into static lookup tables and answers queries against them.
 * load wipes every table and then fills them in three passes. The first turns geo files into bone
 * models, the second builds bone models from the groups and elements of JSON models, and the third
 * reads rp_geo_map.json files that map a target id to a geo id, a plain model id or an
 * enchantment-gated model id. Lookups return data only after load has run, and each load replaces
 * everything from the last one. Each bone keeps its absolute pivot, its rotation and its pivot
 * relative to its parent.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.joml.Vector3f;

/**
 * Registry of geo models, model bones and target mappings loaded from resource packs.
 */
public final class ResourcePackGeoRegistry {
    /**
     * Geo models keyed by the full resource id of the .geo.json file they came from.
     */
    private static final Map<class_2960, BedrockGeoModel> GEO_MODELS = new HashMap<>();
    /**
     * Bone models built from JSON models, keyed by full resource path such as
     * ns:models/item/x.json, which is the form resolveModelId produces.
     */
    private static final Map<class_2960, BedrockGeoModel> MODEL_BONES = new HashMap<>();
    private static final Map<class_2960, class_2960> TARGET_TO_GEO = new HashMap<>();
    private static final Map<class_2960, class_2960> TARGET_TO_MODEL = new HashMap<>();
    /**
     * Enchantment-gated models per target, in the order their mappings were read; the first entry
     * whose enchantment is present wins.
     */
    private static final Map<class_2960, List<ModelCondition>> TARGET_TO_CONDITIONAL_MODEL = new HashMap<>();

    private ResourcePackGeoRegistry() {}

    /**
     * Clearing comes first, so a null manager or a failing file leaves the tables empty or partial
     * rather than stale.
     */
    public static void load(class_3300 manager) {
        GEO_MODELS.clear();
        MODEL_BONES.clear();
        TARGET_TO_GEO.clear();
        TARGET_TO_MODEL.clear();
        TARGET_TO_CONDITIONAL_MODEL.clear();
        if (manager == null) return;
        loadGeoModels(manager);
        loadModelBones(manager);
        loadMappings(manager);
    }

    public static BedrockGeoModel getGeoModel(class_2960 geoId) {
        return geoId != null ? GEO_MODELS.get(geoId) : null;
    }

    public static class_2960 getGeoForTarget(class_2960 targetId) {
        return targetId != null ? TARGET_TO_GEO.get(targetId) : null;
    }

    public static class_2960 getModelForTarget(class_2960 targetId) {
        return targetId != null ? TARGET_TO_MODEL.get(targetId) : null;
    }

    /**
     * Derives the target from the stack's item registry id, so minecraft:diamond_sword becomes
     * minecraft:item/diamond_sword. A null player returns null even when an unconditional model
     * exists, because enchantments can't be checked without one.
     */
    public static class_2960 getModelForTarget(class_1799 stack, class_1657 player) {
        if (stack == null || stack.method_7960() || player == null) return null;
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) return null;
        class_2960 targetId = class_2960.method_60655(itemId.method_12836(), "item/" + itemId.method_12832());
        List<ModelCondition> conditional = TARGET_TO_CONDITIONAL_MODEL.get(targetId);
        // Gated entries are tried before the plain mapping, so an enchanted item switches model
        // while an unenchanted one falls through to TARGET_TO_MODEL.
        if (conditional != null && !conditional.isEmpty()) {
            for (ModelCondition entry : conditional) {
                if (entry == null || entry.modelId == null) continue;
                if (entry.requiredEnchant == null || hasEnchantment(player, stack, entry.requiredEnchant)) {
                    return entry.modelId;
                }
            }
        }
        return TARGET_TO_MODEL.get(targetId);
    }

    /**
     * Gathers plain and gated model ids into a fresh list, so the same id can appear more than
     * once; callers get a read-only view.
     */
    public static Collection<class_2960> getMappedModelIds() {
        List<class_2960> ids = new ArrayList<>(TARGET_TO_MODEL.values());
        for (List<ModelCondition> entries : TARGET_TO_CONDITIONAL_MODEL.values()) {
            if (entries == null) continue;
            for (ModelCondition entry : entries) {
                if (entry != null && entry.modelId != null) {
                    ids.add(entry.modelId);
                }
            }
        }
        return Collections.unmodifiableCollection(ids);
    }

    /**
     * A mapped geo model wins. Otherwise the bones come from the target's plain model mapping,
     * since gated models are not consulted here.
     */
    public static BedrockGeoModel getBonesForTarget(class_2960 targetId) {
        class_2960 geoId = getGeoForTarget(targetId);
        if (geoId != null) {
            BedrockGeoModel geo = getGeoModel(geoId);
            if (geo != null) return geo;
        }
        class_2960 modelId = getModelForTarget(targetId);
        return modelId != null ? MODEL_BONES.get(modelId) : null;
    }

    /**
     * Only the first path filter passes files to parsing; a file that fails to read or parse is
     * skipped whole and the rest still load.
     */
    private static void loadGeoModels(class_3300 manager) {
        Map<class_2960, class_3298> geos = manager.method_14488("geo", id ->
            id.method_12832().startsWith("geo/") && id.method_12832().endsWith(".geo.json"));
        for (Map.Entry<class_2960, class_3298> entry : geos.entrySet()) {
            class_2960 id = entry.getKey();
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockGeoModel model = parseGeo(json);
                if (model != null) GEO_MODELS.put(id, model);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Every .json under models/ is tried, but parseModelAsBones returns null for files with
     * neither elements nor groups, so those are not stored.
     */
    private static void loadModelBones(class_3300 manager) {
        Map<class_2960, class_3298> models = manager.method_14488("models", id ->
            id.method_12832().startsWith("models/") && id.method_12832().endsWith(".json"));
        for (Map.Entry<class_2960, class_3298> entry : models.entrySet()) {
            class_2960 id = entry.getKey();
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockGeoModel model = parseModelAsBones(json);
                if (model != null) MODEL_BONES.put(id, model);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Uses only the first entry of minecraft:geometry. A bone without a name, or a pivot or
     * rotation with fewer than three numbers, throws, and loadGeoModels then drops the whole file.
     */
    private static BedrockGeoModel parseGeo(JsonObject json) {
        if (json == null) return null;
        JsonArray geos = json.getAsJsonArray("minecraft:geometry");
        if (geos == null || geos.isEmpty()) return null;
        JsonObject geo = geos.get(0).getAsJsonObject();
        JsonArray bones = geo.getAsJsonArray("bones");
        if (bones == null) return null;
        // The first pass records every pivot by name, so a child listed before its parent can
        // still find the parent's pivot; with duplicate names the later bone's pivot is kept.
        Map<String, float[]> pivotByName = new HashMap<>();
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            float px = 0, py = 0, pz = 0;
            if (bone.has("pivot")) {
                JsonArray p = bone.getAsJsonArray("pivot");
                px = p.get(0).getAsFloat();
                py = p.get(1).getAsFloat();
                pz = p.get(2).getAsFloat();
            }
            pivotByName.put(name, new float[]{px, py, pz});
        }
        BedrockGeoModel model = new BedrockGeoModel();
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
            float px = 0, py = 0, pz = 0, rx = 0, ry = 0, rz = 0;
            if (bone.has("pivot")) {
                JsonArray p = bone.getAsJsonArray("pivot");
                px = p.get(0).getAsFloat();
                py = p.get(1).getAsFloat();
                pz = p.get(2).getAsFloat();
            }
            if (bone.has("rotation")) {
                JsonArray r = bone.getAsJsonArray("rotation");
                rx = r.get(0).getAsFloat();
                ry = r.get(1).getAsFloat();
                rz = r.get(2).getAsFloat();
            }
            float localX = px;
            float localY = py;
            float localZ = pz;
            // Local pivot is the offset from the parent pivot: pivot (4,10,0) under a parent at
            // (0,8,0) gives (4,2,0). A missing or unknown parent leaves it equal to the absolute
            // pivot.
            if (parentName != null) {
                float[] pPivot = pivotByName.get(parentName);
                if (pPivot != null) {
                    localX = px - pPivot[0];
                    localY = py - pPivot[1];
                    localZ = pz - pPivot[2];
                }
            }
            BedrockBone bedrockBone = new BedrockBone(name, parentName,
                new Vector3f(px, py, pz), new Vector3f(rx, ry, rz), new Vector3f(localX, localY, localZ));
            model.addBone(bedrockBone);
        }
        return model;
    }

    private static BedrockGeoModel parseModelAsBones(JsonObject json) {
        if (json == null) return null;
        if (!json.has("elements") && !json.has("groups")) return null;
        JsonArray elements = json.getAsJsonArray("elements");
        JsonArray groups = json.getAsJsonArray("groups");
        Map<Integer, String> elementParents = new HashMap<>();
        Map<String, Vector3f> groupPivots = new HashMap<>();
        Map<String, String> groupParents = new HashMap<>();
        BedrockGeoModel model = new BedrockGeoModel();
        // Groups are walked before elements so elementParents already knows which group owns each
        // element index when the elements are read.
        if (groups != null) {
            parseGroups(groups, null, groupPivots, groupParents, elementParents, model);
        }
        // A model with groups but no elements still yields the group bones alone.
        if (elements == null) return model;
        int index = 0;
        for (JsonElement el : elements) {
            JsonObject elem = el.getAsJsonObject();
            // Unnamed elements are named by position, so the third element becomes cube_2.
            String name = elem.has("name") ? elem.get("name").getAsString() : "cube_" + index;
            Vector3f from = readVec3(elem, "from", new Vector3f(0, 0, 0));
            Vector3f to = readVec3(elem, "to", new Vector3f(0, 0, 0));
            Vector3f rotation = new Vector3f(0, 0, 0);
            Vector3f pivot;
            // Only one axis gets the angle; the axis defaults to y, and an axis other than x, y or
            // z leaves the rotation at zero.
            if (elem.has("rotation")) {
                JsonObject rot = elem.getAsJsonObject("rotation");
                float angle = rot.has("angle") ? rot.get("angle").getAsFloat() : 0;
                String axis = rot.has("axis") ? rot.get("axis").getAsString() : "y";
                if ("x".equals(axis)) rotation.x = angle;
                if ("y".equals(axis)) rotation.y = angle;
                if ("z".equals(axis)) rotation.z = angle;
                if (rot.has("origin")) {
                    JsonArray origin = rot.getAsJsonArray("origin");
                    pivot = new Vector3f(origin.get(0).getAsFloat(), origin.get(1).getAsFloat(), origin.get(2).getAsFloat());
                } else {
                    // Without an origin the pivot is the box centre: from (0,0,0) to (4,8,2) gives
                    // (2,4,1).
                    pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
                }
            } else {
                pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
            }
            // index counts every element in array order, matching the numeric child indices
            // recorded by parseGroups.
            String parent = elementParents.get(index);
            Vector3f localPivot = pivot;
            if (parent != null) {
                Vector3f parentPivot = groupPivots.get(parent);
                if (parentPivot != null) {
                    localPivot = new Vector3f(pivot.x - parentPivot.x, pivot.y - parentPivot.y, pivot.z - parentPivot.z);
                }
            }
            BedrockBone bone = new BedrockBone(name, parent, pivot, rotation, localPivot);
            model.addBone(bone);
            index++;
        }
        return model;
    }

    /**
     * Walks groups depth first and adds one bone per named group. Entries that are not objects or
     * have no name are skipped, and so are their children.
     */
    private static void parseGroups(JsonArray groups, String parentName,
                                    Map<String, Vector3f> groupPivots,
                                    Map<String, String> groupParents,
                                    Map<Integer, String> elementParents,
                                    BedrockGeoModel model) {
        for (JsonElement groupEl : groups) {
            if (!groupEl.isJsonObject()) continue;
            JsonObject group = groupEl.getAsJsonObject();
            if (!group.has("name")) continue;
            String name = group.get("name").getAsString();
            Vector3f origin = readVec3(group, "origin", new Vector3f(0, 0, 0));
            Vector3f rotation = readVec3(group, "rotation", new Vector3f(0, 0, 0));
            Vector3f localPivot = origin;
            if (parentName != null) {
                Vector3f parentPivot = groupPivots.get(parentName);
                if (parentPivot != null) {
                    localPivot = new Vector3f(origin.x - parentPivot.x, origin.y - parentPivot.y, origin.z - parentPivot.z);
                }
            }
            // The origin is stored before the children are walked, so nested groups can compute
            // their local pivot from it; a duplicate name overwrites the earlier origin.
            groupPivots.put(name, origin);
            if (parentName != null) {
                groupParents.put(name, parentName);
            }
            model.addBone(new BedrockBone(name, parentName, origin, rotation, localPivot));
            if (group.has("children")) {
                JsonArray children = group.getAsJsonArray("children");
                for (JsonElement childEl : children) {
                    // Numeric children are element indices; object children are nested groups
                    if (childEl.isJsonPrimitive() && childEl.getAsJsonPrimitive().isNumber()) {
                        // If two groups list the same element index, the one walked last becomes
                        // its parent.
                        elementParents.put(childEl.getAsInt(), name);
                    } else if (childEl.isJsonObject()) {
                        // A nested group is wrapped in a one-item array so the same loop handles
                        // it with this group as parent.
                        JsonArray nested = new JsonArray();
                        nested.add(childEl);
                        parseGroups(nested, name, groupPivots, groupParents, elementParents, model);
                    }
                }
            }
        }
    }

    /**
     * Missing keys and arrays shorter than three give the fallback; a value that is not an array
     * throws.
     */
    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        if (!obj.has(key)) return fallback;
        JsonArray arr = obj.getAsJsonArray(key);
        if (arr == null || arr.size() < 3) return fallback;
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }

    /**
     * A file that throws partway keeps the mappings it already stored and loses the rest. Later
     * files and later entries overwrite earlier plain geo and model mappings for the same target,
     * while gated entries accumulate.
     */
    private static void loadMappings(class_3300 manager) {
        Map<class_2960, class_3298> maps = manager.method_14488("punchy", id ->
            id.method_12832().startsWith("punchy/") && id.method_12832().endsWith("rp_geo_map.json"));
        for (Map.Entry<class_2960, class_3298> entry : maps.entrySet()) {
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray mappings = json.getAsJsonArray("mappings");
                if (mappings == null) continue;
                for (JsonElement mapEl : mappings) {
                    JsonObject map = mapEl.getAsJsonObject();
                    if (!map.has("target")) continue;
                    class_2960 targetId = class_2960.method_12829(map.get("target").getAsString());
                    if (targetId == null) continue;
                    // geo and model are read independently, so one mapping may set both for the
                    // same target.
                    if (map.has("geo")) {
                        class_2960 geoId = class_2960.method_12829(map.get("geo").getAsString());
                        if (geoId != null) TARGET_TO_GEO.put(targetId, geoId);
                    }
                    if (map.has("model")) {
                        class_2960 modelId = resolveModelId(map.get("model").getAsString());
                        if (modelId != null) {
                            class_2960 requiredEnchant = null;
                            if (map.has("require_enchant")) {
                                requiredEnchant = class_2960.method_12829(map.get("require_enchant").getAsString());
                            }
                            // A require_enchant that yields null is treated as absent, so the
                            // model becomes the unconditional mapping.
                            if (requiredEnchant != null) {
                                TARGET_TO_CONDITIONAL_MODEL
                                    .computeIfAbsent(targetId, ignored -> new ArrayList<>())
                                    .add(new ModelCondition(modelId, requiredEnchant));
                            } else {
                                TARGET_TO_MODEL.put(targetId, modelId);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Turns a short model reference into the key used by MODEL_BONES: mymod:item/sword becomes
     * mymod:models/item/sword.json, and a path already in full form is kept.
     */
    private static class_2960 resolveModelId(String modelId) {
        class_2960 raw = class_2960.method_12829(modelId);
        if (raw == null) return null;
        String path = raw.method_12832();
        if (!path.startsWith("models/")) {
            path = "models/" + path;
        }
        if (!path.endsWith(".json")) {
            path = path + ".json";
        }
        return class_2960.method_60655(raw.method_12836(), path);
    }

    /**
     * Looks the enchantment up in the registry reachable from the player's world and checks that
     * its level on the stack is above zero. Any error thrown during the lookup counts as not
     * enchanted.
     */
    private static boolean hasEnchantment(class_1657 player, class_1799 stack, class_2960 enchantId) {
        try {
            if (player == null || stack == null || stack.method_7960() || enchantId == null) return false;
            class_7225.class_7226<class_1887> registry = player.method_37908().method_30349()
                .method_46762(class_7924.field_41265);
            class_5321<class_1887> key = class_5321.method_29179(class_7924.field_41265, enchantId);
            class_6880.class_6883<class_1887> holder = registry.method_46747(key);
            return class_1890.method_8225(holder, stack) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pairs a model id with the enchantment that must be on the stack for that model to be chosen.
     */
    private static final class ModelCondition {
        private final class_2960 modelId;
        private final class_2960 requiredEnchant;

        private ModelCondition(class_2960 modelId, class_2960 requiredEnchant) {
            this.modelId = modelId;
            this.requiredEnchant = requiredEnchant;
        }
    }
}
