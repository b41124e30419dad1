package punchy.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bones of one geometry (or of a Java item model read as bones), by name, in the order they were added.
 */
public final class BedrockGeoModel {
    private final Map<String, BedrockBone> bones = new LinkedHashMap<>();

    public void addBone(BedrockBone bone) {
        if (bone == null || bone.name() == null) {
            return;
        }
        this.bones.put(bone.name(), bone);
    }
}
