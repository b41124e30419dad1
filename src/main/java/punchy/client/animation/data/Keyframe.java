package punchy.client.animation.data;

import java.util.function.Function;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One keyframe of a bone track: the channel values a bone takes at
 * {@code timeStamp} seconds into the clip.
 *
 * A channel the keyframe does not set is {@code null}; samplers skip such
 * keyframes and look for the nearest one that sets the channel.
 *
 * <ul>
 * <li>{@code position}, {@code rotationEuler} (degrees) and {@code scale} are
 * the values remapped to bone space; {@code rotation} is the same rotation as a
 * quaternion.</li>
 * <li>{@code interpolation} names how to move from this keyframe to the next
 * ("linear", "catmullrom", "spherical_linear", "spherical_squad").</li>
 * <li>{@code positionV2}, {@code rotationPreEulerV2} and
 * {@code rotationPostEulerV2} are the values as authored, read when a clip
 * has the {@code use_keyframes_v2} effect; the pre value is the one the curve
 * arrives at, the post value the one it leaves from.</li>
 * <li>The expressions, when set, compute a channel from the animation time
 * instead of a fixed value.</li>
 * </ul>
 */
public record Keyframe(
        float timeStamp,
        Vector3f position,
        Vector3f rotationEuler,
        Quaternionf rotation,
        Vector3f scale,
        String interpolation,
        Vector3f positionV2,
        Vector3f rotationPreEulerV2,
        Vector3f rotationPostEulerV2,
        Function<Float, Vector3f> positionExpression,
        Function<Float, Vector3f> rotationExpression,
        Function<Float, Vector3f> scaleExpression) {

    /** A keyframe with fixed values only and no authored (v2) values. */
    public Keyframe(float timeStamp, Vector3f position, Vector3f rotationEuler, Quaternionf rotation,
                    Vector3f scale, String interpolation) {
        this(timeStamp, position, rotationEuler, rotation, scale, interpolation,
                null, null, null, null, null, null);
    }

    /** Position at the given animation time, or {@code null} when this keyframe sets none. */
    public Vector3f sampledPosition(float time) {
        return sample(positionExpression, position, time);
    }

    /** Authored position (v2) at the given animation time, or {@code null}. */
    public Vector3f sampledPositionV2(float time) {
        return sample(positionExpression, positionV2, time);
    }

    /** Euler rotation in degrees at the given animation time, or {@code null}. */
    public Vector3f sampledRotationEuler(float time) {
        return sample(rotationExpression, rotationEuler, time);
    }

    /** Authored rotation (v2) the curve arrives at on this keyframe, or {@code null}. */
    public Vector3f sampledRotationPreEulerV2(float time) {
        return sample(rotationExpression, rotationPreEulerV2, time);
    }

    /** Authored rotation (v2) the curve leaves this keyframe from, or {@code null}. */
    public Vector3f sampledRotationPostEulerV2(float time) {
        return sample(rotationExpression, rotationPostEulerV2, time);
    }

    /** Scale at the given animation time, or {@code null} when this keyframe sets none. */
    public Vector3f sampledScale(float time) {
        return sample(scaleExpression, scale, time);
    }

    // Returns a copy so callers may change the result without touching the keyframe.
    private static Vector3f sample(Function<Float, Vector3f> expression, Vector3f value, float time) {
        if (expression != null) {
            Vector3f computed = expression.apply(time);
            if (computed != null) {
                return new Vector3f(computed);
            }
        }
        return value == null ? null : new Vector3f(value);
    }
}
