package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Reads third-person clips from one JSON resource. Failures are swallowed, so callers get an empty
 * or partial map and never an exception.
 */
public class PunchyThirdPersonAnimationLoader {

    public static Map<String, AnimationClip> loadAll(class_3300 manager) {
        Map<String, AnimationClip> result = new HashMap<>();

        if (manager == null) {
            return result;
        }

        // The path under the "minecraft" namespace is a fallback, read only when this one yields
        // no clips.
        loadFromManager(
                manager,
                class_2960.method_60655("punchy", "animations/player_3_p.animation.json"),
                result
        );

        if (result.isEmpty()) {
            loadFromManager(
                    manager,
                    class_2960.method_60655("minecraft", "punchy/animations/player_3_p.animation.json"),
                    result
            );
        }

        return result;
    }

    private static void loadFromManager(
            class_3300 manager,
            class_2960 id,
            Map<String, AnimationClip> result
    ) {
        if (manager == null || id == null || result == null) {
            return;
        }

        try {
            class_3298 resource = manager.getResourceOrThrow(id);
            if (resource == null) {
                return;
            }

            loadFromResource(resource, result);
        } catch (Exception ignored) {
            // Fail soft
        }
    }

    private static void loadFromResource(
            class_3298 resource,
            Map<String, AnimationClip> result
    ) {
        if (resource == null || result == null) {
            return;
        }

        // The reader is closed on exit. If an error occurs partway through, clips already put stay
        // in the map and the rest are lost.
        try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) {
                return;
            }

            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                // Entries whose value is not an object are skipped.
                if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }

                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip != null) {
                    result.put(entry.getKey(), clip);
                }
            }
        } catch (Exception ignored) {
            // Fail soft
        }
    }

    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name == null || animData == null) {
            return null;
        }

        // A missing length defaults to 0. The lengthDefined flag keeps that default distinct from
        // an explicit 0.
        float length = animData.has("animation_length")
                ? animData.get("animation_length").getAsFloat()
                : 0f;

        LoopInfo loopInfo = parseLoopInfo(animData);

        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop);
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame);
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                clip.addTrack(parseBoneTrack(boneName, boneData));
            }
        }

        // Effects use the same parsing as the first-person loader.
        PunchyAnimationLoader.parseEffects(clip, animData);
        PunchyAnimationLoader.parseTimelineEffects(clip, animData);

        return clip;
    }

    /**
     * Boolean true, or the string "loop" or "true" (any case, trimmed), sets loop.
     * "hold_on_last_frame" sets hold without loop. Any other value, including numbers, sets
     * neither.
     */
    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;

        if (animData == null || !animData.has("loop")) {
            return new LoopInfo(loop, holdOnLastFrame);
        }

        JsonElement loopEl = animData.get("loop");
        if (!loopEl.isJsonPrimitive()) {
            return new LoopInfo(loop, holdOnLastFrame);
        }

        if (loopEl.getAsJsonPrimitive().isBoolean()) {
            loop = loopEl.getAsBoolean();
        } else if (loopEl.getAsJsonPrimitive().isString()) {
            String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();

            if ("hold_on_last_frame".equals(value)) {
                holdOnLastFrame = true;
            } else if ("loop".equals(value) || "true".equals(value)) {
                loop = true;
            }
        }

        return new LoopInfo(loop, holdOnLastFrame);
    }

    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
    }

    private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
        BoneTrack track = new BoneTrack(boneName);
        // The TreeMap keyed by time merges rotation, position and scale at equal times into one
        // keyframe and emits keyframes in ascending time. "0.5" and "0.50" parse to the same key.
        // A non-numeric key throws, which ends loading of the whole file.
        Map<Float, KeyframeBuilder> builders = new TreeMap<>();

        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            // A bare array is a constant value stored as a single keyframe at time 0.
            if (rotEl.isJsonArray()) {
                KeyframeBuilder b = getBuilder(builders, 0f);
                b.rotationEuler = parseRotation(rotEl);
                b.rotation = parseEuler(rotEl);
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                }
            }
        }

        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                getBuilder(builders, 0f).position = parsePosition(posEl, boneName);
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    getBuilder(builders, Float.parseFloat(entry.getKey())).position = parsePosition(entry.getValue(), boneName);
                }
            }
        }

        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0f).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    getBuilder(builders, Float.parseFloat(entry.getKey())).scale = parseScale(entry.getValue(), boneName);
                }
            }
        }

        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();

            // Copies keep the builders' vectors out of the keyframes.
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;

            // Every keyframe is given "linear" interpolation, whatever the source says.
            track.addKeyframe(new Keyframe(
                    entry.getKey(),
                    pos,
                    rotEuler,
                    rot,
                    scl,
                    "linear"
            ));
        }

        return track;
    }

    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    private static Vector3f parsePosition(JsonElement el, String boneName) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value != null && value.isJsonArray()) {
            float x = value.getAsJsonArray().get(0).getAsFloat();
            float y = value.getAsJsonArray().get(1).getAsFloat();
            float z = value.getAsJsonArray().get(2).getAsFloat();

            if (shouldFlipGripZ(boneName)) {
                // For grip bones, [1, 2, 3] becomes (1, -3, 2).
                return new Vector3f(-x, -z, y);
            }

            // Axis conversion: [1, 2, 3] becomes (1, -3, -2).
            return new Vector3f(x, -z, -y);
        }

        // A missing or non-array value gives a zero position.
        return new Vector3f(0f);
    }

    private static Quaternionf parseEuler(JsonElement el) {
        Vector3f e = parseRotation(el);
        // Degrees are converted to radians, so 90 becomes about 1.5708. The Euler vector is also
        // kept beside the quaternion.
        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);
        return (new Quaternionf()).rotationZYX(rz, ry, rx);
    }

    private static Vector3f parseRotation(JsonElement el) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value != null && value.isJsonArray()) {
            float x = value.getAsJsonArray().get(0).getAsFloat();
            float y = value.getAsJsonArray().get(1).getAsFloat();
            float z = value.getAsJsonArray().get(2).getAsFloat();
            return new Vector3f(x, y, z);
        }

        return new Vector3f(0f);
    }

    private static Vector3f parseScale(JsonElement el, String boneName) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value != null && value.isJsonArray()) {
            float x = value.getAsJsonArray().get(0).getAsFloat();
            float y = value.getAsJsonArray().get(1).getAsFloat();
            float z = value.getAsJsonArray().get(2).getAsFloat();

            // Swaps Y and Z: [1, 2, 3] becomes (1, 3, 2).
            if (shouldSwapScaleAxes(boneName)) {
                return new Vector3f(x, z, y);
            }

            return new Vector3f(x, y, z);
        }

        // A missing or non-array value gives unit scale rather than zero, so the bone is not
        // collapsed.
        return new Vector3f(1f, 1f, 1f);
    }

    /**
     * Matches any bone whose lowercased name contains "item", so grip bones also get the swap.
     */
    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) {
            return false;
        }

        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("item");
    }

    /**
     * Case-insensitive, so "ItemGrip" matches too.
     */
    private static boolean shouldFlipGripZ(String boneName) {
        if (boneName == null) {
            return false;
        }

        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("itemgrip");
    }

    /**
     * In keyframe objects, "post" wins over "vector", and "vector" over "pre". An object with none
     * of these is returned as is, and the callers then fall back to their defaults.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }

        if (!el.isJsonObject()) {
            return el;
        }

        JsonObject obj = el.getAsJsonObject();

        if (obj.has("post")) {
            return obj.get("post");
        }

        if (obj.has("vector")) {
            return obj.get("vector");
        }

        if (obj.has("pre")) {
            return obj.get("pre");
        }

        return el;
    }

    private static void loadBundledDefaults(Map<String, AnimationClip> result) {
    }

    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
    }
}
