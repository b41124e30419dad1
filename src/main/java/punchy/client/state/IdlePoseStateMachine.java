/*
 * Each tick, picks an idle clip for the player's main arm from the held stack's custom idle entry
 * and keeps it installed as the pose handler's secondary clip. The clip is tagged with the
 * compat-idle flag so this class can tell its own clip apart from a secondary placed by other
 * code. resolveBlockReason decides whether a primary pose, a swim state or an active item
 * animation type suppresses the idle. When the idle is suppressed it is blended out, except during
 * a dual-handed hand-in, where it is prewarmed without a blend. The two active fields remember
 * what was last installed, so an unchanged selection is not reinstalled every tick.
 */
package punchy.client.state;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.slf4j.Logger;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class IdlePoseStateMachine {
    /**
     * Blend length in seconds, used only on the normal install path in tick; prewarmIdle installs
     * without it.
     */
    private static final float IDLE_RETURN_BLEND_SECONDS = 0.27f;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean DEBUG_DUAL_IDLE_HANDOFF = false;
    /**
     * Clip chosen for an arm plus the flags of the matching tuning entry; flags are null when no
     * entry was found.
     */
    private record IdleSelection(AnimationClip clip, class_1306 arm, PunchyTuningConfig.CustomFlags flags) {}

    /**
     * Name and arm of the idle this class last installed or prewarmed, both null when it owns
     * none; both must match the handler's secondary before a tick may skip reinstalling.
     */
    private String activeIdleClipName = null;
    private class_1306 activeIdleArm = null;

    public void tick(class_310 client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (client == null || client.field_1724 == null) {
            clearActiveIdle(handler);
            return;
        }

        // The desired idle is resolved before the block check because the prewarm branch still
        // needs it while blocked.
        IdleSelection desired = resolveDesiredIdle(client, handler);
        String blockReason = resolveBlockReason(handler);
        if (blockReason != null) {
            if (shouldPrewarmIdleUnderDualHandIn(handler, desired)) {
                prewarmIdle(handler, desired);
                return;
            }
            traceDualIdleHandoff("blocked=" + blockReason, handler);
            clearActiveIdle(handler);
            return;
        }
        if (desired == null || desired.clip() == null || desired.arm() == null) {
            clearActiveIdle(handler);
            return;
        }

        // A non-compat secondary on the other arm is left in place and ownership is dropped,
        // unless it is a leftover non-equip clip with an idle primary, in which case it is cleared
        // and the idle replaces it.
        if (isForeignSecondaryActive(handler, desired.arm())) {
            if (!shouldIgnoreForeignSecondary(handler)) {
                activeIdleClipName = null;
                activeIdleArm = null;
                return;
            }
            handler.clearSecondaryClip();
        }

        // desired.clip() is non-null here, so the literal "null" from clipName cannot occur.
        String desiredClipName = clipName(desired.clip());
        if (isDesiredIdleAlreadyApplied(handler, desired, desiredClipName)) {
            return;
        }

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired.clip());
        // Starts the clip at time 0.0 with its configured speed multiplier and the flags from its
        // tuning entry.
        handler.setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(
            desired.clip(),
            desired.arm(),
            speedMultiplier,
            0.0f,
            true,
            IDLE_RETURN_BLEND_SECONDS,
            desired.flags()
        );
        // Without this flag the next tick would see the clip as foreign, and clearActiveIdle would
        // never remove it.
        handler.setSecondaryCompatIdle(true);
        traceDualIdleHandoff("installed=" + desiredClipName, handler);
        activeIdleClipName = desiredClipName;
        activeIdleArm = desired.arm();
    }

    /**
     * Installs the same clip as tick does but with no blend; on the first unblocked tick
     * isDesiredIdleAlreadyApplied is then true, so nothing is reinstalled.
     */
    private void prewarmIdle(PoseHandler handler, IdleSelection desired) {
        String desiredClipName = clipName(desired.clip());
        if (isDesiredIdleAlreadyApplied(handler, desired, desiredClipName)) {
            return;
        }

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired.clip());
        handler.setSecondaryClipAtTimeWithFlags(
            desired.clip(),
            desired.arm(),
            speedMultiplier,
            0.0f,
            desired.flags()
        );
        handler.setSecondaryCompatIdle(true);
        traceDualIdleHandoff("prewarmed=" + desiredClipName, handler);
        activeIdleClipName = desiredClipName;
        activeIdleArm = desired.arm();
    }

    /**
     * True only when the primary is a playing hand-in clip in the sense of isHandInClip and the
     * handler reports a dual-handed pose; any other block clears the idle.
     */
    private boolean shouldPrewarmIdleUnderDualHandIn(PoseHandler handler, IdleSelection desired) {
        if (handler == null || desired == null || desired.clip() == null || desired.arm() == null) {
            return false;
        }
        AnimationClip primary = handler.getCurrentClip();
        return primary != null
            && handler.isPlaying()
            && isHandInClip(primary)
            && handler.isCurrentDualHandedActive();
    }

    /**
     * Only the main arm is resolved, so the offhand never gets an idle from this class.
     */
    private IdleSelection resolveDesiredIdle(class_310 client, PoseHandler handler) {
        class_1306 mainArm = client.field_1724.method_6068();
        return resolveIdleForArm(client, mainArm);
    }

    private IdleSelection resolveIdleForArm(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return null;
        }
        class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
        if (hand == null || PunchyConfig.isHandBlacklisted(client.field_1724, hand)) {
            return null;
        }
        class_1799 stack = resolveStack(client, arm);
        if (stack == null || stack.method_7960()) {
            return null;
        }
        // Tries the three-argument lookup with false first, then the two-argument overload; the
        // entry found supplies the flags.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "idle", false);
        if (entry == null) {
            entry = CustomAnimationResolver.findEntry(stack, "idle");
        }
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
            stack,
            "idle",
            entry,
            client,
            hand
        );
        if (lookup == null || lookup.clip() == null) {
            return null;
        }
        // When entry is null the selection still carries the looked-up clip, with null flags.
        return new IdleSelection(lookup.clip(), arm, entry != null ? entry.customFlags : null);
    }

    /**
     * Removes the secondary only if it carries the compat-idle flag, so other code's secondary is
     * kept; the ownership fields are reset in every branch.
     */
    private void clearActiveIdle(PoseHandler handler) {
        if (handler == null) {
            activeIdleClipName = null;
            activeIdleArm = null;
            return;
        }
        if (handler.isSecondaryCompatIdle()) {
            handler.clearSecondaryClipWithBlendOut();
            handler.setSecondaryCompatIdle(false);
        }
        activeIdleClipName = null;
        activeIdleArm = null;
    }

    /**
     * A non-compat secondary on the same arm is not foreign, so tick simply overwrites it.
     */
    private boolean isForeignSecondaryActive(PoseHandler handler, class_1306 desiredArm) {
        if (handler == null || desiredArm == null) {
            return false;
        }
        if (handler.isSecondaryCompatIdle()) {
            return false;
        }
        return handler.getSecondaryClip() != null
            && handler.getSecondaryArm() != null
            && handler.getSecondaryArm() != desiredArm;
    }

    /**
     * Hand-in and hand-out secondaries are never discarded; other foreign clips are discarded only
     * with no primary clip, no playback and no blend-out.
     */
    private boolean shouldIgnoreForeignSecondary(PoseHandler handler) {
        if (handler == null) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == null) {
            return false;
        }
        if (isEquipClip(secondary)) {
            return false;
        }
        return handler.getCurrentClip() == null
            && !handler.isPlaying()
            && !handler.isBlendOutActive();
    }

    /**
     * Checks, in order, the remembered name and arm, the handler's compat flag, and the handler's
     * actual secondary name and arm; if another clip replaced the secondary on the same arm, the
     * name check fails and tick reinstalls.
     */
    private boolean isDesiredIdleAlreadyApplied(PoseHandler handler, IdleSelection desired, String desiredClipName) {
        if (handler == null || desired == null || desiredClipName == null) {
            return false;
        }
        if (!desiredClipName.equals(activeIdleClipName) || desired.arm() != activeIdleArm) {
            return false;
        }
        if (!handler.isSecondaryCompatIdle()) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null
            && desiredClipName.equals(clipName(secondary))
            && handler.getSecondaryArm() == desired.arm();
    }

    /**
     * When the main arm is field_6183, that arm reads method_6047 and any other arm reads
     * method_6079; when it is not, the pairing is swapped.
     */
    private class_1799 resolveStack(class_310 client, class_1306 arm) {
        boolean mainRight = client.field_1724.method_6068() == class_1306.field_6183;
        return arm == class_1306.field_6183
            ? (mainRight ? client.field_1724.method_6047() : client.field_1724.method_6079())
            : (mainRight ? client.field_1724.method_6079() : client.field_1724.method_6047());
    }

    /**
     * Returns a reason string when the idle must be suppressed, or null when it may run; the
     * checks are applied in priority order.
     */
    private String resolveBlockReason(PoseHandler handler) {
        if (handler == null) {
            return "no_handler";
        }
        AnimationClip primary = handler.getCurrentClip();
        // An equip clip on the primary blocks only when the pose is dual-handed, so the idle may
        // run under a one-handed hand-in or hand-out.
        if (primary != null && handler.isPlaying()
            && (!isEquipClip(primary) || handler.isCurrentDualHandedActive())) {
            return "pose_playing";
        }
        // Walk-on-water counts only after its render entry has stopped blending.
        boolean walkOnWaterActive = ItemAnimationManager.isTypeActive("walk_on_water_v2")
                && !PunchyClient.getWalkOnWaterStateMachine().isRenderEntryBlending();
        boolean compatIdleActive = handler.isSecondaryCompatIdle();
        // In each swim state the block is lifted only if walk-on-water is active and a compat idle
        // is already installed, so an existing idle can stay but a new one is never installed
        // while swimming.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return (walkOnWaterActive && compatIdleActive) ? null : "swim_playing";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isBlendOutActive()) {
            return (walkOnWaterActive && compatIdleActive) ? null : "swim_blend_out";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            return (walkOnWaterActive && compatIdleActive) ? null : "swim_clip_lingering";
        }
        // With no swim state, walk-on-water always blocks.
        if (walkOnWaterActive) {
            return "item_walk_on_water";
        }
        if (ItemAnimationManager.isTypeActive("mining")) {
            return "item_mining";
        }
        if (ItemAnimationManager.isTypeActive("useItem")) {
            return "item_use";
        }
        return null;
    }

    /**
     * Trims and lowercases with Locale.ROOT, then matches hand_in or hand_out exactly or as an
     * underscore prefix; " Hand_Out_Left " matches, "hand_inspect" does not.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hand_in")
            || normalized.equals("hand_out")
            || normalized.startsWith("hand_in_")
            || normalized.startsWith("hand_out_");
    }

    /**
     * Also accepts "_hand_in" anywhere, so "sword_hand_in" counts here but not in isEquipClip.
     */
    private boolean isHandInClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        String normalized = clip.getName().trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hand_in")
            || normalized.startsWith("hand_in_")
            || normalized.contains("_hand_in");
    }

    /**
     * A clip whose getName returns null still yields null, which isDesiredIdleAlreadyApplied
     * treats as not applied.
     */
    private String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    private String lastDualIdleTrace = "";
    // Tracing hook for idle handoffs; does nothing.
    private void traceDualIdleHandoff(String event, PoseHandler handler) {
    }
}
