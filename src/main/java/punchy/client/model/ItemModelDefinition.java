/*
 * Holds a parsed item model: texture size, named texture references, box elements with
 * per-direction faces, a bone hierarchy, and per-arm display transforms. getPose builds a part
 * tree on first request for each arm and caches it. To build the tree, buildPose adds bones
 * parent-first into a mesh, bakes that mesh at the texture size, then walks each stored bone path
 * down from the root part to collect parts by bone name. The static buildPaths and copyParentMap
 * produce maps of the shape the constructor takes for bone paths and parent links. The arm only
 * keys the caches, so each arm gets its own separately built tree from the same bone data.
 */
package punchy.client.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.joml.Vector3f;

public final class ItemModelDefinition {
    /**
     * A face's texture rectangle runs from corner (u0, v0) to corner (u1, v1), with a rotation and
     * the name of the texture it uses.
     */
    public static final class Face {
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;
        private final int rotation;
        private final String textureRef;

        public Face(float u0, float v0, float u1, float v1, int rotation, String textureRef) {
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.rotation = rotation;
            this.textureRef = textureRef;
        }

        public float getU0() {
            return this.u0;
        }

        public float getV0() {
            return this.v0;
        }

        public float getU1() {
            return this.u1;
        }

        public float getV1() {
            return this.v1;
        }

        public int getRotation() {
            return this.rotation;
        }

        public String getTextureRef() {
            return this.textureRef;
        }
    }

    /**
     * A box spanning the from and to corners, attached to a named bone, with faces keyed by
     * direction. The getters return the stored vectors and map themselves, so changes made through
     * them alter this element.
     */
    public static final class Element {
        private final String boneName;
        private final Vector3f from;
        private final Vector3f to;
        private final EnumMap<class_2350, Face> faces;
        private final int lightEmission;
        private final boolean worldLight;

        public Element(String boneName, Vector3f from, Vector3f to, EnumMap<class_2350, Face> faces,
                       int lightEmission, boolean worldLight) {
            this.boneName = boneName;
            this.from = from;
            this.to = to;
            this.faces = faces;
            this.lightEmission = lightEmission;
            this.worldLight = worldLight;
        }

        public String getBoneName() {
            return this.boneName;
        }

        public Vector3f getFrom() {
            return this.from;
        }

        public Vector3f getTo() {
            return this.to;
        }

        public EnumMap<class_2350, Face> getFaces() {
            return this.faces;
        }

        public int getLightEmission() {
            return this.lightEmission;
        }

        public boolean hasWorldLight() {
            return this.worldLight;
        }
    }

    public static final class DisplayTransform {
        private final Vector3f rotation;
        private final Vector3f translation;
        private final Vector3f scale;

        public DisplayTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
            this.rotation = rotation;
            this.translation = translation;
            this.scale = scale;
        }

        public Vector3f getRotation() {
            return this.rotation;
        }

        public Vector3f getTranslation() {
            return this.translation;
        }

        public Vector3f getScale() {
            return this.scale;
        }
    }

    /**
     * A null parent marks a bone that hangs directly off the mesh root. The pivot is in model
     * space, and buildPose makes it relative to the parent's pivot. The rotation is in degrees,
     * because buildPose converts it with Math.toRadians.
     */
    public static final class BoneDef {
        private final String name;
        private final String parent;
        private final Vector3f pivot;
        private final Vector3f rotation;

        public BoneDef(String name, String parent, Vector3f pivot, Vector3f rotation) {
            this.name = name;
            this.parent = parent;
            this.pivot = pivot;
            this.rotation = rotation;
        }

        public String getName() {
            return this.name;
        }

        public String getParent() {
            return this.parent;
        }

        public Vector3f getPivot() {
            return this.pivot;
        }

        public Vector3f getRotation() {
            return this.rotation;
        }
    }

    /**
     * Baked parts keyed by bone name, together with the parent map they were built from. That map
     * is the same instance the definition holds, not a copy.
     */
    public static final class Pose {
        private final Map<String, class_630> parts;
        private final Map<String, String> parentByBone;

        public Pose(Map<String, class_630> parts, Map<String, String> parentByBone) {
            this.parts = parts;
            this.parentByBone = parentByBone;
        }

        public Map<String, class_630> getParts() {
            return this.parts;
        }

        public Map<String, String> getParentByBone() {
            return this.parentByBone;
        }
    }

    private final String namespace;
    private final int textureWidth;
    private final int textureHeight;
    private final Map<String, String> textures;
    private final List<Element> elements;
    private final Map<String, BoneDef> bones;
    private final Map<String, String> parentByBone;
    /**
     * Maps each bone to the names on its path from the top-most ancestor down to itself, matching
     * what buildPaths produces. buildPose follows each list with child lookups from the baked
     * root.
     */
    private final Map<String, List<String>> bonePaths;
    /**
     * Filled lazily by getPose, with one built Pose per arm.
     */
    private final EnumMap<class_1306, Pose> poses = new EnumMap<>(class_1306.class);
    private final EnumMap<class_1306, DisplayTransform> displayTransforms = new EnumMap<>(class_1306.class);

    public ItemModelDefinition(String namespace, int textureWidth, int textureHeight,
                               Map<String, String> textures, List<Element> elements,
                               Map<String, BoneDef> bones, Map<String, String> parentByBone,
                               Map<String, List<String>> bonePaths) {
        this.namespace = namespace;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textures = textures;
        this.elements = elements;
        this.bones = bones;
        this.parentByBone = parentByBone;
        this.bonePaths = bonePaths;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public int getTextureWidth() {
        return this.textureWidth;
    }

    public int getTextureHeight() {
        return this.textureHeight;
    }

    public Map<String, String> getTextures() {
        return this.textures;
    }

    public List<Element> getElements() {
        return this.elements;
    }

    public DisplayTransform getDisplayTransform(class_1306 arm) {
        return this.displayTransforms.get(arm);
    }

    /**
     * A null arm or null transform is ignored. A later call for the same arm replaces the earlier
     * transform.
     */
    public void setDisplayTransform(class_1306 arm, DisplayTransform transform) {
        if (arm == null || transform == null) {
            return;
        }
        this.displayTransforms.put(arm, transform);
    }

    /**
     * The first call for an arm builds the pose and caches it, and later calls return that same
     * Pose object. The cache is never cleared, so nothing is rebuilt afterwards.
     */
    public Pose getPose(class_1306 arm) {
        Pose cached = this.poses.get(arm);
        if (cached != null) {
            return cached;
        }
        Pose pose = buildPose();
        this.poses.put(arm, pose);
        return pose;
    }

    private Pose buildPose() {
        class_5609 mesh = new class_5609();
        class_5610 root = mesh.method_32111();
        Map<String, class_5610> defs = new HashMap<>();
        // A LinkedHashMap copy keeps the bones' iteration order and lets placed bones be removed
        // without touching this.bones.
        Map<String, BoneDef> pending = new LinkedHashMap<>(this.bones);

        // Add bones whose parent is already defined, repeating until nothing more can be added.
        boolean progressed = true;
        // Each pass places every bone whose parent is already placed. Example with bones in order
        // C (parent B), B (parent A), A (root): pass one places only A, pass two places B, pass
        // three places C, and the loop then stops on an empty map. A bone whose parent is never
        // placed stays pending, and the loop ends after a pass that adds nothing.
        while (progressed && !pending.isEmpty()) {
            progressed = false;
            Iterator<Map.Entry<String, BoneDef>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                BoneDef bone = iterator.next().getValue();
                String parentName = bone.getParent();
                if (parentName != null && !defs.containsKey(parentName)) {
                    continue;
                }

                // Root bones attach to the mesh root, and all others attach to the definition
                // already created for their parent.
                class_5610 parent = parentName == null ? root : defs.get(parentName);
                Vector3f pivot = bone.getPivot();
                Vector3f localPivot = pivot;
                // Child offsets are relative to the parent, so the parent's pivot is subtracted.
                // Example: a pivot of (0, 24, 0) under a parent pivoted at (0, 12, 0) becomes (0,
                // 12, 0).
                if (parentName != null) {
                    BoneDef parentBone = this.bones.get(parentName);
                    if (parentBone != null) {
                        Vector3f parentPivot = parentBone.getPivot();
                        localPivot = new Vector3f(pivot.x - parentPivot.x, pivot.y - parentPivot.y, pivot.z - parentPivot.z);
                    }
                }

                Vector3f rot = bone.getRotation();
                // The builder gets no boxes, so each bone becomes a node that carries only its
                // pivot and rotation.
                class_5606 builder = class_5606.method_32108();
                class_5603 pose = class_5603.method_32091(
                        localPivot.x,
                        localPivot.y,
                        localPivot.z,
                        (float) Math.toRadians(rot.x),
                        (float) Math.toRadians(rot.y),
                        (float) Math.toRadians(rot.z));
                // Definitions are keyed by bone name, which is how the parent check above finds
                // placed parents.
                class_5610 def = parent.method_32117(bone.getName(), builder, pose);
                defs.put(bone.getName(), def);

                iterator.remove();
                progressed = true;
            }
        }

        // The mesh is baked at the model's texture width and height.
        class_5607 layer = class_5607.method_32110(mesh, this.textureWidth, this.textureHeight);
        class_630 rootPart = layer.method_32109();

        Map<String, class_630> parts = new HashMap<>();
        // Each path is walked from the baked root, one child lookup per name. A bone is added to
        // parts only if the walk ends on a non-null part.
        for (Map.Entry<String, List<String>> entry : this.bonePaths.entrySet()) {
            class_630 current = rootPart;
            for (String step : entry.getValue()) {
                if (current == null) {
                    break;
                }
                current = current.method_32086(step);
            }
            if (current != null) {
                parts.put(entry.getKey(), current);
            }
        }

        // The Pose receives this definition's own parentByBone map rather than a copy.
        return new Pose(parts, this.parentByBone);
    }

    /**
     * For each key, the method follows parent links upward and inserts each name at the front, so
     * the chain reads root-first. Example: parents {c: b, b: a} give c → [a, b, c] and b → [a, b].
     * Bone a gets no path because it is not a key. Parent links must end at a name with no entry
     * or a null value.
     */
    public static Map<String, List<String>> buildPaths(Map<String, String> parentByBone) {
        Map<String, List<String>> paths = new HashMap<>();
        for (String bone : parentByBone.keySet()) {
            List<String> chain = new ArrayList<>();
            String current = bone;
            while (current != null) {
                chain.add(0, current);
                current = parentByBone.get(current);
            }
            paths.put(bone, chain);
        }
        return paths;
    }

    /**
     * The input is copied before wrapping, so later changes to the argument do not show through,
     * and the result cannot be modified.
     */
    public static Map<String, String> copyParentMap(Map<String, String> parentByBone) {
        return Collections.unmodifiableMap(new HashMap<>(parentByBone));
    }
}
