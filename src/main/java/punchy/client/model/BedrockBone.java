package punchy.client.model;

import org.joml.Vector3f;

/**
 * One bone of a geometry read from a resource pack.
 *
 * @param name       the bone name
 * @param parent     the parent bone's name, {@code null} for a root bone
 * @param pivot      the pivot in model space
 * @param rotation   the rest rotation in degrees
 * @param localPivot the pivot relative to the parent's pivot
 */
public record BedrockBone(String name, String parent, Vector3f pivot, Vector3f rotation, Vector3f localPivot) {
}
