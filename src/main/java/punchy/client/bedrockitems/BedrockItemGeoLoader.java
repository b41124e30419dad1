/*
 * Turns the first geometry of a Bedrock geometry JSON into a model part tree plus, per bone, its
 * cubes with uv faces, for a BedrockItemGeoModel. parse first collects the bones by name, mirrors
 * their pivots and keeps only the parent links that name a known bone. Then define builds every
 * part definition parent first, breaking parent cycles, before the tree is baked with the file's
 * texture size. findPart then walks each bone's parent chain from the baked root, and readCube
 * turns each cube into bone-relative corners, pivot, rotation and faces. Any exception while
 * reading gives null rather than a partial model.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.joml.Vector3f;

/**
 * Reads a Bedrock geometry file ({@code "minecraft:geometry"}, its first
 * geometry) into a {@link BedrockItemGeoModel}, the way Blockbench reads it:
 * X mirrored (pivots, cube corners) and the X and Y rotations negated.
 *
 * <p>Cube uv is either box uv ({@code "uv": [u, v]}, the faces laid out around
 * the cube's size) or per face ({@code "uv": {"north": {"uv": [u, v],
 * "uv_size": [w, h], "uv_rotation": 90}, ...}}, only the faces listed drawn).
 */
final class BedrockItemGeoLoader {
    /**
     * Used when the description lacks texture_width or texture_height; each dimension falls back
     * on its own.
     */
    private static final int DEFAULT_TEXTURE_SIZE = 64;
    /**
     * The only keys a per-face uv object may use; readCube skips any other key.
     */
    private static final Map<String, class_2350> FACES = Map.of(
        "down", class_2350.field_11033,
        "up", class_2350.field_11036,
        "north", class_2350.field_11043,
        "south", class_2350.field_11035,
        "west", class_2350.field_11039,
        "east", class_2350.field_11034);

    private BedrockItemGeoLoader() {
    }

    /** The geometry at {@code id}, or {@code null} when it is missing or holds no bones. */
    static BedrockItemGeoModel load(class_3300 manager, class_2960 id) {
        // A null manager or id is treated like a missing file.
        if (manager == null || id == null) {
            return null;
        }
        Optional<class_3298> resource = manager.method_14486(id);
        if (resource.isEmpty()) {
            return null;
        }
        // Bad JSON, a bone without "name" or a non-numeric value throws inside parse and lands in
        // the catch below, so a malformed file yields no model at all.
        try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482())) {
            return parse(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BedrockItemGeoModel parse(JsonObject json) {
        // Only the geometry at index 0 is read; any further geometries are ignored.
        JsonArray geos = json.getAsJsonArray("minecraft:geometry");
        if (geos == null || geos.isEmpty()) {
            return null;
        }
        JsonObject geo = geos.get(0).getAsJsonObject();
        JsonArray bonesJson = geo.getAsJsonArray("bones");
        if (bonesJson == null || bonesJson.isEmpty()) {
            return null;
        }
        int textureWidth = DEFAULT_TEXTURE_SIZE;
        int textureHeight = DEFAULT_TEXTURE_SIZE;
        JsonObject description = geo.getAsJsonObject("description");
        if (description != null) {
            if (description.has("texture_width")) {
                textureWidth = description.get("texture_width").getAsInt();
            }
            if (description.has("texture_height")) {
                textureHeight = description.get("texture_height").getAsInt();
            }
        }

        // putIfAbsent keeps the first bone of a repeated name, so a later duplicate and its cubes
        // are dropped.
        Map<String, JsonObject> bones = new LinkedHashMap<>();
        for (JsonElement element : bonesJson) {
            JsonObject bone = element.getAsJsonObject();
            bones.putIfAbsent(bone.get("name").getAsString(), bone);
        }
        Map<String, Vector3f> pivots = new HashMap<>();
        Map<String, String> parentByBone = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : bones.entrySet()) {
            float[] pivot = readVec3(entry.getValue(), "pivot");
            // A missing pivot reads as zeros; X is negated here, e.g. [2, 24, 0] is stored as (-2,
            // 24, 0).
            pivots.put(entry.getKey(), new Vector3f(-pivot[0], pivot[1], pivot[2]));
            String parent = entry.getValue().has("parent") ? entry.getValue().get("parent").getAsString() : null;
            // A parent that names no bone of the file is dropped, so that bone hangs from the
            // root.
            if (parent != null && bones.containsKey(parent)) {
                parentByBone.put(entry.getKey(), parent);
            }
        }

        // Each top-level call gets a fresh visiting set; bones already defined by an earlier call
        // come straight from the definitions cache.
        class_5609 mesh = new class_5609();
        Map<String, class_5610> definitions = new HashMap<>();
        for (String name : bones.keySet()) {
            define(name, mesh.method_32111(), bones, pivots, parentByBone, definitions, new HashSet<>());
        }
        // No cubes are added to the part builders; the cubes are kept apart in cubesByBone below.
        class_630 root = class_5607.method_32110(mesh, textureWidth, textureHeight).method_32109();

        Map<String, class_630> parts = new LinkedHashMap<>();
        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : bones.entrySet()) {
            String name = entry.getKey();
            // define may have removed cycle links from parentByBone, so this lookup follows the
            // same tree that was baked.
            parts.put(name, findPart(root, name, parentByBone));
            JsonObject bone = entry.getValue();
            if (!bone.has("cubes")) {
                continue;
            }
            // The bone's mirror and inflate are only defaults that a cube's own values override.
            boolean boneMirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
            float boneInflate = bone.has("inflate") ? bone.get("inflate").getAsFloat() : 0.0f;
            List<BedrockItemGeoModel.BedrockCube> cubes = new ArrayList<>();
            for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                cubes.add(readCube(cube.getAsJsonObject(), pivots.get(name), boneMirror, boneInflate));
            }
            // A bone with an empty "cubes" array gets no entry.
            if (!cubes.isEmpty()) {
                cubesByBone.put(name, cubes);
            }
        }
        return new BedrockItemGeoModel(root, parts, parentByBone, cubesByBone, textureWidth, textureHeight);
    }

    // Defines a bone's part after its parent's, so that files may list children first.
    private static class_5610 define(String name, class_5610 root, Map<String, JsonObject> bones,
                                     Map<String, Vector3f> pivots, Map<String, String> parentByBone,
                                     Map<String, class_5610> definitions, Set<String> visiting) {
        class_5610 defined = definitions.get(name);
        if (defined != null) {
            return defined;
        }
        String parent = parentByBone.get(name);
        // add returning false means the bone is already on the current chain. For A under B and B
        // under A: define(A) marks A and descends to B, which marks B and descends to A again;
        // there A's link is removed and A is defined at the root, B is then defined under A, and
        // the outer call finds A cached.
        if (parent != null && !visiting.add(name)) {
            // A bone that is its own ancestor hangs from the root
            parentByBone.remove(name);
            parent = null;
        }
        class_5610 parentDef = parent != null
            ? define(parent, root, bones, pivots, parentByBone, definitions, visiting)
            : root;
        defined = definitions.get(name);
        if (defined != null) {
            // A parent cycle came back round and defined this bone at the root
            return defined;
        }
        // The offset from the parent is this pivot minus the parent's, both in mirrored model
        // space; e.g. (-2, 24, 0) under (0, 24, 0) gives (-2, 0, 0). A root bone keeps its whole
        // pivot.
        Vector3f local = new Vector3f(pivots.get(name));
        if (parent != null) {
            local.sub(pivots.get(parent));
        }
        float[] rotation = readVec3(bones.get(name), "rotation");
        // Degrees become radians, with X and Y negated to match the mirrored X axis.
        class_5603 pose = class_5603.method_32091(local.x, local.y, local.z,
            (float) Math.toRadians(-rotation[0]),
            (float) Math.toRadians(-rotation[1]),
            (float) Math.toRadians(rotation[2]));
        // The bone name is the child's key, which findPart later looks up.
        class_5610 def = parentDef.method_32117(name, class_5606.method_32108(), pose);
        definitions.put(name, def);
        return def;
    }

    private static class_630 findPart(class_630 root, String name, Map<String, String> parentByBone) {
        // The chain is built root first by walking up the parents; e.g. "blade" under "handle"
        // gives [handle, blade].
        List<String> chain = new ArrayList<>();
        for (String current = name; current != null; current = parentByBone.get(current)) {
            chain.add(0, current);
        }
        class_630 part = root;
        for (String step : chain) {
            // Each step descends one level by name from the part reached so far.
            part = part.method_32086(step);
        }
        return part;
    }

    private static BedrockItemGeoModel.BedrockCube readCube(JsonObject cube, Vector3f bonePivot,
                                                            boolean boneMirror, float boneInflate) {
        // A missing origin or size reads as zeros.
        float[] origin = readVec3(cube, "origin");
        float[] size = readVec3(cube, "size");
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : boneInflate;
        boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;

        // Corners in model space (X mirrored), then relative to the bone's pivot
        float minX = -(origin[0] + size[0]) - inflate - bonePivot.x;
        float maxX = -origin[0] + inflate - bonePivot.x;
        float minY = origin[1] - inflate - bonePivot.y;
        float maxY = origin[1] + size[1] + inflate - bonePivot.y;
        float minZ = origin[2] - inflate - bonePivot.z;
        float maxZ = origin[2] + size[2] + inflate - bonePivot.z;

        // Without an explicit pivot the cube turns about its centre, taken in file space and
        // mirrored below like an explicit one.
        float[] pivot = cube.has("pivot")
            ? readVec3(cube, "pivot")
            : new float[]{origin[0] + size[0] * 0.5f, origin[1] + size[1] * 0.5f, origin[2] + size[2] * 0.5f};
        float[] rotation = readVec3(cube, "rotation");

        Map<class_2350, BedrockItemGeoModel.BedrockFace> faces = new EnumMap<>(class_2350.class);
        JsonElement uv = cube.get("uv");
        // The array form uses its first two numbers as the uv origin of the whole box layout.
        if (uv != null && uv.isJsonArray()) {
            addBoxUv(faces, uv.getAsJsonArray().get(0).getAsFloat(), uv.getAsJsonArray().get(1).getAsFloat(), size);
        } else if (uv != null && uv.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : uv.getAsJsonObject().entrySet()) {
                class_2350 direction = FACES.get(entry.getKey());
                if (direction == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject face = entry.getValue().getAsJsonObject();
                float[] faceUv = readVec2(face, "uv");
                float[] faceSize = readVec2(face, "uv_size");
                int faceRotation = face.has("uv_rotation") ? face.get("uv_rotation").getAsInt() : 0;
                faces.put(direction, new BedrockItemGeoModel.BedrockFace(faceUv[0], faceUv[1], faceSize[0], faceSize[1], faceRotation));
            }
        }

        // The cube pivot is mirrored and made relative to the bone, like the corners above.
        return new BedrockItemGeoModel.BedrockCube(minX, minY, minZ, maxX, maxY, maxZ, mirror,
            -pivot[0] - bonePivot.x, pivot[1] - bonePivot.y, pivot[2] - bonePivot.z,
            (float) Math.toRadians(-rotation[0]),
            (float) Math.toRadians(-rotation[1]),
            (float) Math.toRadians(rotation[2]),
            faces);
    }

    // Box uv: the six faces laid out around the cube's (whole-pixel) size, as per-face uv gives them.
    private static void addBoxUv(Map<class_2350, BedrockItemGeoModel.BedrockFace> faces, float u, float v, float[] size) {
        // Sizes are floored for the layout only, so a size of 2.5 lays out as 2 while the corners
        // keep 2.5.
        float sx = (float) Math.floor(size[0]);
        float sy = (float) Math.floor(size[1]);
        float sz = (float) Math.floor(size[2]);
        // With u 0, v 0 and size 4, 6, 2: east at (0, 2) sized 2×6, north at (2, 2) 4×6, west at
        // (6, 2) 2×6, south at (8, 2) 4×6, up at (2, 0) 4×2, and down at (6, 2) with height -2, so
        // its rows run from v 2 back up to 0.
        faces.put(class_2350.field_11034, new BedrockItemGeoModel.BedrockFace(u, v + sz, sz, sy, 0));
        faces.put(class_2350.field_11043, new BedrockItemGeoModel.BedrockFace(u + sz, v + sz, sx, sy, 0));
        faces.put(class_2350.field_11039, new BedrockItemGeoModel.BedrockFace(u + sz + sx, v + sz, sz, sy, 0));
        faces.put(class_2350.field_11035, new BedrockItemGeoModel.BedrockFace(u + sz + sx + sz, v + sz, sx, sy, 0));
        faces.put(class_2350.field_11036, new BedrockItemGeoModel.BedrockFace(u + sz, v, sx, sz, 0));
        faces.put(class_2350.field_11033, new BedrockItemGeoModel.BedrockFace(u + sz + sx, v + sz, sx, -sz, 0));
    }

    /**
     * A missing key, a non-array value or fewer than three elements gives zeros; elements past the
     * third are ignored.
     */
    private static float[] readVec3(JsonObject object, String key) {
        JsonArray array = object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : null;
        if (array == null || array.size() < 3) {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /**
     * The same as readVec3, but for two elements.
     */
    private static float[] readVec2(JsonObject object, String key) {
        JsonArray array = object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : null;
        if (array == null || array.size() < 2) {
            return new float[]{0.0f, 0.0f};
        }
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat()};
    }
}
