/*
 * Tracks crossbow use on the client each tick and drives charge and shot animations on the shared
 * pose handler. tick works out whether the used crossbow is still charging, whether its charge
 * time is complete, and whether use was just pressed. It then starts, keeps or stops the charge
 * clip and sets or clears the useItem persistent type. Shot clips start in two ways:
 * handleImmediateShot runs on a fresh press while a crossbow is already charged, and handleShot
 * runs when a charged flag from the previous call turns false. Both clip kinds are played through
 * AnimationIntentCoordinator with the TWO_HANDED_USE source, and the fields hold the previous
 * tick's state that these edge checks compare against.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class CrossbowStateMachine {
    private static final String CROSSBOW_USE_NAME = "use_crossbow";
    private static final String CROSSBOW_SHOT_NAME = "use_crossbow_shot";

    /**
     * True only when the previous tick was charging and not auto-charged. It decides whether a
     * later non-charging tick must cut the clip off.
     */
    private boolean wasUsing;
    /**
     * The charge clip this class last started, used to check whether the pose handler is still
     * playing it.
     */
    private AnimationClip activeClip;
    /**
     * Charged flags of the main-hand and off-hand stacks from the last handleShot call. A change
     * from true to false counts as a fired shot.
     */
    private boolean lastChargedMain;
    private boolean lastChargedOff;
    private boolean lastUseDown;
    /**
     * Latched once the charge time is reached and kept until use is released or the item is no
     * longer a crossbow. Until then the charge clip cannot restart while the key stays held.
     */
    private boolean suppressChargeLoop;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        // Don't start crossbow animations while a hand equip animation is in progress
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        class_1799 usingStack = client.field_1724.method_6030();
        boolean isCrossbow = usingStack.method_7909() instanceof class_1764;
        boolean charged = isCrossbow && class_1764.method_7781(usingStack);
        boolean autoCharged = false;
        // Once remaining (the stack's method_7935 minus the player's method_6014) reaches total,
        // the charge counts as complete even before the stack reports it charged. For example,
        // total 25 with remaining 25 sets charged and autoCharged and latches the loop off.
        if (isCrossbow && client.field_1724.method_6115()) {
            int total = class_1764.method_7775(usingStack, client.field_1724);
            if (total > 0) {
                int remaining = usingStack.method_7935(client.field_1724) - client.field_1724.method_6014();
                if (remaining >= total) {
                    charged = true;
                    autoCharged = true;
                    suppressChargeLoop = true;
                }
            }
        }

        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // Charging requires active use, a crossbow, the use key held and no charge yet. The
        // stack's charged flag or the computed full charge ends it.
        boolean usingCrossbow = client.field_1724.method_6115() && isCrossbow && useDown && !charged;
        class_1268 usedCrossbowHand = client.field_1724.method_6058();
        // For a blacklisted hand, a running charge clip is stopped and the state is reset. The
        // tick returns before shot detection, so the lastCharged flags are not updated.
        if (usingCrossbow && PunchyAnimationManager.isHandBlacklisted(client, usedCrossbowHand)) {
            if (wasUsing && !autoCharged) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            suppressChargeLoop = false;
            wasUsing = false;
            lastUseDown = useDown;
            return;
        }
        if (usingCrossbow && HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, usedCrossbowHand)) {
            return;
        }
        if (!useDown || !isCrossbow) {
            suppressChargeLoop = false;
        }
        // Rising edge of the use key, taken before lastUseDown is overwritten at the end of the
        // tick.
        boolean click = useDown && !lastUseDown;
        if (suppressChargeLoop) {
            usingCrossbow = false;
        }
        if (usingCrossbow) {
            ItemAnimationManager.setPersistentType(client.field_1724.method_6058(), "useItem", true, true);
            // The clip starts on the first charging tick, and again if playback ended or no clip
            // was recorded.
            if (!wasUsing || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                playCrossbow(client, client.field_1724.method_6058());
            }
        } else if (wasUsing && !autoCharged) {
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
        } else {
            if (wasUsing && activeClip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == activeClip) {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                activeClip = null;
            }
            ItemAnimationManager.clearPersistentType(class_1268.field_5808, "useItem");
            ItemAnimationManager.clearPersistentType(class_1268.field_5810, "useItem");
        }

        if (click) {
            handleImmediateShot(client);
        }
        // Shots are checked while use is held or was held on the tick before, so a release tick
        // still catches a fired crossbow.
        handleShot(client, useDown || lastUseDown);
        // An auto-charged tick stores false, so the next tick takes the finish-current-pass branch
        // instead of the immediate stop.
        wasUsing = usingCrossbow && !autoCharged;
        lastUseDown = useDown;
    }

    /**
     * The arm is null when the clip runs dual-handed; otherwise it is the using arm. Looping
     * starts as the opposite of hold-on-last-frame but is replaced when the charge duration is
     * known. For example, 25 ticks is 1.25 s, so a 1.0 s clip loops and a 1.5 s clip plays once.
     */
    private void playCrossbow(class_310 client, class_1268 hand) {
        AnimationClip clip = resolveCrossbowClip(client, hand);
        if (clip == null) {
            return;
        }
        boolean dualHandedActive = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dualHandedActive ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        boolean loop = !hold;
        if (client.field_1724 != null) {
            class_1799 stack = client.field_1724.method_6030();
            if (stack.method_7909() instanceof class_1764) {
                int totalTicks = class_1764.method_7775(stack, client.field_1724);
                if (totalTicks > 0) {
                    // Loop the clip only if it is shorter than the full charge time
                    float totalSeconds = totalTicks / 20.0f;
                    float animLen = clip.getLength();
                    loop = animLen < totalSeconds;
                }
            }
        }
        float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlend = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        boolean effectiveLoop = loop;
        // All handler setup runs inside the request callback, and activeClip is set only when that
        // callback runs.
        AnimationIntentCoordinator.request(
            AnimationIntentCoordinator.Source.TWO_HANDED_USE,
            () -> {
                PunchyAnimationManager.setSourceHand(client, hand);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                PunchyAnimationManager.POSE_HANDLER.setLooping(effectiveLoop);
                PunchyAnimationManager.POSE_HANDLER.play(clip, speed, skipBlend, hold);
                activeClip = clip;
            }
        );
    }

    /**
     * Prefers a clip from the custom entry or type fallback for the stack in that hand, then falls
     * back to the handed use_crossbow clip.
     */
    private AnimationClip resolveCrossbowClip(class_310 client, class_1268 hand) {
        if (client != null && client.field_1724 != null) {
            class_1799 stack = client.field_1724.method_5998(hand);
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, CROSSBOW_USE_NAME);
            var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                CROSSBOW_USE_NAME,
                entry,
                client,
                hand
            );
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }
        return PunchyAnimationManager.resolveHandedClip(CROSSBOW_USE_NAME, client, hand);
    }

    private void handleShot(class_310 client, boolean shouldFire) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        class_1799 main = client.field_1724.method_6047();
        class_1799 off = client.field_1724.method_6079();
        boolean chargedMain = main.method_7909() instanceof class_1764 && class_1764.method_7781(main);
        boolean chargedOff = off.method_7909() instanceof class_1764 && class_1764.method_7781(off);

        // Each hand is checked on its own, so both hands can trigger a shot in the same call.
        if (shouldFire && lastChargedMain && !chargedMain) {
            playShot(client, class_1268.field_5808);
        }
        if (shouldFire && lastChargedOff && !chargedOff) {
            playShot(client, class_1268.field_5810);
        }

        lastChargedMain = chargedMain;
        lastChargedOff = chargedOff;
    }

    private void handleImmediateShot(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        class_1799 main = client.field_1724.method_6047();
        class_1799 off = client.field_1724.method_6079();
        boolean chargedMain = main.method_7909() instanceof class_1764 && class_1764.method_7781(main);
        boolean chargedOff = off.method_7909() instanceof class_1764 && class_1764.method_7781(off);
        // The main hand wins when both are charged. Clearing its lastCharged flag keeps
        // handleShot, later in the same tick, from firing that shot again.
        if (chargedMain) {
            playShot(client, class_1268.field_5808);
            lastChargedMain = false;
        } else if (chargedOff) {
            playShot(client, class_1268.field_5810);
            lastChargedOff = false;
        }
    }

    private void playShot(class_310 client, class_1268 hand) {
        AnimationClip clip = null;
        if (client != null && client.field_1724 != null) {
            class_1799 stack = client.field_1724.method_5998(hand);
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, CROSSBOW_SHOT_NAME);
            var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                CROSSBOW_SHOT_NAME,
                entry,
                client,
                hand
            );
            clip = lookup.clip();
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip(CROSSBOW_SHOT_NAME, client, hand);
        }
        if (clip == null) {
            return;
        }
        // A shot clip that is already playing is not restarted, so a shot seen by both
        // handleImmediateShot and handleShot plays once.
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return;
        }
        AnimationClip finalClip = clip;
        boolean dualHandedActive = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        class_1306 arm = dualHandedActive ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(
            AnimationIntentCoordinator.Source.TWO_HANDED_USE,
            () -> {
                PunchyAnimationManager.setSourceHand(client, hand);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                // Shots never loop and always pass true as the third play argument, where the
                // charge clip instead passes the shouldSkipBlendInOnIdlePose result.
                PunchyAnimationManager.POSE_HANDLER.play(finalClip, speed, true, false);
            }
        );
    }
}
