/*
 * Runs once per tick to play a looping falling clip on the shared POSE_HANDLER while the player is
 * airborne and the on-ground and in-water checks fail, and to stop it otherwise. tick decides
 * whether to trigger from fall distance, vertical velocity and a downward raycast distance. It
 * marks both hands with the persistent "falling" type through ItemAnimationManager and takes the
 * clip from the main-hand stack first, then the offhand. Playback speed is the clip's multiplier
 * times a boost that decays over the first second, timed from fallingStartNanos, while activeClip
 * and activeEntry let stopIfActive end only the clip this machine started. activeType is static,
 * so getActiveType reports the value last written by any instance.
 */
package punchy.client.state;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_746;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class FallingStateMachine {
    /**
     * A fall distance (field_6017) at or above this counts as started falling.
     */
    private static final float MIN_FALL_DISTANCE_BLOCKS = 0.5f;
    /**
     * Tolerance so float rounding still qualifies an entry: a trigger of 2.99995 passes a
     * min_blocks of 3.0.
     */
    private static final float FALLING_ENTRY_EPSILON = 0.0001f;
    /**
     * A raycast distance at or above this triggers even while rising.
     */
    private static final double FALLING_GROUND_DISTANCE_TRIGGER = 2.0;
    /**
     * Rays reach this far; with no hit, distanceToGround returns -1.
     */
    private static final double GROUND_SCAN_DEPTH = 12.0;
    /**
     * A vertical velocity at or below this triggers before any fall distance builds up.
     */
    private static final double EARLY_TRIGGER_FALL_VELOCITY = -0.04;
    private static final float FALLING_SPEED_START_BOOST = 15.0f;
    private static final float FALLING_SPEED_END_BOOST = 8.0f;
    private static final long FALLING_SPEED_RAMP_NANOS = 1_000_000_000L;
    private static String activeType;
    private AnimationClip activeClip;
    private PunchyTuningConfig.CustomAnimationEntry activeEntry;
    /**
     * -1 means the speed ramp has not started; stopIfActive restores it.
     */
    private long fallingStartNanos = -1L;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // During an equip, only the persistent types are cleared; a playing clip and activeClip
        // are left as they are.
        if (HandEquipStateMachine.isEquipInProgress()) {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "falling");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "falling");
            return;
        }

        boolean onGround = client.field_1724.method_24828();
        boolean inWater = client.field_1724.method_5799() || client.field_1724.method_5869();
        double fallVelocity = client.field_1724.method_18798().field_1351;
        boolean falling = fallVelocity < 0.0 || client.field_1724.field_6017 > 0.0f;
        boolean startedFalling = client.field_1724.field_6017 >= MIN_FALL_DISTANCE_BLOCKS
            || fallVelocity <= EARLY_TRIGGER_FALL_VELOCITY;
        // -1 when no ray hits, which makes highAboveGround false and adds nothing to
        // triggerFallBlocks.
        double groundDistance = distanceToGround(client.field_1724);
        float triggerFallBlocks = resolveTriggerFallBlocks(client.field_1724, groundDistance);
        boolean highAboveGround = groundDistance >= FALLING_GROUND_DISTANCE_TRIGGER;
        // Example: airborne at 3.0 blocks above ground triggers even with upward velocity; at 1.0
        // block it needs velocity <= -0.04 or fall distance >= 0.5.
        boolean shouldTrigger = !onGround && !inWater && (highAboveGround || (falling && startedFalling));
        if (!shouldTrigger) {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "falling");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "falling");
            stopIfActive();
            return;
        }
        // Re-applied on every triggering tick.
        ItemAnimationManager.setPersistentType(class_1268.field_5808, "falling", true, true);
        ItemAnimationManager.setPersistentType(class_1268.field_5810, "falling", true, true);

        String desiredType = "falling";
        // Set before a clip is known, so it stays "falling" even when no clip resolves and nothing
        // was owned.
        activeType = desiredType;
        ClipSelection selection = resolveCustomClip(client, desiredType, triggerFallBlocks);
        if (selection.clip == null) {
            // Only a clip this machine started is stopped when no clip resolves.
            if (activeClip != null) {
                stopIfActive();
            }
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        // Attack animations take priority over the falling pose
        if (playing && isAttackLikeClip(current)) {
            return;
        }
        // stopIfActive only stops the handler if it is still on this machine's previous clip; the
        // state is re-read so the new clip can start below.
        if (playing && current != selection.clip) {
            stopIfActive();
            playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
            current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        }

        // Recomputed every tick so the decaying boost also reaches a clip that is already running.
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(selection.clip)
            * resolveFallingSpeedBoost();
        if (current == selection.clip && playing) {
            PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(speedMultiplier);
            return;
        }

        class_1306 arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
        // Checked at time 0, the play start; dual-handed clips get a null arm.
        if (PunchyAnimationManager.isDualHandedActive(client, selection.clip, 0.0f)) {
            arm = null;
        }
        CustomAnimationResolver.applyLoopSpeed(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
        // The falling clip starts with no blend-in.
        boolean skipBlendIn = true;
        PunchyAnimationManager.POSE_HANDLER.play(
            selection.clip,
            speedMultiplier,
            skipBlendIn,
            false
        );
        activeClip = selection.clip;
        activeEntry = selection.entry;
        activeType = desiredType;
    }

    /**
     * Turns off looping before stopping, skips the blend-out if the entry asks, and always clears
     * ownership, type and the speed ramp, even when the handler had moved on.
     */
    private void stopIfActive() {
        if (activeClip != null) {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            if (current == activeClip) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (CustomAnimationResolver.shouldSkipBlendOut(activeEntry)) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
        }
        activeClip = null;
        activeType = null;
        activeEntry = null;
        fallingStartNanos = -1L;
    }

    public static String getActiveType() {
        return activeType;
    }

    /**
     * The offhand is consulted only when the main-hand stack yields no clip.
     */
    private ClipSelection resolveCustomClip(class_310 client, String type, float triggerFallBlocks) {
        if (client == null || client.field_1724 == null) {
            return new ClipSelection(null, null, null);
        }
        class_1799 main = client.field_1724.method_6047();
        ClipSelection selection = resolveFromStack(client, main, class_1268.field_5808, type, triggerFallBlocks);
        if (selection.clip != null) {
            return selection;
        }
        class_1799 off = client.field_1724.method_6079();
        return resolveFromStack(client, off, class_1268.field_5810, type, triggerFallBlocks);
    }

    /**
     * The entry may be null when none qualifies; the resolver still gets the type fallback, and
     * the selection keeps the hand so the arm can be resolved later.
     */
    private ClipSelection resolveFromStack(class_310 client, class_1799 stack,
                                           class_1268 hand, String type, float triggerFallBlocks) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveBestEntryForFalling(stack, type, triggerFallBlocks);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type,
            entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    // Picks the entry with the highest min_blocks that the current fall still reaches
    private PunchyTuningConfig.CustomAnimationEntry resolveBestEntryForFalling(class_1799 stack,
                                                                               String type,
                                                                               float triggerFallBlocks) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = CustomAnimationResolver.findEntries(stack, type);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Example: min_blocks 0, 3 and 8 with a trigger of 5 picks 3, since 8 is out of reach;
        // ties keep the earlier entry because the comparison is strict.
        PunchyTuningConfig.CustomAnimationEntry best = null;
        float bestMinBlocks = -1f;
        for (PunchyTuningConfig.CustomAnimationEntry candidate : entries) {
            if (candidate == null) {
                continue;
            }
            float minBlocks = resolveMinBlocks(candidate);
            if (triggerFallBlocks + FALLING_ENTRY_EPSILON < minBlocks) {
                continue;
            }
            if (best == null || minBlocks > bestMinBlocks) {
                best = candidate;
                bestMinBlocks = minBlocks;
            }
        }
        return best;
    }

    /**
     * A missing min_blocks counts as 0, and negative values are clamped to 0.
     */
    private static float resolveMinBlocks(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.min_blocks == null) {
            return 0.0f;
        }
        return Math.max(0.0f, entry.min_blocks.floatValue());
    }

    /**
     * Distance already fallen plus distance still to fall: 1.5 fallen with 4.0 below gives 5.5.
     */
    private static float resolveTriggerFallBlocks(class_746 player, double groundDistance) {
        if (player == null) {
            return 0.0f;
        }
        float current = (float) Math.max(0.0, player.field_6017);
        float distanceToGround = (float) Math.max(0.0, groundDistance);
        return current + distanceToGround;
    }

    // Raycasts down from the center and four inset corners; returns the largest distance hit, or -1 if none
    private static double distanceToGround(class_746 player) {
        if (player == null || player.method_37908() == null) {
            return -1.0;
        }
        class_238 box = player.method_5829();
        double y = box.field_1322 + 0.01;
        double insetX = Math.max(0.01, (box.field_1320 - box.field_1323) * 0.35);
        double insetZ = Math.max(0.01, (box.field_1324 - box.field_1321) * 0.35);
        double centerX = (box.field_1323 + box.field_1320) * 0.5;
        double centerZ = (box.field_1321 + box.field_1324) * 0.5;
        double[] xs = {centerX, box.field_1323 + insetX, box.field_1320 - insetX, box.field_1323 + insetX,
            box.field_1320 - insetX};
        double[] zs = {centerZ, box.field_1321 + insetZ, box.field_1321 + insetZ, box.field_1324 - insetZ,
            box.field_1324 - insetZ};

        double best = -1.0;
        for (int i = 0; i < xs.length; i++) {
            class_243 start = new class_243(xs[i], y, zs[i]);
            class_243 end = start.method_1023(0.0, GROUND_SCAN_DEPTH, 0.0);
            class_3965 hit = player.method_37908().method_17742(
                new class_3959(
                    start,
                    end,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    player
                )
            );
            if (hit.method_17783() != class_239.class_240.field_1332) {
                continue;
            }
            // Measured from the ray start, so the result includes the 0.01 offset.
            double distance = Math.max(0.0, start.field_1351 - hit.method_17784().field_1351);
            if (distance > best) {
                best = distance;
            }
        }
        return best;
    }

    // Speed boost ramps from the start value down to the end value over the first second of falling
    private float resolveFallingSpeedBoost() {
        // The first call starts the clock and returns 15; at 0.5 s t is 0.5, and from one second
        // on t stays at 1.
        long now = System.nanoTime();
        if (fallingStartNanos < 0L) {
            fallingStartNanos = now;
            return FALLING_SPEED_START_BOOST;
        }
        long elapsed = Math.max(0L, now - fallingStartNanos);
        float t = Math.min(1.0f, elapsed / (float) FALLING_SPEED_RAMP_NANOS);
        return class_3532.method_16439(t, FALLING_SPEED_START_BOOST, FALLING_SPEED_END_BOOST);
    }

    /**
     * Case-insensitive substring match on the trimmed clip name for "attack" or "critical"; null
     * or blank names never match.
     */
    private static boolean isAttackLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("attack") || normalized.contains("critical");
    }

    /**
     * Holds the chosen clip with the hand it came from and the entry used, which can be null.
     */
    private record ClipSelection(AnimationClip clip, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry) {}
}
