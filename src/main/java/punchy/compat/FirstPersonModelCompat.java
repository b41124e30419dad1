/*
 * Coordinates first-person hand rendering with a separately loaded first-person body mod, which is
 * detected by mod id and reached only through reflection. tick runs per client tick and resets
 * everything when the mod is absent, there is no player or the option check on field_1690 fails.
 * Otherwise it registers a proxy activation handler and drives a state machine from the player's
 * pitch against the configured threshold. Hiding is immediate, while returning to view plays a
 * hand_in clip through the shared pose handler and waits in SHOWING until that clip stops. Render
 * code reads the resulting static flags, and PunchyArmRenderer is given the hidden flag each tick.
 */
package punchy.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.class_1268;
import net.minecraft.class_310;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.PunchyArmRenderer;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

public final class FirstPersonModelCompat {
    private static final String MOD_ID = "firstperson";
    private static final String FPM_API_CLASS = "dev.tr7zw.firstperson.api.FirstPersonAPI";
    private static final String FPM_ACTIVATION_HANDLER = "dev.tr7zw.firstperson.api.ActivationHandler";

    /**
     * available is cached after the first isAvailable call, and checked guards that cache, so the
     * result is never recomputed.
     */
    private static boolean available;
    private static boolean checked;

    private static boolean active;
    private static boolean hidden;
    /**
     * Counts ticks spent in SHOWING and is reset whenever the state changes.
     */
    private static int transitionTicks;
    /**
     * pendingHide and pendingShow hold the latest pitch request so advanceTransitions can still
     * act on it after the request handling in tick.
     */
    private static boolean pendingHide;
    private static boolean pendingShow;
    private static State state = State.VISIBLE;

    /**
     * fpmLookupDone makes the reflective lookup run at most once, and fpmIsRenderingPlayer stays
     * null if that lookup failed.
     */
    private static boolean fpmLookupDone;
    private static Method fpmIsRenderingPlayer;
    private static boolean activationRegistered;
    private static boolean bodyRenderActive;

    private FirstPersonModelCompat() {
    }

    public static boolean isAvailable() {
        if (!checked) {
            checked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static void tick(class_310 client) {
        // Without a player there is nothing to render, so any hidden state is dropped through
        // deactivate.
        if (client == null || client.field_1724 == null) {
            deactivate();
            return;
        }

        boolean activeNow = isAvailable() && client.field_1690.method_31044().method_31034();
        if (!activeNow) {
            deactivate();
            return;
        }

        // Registration is retried on every tick until it succeeds, because a failure leaves
        // activationRegistered false.
        ensureActivationHandlerRegistered();
        active = true;

        // With hiding disabled, hands stay shown and the state machine is parked at VISIBLE.
        if (!PunchyConfig.isFirstPersonModelHideEnabled()) {
            pendingHide = false;
            pendingShow = false;
            hidden = false;
            transitionTicks = 0;
            state = State.VISIBLE;
            bodyRenderActive = false;
            PunchyArmRenderer.setFirstPersonHidden(false);
            return;
        }

        // The never mode also keeps hands visible, but sets bodyRenderActive to match what
        // shouldAllowBodyRender returns in that mode.
        if (PunchyConfig.isFirstPersonModelHideNever()) {
            pendingHide = false;
            pendingShow = false;
            hidden = false;
            transitionTicks = 0;
            state = State.VISIBLE;
            bodyRenderActive = true;
            PunchyArmRenderer.setFirstPersonHidden(false);
            return;
        }

        float pitch = client.field_1724.method_36455();
        float hidePitch = PunchyConfig.getFirstPersonModelHidePitch();
        // Only a pitch strictly above the threshold requests hiding. Example: with a threshold of
        // 50, pitch 50.1 hides and pitch 50 shows.
        boolean wantsHide = pitch > hidePitch;

        if (wantsHide) {
            pendingHide = true;
            pendingShow = false;
            // beginHide always returns true, so from VISIBLE or SHOWING the hide happens now and
            // the pending flag clears at once. From HIDDEN nothing further is needed.
            if ((state == State.VISIBLE || state == State.SHOWING) && beginHide(client)) {
                pendingHide = false;
            }
        } else {
            pendingShow = true;
            pendingHide = false;
            // beginShow is attempted only from HIDDEN or HIDING. In other states pendingShow stays
            // set, but advanceTransitions acts on it only from HIDDEN.
            if ((state == State.HIDDEN || state == State.HIDING) && beginShow(client)) {
                pendingShow = false;
            }
        }

        // Runs after the request handling, so a SHOWING clip that stopped this tick reaches
        // VISIBLE before the hidden flag is passed to the renderer.
        advanceTransitions();
        PunchyArmRenderer.setFirstPersonHidden(hidden);
    }

    public static boolean shouldHideHands() {
        // hidden is set only by beginHide and cleared by beginShow and the resets, so this is true
        // only while active and in HIDDEN.
        return hidden && active;
    }

    public static boolean shouldApplyThirdPersonAnimations(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null) {
            return false;
        }
        if (!isAvailable() || !client.field_1690.method_31044().method_31034()) {
            return false;
        }
        // Unlike shouldHideHands, this rechecks availability and the option directly from the
        // client rather than relying on the active flag set by tick.
        return state == State.HIDDEN || state == State.HIDING;
    }

    public static boolean isRenderingPlayer() {
        if (!isAvailable()) {
            return false;
        }
        // A missing class or method leaves fpmIsRenderingPlayer null, after which every call
        // returns false without retrying.
        if (!fpmLookupDone) {
            fpmLookupDone = true;
            try {
                Class<?> api = Class.forName(FPM_API_CLASS);
                fpmIsRenderingPlayer = api.getMethod("isRenderingPlayer");
            } catch (Throwable ignored) {
                fpmIsRenderingPlayer = null;
            }
        }
        if (fpmIsRenderingPlayer == null) {
            return false;
        }
        try {
            Object value = fpmIsRenderingPlayer.invoke(null);
            // A non-Boolean result, including null, counts as false.
            return value instanceof Boolean && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private enum State {
        VISIBLE,
        HIDING,
        HIDDEN,
        SHOWING
    }

    private static void ensureActivationHandlerRegistered() {
        if (activationRegistered || !isAvailable()) {
            return;
        }
        try {
            Class<?> api = Class.forName(FPM_API_CLASS);
            Class<?> activationHandler = Class.forName(FPM_ACTIVATION_HANDLER);

            // The handler vetoes first-person body rendering unless the pitch rule allows it.
            Object handler = Proxy.newProxyInstance(
                    FirstPersonModelCompat.class.getClassLoader(),
                    new Class[]{activationHandler},
                    (proxy, method, args) -> {
                        if ("preventFirstperson".equals(method.getName())) {
                            // The client is fetched on each call rather than captured, so the
                            // handler reads the current player and config each time it is asked.
                            return !shouldAllowBodyRender(class_310.method_1551());
                        }
                        return null;
                    });

            // registerPlayerHandler is looked up with an Object parameter. If the lookup or the
            // invoke throws, the catch leaves activationRegistered false so tick tries again.
            api.getMethod("registerPlayerHandler", Object.class).invoke(null, handler);
            activationRegistered = true;
        } catch (Throwable ignored) {
            activationRegistered = false;
        }
    }

    /**
     * Uses the same strict pitch comparison as tick, so the body is allowed exactly when tick
     * wants the hands hidden. It refuses when there is no player.
     */
    private static boolean shouldAllowBodyRender(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        if (!PunchyConfig.isFirstPersonModelHideEnabled()) {
            bodyRenderActive = false;
            return false;
        }
        if (PunchyConfig.isFirstPersonModelHideNever()) {
            bodyRenderActive = true;
            return true;
        }
        float pitch = client.field_1724.method_36455();
        float hidePitch = PunchyConfig.getFirstPersonModelHidePitch();
        boolean wantsBody = pitch > hidePitch;
        bodyRenderActive = wantsBody;
        return wantsBody;
    }

    private static void deactivate() {
        // hand_in is forced on both hands only when leaving a state other than VISIBLE, so the
        // hands animate back once instead of reappearing abruptly.
        if (active && state != State.VISIBLE) {
            ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "hand_in");
            ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_in");
        }
        active = false;
        hidden = false;
        transitionTicks = 0;
        pendingHide = false;
        pendingShow = false;
        bodyRenderActive = false;
        state = State.VISIBLE;
        PunchyArmRenderer.setFirstPersonHidden(false);
    }

    private static boolean beginHide(class_310 client) {
        // Hiding goes straight to HIDDEN with no animation and never fails.
        hidden = true;
        state = State.HIDDEN;
        transitionTicks = 0;
        return true;
    }

    private static boolean beginShow(class_310 client) {
        // If a pose clip other than hand_in or hand_out is playing, no equip clip is started and
        // the hands reappear at once as VISIBLE.
        if (!canPlayEquipClip()) {
            hidden = false;
            state = State.VISIBLE;
            transitionTicks = 0;
            return true;
        }
        // Both class_1268 values used here get hand_in on the item side, and the pose handler
        // plays the same clip.
        ItemAnimationManager.forceTypeOnce(class_1268.field_5808, "hand_in");
        ItemAnimationManager.forceTypeOnce(class_1268.field_5810, "hand_in");
        playEquipClip(client, "hand_in");
        state = State.SHOWING;
        transitionTicks = 0;
        hidden = false;
        return true;
    }

    private static void advanceTransitions() {
        // SHOWING lasts while hand_in is playing and in any case for at least three ticks.
        // Example: if the clip stops after tick 1, ticks 1 and 2 still return early and tick 3
        // switches to VISIBLE.
        if (state == State.SHOWING) {
            transitionTicks++;
            if (isPoseClipPlaying("hand_in")) {
                return;
            }
            if (transitionTicks <= 2) {
                return;
            }
            if (transitionTicks > 30 || !isPoseClipPlaying("hand_in")) {
                hidden = false;
                state = State.VISIBLE;
                transitionTicks = 0;
            }
        }

        // Picks up a request still pending after the SHOWING step. The else-if means at most one
        // transition starts in a single call.
        if (state == State.VISIBLE && pendingHide) {
            class_310 client = class_310.method_1551();
            if (beginHide(client)) {
                pendingHide = false;
            }
        } else if (state == State.HIDDEN && pendingShow) {
            class_310 client = class_310.method_1551();
            if (beginShow(client)) {
                pendingShow = false;
            }
        }
    }

    private static boolean canPlayEquipClip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // No handler, or nothing playing, means the equip clip may start.
        if (handler == null || !handler.isPlaying()) {
            return true;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current == null) {
            return true;
        }
        // An equip clip may replace another hand_in or hand_out clip, but not any other pose clip.
        return PunchyAnimationManager.isClipNamed(current, "hand_in")
                || PunchyAnimationManager.isClipNamed(current, "hand_out");
    }

    private static void playEquipClip(class_310 client, String name) {
        if (client == null || name == null || name.isBlank()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip(name, client, class_1268.field_5808);
        // Falls back to the shared default clip for the name when no hand-specific clip resolves.
        if (clip == null) {
            clip = "hand_in".equals(name) ? PunchyAnimationManager.HAND_IN_CLIP : PunchyAnimationManager.HAND_OUT_CLIP;
        }
        if (clip == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // The clip plays with no active arm, without looping and at the clip's own speed
        // multiplier.
        handler.setActiveArm(null);
        handler.setLooping(false);
        float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        handler.play(clip, speed, true, false);
    }

    private static boolean isPoseClipPlaying(String name) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || !handler.isPlaying()) {
            return false;
        }
        AnimationClip clip = handler.getCurrentClip();
        return PunchyAnimationManager.isClipNamed(clip, name);
    }

}
