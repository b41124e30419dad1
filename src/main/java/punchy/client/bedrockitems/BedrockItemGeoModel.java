package punchy.client.bedrockitems;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_630;

/**
 * A Bedrock item geometry ready to draw: one model part per bone (posed at rest,
 * moved by the item's animations) and the cubes of each bone.
 *
 * <p>Space: Blockbench's, in pixels, Y up, X mirrored from the Bedrock file
 * (as Blockbench reads it). A bone part's pivot is relative to its parent's;
 * a cube's corners and rotation pivot are relative to its bone's pivot.
 */
final class BedrockItemGeoModel {
    private final class_630 root;
    private final Map<String, class_630> parts;
    private final Map<String, String> parentByBone;
    private final Map<String, List<BedrockCube>> cubesByBone;
    private final int textureWidth;
    private final int textureHeight;

    BedrockItemGeoModel(class_630 root, Map<String, class_630> parts, Map<String, String> parentByBone,
                        Map<String, List<BedrockCube>> cubesByBone, int textureWidth, int textureHeight) {
        this.root = root;
        this.parts = Collections.unmodifiableMap(parts);
        this.parentByBone = Collections.unmodifiableMap(parentByBone);
        this.cubesByBone = Collections.unmodifiableMap(cubesByBone);
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    class_630 getRoot() {
        return root;
    }

    /** The part of each bone, by bone name. */
    Map<String, class_630> getParts() {
        return parts;
    }

    /** Each bone's parent, for the bones that have one. */
    Map<String, String> getParentByBone() {
        return parentByBone;
    }

    /** The cubes of each bone that has any, in file order. */
    Map<String, List<BedrockCube>> getCubesByBone() {
        return cubesByBone;
    }

    int getTextureWidth() {
        return textureWidth;
    }

    int getTextureHeight() {
        return textureHeight;
    }

    /** Puts every bone back in its rest pose before the animations apply. */
    void resetPose() {
        for (class_630 part : parts.values()) {
            part.method_41923();
        }
    }

    /** One cube: its box (min and max corners), its own rotation and its faces. */
    static final class BedrockCube {
        final float x1;
        final float y1;
        final float z1;
        final float x2;
        final float y2;
        final float z2;
        final boolean mirror;
        final boolean hasRotation;
        final float pivotX;
        final float pivotY;
        final float pivotZ;
        /** Rotation in radians, applied Z, then Y, then X about the pivot. */
        final float rotX;
        final float rotY;
        final float rotZ;
        final Map<class_2350, BedrockFace> faces;

        BedrockCube(float x1, float y1, float z1, float x2, float y2, float z2, boolean mirror,
                    float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ,
                    Map<class_2350, BedrockFace> faces) {
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
            this.mirror = mirror;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.hasRotation = rotX != 0.0f || rotY != 0.0f || rotZ != 0.0f;
            this.faces = faces;
        }
    }

    /**
     * One face's texture area in texture pixels, as Bedrock's per-face uv gives it:
     * the corner, the size (negative to flip) and a rotation in degrees.
     */
    static final class BedrockFace {
        final float u;
        final float v;
        final float uSize;
        final float vSize;
        final int rotation;

        BedrockFace(float u, float v, float uSize, float vSize, int rotation) {
            this.u = u;
            this.v = v;
            this.uSize = uSize;
            this.vSize = vSize;
            this.rotation = rotation;
        }
    }
}
