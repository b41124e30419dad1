package punchy.client.render;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1059;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_6862;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7924;
import net.minecraft.class_804;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_970;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.Easing;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {

    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {}
    }

    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    private static final class SlimResolutionState {
        private final boolean slim;
        private final long updatedAtMs;

        private SlimResolutionState(boolean slim, long updatedAtMs) {
            this.slim = slim;
            this.updatedAtMs = updatedAtMs;
        }
    }

    private static class_591 fpModelDefault;
    private static class_591 fpModelSlim;
    private static class_897<? super class_742> armorLayerRenderer;
    private static class_970<?, ?, ?> armorLayer;

    private static final class_1799 DEBUG_PIVOT_STACK = new class_1799(class_1802.field_8197);
    private static final class_1799 DEBUG_GRIP_STACK = new class_1799(class_1802.field_8737);
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);
    private static final float PIVOT_BASE_OFFSET_Y = -0.14f;
    private static final float PIVOT_BASE_OFFSET_Z = 0.11f;
    private static final float PIVOT_ITEM_COMP_Y = 0.14f;

    private static final float ITEM_BASE_OFFSET_Y = -0.17f;
    private static final float ITEM_BASE_OFFSET_Z = -0.02f;

    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04f;

    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04f;

    private static final class_2960 FREEZE_ARM_STAGE_1 = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final class_2960 FREEZE_ARM_STAGE_2 = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final class_2960 FREEZE_ARM_STAGE_3 = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_3.png");
    private static final class_2960 MUD_ARM_STAGE_1 = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final class_2960 MUD_ARM_STAGE_2 = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final class_2960 MUD_ARM_STAGE_3 = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final class_2960 SWEAT_ARM_STAGE_1 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final class_2960 SWEAT_ARM_STAGE_2 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final class_2960 SWEAT_ARM_STAGE_3 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final class_2960 SWEAT_ARM_STAGE_4 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_4.png");
    private static final class_2960 BURN_ARM_HAND_OVERLAY = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay.png");
    private static final class_2960 FIRE_ATLAS_ID = class_1059.field_5275;
    private static final class_2960 FIRE_ATLAS_TEXTURE = class_1059.field_5275;
    private static final class_2960 FIRE_SPRITE_ID = class_2960.method_60655("minecraft", "block/fire_1");
    private static final class_2960 BURN_ARM_HAND_OVERLAY_LEGACY = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");

    private static final int FREEZE_TIP_RIGHT_U0 = 40;
    private static final int FREEZE_TIP_RIGHT_V0 = 28;
    private static final int FREEZE_TIP_LEFT_U0 = 32;
    private static final int FREEZE_TIP_LEFT_V0 = 60;
    private static final int FREEZE_TIP_W = 16;
    private static final int FREEZE_TIP_H = 4;

    private static final int SWEAT_TIP_RIGHT_U0 = 40;
    private static final int SWEAT_TIP_LEFT_U0 = 40;
    private static final int SWEAT_TIP_V0 = 28;
    private static final int SWEAT_TIP_W = 16;
    private static final int SWEAT_TIP_H = 16;
    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;
    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;

    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;
    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;
    private static final float BURN_FADE_IN_TICKS = 30.0f;
    private static final float BURN_FADE_OUT_TICKS = 60.0f;
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();

    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;
    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;

    private static final Map<class_2960, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();
    private static final Map<UUID, SlimResolutionState> SLIM_RESOLUTION_CACHE = new HashMap<>();
    private static final long SLIM_RESOLUTION_TTL_MS = 15000L;
    private static final int SLIM_RESOLUTION_MAX_ENTRIES = 256;

    private static final float OFFHAND_LOWER_Y = 0.0f;
    private static final float OFFHAND_LOWER_Z = 0.0f;
    private static final float OFFHAND_LOWER_X = 0.0f;
    private static final float OFFHAND_LOWER_ROT_X = 90.0f;
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;
    // Minimum elytra speed for the flight to count as actual flight.
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;

    private static final EnumMap<class_1306, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(class_1306.class);
    private static long lastArmCacheTick = -1L;

    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);
    // Per-thread nesting depth of item renderer captures; a counter because captures can nest.
    private static final ThreadLocal<Integer> ITEM_RENDER_CAPTURE_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static volatile boolean FIRSTPERSON_HIDE = false;
    private static final float CRAWL_PITCH_START = 0.0f;
    private static final float CRAWL_PITCH_END = 0.0f;
    private static final float CLIMB_PITCH_START = 0.0f;
    private static final float CLIMB_PITCH_END = 0.0f;

    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.10f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;

    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    private static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(
            class_7924.field_41197,
            class_2960.method_60655("minecraft", "spears"));

    private static final Map<class_1792, EnumMap<class_811, class_804>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();
    private static final Map<class_1792, EnumMap<class_811, class_804>> IDLE_USE_TRANSFORM_CACHE = new HashMap<>();

    private static final ThreadLocal<class_804> BASELINE_USE_TRANSFORM = new ThreadLocal<>();
    // Item transform used for the most recent first-person item draw on this thread.
    private static final ThreadLocal<class_804> LAST_RENDERED_ITEM_TRANSFORM = new ThreadLocal<>();
    private static final ThreadLocal<Matrix4f> LAST_RENDERED_ITEM_POSE = new ThreadLocal<>();

    private static final String HIDE_ABOVE_INTERFACE_EFFECT = "hide_above_interface";
    private static final Set<String> EXPOSURE_INTERFACE_SCREEN_NAMES = Set.of(
            "ViewfinderCameraControlsScreen",
            "CameraAttachmentsScreen",
            "InstantCameraControlsScreen");
    private static final String EXPOSURE_CAMERA_CLIENT_CLASS =
            "io.github.mortuusars.exposure.client.camera.CameraClient";
    private static boolean exposureCameraClientLookupDone = false;
    private static Method exposureCameraClientIsActiveMethod = null;
    private static Method exposureCameraClientViewfinderMethod = null;
    private static Boolean shaderPackInUseCached = null;
    private static long shaderPackInUseLastCheckNanos = 0L;

    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }

    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }

    public static boolean isCapturingItemRenderer() {
        return ITEM_RENDER_CAPTURE_DEPTH.get() > 0;
    }

    /**
     * Enters an item renderer capture on the current thread. Each call must be paired
     * with {@link #endItemRendererCapture()}; nesting is allowed.
     */
    public static void beginItemRendererCapture() {
        ITEM_RENDER_CAPTURE_DEPTH.set(ITEM_RENDER_CAPTURE_DEPTH.get() + 1);
    }

    public static void endItemRendererCapture() {
        int depth = ITEM_RENDER_CAPTURE_DEPTH.get();
        if (depth <= 1) {
            ITEM_RENDER_CAPTURE_DEPTH.remove();
        } else {
            ITEM_RENDER_CAPTURE_DEPTH.set(depth - 1);
        }
    }

    public static boolean shouldNeutralizeUseTransforms() {
        return NEUTRALIZE_USE_TRANSFORMS.get();
    }

    private static void setNeutralizeUseTransforms(boolean value) {
        NEUTRALIZE_USE_TRANSFORMS.set(value);
    }

    private static float updateWaterArmTuningBlend(class_1306 arm, float partialTicks) {
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1.0f);
        float dt = class_3532.method_15363(partialTicks, 0.0f, 1.0f);
        float target = 1.0f;
        float lerpAlpha = 0.35f + 0.25f * dt;

        boolean waterAnimationActive = false;
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            waterAnimationActive = swimClip == PunchyAnimationManager.SWIMING_CLIP;
            if (waterAnimationActive && arm != null && swimClip != null) {
                boolean suppressWaterTuningFade = ItemAnimationManager.isSwimSuppressed(arm)
                        || BedrockItemAnimationManager.isSwimSuppressed(arm);
                if (suppressWaterTuningFade) {
                    waterAnimationActive = false;
                }
            }
        }

        if (waterAnimationActive) {
            target = 0.0f;
            lerpAlpha = 0.50f + 0.30f * dt;
        }

        float walkOnWaterFactor = PunchyClient.getWalkOnWaterStateMachine()
                .getRenderArmTuningFactor(partialTicks, arm);
        if (walkOnWaterFactor < target) {
            target = walkOnWaterFactor;
            lerpAlpha = Math.max(lerpAlpha, 0.50f + 0.30f * dt);
        }

        blend = class_3532.method_16439(class_3532.method_15363(lerpAlpha, 0.0f, 1.0f), blend, target);
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }

        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    private static float updateEmptyHandSprintTuningBlend(class_746 player, class_1306 arm, float partialTicks) {
        if (player == null || arm == null) {
            return 1.0f;
        }

        MovementStateMachine movement = MovementStateMachine.get();
        float sprintWeight = movement == null ? 0.0f : movement.getSprintBlendAlpha();
        float target = 1.0f - class_3532.method_15363(sprintWeight, 0.0f, 1.0f);

        EmptyHandSprintTuningBlend blend = EMPTY_HAND_SPRINT_TUNING_BLEND.computeIfAbsent(arm,
                ignored -> new EmptyHandSprintTuningBlend());
        int tick = player.field_6012;
        if (blend.lastTick != tick) {
            blend.previous = blend.current;

            float duration = target < blend.current ? EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS
                    : EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS;
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = class_3532.method_15348(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        return class_3532.method_16439(class_3532.method_15363(partialTicks, 0.0f, 1.0f),
                blend.previous, blend.current);
    }

    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    private static float updateArmRotationResetBlend(class_1306 arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0.0f);
        float clampedPartial = class_3532.method_15363(partialTicks, 0.0f, 1.0f);

        // Progress rises while a rotation-zeroing clip plays and falls back otherwise.
        if (shouldZeroArmRotationForActiveAnimation()) {
            float frameStep = class_3532.method_16439(clampedPartial,
                    ARM_ROTATION_RESET_ENTER_STEP_MIN, ARM_ROTATION_RESET_ENTER_STEP_MAX);
            progress = class_3532.method_15363(progress + frameStep, 0.0f, 1.0f);
        } else {
            float frameStep = class_3532.method_16439(clampedPartial,
                    ARM_ROTATION_RESET_EXIT_STEP_MIN, ARM_ROTATION_RESET_EXIT_STEP_MAX);
            progress = class_3532.method_15363(progress - frameStep, 0.0f, 1.0f);
        }
        ARM_ROTATION_RESET_PROGRESS.put(arm, progress);

        // Mix of smoothstep and ease-out-back; the result is the remaining rotation factor.
        float smooth = progress * progress * (3.0f - 2.0f * progress);
        float back = class_3532.method_15363(Easing.easeOutBack(progress), 0.0f, 1.0f);
        float eased = class_3532.method_16439(ARM_ROTATION_RESET_BACK_MIX, smooth, back);
        return 1.0f - eased;
    }

    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(
                        PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                        PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(
                        PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                        PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }

    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null || !movement.isFlightPoseActive()) {
            return 1.0f;
        }

        float easedProgress = class_3532.method_15363(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
        float eased = class_3532.method_15363(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        return 1.0f - eased;
    }

    private static float resolveFlightPoseTuningFactor(float partialTicks, class_1306 arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    private static boolean isActualFlightActive(class_746 player) {
        if (player == null || !PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        if (player.method_24828() || player.method_5681() || player.method_5799() || !player.method_6128()) {
            return false;
        }
        class_243 velocity = player.method_18798();
        float speed = velocity == null ? 0.0f : (float) velocity.method_1033();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    private static boolean hasEquippedElytra(class_746 player) {
        if (player == null) {
            return false;
        }
        class_1799 chest = player.method_6118(class_1304.field_6174);
        return chest != null && chest.method_31574(class_1802.field_8833);
    }

    private static void resetFlightOffhandState() {
        keepEmptyOffhandVisibleForFlight = false;
        flightOffhandLandingHideRequested = false;
    }

    public static void forceResetOffhandVisualState() {
        offhandLowerExitDelayFrames = 0;
        offhandHideAfterLowerFrames = 0;
        offhandAwaitHandInFrames = 0;
        offhandAwaitHandOutFrames = 0;
        hideOffhandAfterDualExit = false;
        hideOffhandAfterDualFrames = 0;
        lastDualHandedForHide = false;
        lastOffhandEmptyForLower = true;
        lastOffhandHasItemForLower = false;
        resetFlightOffhandState();
    }

    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || clip == PunchyAnimationManager.PUT_OUT_FIRE_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    public static class_804 getCachedVanillaThirdPersonTransform(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }
        class_1792 item = stack.method_7909();
        if (item == null) {
            return null;
        }
        EnumMap<class_811, class_804> perContext = VANILLA_THIRD_PERSON_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        class_804 cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    public static void cacheVanillaThirdPersonTransform(class_1799 stack, class_811 context, class_804 transform) {
        if (stack == null || stack.method_7960() || context == null || transform == null) {
            return;
        }
        class_1792 item = stack.method_7909();
        if (item == null) {
            return;
        }
        EnumMap<class_811, class_804> perContext =
                VANILLA_THIRD_PERSON_CACHE.computeIfAbsent(item, k -> new EnumMap<>(class_811.class));
        perContext.put(context, cloneTransform(transform));
    }

    private static class_804 cloneTransform(class_804 transform) {
        return transform;
    }

    public static class_804 getBaselineUseTransform() {
        return BASELINE_USE_TRANSFORM.get();
    }

    public static void setBaselineUseTransform(class_804 transform) {
        BASELINE_USE_TRANSFORM.set(transform);
    }

    public static void setLastRenderedItemTransform(class_804 transform) {
        if (transform == null) {
            LAST_RENDERED_ITEM_TRANSFORM.remove();
        } else {
            LAST_RENDERED_ITEM_TRANSFORM.set(cloneTransform(transform));
        }
    }
}
