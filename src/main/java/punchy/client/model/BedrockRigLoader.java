package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.joml.Vector3f;

/**
 * What the first- and third-person player rigs share: reading the bones of a
 * Bedrock geometry file (the first entry of {@code "minecraft:geometry"}) into
 * baked model parts. Each rig says through {@link Axes} how a Bedrock pivot,
 * rotation and cube become a part pose and a box.
 */
final class BedrockRigLoader {

    /** How one rig turns Bedrock bone values into part poses and boxes. */
    interface Axes {
        /**
         * The pose of a bone's part.
         *
         * @param pivot       the bone's pivot, in Bedrock space
         * @param parentPivot the parent bone's pivot; {@code null} for a root bone
         *                    or a parent that gives no pivot
         * @param rotation    the bone's rotation in degrees, Bedrock order
         */
        class_5603 pose(float[] pivot, float[] parentPivot, float[] rotation);

        /** Adds one Bedrock cube of the bone whose pivot is {@code pivot}; a rig whose cubes are never drawn keeps none. */
        default void addCube(class_5606 cubes, float[] pivot, JsonObject cube) {
        }
    }

    /** A loaded rig. */
    static final class Rig {
        /** The baked part of each bone, by bone name. */
        final Map<String, class_630> parts = new HashMap<>();
        /** Each bone's pivot relative to its parent's pivot, in Bedrock space. */
        final Map<String, Vector3f> localPivots = new HashMap<>();
        /** Each bone's parent, for the bones that name one. */
        final Map<String, String> parentByName = new HashMap<>();
    }

    private BedrockRigLoader() {
    }

    /**
     * Reads the rig from the client's resources.
     *
     * @return the rig, or {@code null} when the file holds no geometry or no bones
     * @throws IOException when the file can't be found or read
     */
    static Rig load(class_2960 geoId, Axes axes) throws IOException {
        class_3298 resource = class_310.method_1551().method_1478().getResourceOrThrow(geoId);

        JsonObject json;
        try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonArray geos = json.getAsJsonArray("minecraft:geometry");
        if (geos == null || geos.isEmpty()) {
            return null;
        }
        JsonArray bones = geos.get(0).getAsJsonObject().getAsJsonArray("bones");
        if (bones == null) {
            return null;
        }

        Map<String, JsonObject> boneByName = new HashMap<>();
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            boneByName.putIfAbsent(bone.get("name").getAsString(), bone);
        }

        Rig rig = new Rig();
        class_5609 mesh = new class_5609();
        class_5610 root = mesh.method_32111();
        Map<String, class_5610> definitions = new HashMap<>();

        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
            JsonObject parent = parentName != null ? boneByName.get(parentName) : null;
            float[] pivot = readVec3(bone, "pivot");
            float[] parentPivot = parent != null ? readVec3(parent, "pivot") : null;

            if (parentName != null) {
                rig.parentByName.put(name, parentName);
            }
            // Pivot relative to the parent bone's pivot, in Bedrock space
            rig.localPivots.put(name, parentPivot == null
                ? new Vector3f(pivot[0], pivot[1], pivot[2])
                : new Vector3f(pivot[0] - parentPivot[0], pivot[1] - parentPivot[1], pivot[2] - parentPivot[2]));

            class_5606 cubes = class_5606.method_32108();
            if (bone.has("cubes")) {
                for (JsonElement cubeEl : bone.getAsJsonArray("cubes")) {
                    axes.addCube(cubes, pivot, cubeEl.getAsJsonObject());
                }
            }

            // A child listed before its parent hangs from the root
            class_5610 parentDef = (parentName != null) ? definitions.get(parentName) : root;
            if (parentDef == null) parentDef = root;

            float[] posePivot = parent != null && parent.has("pivot") ? parentPivot : null;
            class_5610 def = parentDef.method_32117(name, cubes, axes.pose(pivot, posePivot, readVec3(bone, "rotation")));
            definitions.put(name, def);
        }

        class_630 rootPart = class_5607.method_32110(mesh, 64, 64).method_32109();
        for (String name : boneByName.keySet()) {
            class_630 part = findChildRecursive(rootPart, name);
            if (part != null) rig.parts.put(name, part);
        }
        return rig;
    }

    private static float[] readVec3(JsonObject object, String key) {
        if (!object.has(key)) {
            return new float[]{0, 0, 0};
        }
        JsonArray array = object.getAsJsonArray(key);
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    private static class_630 findChildRecursive(class_630 root, String name) {
        if (root == null || name == null) return null;

        try {
            class_630 direct = root.method_32086(name);
            if (direct != null) return direct;
        } catch (Throwable ignored) {}

        Map<String, class_630> children = getChildren(root);
        if (children == null || children.isEmpty()) return null;

        for (Map.Entry<String, class_630> entry : children.entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            if (key.equals(name)) return entry.getValue();
        }

        for (class_630 child : children.values()) {
            class_630 found = findChildRecursive(child, name);
            if (found != null) return found;
        }

        return null;
    }

    // Reads the part's children map via reflection: the first Map-typed field found
    @SuppressWarnings("unchecked")
    private static Map<String, class_630> getChildren(class_630 part) {
        Class<?> type = part.getClass();
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(part);
                    if (!(value instanceof Map)) continue;
                    return (Map<String, class_630>) value;
                } catch (IllegalAccessException ignored) {}
            }
            type = type.getSuperclass();
        }
        return null;
    }
}
