package punchy.client.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_5603;
import net.minecraft.class_630;

import org.joml.Vector3f;

/**
 * The first-person player rig ({@code geo/player.geo.json}): one model part per
 * bone (camera_animation, camera, body, right_arm, left_arm, item_right,
 * item_left, itemgrip_right, itemgrip_left, ...). The parts carry no cubes: the
 * arm renderer only reads their transforms and puts them on the player model's
 * arms and held items.
 */
public class SimpleBedrockGeo {

    public static Map<String, class_630> loadedParts = new HashMap<>();
    public static Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();

    // Bone space of the hand render: Bedrock (x, y, z) becomes (x, -z, y), for pivots and
    // rotations alike, matching the bone space PunchyAnimationLoader gives rotations.
    private static final BedrockRigLoader.Axes AXES = (pivot, parentPivot, rotation) -> {
        float localX = pivot[0];
        float localY = pivot[1];
        float localZ = pivot[2];
        if (parentPivot != null) {
            localX -= parentPivot[0];
            localY -= parentPivot[1];
            localZ -= parentPivot[2];
        }
        return class_5603.method_32091(localX, -localZ, localY,
            (float) Math.toRadians(rotation[0]),
            (float) Math.toRadians(-rotation[2]),
            (float) Math.toRadians(rotation[1]));
    };

    public static void load(class_2960 geoId) {
        try {
            BedrockRigLoader.Rig rig = BedrockRigLoader.load(geoId, AXES);
            if (rig == null) {
                return;
            }
            bedrockLocalPivots.clear();
            bedrockLocalPivots.putAll(rig.localPivots);
            loadedParts.clear();
            loadedParts.putAll(rig.parts);
        } catch (Exception e) {
        }
    }
}
