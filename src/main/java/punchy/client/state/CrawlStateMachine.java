/*
 * Drives a looping full-body crawl clip on the shared swim handler while the player crawls, and
 * samples that clip's arm channel so an arm matrix can follow it. tick runs once per client tick:
 * any failed precondition goes to stopCrawlIfNeeded. Otherwise it advances a private arm clock
 * only while the player is moving, and it keeps the handler playing. applyToMatrix reads the
 * wasCrawling flag, the stored clip and the two clock values that tick leaves behind, so it has an
 * effect only after a tick has started a crawl.
 */
package punchy.client.state;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.compat.CrawlCompat;
import punchy.config.PunchyConfig;

public class CrawlStateMachine {
    private static final String CRAWL_CLIP_NAME = "crawl";

    /**
     * Set true only at the end of a successful crawling tick. It guards stopCrawlIfNeeded so the
     * reset runs once per crawl, and it gates applyToMatrix.
     */
    private boolean wasCrawling;
    /**
     * Separate sampler used only by applyToMatrix to read one arm channel of the clip at an
     * arbitrary time.
     */
    private final PoseHandler clipSampler = new PoseHandler();
    private AnimationClip crawlArmClip;
    /**
     * Arm clock in seconds, kept in [0, clip length). previousCrawlArmTime holds the prior tick's
     * value so render frames can interpolate between the two.
     */
    private float crawlArmTime;
    private float previousCrawlArmTime;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            stopCrawlIfNeeded();
            return;
        }
        if (!PunchyConfig.enableCrawlAnimation()) {
            stopCrawlIfNeeded();
            return;
        }
        if (!client.field_1690.method_31044().method_31034()) {
            stopCrawlIfNeeded();
            return;
        }

        class_746 player = client.field_1724;
        boolean crawling = CrawlCompat.isCrawling(player);

        if (!crawling) {
            stopCrawlIfNeeded();
            return;
        }

        AnimationClip crawlClip = PunchyAnimationManager.resolveCustomClip(CRAWL_CLIP_NAME);
        if (crawlClip == null) {
            stopCrawlIfNeeded();
            return;
        }

        // On the first crawling tick both clocks restart at zero, so the arm pose begins at the
        // clip start rather than at a stale time.
        if (!wasCrawling) {
            crawlArmTime = 0.0f;
            previousCrawlArmTime = 0.0f;
        }
        var handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedVal = PunchyAnimationManager.clipSpeedMultiplier(crawlClip);
        // The arm-track suppression set here is lifted again only in stopCrawlIfNeeded.
        handler.setSuppressArmTracks(true);
        // Track the arm clip time separately so applyToMatrix can sample the arm pose.
        crawlArmClip = crawlClip;
        // The clock advances 0.05 s per tick, scaled by speed, and wraps. For example, length 2.0,
        // time 1.98 and speed 1 give 2.03 % 2.0 = 0.03. It holds while the player is not moving,
        // matching the paused handler below. A zero-length clip never advances, which also avoids
        // a modulo by zero.
        previousCrawlArmTime = crawlArmTime;
        if (isMoving(client) && crawlClip.getLength() > 0.0f) {
            crawlArmTime = (crawlArmTime + (0.05f * speedVal)) % crawlClip.getLength();
        }
        // Crawling should always be a full-body pose (all bones),
        // and forced loop regardless of clip hold settings.
        var crawlHandler = PunchyAnimationManager.SWIM_HANDLER;
        crawlHandler.setLoopSpeedParams(1.0f, 0.0f);
        crawlHandler.setIgnoreDualHanded(false);
        crawlHandler.setActiveArm(null);
        crawlHandler.setLooping(true);
        crawlHandler.setFrozen(false);
        crawlHandler.setPaused(!isMoving(client));
        // Playback restarts only if the handler stopped or switched to another clip, so the clip
        // is not restarted every tick.
        if (!crawlHandler.isPlaying() || crawlHandler.getCurrentClip() != crawlClip) {
            crawlHandler.play(crawlClip, speedVal, false, false);
        }
        wasCrawling = true;
    }

    /**
     * Called on every non-crawling tick; after the first call the wasCrawling guard makes it a
     * no-op.
     */
    private void stopCrawlIfNeeded() {
        if (!wasCrawling) {
            return;
        }
        // Only stop if crawl is actually the current playing clip
        var h = PunchyAnimationManager.SWIM_HANDLER;
        var current = h.getCurrentClip();
        // The handler is shared, so it is stopped only when its current clip is the crawl clip,
        // and another state's clip is left running. The local state below is reset either way.
        if (current != null && PunchyAnimationManager.isClipNamed(current, CRAWL_CLIP_NAME)) {
            h.setLooping(false);
            h.setPaused(false);
            h.setFrozen(false);
            h.stopImmediateWithBlendOut();
        }
        wasCrawling = false;
        PunchyAnimationManager.SWIM_HANDLER.setSuppressArmTracks(false);
        crawlArmClip = null;
        crawlArmTime = 0.0f;
        previousCrawlArmTime = 0.0f;
    }

    public void applyToMatrix(Matrix4f matrix, float tickDelta, class_1306 arm) {
        if (!wasCrawling || crawlArmClip == null || matrix == null || arm == null) {
            return;
        }
        // The arm equal to field_6182 samples left_arm; any other arm value samples right_arm.
        String channelKey = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
        float timeSec = interpolateLoopTime(crawlArmClip.getLength(), previousCrawlArmTime, crawlArmTime,
                tickDelta);
        PoseHandler.ExternalPose pose = clipSampler.sampleClipPose(crawlArmClip, channelKey, timeSec);
        if (pose == null) {
            return;
        }
        ArmPose armPose = ArmPose.from(pose);
        Matrix4f transform = new Matrix4f();
        // The transform applies translation, then Z, Y and X rotations, then scale, and is
        // post-multiplied onto the caller's matrix. Changing this order changes the resulting
        // pose.
        transform.translate(armPose.position.x, armPose.position.y, armPose.position.z);
        transform.rotateZ(radians(armPose.rotationDegrees.z));
        transform.rotateY(radians(armPose.rotationDegrees.y));
        transform.rotateX(radians(armPose.rotationDegrees.x));
        transform.scale(armPose.scale);
        matrix.mul(transform);
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * Example: length 2.0, previous 1.98, current 0.03 and partialTicks 0.5. Current unwraps to
     * 2.03, the interpolated value is 2.005, and the modulo returns 0.005.
     */
    private static float interpolateLoopTime(float length, float previousTime, float currentTime, float partialTicks) {
        if (length <= 0.0f) {
            return currentTime;
        }
        // Unwrap the loop so interpolation runs forward across the wrap point.
        if (currentTime < previousTime) {
            currentTime += length;
        }
        return class_3532.method_16439(partialTicks, previousTime, currentTime) % length;
    }

    private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        private static ArmPose from(PoseHandler.ExternalPose pose) {
            // Non-legacy poses are copied into fresh vectors. A legacy pose carries one matrix,
            // which is decomposed into translation, ZYX Euler angles converted from radians to
            // degrees, and per-axis scale.
            if (!pose.isLegacy()) {
                return new ArmPose(
                        new Vector3f(pose.position()),
                        new Vector3f(pose.rotationDegrees()),
                        new Vector3f(pose.scale()));
            }
            Matrix4f mat = pose.legacyTransform();
            Vector3f rotation = mat.getUnnormalizedRotation(new Quaternionf()).normalize()
                    .getEulerAnglesZYX(new Vector3f())
                    .mul(57.29578f);
            Vector3f position = mat.getTranslation(new Vector3f());
            Vector3f scale = mat.getScale(new Vector3f());
            return new ArmPose(position, rotation, scale);
        }
    }

    /**
     * Movement means any of the four key bindings is held, or either player input component
     * exceeds 0.001 in magnitude.
     */
    private boolean isMoving(class_310 client) {
        if (client == null || client.field_1690 == null || client.field_1724 == null) {
            return false;
        }
        boolean forward = client.field_1690.field_1894.method_1434();
        boolean back = client.field_1690.field_1881.method_1434();
        boolean left = client.field_1690.field_1913.method_1434();
        boolean right = client.field_1690.field_1849.method_1434();
        if (forward || back || left || right) {
            return true;
        }
        return Math.abs(client.field_1724.field_6212) > 0.001f || Math.abs(client.field_1724.field_6250) > 0.001f;
    }
}
