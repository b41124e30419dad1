/*
 * Draws first-person arms, chest armor and held items by posing a cached player model from the
 * bones of a Bedrock geo file. renderFirstPerson resets the bones and runs the pose and swim
 * handlers on them. It builds a root from the camera and body bones, sets an explicit matrix on
 * each arm part, and decides per side whether arm and item are drawn before calling renderArm,
 * renderArmArmor and renderItemInHand. Static fields keep frame counters, per-arm blends, a
 * per-tick arm matrix cache, and per-item, skin and mask caches. ThreadLocals pass flags and
 * captured transforms between renderItemInHand and the item renderer.
 */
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
import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_809;
import punchy.compat.EmfFirstPersonHandCompat;
import net.minecraft.class_1268;
import net.minecraft.class_1835;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import punchy.client.animation.PoseHandler;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.OffhandVisualState;
import punchy.compat.BetterCombatCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SkinLayersCompat;
import java.util.Locale;
import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_922;
import punchy.client.access.TransformablePart;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.config.PunchyTuningConfig;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.class_1011;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import org.joml.Quaternionf;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import java.util.ArrayList;
import net.minecraft.class_1058;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_4722;
import net.minecraft.class_572;
import net.minecraft.class_8053;
import net.minecraft.class_8056;
import net.minecraft.class_9282;
import net.minecraft.class_9334;
import punchy.mixin.client.accessor.HumanoidArmorLayerAccessor;
import punchy.mixin.client.accessor.LivingEntityRendererAccessor;
import punchy.mixin.client.accessor.ModelPartAccessor;
import net.minecraft.class_1806;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.UseItemStateMachine;
import punchy.compat.AdorableHamsterPetsCompat;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import java.util.Iterator;
import net.minecraft.class_1068;
import net.minecraft.class_2350;
import net.minecraft.class_5538;
import net.minecraft.class_5602;
import net.minecraft.class_8685;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.compat.IrisShaderPackCompat;
import punchy.mixin.client.accessor.PlayerModelAccessor;

/**
 * Holds the caches and lookups for item and arm transforms used when drawing
 * the player's hand in first person.
 */
public class PunchyArmRenderer {

    /**
     * Opaque pixels of one texture region, listed for voxel drawing. Pixel.x and Pixel.y are the
     * column and row inside the region, while u0, v0, u1 and v1 span that one texel in the whole
     * image's 0..1 UV space. getOverlayMask builds these for the freeze, mud and sweat textures,
     * and submitFreezeLayer3dWithMask turns each pixel into a small box.
     */
    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {}
    }

    /**
     * Fade state for one arm's burn overlay. updateBurnFade moves value toward 1 or 0. lastTime
     * holds the world time plus partial ticks of the last update. Its starting value of -1 marks
     * an arm that has not been seen, so the first call only records the time and returns 0.
     */
    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    /**
     * Last slim-or-default answer stored for one player UUID, with the wall-clock milliseconds
     * when it was stored. getCachedSlimResolution removes and ignores an entry once it is more
     * than 15000 ms old.
     */
    private static final class SlimResolutionState {
        private final boolean slim;
        private final long updatedAtMs;

        private SlimResolutionState(boolean slim, long updatedAtMs) {
            this.slim = slim;
            this.updatedAtMs = updatedAtMs;
        }
    }

    // Cached player arm models (Default + Slim)
    private static class_591 fpModelDefault;
    /**
     * Built lazily by getFirstPersonModel and kept afterwards, with one model per arm width; the
     * default-width field sits just above. renderFirstPersonInternal resets and rewrites these
     * models' part poses and flags on each draw, so nothing written to them carries meaning from
     * one draw to the next.
     */
    private static class_591 fpModelSlim;
    /**
     * Entity renderer whose layers ensureArmorLayer last scanned. It is compared by identity, so
     * the layer list is scanned again only when the renderer returned for the player changes or
     * when no armor layer was found.
     */
    private static class_897<? super class_742> armorLayerRenderer;
    /**
     * First class_970 layer found on armorLayerRenderer. While this is null, renderArmArmor
     * returns without drawing.
     */
    private static class_970<?, ?, ?> armorLayer;

    // ── Constants ────────────────────────────────────────────────────────────
    private static final class_1799 DEBUG_PIVOT_STACK = new class_1799(class_1802.field_8197);
    private static final class_1799 DEBUG_GRIP_STACK = new class_1799(class_1802.field_8737);

    // +Z nudge applied onto pivot markers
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

    /**
     * Stage textures for the arm overlays: three freeze stages, three mud stages and four sweat
     * stages, picked by stage number or progress in the render*Overlay methods. Each one is read
     * in two ways: as a whole texture for drawing, and through getOverlayMask as a pixel mask.
     */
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
    /**
     * Burn overlay for skins taller than 32 pixels. resolveBurnOverlayTexture switches to the
     * legacy variant below for skins that are 32 pixels high or less.
     */
    private static final class_2960 BURN_ARM_HAND_OVERLAY = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay.png");
    /**
     * renderFlameOnArm uses this atlas id twice: once to look up the fire sprite and once as the
     * texture of the render type. Because both uses share the id, the sprite UVs point into the
     * texture that is bound.
     */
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
    /**
     * Masks keyed as "prefix:texture:L" or "prefix:texture:R" and kept for the life of the
     * process. Only successful loads are stored. A missing resource or a read error returns null
     * without storing anything, so that texture is read again on the next call.
     */
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();

    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;
    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;

    /**
     * Pixel height of each skin texture id, read through readTextureHeight. A failed read stores
     * null. A stored null reads back the same as a missing key, so that skin is read again on each
     * later call.
     */
    private static final Map<class_2960, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();
    /**
     * Maps a player UUID to the last slim answer. rememberSlimResolution prunes entries older than
     * 15000 ms once the map holds more than 256 entries, and getCachedSlimResolution removes a
     * single expired entry when it is asked for.
     */
    private static final Map<UUID, SlimResolutionState> SLIM_RESOLUTION_CACHE = new HashMap<>();
    private static final long SLIM_RESOLUTION_TTL_MS = 15000L;
    private static final int SLIM_RESOLUTION_MAX_ENTRIES = 256;

    private static final float OFFHAND_LOWER_Y = 0.0f;
    private static final float OFFHAND_LOWER_Z = 0.0f;
    private static final float OFFHAND_LOWER_X = 0.0f;
    private static final float OFFHAND_LOWER_ROT_X = 90.0f;
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;
    /**
     * Frames left to keep the empty offhand lowered after the base lowering condition ends. It is
     * set back to 3 on every frame the condition holds, and it counts down only while no animation
     * plays.
     */
    private static int offhandLowerExitDelayFrames = 0;
    /**
     * Number of frames the empty offhand has spent lowered, capped at 6. Once it reaches 6 the
     * lowered arm is hidden. A transient hide cause sets it straight to 6.
     */
    private static int offhandHideAfterLowerFrames = 0;
    /**
     * Starts true, so the first frame that sees an offhand visual starts the 5-frame wait for
     * hand-in.
     */
    private static boolean lastOffhandEmptyForLower = true;
    /**
     * Frames left to wait for a hand-in animation after the offhand stopped being empty. It is
     * cleared as soon as any animation plays.
     */
    private static int offhandAwaitHandInFrames = 0;
    /**
     * Mirrors lastOffhandEmptyForLower. A change from non-empty to empty starts the 5-frame wait
     * for hand-out.
     */
    private static boolean lastOffhandHasItemForLower = false;
    /**
     * Frames left to wait for a hand-out animation after the offhand emptied. It counts down only
     * after the hand-in wait has run out.
     */
    private static int offhandAwaitHandOutFrames = 0;
    /**
     * Dual-handed state of the previous drawn frame. A change from true to false while the offhand
     * is empty starts the 3-frame hide.
     */
    private static boolean lastDualHandedForHide = false;
    /**
     * Set when the dual-handed pose ends with an empty offhand. Together with
     * hideOffhandAfterDualFrames, it keeps that arm hidden for three drawn frames after the pose
     * ends.
     */
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    /**
     * True while an empty offhand stays shown because isActualFlightActive was true. It is cleared
     * when the offhand gets an item, when there is neither an equipped elytra nor flight, and when
     * the landing hide is requested.
     */
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    /**
     * Set on the grounded frame where HandEquipStateMachine.requestFlightOffhandLandingHide is
     * called, so the request is not repeated. The next drawn frame with an empty offhand and no
     * flight clears it again, because keepEmptyOffhandVisibleForFlight is already false by then.
     */
    private static boolean flightOffhandLandingHideRequested = false;
    // Minimum elytra speed for the flight to count as actual flight.
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;
    // Per-arm world matrices of the current world tick
    private static final EnumMap<class_1306, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(class_1306.class);
    /**
     * Per-arm multiplier on the arm tuning, 1 by default. updateWaterArmTuningBlend moves it
     * toward 0 during the swim clip or walk-on-water and stores it back on each call.
     */
    private static final EnumMap<class_1306, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(class_1306.class);
    /**
     * Per-arm previous and current sprint blend values. They are stepped once per player tick, and
     * the result is interpolated between them by partial ticks.
     */
    private static final EnumMap<class_1306, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND = new EnumMap<>(class_1306.class);
    /**
     * Per-arm progress of the rotation reset. updateArmRotationResetBlend steps it once per call
     * and keeps it within 0..1.
     */
    private static final EnumMap<class_1306, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(class_1306.class);
    /**
     * Per-arm burn overlay fade, created on first use by updateBurnFade.
     */
    private static final EnumMap<class_1306, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(class_1306.class);
    /**
     * World tick that the matrices now in ARM_WORLD_CACHE belong to; it is -1 before the first
     * store.
     */
    private static long lastArmCacheTick = -1L;

    /**
     * Both flags are changed only around the hand renderer call in renderItemInHand. The finally
     * block there puts them back, so readers using shouldForceVanillaDisplay and
     * shouldNeutralizeUseTransforms outside that call see the previous values, which are false by
     * default.
     */
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);
    // Per-thread nesting depth of item renderer captures; a counter because captures can nest.
    private static final ThreadLocal<Integer> ITEM_RENDER_CAPTURE_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Written by setFirstPersonHidden. It is volatile, so a write from another thread is seen by
     * the render thread at its next check.
     */
    private static volatile boolean FIRSTPERSON_HIDE = false;
    private static final float CRAWL_PITCH_START = 0.0f;
    private static final float CRAWL_PITCH_END = 0.0f;
    private static final float CLIMB_PITCH_START = 0.0f;
    private static final float CLIMB_PITCH_END = 0.0f;

    /**
     * Per-call progress steps for the arm rotation reset. The step used is picked between MIN and
     * MAX by partial ticks. Going from 0 to 1 therefore takes about 7 to 10 calls when entering,
     * and about 8 to 13 calls when leaving.
     */
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.10f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    /**
     * Weight passed, together with the smoothstep and ease-out-back values, to method_16439 in
     * updateArmRotationResetBlend.
     */
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;

    /**
     * Sprint tuning fade lengths in seconds. updateEmptyHandSprintTuningBlend turns each into a
     * per-tick step limit of 0.05 / duration. That gives 0.417 for the 0.12 s fade and 0.143 for
     * the 0.35 s fade, or about 3 and 7 ticks for a full change between 0 and 1.
     */
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    /**
     * Item tag read by isSpearStack. For stacks that match, or whose item is a class_1835,
     * renderItemInHand sets the force-vanilla-display flag to false around the hand renderer call.
     */
    private static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(
            class_7924.field_41197,
            class_2960.method_60655("minecraft", "spears"));

    /**
     * Stored third-person transforms, by item and then by display context. Every stack of an item
     * shares the entry, whatever its components.
     */
    private static final Map<class_1792, EnumMap<class_811, class_804>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();

    // Idle baseline transforms per item and display context.
    private static final Map<class_1792, EnumMap<class_811, class_804>> IDLE_USE_TRANSFORM_CACHE = new HashMap<>();

    /**
     * Use-state baseline transform for the current thread, set and read through the public
     * accessors below; this class only stores it.
     */
    private static final ThreadLocal<class_804> BASELINE_USE_TRANSFORM = new ThreadLocal<>();
    // Item transform used for the most recent first-person item draw on this thread.
    private static final ThreadLocal<class_804> LAST_RENDERED_ITEM_TRANSFORM = new ThreadLocal<>();

    // Last item pose recorded on this thread; read once and cleared.
    private static final ThreadLocal<Matrix4f> LAST_RENDERED_ITEM_POSE = new ThreadLocal<>();

    private static final String HIDE_ABOVE_INTERFACE_EFFECT = "hide_above_interface";

    // Simple class names of the Exposure screens that count as an active camera interface.
    private static final Set<String> EXPOSURE_INTERFACE_SCREEN_NAMES = Set.of("ViewfinderCameraControlsScreen", "CameraAttachmentsScreen", "InstantCameraControlsScreen");
    private static final String EXPOSURE_CAMERA_CLIENT_CLASS =
            "io.github.mortuusars.exposure.client.camera.CameraClient";
    /**
     * Guards the reflective lookup so that it runs at most once per process. If the lookup threw,
     * both Method fields stay null afterwards.
     */
    private static boolean exposureCameraClientLookupDone = false;
    private static Method exposureCameraClientIsActiveMethod = null;
    private static Method exposureCameraClientViewfinderMethod = null;
    /**
     * Last answer of the shader pack query and its System.nanoTime stamp. isShaderPackInUse reuses
     * the answer for 250 ms.
     */
    private static Boolean shaderPackInUseCached = null;
    private static long shaderPackInUseLastCheckNanos = 0L;

    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }

    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }

    /**
     * True while at least one beginItemRendererCapture on this thread has no matching end yet.
     */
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

    /**
     * Removes the ThreadLocal entry when the last capture ends, rather than storing 0. An extra
     * end at depth 0 takes the same branch, so the depth never goes negative.
     */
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

    /**
     * The target is 1, except while the swim handler plays SWIMING_CLIP for an arm whose swim is
     * not suppressed by ItemAnimationManager or BedrockItemAnimationManager; then the target is 0.
     * The walk-on-water factor can lower the target further and raise the rate. The stored blend
     * moves toward the target by lerpAlpha on each call, so its speed follows the frame rate
     * rather than ticks. With partialTicks 0.5, lerpAlpha is 0.35 + 0.125 = 0.475 normally and
     * 0.50 + 0.15 = 0.65 in water.
     */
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
        // Within 0.001 of the target, the blend takes the target value exactly, so it settles on
        // the target.
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }

        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    /**
     * The target is 1 minus the sprint blend from MovementStateMachine, so full sprint gives 0 and
     * no sprint gives 1; a missing MovementStateMachine counts as sprint 0. The stored value steps
     * once per change of player.field_6012. The result is interpolated by partialTicks between the
     * previous and current step, which keeps it smooth at any frame rate. A null player or arm
     * returns 1 without stepping.
     */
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

            // Moving down toward sprint uses the shorter fade. For example, with current at 1 and
            // target at 0, the duration is 0.12 s and the step limit is 0.417.
            float duration = target < blend.current ? EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS
                    : EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS;
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = class_3532.method_15348(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        return class_3532.method_16439(class_3532.method_15363(partialTicks, 0.0f, 1.0f),
                blend.previous, blend.current);
    }

    /**
     * previous and current start at 1, which means full tuning. lastTick starts at
     * Integer.MIN_VALUE, so the first call for an arm takes a step.
     */
    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    /**
     * Returns the share of the tuning rotation that survives: 1 when no rotation-zeroing clip
     * plays, sinking toward 0 while one does. Progress is stored per arm and stepped per call,
     * then eased by mixing smoothstep with a capped ease-out-back curve. At progress 0.5,
     * smoothstep gives 0.5 * 0.5 * (3 - 1) = 0.5.
     */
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

    /**
     * True when the pose handler or the swim handler is playing one of the clips listed in
     * shouldZeroArmRotationForClip.
     */
    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(
                        PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                        PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(
                        PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                        PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }

    /**
     * Returns 1 while no flight pose is active. Otherwise the flight pose blend is scaled by 1.12
     * before easing, so the eased input reaches 1 when the blend is about 0.893. The result is 1
     * minus the eased value, which shrinks the hand tuning toward 0 as the flight pose takes over.
     */
    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null || !movement.isFlightPoseActive()) {
            return 1.0f;
        }

        float easedProgress = class_3532.method_15363(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
        float eased = class_3532.method_15363(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        return 1.0f - eased;
    }

    /**
     * The pose handler's own arm tuning factor, scaled down further by the flight factor. A flight
     * factor of 0.999 or more leaves it unchanged.
     */
    private static float resolveFlightPoseTuningFactor(float partialTicks, class_1306 arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    /**
     * Counts as flying only when the elytra animation is enabled, method_24828, method_5681 and
     * method_5799 are all false, method_6128 is true, and the length of the method_18798 vector is
     * at least ELYTRA_OFFHAND_SHOW_SPEED_MIN. A null velocity counts as speed 0.
     */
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

    /**
     * True when the stack in slot class_1304.field_6174 is class_1802.field_8833.
     * renderFirstPersonInternal clears the flight offhand state when both this and
     * isActualFlightActive are false.
     */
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

    /**
     * Puts every offhand visual counter and flag, including the flight flags, back to its initial
     * value. The next frame then starts as if the offhand had been empty with no pending waits.
     */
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

    /**
     * Rotation-zeroing clips: the falling-in-water and put-out-fire clips, matched by identity,
     * plus any clip that isClipNamed matches as crawl or climb.
     */
    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || clip == PunchyAnimationManager.PUT_OUT_FIRE_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    /**
     * The lookup is keyed by the stack's item, not the stack itself, so two stacks of one item
     * share results. Returns null for a null or empty stack, a null context, or an item with
     * nothing cached yet.
     */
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

    /**
     * Stores or replaces the entry for this item and context. Null or empty stacks and null
     * arguments are ignored, so a cached value cannot be removed through this method.
     */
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

    /**
     * Every transform stored in or read from the caches and ThreadLocals of this class passes
     * through this method.
     */
    private static class_804 cloneTransform(class_804 transform) {
        return transform;
    }

    public static class_804 getBaselineUseTransform() {
        return BASELINE_USE_TRANSFORM.get();
    }

    /**
     * Sets the baseline for the current thread only; other threads keep their own value.
     */
    public static void setBaselineUseTransform(class_804 transform) {
        BASELINE_USE_TRANSFORM.set(transform);
    }

    /**
     * A null transform removes the ThreadLocal entry instead of storing null, so
     * consumeLastRenderedItemTransform then reports null.
     */
    public static void setLastRenderedItemTransform(class_804 transform) {
        if (transform == null) {
            LAST_RENDERED_ITEM_TRANSFORM.remove();
        } else {
            LAST_RENDERED_ITEM_TRANSFORM.set(cloneTransform(transform));
        }
    }

    /**
     * Read-once: the entry is removed before the value is returned, so a second call returns null
     * until something sets it again. renderItemInHand clears it before the hand renderer call, and
     * resolveVanillaItemParticleRoot consumes it afterwards.
     */
    public static class_804 consumeLastRenderedItemTransform() {
        class_804 transform = LAST_RENDERED_ITEM_TRANSFORM.get();
        LAST_RENDERED_ITEM_TRANSFORM.remove();
        return transform == null ? null : cloneTransform(transform);
    }

    /**
     * Stores a new Matrix4f built from the argument, so later changes to the caller's matrix do
     * not reach the stored pose. A null argument clears it.
     */
    public static void setLastRenderedItemPose(Matrix4f pose) {
        if (pose == null) {
            LAST_RENDERED_ITEM_POSE.remove();
            return;
        }
        LAST_RENDERED_ITEM_POSE.set(new Matrix4f(pose));
    }

    /**
     * Read-once like the transform slot. It returns a fresh Matrix4f, so the caller may change the
     * result.
     */
    public static Matrix4f consumeLastRenderedItemPose() {
        Matrix4f pose = LAST_RENDERED_ITEM_POSE.get();
        LAST_RENDERED_ITEM_POSE.remove();
        return pose == null ? null : new Matrix4f(pose);
    }

    /**
     * Same keying and null rules as the third-person cache: one entry per item and context, shared
     * by all stacks of that item.
     */
    public static void cacheIdleUseTransform(class_1799 stack, class_811 context, class_804 transform) {
        if (stack == null || stack.method_7960() || context == null || transform == null) {
            return;
        }
        class_1792 item = stack.method_7909();
        if (item == null) {
            return;
        }
        EnumMap<class_811, class_804> perContext = IDLE_USE_TRANSFORM_CACHE.computeIfAbsent(
                item,
                key -> new EnumMap<>(class_811.class)
        );
        perContext.put(context, cloneTransform(transform));
    }

    /**
     * Returns the idle transform cached for the stack's item and context. Returns null for a null
     * or empty stack, a null context, or no entry.
     */
    public static class_804 getCachedIdleTransform(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }
        class_1792 item = stack.method_7909();
        if (item == null) {
            return null;
        }
        EnumMap<class_811, class_804> perContext = IDLE_USE_TRANSFORM_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        class_804 cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    /**
     * Resolution order: a transform from ResourcePackItemTransformResolver comes first. Otherwise
     * the item model is fetched through mc.method_1480().method_4019, with the entity's world
     * (null when there is no entity), and the transform for the context is read from its
     * method_4709 set. Any null step returns null, so callers must handle a missing baseline.
     */
    public static class_804 resolveBaselineUseTransform(class_1799 stack, class_811 context, class_1309 entity) {
        if (stack == null || stack.method_7960() || context == null) {
            return null;
        }

        class_804 resourcePackTransform = ResourcePackItemTransformResolver.resolve(stack, context);
        if (resourcePackTransform != null) {
            return cloneTransform(resourcePackTransform);
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return null;
        }

        class_1087 model = mc.method_1480().method_4019(
                stack,
                entity != null ? entity.method_37908() : null,
                entity,
                0
        );
        if (model == null) {
            return null;
        }

        class_809 transforms = model.method_4709();
        if (transforms == null) {
            return null;
        }

        class_804 baseline = transforms.method_3503(context);
        return cloneTransform(baseline);
    }

    /**
     * Returns a copy of the arm matrix stored during the latest tick in which cacheArmWorld ran.
     * Returns null if that arm was not stored in that tick, if the player has no world, or if an
     * argument is null.
     */
    public static Matrix4f getCachedArmWorld(class_746 player, class_1306 arm) {
        if (player == null || arm == null || player.method_37908() == null) {
            return null;
        }
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        return cached == null ? null : new Matrix4f(cached);
    }

    /**
     * The EmfFirstPersonHandCompat scope wraps the whole draw and is closed by try-with-resources,
     * so it ends even if drawing throws.
     */
    public static void renderFirstPerson(class_759 handRenderer, class_746 player, float partialTicks,
                                         class_4587 poseStack, class_4597 buffer, int combinedLight) {
        try (EmfFirstPersonHandCompat.Scope ignored = EmfFirstPersonHandCompat.enter(player)) {
            renderFirstPersonInternal(handRenderer, player, partialTicks, poseStack, buffer, combinedLight);
        }
    }
    
    private static void renderFirstPersonInternal(class_759 handRenderer, class_746 player, float partialTicks, class_4587 poseStack,
            class_4597 buffer, int combinedLight) {
        if (player == null || handRenderer == null) return;
        if (!PunchyConfig.isModEnabled()) return;
        // Jump landing, pendulum physics and slime physics advance before the camera, interface
        // and hide checks below. They therefore keep updating on frames where no hands are drawn.
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        class_310 mc = class_310.method_1551();
        // Returns when the option check on mc.field_1690 fails; only the updates above have run by
        // that point.
        if (!mc.field_1690.method_31044().method_31034()) return;
        if (shouldHideAboveInterface(mc)) return;
        // FIRSTPERSON_HIDE and FirstPersonModelCompat.shouldHideHands each skip drawing before any
        // model state is touched.
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) return;
        
        // 渲染虚拟模型手臂
        class_591 playerModel = getFirstPersonModel(isSlim(player));
        
        // 确保 Geo 模型已加载
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || !SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                    && !SimpleBedrockGeo.loadedParts.containsKey("camera")) {
            // Loads the player geo when no parts are loaded or when neither camera bone is
            // present. If the camera bones are still missing afterwards, the null checks below
            // leave the root matrix at identity.
            class_2960 playerGeoId = class_2960.method_60655("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }
        
        poseStack.method_22903();
        
        // 绕Z轴旋转180度
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
        // Reads CameraAnimationState before CameraAnimationState.update runs further down, so the
        // compensation uses the state stored during the previous draw.
        applyCameraAnimationCompensation(poseStack);

        
        // 重置模型姿态
        resetPlayerModelPose(playerModel);
        
        // 先隐藏所有部位，然后只显示手臂
        playerModel.field_3391.field_3665 = false;
        // The model instance is reused across draws, so field_3665 is cleared again on every
        // non-arm part before the arms' flags are decided. The sleeves are handled after the arms.
        playerModel.field_3398.field_3665 = false;
        playerModel.field_3394.field_3665 = false;
        playerModel.field_3397.field_3665 = false;
        playerModel.field_3392.field_3665 = false;
        playerModel.field_3483.field_3665 = false;   // jacket
        playerModel.field_3482.field_3665 = false;   // leftPants
        playerModel.field_3479.field_3665 = false;   // rightPants
        
        // 判断主手臂
        boolean mainRight = player.method_6068() == net.minecraft.class_1306.field_6183;
        // offArm is always the side opposite the main arm. Most later rules edit the offhand side
        // through it and leave the main side as mainRight sets it.
        net.minecraft.class_1306 offArm = mainRight ? net.minecraft.class_1306.field_6182 : net.minecraft.class_1306.field_6183;
        boolean hasOffhandItem = !player.method_6079().method_7960();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm)
            || PunchyAnimationManager.hasRenderableAnimationItemOverride(offArm);
        boolean offhandEquipTransitionActive = HandEquipStateMachine.isOffhandEquipTransitionActive();
        // The offhand counts as visually active when it holds a real item, when its arm has an
        // equip override, or during an offhand equip transition. currentOffhandEmpty is the
        // negation and drives most of the rules below.
        boolean effectiveOffhandVisualActive = hasOffhandItem || offhandOverrideActive || offhandEquipTransitionActive;
        boolean currentOffhandEmpty = !effectiveOffhandVisualActive;
        MovementStateMachine.get().isFlightPoseActive();
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);
        // Flight offhand state. An offhand item, or having neither an equipped elytra nor flight,
        // clears it. Flying keeps an empty offhand visible. The first grounded frame after that
        // asks HandEquipStateMachine for a landing hide once and drops the visible flag. A later
        // frame, with that flag already false, clears the request again.
        if (!elytraEquipped && !actualFlightActive) resetFlightOffhandState();
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight
            && player.method_24828()
            && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            flightOffhandLandingHideRequested = false;
        }

        // True while the pose handler plays a clip that isClipNamed matches as hand_out, or whose
        // name starts with "hand_out_".
        boolean exactHandOutActive = false;
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && activeClip != null) {
            exactHandOutActive = PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
                || (activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        }
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);
        boolean dualEffectActive = PunchyAnimationManager.POSE_HANDLER.isDualHandedPoseActive(partialTicks);
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        // Dual-handed comes from the pose handler's effect, the swim handler or horse riding. It
        // cancels offhand suppression on the next line.
        boolean dualHanded = dualEffectActive || PunchyAnimationManager.isSwimDualHandedActive() || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        if (dualHanded) suppressOffhand = false;

        // Keeps the empty offhand shown after landing while a hand-out or an offhand equip
        // transition is still running.
        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
            && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || HandEquipStateMachine.isOffhandEquipTransitionActive());
        // The landing hide applies on the grounded, non-flying frame where the request is set and
        // the offhand is empty.
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested
            && !actualFlightActive
            && player.method_24828()
            && currentOffhandEmpty;
        // Flight keeps the empty offhand shown while actually flying, or while still in the air
        // after flying, unless the landing hide applies.
        boolean keepFlightPoseOffhandVisible = (actualFlightActive
            || (keepEmptyOffhandVisibleForFlight && !player.method_24828()))
            && !hideEmptyOffhandForFlightLanding;
        // When grounded after flight with no equip animation left to wait for, the flight flags
        // are dropped now rather than by the branch above on the next frame.
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.method_24828() && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }
        
        // 默认渲染状态
        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
            // The landing frame shows neither offhand arm nor offhand item, whatever the defaults
            // say.
            if (hideEmptyOffhandForFlightLanding) {
                renderOffhandArm = false;
                renderOffhandItem = false;
            }
        // True while the player is using an item with the hand that maps to offArm.
        boolean offhandInUse = player.method_6115() && player.method_6058() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            || PunchyAnimationManager.SWIM_HANDLER.isPlaying();

        // A sprint swing keeps an empty offhand arm visible, with its item hidden, unless
        // dual-handed, use, equip or flight states apply.
        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
            && MovementStateMachine.get().isSprintSwingActive()
            && !dualHanded
            && !offhandInUse
            && !handOutActive
            && !handInStateActive
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !hideEmptyOffhandForFlightLanding;

        // When the dual-handed pose has just ended with an empty offhand, that arm stays hidden
        // for this frame and the next two. The flag is dropped on the frame after the counter
        // reaches 0, and the counter is cleared while dual-handed.
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);

        // An offhand that stops being empty starts a 5-frame wait for hand-in, and one that
        // becomes empty starts a 5-frame wait for hand-out. Any playing animation clears both. The
        // hand-out wait counts down only after the hand-in wait is used up.
        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;
        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }
        // Base lowering needs an empty offhand, no dual-handed pose, no use and no animation.
        // While it holds, the exit delay is set to 3, so lowering lasts up to 3 more
        // animation-free frames after the condition stops. An offhand item clears the delay.
        boolean baseLowerOffhand = currentOffhandEmpty
            && !dualHanded
            && !offhandInUse
            && !anyAnimationPlaying;
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        boolean awaitingHandIn = !currentOffhandEmpty
            && offhandAwaitHandInFrames > 0
            && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty
            && offhandAwaitHandOutFrames > 0
            && !anyAnimationPlaying;
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty
            && !dualHanded
            && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        // The offhand is lowered only when no flight, sprint, equip, dual-handed or animation
        // state is active, and either the base condition, the exit delay or one of the equip waits
        // holds.
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !keepEmptyOffhandVisibleForSprint
            && !handOutActive
            && !handInStateActive
            && !dualHanded
            && !anyAnimationPlaying
            && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        // Trace of the hide-after-lower counter: starting at 0 while lowered, it reads 1 to 5 on
        // the first five lowered frames and 6 on the sixth, when the arm becomes hidden. Transient
        // causes set it to 6 and hide the arm at once. An offhand item resets it to 0.
        boolean loweredOffhandActive = currentOffhandEmpty
            && (effectiveRenderSuppressedOffhand || lowerOffhand);
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty
            && !keepEmptyOffhandVisibleForHandOut
            && (effectiveRenderSuppressedOffhand
                || awaitingHandIn
                || awaitingHandOut
                || hideOffhandOnDualExit);
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = 6;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(6, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
            && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= 6);
        // While lowered or suppressed, the offhand arm is drawn only if a hand-out needs it or it
        // is not yet hidden. The offhand item is not drawn in that state.
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        if (keepEmptyOffhandVisibleForSprint) {
            renderOffhandArm = true;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        // Per-side flags: the main side is on because it is the main arm, and the other side
        // follows the offhand flags.
        boolean renderRightArm = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandArm);
        boolean renderLeftArm = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandArm);
        boolean renderRightItem = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandItem);
        boolean renderLeftItem = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandItem);
        // During a vanilla hand-out window for a hand, neither the arm nor the item on that hand's
        // side is drawn here.
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(class_1268.field_5808);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(class_1268.field_5810);

        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        // Blacklisted hands are turned off here. The swim and dual-handed rules below can switch
        // sides back on, and the blacklist is applied again after them.
        boolean disableRightHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6183);
        boolean disableLeftHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6182);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }

        // The dual-exit hide leaves only the main side on.
        if (hideOffhandOnDualExit) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // Set only when the swim handler's active arm is the offhand. It is used further down to
        // restore the offhand after later hides.
        boolean keepOffhandVisibleForSwim = false;
        // Turns the offhand side off when the offhand is empty and no flight, dual-handed or
        // hand-out state keeps it visible.
        if (currentOffhandEmpty && !hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && !keepEmptyOffhandVisibleAfterFlight && !dualHanded && !keepEmptyOffhandVisibleForHandOut) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // hideIncomingOffhandBeforeHandIn hides the offhand side until the hand-in starts, unless
        // the landing hide, the flight pose or a dual-handed pose applies.
        if (!hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && !dualHanded && hideIncomingOffhandBeforeHandIn) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // Stored after the dual-exit check above has read the previous value.
        lastDualHandedForHide = dualHanded;

        // Using a spyglass hides both arms and both items.
        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        // A swim clip on the offhand arm brings the offhand arm and item back, and the side flags
        // are recomputed from them.
        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            net.minecraft.class_1306 swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == offArm) {
                keepOffhandVisibleForSwim = true;
                renderOffhandArm = true;
                renderOffhandItem = true;
                renderRightArm = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandArm);
                renderLeftArm = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandArm);
                renderRightItem = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandItem);
                renderLeftItem = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandItem);
            }
        }

        // Dual-handed poses turn both arms on, and both items unless suppressOffhand is set.
        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }

        // hideOffhandIfEmpty 动画正在播放时，隐藏副手，保持主手可见
        if (hideOffhandIfEmpty) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // A blacklisted hand may be kept for a dual-handed pose when
        // shouldKeepBlacklistedOppositeHandForDualHanded allows it. Its item is kept only if
        // isItemForceShown is also set for that arm.
        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(
            mc, resolveHand(player, net.minecraft.class_1306.field_6183));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(
            mc, resolveHand(player, net.minecraft.class_1306.field_6182));
        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(net.minecraft.class_1306.field_6183);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(net.minecraft.class_1306.field_6182);

        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }
        // The landing hide is applied again after the dual-handed and swim rules, leaving only the
        // main side on.
        if (hideEmptyOffhandForFlightLanding) {
            if (offArm == net.minecraft.class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // The swim clip on an empty offhand is applied again after the hides above.
        if (currentOffhandEmpty && keepOffhandVisibleForSwim) {
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandArm);
            renderLeftArm = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandArm);
            renderRightItem = mainRight || (offArm == net.minecraft.class_1306.field_6183 && renderOffhandItem);
            renderLeftItem = !mainRight || (offArm == net.minecraft.class_1306.field_6182 && renderOffhandItem);
        }

        boolean tridentInHands = player.method_6047().method_7909() instanceof net.minecraft.class_1835
            || player.method_6079().method_7909() instanceof net.minecraft.class_1835;
        boolean betterCombatWeaponInHands = BetterCombatCompat.isWeaponStack(player.method_6047())
            || BetterCombatCompat.isWeaponStack(player.method_6079());
        // All arms and items are hidden when all of these hold: BetterCombatCompat is available,
        // its compat option is off, either hand holds a weapon stack, its attack visual is active,
        // and either a shader pack is in use or a class_1835 item is in either hand.
        // Short-circuiting means isShaderPackInUse is queried only when the checks before it pass.
        boolean hidePunchyArmsForBetterCombat = BetterCombatCompat.isAvailable()
            && !PunchyConfig.isBetterCombatCompatEnabled()
            && (isShaderPackInUse() || tridentInHands)
            && betterCombatWeaponInHands
            && BetterCombatCompat.isAttackVisualActive(player);
        if (hidePunchyArmsForBetterCombat) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        disableRightHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6183);
        disableLeftHand = isBlacklistedForArm(player, net.minecraft.class_1306.field_6182);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }

        // The offhand counts as pose-owned when the pose handler owns that arm and the offhand is
        // non-empty, the pose is dual-handed or an equip transition runs. A swim clip on the
        // offhand arm, or dual-handed riding, also counts.
        PoseHandler.ArmPoseOwnership offhandPose = PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(offArm, partialTicks);
        boolean poseOwnsOffhand = (offhandPose.ownsArm()
            && (!currentOffhandEmpty || offhandPose.dualHanded() || HandEquipStateMachine.isOffhandEquipTransitionActive()))
            || (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getActiveArm() == offArm)
            || ridingDualHanded;
        boolean preserveFlightArmForVisibleEmptyOffhand = keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight;
        // OffhandVisualState reduces the offhand inputs to one arm decision and one item decision.
        // They are applied below to the offhand side unless that side is blacklisted, the spyglass
        // is in use, or the vanilla offhand window is open.
        OffhandVisualState.Snapshot offhandVisual = OffhandVisualState.resolve(new OffhandVisualState.Inputs(
            hasOffhandItem,
            offhandOverrideRenderable,
            poseOwnsOffhand,
            dualHanded,
            preserveFlightArmForVisibleEmptyOffhand,
            suppressOffhand,
            hideIncomingOffhandBeforeHandIn,
            hideOffhandIfEmpty,
            hideEmptyOffhandForFlightLanding));

        // 未使用望远镜且不在原版副手收手窗口时，由副手视觉状态决定副手的显示
        if (!usingSpyglass && !vanillaOffWindow) {
            if (offArm == net.minecraft.class_1306.field_6183 && !disableRightHand) {
                renderRightArm = offhandVisual.renderArm();
                renderRightItem = offhandVisual.renderItem();
            } else if (offArm == net.minecraft.class_1306.field_6182 && !disableLeftHand) {
                renderLeftArm = offhandVisual.renderArm();
                renderLeftItem = offhandVisual.renderItem();
            }
        }

        // The BetterCombat hide is also applied directly to the arm parts' field_3665 flags.
        playerModel.field_3401.field_3665 = hidePunchyArmsForBetterCombat ? false : renderRightArm;   // rightArm
        playerModel.field_27433.field_3665 = hidePunchyArmsForBetterCombat ? false : renderLeftArm;     // leftArm
        
        // 先隐藏袖子层
        playerModel.field_3486.field_3665 = false;
        playerModel.field_3484.field_3665 = false;
        
        // 从 Geo 模型加载部位
        class_630 cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        class_630 cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        if (cameraAnimPart == null) {
            cameraAnimPart = cameraPart;
        }

        class_630 bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        class_630 geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        class_630 geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        class_630 geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        class_630 geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        class_630 geoRightGrip = resolveGripPart("itemgrip_right", "item_grip_right");
        class_630 geoLeftGrip = resolveGripPart("itemgrip_left", "item_grip_left");

        // Each bone that was found has method_41923 called on it before the handlers write to it,
        // just as renderPlayerArm does for the arm parts.
        if (cameraAnimPart != null) cameraAnimPart.method_41923();
        if (cameraPart != null) cameraPart.method_41923();
        if (bodyPart != null) bodyPart.method_41923();
        if (geoRightArm != null) geoRightArm.method_41923();
        if (geoLeftArm != null) geoLeftArm.method_41923();
        if (geoRightItem != null) geoRightItem.method_41923();
        if (geoLeftItem != null) geoLeftItem.method_41923();
        if (geoRightGrip != null) geoRightGrip.method_41923();
        if (geoLeftGrip != null) geoLeftGrip.method_41923();
        
        // 收集 Geo 部位交给动画处理器
        Map<String, class_630> geoMap = new HashMap<>();
        // Grip bones found under their alias names are still stored under itemgrip_right and
        // itemgrip_left, so the handlers see one key per grip.
        if (cameraAnimPart != null) geoMap.put("camera_animation", cameraAnimPart);
        if (cameraPart != null) geoMap.put("camera", cameraPart);
        if (bodyPart != null) geoMap.put("body", bodyPart);
        if (geoRightArm != null) geoMap.put("right_arm", geoRightArm);
        if (geoLeftArm != null) geoMap.put("left_arm", geoLeftArm);
        if (geoRightItem != null) geoMap.put("item_right", geoRightItem);
        if (geoLeftItem != null) geoMap.put("item_left", geoLeftItem);
        if (geoRightGrip != null) geoMap.put("itemgrip_right", geoRightGrip);
        if (geoLeftGrip != null) geoMap.put("itemgrip_left", geoLeftGrip);

        // The pose handler runs first. The swim handler follows when shouldApplySwimTransforms
        // allows it, and then the mount camera is applied to the camera bone. CameraAnimationState
        // is updated from the camera bone only after all three.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);
        
        // 更新全局相机姿态状态
        CameraAnimationState.update(cameraPart);
        
        // 由相机和身体的局部矩阵构建根变换
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        // The root is the camera matrix times the body matrix, followed by the crawl/climb and
        // look-down counter rotations and the camera look offset. Every arm matrix is built on
        // this root.
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) rootWorld.set(cameraLocal);
        if (bodyLocal != null) rootWorld.mul(bodyLocal);
        applyCrawlCameraDecouple(rootWorld, player);
        applyCompatLookDownPitchDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);

        // 将 Geo 模型变换应用到虚拟玩家模型
        applyGeoArmToPlayer(playerModel.field_3401, geoRightArm, rootWorld, player, net.minecraft.class_1306.field_6183, partialTicks);
        // Both arms get their explicit matrices, and the arm world cache is filled, before
        // anything is drawn.
        applyGeoArmToPlayer(playerModel.field_27433, geoLeftArm, rootWorld, player, net.minecraft.class_1306.field_6182, partialTicks);

        // 袖子层跟随手臂可见性
        clearExplicitTransform(playerModel.field_3486);
        // Both sleeves lose any explicit matrix from the previous draw. renderArm copies the arm's
        // matrix onto the sleeve right before drawing it.
        clearExplicitTransform(playerModel.field_3484);
        playerModel.field_3486.field_3665 = renderRightArm;
        playerModel.field_3484.field_3665 = renderLeftArm;

        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            // 应用平移：从像素转换到方块单位 (1像素 = 0.0625方块)
            poseStack.method_46416(PunchyDebug.POS_X * 0.0625f, PunchyDebug.POS_Y * 0.0625f, PunchyDebug.POS_Z * 0.0625f);
            // 应用调试旋转
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(PunchyDebug.ROT_X));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(PunchyDebug.ROT_Y));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(PunchyDebug.ROT_Z));
            poseStack.method_22905(PunchyDebug.SCALE, PunchyDebug.SCALE, PunchyDebug.SCALE);
        }
        
        // 渲染到缓冲区
        net.minecraft.class_2960 texture = getPlayerTexture(player);
        boolean slim = isSlim(player);
        // SkinLayersCompat receives the final per-side flags after the sleeve flags have been set.
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);
        
        // 渲染左右手臂及其盔甲
        if (renderLeftArm) {
            // The left side is drawn before the right. Both arms, each with its armor, are drawn
            // before either item.
            renderArm(playerModel, player, net.minecraft.class_1306.field_6182, poseStack, buffer, combinedLight, texture, slim, partialTicks);
            renderArmArmor(playerModel, player, net.minecraft.class_1306.field_6182, poseStack, buffer, combinedLight, slim, partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, net.minecraft.class_1306.field_6183, poseStack, buffer, combinedLight, texture, slim, partialTicks);
            renderArmArmor(playerModel, player, net.minecraft.class_1306.field_6183, poseStack, buffer, combinedLight, slim, partialTicks);
        }
        
        // 渲染物品到对应手
        if (renderLeftItem) {
            // Each item call receives rootWorld and the geo arm, item and grip bones of its own
            // side.
            renderItemInHand(handRenderer, playerModel, player, net.minecraft.class_1306.field_6182, poseStack, buffer, combinedLight, rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks);
        }
        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, player, net.minecraft.class_1306.field_6183, poseStack, buffer, combinedLight, rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks);
        }
        
        poseStack.method_22909();
    }

    public static void render(class_742 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight, class_1306 arm) {
    }

    // Render the player's actual arm from the player model (first-person view)
    public static void renderPlayerArm(class_742 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight, class_1306 arm) {
        // Draws one arm of the entity renderer's own player model, not the cached first-person
        // model. The pose resets, field_3665 flags and transforms written here therefore stay on
        // that model. Only right_arm and left_arm are given to the handlers, and the sleeves then
        // copy the arm values.
        class_310 mc = class_310.method_1551();
        class_897<? super class_742> renderer = mc.method_1561().method_3953(player);
        if (!(renderer instanceof class_922<?, ?> livingRenderer)) {
            return;
        }

        Object modelObj = livingRenderer.method_4038();
        if (!(modelObj instanceof class_591 playerModel)) {
            return;
        }

        poseStack.method_22903();
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.method_46416(
                PunchyDebug.POS_X * 0.0625f,
                PunchyDebug.POS_Y * 0.0625f,
                PunchyDebug.POS_Z * 0.0625f
            );
            poseStack.method_22905(PunchyDebug.SCALE, PunchyDebug.SCALE, PunchyDebug.SCALE);
        }

        // Reset arm and sleeve poses, then show only the requested side
        playerModel.field_3401.method_41923();
        playerModel.field_27433.method_41923();
        playerModel.field_3486.method_41923();
        playerModel.field_3484.method_41923();

        playerModel.field_3401.field_3665 = (arm == class_1306.field_6183);
        playerModel.field_27433.field_3665 = (arm == class_1306.field_6182);
        playerModel.field_3486.field_3665 = (arm == class_1306.field_6183);
        playerModel.field_3484.field_3665 = (arm == class_1306.field_6182);

        Map<String, class_630> partsMap = new HashMap<>();
        partsMap.put("right_arm", playerModel.field_3401);
        partsMap.put("left_arm", playerModel.field_27433);
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
        }
        copyMatrixToSleeve(playerModel.field_3401, playerModel.field_3486);
        copyMatrixToSleeve(playerModel.field_27433, playerModel.field_3484);
        boolean slim = isSlim(player);
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, arm == class_1306.field_6182, arm == class_1306.field_6183);

        class_2960 texture = getPlayerTexture(player);
        if (arm == class_1306.field_6183) {
            // Right arm (and sleeve)
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
            playerModel.field_3401.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
            playerModel.field_3486.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        } else {
            // Left arm (and sleeve)
            class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
            playerModel.field_27433.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
            playerModel.field_3484.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        }

        poseStack.method_22909();
    }

    /**
     * Copies the position and rotation fields, and replaces the sleeve's explicit matrix with a
     * copy of the arm's, or clears it when the arm has none. The sleeve's scale fields stay as
     * they are. It is also used to pose the cloned armor arm.
     */
    private static void copyMatrixToSleeve(class_630 arm, class_630 sleeve) {
        if (arm == null || sleeve == null) {
            return;
        }
        sleeve.field_3657 = arm.field_3657;
        sleeve.field_3656 = arm.field_3656;
        sleeve.field_3655 = arm.field_3655;
        sleeve.field_3654 = arm.field_3654;
        sleeve.field_3675 = arm.field_3675;
        sleeve.field_3674 = arm.field_3674;
        if (arm instanceof TransformablePart tArm && sleeve instanceof TransformablePart tSleeve) {
            Matrix4f armMatrix = tArm.punchy$getExplicitTransform();
            if (armMatrix == null) {
                tSleeve.punchy$setExplicitTransform(null);
            } else {
                tSleeve.punchy$setExplicitTransform(new Matrix4f(armMatrix));
            }
        }
    }

    /**
     * Decision order: the climb swap suppression comes first. A swim clip named swiming, crawl or
     * climb is applied. With no pose clip playing, the swim transforms are applied. A dual-handed
     * hand_in/hand_out pose, or a pose clip whose lowercased name starts with use_, set_fire or
     * put_out_fire, blocks them.
     */
    private static boolean shouldApplySwimTransforms() {
        if (ClimbStateMachine.shouldSuppressSwimForSwap()) {
            return false;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            AnimationClip overlay = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            if (PunchyAnimationManager.isClipNamed(overlay, "swiming")
                || PunchyAnimationManager.isClipNamed(overlay, "crawl")
                || PunchyAnimationManager.isClipNamed(overlay, "climb")) {
                return true;
            }
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return true;
        }
        if (isDualHandedEquipPoseActive(clip)) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return true;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("use_") || key.startsWith("set_fire") || key.startsWith("put_out_fire")) {
            return false;
        }
        return true;
    }

    /**
     * Only hand_in and hand_out clips count, exactly or with a suffix. They count only when the
     * pose handler reports no active arm and PunchyAnimationManager.isDualHandedActive is true at
     * the handler's current time.
     */
    private static boolean isDualHandedEquipPoseActive(AnimationClip clip) {
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!key.equals("hand_in")
            && !key.equals("hand_out")
            && !key.startsWith("hand_in_")
            && !key.startsWith("hand_out_")) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    /**
     * The arm matrix is split into its rest base and an action delta (base inverse times local),
     * so effects can sit between them. The order is: root; root-space motion and shield impact;
     * riding and keyframe locomotion at the arm pivot; the base; walk-on-water and crawl; the
     * delta; arm tuning; camera yaw lag; movement. With no effects, base times delta gives back
     * root times local. A missing bone or matrix, or a blacklisted arm, clears the explicit matrix
     * instead.
     */
    private static void applyGeoArmToPlayer(class_630 playerArm, class_630 geoArm, Matrix4f rootWorld, class_746 player, class_1306 arm, float partialTicks) {
        if (playerArm == null || !(playerArm instanceof TransformablePart tPlayer)) {
            return;
        }
        if (geoArm == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        Matrix4f armLocal = getLocalMatrix(geoArm);
        if (armLocal == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        if (isBlacklistedForArm(player, arm)) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        Matrix4f world = new Matrix4f(rootWorld);
        KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
        // The procedural weight from keyframe locomotion is passed to both MovementStateMachine
        // matrix passes below.
        float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTicks);
        if (!PunchyConfig.disableArmPhysics()) {
            MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm, proceduralLocomotionWeight);
            MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
        }
        PunchyClient.getHorseRidingStateMachine().applyToMatrix(
            world,
            partialTicks,
            arm,
            new Vector3f(geoArm.field_3657, geoArm.field_3656, geoArm.field_3655)
        );
        keyframeLocomotion.applyToMatrix(
            world,
            partialTicks,
            arm,
            new Vector3f(geoArm.field_3657, geoArm.field_3656, geoArm.field_3655)
        );
        Matrix4f armBase = getArmBaseMatrix(geoArm);
        Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());
        world.mul(armBase);
        PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
        PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);
        world.mul(actionDelta);
        if (!PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
            applyArmOffsets(world, player, arm, partialTicks);
        }
        MovementStateMachine.get().applyCameraYawLagToArm(world, partialTicks);
        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine.get().applyToMatrix(world, partialTicks, arm, proceduralLocomotionWeight);
        }
        // The matrix is cached before it is set on the part, so getCachedArmWorld returns the same
        // matrix that the arm is drawn with.
        cacheArmWorld(player, arm, world);
        tPlayer.punchy$setExplicitTransform(world);
    }

    /**
     * Clears both arms' entries when the world tick changes, so matrices from an older tick never
     * mix with new ones. Within a tick, later calls overwrite earlier ones.
     */
    private static void cacheArmWorld(class_746 player, class_1306 arm, Matrix4f world) {
        if (player == null || arm == null || world == null || player.method_37908() == null) {
            return;
        }
        long tick = player.method_37908().method_8510();
        if (tick != lastArmCacheTick) {
            ARM_WORLD_CACHE.clear();
            lastArmCacheTick = tick;
        }
        ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
    }

    /**
     * Takes the tuning profile from the stack of sourceArm, which is the reference arm when walk
     * arm sync is on; the profile is mirrored when sourceArm differs from arm. It then
     * interpolates from the global profile toward it by a factor built from the flight, sprint and
     * water blends, and a hand-specific override forces factor 1. Offsets are in blocks times 16:
     * a global offX of 0, a profile offX of 0.1 and a factor of 0.5 give posX = 0.05 * 16 = 0.8.
     */
    private static void applyArmOffsets(Matrix4f world, class_746 player, class_1306 arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        boolean syncWalkArms = movement != null && movement.isWalkArmSyncEnabled();
        class_1306 sourceArm = syncWalkArms
            ? movement.getSyncWalkReferenceArm(arm)
            : arm;
        boolean leftArm = arm == class_1306.field_6182;
        boolean sourceLeftArm = sourceArm == class_1306.field_6182;
        class_1268 hand = resolveHand(player, sourceArm);
        class_1799 actualArmStack = player.method_5998(resolveHand(player, arm));
        class_1799 baseStack = player.method_5998(hand);
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, sourceArm, baseStack);
        VanillaFirstPersonItemLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(stack, VanillaFirstPersonItemLayer.ToolKind.AXE);
        boolean hasSpecificArmOverride = !stack.method_7960() && ArmToolTuning.hasSpecificProfile(stack, sourceLeftArm);
        ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(stack, armKind, sourceLeftArm);
        if (syncWalkArms && sourceArm != arm && profile != null) {
            profile = profile.mirror();
        }
        // For the main hand, empty and burning, the profile keeps its offsets but loses its
        // rotations.
        if (shouldResetBurningEmptyMainHandTuning(player, arm, actualArmStack)) {
            profile = zeroArmRotations(profile);
        }
        // Mace physics is applied before the null-profile return below, so it still acts on arms
        // that have no tuning profile.
        if (!PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(world, player, arm, partialTicks);
        }
        if (profile == null) {
            return;
        }
        ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(sourceLeftArm);
        // Without a global profile, an identity profile (scale 1, zero offsets and rotations) is
        // used as the start of the interpolation.
        if (globalProfile == null) {
            globalProfile = new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        if (syncWalkArms && sourceArm != arm) {
            globalProfile = globalProfile.mirror();
        }
        if (profile == null) {
            profile = globalProfile;
        }
        // During the flight pose, the global offsets and rotations are scaled by the flight
        // factor, and so is an empty-hand profile. Scale values are left as they are.
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            globalProfile = new ArmToolTuning.Profile(globalProfile.scale,
                globalProfile.offX * globalHandFactor, globalProfile.offY * globalHandFactor, globalProfile.offZ * globalHandFactor,
                globalProfile.rotX * globalHandFactor, globalProfile.rotY * globalHandFactor, globalProfile.rotZ * globalHandFactor);
        }
        if (globalHandFactor < 0.999f && armKind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND && profile != null) {
            profile = new ArmToolTuning.Profile(profile.scale,
                profile.offX * globalHandFactor, profile.offY * globalHandFactor, profile.offZ * globalHandFactor,
                profile.rotX * globalHandFactor, profile.rotY * globalHandFactor, profile.rotZ * globalHandFactor);
        }
        float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
        if (armKind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND) {
            tuningFactor *= updateEmptyHandSprintTuningBlend(player, arm, partialTicks);
        }
        tuningFactor *= updateWaterArmTuningBlend(arm, partialTicks);
        float factor = class_3532.method_15363(tuningFactor, 0.0f, 1.0f);
        if (hasSpecificArmOverride) {
            factor = 1.0f;
        }
        float profileRotationFactor = class_3532.method_15363(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
        profile = blendArmRotations(profile, profileRotationFactor);
        float posX = (globalProfile.offX + (profile.offX - globalProfile.offX) * factor) * 16.0f;
        float posY = (globalProfile.offY + (profile.offY - globalProfile.offY) * factor) * 16.0f;
        float posZ = (globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor) * 16.0f;
        float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
        float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
        float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
        float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;
        // translateLocal applies the offset in the matrix's outer frame. The rotation and scale
        // below are multiplied on the inner side, around the arm's own axes: X, then Y, then Z.
        world.translateLocal(posX, posY, posZ);
        Matrix4f debug = new Matrix4f()
            .rotateX((float) Math.toRadians(rotX))
            .rotateY((float) Math.toRadians(rotY))
            .rotateZ((float) Math.toRadians(rotZ))
            .scale(scale, scale, scale);
        world.mul(debug);
    }

    /**
     * True only for the main hand, with an empty actual stack, while the player reports
     * method_5809. In that case both the arm tuning and the item tuning drop their rotations.
     */
    private static boolean shouldResetBurningEmptyMainHandTuning(class_746 player, class_1306 arm, class_1799 actualStack) {
        return player != null
            && arm != null
            && actualStack != null
            && actualStack.method_7960()
            && player.method_5809()
            && resolveHand(player, arm) == class_1268.field_5808;
    }

    private static ArmToolTuning.Profile zeroArmRotations(ArmToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        return new ArmToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            0.0f,
            0.0f,
            0.0f);
    }

    /**
     * Scales only the three rotations by factor, which is held within 0..1; offsets and scale are
     * kept. A factor of 0.5 halves each rotation.
     */
    private static ArmToolTuning.Profile blendArmRotations(ArmToolTuning.Profile profile, float factor) {
        if (profile == null) {
            return null;
        }
        float clamped = class_3532.method_15363(factor, 0.0f, 1.0f);
        return new ArmToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            profile.rotX * clamped,
            profile.rotY * clamped,
            profile.rotZ * clamped);
    }

    /**
     * Item-side counterpart of zeroArmRotations. Rotations become 0, while offsets, pivot, physics
     * mode and flags carry over, and the physics settings are passed through copy().
     */
    private static ToolTuning.Profile zeroItemRotations(ToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        ToolTuning.Profile adjusted = new ToolTuning.Profile(
            profile.scale,
            profile.offX,
            profile.offY,
            profile.offZ,
            0.0f,
            0.0f,
            0.0f,
            profile.pivotX,
            profile.pivotY,
            profile.pivotZ,
            profile.physicsMode);
        adjusted.disableSprintLateralTilt = profile.disableSprintLateralTilt;
        adjusted.keepArmTuning = profile.keepArmTuning;
        adjusted.keepTriggerArmTuning = profile.keepTriggerArmTuning;
        if (profile.physicsSettings != null) {
            adjusted.physicsSettings = profile.physicsSettings.copy();
        }
        return adjusted;
    }

    /**
     * Counters the camera pitch on the root during the swim handler's crawl or climb clips. Start
     * and end are both 0, so any nonzero pitch takes the end <= start branch with t = 1, and the
     * counter rotation is minus the pitch capped at 75°: a pitch of 80 gives -75°. While crawling
     * with positive pitch, the root also shifts by 20 * pitch / 90 on Y, so a pitch of 45 gives
     * 10.
     */
    private static void applyCrawlCameraDecouple(Matrix4f world, class_746 player) {
        if (world == null || player == null) {
            return;
        }
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return;
        }
        String clipName = clip.getName();
        boolean crawl = "crawl".equals(clipName);
        boolean climb = "climb".equals(clipName);
        if (!crawl && !climb) {
            return;
        }
        float pitch = player.method_36455();
        float absPitch = Math.abs(pitch);
        float start = crawl ? 0.0f : 0.0f;
        float end = crawl ? 0.0f : 0.0f;
        if (absPitch <= start) {
            return;
        }
        float t;
        if (end <= start) {
            t = 1.0f;
        } else {
            t = (absPitch - start) / (end - start);
        }
        t = class_3532.method_15363(t, 0.0f, 1.0f);
        float rotLimit = 75.0f;
        float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
        float counter = -rotPitch * t;
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            world.rotateX((float) Math.toRadians(counter));
            return;
        }
        world.rotate((float) Math.toRadians(counter), 1.0f, 0.0f, 0.0f);
        if (crawl && pitch > 0.0f) {
            float extra = class_3532.method_15363(pitch / 90.0f, 0.0f, 1.0f);
            world.translate(0.0f, 20.0f * extra, 0.0f);
        }
    }

    /**
     * Tilts the root against the look-down pitch when the pose handler's secondary compat idle is
     * running and its flags set both thresholds, with enter above exit. With enter 60, exit 30 and
     * pitch 45, amount is (45 - 30) / 30 = 0.5. The root then turns by -22.5° and shifts on Z by
     * minus the forward offset times 0.5.
     */
    private static void applyCompatLookDownPitchDecouple(Matrix4f world, class_746 player) {
        if (world == null || player == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || !handler.isSecondaryCompatIdle()) {
            return;
        }
        PunchyTuningConfig.CustomFlags flags = handler.getOverlapCustomFlags();
        if (flags == null || flags.lookDownEnter == null || flags.lookDownExit == null) {
            return;
        }
        float enter = class_3532.method_15363(flags.lookDownEnter, 0.0f, 90.0f);
        float exit = class_3532.method_15363(flags.lookDownExit, 0.0f, 90.0f);
        if (enter <= exit || enter <= 0.0f) {
            return;
        }
        float down = Math.max(0.0f, player.method_36455());
        float amount = class_3532.method_15363((down - exit) / (enter - exit), 0.0f, 1.0f);
        if (amount <= 0.0f) {
            return;
        }
        world.rotateX((float) Math.toRadians(-Math.min(down, 75.0f) * amount));
        if (flags.lookDownForwardOffset != null) {
            world.translate(0.0f, 0.0f, -flags.lookDownForwardOffset.floatValue() * amount);
        }
    }

    /**
     * Skipped entirely when arm physics is turned off in PunchyConfig.
     */
    private static void applyCameraLookOffset(Matrix4f world, float partialTicks) {
        if (world == null || PunchyConfig.disableArmPhysics()) {
            return;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            return;
        }
        movement.applyCameraLookToRoot(world, partialTicks);
    }

    /**
     * An explicit matrix, when set, takes priority. Otherwise the matrix is built from the part's
     * position, then its Z, Y and X rotation fields, then its scale fields, in that order. A new
     * matrix is returned, so callers may change it.
     */
    static Matrix4f getLocalMatrix(class_630 part) {
        if (part == null) return null;
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return new Matrix4f()
            .translate(part.field_3657, part.field_3656, part.field_3655)
            .rotateZ(part.field_3674)
            .rotateY(part.field_3675)
            .rotateX(part.field_3654)
            .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    /**
     * Rest pose of the arm: the direct pose base when the TransformablePart has one, otherwise the
     * part's current fields. applyGeoArmToPlayer divides this out of the local matrix to get the
     * action delta.
     */
    private static Matrix4f getArmBaseMatrix(class_630 arm) {
        if (arm instanceof TransformablePart transformable && transformable.punchy$hasDirectPoseBase()) {
            return new Matrix4f()
                .translate(
                    transformable.punchy$getDirectPoseBaseX(),
                    transformable.punchy$getDirectPoseBaseY(),
                    transformable.punchy$getDirectPoseBaseZ()
                )
                .rotateZ(transformable.punchy$getDirectPoseBaseZRot())
                .rotateY(transformable.punchy$getDirectPoseBaseYRot())
                .rotateX(transformable.punchy$getDirectPoseBaseXRot())
                .scale(
                    transformable.punchy$getDirectPoseBaseXScale(),
                    transformable.punchy$getDirectPoseBaseYScale(),
                    transformable.punchy$getDirectPoseBaseZScale()
                );
        }
        return new Matrix4f()
            .translate(arm.field_3657, arm.field_3656, arm.field_3655)
            .rotateZ(arm.field_3674)
            .rotateY(arm.field_3675)
            .rotateX(arm.field_3654)
            .scale(arm.field_37938, arm.field_37939, arm.field_37940);
    }

    /**
     * Translation that animation added on top of the part's fields. With an explicit matrix, it is
     * the translation of base inverse times explicit. Without one, it is the difference from the
     * direct pose base. In any other case it is zero.
     */
    private static Vector3f getAnimatedTranslation(class_630 part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            if (transformable.punchy$hasDirectPoseBase()) {
                return new Vector3f(
                        part.field_3657 - transformable.punchy$getDirectPoseBaseX(),
                        part.field_3656 - transformable.punchy$getDirectPoseBaseY(),
                        part.field_3655 - transformable.punchy$getDirectPoseBaseZ()
                );
            }
            return new Vector3f();
        }
        Matrix4f base = new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
        Matrix4f baseInv = new Matrix4f(base).invert();
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());
        return anim.getTranslation(new Vector3f());
    }

    /**
     * Like getAnimatedTranslation, except that a direct pose delta (dx, dy, dz) is remapped to
     * (-dx, -dz, -dy); for example, (1, 2, 3) becomes (-1, -3, -2). Other cases fall through to
     * getAnimatedTranslation.
     */
    private static Vector3f getAnimatedGripTranslation(class_630 part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }
        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null && transformable.punchy$hasDirectPoseBase()) {
            Vector3f directDelta = new Vector3f(
                    part.field_3657 - transformable.punchy$getDirectPoseBaseX(),
                    part.field_3656 - transformable.punchy$getDirectPoseBaseY(),
                    part.field_3655 - transformable.punchy$getDirectPoseBaseZ()
            );
            return new Vector3f(-directDelta.x, -directDelta.z, -directDelta.y);
        }
        return getAnimatedTranslation(part);
    }

    /**
     * Turns the item by the grip bone around pivotOffset. With a direct pose base and no explicit
     * matrix, the rotation delta from the base is built in ZYX order and conjugated by the item
     * alignment (-90° about X, then 180° about Y). Otherwise the inverse of the rotation in the
     * grip's local matrix is used. Zero pivots skip the move-to and move-back translations.
     */
    private static void applyGripLocalTransform(class_4587 poseStack, class_630 geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null) {
            return;
        }
        if (geoGrip instanceof TransformablePart transformable) {
            if (transformable.punchy$getExplicitTransform() == null && transformable.punchy$hasDirectPoseBase()) {
                float deltaX = geoGrip.field_3654 - transformable.punchy$getDirectPoseBaseXRot();
                float deltaY = geoGrip.field_3675 - transformable.punchy$getDirectPoseBaseYRot();
                float deltaZ = geoGrip.field_3674 - transformable.punchy$getDirectPoseBaseZRot();

                float pivotX = pivotOffset != null ? pivotOffset.x : 0.0F;
                float pivotY = pivotOffset != null ? pivotOffset.y : 0.0F;
                float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0F;

                if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
                    poseStack.method_46416(pivotX, pivotY, pivotZ);
                }

                Quaternionf itemAlignment = new Quaternionf()
                        .rotateX(-((float) Math.PI / 2.0F))
                        .rotateY((float) Math.PI);

                Quaternionf blockbenchRotation = new Quaternionf()
                        .rotationZYX(deltaZ, deltaY, deltaX);

                // Conjugate the grip rotation into item space.
                Quaternionf itemRotation = new Quaternionf(itemAlignment)
                        .invert()
                        .mul(blockbenchRotation)
                        .mul(itemAlignment);
                poseStack.method_22907(itemRotation);

                if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
                    poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
                }
                return;
            }
        }
        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null) {
            return;
        }
        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
        rot.invert();

        float pivotX = pivotOffset != null ? pivotOffset.x : 0.0F;
        float pivotY = pivotOffset != null ? pivotOffset.y : 0.0F;
        float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0F;

        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(pivotX, pivotY, pivotZ);
        }
        poseStack.method_22907(rot);
        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
        }
    }

    /**
     * A null grip position leaves the pose stack untouched.
     */
    private static void applyGripTranslation(class_4587 poseStack, Vector3f gripPos) {
        if (gripPos == null) {
            return;
        }
        poseStack.method_46416(gripPos.x, gripPos.y, gripPos.z);
    }

    /**
     * Rotates about the pivot by moving to it, rotating, and moving back. The legacy order applies
     * rotZ, then rotX, then rotY; the default order applies rotX, rotY, rotZ. renderItemInHand
     * replays this call on a scratch stack, so any change here affects both the drawn pose and the
     * physics-free pose.
     */
    private static void applyItemPreTransform(class_4587 poseStack, Vector3f pivot, ToolTuning.Profile tuning, boolean legacyOrder) {
        if (tuning == null) {
            return;
        }
        float rotX = tuning.rotX;
        float rotY = tuning.rotY;
        float rotZ = tuning.rotZ;

        float pivotX = pivot != null ? pivot.x : 0.0F;
        float pivotY = pivot != null ? pivot.y : 0.0F;
        float pivotZ = pivot != null ? pivot.z : 0.0F;

        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(pivotX, pivotY, pivotZ);
        }

        if (legacyOrder) {
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotY));
        } else {
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotY));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
        }
        if (pivotX != 0.0F || pivotY != 0.0F || pivotZ != 0.0F) {
            poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
        }
    }

    /**
     * For the right hand: x = offX - 0.04, y = offY + 0.14 - 0.17 = offY - 0.03, and z = offZ -
     * 0.02. The left hand uses +0.04 for x.
     */
    private static void applyItemTranslation(class_4587 poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) {
            return;
        }
        float itemBaseX = isLeft ? 0.04F : -0.04F;
        poseStack.method_46416(
                tuning.offX + itemBaseX,
                tuning.offY + 0.14F + -0.17F,
                tuning.offZ + -0.02F
        );
    }

    /**
     * The scale comes from the grip bone, or from the item bone when there is no grip, read as the
     * lengths of the local matrix's basis columns. With no bone, the scale is 1, 1, 1.
     */
    private static Vector3f getGeoItemScale(class_630 geoGrip, class_630 geoItem) {
        class_630 source = geoGrip != null ? geoGrip : geoItem;
        if (source == null) {
            return new Vector3f(1.0F, 1.0F, 1.0F);
        }
        Matrix4f local = getLocalMatrix(source);
        if (local == null) {
            return new Vector3f(1.0F, 1.0F, 1.0F);
        }
        return getScaleFromMatrix(local);
    }

    private static void applyGeoItemScale(class_4587 poseStack, class_630 geoGrip, class_630 geoItem) {
        Vector3f scale = getGeoItemScale(geoGrip, geoItem);
        poseStack.method_22905(scale.x, scale.y, scale.z);
    }

    /**
     * Each basis column's length is that axis's scale, so a rotation does not change it: scaling X
     * by 2 and then rotating still reports 2 for X.
     */
    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    /**
     * Progress is (method_32312 + partialTicks) / method_32315, passed through method_15363 with
     * bounds 0 and 1. For example, 70 of 140 ticks with partialTicks 0 gives 0.5. Returns 0 when
     * either count is 0 or less.
     */
    private static float getFreezeProgress(class_742 player, float partialTicks) {
        if (player == null) {
            return 0.0F;
        }
        int ticksFrozen = player.method_32312();
        if (ticksFrozen <= 0) {
            return 0.0F;
        }
        int required = player.method_32315();
        if (required <= 0) {
            return 0.0F;
        }
        float progress = (ticksFrozen + partialTicks) / required;
        return class_3532.method_15363(progress, 0.0F, 1.0F);
    }

    private static float smoothStep(float edge0, float edge1, float x) {
        float t = class_3532.method_15363((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Waits for 24 ticks before showing, then measures progress from that point. With method_32315
     * at 140 and 94 ticks, (94 - 24) / 140 = 0.5, which picks stage 2; stages change at 0.33 and
     * 0.66. With method_32315 at 0 or less, the undelayed progress of 0 is kept and the method
     * returns.
     */
    private static void renderFreezeOverlay(class_630 armPart,
                                            boolean isLeft,
                                            boolean slim,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight,
                                            class_742 player,
                                            float partialTicks) {
        if (!PunchyConfig.enableFreezeArmOverlay()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
            float delayTicks = 24.0F;
            if (player.method_32312() + partialTicks < delayTicks) {
                return;
            }
            int required = player.method_32315();
            if (required > 0) {
                float delayed = (player.method_32312() + partialTicks - delayTicks) / required;
                progress = class_3532.method_15363(delayed, 0.0F, 1.0F);
            }
        }
        if (progress <= 0.0F) {
            return;
        }
        float a1;
        float a2;
        float a3;
        if (progress < 0.33F) {
            a1 = 1.0F;
            a2 = 0.0F;
            a3 = 0.0F;
        } else if (progress < 0.66F) {
            a1 = 0.0F;
            a2 = 1.0F;
            a3 = 0.0F;
        } else {
            a1 = 0.0F;
            a2 = 0.0F;
            a3 = 1.0F;
        }
        class_2960 tex = (a3 > 0.0F) ? FREEZE_ARM_STAGE_3
                : (a2 > 0.0F ? FREEZE_ARM_STAGE_2 : FREEZE_ARM_STAGE_1);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    /**
     * The mud stage comes per arm from MudStateMachine; stages 1, 2, and anything higher map to
     * the three textures. It uses the same voxel path and thickness as the freeze overlay.
     */
    private static void renderMudOverlay(class_630 armPart,
                                         boolean isLeft,
                                         boolean slim,
                                         class_4587 poseStack,
                                         class_4597 buffer,
                                         int combinedLight) {
        if (!PunchyConfig.enableMud()) {
            return;
        }
        int stage = MudStateMachine.getStageForArm(isLeft ? class_1306.field_6182 : class_1306.field_6183);
        if (stage <= 0) {
            return;
        }
        class_2960 tex = stage == 1 ? MUD_ARM_STAGE_1 : (stage == 2 ? MUD_ARM_STAGE_2 : MUD_ARM_STAGE_3);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    /**
     * Sweat uses one stage for both arms, with any stage above 3 taking the fourth texture, and
     * fades with SweatStateMachine.getFadeAlpha. Its voxels are thin (0.09), shrunk to 0.65 by
     * 0.15 of a pixel, and drawn translucent.
     */
    private static void renderSweatOverlay(class_630 armPart,
                                            boolean isLeft,
                                            boolean slim,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight) {
        if (!PunchyConfig.enableSweat()) {
            return;
        }
        int stage = SweatStateMachine.getStage();
        if (stage <= 0) {
            return;
        }
        class_2960 tex = switch (stage) {
            case 1 -> SWEAT_ARM_STAGE_1;
            case 2 -> SWEAT_ARM_STAGE_2;
            case 3 -> SWEAT_ARM_STAGE_3;
            default -> SWEAT_ARM_STAGE_4;
        };
        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0.0F) {
            return;
        }
        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
            0.09F, 0.65F, 0.15F, true, alpha);
    }

    /**
     * Draws the arm part again with the overlay texture, tinted white, with the fade in the top
     * byte as alpha. A fade of 0.5 gives (int) 127.5 = 127 and the color 0x7FFFFFFF. Fades of
     * 0.001 or less draw nothing.
     */
    private static void renderLavaHandOverlay(class_630 armPart,
                                              class_4587 poseStack,
                                              class_4597 buffer,
                                              int combinedLight,
                                              class_742 player,
                                              class_1306 arm,
                                              float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        if (!PunchyConfig.enableBurn()) {
            return;
        }
        class_1799 stack = getStackForArm(player, arm);
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001F) {
            return;
        }
        int alpha = class_3532.method_15340((int) (burnAmount * 255.0F), 0, 255);
        int color = (alpha << 24) | 0x00FFFFFF;
        class_2960 burnTex = resolveBurnOverlayTexture(player);
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(burnTex));
        armPart.method_22699(poseStack, consumer, combinedLight, class_4608.field_21444, color);
    }

    /**
     * Skins 32 pixels high or less use the legacy overlay. The height is looked up per skin id
     * through SKIN_HEIGHT_CACHE, and an unknown height falls back to the normal overlay.
     */
    private static class_2960 resolveBurnOverlayTexture(class_742 player) {
        if (player == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        class_2960 skinId = getPlayerTexture(player);
        if (skinId == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }
        return (cachedHeight != null && cachedHeight <= 32)
                ? BURN_ARM_HAND_OVERLAY_LEGACY
                : BURN_ARM_HAND_OVERLAY;
    }

    /**
     * Returns the decoded image's height, or null when the resource is missing or reading fails.
     * Both the stream and the image are closed by try-with-resources.
     */
    private static Integer readTextureHeight(class_2960 texture) {
        class_3300 manager = class_310.method_1551().method_1478();
        Optional<class_3298> res = manager.method_14486(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().method_14482();
             class_1011 image = class_1011.method_4309(stream)) {
            return image.method_4323();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opaque voxels for freeze and mud: 0.45 pixel thick, full pixel size, solid render type,
     * alpha 1.
     */
    private static void submitFreezeLayer3d(class_630 armPart,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight,
                                            class_2960 texture,
                                            boolean isLeft,
                                            boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                0.45F, 1.0F, 1.0F, false, 1.0F);
    }

    /**
     * Uses row 6 of the arm as the start of the band.
     */
    private static void submitFreezeLayer3dWithMask(class_630 armPart,
                                                    class_4587 poseStack,
                                                    class_4597 buffer,
                                                    int combinedLight,
                                                    class_2960 texture,
                                                    FreezeVoxelMask mask,
                                                    boolean isLeft,
                                                    boolean slim,
                                                    float thickness,
                                                    float pixelScaleX,
                                                    float pixelScaleY,
                                                    boolean translucent,
                                                    float alpha) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
            thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0F);
    }

    /**
     * The arm box is in pixel units after the 1/16 scale. x runs from xMin to xMin + width: -3..1
     * for a classic right arm, -2..1 for a slim right arm, and -1..3 or -1..2 for the left arm. z
     * runs from -2 to 2. The mask's 16 columns wrap around the box in runs of 4: run 0 on the +X
     * side, 1 on -Z, 2 on -X and 3 on +Z, with each voxel standing out by thickness. Row p.y sits
     * at y = yBandMin + p.y. A null or empty mask draws nothing.
     */
    private static void submitFreezeLayer3dWithMask(class_630 armPart,
                                                    class_4587 poseStack,
                                                    class_4597 buffer,
                                                    int combinedLight,
                                                    class_2960 texture,
                                                    FreezeVoxelMask mask,
                                                    boolean isLeft,
                                                    boolean slim,
                                                    float thickness,
                                                    float pixelScaleX,
                                                    float pixelScaleY,
                                                    boolean translucent,
                                                    float alpha,
                                                    float yBandMin) {
        if (mask == null || mask.pixels.isEmpty()) {
            return;
        }
        float width = slim ? 3.0F : 4.0F;
        float xMin = isLeft ? -1.0F : (slim ? -2.0F : -3.0F);
        float xMax = xMin + width;
        float zMin = -2.0F;
        float zMax = 2.0F;
        float yMin = yBandMin;
        float pxW = 1.0F;
        float pxH = 1.0F;

        // The arm part's transform is applied through method_22703 on a nested pose stack entry,
        // so the voxels follow the posed arm. That entry is closed at the end.
        poseStack.method_22903();
        armPart.method_22703(poseStack);
        poseStack.method_22905(0.0625F, 0.0625F, 0.0625F);

        class_4588 consumer = buffer.getBuffer(translucent
            ? class_1921.method_23580(texture)
            : class_1921.method_23578(texture));
        class_4587.class_4665 pose = poseStack.method_23760();
        for (FreezeVoxelMask.Pixel p : mask.pixels) {
            // Each run of 4 mask columns wraps onto one side face of the arm.
            int seg = p.x / 4;
            int segX = p.x % 4;

            // On slim arms, rows 0, 1 and 3 are skipped for the -Z and +Z runs.
            if (slim && (seg == 1 || seg == 3) && (p.y == 0 || p.y == 3 || p.y == 1)) {
                continue;
            }

            float x0;
            float x1;
            float z0;
            float z1;
            float y0 = yMin + p.y * pxH;
            float y1 = y0 + pxH;

            // The first and last columns of each run are stretched by the thickness so
            // neighbouring runs meet at the corners. For example, in run 0, column 0 starts its z
            // at -2 - 0.45 = -2.45.
            float overlap = thickness;
            if (seg == 0) {
                z0 = zMin + segX * pxW;
                z1 = z0 + pxW;
                x0 = xMax;
                x1 = xMax + thickness;
                if (segX == 0) z0 -= overlap;
                if (segX == 3) z1 += overlap;
            } else if (seg == 1) {
                x0 = xMin + segX * pxW;
                x1 = x0 + pxW;
                z0 = zMin - thickness;
                z1 = zMin;
                if (segX == 0) x0 -= overlap;
                if (segX == 3) x1 += overlap;
            } else if (seg == 2) {
                z0 = zMin + segX * pxW;
                z1 = z0 + pxW;
                x0 = xMin - thickness;
                x1 = xMin;
                if (segX == 0) z0 -= overlap;
                if (segX == 3) z1 += overlap;
            } else {
                x0 = xMin + segX * pxW;
                x1 = x0 + pxW;
                z0 = zMax;
                z1 = zMax + thickness;
                if (segX == 0) x0 -= overlap;
                if (segX == 3) x1 += overlap;
            }

            // For the sweat settings, a scale of 0.65 insets each end by (1 - 0.65) * 0.5 = 0.175
            // across the face, and 0.15 insets by 0.425 vertically. That leaves a voxel 0.65 by
            // 0.15 of a pixel.
            if (pixelScaleX < 1.0F || pixelScaleY < 1.0F) {
                float insetX = (1.0F - pixelScaleX) * 0.5F * pxW;
                float insetY = (1.0F - pixelScaleY) * 0.5F * pxH;
                if (seg == 0 || seg == 2) {
                    z0 += insetX;
                    z1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                } else {
                    x0 += insetX;
                    x1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                }
            }

            renderVoxel(pose, consumer, x0, x1, y0, y1, z0, z1, p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
        }

        poseStack.method_22909();
    }

    private static void renderVoxel(class_4587.class_4665 pose, class_4588 consumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight) {
        addVertex(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0, 1, 0);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0, 1, 0);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 1, 0);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 1, 0);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0, -1, 0);
        addVertex(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0, -1, 0);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, -1, 0);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, -1, 0);

        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, 0, -1);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, 0, -1);
        addVertex(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0, 0, -1);
        addVertex(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0, 0, -1);

        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 0, 1);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 0, 1);
        addVertex(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0, 0, 1);
        addVertex(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0, 0, 1);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1, 0, 0);
        addVertex(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1, 0, 0);
        addVertex(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1, 0, 0);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1, 0, 0);

        addVertex(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1, 0, 0);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1, 0, 0);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1, 0, 0);
        addVertex(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1, 0, 0);
    }

    /**
     * Six quads of four vertices, one per box face with its outward normal. Every face maps the
     * same texel UV rectangle, so each voxel shows that single texel.
     */
    private static void renderVoxel(class_4587.class_4665 pose, class_4588 consumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight, float alpha) {
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0, 1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0, 1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 1, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 1, 0, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0, -1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0, -1, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, -1, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, -1, 0, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0, 0, -1, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0, 0, -1, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0, 0, -1, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0, 0, -1, alpha);

        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0, 0, 1, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0, 0, 1, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0, 0, 1, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0, 0, 1, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1, 0, 0, alpha);

        addVertexAlpha(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1, 0, 0, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1, 0, 0, alpha);
    }

    private static void addVertex(class_4587.class_4665 pose, class_4588 consumer,
                                  float x, float y, float z,
                                  float u, float v, int packedLight,
                                  float nx, float ny, float nz) {
        consumer.method_22918(pose.method_23761(), x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(packedLight)
                .method_60831(pose, nx, ny, nz);
    }

    /**
     * Alpha in 0..1 is turned into 0..255 by an (int) cast, so 0.95 gives 242. Overlay is fixed to
     * class_4608.field_21444.
     */
    private static void addVertexAlpha(class_4587.class_4665 pose, class_4588 consumer,
                                       float x, float y, float z,
                                       float u, float v, int packedLight,
                                       float nx, float ny, float nz,
                                       float alpha) {
        int a = class_3532.method_15340((int) (alpha * 255.0f), 0, 255);
        consumer.method_22918(pose.method_23761(), x, y, z)
                .method_1336(255, 255, 255, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(packedLight)
                .method_60831(pose, nx, ny, nz);
    }

    /**
     * Freeze and mud masks read a 16 by 4 region at (40, 28) for the right arm and at (32, 60) for
     * the left arm.
     */
    private static FreezeVoxelMask getFreezeMask(class_2960 texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "freeze", 40, 28, 32, 60, 16, 4);
    }

    /**
     * Sweat masks read a 16 by 16 region at (40, 28) for both arms.
     */
    private static FreezeVoxelMask getSweatMask(class_2960 texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "sweat", 40, 28, 40, 28, 16, 16);
    }

    /**
     * Each region pixel with alpha above 0 becomes a Pixel, holding its region-relative x and y
     * and the UVs of that texel in the whole image. For a 64 by 64 image and the right freeze
     * region, pixel (0, 0) spans u from 40/64 = 0.625 to 41/64 ≈ 0.641, and v from 28/64 = 0.4375
     * to 29/64 ≈ 0.453. Masks are cached per prefix, texture and side.
     */
    private static FreezeVoxelMask getOverlayMask(class_2960 texture, boolean isLeft, String prefix, int rightU0, int rightV0, int leftU0, int leftV0, int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        class_3300 manager = class_310.method_1551().method_1478();
        Optional<class_3298> res = manager.method_14486(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().method_14482()) {
            class_1011 image = class_1011.method_4309(stream);
            int w = image.method_4307();
            int h = image.method_4323();

            List<FreezeVoxelMask.Pixel> pixels = new ArrayList<>();
            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.method_4315(u0 + x, v0 + y);
                    int a = (argb >> 24) & 0xFF;
                    if (a <= 0) continue;
                    float uA = (float) (u0 + x) / (float) w;
                    float vA = (float) (v0 + y) / (float) h;
                    float uB = (float) (u0 + x + 1) / (float) w;
                    float vB = (float) (v0 + y + 1) / (float) h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }
            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Eight specific class_1802 items count as hot. Any other item, and an empty stack, does not.
     */
    private static boolean isHotItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_31574(class_1802.field_8187)) return true;
        if (stack.method_31574(class_1802.field_8354)) return true;
        if (stack.method_31574(class_1802.field_8135)) return true;
        if (stack.method_31574(class_1802.field_8894)) return true;
        if (stack.method_31574(class_1802.field_8183)) return true;
        if (stack.method_31574(class_1802.field_8814)) return true;
        if (stack.method_31574(class_1802.field_17346)) return true;
        if (stack.method_31574(class_1802.field_23842)) return true;
        return false;
    }

    /**
     * Moves the fade toward 1 while the arm's stack is hot and toward 0 otherwise, by elapsed
     * world time over 30 ticks when rising or 60 when falling. One tick after starting from 0 with
     * a hot item, the value is 0 + 1 * (1/30) ≈ 0.033. A hand_in on this arm with a hot item
     * restarts the fade at 0, and a hand_out with a cold stack holds the value. Both of these
     * reset the time base, so no jump follows.
     */
    private static float updateBurnFade(class_742 player, class_1306 arm, class_1799 stack, float partialTicks) {
        if (player == null || arm == null || player.method_37908() == null) {
            return 0.0f;
        }
        boolean target = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;

        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, key -> new BurnFadeState());
        float time = (float) player.method_37908().method_8510() + partialTicks;
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return 0.0f;
        }
        // Reset fade when a hot item is equipped
        if (equipMatchesArm && target && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return 0.0f;
        }
        // Hold the current fade while the hand_out animation is playing
        if (equipMatchesArm && !target && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }
        float dt = time - state.lastTime;
        state.lastTime = time;

        float desired = target ? 1.0f : 0.0f;
        float fadeTicks = target ? 30.0f : 60.0f;
        float step = fadeTicks <= 0.0f ? 1.0f : class_3532.method_15363(dt / fadeTicks, 0.0f, 1.0f);
        state.value = class_3532.method_15363(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    /**
     * Shake amplitude grows with freeze progress, up to 0.000765 in translation and 0.1275° in
     * rotation at progress 1. Each axis passes player.field_6012 plus partial ticks through
     * method_15374 at its own rate and phase.
     */
    private static void applyFreezeShake(class_4587 poseStack, class_742 player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) return;
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) return;
        float time = player.field_6012 + partialTicks;
        float translateAmp = 0.000765f * progress;
        float rotAmp = 0.1275f * progress;
        float offsetX = class_3532.method_15374(time * 3.2f) * translateAmp;
        float offsetY = class_3532.method_15374(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = class_3532.method_15374(time * 2.4f + 2.1f) * translateAmp;
        poseStack.method_46416(offsetX, offsetY, offsetZ);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_15374(time * 5.1f) * rotAmp));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_15374(time * 4.3f + 0.5f) * rotAmp));
    }

    /**
     * Draws the outer armor arm only when chestStack holds a class_1738 whose method_7685 is
     * class_1304.field_6174. The arm is cloned from the armor layer's model on each call and given
     * the player arm's pose, so the layer's own model is left unchanged. Dyeable layers use the
     * dye color and other layers use -1. The foil pass is drawn once, right after the first layer.
     * An armor trim, when present, is drawn last from the trim atlas.
     */
    private static void renderArmArmor(class_591 playerModel, class_742 player, class_1306 arm,
                                       class_4587 poseStack, class_4597 buffer, int combinedLight,
                                       boolean slim, float partialTicks) {
        if (!PunchyConfig.renderArmorArmsFP() || playerModel == null || player == null || arm == null) return;
        if (!ensureArmorLayer(player)) return;
        class_1799 chestStack = player.method_6118(class_1304.field_6174);
        if (!(chestStack.method_7909() instanceof class_1738 armorItem)) return;
        if (armorItem.method_7685() != class_1304.field_6174) return;

        HumanoidArmorLayerAccessor accessor = (HumanoidArmorLayerAccessor) armorLayer;
        class_572<?> armorModel = accessor.punchy$getOuterModel();
        if (armorModel == null) return;

        class_630 sourceArm = arm == class_1306.field_6182 ? armorModel.field_27433 : armorModel.field_3401;
        class_630 armorArm = cloneModelPart(sourceArm);
        class_630 playerArm = arm == class_1306.field_6182 ? playerModel.field_27433 : playerModel.field_3401;
        if (armorArm == null || playerArm == null) return;

        copyMatrixToSleeve(playerArm, armorArm);
        armorArm.field_3665 = true;

        class_1741 material = armorItem.method_7686().comp_349();
        boolean foil = chestStack.method_7958();
        int dyeColor = class_9282.method_57470(chestStack, -6265536);
        boolean leftArm = arm == class_1306.field_6182;
        poseStack.method_22903();
        // Applies the same slim half-pixel shift, mesh offsets and freeze shake as renderArm, so
        // the armor lines up with the arm.
        if (slim) {
            poseStack.method_46416((leftArm ? 1.0f : -1.0f) * (0.5f / 16.0f), 0.0f, 0.0f);
        }
        applyArmMeshOffsets(poseStack, leftArm);
        applyFreezeShake(poseStack, player, partialTicks);
        for (class_1741.class_9196 layer : material.comp_2302()) {
            int color = layer.method_56692() ? dyeColor : -1;
            class_2960 texture = layer.method_56693(false);
            armorArm.method_22699(poseStack, buffer.getBuffer(class_1921.method_25448(texture)), combinedLight, class_4608.field_21444, color);
            if (foil) {
                armorArm.method_22699(poseStack, buffer.getBuffer(class_1921.method_27949()), combinedLight, class_4608.field_21444, color);
                foil = false;
            }
        }

        class_8053 trim = chestStack.method_57824(class_9334.field_49607);
        if (trim != null) {
            class_1058 sprite = accessor.punchy$getArmorTrimAtlas().method_4608(trim.method_48436(armorItem.method_7686()));
            armorArm.method_22699(poseStack, sprite.method_24108(buffer.getBuffer(class_4722.method_48480(((class_8056) trim.method_48424().comp_349()).comp_1905()))), combinedLight, class_4608.field_21444, -1);
        }
        poseStack.method_22909();
    }

    /**
     * Reuses the cached layer while the renderer is unchanged. Otherwise it scans the
     * LivingEntityRendererAccessor layers and keeps the first class_970 found. Returns false when
     * none is found, and the next call scans again.
     */
    private static boolean ensureArmorLayer(class_742 player) {
        class_897<? super class_742> renderer = class_310.method_1551().method_1561().method_3953(player);
        if (renderer == armorLayerRenderer && armorLayer != null) {
            return true;
        }
        armorLayerRenderer = renderer;
        armorLayer = null;
        if (renderer instanceof LivingEntityRendererAccessor accessor) {
            for (Object layer : accessor.punchy$getLayers()) {
                if (layer instanceof class_970<?, ?, ?> foundLayer) {
                    armorLayer = foundLayer;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the part tree: children are cloned recursively under the same names, and the pose,
     * scale and flag fields are copied onto the new part.
     */
    private static class_630 cloneModelPart(class_630 source) {
        if (source == null) return null;
        ModelPartAccessor accessor = (ModelPartAccessor) source;
        Map<String, class_630> children = new HashMap<>();
        for (Map.Entry<String, class_630> entry : accessor.punchy$getChildren().entrySet()) {
            class_630 child = cloneModelPart(entry.getValue());
            if (child != null) {
                children.put(entry.getKey(), child);
            }
        }
        class_630 clone = new class_630(accessor.punchy$getCubes(), children);
        clone.field_3657 = source.field_3657;
        clone.field_3656 = source.field_3656;
        clone.field_3655 = source.field_3655;
        clone.field_3654 = source.field_3654;
        clone.field_3675 = source.field_3675;
        clone.field_3674 = source.field_3674;
        clone.field_37938 = source.field_37938;
        clone.field_37939 = source.field_37939;
        clone.field_37940 = source.field_37940;
        clone.field_3665 = source.field_3665;
        clone.field_38456 = source.field_38456;
        return clone;
    }

    public static void setFirstPersonHidden(boolean hidden) {
        FIRSTPERSON_HIDE = hidden;
    }

    /**
     * Hides hands only when a hide is requested and a camera interface is showing. A request comes
     * from a held item's ToolTuning flag or from a hide_above_interface effect on the active pose,
     * secondary or swim clip. An interface counts as showing when the current screen's simple
     * class name is in EXPOSURE_INTERFACE_SCREEN_NAMES or the reflective viewfinder call returns
     * an object.
     */
    public static boolean shouldHideAboveInterface(class_310 mc) {
        if (mc == null) return false;
        boolean hideRequestedByItem = isExposureHideConfigured(mc.field_1724);
        boolean hideRequestedByTimeline = isInterfaceHideEffectActive(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying(),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime()) || isInterfaceHideEffectActive(
                PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(),
                PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryTime()) || isInterfaceHideEffectActive(
                PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                PunchyAnimationManager.SWIM_HANDLER.isPlaying(),
                PunchyAnimationManager.SWIM_HANDLER.getCurrentTime());

        if (!hideRequestedByItem && !hideRequestedByTimeline) {
            return false;
        }

        if (mc.field_1755 != null) {
            String screenClass = mc.field_1755.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) {
                return true;
            }
        }

        return isExposureInterfaceActive(mc);
    }

    private static boolean isExposureHideConfigured(class_742 player) {
        if (player == null) return false;
        return ToolTuning.shouldHideAboveInterface(player.method_6047())
                || ToolTuning.shouldHideAboveInterface(player.method_6079());
    }

    /**
     * Same interface check without the hide request: a listed screen class name, or a non-null
     * result from the reflective viewfinder call.
     */
    public static boolean isExposureInterfaceActive(class_310 mc) {
        if (mc == null) return false;
        if (mc.field_1755 != null) {
            String screenClass = mc.field_1755.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) {
                return true;
            }
        }
        return isExposureViewfinderVisible();
    }

    /**
     * The effect must exist on the clip and be active at the given time. A null clip or an
     * inactive handler gives false.
     */
    private static boolean isInterfaceHideEffectActive(AnimationClip clip, boolean active, float time) {
        return clip != null && active && clip.hasEffectAny("hide_above_interface")
                && clip.isEffectActive("hide_above_interface", time);
    }

    /**
     * Draws one arm and its sleeve, then the burn, freeze, mud and sweat overlays and, while
     * burning, the flame ring. All of this happens inside one pose stack entry that carries the
     * slim shift, the mesh offsets and the freeze shake. The sleeve copies the arm's matrix first
     * and is drawn only when its field_3665 flag is set.
     */
    private static void renderArm(class_591 playerModel, class_742 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int combinedLight, class_2960 texture, boolean slim, float partialTicks) {
        class_630 armPart  = arm == class_1306.field_6182 ? playerModel.field_27433 : playerModel.field_3401;
        class_630 sleevePart = arm == class_1306.field_6182 ? playerModel.field_3484  : playerModel.field_3486;
        boolean isLeft = arm == class_1306.field_6182;

        // Sync geo bone matrix -> vanilla sleeve
        copyMatrixToSleeve(armPart, sleevePart);

        poseStack.method_22903();

        if (slim) {
            // Classic is 4px wide, slim is 3px wide. 0.5 pixel offset.
            float xOff = (isLeft ? 1.0f : -1.0f) * 0.5f / 16.0f;
            poseStack.method_46416(xOff, 0, 0);
        }

        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);

        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
        armPart.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        if (sleevePart.field_3665) {
            sleevePart.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        }

        // Overlays: pass the current generic player state
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player, isLeft ? class_1306.field_6182 : class_1306.field_6183, partialTicks);
        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);

        // Flame effect on the arm while the player is burning
        if (player.method_5809()) {
            // The flame is drawn in the arm part's own space, using a nested pose stack entry, and
            // is skipped when enhanced fire arm effects are disabled.
            poseStack.method_22903();
            armPart.method_22703(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
            renderFlameOnArm(poseStack, buffer);
            }
            poseStack.method_22909();
        }

        poseStack.method_22909();
    }

    private static void clearExplicitTransform(class_630 part) {
        if (part != null && part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * @param geoItem   Bone with the block/item in it — used for the grip position and item scale
     * @param geoGrip   Bone with the grip location; null skips the grip transforms
     * @param partialTicks Frame interpolation for animations and physics
     */
    private static void renderItemInHand(class_759 handRenderer, class_591 playerModel, class_746 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int combinedLight, Matrix4f rootWorld, class_630 geoArm, class_630 geoItem, class_630 geoGrip, float partialTicks) {
        // The main arm shows the main-hand stack. The other arm shows the offhand stack while the
        // offhand is being used, and otherwise HandEquipStateMachine's visual offhand stack.
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack;
        if (arm == class_1306.field_6183) {
            if (mainRight) baseStack = player.method_6047();
            else if (player.method_6115() && player.method_6058() == class_1268.field_5810) baseStack = player.method_6079();
            else baseStack = HandEquipStateMachine.getVisualOffhandStack(player);
        } else {
            if (!mainRight) baseStack = player.method_6047();
            else if (player.method_6115() && player.method_6058() == class_1268.field_5810) baseStack = player.method_6079();
            else baseStack = HandEquipStateMachine.getVisualOffhandStack(player);
        }
        // Animation overrides may replace the stack through resolveRenderStack; the rest of the
        // method draws that result.
        class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean     isLeft        = arm == class_1306.field_6182;
        class_1268  interactionHand = resolveHand(player, arm);

        boolean isSlimeBlock = stack.method_31574(class_1802.field_8828);
        boolean isSlimeBall  = stack.method_31574(class_1802.field_8777);

        // When a special model is turned off in PunchyConfig, those stacks fall back to the block
        // tuning profile.
        boolean forceBlockTuning = shouldForceBlockTuning(stack);
        VanillaFirstPersonItemLayer.ToolKind kind =
                forceBlockTuning ? VanillaFirstPersonItemLayer.ToolKind.BLOCK :
                ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile tuning = forceBlockTuning
                ? ToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
                : ToolTuning.resolveProfile(stack, kind, isLeft);
        // The stack chosen before the override decides the burning-empty-main-hand case, which
        // then drops the item tuning's rotations.
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            tuning = zeroItemRotations(tuning);
        }
        final ToolTuning.Profile effectiveTuning = tuning;

        poseStack.method_22903();

        // ── Apply the animated local transform for this hand ──────────────
        playerModel.method_2803(arm, poseStack);

        // The freeze shake and shield impact are applied in hand space, before the fixed
        // reorientation below.
        applyFreezeShake(poseStack, player, partialTicks);

        if (!PunchyConfig.disableNativeItemPhysics()) {
            ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
        }

        // These two fixed rotations set the frame that every later offset, pivot and rotation in
        // this method is expressed in, so moving them changes where every item lands.
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180));
        boolean hasSlimeBonePhysics = BedrockItemSystem.get().hasSlimeBonePhysics(stack);

        // ── 4. Slime in-hand physics ──────────────────────────────────────────
        // Items without slime physics reset the slime state of this hand.
        if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
            SlimeInHandPhysics.get().resetHand(interactionHand);
        }

        // ── 5. Base item position in hand ─────────────────────────────────────
        float side = isLeft ? -1f : 1f;
        // Base grip point: (0.0625, 0.125, -0.625) for the right hand, with x negated for the
        // left.
        poseStack.method_46416(side / 16f, 0.125f, -0.625f);

        if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
        }
        boolean stackEmpty = stack.method_7960();

        // ── Grip translation ──────────────────────────────────────────────────
        Vector3f gripPos = geoGrip != null
                ? getGripPos(geoGrip, geoItem, isLeft)
                : null;

        // Apply animated grip translation if available
        if (geoGrip != null && gripPos != null) {
            // The animated grip movement is scaled by 1/16 before being added to the rest grip
            // position.
            Vector3f animPos = getAnimatedGripTranslation(geoGrip).mul(0.0625f);
            // Combine rest pose with animation offset
            gripPos = new Vector3f(gripPos).add(animPos);
        }

        applyGripTranslation(poseStack, gripPos);

        // ── 6. Pivot coordinates from the tuning profile ──
        Vector3f tuningPivot = new Vector3f();
        // pivotFull is the tuning pivot plus the hand base (±0.04, -0.14, 0.11), so pivotFull
        // minus tuningPivot equals that base: (-0.04, -0.14, 0.11) for the right hand. The hamster
        // grip rotation and markerPivot both use this difference.
        Vector3f pivotFull = new Vector3f();
        if (effectiveTuning != null) {
            tuningPivot.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
            pivotFull = getTuningPivot(effectiveTuning, isLeft);
        }
        Vector3f hamsterPivot = new Vector3f(pivotFull).sub(tuningPivot);

        // ── 6b. Hamster (pet item model) — dedicated path ───────────────────
        poseStack.method_22903();
        // The hamster attempt runs on its own nested entry that carries the grip rotation, so a
        // failed attempt leaves the method's entry as it was.
        applyGripLocalTransform(poseStack, geoGrip, hamsterPivot);
        // On success, the nested entry and the method's own entry are both closed before
        // returning.
        if (AdorableHamsterPetsCompat.tryRenderHamsterInGrip(player, arm, poseStack, buffer, combinedLight, partialTicks)) {
            poseStack.method_22909(); // matches the push above
            poseStack.method_22909();
            return;
        }
        poseStack.method_22909(); // matches the push above

        // Nothing to render for an empty hand.
        if (stackEmpty) {
            // Empty stacks end here, after the hamster check, so a hand with no stack can still
            // show what AdorableHamsterPetsCompat draws.
            poseStack.method_22909();
            return;
        }

        // ── 7. Grip local transform and geo item scale ───────────────
        applyGripLocalTransform(poseStack, geoGrip, pivotFull);
        // The geo scale from the grip or item bone is applied first, and then the profile's own
        // scale.
        Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
        poseStack.method_22905(geoScale.x, geoScale.y, geoScale.z);

        // ── 8. Scale ─────────────────────────────────────────────────────────
        if (effectiveTuning != null && effectiveTuning.scale != 1.0f) {
            poseStack.method_22905(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
        }

        // ── 9. Move to the tuning pivot ──
        if (tuningPivot.x != 0 || tuningPivot.y != 0 || tuningPivot.z != 0) {
            // From here the item is placed relative to the tuning pivot; markerPivot adds the hand
            // base on top of it.
            poseStack.method_46416(tuningPivot.x, tuningPivot.y, tuningPivot.z);
        }

        // ── 10. Pendulum Tuning ─────────────────────────────────────────────
        // Offset from the tuning pivot to the full pivot; also used for the held pivot and debug marker
        Vector3f markerPivot = new Vector3f(pivotFull).sub(tuningPivot);

        // With both a grip bone and a profile, the held pivot at the full pivot is reported to
        // InHandBlockEntityRenderer on a throwaway entry. In debug mode, DEBUG_PIVOT_STACK is also
        // drawn there at a tenth of the geo scale.
        if (geoGrip != null && effectiveTuning != null) {
            poseStack.method_22903();
            poseStack.method_46416(markerPivot.x, markerPivot.y, markerPivot.z);
            InHandBlockEntityRenderer.updateHeldPivot(player, arm, poseStack);

            if (PunchyDebug.DEBUG_POSITION_ENABLED) {
                poseStack.method_22905(geoScale.x * 0.1f, geoScale.y * 0.1f, geoScale.z * 0.1f);
                handRenderer.method_3233(player, DEBUG_PIVOT_STACK, class_811.field_4319, false, poseStack, buffer, combinedLight);
            }
            poseStack.method_22909();
        }

        // Chest stacks and two class_1802 items use the legacy rotation order, which starts with
        // rotZ.
        boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack)
                || stack.method_31574(class_1802.field_8249)
                || stack.method_31574(class_1802.field_8105);
        // Hand-space physics runs before the tuning rotation, so the tuning rotation does not turn
        // it; other physics modes run after the rotation. A handSpace setting of exactly FALSE
        // selects the second path, while null settings keep hand space.
        boolean pendulumHandSpace = effectiveTuning != null
                && effectiveTuning.physicsMode != null
                && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
                && (effectiveTuning.physicsSettings == null
                    || !Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
        boolean disablePendulumByAnimation =
                PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm);
        // Snapshot taken before physics and tuning, used later to rebuild the pose without
        // physics.
        Matrix4f baseBeforeItem = new Matrix4f(poseStack.method_23760().method_23761());
        Matrix4f finalPose = null;

        if (pendulumHandSpace) {
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot,
                        effectiveTuning.physicsSettings, arm, partialTicks);
            }
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
        } else {
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot,
                        effectiveTuning.physicsSettings, arm, partialTicks);
            }
        }

        // The translation comes after the rotation, so the offsets move along the rotated axes.
        applyItemTranslation(poseStack, effectiveTuning, isLeft);

        // ── 14. SlimeBall jelly deformation ──────────────────────────────
        if (isSlimeBall) {
            // Slime deformations are applied last and captured into finalPose. With native physics
            // off, finalPose is captured just below without them.
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.method_23760().method_23761());
            }
        } else if (isSlimeBlock) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.method_23760().method_23761());
            }
        }

        if (finalPose == null) {
            finalPose = new Matrix4f(poseStack.method_23760().method_23761());
        }

        // ── 15. Render item ─────────────────────────────────────────────
        class_811 context;
        // One class_1802 item uses the class_811.field_4322 and field_4321 contexts. All other
        // items use field_4320 for the right arm and field_4323 for the left.
        if (stack.method_31574(class_1802.field_42696)) {
            context = arm == class_1306.field_6183 ? class_811.field_4322 : class_811.field_4321;
        } else {
            context = arm == class_1306.field_6183 ? class_811.field_4320 : class_811.field_4323;
        }


        // Render boat-family items using their own full model layouts instead of the generic item path.
        if (!PunchyConfig.disableBoatMinecartRaftModels()) {
            // The boat, minecart, chest and block-entity renderers each get a turn in that order,
            // and the first one that draws ends the method.
            if (BoatInHandRenderer.isBoatStack(stack)
                    && BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
            if (MinecartInHandRenderer.isMinecartStack(stack) &&
                    MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
        }

        // Then try specific chest model renders for fancy chests
        if (!PunchyConfig.disableChestModels()
                && ChestInHandRenderer.isChestStack(stack)
                && ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
            poseStack.method_22909();
            return;
        }

        // ── 15b. Block entity items rendered in hand ─────────────────────
        if (InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight, partialTicks)) {
            poseStack.method_22909();
            return;
        }

        // ── 16. Render item with modifiers ─────────────────────────────────────
        // Rebuild the pose without physics by replaying the item transforms on the base pose.
        Matrix4f noPhysicsPose = new Matrix4f(baseBeforeItem);
        // Replays the tuning rotation and translation from the snapshot on a scratch stack.
        // physicsRemoval is then finalPose inverse times that pose, the matrix that takes the
        // drawn pose back to one without physics. BedrockItemSystem receives it for this arm only
        // while tryRenderItem runs.
        class_4587 tmp = new class_4587();
        tmp.method_23760().method_23761().set(noPhysicsPose);
        
        applyItemPreTransform(tmp, markerPivot, effectiveTuning, legacyRotationOrder);
        applyItemTranslation(tmp, effectiveTuning, isLeft);
        noPhysicsPose = new Matrix4f(tmp.method_23760().method_23761());
        
        // Delta that removes the physics from the final pose
        Matrix4f physicsRemoval = new Matrix4f(finalPose).invert().mul(noPhysicsPose);
        
        // ── Use state of the held item ────────────
        boolean usingItem = player.method_6115() && player.method_6058() == interactionHand
                && !UseItemStateMachine.shouldMaskVanillaHornUse(player, interactionHand);
        // Pack-defined bone models first; otherwise fall through to the vanilla renderer.
        boolean bypassPackModelRenderers = false;
        // The finally block clears the delta even when tryRenderItem throws or returns true.
        BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
        try {
            if (!bypassPackModelRenderers
                    && BedrockItemSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
                poseStack.method_22909();
                return;
            }
        } finally {
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
        }

        // ModelPartsSystem gets the next try; only stacks that neither system draws reach the code
        // below.
        if (!bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
            poseStack.method_22909();
            return;
        }

        // The previous flag is restored after the hand renderer call, so an outer value is kept
        // when these calls nest.
        boolean prevNeutralize = shouldNeutralizeUseTransforms();
        // Stacks for which class_1806.method_8001 finds data are drawn through the map invoker,
        // with particles at the current pose. They skip the flags and the capture below.
        if (isFunctionalMap(player, stack)) {
            ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(
                    poseStack, buffer, combinedLight, stack);
            renderItemParticles(arm, new Matrix4f(poseStack.method_23760().method_23761()), stack, buffer, poseStack, combinedLight);
            poseStack.method_22909();
            return;
        }
        // Around the hand renderer call: force-vanilla-display is on for non-spear stacks,
        // neutralize is on while this hand is using its item, and the capture depth is raised. The
        // last-transform and last-pose slots are cleared first, so only values set during this
        // call are read afterwards.
        setForceVanillaDisplay(!isSpearStack(stack));
        setNeutralizeUseTransforms(usingItem);
        Matrix4f particleBaseRoot = new Matrix4f(poseStack.method_23760().method_23761());
        setLastRenderedItemTransform(null);
        setLastRenderedItemPose(null);
        try {
            beginItemRendererCapture();
            handRenderer.method_3233(player, stack, context, isLeft, poseStack, buffer, combinedLight);
        } finally {
            endItemRendererCapture();
            setForceVanillaDisplay(false);
            setNeutralizeUseTransforms(prevNeutralize);
        }
        // The captured pose is discarded here, which empties its slot. The particle root below is
        // built from the captured display transform instead.
        consumeLastRenderedItemPose();
        // The particle root is the pose from before the hand renderer call, plus the display
        // transform that call reported, or the baseline for the context.
        Matrix4f particleRoot = resolveVanillaItemParticleRoot(player, stack, context, particleBaseRoot, isLeft);
        renderItemParticles(arm, particleRoot, stack, buffer, poseStack, combinedLight);
        poseStack.method_22909();
}

    // The item's particles at its pose (the item filling [0, 1]): render root, in-hand ghost root, the tuning's emitters,
    // then the arm's particles drawn.
    static void renderItemParticles(class_1306 arm, Matrix4f particleRoot, class_1799 stack, class_4597 buffer,
                                    class_4587 poseStack, int combinedLight) {
        // Sets both the arm's render root and its in-hand ghost root to the same matrix, emits the
        // stack's ToolTuning emitters there, and then draws that arm's particles.
        ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
        ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
        ModelPartsParticleSystem.emitDefinitionForItemRender(
                class_310.method_1551(),
                arm,
                particleRoot,
                ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.renderForArm(class_310.method_1551(), arm, buffer, poseStack, combinedLight);
    }

    private static boolean isSpearStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_7909() instanceof class_1835) return true;
        return stack.method_31573(SPEAR_TAG);
    }

    /**
     * Rebuilds where the item sat: the display transform captured during the hand renderer call,
     * or the baseline when none was captured, applied for the given side and then shifted by -0.5
     * on each axis. A null base root starts from identity.
     */
    private static Matrix4f resolveVanillaItemParticleRoot(class_746 player, class_1799 stack, class_811 context,
                                                            Matrix4f baseRoot, boolean isLeft) {
        Matrix4f resolved = baseRoot == null ? new Matrix4f() : new Matrix4f(baseRoot);
        class_804 displayTransform = consumeLastRenderedItemTransform();
        if (displayTransform == null) {
            displayTransform = resolveBaselineUseTransform(stack, context, player);
        }

        class_4587 tmp = new class_4587();
        tmp.method_23760().method_23761().set(resolved);
        if (displayTransform != null) {
            displayTransform.method_23075(isLeft, tmp);
        }
        // Item models use a unit block from [0,1], while vanilla renders the centered item from
        // [-0.5,0.5]. Shift particle-space items back onto the visible item volume.
        tmp.method_46416(-0.5f, -0.5f, -0.5f);
        return new Matrix4f(tmp.method_23760().method_23761());
    }

    /**
     * A stack counts as a map when class_1806.method_8001 returns data for it in the player's
     * world.
     */
    private static boolean isFunctionalMap(class_746 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return false;
        }
        return class_1806.method_8001(stack, player.method_37908()) != null;
    }

    /**
     * The right arm maps to the main hand for players whose main arm is right, and to the offhand
     * otherwise. PunchyConfig decides per hand.
     */
    private static boolean isBlacklistedForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) return false;
        boolean mainRight = (player.method_6068() == class_1306.field_6183);
        class_1268 hand;
        if (arm == class_1306.field_6183) {
            hand = mainRight ? class_1268.field_5808 : class_1268.field_5810;
        } else {
            hand = mainRight ? class_1268.field_5810 : class_1268.field_5808;
        }
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    /**
     * Calls isActive reflectively, and any failure during lookup or call gives false. It shares
     * the once-only lookup with isExposureViewfinderVisible.
     */
    private static boolean isExposureViewfinderActive() {
        if (!exposureCameraClientLookupDone) {
            exposureCameraClientLookupDone = true;
            try {
                Class<?> cameraClientClass = Class.forName("io.github.mortuusars.exposure.client.camera.CameraClient");
                exposureCameraClientIsActiveMethod = cameraClientClass.getMethod("isActive");
                exposureCameraClientViewfinderMethod = cameraClientClass.getMethod("viewfinder");
            } catch (Throwable ignored) {
                exposureCameraClientIsActiveMethod = null;
                exposureCameraClientViewfinderMethod = null;
            }
        }

        if (exposureCameraClientIsActiveMethod == null) {
            return false;
        }

        try {
            Object result = exposureCameraClientIsActiveMethod.invoke(null);
            return result instanceof Boolean active && active;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same lookup as above, and visible when viewfinder() returns non-null. Both Method fields are
     * set in one try, so a failure on either getMethod leaves both null.
     */
    private static boolean isExposureViewfinderVisible() {
        if (!exposureCameraClientLookupDone) {
            exposureCameraClientLookupDone = true;
            try {
                Class<?> cameraClientClass = Class.forName("io.github.mortuusars.exposure.client.camera.CameraClient");
                exposureCameraClientIsActiveMethod = cameraClientClass.getMethod("isActive");
                exposureCameraClientViewfinderMethod = cameraClientClass.getMethod("viewfinder");
            } catch (Throwable ignored) {
                exposureCameraClientIsActiveMethod = null;
                exposureCameraClientViewfinderMethod = null;
            }
        }

        if (exposureCameraClientViewfinderMethod == null) {
            return false;
        }

        try {
            return exposureCameraClientViewfinderMethod.invoke(null) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isUsingSpyglass(class_742 player) {
        if (player == null) return false;
        // Spyglass is consumed on the *use* hand (getUseItem), not necessarily the viewed hand (getMainHandItem).
        if (player.method_6115()) {
            class_1799 useStack = player.method_6030();
            if (useStack != null && useStack.method_7909() instanceof class_5538) return true;
        }
        // Fallback: vanilla-compatible flag.
        return player.method_31550();
    }

    /**
     * Block tuning is forced when PunchyConfig turns off the special model for the stack's kind:
     * boats and minecarts, chests, two class_1802 items, or one more class_1802 item.
     */
    private static boolean shouldForceBlockTuning(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (PunchyConfig.disableBoatMinecartRaftModels() && (BoatInHandRenderer.isBoatStack(stack) || MinecartInHandRenderer.isMinecartStack(stack))) {
            return true;
        }
        if (PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            return true;
        }
        if (PunchyConfig.disablePistonModels() && (stack.method_31574(class_1802.field_8249) || stack.method_31574(class_1802.field_8105))) {
            return true;
        }
        return PunchyConfig.disableEnchantingTableModels() && stack.method_31574(class_1802.field_8657);
    }

    /**
     * Reuses the answer for 250,000,000 ns, which is 250 ms. A null answer from the query counts
     * as false and is cached the same way.
     */
    private static boolean isShaderPackInUse() {
        long now = System.nanoTime();
        if (shaderPackInUseCached != null && (now - shaderPackInUseLastCheckNanos) < 250_000_000L) {
            return shaderPackInUseCached;
        }

        Boolean irisState = queryIrisShaderPackInUse();
        boolean active = irisState != null && irisState;
        shaderPackInUseCached = active;
        shaderPackInUseLastCheckNanos = now;
        return active;
    }

    private static Boolean queryIrisShaderPackInUse() {
        return IrisShaderPackCompat.queryShaderPackInUse();
    }

    /**
     * Four rings of quads at Y offsets from -0.02 to -0.62, each ring with four quads at 90° steps
     * on a 0.06 radius, turned to face outward. Each ring also has a smaller cap at the inner
     * radius, for 20 quads in all, drawn with the fire sprite.
     */
    private static void renderFlameOnArm(class_4587 poseStack, class_4597 buffer) {
        if (poseStack == null || buffer == null) {
            return;
        }

        class_1058 sprite = class_310.method_1551().method_1554()
                .method_24153(FIRE_ATLAS_ID)
                .method_4608(FIRE_SPRITE_ID);

        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(FIRE_ATLAS_TEXTURE));

        float[] segments = new float[] {-0.02f, -0.22f, -0.42f, -0.62f};
        float outerRadius = 0.060f;
        float innerRadius = 0.020f;
        float forwardBias = 0.56f;
        float heightBias = -0.04f;
        float lateralBias = 0.004f;

        float[] angles = new float[] {
            0.0f,
            (float) (Math.PI * 0.5f),
            (float) (Math.PI),
            (float) (Math.PI * 1.5f)
        };

        poseStack.method_22903();
        poseStack.method_46416(lateralBias, forwardBias, heightBias);

        Quaternionf baseRotation = new Quaternionf().rotateX(-((float) Math.PI * 0.5f));

        for (float y : segments) {
            for (float angle : angles) {
                float x = (float) Math.cos(angle) * outerRadius;
                float z = (float) Math.sin(angle) * outerRadius;
                Quaternionf rotation = new Quaternionf(baseRotation).rotateY(angle);

                poseStack.method_22903();
                poseStack.method_46416(x, y, z);
                poseStack.method_22907(rotation);
                renderArmFlameQuad(poseStack, consumer, sprite, 0.240f, 0.320f, 0.950f);
                poseStack.method_22909();
            }

            // small front cap for volume
            poseStack.method_22903();
            poseStack.method_46416(0.0f, y, -innerRadius);
            poseStack.method_22907(baseRotation);
            renderArmFlameQuad(poseStack, consumer, sprite, 0.180f, 0.280f, 0.700f);
            poseStack.method_22909();
        }

        poseStack.method_22909();
    }

    /**
     * A quad centred on the origin in its own XY plane, with a fixed packed light and the full
     * sprite UV range. For example, width 0.24 and height 0.32 span x from -0.12 to 0.12 and y
     * from -0.16 to 0.16.
     */
    private static void renderArmFlameQuad(class_4587 poseStack, class_4588 consumer, class_1058 sprite, float width, float height, float alpha) {
        class_4587.class_4665 pose = poseStack.method_23760();
        float halfW = width * 0.5f;
        float top = height * 0.5f;
        float bottom = -height * 0.5f;
        int packedLight = 15728880;

        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();

        addVertexAlpha(pose, consumer, -halfW, top, 0.0f, u0, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer,  halfW, top, 0.0f, u1, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer,  halfW, bottom, 0.0f, u1, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer, -halfW, bottom, 0.0f, u0, v1, packedLight, 0f, 0f, 1f, alpha);
    }



    /**
     * Grip position in blocks. It uses the authored Bedrock pivot of itemgrip_* (or item_grip_*),
     * converted by convertPivot and divided by 16. Without one, it uses the bone fields with X and
     * Y negated, divided by 16: a bone at (16, 8, 0) gives (-1, -0.5, 0).
     */
    private static Vector3f getGripPos(class_630 geoGrip, class_630 geoItem, boolean leftArm) {
        // Prefer authored Bedrock pivots, then fall back to part-based data.
        String gripName = leftArm ? "itemgrip_left" : "itemgrip_right";
        Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName);
        if (bbLocal == null) {
            String aliasGripName = leftArm ? "item_grip_left" : "item_grip_right";
            bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(aliasGripName);
        }
        if (bbLocal != null) {
            Vector3f pivot = convertPivot(bbLocal);
            return pivot.mul(1.0f / 16.0f);
        }

        return new Vector3f(-geoGrip.field_3657, -geoGrip.field_3656,  geoGrip.field_3655).mul(1.0f / 16.0f);
    }

    private static class_630 resolveGripPart(String primaryName, String aliasName) {
        class_630 primary = SimpleBedrockGeo.loadedParts.get(primaryName);
        if (primary != null) return primary;
        return SimpleBedrockGeo.loadedParts.get(aliasName);
    }

    /**
     * Example: (1, 2, 3) becomes (-1, 3, 2).
     */
    private static Vector3f convertPivot(Vector3f bb) {
        // Bedrock pivot to render space: mirror X and swap Y/Z.
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    /**
     * For the right hand: (pivotX - 0.04, pivotY - 0.14, pivotZ + 0.11). The left hand uses +0.04
     * for x. A null profile gives zero.
     */
    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return new Vector3f();
        float pivotBaseX = isLeft ? 0.04f : -0.04f;

        return new Vector3f(
                tuning.pivotX + pivotBaseX,
                tuning.pivotY + -0.14f,
                tuning.pivotZ + 0.11f
        );

    }

    private static void applyPivotMarkerTransform(class_4587 poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;

        poseStack.method_22905(tuning.scale, tuning.scale, tuning.scale);

        Vector3f pivot = getTuningPivot(tuning, isLeft);
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.method_46416(pivot.x, pivot.y, pivot.z);
    }

    /**
     * The right arm is the main hand when the main arm is right, and the left arm is the opposite.
     */
    private static class_1268 resolveHand(class_746 player, class_1306 arm) {
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? class_1268.field_5808 : class_1268.field_5810;
        }
        return mainRight ? class_1268.field_5810 : class_1268.field_5808;
    }

    /**
     * Uses the same mapping as resolveHand but returns the stack. Null arguments give
     * class_1799.field_8037.
     */
    private static class_1799 getStackForArm(class_742 player, class_1306 arm) {
        if (player == null || arm == null) {
            return class_1799.field_8037;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? player.method_6047() : player.method_6079();
        }
        return mainRight ? player.method_6079() : player.method_6047();
    }

    /**
     * Global mesh offset for one side: translate, then rotate about X, Y and Z in degrees, then
     * scale uniformly. Skipped when there is no profile.
     */
    private static void applyArmMeshOffsets(class_4587 poseStack, boolean leftArm) {
        ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm);
        if (profile == null) return;
        poseStack.method_46416(profile.offX, profile.offY, profile.offZ);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ));
        poseStack.method_22905(profile.scale, profile.scale, profile.scale);
    }

    private static void renderPivotMarker(class_4597 buffer, class_4587 poseStack) {
        // Intentionally empty.
    }

    private static void renderFace(Matrix4f pose, class_4588 consumer, class_2350 direction, float x1, float y1, float z1, float x2, float y2, float z2, float red, float green, float blue, float alpha) {
        switch (direction) {
            case field_11033:
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                break;
            case field_11036:
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                break;
            case field_11043:
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                break;
            case field_11035:
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                break;
            case field_11039:
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                break;
            case field_11034:
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                break;
            default:
                break;
        }
    }

    private static void addVertex(class_4588 consumer, Matrix4f pose, float x, float y, float z, float red, float green, float blue, float alpha) {
        consumer.method_22918(pose, x, y, z).method_22915(red, green, blue, alpha);
    }


    /**
     * Calls method_41923 on every part of the model that the first-person draw touches, before the
     * new pose is written.
     */
    private static void resetPlayerModelPose(class_591 model) {
        if (model == null) return;
        model.field_3398.method_41923();
        model.field_3394.method_41923();
        model.field_3391.method_41923();
        model.field_3401.method_41923();
        model.field_27433.method_41923();
        model.field_3392.method_41923();
        model.field_3397.method_41923();
        model.field_3483.method_41923();
        model.field_3486.method_41923();
        model.field_3484.method_41923();
        model.field_3479.method_41923();
        model.field_3482.method_41923();
    }

    /**
     * Falls back to class_1068.method_4649 when the skin info or its texture is null, or when
     * reading them throws.
     */
    private static class_2960 getPlayerTexture(class_742 player) {
        // Skin texture of the player, or the default skin when none is resolved.
        class_2960 texture = class_1068.method_4649();
        try {
            if (player.method_52814() != null && player.method_52814().comp_1626() != null) {
                texture = player.method_52814().comp_1626();
            }
        } catch (Exception ignored) {}
        return texture;
    }

    /**
     * One model per width, created on first use from the baked root for class_5602.field_27581 or
     * field_27577. The boolean passed to the constructor matches the slim flag.
     */
    private static class_591 getFirstPersonModel(boolean slim) {
        if (slim) {
            if (fpModelSlim == null) {
                class_630 root = class_310.method_1551().method_31974().method_32072(class_5602.field_27581);
                fpModelSlim = new class_591(root, true);
            }
            return fpModelSlim;
        } else {
            if (fpModelDefault == null) {
                class_630 root = class_310.method_1551().method_31974().method_32072(class_5602.field_27577);
                fpModelDefault = new class_591(root, false);
            }
            return fpModelDefault;
        }
    }

    /**
     * Lookup order: the slim flag of the renderer's player model, then the skin's model value,
     * then a reflective getModelName call, then the cached answer. Each answer found by the first
     * three steps is remembered for up to 15 s.
     */
    private static boolean isSlim(class_742 player) {
        if (player == null) return false;
        Boolean rendererSlim = resolveSlimFromRendererModel(player);
        if (rendererSlim != null) {
            rememberSlimResolution(player, rendererSlim);
            return rendererSlim;
        }
        try {
            // The model type is exposed via the player's skin textures.
            class_8685 skin = player.method_52814();
            if (skin == null || skin.comp_1629() == null) {
                // Skin model not available yet: use the recently cached result.
                return getCachedSlimResolution(player);
            }
            Object modelValue = skin.comp_1629();

            // Compare by string value rather than by type.
            if (isSlimModelValue(modelValue)) {
                rememberSlimResolution(player, true);
                return true;
            }
            rememberSlimResolution(player, false);
            return false;
        } catch (Throwable e) {
            // Reflective fallback via getModelName.
            try {
                var m = player.getClass().getMethod("getModelName");
                Object modelName = m.invoke(player);
                if (isSlimModelValue(modelName)) {
                    rememberSlimResolution(player, true);
                    return true;
                }
                rememberSlimResolution(player, false);
                return false;
            } catch (Throwable ignored) {
                return getCachedSlimResolution(player);
            }
        }
    }

    /**
     * Stores the current timestamp. Once the map holds more than 256 entries, expired entries are
     * pruned, so the map can stay above 256 while all its entries are fresh.
     */
    private static void rememberSlimResolution(class_742 player, boolean slim) {
        if (player == null || player.method_5667() == null) {
            return;
        }

        long now = System.currentTimeMillis();
        SLIM_RESOLUTION_CACHE.put(player.method_5667(), new SlimResolutionState(slim, now));

        if (SLIM_RESOLUTION_CACHE.size() > 256) {
            pruneSlimResolutionCache(now);
        }
    }

    /**
     * An entry older than 15000 ms is removed and reported as not slim; a missing entry also
     * reports false.
     */
    private static boolean getCachedSlimResolution(class_742 player) {
        if (player == null || player.method_5667() == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        SlimResolutionState cached = SLIM_RESOLUTION_CACHE.get(player.method_5667());
        if (cached == null) {
            return false;
        }

        if (now - cached.updatedAtMs > 15_000L) {
            SLIM_RESOLUTION_CACHE.remove(player.method_5667());
            return false;
        }

        return cached.slim;
    }

    private static void pruneSlimResolutionCache(long nowMs) {
        Iterator<Map.Entry<UUID, SlimResolutionState>> it = SLIM_RESOLUTION_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SlimResolutionState> entry = it.next();
            if (nowMs - entry.getValue().updatedAtMs > 15_000L) {
                it.remove();
            }
        }
    }

    /**
     * Returns null rather than false when any step fails, so isSlim moves on to the skin value.
     */
    private static Boolean resolveSlimFromRendererModel(class_742 player) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1561() == null) {
                return null;
            }

            class_897<? super class_742> renderer = mc.method_1561().method_3953(player);
            if (!(renderer instanceof class_922<?, ?> livingRenderer)) {
                return null;
            }

            Object modelObj = livingRenderer.method_4038();
            if (!(modelObj instanceof class_591 playerModel)) {
                return null;
            }

            return ((PlayerModelAccessor) playerModel).punchy$isSlim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Text is compared case-insensitively to "slim", and enums by name or toString. Anything else
     * matches when its string is "slim" or ends in ".SLIM".
     */
    private static boolean isSlimModelValue(Object modelValue) {
        if (modelValue == null) return false;

        if (modelValue instanceof CharSequence text) {
            return "slim".equalsIgnoreCase(text.toString());
        }
        if (modelValue instanceof Enum<?> enumValue) {
            return "SLIM".equalsIgnoreCase(enumValue.name()) || "slim".equalsIgnoreCase(enumValue.toString());
        }

        String value = String.valueOf(modelValue);
        return "slim".equalsIgnoreCase(value) || value.endsWith(".SLIM");
    }

    /**
     * With a camera animation active, applies the inverse rotation with pitch and yaw negated
     * through ZYX Euler angles, then the offset with Z negated. A rotation whose w is within 1e-4
     * of 1 and whose x, y and z are zero is skipped.
     */
    private static void applyCameraAnimationCompensation(class_4587 poseStack) {
        if (poseStack == null || !CameraAnimationState.isActive()) {
            return;
        }

        Vector3f offset = CameraAnimationState.offset();
        Quaternionf rotation = CameraAnimationState.rotation();

        if (Math.abs(rotation.w - 1.0f) > 1.0E-4f || rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f) {
            Quaternionf inverse = new Quaternionf(rotation).invert();
            Vector3f euler = inverse.getEulerAnglesZYX(new Vector3f());

            // Mirror pitch and yaw before rebuilding the rotation from ZYX angles.
            euler.x = -euler.x;
            euler.y = -euler.y;

            inverse.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.method_22907(inverse);
        }

        if (offset.lengthSquared() > 0.0f) {
            // Mirror Z when applying the camera offset.
            poseStack.method_46416(offset.x, offset.y, -offset.z);
        }
    }
}
