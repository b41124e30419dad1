/*
 * Mirrors the first-person animation onto a third-person pose player each client tick, unless a
 * manually started clip is running. Clips are loaded into a name-keyed map and looked up by
 * trimmed name. Each mirrored clip copies the first-person handler's arm, looping flag and speed
 * multiplier. A manual clip pauses syncing until it stops playing or another clip replaces it.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

/**
 * Third-person animation resolver/manager.
 *
 * Shares the same source animation-name conventions as first-person,
 * but resolves against third-person clips only.
 */
public class PunchyThirdPersonAnimationManager {

    public static final PoseHandler POSE_HANDLER = new PoseHandler();

    private static final Map<String, AnimationClip> ALL_CLIPS = new HashMap<>();
    /**
     * Name of the first-person clip last mirrored; null forces a restart the next time a matching
     * clip is found.
     */
    private static String lastSourceClip;
    private static String manualClipName;

    public static void loadAnimations(class_3300 manager) {
        ALL_CLIPS.clear();
        // The player is blended out before the map is refilled, so no clip from the previous load
        // keeps running.
        POSE_HANDLER.stopImmediateWithBlendOut();
        ALL_CLIPS.putAll(PunchyThirdPersonAnimationLoader.loadAll(manager));
    }

    public static AnimationClip resolveClip(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Surrounding spaces are trimmed, so a padded name finds the same clip as the bare name.
        return ALL_CLIPS.get(name.trim());
    }

    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }

        if (!isManualPlaying()) {
            syncWithFirstPerson(client);
        }

        // Advances playback by a fixed 0.05 per call, scaled by the first-person speed setting.
        POSE_HANDLER.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);

        // Once the manual clip has ended, the name is cleared so the next tick syncs again.
        if (manualClipName != null && !isManualPlaying()) {
            manualClipName = null;
        }
    }

    private static void syncWithFirstPerson(class_310 client) {
        if (client == null) {
            return;
        }

        AnimationClip source = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();

        if (!playing || source == null) {
            if (POSE_HANDLER.isPlaying()) {
                POSE_HANDLER.stopImmediateWithBlendOut();
            }
            lastSourceClip = null;
            return;
        }

        String sourceName = source.getName();
        AnimationClip target = resolveClip(sourceName);

        if (target == null) {
            if (POSE_HANDLER.isPlaying()) {
                POSE_HANDLER.stopImmediateWithBlendOut();
            }
            lastSourceClip = null;
            return;
        }

        // Playback restarts only when the source name changes, the target clip object differs (for
        // example after a reload), or playback has ended; otherwise the running clip continues
        // untouched.
        if (lastSourceClip == null ||
                !lastSourceClip.equals(sourceName) ||
                POSE_HANDLER.getCurrentClip() != target ||
                !POSE_HANDLER.isPlaying()) {

            class_1306 arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();

            POSE_HANDLER.setActiveArm(arm);
            POSE_HANDLER.setLooping(PunchyAnimationManager.POSE_HANDLER.isForceLooping());

            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(source);

            boolean hold = target.isHoldOnLastFrame();
            POSE_HANDLER.play(target, speedMultiplier, true, hold);

            lastSourceClip = sourceName;
        }
    }

    public static void playManual(String name) {
        AnimationClip target = resolveClip(name);
        if (target == null) {
            return;
        }

        // The clip's own name is stored because isManualPlaying compares it with the current
        // clip's name.
        manualClipName = target.getName();

        // Unlike syncing, which copies the first-person arm, manual playback sets no arm.
        POSE_HANDLER.setActiveArm(null);
        POSE_HANDLER.setLooping(target.isLoop());
        POSE_HANDLER.play(
                target,
                1.0f,
                true,
                target.isHoldOnLastFrame()
        );
    }

    private static boolean isManualPlaying() {
        if (manualClipName == null) {
            return false;
        }

        AnimationClip current = POSE_HANDLER.getCurrentClip();
        return POSE_HANDLER.isPlaying()
                && current != null
                && manualClipName.equals(current.getName());
    }
}
