package punchy.client.animation.data;

import java.util.List;
import java.util.TreeMap;

/**
 * The keyframes one bone follows in a clip, kept in time order.
 */
public class BoneTrack {
    private final String boneName;
    private final TreeMap<Float, Keyframe> timeIndex = new TreeMap<>();

    public BoneTrack(String boneName) {
        this.boneName = boneName;
    }

    /** The bone this track moves (the key of the track in its clip). */
    String getBoneName() {
        return boneName;
    }

    /** Adds a keyframe; a keyframe at the same time as an earlier one replaces it. */
    public void addKeyframe(Keyframe keyframe) {
        if (keyframe != null) {
            timeIndex.put(keyframe.timeStamp(), keyframe);
        }
    }

    /** The keyframes in time order. */
    public List<Keyframe> getKeyframes() {
        return List.copyOf(timeIndex.values());
    }

    /** The keyframes keyed by their time, for finding the neighbours of a time. */
    public TreeMap<Float, Keyframe> getTimeIndex() {
        return timeIndex;
    }
}
