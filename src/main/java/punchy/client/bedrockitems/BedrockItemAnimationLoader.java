package punchy.client.bedrockitems;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.animation.io.PunchyAnimationLoader;

/**
 * Reads the clips of a Bedrock animation file for an item model. The file is
 * parsed by {@link PunchyAnimationLoader} (timing, interpolation, loop modes,
 * effects and sounds are the same); only the keyframe values differ, since an
 * item's bones live in the space {@link BedrockItemGeoLoader} builds
 * (Blockbench's) rather than in the player rig's:
 * position {@code [x, y, z]} becomes {@code (-x, y, z)}, rotation
 * {@code (-x, -y, z)}, scale stays as written. A definition's
 * {@code bone_mirror} can undo the mirroring per bone.
 */
final class BedrockItemAnimationLoader {

    private BedrockItemAnimationLoader() {
    }

    /** The clips of the file at {@code id} by their names; empty when the file is missing or unreadable. */
    static Map<String, AnimationClip> loadAll(class_3300 manager, class_2960 id) {
        Map<String, AnimationClip> clips = new LinkedHashMap<>();
        if (manager == null || id == null) {
            return clips;
        }
        Optional<class_3298> resource = manager.method_14486(id);
        if (resource.isEmpty()) {
            return clips;
        }
        JsonObject animations;
        try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482())) {
            animations = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
        } catch (Exception ignored) {
            return clips;
        }
        if (animations == null) {
            return clips;
        }
        for (String name : animations.keySet()) {
            AnimationClip clip = PunchyAnimationLoader.load(manager, id, name);
            if (clip == null) {
                continue;
            }
            for (Map.Entry<String, BoneTrack> track : clip.getTracks().entrySet()) {
                for (Keyframe key : track.getValue().getKeyframes()) {
                    toItemSpace(key, track.getKey());
                }
            }
            clips.put(name, clip);
        }
        return clips;
    }

    // The player-rig values PunchyAnimationLoader made, turned into item-model values. The
    // authored (v2) values give the file's numbers: position v2 is (x, -y, z), rotation v2 as written.
    private static void toItemSpace(Keyframe key, String boneName) {
        if (key == null) {
            return;
        }
        Vector3f positionV2 = key.positionV2();
        if (key.position() != null && positionV2 != null) {
            key.position().set(-positionV2.x, -positionV2.y, positionV2.z);
        }
        Vector3f rotation = key.rotationPostEulerV2();
        if (key.rotationEuler() != null && rotation != null) {
            key.rotationEuler().set(-rotation.x, -rotation.y, rotation.z);
            if (key.rotation() != null) {
                key.rotation().rotationXYZ(
                    (float) Math.toRadians(key.rotationEuler().x),
                    (float) Math.toRadians(key.rotationEuler().y),
                    (float) Math.toRadians(key.rotationEuler().z));
            }
        }
        // PunchyAnimationLoader swaps the Y and Z scale of the rig's item bones; item bones keep theirs
        Vector3f scale = key.scale();
        if (scale != null && boneName != null && boneName.toLowerCase(Locale.ROOT).contains("item")) {
            scale.set(scale.x, scale.z, scale.y);
        }
    }
}
