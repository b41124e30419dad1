/*
 * Loads a Bedrock geometry rig through BedrockRigLoader, converting bone poses and cubes into Java
 * model space, and keeps the result in four shared static maps. Those are bone parts, Bedrock
 * pivots, parent names and rest-pose world matrices. A successful load replaces the first three
 * wholesale from the rig. restWorldByName is then rebuilt from them by walking each bone's parent
 * chain.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SimpleBedrockGeoThirdPerson {
    
    /**
     * All four maps are static and shared, so readers see whatever the latest load left. A load
     * whose rig is null leaves them unchanged.
     */
    public static Map<String, class_630> loadedParts = new HashMap<>();
    public static Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();
    public static Map<String, String> parentByName = new HashMap<>();
    public static Map<String, Matrix4f> restWorldByName = new HashMap<>();
    
    // Java model space: Y points down, the root sits 28 pixels above the Bedrock origin
    private static final BedrockRigLoader.Axes AXES = new BedrockRigLoader.Axes() {
        // Without a parent, the pose is measured from a point 28 units above the Bedrock origin
        // with Y flipped. For example, pivot [0,24,2] gives (0, 4, -2). With a parent, it is an
        // offset from the parent pivot. For example, pivot [1,20,3] under parent [0,24,2] gives x
        // 1, y 4, and z -(2-3) = 1.
        @Override
        public class_5603 pose(float[] pivot, float[] parentPivot, float[] rotation) {
            float renderPX = pivot[0];
            float renderPY = 28.0f - pivot[1];
            float renderPZ = pivot[2];
            if (parentPivot != null) {
                renderPX = pivot[0] - parentPivot[0];
                renderPY = parentPivot[1] - pivot[1];
                renderPZ = parentPivot[2] - pivot[2];
            }
            renderPZ = -renderPZ;

            // Bedrock rotations are in degrees, and the pose takes radians in X, Y, Z order.
            float radX = (float) Math.toRadians(rotation[0]);
            float radY = (float) Math.toRadians(rotation[1]);
            float radZ = (float) Math.toRadians(rotation[2]);
            return class_5603.method_32091(renderPX, renderPY, renderPZ, radX, radY, radZ);
        }

        @Override
        public void addCube(class_5606 cubes, float[] pivot, JsonObject cube) {
            JsonArray origin = cube.getAsJsonArray("origin");
            JsonArray size = cube.getAsJsonArray("size");
            JsonArray uv = cube.getAsJsonArray("uv");

            float ox = origin.get(0).getAsFloat();
            float oy = origin.get(1).getAsFloat();
            float oz = origin.get(2).getAsFloat();
            float sx = size.get(0).getAsFloat();
            float sy = size.get(1).getAsFloat();
            float sz = size.get(2).getAsFloat();
            int u = uv.get(0).getAsInt();
            int v = uv.get(1).getAsInt();

            // Bedrock Y points up, the Java model Y points down
            float mcBoxX = ox - pivot[0];
            // The Bedrock top of the box, oy+sy, becomes the smallest Java Y. For example, pivot Y
            // 24, origin Y 12 and size 12 give 24-24 = 0, so the box runs 12 units down from the
            // pivot.
            float mcBoxY = pivot[1] - (oy + sy);
            float mcBoxZ = oz - pivot[2];

            // Sets the texture offset first so that the box added next uses it.
            cubes.method_32101(u, v).method_32097(mcBoxX, mcBoxY, mcBoxZ, sx, sy, sz);
        }
    };

    public static void load(class_2960 geoId) {
        try {
            BedrockRigLoader.Rig rig = BedrockRigLoader.load(geoId, AXES);
            if (rig == null) {
                return;
            }

            bedrockLocalPivots.clear();
            bedrockLocalPivots.putAll(rig.localPivots);
            parentByName.clear();
            parentByName.putAll(rig.parentByName);
            loadedParts.clear();
            loadedParts.putAll(rig.parts);
            restWorldByName.clear();

            // Each bone gets a fresh visited set, so a bone reached through another bone's chain
            // is still computed on its own.
            for (String boneName : loadedParts.keySet()) {
                Matrix4f world = buildRestWorldMatrix(boneName, new HashSet<>());
                if (world != null) restWorldByName.put(boneName, world);
            }

        } catch (Exception e) {
        }
    }
    
    /**
     * Builds local as translate, then rotate Z, Y, X, then scale, from the part's fields, and
     * multiplies it onto the parent's world matrix recursively. A bone already in visited (a
     * cycle), a missing part or a parent that yields null ends the chain there, so the child keeps
     * only its local matrix.
     */
    private static Matrix4f buildRestWorldMatrix(String boneName, Set<String> visited) {
        if (boneName == null) return null;
        if (visited.contains(boneName)) return null;
        visited.add(boneName);
        
        class_630 part = loadedParts.get(boneName);
        if (part == null) return null;
        
        Matrix4f local = new Matrix4f()
            .translate(part.field_3657, part.field_3656, part.field_3655)
            .rotateZ(part.field_3674)
            .rotateY(part.field_3675)
            .rotateX(part.field_3654)
            .scale(part.field_37938, part.field_37939, part.field_37940);
        
        String parent = parentByName.get(boneName);
        if (parent == null) return local;
        
        Matrix4f parentWorld = buildRestWorldMatrix(parent, visited);
        if (parentWorld == null) return local;
        // Writes into a new matrix, leaving parentWorld itself unmodified.
        return parentWorld.mul(local, new Matrix4f());
    }

}
