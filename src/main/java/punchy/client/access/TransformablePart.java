package punchy.client.access;

import org.joml.Matrix4f;

/**
 * Extra state that {@code ModelPartMixin} gives every model part ({@code class_630}).
 *
 * <ul>
 *   <li>An explicit transform: when set, the part's vanilla pose transform is
 *       corrected after {@code translateAndRotate} so that the final transform is
 *       this matrix (translation in pixels, as the part's own offsets).
 *       {@code null} means "no explicit transform".</li>
 *   <li>A direct pose base: the part's position, rotation (radians) and scale
 *       as they stood before an animation wrote into them, so the animation can
 *       be applied on top of it and the part restored afterwards.</li>
 * </ul>
 */
public interface TransformablePart {

    void punchy$setExplicitTransform(Matrix4f matrix);

    Matrix4f punchy$getExplicitTransform();

    void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot,
                                  float xScale, float yScale, float zScale);

    boolean punchy$hasDirectPoseBase();

    float punchy$getDirectPoseBaseX();

    float punchy$getDirectPoseBaseY();

    float punchy$getDirectPoseBaseZ();

    float punchy$getDirectPoseBaseXRot();

    float punchy$getDirectPoseBaseYRot();

    float punchy$getDirectPoseBaseZRot();

    float punchy$getDirectPoseBaseXScale();

    float punchy$getDirectPoseBaseYScale();

    float punchy$getDirectPoseBaseZScale();

    void punchy$clearDirectPoseBase();
}
