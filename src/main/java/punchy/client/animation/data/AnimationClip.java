package punchy.client.animation.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One named animation read from a resource pack: its bone tracks, how long it
 * runs, whether it loops or holds its last frame, and the effects it carries.
 *
 * Effects come in three kinds:
 * <ul>
 * <li>clip effects ({@code "effects"}, {@code "events"}…): active for the whole clip;</li>
 * <li>timeline effects ({@code "timeline"}): each starts at its time and stays
 * active until the clip ends;</li>
 * <li>sound effects ({@code "sound_effects"}): sound names played when the
 * clip passes their time.</li>
 * </ul>
 * Effect names are kept trimmed and lower case; sound names as written.
 */
public class AnimationClip {
    // Two times closer than this count as the same time.
    private static final float TIME_EPSILON = 0.0001f;

    private final String name;
    private final float length;
    private final boolean loop;
    private boolean holdOnLastFrame;
    private boolean lengthDefined;
    private boolean loopDefined;
    private final Map<String, BoneTrack> tracks = new LinkedHashMap<>();
    private final Set<String> effects = new LinkedHashSet<>();
    private final NavigableMap<Float, Set<String>> timelineEffects = new TreeMap<>();
    private final NavigableMap<Float, Set<String>> soundEffects = new TreeMap<>();

    /**
     * @param name   the clip name as it appears in the JSON (e.g. "animation.arm.right.swing.basic")
     * @param length the authored length in seconds ({@code animation_length}), 0 when not given
     * @param loop   whether the clip starts over when it reaches its end
     */
    public AnimationClip(String name, float length, boolean loop) {
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    /** A deep copy: changing the copy's tracks, keyframes or effects leaves the original alone. */
    public static AnimationClip copyOf(AnimationClip clip) {
        if (clip == null) {
            return null;
        }
        AnimationClip copy = new AnimationClip(clip.name, clip.length, clip.loop);
        copy.holdOnLastFrame = clip.holdOnLastFrame;
        copy.lengthDefined = clip.lengthDefined;
        copy.loopDefined = clip.loopDefined;
        for (BoneTrack track : clip.tracks.values()) {
            BoneTrack trackCopy = new BoneTrack(track.getBoneName());
            for (Keyframe keyframe : track.getKeyframes()) {
                trackCopy.addKeyframe(copyKeyframe(keyframe));
            }
            copy.addTrack(trackCopy);
        }
        copy.effects.addAll(clip.effects);
        copyTimes(clip.timelineEffects, copy.timelineEffects);
        copyTimes(clip.soundEffects, copy.soundEffects);
        return copy;
    }

    public String getName() {
        return name;
    }

    /**
     * Length in seconds. When the pack gave no {@code animation_length}, the clip
     * runs until its last keyframe or timed effect, as in Bedrock animations.
     */
    public float getLength() {
        if (lengthDefined || length > 0.0f) {
            return length;
        }
        float end = 0.0f;
        for (BoneTrack track : tracks.values()) {
            if (!track.getTimeIndex().isEmpty()) {
                end = Math.max(end, track.getTimeIndex().lastKey());
            }
        }
        if (!timelineEffects.isEmpty()) {
            end = Math.max(end, timelineEffects.lastKey());
        }
        if (!soundEffects.isEmpty()) {
            end = Math.max(end, soundEffects.lastKey());
        }
        return end;
    }

    public boolean isLoop() {
        return loop;
    }

    /** True when the clip stops on its last frame and keeps that pose ({@code "loop": "hold_on_last_frame"}). */
    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    public void setHoldOnLastFrame(boolean holdOnLastFrame) {
        this.holdOnLastFrame = holdOnLastFrame;
    }

    /** Whether the pack gave {@code animation_length}; without it the length follows the keyframes. */
    public void setLengthDefined(boolean lengthDefined) {
        this.lengthDefined = lengthDefined;
    }

    /** Whether the pack gave {@code loop}. */
    public void setLoopDefined(boolean loopDefined) {
        this.loopDefined = loopDefined;
    }

    /** The bone tracks by bone name, in the order they were added. */
    public Map<String, BoneTrack> getTracks() {
        return Collections.unmodifiableMap(tracks);
    }

    /** Adds a bone track; it replaces an earlier track of the same bone. */
    public void addTrack(BoneTrack track) {
        if (track != null) {
            tracks.put(track.getBoneName(), track);
        }
    }

    /** Adds an effect that is active for the whole clip. */
    public void addEffect(String effect) {
        String normalized = normalize(effect);
        if (normalized != null) {
            effects.add(normalized);
        }
    }

    /** Adds an effect that becomes active at {@code time} and stays active to the end. */
    public void addTimelineEffect(float time, String effect) {
        String normalized = normalize(effect);
        if (normalized != null) {
            timelineEffects.computeIfAbsent(time, ignored -> new LinkedHashSet<>()).add(normalized);
        }
    }

    /** Adds a sound that plays when the clip reaches {@code time}. */
    public void addSoundEffect(float time, String sound) {
        if (sound != null && !sound.isBlank()) {
            soundEffects.computeIfAbsent(time, ignored -> new LinkedHashSet<>()).add(sound.trim());
        }
    }

    /** The effects active for the whole clip. */
    public Set<String> getEffects() {
        return Collections.unmodifiableSet(effects);
    }

    /** The timeline effects by time, earliest first. */
    public NavigableMap<Float, Set<String>> getTimelineEffects() {
        return Collections.unmodifiableNavigableMap(timelineEffects);
    }

    /** The timeline entries whose time is at or before {@code time}, earliest first. */
    public Set<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float time) {
        return getTimelineEffects().headMap(time, true).entrySet();
    }

    /** The sounds by time, earliest first. */
    public NavigableMap<Float, Set<String>> getSoundEffects() {
        return Collections.unmodifiableNavigableMap(soundEffects);
    }

    /**
     * The sounds the clip passes when it moves from {@code start} to {@code end}:
     * after {@code start}, up to and including {@code end} (so that stepping
     * from one tick's time to the next plays each sound once).
     */
    public NavigableMap<Float, Set<String>> getSoundEffectsBetween(float start, float end) {
        if (!(end > start)) {
            return Collections.emptyNavigableMap();
        }
        return getSoundEffects().subMap(start, false, end, true);
    }

    /** The sounds set at exactly {@code time}. */
    public Set<String> getSoundEffectsAt(float time) {
        Set<String> result = new LinkedHashSet<>();
        for (Set<String> sounds : soundEffects.subMap(time - TIME_EPSILON, true, time + TIME_EPSILON, true).values()) {
            result.addAll(sounds);
        }
        return result;
    }

    /** Every effect active at {@code time}: the clip effects and the timeline effects reached so far. */
    public Set<String> getActiveEffects(float time) {
        Set<String> result = new LinkedHashSet<>(effects);
        for (Set<String> reached : timelineEffects.headMap(time, true).values()) {
            result.addAll(reached);
        }
        return result;
    }

    /** True when {@code effect} is a clip effect or a timeline effect reached by {@code time}. */
    public boolean isEffectActive(String effect, float time) {
        String normalized = normalize(effect);
        if (normalized == null) {
            return false;
        }
        if (effects.contains(normalized)) {
            return true;
        }
        for (Set<String> reached : timelineEffects.headMap(time, true).values()) {
            if (reached.contains(normalized)) {
                return true;
            }
        }
        return false;
    }

    /** True when {@code effect} is a clip effect (active for the whole clip). */
    public boolean hasEffect(String effect) {
        String normalized = normalize(effect);
        return normalized != null && effects.contains(normalized);
    }

    /** True when the clip carries {@code effect} anywhere: as a clip effect or at any time of its timeline. */
    public boolean hasEffectAny(String effect) {
        String normalized = normalize(effect);
        if (normalized == null) {
            return false;
        }
        if (effects.contains(normalized)) {
            return true;
        }
        for (Set<String> timed : timelineEffects.values()) {
            if (timed.contains(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The latest time at or before {@code time} at which {@code effect} was set:
     * the time of its last timeline entry reached, 0 for a clip effect that no
     * timeline entry has set again, {@code NaN} when it has not been set.
     */
    public float getLastEffectTime(String effect, float time) {
        String normalized = normalize(effect);
        if (normalized == null) {
            return Float.NaN;
        }
        for (Map.Entry<Float, Set<String>> entry : timelineEffects.headMap(time, true).descendingMap().entrySet()) {
            if (entry.getValue().contains(normalized)) {
                return entry.getKey();
            }
        }
        return effects.contains(normalized) ? 0.0f : Float.NaN;
    }

    private static String normalize(String effect) {
        if (effect == null) {
            return null;
        }
        String normalized = effect.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    private static void copyTimes(NavigableMap<Float, Set<String>> from, NavigableMap<Float, Set<String>> to) {
        for (Map.Entry<Float, Set<String>> entry : from.entrySet()) {
            to.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
    }

    private static Keyframe copyKeyframe(Keyframe keyframe) {
        return new Keyframe(
                keyframe.timeStamp(),
                copyVector(keyframe.position()),
                copyVector(keyframe.rotationEuler()),
                keyframe.rotation() == null ? null : new Quaternionf(keyframe.rotation()),
                copyVector(keyframe.scale()),
                keyframe.interpolation(),
                copyVector(keyframe.positionV2()),
                copyVector(keyframe.rotationPreEulerV2()),
                copyVector(keyframe.rotationPostEulerV2()),
                keyframe.positionExpression(),
                keyframe.rotationExpression(),
                keyframe.scaleExpression());
    }

    private static Vector3f copyVector(Vector3f vector) {
        return vector == null ? null : new Vector3f(vector);
    }
}
