/*
 * Builds a static cache of parsed item models keyed by resource id. load clears it, then reads
 * each id the geo registry maps, skipping ids already cached, missing resources and files that
 * fail to parse. getModel reads from the cache afterwards. parse reads the texture size and
 * texture names, walks the group tree with readGroups to make bones and a map from element index
 * to group, then turns each element into an Element, inserting a bone for a rotated one. Face uv
 * comes from the file or from defaultUv, and display transforms are taken per hand with a
 * first-person fallback.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.joml.Vector3f;

/**
 * Java item models (the Blockbench "Java item" JSON: {@code elements},
 * {@code groups}, {@code textures}, {@code texture_size}, {@code display}) that
 * the packs' {@code rp_geo_map.json} files name for their targets, read into
 * {@link ItemModelDefinition}s.
 *
 * <p>Bones are the groups, plus one bone for each rotated element (named after
 * the element, or {@code cube_<index>}, as {@link ResourcePackGeoRegistry} reads
 * them), so that an element's rotation is its bone's rotation about the
 * element's rotation origin. An element's {@code light_emission} (0-15) makes it
 * glow; {@code "world_light": true} lets that light reach the world as well.
 */
public final class ResourcePackItemModelRegistry {
    /**
     * Filled only by load; an id whose file is missing, fails to parse or has no elements has no
     * entry, so getModel returns null for it.
     */
    private static final Map<class_2960, ItemModelDefinition> MODELS = new HashMap<>();
    /**
     * The six face keys of a Java model; a face under any other key is skipped in parse.
     */
    private static final Map<String, class_2350> FACES = Map.of(
        "down", class_2350.field_11033,
        "up", class_2350.field_11036,
        "north", class_2350.field_11043,
        "south", class_2350.field_11035,
        "west", class_2350.field_11039,
        "east", class_2350.field_11034);

    private ResourcePackItemModelRegistry() {}

    public static void load(class_3300 manager) {
        // Cleared before the null check, so a null manager leaves the cache empty rather than
        // holding the models of an earlier load.
        MODELS.clear();
        if (manager == null) return;
        for (class_2960 modelId : ResourcePackGeoRegistry.getMappedModelIds()) {
            // The mapped ids may repeat; a duplicate is parsed once.
            if (modelId == null || MODELS.containsKey(modelId)) continue;
            Optional<class_3298> resource = manager.method_14486(modelId);
            if (resource.isEmpty()) continue;
            // Any exception, from reading, malformed JSON or a parse step, drops only this model
            // and the loop carries on.
            try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482())) {
                ItemModelDefinition model = parse(modelId.method_12836(), JsonParser.parseReader(reader).getAsJsonObject());
                if (model != null) MODELS.put(modelId, model);
            } catch (Exception ignored) {}
        }
    }

    public static ItemModelDefinition getModel(class_2960 modelId) {
        return modelId != null ? MODELS.get(modelId) : null;
    }

    private static ItemModelDefinition parse(String namespace, JsonObject json) {
        JsonArray elements = json.getAsJsonArray("elements");
        // A file without an elements array gives no model at all.
        if (elements == null) return null;

        // Texture size falls back to 16 by 16 when texture_size is absent or has fewer than two
        // entries.
        int textureWidth = 16;
        int textureHeight = 16;
        JsonArray textureSize = json.getAsJsonArray("texture_size");
        if (textureSize != null && textureSize.size() >= 2) {
            textureWidth = textureSize.get(0).getAsInt();
            textureHeight = textureSize.get(1).getAsInt();
        }

        Map<String, String> textures = new LinkedHashMap<>();
        if (json.has("textures") && json.get("textures").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("textures").entrySet()) {
                // Only primitive values are kept; an object or array under a texture key is
                // dropped.
                if (entry.getValue().isJsonPrimitive()) {
                    textures.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }

        Map<String, ItemModelDefinition.BoneDef> bones = new LinkedHashMap<>();
        Map<String, String> parentByBone = new HashMap<>();
        Map<Integer, String> groupOfElement = new HashMap<>();
        if (json.has("groups") && json.get("groups").isJsonArray()) {
            // Groups are read before elements so that groupOfElement already knows each element's
            // group when the element loop runs.
            readGroups(json.getAsJsonArray("groups"), null, bones, parentByBone, groupOfElement);
        }

        List<ItemModelDefinition.Element> parsed = new ArrayList<>();
        for (int index = 0; index < elements.size(); index++) {
            JsonObject element = elements.get(index).getAsJsonObject();
            Vector3f from = readVec3(element, "from", new Vector3f());
            Vector3f to = readVec3(element, "to", new Vector3f());
            // null when no group lists this index, so the element then belongs to no bone.
            String bone = groupOfElement.get(index);

            JsonObject rotation = element.has("rotation") ? element.getAsJsonObject("rotation") : null;
            float angle = rotation != null && rotation.has("angle") ? rotation.get("angle").getAsFloat() : 0.0f;
            // An angle of exactly 0 adds no bone, and the element stays in its group's bone.
            if (angle != 0.0f) {
                // The axis defaults to y; an axis string other than x, y or z gives an all-zero
                // euler.
                String axis = rotation.has("axis") ? rotation.get("axis").getAsString() : "y";
                Vector3f euler = new Vector3f(
                    "x".equals(axis) ? angle : 0.0f,
                    "y".equals(axis) ? angle : 0.0f,
                    "z".equals(axis) ? angle : 0.0f);
                // Without an origin the element turns about its centre: from (0,0,0) and to
                // (4,8,2) give origin (2,4,1).
                Vector3f origin = readVec3(rotation, "origin",
                    new Vector3f(from).add(to).mul(0.5f));
                String name = element.has("name") ? element.get("name").getAsString() : "cube_" + index;
                // A name already taken gets the element index appended, so a second "blade" at
                // index 5 becomes "blade_5".
                name = uniqueName(bones, name, index);
                bones.put(name, new ItemModelDefinition.BoneDef(name, bone, origin, euler));
                parentByBone.put(name, bone);
                // The new bone is parented to the group and becomes the element's bone, so the
                // group's transform still applies outside the element's rotation.
                bone = name;
            }

            EnumMap<class_2350, ItemModelDefinition.Face> faces = new EnumMap<>(class_2350.class);
            if (element.has("faces")) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject("faces").entrySet()) {
                    class_2350 direction = FACES.get(entry.getKey());
                    if (direction == null || !entry.getValue().isJsonObject()) continue;
                    // from and to are passed so a face without uv can fall back to the element's
                    // extent.
                    faces.put(direction, readFace(entry.getValue().getAsJsonObject(), direction, from, to));
                }
            }

            int lightEmission = element.has("light_emission") ? element.get("light_emission").getAsInt() : 0;
            boolean worldLight = element.has("world_light") && element.get("world_light").getAsBoolean();
            // light_emission is clamped to 0..15: 20 becomes 15 and -3 becomes 0.
            parsed.add(new ItemModelDefinition.Element(bone, from, to, faces,
                Math.max(0, Math.min(15, lightEmission)), worldLight));
        }

        // parentByBone holds null values for top-level groups and for rotated elements with no
        // group, and is handed over in that form.
        ItemModelDefinition model = new ItemModelDefinition(namespace, textureWidth, textureHeight, textures, parsed,
            bones, ItemModelDefinition.copyParentMap(parentByBone), ItemModelDefinition.buildPaths(parentByBone));

        // The arm renderer draws held items in the third-person contexts; first-person ones stand in.
        JsonObject display = json.has("display") && json.get("display").isJsonObject() ? json.getAsJsonObject("display") : null;
        // Without a display object neither hand gets a display transform here.
        if (display != null) {
            model.setDisplayTransform(class_1306.field_6183, readDisplay(display, "thirdperson_righthand", "firstperson_righthand"));
            model.setDisplayTransform(class_1306.field_6182, readDisplay(display, "thirdperson_lefthand", "firstperson_lefthand"));
        }
        return model;
    }

    // Groups are bones; numbers among a group's children are the indices of its elements.
    private static void readGroups(JsonArray groups, String parentName,
                                   Map<String, ItemModelDefinition.BoneDef> bones,
                                   Map<String, String> parentByBone,
                                   Map<Integer, String> groupOfElement) {
        for (JsonElement groupEl : groups) {
            if (!groupEl.isJsonObject()) continue;
            JsonObject group = groupEl.getAsJsonObject();
            if (!group.has("name")) continue;
            // The current bone count is the suffix for a duplicate group name, so a second "arm"
            // added when three bones exist becomes "arm_3".
            String name = uniqueName(bones, group.get("name").getAsString(), bones.size());
            bones.put(name, new ItemModelDefinition.BoneDef(name, parentName,
                readVec3(group, "origin", new Vector3f()), readVec3(group, "rotation", new Vector3f())));
            parentByBone.put(name, parentName);
            if (!group.has("children")) continue;
            // Nested groups are read after this group is stored, with this group as parent, so the
            // LinkedHashMap holds bones depth-first with each parent before its children.
            JsonArray nested = new JsonArray();
            for (JsonElement child : group.getAsJsonArray("children")) {
                if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isNumber()) {
                    // If two groups list the same element index, the group read later wins.
                    groupOfElement.put(child.getAsInt(), name);
                } else if (child.isJsonObject()) {
                    nested.add(child);
                }
            }
            readGroups(nested, name, bones, parentByBone, groupOfElement);
        }
    }

    private static String uniqueName(Map<String, ?> taken, String name, int index) {
        return taken.containsKey(name) ? name + "_" + index : name;
    }

    private static ItemModelDefinition.Face readFace(JsonObject face, class_2350 direction, Vector3f from, Vector3f to) {
        // The default uv is computed first and then overwritten only when the file gives at least
        // four uv values.
        float[] uv = defaultUv(direction, from, to);
        JsonArray uvArray = face.getAsJsonArray("uv");
        if (uvArray != null && uvArray.size() >= 4) {
            for (int i = 0; i < 4; i++) {
                uv[i] = uvArray.get(i).getAsFloat();
            }
        }
        // A missing rotation is 0 and a missing texture is null; neither is checked further.
        int rotation = face.has("rotation") ? face.get("rotation").getAsInt() : 0;
        String texture = face.has("texture") ? face.get("texture").getAsString() : null;
        return new ItemModelDefinition.Face(uv[0], uv[1], uv[2], uv[3], rotation, texture);
    }

    // The uv a Java model face takes when it gives none: the element's extent seen from that side.
    private static float[] defaultUv(class_2350 direction, Vector3f from, Vector3f to) {
        // Each side is mirrored against 16, the block size in model units, where its axis runs
        // opposite to texture space: north with from (2,4,0) and to (6,10,1) gives u 10..14 and v
        // 6..12.
        return switch (direction) {
            case field_11033 -> new float[]{from.x, 16.0f - to.z, to.x, 16.0f - from.z};
            case field_11036 -> new float[]{from.x, from.z, to.x, to.z};
            case field_11043 -> new float[]{16.0f - to.x, 16.0f - to.y, 16.0f - from.x, 16.0f - from.y};
            case field_11035 -> new float[]{from.x, 16.0f - to.y, to.x, 16.0f - from.y};
            case field_11039 -> new float[]{from.z, 16.0f - to.y, to.z, 16.0f - from.y};
            case field_11034 -> new float[]{16.0f - to.z, 16.0f - to.y, 16.0f - from.z, 16.0f - from.y};
        };
    }

    private static ItemModelDefinition.DisplayTransform readDisplay(JsonObject display, String key, String fallbackKey) {
        // The third-person key is used when present, else the first-person one; if the chosen
        // entry is missing or not an object the result is null.
        JsonElement entry = display.has(key) ? display.get(key) : display.get(fallbackKey);
        if (entry == null || !entry.isJsonObject()) return null;
        JsonObject transform = entry.getAsJsonObject();
        return new ItemModelDefinition.DisplayTransform(
            readVec3(transform, "rotation", new Vector3f()),
            readVec3(transform, "translation", new Vector3f()),
            readVec3(transform, "scale", new Vector3f(1.0f, 1.0f, 1.0f)));
    }

    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        // A missing key, a non-array value or an array shorter than three returns the fallback
        // object itself, which is why every caller passes a fresh Vector3f.
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return fallback;
        JsonArray arr = obj.getAsJsonArray(key);
        if (arr.size() < 3) return fallback;
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }
}
