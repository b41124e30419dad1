/*
 * Drives procedural first-person arm motion from player state through one shared instance. tick()
 * advances the springs, blends and phases once per 0.05 s step in updateSimulation and
 * updateArmSwingTransforms, and captures a MotionFrame before and after that step. Each
 * render-side apply* method then writes a partialTicks-interpolated copy of those fields into the
 * live ones, adds rotations and translations to a JOML Matrix4f, and restores the captured frame
 * in a finally block. Inputs come from the player, PunchyConfig, the pose and swim handlers in
 * PunchyAnimationManager, and per-item ToolTuning data; impacts and action kicks arrive through
 * the trigger methods. A second jump spring, stepped per render frame in
 * updateLegacyJumpLandingFrame, is read only when PunchyConfig.disableNewKeyframeMoves() is true.
 */
package punchy.client.state;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1306;
import net.minecraft.class_1690;
import net.minecraft.class_1747;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import punchy.client.PunchyClient;
import punchy.client.animation.Easing;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Camera-driven movement animation controller.
 * Computes 3D offsets for arms based on player movement relative to camera orientation.
 */
public class MovementStateMachine {
    /**
     * Single shared instance handed out by get(). Every caller reads and advances the same state,
     * so tick() must run once per client tick for all consumers together, not once per consumer.
     */
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean DEBUG_DUAL_IDLE_PROCEDURAL_HANDOFF = false;

    public static boolean APPLY_TO_ARMS = true;

    /** Scales the movement-input arm offset. 1 = full; 0 disables it. */
    public static float WALK_SCALE = 1.0f;

    private static final boolean LOG_UNDERWATER_SINK_POSE = true;

    /**
     * Peak root offsets for full input on each axis. SMOOTH feeds the factor 1 - (1 - SMOOTH)^(dt
     * * 20), which is 1 - 0.7 = 0.3 at the 0.05 s tick, so it sets how much of the gap offsetX and
     * offsetZ close each tick.
     */
    private static final float FORWARD_OFFSET = 1.6f;
    private static final float STRAFE_OFFSET = 1.5f;
    private static final float SMOOTH = 0.3f;

    // Jump/land
    public static float JUMP_IMPULSE = -2.8f;
    /**
     * JUMP_IMPULSE and LAND_IMPULSE are added to the jump spring velocity at take-off and
     * touch-down and have opposite signs, so the arms dip one way and then the other. Stiffness
     * and damping give the acceleration -k*x - c*v used by both the tick spring and the legacy
     * frame spring. With 75 and 16 the damping ratio is 16 / (2 * sqrt 75), about 0.92, so a kick
     * settles with a small overshoot.
     */
    public static float LAND_IMPULSE = 2.4f;
    public static float JUMP_STIFFNESS = 75.0f;
    public static float JUMP_DAMPING = 16.0f;
    /**
     * Convert the jump and sneak spring values into a translation along camera up and an X
     * rotation in applyRootSpaceMotion. The same pair scales both springs.
     */
    public static float JUMP_OFFSET_SCALE = 0.85f;
    public static float JUMP_ROT_SCALE = 1.65f;
    /**
     * CAMERA_TILT_SMOOTH yields camLerp = 1 - 0.55^(dt * 20), which is 0.45 per tick. That weight
     * is also reused for the pitch terms and for idleWeight.
     */
    public static float CAMERA_TILT_SMOOTH = 0.45f;
    /**
     * Scale the normalized yaw delta into the smoothed Y and Z root tilts that
     * applyCameraLookToRoot applies. A normalized delta of 3 gives a Y tilt target of -0.054 and a
     * Z tilt target of 0.015.
     */
    public static float CAMERA_YAW_TILT_Y_SCALE = 0.018f;
    public static float CAMERA_YAW_TILT_Z_SCALE = 0.0050f * 1.0f;
    /**
     * Yaw delta to arm tilt factor for the spring in stepCameraArmTiltSpring. The target and the
     * spring position are both held within plus or minus CAMERA_YAW_ARM_TILT_MAX, 48 degrees or
     * about 0.838 rad.
     */
    public static float CAMERA_YAW_ARM_TILT_Y_SCALE = 0.03264f;
    public static float CAMERA_YAW_ARM_TILT_MAX = (float) Math.toRadians(48.0f);
    public static float CAMERA_YAW_ARM_TILT_STIFFNESS = 64.0f;
    public static float CAMERA_YAW_ARM_TILT_DAMPING = 15.0f;
    /**
     * Look deltas are rescaled as if they had happened over 1/60 s, and the arm tilt spring is
     * sub-stepped at 1/120 s. The minimum dt guards the division in normalizeLookDelta when dt is
     * zero.
     */
    private static final float CAMERA_LOOK_REFERENCE_DT = 1.0f / 60.0f;
    private static final float CAMERA_LOOK_SPRING_STEP_DT = 1.0f / 120.0f;
    private static final float CAMERA_LOOK_MIN_DT = 1.0e-4f;
    /**
     * Pitch offset is the absolute pitch times this scale, so looking 90 degrees down targets
     * 0.9945. The tilt uses the per-tick pitch change instead.
     */
    public static float CAMERA_PITCH_OFFSET_SCALE = 0.01105f;
    public static float CAMERA_PITCH_TILT_X_SCALE = 0.027625f;

    // Combat impacts
    public static float SPEAR_CHARGE_IMPACT_SCALE = 0.5f;
    /**
     * Spring constants for the spear impact, shield block and per-arm action springs stepped in
     * updateSimulation. All three sets use 60 and 15.5, a damping ratio of 15.5 / (2 * sqrt 60),
     * about 1.0, so a kick returns to rest with almost no overshoot.
     */
    public static float IMPACT_STIFFNESS = 60.0f;
    public static float IMPACT_DAMPING = 15.5f;
    public static float SHIELD_BLOCK_IMPACT_SCALE = 0.5f;
    public static float SHIELD_IMPACT_STIFFNESS = 60.0f;
    public static float SHIELD_IMPACT_DAMPING = 15.5f;
    public static float ACTION_ANIM_IMPULSE_SCALE = 0.5f;
    public static float ACTION_ANIM_STIFFNESS = 60.0f;
    public static float ACTION_ANIM_DAMPING = 15.5f;

    // Idle swing
    public static float IDLE_INTENSITY = 2.6f;
    /**
     * IDLE_INTENSITY scales the idle bob, sway and roll in applyRootSpaceMotion, and IDLE_SPEED
     * multiplies idleTime to form the idle phase. IDLE_SPEED is raised to at least 0.01 there.
     */
    public static float IDLE_SPEED = 2.0f;
    private static final float IDLE_BALANCE_INTENSITY_SCALE = 3.3f;
    private static final float IDLE_BALANCE_SPEED_BONUS = 0.0f;
    /**
     * IDLE_BALANCE_DECAY is the per-second rate at which the idle boost targets fall toward zero
     * in updateSimulation.
     */
    private static final float IDLE_BALANCE_DECAY = 1.0f;
    private static final float IDLE_BALANCE_RAMP = 0.55f;
    private static final float IDLE_BALANCE_JITTER_SCALE = 0.0078f;
    private static final float IDLE_BALANCE_JITTER_RAMP = 0.35f;
    /**
     * Bounds for the seconds between new random jitter targets in updateIdleJitter. Each side
     * draws a fresh interval between these two values.
     */
    private static final float IDLE_BALANCE_JITTER_MIN = 0.35f;
    private static final float IDLE_BALANCE_JITTER_MAX = 0.8f;

    // Sprint swing
    private static final float SPRINT_BLEND_IN_TIME = 0.07f;
    private static final float SPRINT_BLEND_OUT_TIME = 0.35f;
    private static final float SPRINT_SPEED_SCALE = 1.6f;
    /**
     * Phase speeds per second at zero and full sprint speed factor, before the config speed
     * adjustment multiplies them.
     */
    private static final float SPRINT_PHASE_SPEED = 6.63f;
    private static final float SPRINT_PHASE_SPEED_MAX = 9.69f;
    private static final float SPRINT_PITCH_AMP = 0.135f;
    private static final float SPRINT_PITCH_AMP_2 = 0.06f;
    private static final float SPRINT_YAW_AMP = 0.0375f;
    private static final float SPRINT_YAW_AMP_2 = 0.015f;
    private static final float SPRINT_ROLL_AMP = 0.0525f;
    private static final float SPRINT_ROLL_AMP_2 = 0.0225f;
    private static final float SPRINT_FWD_AMP = 3.6f;
    private static final float SPRINT_FWD_AMP_2 = 1.56f;
    private static final float SPRINT_FWD_PITCH_UP = 0.28f;
    private static final float SPRINT_INWARD_YAW = 0.045f;
    private static final float SPRINT_INWARD_ROLL = 0.030f;
    /**
     * Static inward yaw of 25 degrees, about 0.436 rad, added per arm in computeSprintSwing. It
     * scales with the eased blend and the intensity but not with the speed factor.
     */
    private static final float SPRINT_INWARD_YAW_STATIC = (float) Math.toRadians(25.0f);
    private static final float SPRINT_UP_AMP = 0.12f;
    private static final float SPRINT_TILT_BOOST = 1.28f;

    // Walk swing
    private static final float WALK_BLEND_IN_TIME = 0.35f;
    private static final float WALK_BLEND_OUT_TIME = 0.60f;
    private static final float WALK_PHASE_SPEED = 5.31f;
    private static final float WALK_PHASE_SPEED_MAX = 8.13f;
    private static final float WALK_PITCH_AMP = 0.085f;
    private static final float WALK_PITCH_AMP_2 = 0.035f;
    private static final float WALK_YAW_AMP = 0.03f;
    private static final float WALK_YAW_AMP_2 = 0.012f;
    private static final float WALK_ROLL_AMP = 0.038f;
    private static final float WALK_ROLL_AMP_2 = 0.016f;
    private static final float WALK_SIDE_AMP = 1.85f;
    private static final float WALK_SIDE_UP_AMP = 0.11f;
    private static final float WALK_UP_AMP = 0.06f;
    private static final float WALK_INWARD_YAW = 0.022f;
    private static final float WALK_INWARD_ROLL = 0.018f;
    private static final float WALK_TILT_BOOST = 1.22f;

    // Fall orbit
    private static final float FALL_ORBIT_BLEND_IN_TIME = 0.16f;
    private static final float FALL_ORBIT_BLEND_OUT_TIME = 0.20f;
    private static final float FALL_ORBIT_PHASE_SPEED = -5.4f;
    private static final float FALL_ORBIT_PHASE_SPEED_MAX = -8.8f;
    private static final float FALL_ORBIT_FWD_AMP = 1.17f;
    private static final float FALL_ORBIT_UP_AMP = 0.68f;
    private static final float FALL_ORBIT_PITCH_AMP = 0.14f;
    private static final float FALL_ORBIT_ROLL_AMP = 0.10f;

    // Elytra/Creative flight pose
    private static final float FLIGHT_POSE_BLEND_IN_TIME = 0.52f;
    private static final float FLIGHT_POSE_BLEND_OUT_TIME = 0.24f;
    private static final float ELYTRA_POSE_SPEED_MIN = 0.55f;
    private static final float ELYTRA_POSE_SPEED_MAX = 1.75f;
    private static final float CREATIVE_POSE_SPEED_MIN = 0.16f;
    private static final float CREATIVE_POSE_SPEED_MAX = 0.85f;
    private static final float FLIGHT_POSE_BACK_HIGH_SCALE = 1.12f;
    private static final float FLIGHT_POSE_INWARD_DEGREES = 35.0f;
    private static final float FLIGHT_POSE_SIDE = 0.0f;
    private static final float FLIGHT_POSE_FORWARD = 5.8f;
    private static final float FLIGHT_POSE_UP = -0.55f;
    private static final float FLIGHT_POSE_LIFT = 0f;
    private static final float FLIGHT_POSE_SWAY_SPEED = 1.15f;
    private static final float FLIGHT_POSE_SWAY_SIDE_AMP = 0.12f;
    private static final float FLIGHT_POSE_SWAY_UP_AMP = 0.012f;

    // Underwater idle sink pose
    private static final float UNDERWATER_SINK_POSE_BLEND_OUT_TIME = 0.26f;
    private static final float UNDERWATER_SINK_POSE_BLEND_IN_TIME = 2.25f;
    private static final float UNDERWATER_SINK_POSE_DESCEND_MIN = 0.0f;
    private static final float UNDERWATER_SINK_POSE_DESCEND_MAX = 0.08f;
    private static final float UNDERWATER_SINK_POSE_FORWARD = 4.6400003f;
    private static final float UNDERWATER_SINK_POSE_UP = 3.168f;
    private static final float UNDERWATER_SINK_POSE_SIDE = 0.60f;
    private static final float UNDERWATER_SINK_POSE_INWARD_YAW = (float) Math.toRadians(20.0f);
    private static final float UNDERWATER_SINK_POSE_PITCH = -0.09f;
    private static final float UNDERWATER_SINK_POSE_ROLL = 0.03f;

    /**
     * Effect name looked up on the pose and swim clips by isWalkArmSyncActive.
     */
    private static final String SYNC_WALK_ARMS_EFFECT = "sync_walk_arms";

    private static final float SYNC_WALK_MOTION_SCALE = 0.7f;
    /**
     * While arm sync is active, SYNC_ROOT_MOTION_SCALE shrinks root motion. The rotation, side and
     * up factors reshape slot 0's walk swing into the shared synced swing in computeWalkSwing.
     */
    private static final float SYNC_ROOT_MOTION_SCALE = 0.75f;
    private static final float SYNC_WALK_ROTATION_SCALE = 0.38f;
    private static final float SYNC_WALK_SIDE_SCALE = 1.35f;
    private static final float SYNC_WALK_UP_SCALE = 1.12f;

    /**
     * Smoothed root offsets from movement input. offsetX follows strafe times STRAFE_OFFSET, and
     * offsetZ follows the negated forwardBack term times FORWARD_OFFSET.
     */
    private float offsetX;
    private float offsetZ;
    /**
     * Tick-stepped jump spring. Velocity receives the take-off and landing impulses, and both
     * values snap to zero once both fall below 0.0001.
     */
    private float jumpValue;
    private float jumpVelocity;
    /**
     * Copy of the jump spring and its air tracking, stepped per render frame on wall-clock time by
     * updateLegacyJumpLandingFrame.
     */
    private float legacyJumpValue;
    private float legacyJumpVelocity;
    /**
     * Starts true, so a player who is already airborne on the first legacy frame counts as taking
     * off.
     */
    private boolean legacyPrevOnGround = true;
    private int legacyAirborneTicks;
    private float legacyAirborneMaxFallDistance;
    private double legacyAirborneMinVy;
    private float legacyJumpLandTransitionCooldown;
    /**
     * Seeded at construction. The first real frame's time is therefore measured from here, but it
     * is capped to 1/30 s before use.
     */
    private long legacyJumpLastUpdateTime = System.nanoTime();
    private float legacyCameraUpX;
    /**
     * Defaults to world up (0, 1, 0) until the first legacy frame computes a camera up vector.
     */
    private float legacyCameraUpY = 1.0f;
    private float legacyCameraUpZ;
    /**
     * Spear impact spring. impactArm names the arm that receives the recoil and is cleared once
     * the spring settles.
     */
    private float impactValue;
    private float impactVelocity;
    private class_1306 impactArm;
    /**
     * Shield block spring. shieldImpactArm selects which arm gets the full push; the other arm
     * gets 0.6 of it.
     */
    private float shieldImpactValue;
    private float shieldImpactVelocity;
    private class_1306 shieldImpactArm;
    /**
     * Per-arm action springs and accumulated kicks. Slot 0 is for class_1306.field_6182 and slot 1
     * for any other arm. A kick keeps adding up until consumeActionAnimKick reads and clears it.
     */
    private final float[] actionAnimValue = new float[2];
    private final float[] actionAnimVelocity = new float[2];
    private final float[] actionAnimKick = new float[2];

    // Fall-through-air detection (used to decide landing impulse)
    private boolean prevOnGround = true;
    private int airborneTicks;
    /**
     * Air tracking since leaving the ground: the largest fall distance and the lowest vertical
     * velocity seen. Both are reset at take-off and at landing.
     */
    private float airborneMaxFallDistance;
    private double airborneMinVy = 0.0;
    /**
     * True when the take-off had jump held or an upward velocity above VEL_IMPULSE_THRESHOLD. It
     * stops allowAirAdvance from keeping the ground swing running.
     */
    private boolean airborneJumped;
    /**
     * True when grounded or during an unjumped drop that has stayed under
     * AIR_FREEZE_FALLDIST_THRESHOLD. The walk and sprint arrays only integrate while this is true.
     */
    private boolean animGrounded;

    /**
     * Fixed step for one tick at 20 ticks per second. It is also the fallback step when sprintDt
     * is zero.
     */
    private static final float TICK_DELTA_SECONDS = 0.05f;
    /**
     * NaN means no sample yet. The first tick seeds these with the current angles, so the first
     * delta is zero instead of a jump from 0.
     */
    private float lastCameraYaw = Float.NaN;
    private float lastCameraPitch = Float.NaN;
    /**
     * Smoothed look tilts and pitch offset applied by applyCameraLookToRoot. cameraArmTiltY and
     * its velocity form the spring read by applyCameraYawLagToArm.
     */
    private float cameraTiltY;
    private float cameraTiltZ;
    private float cameraArmTiltY;
    private float cameraArmTiltYVelocity;
    private float cameraPitchOffset;
    private float cameraPitchTiltX;
    /**
     * Camera basis rebuilt each tick from the player's look angles. Forward comes from the clamped
     * pitch and yaw, right is forward crossed with world up, and up is right crossed with forward.
     * Each is normalized, with fallbacks when a cross product is near zero.
     */
    private float cameraForwardX;
    private float cameraForwardY;
    private float cameraForwardZ;
    private float cameraRightX;
    private float cameraRightY;
    private float cameraRightZ;
    private float cameraUpX;
    private float cameraUpY;
    private float cameraUpZ;

    /**
     * Accumulates dt on every tick and drives the idle phase. idleWeight moves toward 1 when
     * movement targets are near zero.
     */
    private float idleTime;
    private float idleWeight;
    /**
     * Idle boost levels and their targets. The targets decay by IDLE_BALANCE_DECAY per second, and
     * the levels move toward them each tick.
     */
    private float idleBoostLeft;
    private float idleBoostRight;
    private float idleBoostLeftTarget;
    private float idleBoostRightTarget;
    /**
     * Per-side jitter level, random target and countdown. A new target is drawn when a countdown
     * reaches zero.
     */
    private float idleJitterLeft;
    private float idleJitterRight;
    private float idleJitterLeftTarget;
    private float idleJitterRightTarget;
    private float idleJitterLeftTimer;
    private float idleJitterRightTimer;
    private final class_5819 idleJitterRandom = class_5819.method_43047();
    private final SneakSpringState sneakSpring = new SneakSpringState();
    /**
     * Set each tick when player.method_5854() is a class_1690. It makes most render paths return
     * early and forces the sprint, walk, flight and sink targets to zero.
     */
    private boolean suppressWalkSway;

    /**
     * Sprint state. sprintBlend eases between 0 and 1 toward sprintTarget, which is exactly 0 or
     * 1, and sprintPhase advances at a smoothed velocity.
     */
    private float sprintBlend;
    private float sprintPhase;
    private float sprintPhaseVelocity;
    private float sprintTarget;
    /**
     * Smoothed per-slot sprint swing components. Slot 0 is for class_1306.field_6182. When arms
     * are synced only slot 0 is integrated, and it is copied into slot 1.
     */
    private final float[] sprintRotX = new float[2];
    private final float[] sprintRotY = new float[2];
    private final float[] sprintRotZ = new float[2];
    private final float[] sprintOffFwd = new float[2];
    private final float[] sprintOffUp = new float[2];
    /**
     * Per-arm gate for sprint lateral motion, starting open at 1. Each tick moves it toward 1 or 0
     * depending on the held item's tuning profile.
     */
    private final float[] sprintLateralGate = new float[]{1.0f, 1.0f};
    private float sprintSpeedFactor;
    /**
     * The dt from the last updateSimulation. The swing integrators use it to form their lerp
     * weights.
     */
    private float sprintDt;

    /**
     * Walk state, parallel to the sprint state. The walk arrays are always indexed by the arm's
     * own slot.
     */
    private float walkBlend;
    private float walkPhase;
    private float walkPhaseVelocity;
    private final float[] walkRotX = new float[2];
    private final float[] walkRotY = new float[2];
    private final float[] walkRotZ = new float[2];
    private final float[] walkOffSide = new float[2];
    private final float[] walkOffUp = new float[2];
    private float walkSpeedFactor;
    /**
     * Ground state from the latest tick, with the slime landing case counted as ground.
     */
    private boolean isGrounded;

    // Fall orbit (triggered when falling through air from height)
    private float fallOrbitBlend;
    /**
     * The fall orbit phase advances only while fallOrbitBlend is above 0.001, and its velocity
     * resets to zero when the blend falls back below that.
     */
    private float fallOrbitPhase;
    private float fallOrbitPhaseVelocity;
    private float fallOrbitSpeedFactor;

    // Elytra flight pose (airborne).
    private float flightPoseBlend;

    // Underwater submerged idle sink pose, applied while submerged without input or support.
    private float underwaterSinkPoseBlend;
    /**
     * Values last recorded by the debug helpers. They start as NaN and null, so the first
     * comparison always differs.
     */
    private float lastLoggedUnderwaterSinkTarget = Float.NaN;
    private float lastLoggedUnderwaterSinkBlend = Float.NaN;
    private String lastLoggedUnderwaterSinkReason;
    /**
     * Snapshots taken before and after the latest simulation step. Renders sample between them by
     * partialTicks.
     */
    private MotionFrame previousMotionFrame;
    private MotionFrame currentMotionFrame;
    /**
     * Reused target for interpolation, so each render sample writes into one object instead of
     * allocating a new one.
     */
    private final MotionFrame renderSampleScratch = MotionFrame.empty();
    private String lastDualIdleProceduralTrace = "";

    // Anti jitter / impulse gates
    private static final double MICRO_AIR_VEL_EPS = 0.1;
    /**
     * Thresholds for counting real air time. A touch-down gets a landing impulse only after more
     * than 1 airborne tick, a fall distance over 0.05, or a vertical velocity below -0.1.
     * AIR_FREEZE_FALLDIST_THRESHOLD ends the unjumped-drop grace period at a fall distance of 3.
     */
    private static final double VEL_IMPULSE_THRESHOLD = 0.1;
    private static final int MICRO_AIR_TICKS_MAX = 1;
    private static final float LAND_FALLDIST_THRESHOLD = 0.05f;
    private static final float AIR_FREEZE_FALLDIST_THRESHOLD = 3.0f;
    /**
     * After any jump or landing impulse, further impulses are blocked for 0.08 s. On the 0.05 s
     * tick the cooldown is 0.03 on the next tick, so that tick is blocked, and 0 on the tick
     * after.
     */
    private static final float JUMP_LAND_TRANSITION_COOLDOWN_S = 0.08f;
    private float jumpLandTransitionCooldown;

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /**
     * Adds 0.5 * 40 = 20 to the impact velocity. On the next tick the acceleration is -15.5 * 20 =
     * -310, so velocity becomes 20 - 15.5 = 4.5 and the value becomes 0.225. Repeated calls stack
     * velocity, and the latest arm wins.
     */
    public void triggerSpearImpact(class_1306 arm) {
        this.impactArm = arm;
        this.impactVelocity += SPEAR_CHARGE_IMPACT_SCALE * 40.0f;
    }

    /**
     * Adds 0.5 * 20 = 10 to the shield spring velocity. On the next tick velocity becomes 10 -
     * 7.75 = 2.25 and the value becomes 0.1125.
     */
    public void triggerShieldBlockImpact(class_1306 arm) {
        this.shieldImpactArm = arm;
        this.shieldImpactVelocity += SHIELD_BLOCK_IMPACT_SCALE * 20.0f;
    }

    /**
     * A null arm is ignored. Otherwise the matching slot gains 10 velocity and one kick.
     */
    public void triggerActionAnimation(class_1306 arm) {
        if (arm == null) {
            return;
        }
        int idx = arm == class_1306.field_6182 ? 0 : 1;
        this.actionAnimVelocity[idx] += ACTION_ANIM_IMPULSE_SCALE * 20.0f;
        this.actionAnimKick[idx] += 1.0f;
    }

    /**
     * The order matters. The previous frame is captured before the step and the current frame
     * after the swing arrays are integrated, so render interpolation spans exactly one complete
     * step.
     */
    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        this.previousMotionFrame = MotionFrame.capture(this);
        this.updateSimulation(client.field_1724, TICK_DELTA_SECONDS);
        this.updateArmSwingTransforms();
        this.currentMotionFrame = MotionFrame.capture(this);
    }

    public void updateFrame(class_746 player, float partialTicks) {
        // Fixed-step simulation already advanced in tick(). Frame render paths run through
        // beginRenderSample/endRenderSample so first-person matrices can consume an
        // interpolated view of the same simulation state without changing 20 TPS logic.
    }

    /**
     * Runs every render frame but only steps in legacy mode. Outside legacy mode, and for a null
     * player, it just refreshes the timestamp, so switching modes does not produce one large
     * frameTime.
     */
    public void updateLegacyJumpLandingFrame(class_746 player) {
        if (!PunchyConfig.disableNewKeyframeMoves() || player == null) {
            this.legacyJumpLastUpdateTime = System.nanoTime();
            return;
        }

        // Wall-clock frame time in seconds. A zero or negative value returns before any state
        // changes.
        long now = System.nanoTime();
        float frameTime = (now - this.legacyJumpLastUpdateTime) / 1_000_000_000.0f;
        this.legacyJumpLastUpdateTime = now;
        if (frameTime <= 0.0f) {
            return;
        }
        // Caps a single step at 1/30 s. A 0.2 s hitch is integrated as about 0.033 s, which keeps
        // the explicit spring step from overshooting.
        frameTime = Math.min(frameTime, 1.0f / 30.0f);

        if (this.legacyJumpLandTransitionCooldown > 0.0f) {
            this.legacyJumpLandTransitionCooldown = Math.max(0.0f, this.legacyJumpLandTransitionCooldown - frameTime);
        }

        // Same basis construction as in updateSimulation, with pitch clamped to plus or minus 89.5
        // degrees. Only the resulting up vector is kept, for legacy jump rendering.
        class_243 legacyCameraForward = class_243.method_1030(class_3532.method_15363(player.method_36455(), -89.5f, 89.5f), player.method_36454());
        class_243 legacyWorldUp = new class_243(0.0, 1.0, 0.0);
        class_243 legacyCameraRight = legacyCameraForward.method_1036(legacyWorldUp);
        if (legacyCameraRight.method_1027() < 1.0e-6) {
            legacyCameraRight = new class_243(1.0, 0.0, 0.0);
        } else {
            legacyCameraRight = legacyCameraRight.method_1029();
        }
        class_243 legacyCameraUp = legacyCameraRight.method_1036(legacyCameraForward);
        if (legacyCameraUp.method_1027() < 1.0e-6) {
            legacyCameraUp = legacyWorldUp;
        } else {
            legacyCameraUp = legacyCameraUp.method_1029();
        }
        this.legacyCameraUpX = (float) legacyCameraUp.field_1352;
        this.legacyCameraUpY = (float) legacyCameraUp.field_1351;
        this.legacyCameraUpZ = (float) legacyCameraUp.field_1350;

        // The player counts as grounded over a slime landing when vertical speed is within 0.1 and
        // the fall distance is not positive, so a settled bounce is not treated as air time.
        boolean onSlimeLanding = isStandingOnSlime(player);
        boolean onGroundForJumpLand = player.method_24828();
        if (!onGroundForJumpLand && onSlimeLanding && Math.abs(player.method_18798().field_1351) <= VEL_IMPULSE_THRESHOLD && player.field_6017 <= 0.0f) {
            onGroundForJumpLand = true;
        }

        // Take-off. An impulse is applied only away from slime, outside the cooldown, and with
        // jump held or upward velocity above 0.1. Jump held gives -2.8; a pure upward launch gives
        // -1.4.
        if (this.legacyPrevOnGround && !onGroundForJumpLand) {
            this.legacyAirborneTicks = 0;
            this.legacyAirborneMaxFallDistance = 0.0f;
            this.legacyAirborneMinVy = player.method_18798().field_1351;
            boolean jumpInputHeld = class_310.method_1551().field_1690.field_1903.method_1434();
            float jumpImpulse = jumpInputHeld ? JUMP_IMPULSE : JUMP_IMPULSE * 0.5f;
            if (!onSlimeLanding
                    && this.legacyJumpLandTransitionCooldown <= 0.0f
                    && (jumpInputHeld || player.method_18798().field_1351 > VEL_IMPULSE_THRESHOLD)) {
                this.legacyJumpVelocity += jumpImpulse;
                this.legacyJumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
            }
        } else if (!this.legacyPrevOnGround && onGroundForJumpLand) {
            boolean hadRealAirTime = this.legacyAirborneTicks > MICRO_AIR_TICKS_MAX
                    || this.legacyAirborneMaxFallDistance > LAND_FALLDIST_THRESHOLD
                    || this.legacyAirborneMinVy < -VEL_IMPULSE_THRESHOLD;
            if (hadRealAirTime && this.legacyJumpLandTransitionCooldown <= 0.0f) {
                float landImpulse = LAND_IMPULSE;
                if (onSlimeLanding) {
                    float slimeFall = class_3532.method_15363(this.legacyAirborneMaxFallDistance / 1.0f, 0.0f, 1.0f);
                    landImpulse *= 0.35f + 0.65f * slimeFall;
                }
                this.legacyJumpVelocity += landImpulse;
                this.legacyJumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
            }
            this.legacyAirborneTicks = 0;
            this.legacyAirborneMaxFallDistance = 0.0f;
            this.legacyAirborneMinVy = 0.0;
        }

        // Air tracking updates after the edge checks, so the take-off frame already counts as one
        // airborne tick.
        this.legacyPrevOnGround = onGroundForJumpLand;
        if (!onGroundForJumpLand) {
            this.legacyAirborneTicks++;
            this.legacyAirborneMaxFallDistance = Math.max(this.legacyAirborneMaxFallDistance, player.field_6017);
            this.legacyAirborneMinVy = Math.min(this.legacyAirborneMinVy, player.method_18798().field_1351);
        }

        // Semi-implicit Euler step: velocity updates first and position then uses the new
        // velocity. For v = -2.8 and x = 0 over 0.05 s, the acceleration is 44.8, v becomes -0.56
        // and x becomes -0.028.
        float jumpAccel = -JUMP_STIFFNESS * this.legacyJumpValue - JUMP_DAMPING * this.legacyJumpVelocity;
        this.legacyJumpVelocity += jumpAccel * frameTime;
        this.legacyJumpValue += this.legacyJumpVelocity * frameTime;
        if (Math.abs(this.legacyJumpValue) < 0.0001f && Math.abs(this.legacyJumpVelocity) < 0.0001f) {
            this.legacyJumpValue = 0.0f;
            this.legacyJumpVelocity = 0.0f;
        }
    }

    /**
     * Writes the partialTicks-interpolated frame into the live fields and returns the unmodified
     * current frame, which the caller must pass to endRenderSample. Before the first tick, both
     * ends are a fresh capture, so the sample equals the current state.
     */
    private MotionFrame beginRenderSample(float partialTicks) {
        MotionFrame live = this.currentMotionFrame != null ? this.currentMotionFrame : MotionFrame.capture(this);
        MotionFrame from = this.previousMotionFrame != null ? this.previousMotionFrame : live;
        MotionFrame.interpolateInto(from, live, partialTicks, this.renderSampleScratch);
        this.renderSampleScratch.applyTo(this);
        return live;
    }

    /**
     * Restores the post-tick values. Because applyTo rewrites every mirrored field, a write to
     * those fields made between ticks outside tick() is replaced by the captured value here.
     */
    private void endRenderSample(MotionFrame live) {
        if (live != null) {
            live.applyTo(this);
        }
    }

    /**
     * One fixed-step advance of every spring, blend and phase. The camera basis and isGrounded
     * must be computed before the fall, swim and sprint logic that reads them.
     */
    private void updateSimulation(class_746 player, float dt) {
        // Exponential smoothing weights scaled to dt. At dt = 0.05, lerpFactor is 0.3 and camLerp
        // is 0.45.
        float lerpFactor = 1.0f - (float) Math.pow(1.0f - SMOOTH, dt * 20.0f);
        float camLerp = 1.0f - (float) Math.pow(1.0f - CAMERA_TILT_SMOOTH, dt * 20.0f);
        this.sprintDt = dt;

        float targetX = 0.0f;
        float targetZ = 0.0f;
        float movementForceMultiplier = 1.0f;
        if (player != null) {
            // The movement-force multiplier from the animation manager scales both offsets and,
            // further down, moveFactor. At 0 it removes the root offset and stops the walk swing
            // from engaging.
            movementForceMultiplier = class_3532.method_15363(PunchyAnimationManager.resolveMovementForceMultiplier(), 0.0f, 1.0f);
            float forwardBack = class_3532.method_15363(player.field_6250, -1.0f, 1.0f);
            float strafe = class_3532.method_15363(player.field_6212, -1.0f, 1.0f);
            targetX = strafe * STRAFE_OFFSET * movementForceMultiplier;
            targetZ = -forwardBack * FORWARD_OFFSET * movementForceMultiplier;
            this.suppressWalkSway = player.method_5854() instanceof class_1690;
        } else {
            this.suppressWalkSway = false;
        }
        targetX *= WALK_SCALE;
        targetZ *= WALK_SCALE;

        // offsetX and offsetZ move toward the targets through class_3532.method_16439 weighted by
        // lerpFactor. A null player targets zero.
        this.offsetX = class_3532.method_16439(lerpFactor, this.offsetX, targetX);
        this.offsetZ = class_3532.method_16439(lerpFactor, this.offsetZ, targetZ);

        if (player != null) {
            if (this.jumpLandTransitionCooldown > 0.0f) {
                this.jumpLandTransitionCooldown = Math.max(0.0f, this.jumpLandTransitionCooldown - dt);
            }

            // Pitch is held within plus or minus 89.5 degrees so forward is not parallel to world
            // up. The near-zero checks below are fallbacks if the cross product still degenerates.
            float lookPitch = class_3532.method_15363(player.method_36455(), -89.5f, 89.5f);
            class_243 camForward = class_243.method_1030(lookPitch, player.method_36454());
            this.cameraForwardX = (float) camForward.field_1352;
            this.cameraForwardY = (float) camForward.field_1351;
            this.cameraForwardZ = (float) camForward.field_1350;
            class_243 worldUp = new class_243(0.0, 1.0, 0.0);
            class_243 camRight = camForward.method_1036(worldUp);
            if (camRight.method_1027() < 1.0e-6) {
                camRight = new class_243(1.0, 0.0, 0.0);
            } else {
                camRight = camRight.method_1029();
            }
            class_243 camUp = camRight.method_1036(camForward);
            if (camUp.method_1027() < 1.0e-6) {
                camUp = worldUp;
            } else {
                camUp = camUp.method_1029();
            }
            this.cameraRightX = (float) camRight.field_1352;
            this.cameraRightY = (float) camRight.field_1351;
            this.cameraRightZ = (float) camRight.field_1350;
            this.cameraUpX = (float) camUp.field_1352;
            this.cameraUpY = (float) camUp.field_1351;
            this.cameraUpZ = (float) camUp.field_1350;

            // Same slime grounding rule as the legacy path, applied here to the tick-stepped
            // state.
            boolean onSlimeLanding = isStandingOnSlime(player);
            boolean onGroundForJumpLand = player.method_24828();
            if (!onGroundForJumpLand && onSlimeLanding) {
                double vy = player.method_18798().field_1351;
                if (Math.abs(vy) <= VEL_IMPULSE_THRESHOLD && player.field_6017 <= 0.0f) {
                    onGroundForJumpLand = true;
                }
            }
            this.isGrounded = onGroundForJumpLand;
            // Take-off edge. Unlike the legacy path, a take-off on slime still gets the impulse
            // when jump is held.
            if (this.prevOnGround && !onGroundForJumpLand) {
                this.airborneTicks = 0;
                this.airborneMaxFallDistance = 0.0f;
                this.airborneMinVy = player.method_18798().field_1351;
                boolean jumpInputHeld = class_310.method_1551().field_1690.field_1903.method_1434();
                this.airborneJumped = jumpInputHeld || player.method_18798().field_1351 > VEL_IMPULSE_THRESHOLD;
                float jumpImpulse = jumpInputHeld ? JUMP_IMPULSE : JUMP_IMPULSE * 0.5f;
                if ((!onSlimeLanding || jumpInputHeld)
                        && this.jumpLandTransitionCooldown <= 0.0f
                        && (jumpInputHeld || player.method_18798().field_1351 > VEL_IMPULSE_THRESHOLD)) {
                    this.jumpVelocity += jumpImpulse;
                    this.jumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                }
            } else if (!this.prevOnGround && onGroundForJumpLand) {
                boolean hadRealAirTime = this.airborneTicks > MICRO_AIR_TICKS_MAX
                    || this.airborneMaxFallDistance > LAND_FALLDIST_THRESHOLD
                    || this.airborneMinVy < -VEL_IMPULSE_THRESHOLD;
                if (hadRealAirTime && this.jumpLandTransitionCooldown <= 0.0f) {
                    float landImpulse = LAND_IMPULSE;
                    if (onSlimeLanding) {
                        float slimeFall = class_3532.method_15363(this.airborneMaxFallDistance / 1.0f, 0.0f, 1.0f);
                        landImpulse *= 0.35f + 0.65f * slimeFall;
                    }
                    this.jumpVelocity += landImpulse;
                    this.jumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                }
                this.airborneTicks = 0;
                this.airborneMaxFallDistance = 0.0f;
                this.airborneMinVy = 0.0;
                this.airborneJumped = false;
            }
            this.prevOnGround = onGroundForJumpLand;
            if (!onGroundForJumpLand) {
                this.airborneTicks++;
                this.airborneMaxFallDistance = Math.max(this.airborneMaxFallDistance, player.field_6017);
                this.airborneMinVy = Math.min(this.airborneMinVy, player.method_18798().field_1351);
            }

            // An unjumped drop keeps the ground animation running until the fall distance reaches
            // 3. Stepping off a low ledge keeps the walk swing, while a jump or a long fall
            // freezes the swing arrays until landing.
            boolean allowAirAdvance = !this.isGrounded && !this.airborneJumped && this.airborneMaxFallDistance < AIR_FREEZE_FALLDIST_THRESHOLD;
            this.animGrounded = this.isGrounded || allowAirAdvance;

            // Reads the isGrounded value set above, so it must follow the grounding logic.
            boolean submergedAirborne = isSubmergedWithoutGround(player);

            float fallOrbitTarget = 0.0f;
            // Target from fall speed, where 0.465 downward gives (0.465 - 0.04) / 0.85 = 0.5. Past
            // a fall distance of 0.15 it is raised to at least distance / 3, where 1.5 gives 0.5.
            // It is zero on the ground, submerged, when method_6128() is true, or with sway
            // suppressed.
            if (PunchyConfig.enableFallArmAnimation() && !onGroundForJumpLand && !submergedAirborne && !player.method_6128() && !this.suppressWalkSway) {
                float fallSpeed = (float) Math.max(0.0, -player.method_18798().field_1351);
                fallOrbitTarget = class_3532.method_15363((fallSpeed - 0.04f) / 0.85f, 0.0f, 1.0f);
                if (player.field_6017 > 0.15f) {
                    fallOrbitTarget = Math.max(fallOrbitTarget, class_3532.method_15363(player.field_6017 / 3.0f, 0.0f, 1.0f));
                }
            }
            // The blend moves a fraction dt / time of the remaining gap. From 0 toward 1 at dt =
            // 0.05 that is 0.3125, then 0.527 on the next tick.
            float fallOrbitLerpTime = fallOrbitTarget > this.fallOrbitBlend ? FALL_ORBIT_BLEND_IN_TIME : FALL_ORBIT_BLEND_OUT_TIME;
            float fallOrbitLerpStep = fallOrbitLerpTime <= 0.0f ? 1.0f : dt / fallOrbitLerpTime;
            this.fallOrbitBlend = class_3532.method_15363(this.fallOrbitBlend + (fallOrbitTarget - this.fallOrbitBlend) * fallOrbitLerpStep, 0.0f, 1.0f);
            this.fallOrbitSpeedFactor = class_3532.method_16439(fallOrbitLerpStep, this.fallOrbitSpeedFactor, fallOrbitTarget);
            if (this.fallOrbitBlend > 0.001f) {
                float targetFallPhaseSpeed = class_3532.method_16439(this.fallOrbitSpeedFactor, FALL_ORBIT_PHASE_SPEED, FALL_ORBIT_PHASE_SPEED_MAX);
                // Smooths phase velocity toward the target with a weight of 1 - 0.74 = 0.26 per
                // tick, so speed changes never jump the phase.
                float fallPhaseSmoothing = 1.0f - (float) Math.pow(0.74f, dt * 20.0f);
                this.fallOrbitPhaseVelocity = class_3532.method_16439(fallPhaseSmoothing, this.fallOrbitPhaseVelocity, targetFallPhaseSpeed);
                this.fallOrbitPhase += this.fallOrbitPhaseVelocity * dt;
            } else {
                this.fallOrbitPhaseVelocity = 0.0f;
            }

            // Same rise and fall scheme as the fall orbit, with flight timings.
            float flightPoseTarget = resolveFlightPoseTargetBlend(player);
            float flightPoseLerpTime = flightPoseTarget > this.flightPoseBlend ? FLIGHT_POSE_BLEND_IN_TIME : FLIGHT_POSE_BLEND_OUT_TIME;
            float flightPoseLerpStep = flightPoseLerpTime <= 0.0f ? 1.0f : dt / flightPoseLerpTime;
            this.flightPoseBlend = class_3532.method_15363(this.flightPoseBlend + (flightPoseTarget - this.flightPoseBlend) * flightPoseLerpStep, 0.0f, 1.0f);
            float underwaterSinkTarget = resolveUnderwaterSinkPoseTargetBlend(player);
            float underwaterSinkLerpTime = underwaterSinkTarget > this.underwaterSinkPoseBlend
                ? UNDERWATER_SINK_POSE_BLEND_IN_TIME
                : UNDERWATER_SINK_POSE_BLEND_OUT_TIME;
            float underwaterSinkLerpStep = underwaterSinkLerpTime <= 0.0f ? 1.0f : dt / underwaterSinkLerpTime;
            // Fixed-rate approach instead of a proportional one, so the slow 2.25 s rise is
            // linear.
            this.underwaterSinkPoseBlend = approach(this.underwaterSinkPoseBlend, underwaterSinkTarget, underwaterSinkLerpStep);
            debugUnderwaterSinkPoseBlend(player, underwaterSinkTarget);

            float cameraYaw = player.method_36454();
            if (Float.isNaN(this.lastCameraYaw)) {
                this.lastCameraYaw = cameraYaw;
            }
            // Yaw delta passes through class_3532.method_15393 and is then normalized to a 1/60 s
            // rate. At dt = 0.05 that multiplies by 1/3, so 9 degrees in a tick becomes 3.
            float yawDelta = normalizeLookDelta(class_3532.method_15393(cameraYaw - this.lastCameraYaw), dt);
            this.lastCameraYaw = cameraYaw;
            float yawTiltTarget = -yawDelta * CAMERA_YAW_TILT_Y_SCALE;
            this.cameraTiltY = class_3532.method_16439(camLerp, this.cameraTiltY, yawTiltTarget);
            float yawTiltZTarget = yawDelta * CAMERA_YAW_TILT_Z_SCALE;
            this.cameraTiltZ = class_3532.method_16439(camLerp, this.cameraTiltZ, yawTiltZTarget);
            // For that normalized delta of 3 the arm tilt target is -0.098 rad, well inside the
            // 0.838 rad limit.
            float yawArmTiltTarget = -yawDelta * CAMERA_YAW_ARM_TILT_Y_SCALE;
            yawArmTiltTarget = class_3532.method_15363(yawArmTiltTarget, -CAMERA_YAW_ARM_TILT_MAX, CAMERA_YAW_ARM_TILT_MAX);
            stepCameraArmTiltSpring(yawArmTiltTarget, dt);

            float cameraPitch = player.method_36455();
            if (Float.isNaN(this.lastCameraPitch)) {
                this.lastCameraPitch = cameraPitch;
            }
            // Pitch delta is not passed through class_3532.method_15393, since pitch stays within
            // plus or minus 90 degrees.
            float pitchDelta = normalizeLookDelta(cameraPitch - this.lastCameraPitch, dt);
            this.lastCameraPitch = cameraPitch;
            float pitchTiltXTarget = -pitchDelta * CAMERA_PITCH_TILT_X_SCALE;
            this.cameraPitchTiltX = class_3532.method_16439(camLerp, this.cameraPitchTiltX, pitchTiltXTarget);
            float pitchOffsetTarget = cameraPitch * CAMERA_PITCH_OFFSET_SCALE;
            this.cameraPitchOffset = class_3532.method_16439(camLerp, this.cameraPitchOffset, pitchOffsetTarget);

            // Idle weight targets 1 minus moveMag / 0.2. A moveMag of 0.1 gives 0.5, and any
            // moveMag from 0.2 up gives 0 once it passes through class_3532.method_15363.
            float moveMag = class_3532.method_15355(targetZ * targetZ + targetX * targetX);
            float idleTarget = 1.0f - class_3532.method_15363(moveMag / 0.2f, 0.0f, 1.0f);
            this.idleWeight = class_3532.method_16439(camLerp, this.idleWeight, idleTarget);

            // Either player.method_18276() or player.method_5715() counts as sneaking. setSneaking
            // only kicks the spring on a change.
            boolean sneaking = player.method_18276() || player.method_5715();
            this.sneakSpring.setSneaking(sneaking);

            // Ground branch: sprint and walk blends, speed factors and phases advance here.
            // Submerged without ground fades them out, and any other airborne case keeps them
            // unchanged.
            if (this.animGrounded && !submergedAirborne) {
                boolean shouldApplySprint = shouldApplySprintSwing(player);
                float horizontalSpeed = player.field_42108.method_48566();

                float targetSprint = shouldApplySprint ? 1.0f : 0.0f;
                this.sprintTarget = targetSprint;
                float sprintLerpTime = targetSprint > this.sprintBlend ? SPRINT_BLEND_IN_TIME : SPRINT_BLEND_OUT_TIME;
                float sprintLerpStep = sprintLerpTime <= 0.0f ? 1.0f : dt / sprintLerpTime;
                // Squaring the step when easing out makes release slower than rise. A sprint step
                // of 0.1429 becomes 0.0204.
                if (targetSprint < this.sprintBlend) {
                    sprintLerpStep = sprintLerpStep * sprintLerpStep;
                }
                this.sprintBlend = class_3532.method_15363(this.sprintBlend + (targetSprint - this.sprintBlend) * sprintLerpStep, 0.0f, 1.0f);

                // Sprint speed target is horizontal speed times 1.6, so a speed of 0.3 gives 0.48.
                // It is smoothed with the blend timing.
                float targetSprintSpeed = shouldApplySprint ? class_3532.method_15363(horizontalSpeed * SPRINT_SPEED_SCALE, 0.0f, 1.0f) : 0.0f;
                float sprintSpeedLerp = sprintLerpTime <= 0.0f ? 1.0f : dt / sprintLerpTime;
                this.sprintSpeedFactor = class_3532.method_16439(sprintSpeedLerp, this.sprintSpeedFactor, targetSprintSpeed);

                float targetPhaseSpeed = class_3532.method_16439(this.sprintSpeedFactor, SPRINT_PHASE_SPEED, SPRINT_PHASE_SPEED_MAX);
                // The config adjustment adds to 1 before multiplying. An adjustment of -0.5 halves
                // the phase speed, and anything at or below -1 stops the phase.
                float sprintSpeedAdjust = PunchyConfig.getSprintArmSwingSpeed();
                float speedScale = 1.0f + sprintSpeedAdjust;
                if (speedScale < 0.0f) {
                    speedScale = 0.0f;
                }
                targetPhaseSpeed *= speedScale;
                float sprintPhaseSmoothing = 1.0f - (float) Math.pow(0.75, dt * 20.0f);
                this.sprintPhaseVelocity = class_3532.method_16439(sprintPhaseSmoothing, this.sprintPhaseVelocity, targetPhaseSpeed);
                this.sprintPhase += this.sprintPhaseVelocity * dt;

                // moveFactor takes the larger of input magnitude and actual horizontal speed, so
                // sliding without input can still drive the walk swing.
                float inputMag = class_3532.method_15355(player.field_6250 * player.field_6250 + player.field_6212 * player.field_6212);
                float moveSpeedFactor = player.field_42108.method_48566();
                float moveFactor = class_3532.method_15363(Math.max(inputMag, moveSpeedFactor), 0.0f, 1.0f) * movementForceMultiplier;

                boolean shouldApplyWalk = shouldApplyWalkSwing(player, moveFactor);
                float targetWalk = shouldApplyWalk ? 1.0f : 0.0f;
                float walkLerpTime = targetWalk > this.walkBlend ? WALK_BLEND_IN_TIME : WALK_BLEND_OUT_TIME;
                float walkLerpStep = walkLerpTime <= 0.0f ? 1.0f : dt / walkLerpTime;
                if (targetWalk < this.walkBlend) {
                    walkLerpStep = walkLerpStep * walkLerpStep;
                }
                this.walkBlend = class_3532.method_15363(this.walkBlend + (targetWalk - this.walkBlend) * walkLerpStep, 0.0f, 1.0f);

                // The walk speed factor uses the unsquared step in both directions, while the
                // blend squares its step when falling.
                float walkSpeedLerp = walkLerpTime <= 0.0f ? 1.0f : dt / walkLerpTime;
                float targetWalkSpeedFactor = shouldApplyWalk ? moveFactor : 0.0f;
                this.walkSpeedFactor = class_3532.method_16439(walkSpeedLerp, this.walkSpeedFactor, targetWalkSpeedFactor);

                float targetWalkPhaseSpeed = class_3532.method_16439(this.walkSpeedFactor, WALK_PHASE_SPEED, WALK_PHASE_SPEED_MAX);
                float walkPhaseSmoothing = 1.0f - (float) Math.pow(0.75, dt * 20.0f);
                this.walkPhaseVelocity = class_3532.method_16439(walkPhaseSmoothing, this.walkPhaseVelocity, targetWalkPhaseSpeed);
                this.walkPhase += this.walkPhaseVelocity * dt;

                // Once the walk blend is negligible and walking is not wanted, it snaps to rest
                // and zeroes the stored walk swing, so the next walk starts from a neutral pose.
                if (this.walkBlend <= 0.001f && !shouldApplyWalk) {
                    this.walkBlend = 0.0f;
                    this.walkPhaseVelocity = 0.0f;
                    this.walkRotX[0] = 0.0f; this.walkRotX[1] = 0.0f;
                    this.walkRotY[0] = 0.0f; this.walkRotY[1] = 0.0f;
                    this.walkRotZ[0] = 0.0f; this.walkRotZ[1] = 0.0f;
                    this.walkOffSide[0] = 0.0f; this.walkOffSide[1] = 0.0f;
                    this.walkOffUp[0] = 0.0f; this.walkOffUp[1] = 0.0f;
                }
            } else if (submergedAirborne) {
                float underwaterFade = class_3532.method_15363(dt / 0.22f, 0.0f, 1.0f);
                this.sprintTarget = 0.0f;
                this.sprintBlend = class_3532.method_16439(underwaterFade, this.sprintBlend, 0.0f);
                this.sprintSpeedFactor = class_3532.method_16439(underwaterFade, this.sprintSpeedFactor, 0.0f);
                this.walkBlend = class_3532.method_16439(underwaterFade, this.walkBlend, 0.0f);
                this.walkSpeedFactor = class_3532.method_16439(underwaterFade, this.walkSpeedFactor, 0.0f);
                if (this.sprintBlend <= 0.001f) {
                    this.sprintBlend = 0.0f;
                    this.sprintPhaseVelocity = 0.0f;
                }
                if (this.walkBlend <= 0.001f) {
                    this.walkBlend = 0.0f;
                    this.walkPhaseVelocity = 0.0f;
                }
            }
            // Otherwise airborne: keep the last swing state until landing
        } else {
            // With no player the sink pose drops to zero at once instead of fading.
            this.underwaterSinkPoseBlend = 0.0f;
        }

        // The idle clock and idle boosts advance whether or not a player is present.
        this.idleTime += dt;
        if (this.idleBoostLeftTarget > 0.0f) {
            this.idleBoostLeftTarget = Math.max(0.0f, this.idleBoostLeftTarget - dt * IDLE_BALANCE_DECAY);
        }
        if (this.idleBoostRightTarget > 0.0f) {
            this.idleBoostRightTarget = Math.max(0.0f, this.idleBoostRightTarget - dt * IDLE_BALANCE_DECAY);
        }
        // Boost levels move toward their targets with weight 1 - 0.45 = 0.55 per tick.
        float idleBoostLerp = 1.0f - (float) Math.pow(0.45f, dt * 20.0f);
        this.idleBoostLeft = class_3532.method_16439(idleBoostLerp, this.idleBoostLeft, this.idleBoostLeftTarget);
        this.idleBoostRight = class_3532.method_16439(idleBoostLerp, this.idleBoostRight, this.idleBoostRightTarget);
        this.updateIdleJitter(dt);

        // Jump spring step, with the same integration and rest snap as the legacy frame spring.
        float jumpAccel = -JUMP_STIFFNESS * this.jumpValue - JUMP_DAMPING * this.jumpVelocity;
        this.jumpVelocity += jumpAccel * dt;
        this.jumpValue += this.jumpVelocity * dt;
        if (Math.abs(this.jumpValue) < 0.0001f && Math.abs(this.jumpVelocity) < 0.0001f) {
            this.jumpValue = 0.0f;
            this.jumpVelocity = 0.0f;
        }

        // Once the impact spring rests, impactArm is cleared as well, so applyImpactRootMotion
        // matches no arm until the next trigger.
        float impactAccel = -IMPACT_STIFFNESS * this.impactValue - IMPACT_DAMPING * this.impactVelocity;
        this.impactVelocity += impactAccel * dt;
        this.impactValue += this.impactVelocity * dt;
        if (Math.abs(this.impactValue) < 0.0001f && Math.abs(this.impactVelocity) < 0.0001f) {
            this.impactValue = 0.0f;
            this.impactVelocity = 0.0f;
            this.impactArm = null;
        }

        float shieldImpactAccel = -SHIELD_IMPACT_STIFFNESS * this.shieldImpactValue - SHIELD_IMPACT_DAMPING * this.shieldImpactVelocity;
        this.shieldImpactVelocity += shieldImpactAccel * dt;
        this.shieldImpactValue += this.shieldImpactVelocity * dt;
        if (Math.abs(this.shieldImpactValue) < 0.0001f && Math.abs(this.shieldImpactVelocity) < 0.0001f) {
            this.shieldImpactValue = 0.0f;
            this.shieldImpactVelocity = 0.0f;
            this.shieldImpactArm = null;
        }

        // Both per-arm action springs use one stiffness and damping. Kicks are not touched here.
        for (int i = 0; i < 2; i++) {
            float actionAccel = -ACTION_ANIM_STIFFNESS * this.actionAnimValue[i] - ACTION_ANIM_DAMPING * this.actionAnimVelocity[i];
            this.actionAnimVelocity[i] += actionAccel * dt;
            this.actionAnimValue[i] += this.actionAnimVelocity[i] * dt;
            if (Math.abs(this.actionAnimValue[i]) < 0.0001f && Math.abs(this.actionAnimVelocity[i]) < 0.0001f) {
                this.actionAnimValue[i] = 0.0f;
                this.actionAnimVelocity[i] = 0.0f;
            }
        }

        // The sneak spring steps last, after its target was set from this tick's sneaking state.
        this.sneakSpring.tick(dt);
    }

    /**
     * Runs after the simulation with integrate true, so the stored walk and sprint arrays move
     * toward this tick's targets for both arms. The gate moves 1 - 0.72 = 0.28 of the way each
     * tick regardless of dt.
     */
    private void updateArmSwingTransforms() {
        for (class_1306 arm : class_1306.values()) {
            computeWalkSwing(arm, true);
            computeSprintSwing(arm, true);
            int armIndex = arm == class_1306.field_6182 ? 0 : 1;
            float gateLerp = 1.0f - (float) Math.pow(0.72f, 1.0);
            float targetGate = isSprintLateralTiltEnabled(arm) ? 1.0f : 0.0f;
            this.sprintLateralGate[armIndex] = class_3532.method_16439(gateLerp, this.sprintLateralGate[armIndex], targetGate);
        }
    }

    /**
     * Stays active while a sprint is requested or the blend is still fading above 0.001.
     */
    public boolean isSprintSwingActive() {
        return this.sprintTarget > 0.0f || this.sprintBlend > 0.001f;
    }

    public boolean isWalkSwingActive() {
        return this.walkBlend > 0.001f;
    }

    /**
     * Products of two smoothStep curves. Blend and speed factor at 0.5 each give 0.5 * 0.5 = 0.25.
     */
    public float getSprintBlendAlpha() {
        return smoothStep(this.sprintBlend) * smoothStep(this.sprintSpeedFactor);
    }

    public void applyToMatrix(Matrix4f matrix, float partialTicks, class_1306 currentArm) {
        applyToMatrix(matrix, partialTicks, currentArm, 1.0f);
    }

    /**
     * Applies the movement offset and the walk/sprint swing, then fall orbit, flight and sink
     * poses, all on an interpolated sample. locomotionWeight and the clip's movement influence
     * scale only when new keyframe moves are enabled. Returning early inside try still restores
     * the live state through finally.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, class_1306 currentArm, float locomotionWeight) {
        if (matrix == null) return;
        MotionFrame liveFrame = this.beginRenderSample(partialTicks);
        try {
            if (this.suppressWalkSway) return;
            boolean syncWalkArms = this.isWalkArmSyncActive();
            // Root space is used only when sync is active and its blend is at least 0.999. Partial
            // sync still uses local axes.
            boolean useSyncedRootSpace = syncWalkArms && this.getWalkArmSyncBlend() >= 0.999f;
            float keyframeScale = PunchyConfig.disableNewKeyframeMoves() ? 1.0f : class_3532.method_15363(locomotionWeight * this.getMovementInfluence(partialTicks, currentArm), 0.0f, 1.0f);
            float walkSprintScale = this.getWalkAndSprintForceScale() * keyframeScale;
            float othersScale = this.getRemainingProceduralForceScale() * keyframeScale;
            float rootScale = (useSyncedRootSpace ? SYNC_ROOT_MOTION_SCALE : 1.0f) * walkSprintScale;

            boolean skipWalkSway = false;
            // In root space the offset is placed along the camera right and forward vectors with
            // translateLocal. Otherwise offsetZ feeds the local Y of translate.
            if (!skipWalkSway && (this.offsetX != 0.0f || this.offsetZ != 0.0f)) {
                if (useSyncedRootSpace) {
                    matrix.translateLocal(
                            this.cameraRightX * (this.offsetX * rootScale) + this.cameraForwardX * (this.offsetZ * rootScale),
                            this.cameraRightY * (this.offsetX * rootScale) + this.cameraForwardY * (this.offsetZ * rootScale),
                            this.cameraRightZ * (this.offsetX * rootScale) + this.cameraForwardZ * (this.offsetZ * rootScale)
                    );
                } else {
                    matrix.translate(this.offsetX * rootScale, this.offsetZ * rootScale, 0.0f);
                }
            }

            SwingTransform walk = computeWalkSwing(currentArm, false);
            SwingTransform sprint = computeSprintSwing(currentArm, false);
            // Sprint weight for this arm after any pose-handler limits. SwingTransform.blend then
            // mixes walk toward sprint by it.
            float sprintAlpha = resolveSprintAlpha(currentArm, partialTicks);
            SwingTransform animationSwing = SwingTransform.blend(walk, sprint, sprintAlpha);
            if (animationSwing != null && currentArm != null) {
                int armIndex = currentArm == class_1306.field_6182 ? 0 : 1;
                // At sprintAlpha 0 the factor is 1, leaving the walk swing intact. At full sprint
                // it equals the arm's gate, so a closed gate zeroes yaw, roll and side offset.
                float gatedLateralProgress = class_3532.method_16439(sprintAlpha, 1.0f, this.sprintLateralGate[armIndex]);
                animationSwing = new SwingTransform(
                        animationSwing.rotX,
                        animationSwing.rotY * gatedLateralProgress,
                        animationSwing.rotZ * gatedLateralProgress,
                        animationSwing.offX * gatedLateralProgress,
                        animationSwing.offY,
                        animationSwing.offZ
                );
            }
            if (animationSwing != null) {
                float swingScale = walkSprintScale;
                // scaled() passes the factor through class_3532.method_15363 with bounds 0 and 2
                // before use.
                animationSwing = animationSwing.scaled(swingScale);
            }
            // Local application order is rotate X, Y, Z, then translate. Changing the order
            // changes the resulting pose.
            if (animationSwing != null && animationSwing.hasMotion()) {
                if (useSyncedRootSpace) {
                    applySwingRootSpace(matrix, animationSwing);
                } else {
                    matrix.rotateX(animationSwing.rotX);
                    matrix.rotateY(animationSwing.rotY);
                    matrix.rotateZ(animationSwing.rotZ);
                    matrix.translate(animationSwing.offX, animationSwing.offY, animationSwing.offZ);
                }
            }

            // Fall orbit motion
            applyFallOrbitMotion(matrix, currentArm, useSyncedRootSpace, othersScale);
            // Flight and sink poses ignore locomotionWeight and the force scales, so they apply at
            // full blend even when keyframes damp the other motion.
            applyFlightPoseMotion(matrix, currentArm);
            applyUnderwaterSinkPoseMotion(matrix, currentArm);
        } finally {
            this.endRenderSample(liveFrame);
        }
    }

    /**
     * The orbit for both arms. Unsynced arms get opposite roll signs and a half-turn phase offset,
     * so they alternate; synced arms share sign and phase.
     */
    private void applyFallOrbitMotion(Matrix4f matrix, class_1306 currentArm, boolean syncWalkArms, float othersScale) {
        if (matrix == null || currentArm == null) return;
        if (this.fallOrbitBlend <= 0.001f) return;

        int armIndex = currentArm == class_1306.field_6182 ? 0 : 1;
        float armSign = syncWalkArms ? 1.0f : (armIndex == 0 ? 1.0f : -1.0f);
        float phaseOffset = syncWalkArms ? 0.0f : (armSign < 0.0f ? (float)Math.PI : 0.0f);
        float phase = this.fallOrbitPhase + phaseOffset;
        // Eased blend times the remaining-procedural scale. A blend of 0.5 with scale 1 gives 0.5.
        float fallOrbitLerp = smoothStep(this.fallOrbitBlend) * othersScale;

        float forward = class_3532.method_15374(phase) * FALL_ORBIT_FWD_AMP * fallOrbitLerp;
        float up = class_3532.method_15362(phase) * FALL_ORBIT_UP_AMP * fallOrbitLerp;
        float pitch = class_3532.method_15374(phase + 0.35f) * FALL_ORBIT_PITCH_AMP * fallOrbitLerp;
        float roll = class_3532.method_15362(phase + 0.12f) * FALL_ORBIT_ROLL_AMP * fallOrbitLerp * armSign;

        // Synced mode shrinks rotations to 0.65 and offsets to 0.75, rotates about the camera
        // right and forward vectors, and translates with translateLocal along forward and up.
        if (syncWalkArms) {
            pitch *= 0.65f;
            roll *= 0.65f;
            forward *= 0.75f;
            up *= 0.75f;
            matrix.rotate(pitch, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
            matrix.rotate(roll, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
            matrix.translateLocal(
                    this.cameraForwardX * forward + this.cameraUpX * up,
                    this.cameraForwardY * forward + this.cameraUpY * up,
                    this.cameraForwardZ * forward + this.cameraUpZ * up
            );
            return;
        }

        // Local mode: pitch about X, roll about Z, then forward goes into local Y and up into
        // local Z.
        matrix.rotateX(pitch);
        matrix.rotateZ(roll);
        matrix.translate(0.0f, forward, up);
    }

    /**
     * Blends in an inward yaw, forward and vertical offsets, and a sway that grows only at speed.
     * The player is read directly from class_310.method_1551() here, not from tick().
     */
    private void applyFlightPoseMotion(Matrix4f matrix, class_1306 currentArm) {
        if (matrix == null || currentArm == null) return;
        if (this.flightPoseBlend <= 0.001f) return;

        // Progress is scaled by 1.12 so the eased curve reaches its end before the blend does. A
        // blend of 0.5 gives 0.56 into Easing.easeOutBack.
        float raisedProgress = class_3532.method_15363(this.flightPoseBlend * FLIGHT_POSE_BACK_HIGH_SCALE, 0.0f, 1.0f);
        float easedPose = class_3532.method_15363(Easing.easeOutBack(raisedProgress), 0.0f, 1.0f);

        class_746 player = class_310.method_1551().field_1724;
        class_243 velocity = player == null ? null : player.method_18798();
        float horizontalSpeed = velocity == null ? 0.0f : (float) velocity.method_1033();
        float speedFactor;
        // The speed factor uses the first range when method_6128() is true and the second
        // otherwise: (speed - 0.16) / 0.69, where 0.69 is 0.85 - 0.16.
        if (player != null && player.method_6128()) {
            speedFactor = class_3532.method_15363((horizontalSpeed - ELYTRA_POSE_SPEED_MIN) / 1.2f, 0.0f, 1.0f);
        } else {
            speedFactor = class_3532.method_15363((horizontalSpeed - CREATIVE_POSE_SPEED_MIN) / 0.69000006f, 0.0f, 1.0f);
        }
        float poseSpeedBlend = smoothStep(speedFactor);
        // Cubing the smoothed speed keeps sway small until speed is near the top of the range. A
        // poseSpeedBlend of 0.5 leaves 0.125.
        float sustainedPose = easedPose * poseSpeedBlend * poseSpeedBlend * poseSpeedBlend;

        float animTime = player == null ? 0.0f : player.field_6012;
        float swaySpeed = FLIGHT_POSE_SWAY_SPEED;
        // The sway sign is -1 for class_1306.field_6182 and +1 for other arms, so the two arms
        // sway in opposite directions.
        float armSign = currentArm == class_1306.field_6182 ? -1.0f : 1.0f;

        float inwardAngle = (float) Math.toRadians(FLIGHT_POSE_INWARD_DEGREES) * easedPose;
        if (currentArm == class_1306.field_6182) {
            matrix.rotateY(inwardAngle);
        } else {
            matrix.rotateY(-inwardAngle);
        }

        float side = FLIGHT_POSE_SIDE + class_3532.method_15374(animTime * swaySpeed) * FLIGHT_POSE_SWAY_SIDE_AMP * armSign;
        side *= sustainedPose;
        float forward = FLIGHT_POSE_FORWARD * easedPose;
        float up = FLIGHT_POSE_UP * easedPose + class_3532.method_15374(animTime * swaySpeed * 0.25f + 0.6f) * FLIGHT_POSE_SWAY_UP_AMP * sustainedPose;
        float forwardOffset = forward;
        float verticalOffset = up;
        float liftOffset = FLIGHT_POSE_LIFT * easedPose;
        // Offsets go into local X, Y and Z as side, forward plus lift, and vertical.
        matrix.translate(side, forwardOffset + liftOffset, verticalOffset);
    }

    /**
     * Applies the sink pose with a linear blend. The inward yaw and side offset mirror between
     * arms by armSign and the yaw direction.
     */
    private void applyUnderwaterSinkPoseMotion(Matrix4f matrix, class_1306 currentArm) {
        if (matrix == null || currentArm == null) return;
        if (this.underwaterSinkPoseBlend <= 0.001f) return;

        float easedPose = this.underwaterSinkPoseBlend;
        float armSign = currentArm == class_1306.field_6182 ? -1.0f : 1.0f;
        float inwardAngle = UNDERWATER_SINK_POSE_INWARD_YAW * easedPose;
        if (currentArm == class_1306.field_6182) {
            matrix.rotateY(inwardAngle);
        } else {
            matrix.rotateY(-inwardAngle);
        }

        matrix.rotateX(UNDERWATER_SINK_POSE_PITCH * easedPose);
        matrix.rotateZ(UNDERWATER_SINK_POSE_ROLL * easedPose * armSign);
        matrix.translate(
                -UNDERWATER_SINK_POSE_SIDE * easedPose * armSign,
                UNDERWATER_SINK_POSE_FORWARD * easedPose,
                -UNDERWATER_SINK_POSE_UP * easedPose
        );
        debugUnderwaterSinkPoseApply(currentArm, easedPose);
    }

    /**
     * Returns a nonzero target only when player.method_6128() is true and the elytra animation is
     * enabled: (speed - 0.55) / 1.2, so speed 1.15 gives 0.5. Ground, method_5681(), method_5799()
     * and the swim clip all return 0.
     */
    private float resolveFlightPoseTargetBlend(class_746 player) {
        if (player == null || this.suppressWalkSway) return 0.0f;
        if (player.method_24828() || player.method_5681() || player.method_5799()) return 0.0f;
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.SWIMING_CLIP) {
            return 0.0f;
        }

        if (player.method_6128() && PunchyConfig.enableElytraFlightAnimation()) {
            class_243 velocity = player.method_18798();
            float speed = velocity == null ? 0.0f : (float) velocity.method_1033();
            return class_3532.method_15363((speed - ELYTRA_POSE_SPEED_MIN) / 1.2f, 0.0f, 1.0f);
        }

        return 0.0f;
    }

    /**
     * Checks run in a fixed order, and the first failing one records its reason and returns 0. The
     * returned value is at least 1.0 because of the Math.max, so once every check passes the blend
     * approaches 1 at the fixed rise rate.
     */
    private float resolveUnderwaterSinkPoseTargetBlend(class_746 player) {
        class_310 client = class_310.method_1551();
        if (player == null || client == null || client.field_1690 == null || this.suppressWalkSway) {
            debugUnderwaterSinkPoseState("invalid_context", player, 0.0f, false, false, 0.0f);
            return 0.0f;
        }
        boolean submerged = player.method_5869() || player.method_5777(class_3486.field_15517);
        if (!submerged) {
            debugUnderwaterSinkPoseState("not_submerged", player, 0.0f, false, false, 0.0f);
            return 0.0f;
        }
        if (player.method_5681() || player.method_31549().field_7479 || player.method_6128()) {
            debugUnderwaterSinkPoseState("swimming_or_flying", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        if (client.field_1690.field_1903.method_1434()) {
            debugUnderwaterSinkPoseState("jump_pressed", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        if (hasSolidSupportAtFeet(player)) {
            debugUnderwaterSinkPoseState("solid_support", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        // Any input magnitude above 0.05, or any of the four held checks on field_1690, cancels
        // the pose.
        boolean moving = Math.abs(player.field_6250) > 0.05f
            || Math.abs(player.field_6212) > 0.05f
            || client.field_1690.field_1894.method_1434()
            || client.field_1690.field_1881.method_1434()
            || client.field_1690.field_1913.method_1434()
            || client.field_1690.field_1849.method_1434();
        if (moving) {
            debugUnderwaterSinkPoseState("wasd_active", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        class_243 velocity = player.method_18798();
        float downwardSpeed = velocity == null ? 0.0f : (float) Math.max(0.0, -velocity.field_1351);
        float target = class_3532.method_15363((downwardSpeed - UNDERWATER_SINK_POSE_DESCEND_MIN) / (UNDERWATER_SINK_POSE_DESCEND_MAX - UNDERWATER_SINK_POSE_DESCEND_MIN), 0.0f, 1.0f);
        float resolved = Math.max(1.0f, target);
        debugUnderwaterSinkPoseState("active_idle_sink", player, resolved, submerged, false, downwardSpeed);
        return resolved;
    }

    /**
     * Samples a 3 by 3 grid 0.05 below the bounding box bottom and returns true on the first
     * sample whose state answers method_51366 true. Insets are a quarter of the width, at most
     * 0.2. A width of 0.6 gives an inset of 0.15, with samples at min + 0.15, max - 0.15 and the
     * center.
     */
    private boolean hasSolidSupportAtFeet(class_746 player) {
        if (player == null || player.method_37908() == null) {
            return false;
        }
        class_238 bb = player.method_5829();
        double feetY = bb.field_1322 - 0.05;
        double minX = bb.field_1323;
        double maxX = bb.field_1320;
        double minZ = bb.field_1321;
        double maxZ = bb.field_1324;
        double insetX = Math.min(0.20, (maxX - minX) * 0.25);
        double insetZ = Math.min(0.20, (maxZ - minZ) * 0.25);
        double[] xs = new double[]{minX + insetX, maxX - insetX, (minX + maxX) * 0.5};
        double[] zs = new double[]{minZ + insetZ, maxZ - insetZ, (minZ + maxZ) * 0.5};
        for (double sampleX : xs) {
            for (double sampleZ : zs) {
                class_2338 sample = class_2338.method_49637(sampleX, feetY, sampleZ);
                if (player.method_37908().method_8320(sample).method_51366()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFlightPoseActive() {
        return this.flightPoseBlend > 0.001f;
    }

    public float getFlightPoseBlend() {
        return this.flightPoseBlend;
    }

    public boolean isUnderwaterSinkPoseActive() {
        return this.underwaterSinkPoseBlend > 0.001f;
    }

    public float getUnderwaterSinkPoseBlend() {
        return this.underwaterSinkPoseBlend;
    }

    /**
     * Records the reason and target only when either changes: the reason by text, the target by
     * 0.01 or more. It writes nothing else.
     */
    private void debugUnderwaterSinkPoseState(String reason, class_746 player, float target, boolean submerged, boolean moving, float downwardSpeed) {
        if (safeEquals(this.lastLoggedUnderwaterSinkReason, reason) && Math.abs(this.lastLoggedUnderwaterSinkTarget - target) < 0.01f) return;
        this.lastLoggedUnderwaterSinkReason = reason;
        this.lastLoggedUnderwaterSinkTarget = target;
    }

    /**
     * Records the blend when it has moved by 0.02 or more or the recorded target differs by 0.01
     * or more.
     */
    private void debugUnderwaterSinkPoseBlend(class_746 player, float target) {
        if (Math.abs(this.lastLoggedUnderwaterSinkBlend - this.underwaterSinkPoseBlend) < 0.02f
            && Math.abs(this.lastLoggedUnderwaterSinkTarget - target) < 0.01f) return;
        this.lastLoggedUnderwaterSinkBlend = this.underwaterSinkPoseBlend;
    }

    private void debugUnderwaterSinkPoseApply(class_1306 arm, float easedBlend) {
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Moves current toward target by at most maxStep. From 0.3 toward 1 with a step of 0.0222 it
     * gives 0.3222, and it lands exactly on target once within a step.
     */
    private static float approach(float current, float target, float maxStep) {
        float delta = target - current;
        if (Math.abs(delta) <= maxStep) {
            return target;
        }
        return current + Math.copySign(maxStep, delta);
    }

    private static String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * Rotates about the camera right, up and forward vectors, then translates with translateLocal.
     * offX maps to right, offY to forward and offZ to up. Zero components are skipped.
     */
    private void applySwingRootSpace(Matrix4f matrix, SwingTransform swing) {
        if (matrix == null || swing == null) {
            return;
        }
        if (swing.rotX != 0.0f) {
            matrix.rotate(swing.rotX, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
        }
        if (swing.rotY != 0.0f) {
            matrix.rotate(swing.rotY, this.cameraUpX, this.cameraUpY, this.cameraUpZ);
        }
        if (swing.rotZ != 0.0f) {
            matrix.rotate(swing.rotZ, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
        }
        if (swing.offX != 0.0f || swing.offY != 0.0f || swing.offZ != 0.0f) {
            matrix.translateLocal(
                    this.cameraRightX * swing.offX + this.cameraForwardX * swing.offY + this.cameraUpX * swing.offZ,
                    this.cameraRightY * swing.offX + this.cameraForwardY * swing.offY + this.cameraUpY * swing.offZ,
                    this.cameraRightZ * swing.offX + this.cameraForwardZ * swing.offY + this.cameraUpZ * swing.offZ
            );
        }
    }

    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, class_1306 currentArm) {
        applyRootSpaceMotion(matrix, partialTicks, currentArm, 1.0f);
    }

    /**
     * Applies jump, sneak, impact and idle motion on an interpolated sample. The
     * remaining-procedural scale is read here, but keyframeScale applies only to jump, sneak and
     * idle; the impact motion gets the sync and force scales without it.
     */
    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, class_1306 currentArm, float locomotionWeight) {
        if (matrix == null) return;
        MotionFrame liveFrame = this.beginRenderSample(partialTicks);
        try {
            if (this.suppressWalkSway) return;
            boolean syncWalkArms = this.isWalkArmSyncActive();
            float keyframeScale = PunchyConfig.disableNewKeyframeMoves() ? 1.0f : class_3532.method_15363(locomotionWeight * this.getMovementInfluence(partialTicks, currentArm), 0.0f, 1.0f);
            float othersScale = this.getRemainingProceduralForceScale();
            float rootScale = (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * othersScale * keyframeScale;

            // Legacy mode renders the per-frame jump spring along its own camera up vector.
            boolean legacyJumpFallback = PunchyConfig.disableNewKeyframeMoves();
            float renderedJumpValue = legacyJumpFallback ? this.legacyJumpValue : this.jumpValue;
            float upX = legacyJumpFallback ? this.legacyCameraUpX : this.cameraUpX;
            float upY = legacyJumpFallback ? this.legacyCameraUpY : this.cameraUpY;
            float upZ = legacyJumpFallback ? this.legacyCameraUpZ : this.cameraUpZ;
            // The jump value moves the root along the chosen up vector and adds an X rotation. A
            // value of -0.028 with scale 1 gives an offset of -0.0238 and a rotation of -0.0462
            // rad.
            if (renderedJumpValue != 0.0f) {
                float jumpOffset = renderedJumpValue * JUMP_OFFSET_SCALE * rootScale;
                matrix.translateLocal(upX * jumpOffset, upY * jumpOffset, upZ * jumpOffset);
                matrix.rotateX(renderedJumpValue * JUMP_ROT_SCALE * rootScale);
            }

            // The sneak spring uses the jump scales and always the tick camera up vector, even in
            // legacy mode.
            float sneakOffset = this.sneakSpring.offset();
            if (sneakOffset != 0.0f) {
                float sneakOffsetWorld = sneakOffset * JUMP_OFFSET_SCALE * rootScale;
                matrix.translateLocal(
                    this.cameraUpX * sneakOffsetWorld,
                    this.cameraUpY * sneakOffsetWorld,
                    this.cameraUpZ * sneakOffsetWorld
                );
                matrix.rotateX(sneakOffset * JUMP_ROT_SCALE * rootScale);
            }

            applyImpactRootMotion(matrix, currentArm, (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * othersScale, syncWalkArms);

            if (this.suppressWalkSway) return;

            // Three terms at different rates from the idle phase: bob along up, sway along
            // forward, roll about X. At weight 1 and scale 1, intensity is 2.6, so the amplitudes
            // are 0.039, 0.052 and 0.0312.
            if (this.idleWeight > 0.0f && IDLE_INTENSITY != 0.0f) {
                float baseSpeed = Math.max(0.01f, IDLE_SPEED);
                float idlePhase = this.idleTime * baseSpeed;
                float intensity = IDLE_INTENSITY * this.idleWeight * rootScale;
                float bob = class_3532.method_15374(idlePhase * 1.35f) * 0.015f * intensity;
                float sway = class_3532.method_15374(idlePhase * 0.9f + 1.2f) * 0.020f * intensity;
                float roll = class_3532.method_15374(idlePhase * 0.75f + 0.5f) * 0.012f * intensity;

                matrix.translateLocal(
                    this.cameraForwardX * sway + this.cameraUpX * bob,
                    this.cameraForwardY * sway + this.cameraUpY * bob,
                    this.cameraForwardZ * sway + this.cameraUpZ * bob
                );
                matrix.rotateX(roll);
            }
        } finally {
            this.endRenderSample(liveFrame);
        }
    }

    /**
     * Impact recoil only, with sync forced off, so only the arm stored in impactArm moves.
     */
    public void applyActionRootMotion(Matrix4f matrix, float partialTicks, class_1306 currentArm) {
        if (matrix == null) return;
        MotionFrame liveFrame = this.beginRenderSample(partialTicks);
        try {
            float othersScale = this.getRemainingProceduralForceScale();
            applyImpactRootMotion(matrix, currentArm, othersScale, false);
        } finally {
            this.endRenderSample(liveFrame);
        }
    }

    /**
     * Recoil pushes along forward opposite the impact value, with a smaller lift along up and an X
     * rotation. A value of 0.225 at scale 1 gives recoil -0.5625, lift 0.1125 and rotation -0.135
     * rad. When synced, both arms receive it.
     */
    private void applyImpactRootMotion(Matrix4f matrix, class_1306 currentArm, float rootScale, boolean syncWalkArms) {
        if (this.impactValue == 0.0f) return;
        if (!syncWalkArms && currentArm != this.impactArm) return;

        float recoil = (-this.impactValue) * 2.5f * rootScale;
        float lift = (this.impactValue * 0.5f) * rootScale;
        matrix.translateLocal(
            this.cameraForwardX * recoil + this.cameraUpX * lift,
            this.cameraForwardY * recoil + this.cameraUpY * lift,
            this.cameraForwardZ * recoil + this.cameraUpZ * lift
        );
        matrix.rotateX(-this.impactValue * 0.6f * rootScale);
    }

    /**
     * Applies the yaw tilts about camera up and forward and the pitch tilt about camera right,
     * then moves along camera up by the pitch offset. All are scaled by the remaining-procedural
     * force.
     */
    public void applyCameraLookToRoot(Matrix4f matrix, float partialTicks) {
        if (matrix == null) return;
        MotionFrame liveFrame = this.beginRenderSample(partialTicks);
        try {
            if (this.suppressWalkSway) return;
            float othersScale = this.getRemainingProceduralForceScale();
            if (this.cameraTiltY != 0.0f) {
                matrix.rotate(this.cameraTiltY * othersScale, this.cameraUpX, this.cameraUpY, this.cameraUpZ);
            }
            if (this.cameraTiltZ != 0.0f) {
                matrix.rotate(this.cameraTiltZ * othersScale, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
            }
            if (this.cameraPitchTiltX != 0.0f) {
                matrix.rotate(this.cameraPitchTiltX * othersScale, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
            }
            if (this.cameraPitchOffset != 0.0f) {
                matrix.translate(this.cameraUpX * this.cameraPitchOffset * othersScale, this.cameraUpY * this.cameraPitchOffset * othersScale, this.cameraUpZ * this.cameraPitchOffset * othersScale);
            }
        } finally {
            this.endRenderSample(liveFrame);
        }
    }

    /**
     * Skipped entirely when arm physics is disabled in config. Unlike the other render paths it
     * does not check suppressWalkSway.
     */
    public void applyCameraYawLagToArm(Matrix4f matrix, float partialTicks) {
        if (matrix == null) return;
        if (PunchyConfig.disableArmPhysics()) return;
        MotionFrame liveFrame = this.beginRenderSample(partialTicks);
        try {
            if (this.cameraArmTiltY != 0.0f) {
                float othersScale = this.getRemainingProceduralForceScale();
                matrix.rotateY(this.cameraArmTiltY * othersScale);
            }
        } finally {
            this.endRenderSample(liveFrame);
        }
    }

    /**
     * Converts a per-step angle change into a 1/60 s equivalent. At dt = 0.05 the factor is 0.0167
     * / 0.05, or 1/3.
     */
    private static float normalizeLookDelta(float rawDelta, float dt) {
        return rawDelta * (CAMERA_LOOK_REFERENCE_DT / Math.max(dt, CAMERA_LOOK_MIN_DT));
    }

    /**
     * Sub-steps the spring at 1/120 s or less, about six steps per 0.05 s tick, to keep the stiff
     * spring stable. At the tilt limit the position is clamped, and only outward velocity is
     * zeroed, so it can still spring back.
     */
    private void stepCameraArmTiltSpring(float targetTiltY, float dt) {
        float remainingDt = Math.max(dt, 0.0f);
        while (remainingDt > 0.0f) {
            float step = Math.min(remainingDt, CAMERA_LOOK_SPRING_STEP_DT);
            float yawAccel = CAMERA_YAW_ARM_TILT_STIFFNESS * (targetTiltY - this.cameraArmTiltY)
                    - CAMERA_YAW_ARM_TILT_DAMPING * this.cameraArmTiltYVelocity;
            this.cameraArmTiltYVelocity += yawAccel * step;
            this.cameraArmTiltY += this.cameraArmTiltYVelocity * step;

            if (this.cameraArmTiltY > CAMERA_YAW_ARM_TILT_MAX) {
                this.cameraArmTiltY = CAMERA_YAW_ARM_TILT_MAX;
                if (this.cameraArmTiltYVelocity > 0.0f) {
                    this.cameraArmTiltYVelocity = 0.0f;
                }
            } else if (this.cameraArmTiltY < -CAMERA_YAW_ARM_TILT_MAX) {
                this.cameraArmTiltY = -CAMERA_YAW_ARM_TILT_MAX;
                if (this.cameraArmTiltYVelocity < 0.0f) {
                    this.cameraArmTiltYVelocity = 0.0f;
                }
            }

            remainingDt -= step;
        }
    }

    public float getCameraRightX() {
        return this.cameraRightX;
    }

    public float getCameraRightY() {
        return this.cameraRightY;
    }

    public float getCameraRightZ() {
        return this.cameraRightZ;
    }

    /**
     * The active arm gets the full push, the other arm 0.6, and both get 0.85 when synced. A value
     * of 0.1125 pushes 0.5625 along forward on the active arm. A zero value or null arms returns
     * early, and finally still restores the live state.
     */
    public void applyShieldImpactToRoot(Matrix4f matrix, float partialTicks, class_1306 currentArm) {
        if (matrix == null) return;
        MotionFrame liveFrame = this.beginRenderSample(partialTicks);
        try {
            boolean syncWalkArms = this.isWalkArmSyncActive();
            float othersScale = this.getRemainingProceduralForceScale();
            if (this.shieldImpactValue == 0.0f || this.shieldImpactArm == null || currentArm == null) {
                return;
            }
            float multiplier = (syncWalkArms ? 0.85f : (currentArm == this.shieldImpactArm ? 1.0f : 0.6f)) * othersScale;
            float pushBack = this.shieldImpactValue * 5.0f * multiplier;
            matrix.translateLocal(this.cameraForwardX * pushBack, this.cameraForwardY * pushBack, this.cameraForwardZ * pushBack);
            matrix.rotateX(-this.shieldImpactValue * 0.5f * multiplier);
        } finally {
            this.endRenderSample(liveFrame);
        }
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    public float getJumpValue() {
        return this.jumpValue;
    }

    public float getImpactValue() {
        return this.impactValue;
    }

    public float getShieldImpactValue() {
        return this.shieldImpactValue;
    }

    /**
     * A null arm reads 0. Otherwise the value comes from the slot for that arm.
     */
    public float getActionAnimValue(class_1306 arm) {
        if (arm == null) {
            return 0.0f;
        }
        return this.actionAnimValue[arm == class_1306.field_6182 ? 0 : 1];
    }

    /**
     * Returns the kicks accumulated since the last call and clears them, so each kick is consumed
     * once per arm.
     */
    public float consumeActionAnimKick(class_1306 arm) {
        if (arm == null) {
            return 0.0f;
        }
        int idx = arm == class_1306.field_6182 ? 0 : 1;
        float value = this.actionAnimKick[idx];
        this.actionAnimKick[idx] = 0.0f;
        return value;
    }

    public float getIdleTime() {
        return this.idleTime;
    }

    public float getIdleWeight() {
        return this.idleWeight;
    }

    public void triggerIdleBalance(class_1306 arm) {
    }

    private float getIdleBoost(class_1306 arm) {
        if (arm == null) {
            return 0.0f;
        }
        return arm == class_1306.field_6182 ? this.idleBoostLeft : this.idleBoostRight;
    }

    private float getIdleJitter(class_1306 arm) {
        if (arm == null) {
            return 0.0f;
        }
        return arm == class_1306.field_6182 ? this.idleJitterLeft : this.idleJitterRight;
    }

    /**
     * Each side counts down on its own. On expiry it draws a new target of method_43057() * 2 - 1
     * and a new interval between 0.35 and 0.8 s. Levels move toward their targets with weight 1 -
     * 0.65 = 0.35 per tick.
     */
    private void updateIdleJitter(float dt) {
        this.idleJitterLeftTimer -= dt;
        if (this.idleJitterLeftTimer <= 0.0f) {
            this.idleJitterLeftTarget = this.idleJitterRandom.method_43057() * 2.0f - 1.0f;
            this.idleJitterLeftTimer = class_3532.method_16439(this.idleJitterRandom.method_43057(), IDLE_BALANCE_JITTER_MIN, IDLE_BALANCE_JITTER_MAX);
        }
        this.idleJitterRightTimer -= dt;
        if (this.idleJitterRightTimer <= 0.0f) {
            this.idleJitterRightTarget = this.idleJitterRandom.method_43057() * 2.0f - 1.0f;
            this.idleJitterRightTimer = class_3532.method_16439(this.idleJitterRandom.method_43057(), IDLE_BALANCE_JITTER_MIN, IDLE_BALANCE_JITTER_MAX);
        }
        float jitterLerp = 1.0f - (float) Math.pow(0.65f, dt * 20.0f);
        this.idleJitterLeft = class_3532.method_16439(jitterLerp, this.idleJitterLeft, this.idleJitterLeftTarget);
        this.idleJitterRight = class_3532.method_16439(jitterLerp, this.idleJitterRight, this.idleJitterRightTarget);
    }

    /**
     * Compares the state at player.method_24515().method_10074() against class_2246.field_10030. A
     * missing player or world gives false.
     */
    private static boolean isStandingOnSlime(class_746 player) {
        if (player == null || player.method_37908() == null) {
            return false;
        }
        return player.method_37908().method_8320(player.method_24515().method_10074()).method_27852(class_2246.field_10030);
    }

    /**
     * Checks run in order: config and intensity, sway suppression, submerged without ground,
     * player.method_5624(), blocking player states, incompatible use items, an active swim clip.
     * Only then does it require field_6250 above 0.1 or horizontal speed above 0.05.
     */
    private boolean shouldApplySprintSwing(class_746 player) {
        if (player == null) return false;
        if (!PunchyConfig.enableSprintArmSwing() || PunchyConfig.getSprintArmSwingIntensity() <= 0.0f) {
            return false;
        }
        if (this.suppressWalkSway) {
            // Riding a boat — sprinting is not applicable, keep sway off.
            return false;
        }
        if (isSubmergedWithoutGround(player)) return false;
        if (!player.method_5624()) return false;
        if (player.method_18276() || player.method_5681() || player.method_6128()) return false;
        // Only sprint-compatible use-items (spears, or anything but bows, crossbows and tridents) keep the swing.
        if (player.method_6115() && !isSprintCompatibleUseItem(player)) return false;
        // The swim clip drives the arms itself.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        return player.field_6250 > 0.1f || player.field_42108.method_48566() > 0.05f;
    }

    /**
     * Limits the sprint weight per arm while a pose clip plays. Dual-handed poses and clips on the
     * allowed lists keep the full weight. The pose's own arm gets 0, or a rising share while its
     * rebase return runs. After the clip stops, the arm is scaled by the blend-out progress.
     */
    private float resolveSprintAlpha(class_1306 currentArm, float partialTicks) {
        float sprintAlpha = smoothStep(this.sprintBlend) * smoothStep(this.sprintSpeedFactor);
        if (sprintAlpha <= 0.0001f || currentArm == null) {
            return sprintAlpha;
        }
        if (PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()) {
            return sprintAlpha;
        }
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isSprintBlendAllowedDuringPrimaryPose(currentClip)) {
            return sprintAlpha;
        }

        class_1306 activeArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            if (activeArm != null
                    && activeArm == currentArm
                    && PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()) {
                return sprintAlpha * PunchyAnimationManager.POSE_HANDLER.getBlendOutProgress(partialTicks);
            }
            return sprintAlpha;
        }

        if (activeArm != null && activeArm == currentArm) {
            if (PunchyAnimationManager.POSE_HANDLER.isRebaseReturnToOriginActive()) {
                return sprintAlpha * PunchyAnimationManager.POSE_HANDLER.getRebaseReturnToOriginProgress(partialTicks);
            }
            return 0.0f;
        }
        return sprintAlpha;
    }

    /**
     * Any one list matching allows the sprint blend to stay on during the pose clip.
     */
    private boolean isSprintBlendAllowedDuringPrimaryPose(AnimationClip clip) {
        return isSprintBlendAllowedDuringEquip(clip)
                || isSprintBlendAllowedDuringAttack(clip)
                || isSprintBlendAllowedDuringMining(clip)
                || isSprintBlendAllowedDuringUseItem(clip);
    }

    private boolean isSprintBlendAllowedDuringEquip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        return "hand_in".equals(name)
                || "hand_out".equals(name)
                || name.startsWith("hand_in_")
                || name.startsWith("hand_out_");
    }

    /**
     * Besides the named clips, any name that contains "attack" or starts with "punch" after
     * trimming and lowercasing is allowed, for example "Heavy_Attack_2".
     */
    private boolean isSprintBlendAllowedDuringAttack(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
                || PunchyAnimationManager.isClipNamed(clip, "attack_mace")
                || PunchyAnimationManager.isClipNamed(clip, "attack_trident")
                || PunchyAnimationManager.isClipNamed(clip, "attack_spear")
                || PunchyAnimationManager.isClipNamed(clip, "punch")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("attack") || normalized.startsWith("punch");
    }

    /**
     * Besides the named clips, any name that contains "mining" or starts with "new_punch_" after
     * normalizing is allowed.
     */
    private boolean isSprintBlendAllowedDuringMining(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "mining")
                || PunchyAnimationManager.isClipNamed(clip, "mining_foward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_forward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_sideways")
                || PunchyAnimationManager.isClipNamed(clip, "mining_digging")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("mining")
                || normalized.contains("mining")
                || normalized.startsWith("new_punch_");
    }

    private boolean isSprintBlendAllowedDuringUseItem(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "interact")
                || PunchyAnimationManager.isClipNamed(clip, "use_eat")
                || PunchyAnimationManager.isClipNamed(clip, "use_drink")
                || PunchyAnimationManager.isClipNamed(clip, "use_item")
                || PunchyAnimationManager.isClipNamed(clip, "useitem")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_foward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_forward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_digging")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("interact")
                || normalized.equals("interaction")
                || normalized.equals("use_item")
                || normalized.equals("useitem")
                || normalized.equals("use_eat")
                || normalized.equals("use_drink")
                || normalized.startsWith("mining_use_")) {
            return true;
        }
        // As a last resort, any clip is allowed while the player is using a sprint-compatible
        // item.
        class_310 client = class_310.method_1551();
        return client != null
                && client.field_1724 != null
                && isSprintCompatibleUseItem(client.field_1724);
    }

    /**
     * Mirrors the sprint checks but needs no method_5624(). In water it needs the walk-on-water
     * machine's trigger or gap state. It engages once moveFactor exceeds 0.02.
     */
    private boolean shouldApplyWalkSwing(class_746 player, float moveFactor) {
        if (player == null) return false;
        if (!PunchyConfig.enableCustomWalk()) return false;
        if (this.suppressWalkSway) {
            // Riding a boat — walk swing is not applicable, keep sway off.
            return false;
        }
        if (isSubmergedWithoutGround(player)) return false;
        if (player.method_18276() || player.method_5681() || player.method_6128()) return false;
        // Only sprint-compatible use-items (spears, or anything but bows, crossbows and tridents) keep the swing.
        if (player.method_6115() && !isSprintCompatibleUseItem(player)) return false;
        if (player.method_5799() || player.method_5869() || player.method_5777(class_3486.field_15517)) {
            class_310 client = class_310.method_1551();
            if (!PunchyClient.getWalkOnWaterStateMachine().isTriggerActiveOrInGap(client)) {
                return false;
            }
        }
        return moveFactor > 0.02f;
    }

    /**
     * Reads isGrounded, which render samples overwrite with the interpolated frame, so calls
     * during a render sample see the sampled value.
     */
    private boolean isSubmergedWithoutGround(class_746 player) {
        if (player == null) return false;
        // Underwater and not standing on anything.
        return player.method_5869() && !this.isGrounded;
    }

    /**
     * Builds a walk target for one arm from its phase, plus a half turn for non-slot-0 arms. With
     * integrate true and the player on animation ground it moves the stored slot toward that
     * target. It returns the stored values, blended toward a shared slot-0 swing when sync is
     * active.
     */
    private SwingTransform computeWalkSwing(class_1306 currentArm, boolean integrate) {
        if (currentArm == null) return SwingTransform.empty();
        boolean syncWalkArms = this.isWalkArmSyncActive();
        float syncBlend = this.getWalkArmSyncBlend();

        float walkEased = smoothStep(this.walkBlend);
        // In the air the speed factor is replaced by 1, but the frozen arrays are what gets
        // returned, so this only affects the unused target.
        float effectiveSpeed = this.animGrounded ? this.walkSpeedFactor : 1.0f;
        float weight = walkEased * effectiveSpeed;
        int armIndex = currentArm == class_1306.field_6182 ? 0 : 1;
        int sourceIndex = armIndex;
        float armSign = (armIndex == 0) ? 1.0f : -1.0f;
        float phaseOffset = (armSign < 0.0f) ? (float) Math.PI : 0.0f;
        float phase = this.walkPhase + phaseOffset;

        float targetRotX = 0.0f;
        float targetRotY = 0.0f;
        float targetRotZ = 0.0f;
        float targetOffSide = 0.0f;
        float targetOffUp = 0.0f;

        if (weight > 0.0001f) {
            float stride = class_3532.method_15374(phase);
            float stride2 = class_3532.method_15374(phase * 2.0f + 0.35f);
            float forwardStep = class_3532.method_15374(phase + 0.4f);
            float contact = Math.abs(stride);

            targetRotX = (WALK_PITCH_AMP * stride + WALK_PITCH_AMP_2 * stride2 * 0.55f) * weight;
            targetRotY = (WALK_YAW_AMP * class_3532.method_15374(phase + 1.1f) * 0.75f
                    + WALK_YAW_AMP_2 * class_3532.method_15374(phase * 2.0f + 0.2f) * 0.5f) * weight * armSign
                    + (WALK_INWARD_YAW * weight * armSign);
            targetRotZ = (WALK_ROLL_AMP * class_3532.method_15362(phase + 0.35f) * 0.8f
                    + WALK_ROLL_AMP_2 * class_3532.method_15374(phase * 1.4f + 0.3f) * 0.45f) * weight * armSign
                    + (WALK_INWARD_ROLL * weight * armSign);

            // Side offset follows forwardStep with mirrored sign per arm. The up offset adds a
            // term that dips with the absolute stride and a small term at twice the stride rate.
            float targetSide = forwardStep * WALK_SIDE_AMP * 0.7f * weight * armSign;
            float sideUp = stride * stride * WALK_SIDE_UP_AMP * 0.35f * weight;
            targetOffSide = targetSide;
            targetOffUp = (-contact * WALK_UP_AMP * 0.55f + class_3532.method_15362(phase * 2.0f + 0.2f) * WALK_UP_AMP * 0.25f) * weight + sideUp;

            targetRotX *= WALK_TILT_BOOST;
            targetRotY *= WALK_TILT_BOOST;
            targetRotZ *= WALK_TILT_BOOST;
        }

        if (integrate && animGrounded) {
            // Weight is 1 - 0.6^(dt * 20), which is 0.4 per 0.05 s tick.
            float lerpTime = sprintDt > 0.0f ? sprintDt : TICK_DELTA_SECONDS;
            float lerpFactor = 1.0f - (float) Math.pow(0.60f, lerpTime * 20.0f);
            this.walkRotX[sourceIndex] = class_3532.method_16439(lerpFactor, this.walkRotX[sourceIndex], targetRotX);
            this.walkRotY[sourceIndex] = class_3532.method_16439(lerpFactor, this.walkRotY[sourceIndex], targetRotY);
            this.walkRotZ[sourceIndex] = class_3532.method_16439(lerpFactor, this.walkRotZ[sourceIndex], targetRotZ);
            this.walkOffSide[sourceIndex] = class_3532.method_16439(lerpFactor, this.walkOffSide[sourceIndex], targetOffSide);
            this.walkOffUp[sourceIndex] = class_3532.method_16439(lerpFactor, this.walkOffUp[sourceIndex], targetOffUp);
        }

        SwingTransform normal = new SwingTransform(this.walkRotX[sourceIndex], this.walkRotY[sourceIndex], this.walkRotZ[sourceIndex], this.walkOffSide[sourceIndex], 0.0f, this.walkOffUp[sourceIndex]);
        if (!syncWalkArms || syncBlend <= 0.0001f) {
            return normal;
        }

        // The synced swing is built from slot 0 only, with rotations cut to 0.38 and side and up
        // offsets raised. Both arms therefore move together.
        SwingTransform synchronizedArms = new SwingTransform(
                this.walkRotX[0] * SYNC_WALK_ROTATION_SCALE,
                this.walkRotY[0] * SYNC_WALK_ROTATION_SCALE,
                this.walkRotZ[0] * SYNC_WALK_ROTATION_SCALE,
                this.walkOffSide[0] * SYNC_WALK_SIDE_SCALE,
                0.0f,
                this.walkOffUp[0] * SYNC_WALK_UP_SCALE
        );
        return SwingTransform.blend(normal, synchronizedArms, syncBlend);
    }

    /**
     * True when the playing pose clip carries the sync effect, the overlap flags request sync, a
     * dual-handed spear pose plays, or the playing swim clip carries the effect.
     */
    private boolean isWalkArmSyncActive() {
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying() && poseClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT)) {
            return true;
        }

        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && Boolean.TRUE.equals(flags.syncProceduralArmAnimations)) {
            return true;
        }
        if (isDualHandedSpearChargeActive(poseClip)) {
            return true;
        }

        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        return swimClip != null && PunchyAnimationManager.SWIM_HANDLER.isPlaying() && swimClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT);
    }

    public boolean isWalkArmSyncEnabled() {
        return this.isWalkArmSyncActive();
    }

    /**
     * Full sync is 1, except during the secondary compat idle, where the handler's blend weight at
     * partialTicks 0 is used.
     */
    private float getWalkArmSyncBlend() {
        if (!this.isWalkArmSyncActive()) {
            return 0.0f;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        return handler.isSecondaryCompatIdle() ? handler.getSecondaryCompatIdleBlendWeight(0.0f) : 1.0f;
    }

    /**
     * The flags hold percentages, so 50 becomes 0.5. Missing flags or a missing field give 1.
     */
    public float getWalkAndSprintForceScale() {
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        return flags != null && flags.walkAndSprintForce != null ? flags.walkAndSprintForce / 100.0f : 1.0f;
    }

    public float getRemainingProceduralForceScale() {
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        return flags != null && flags.remainingProceduralAnimationsForce != null ? flags.remainingProceduralAnimationsForce / 100.0f : 1.0f;
    }

    /**
     * During the secondary compat idle the configured influence, 0..100 as a fraction, is blended
     * in by the idle's weight. Otherwise only the pose's own arm uses its item's per-clip
     * influence, weighted by the clip blend. Every other case gives 1.
     */
    public float getMovementInfluence(float partialTicks, class_1306 currentArm) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        PunchyTuningConfig.CustomFlags compatIdleFlags = handler.getOverlapCustomFlags();
        if (handler.isSecondaryCompatIdle() && compatIdleFlags != null && compatIdleFlags.movementInfluence != null) {
            float currentScale = class_3532.method_15340(compatIdleFlags.movementInfluence, 0, 100) / 100.0f;
            return class_3532.method_16439(handler.getSecondaryCompatIdleBlendWeight(partialTicks), 1.0f, currentScale);
        }
        AnimationClip clip = handler.getCurrentClip();
        class_1306 activeArm = handler.getActiveArm();
        if (clip == null || clip.getName() == null || clip.getName().isBlank() || currentArm == null || currentArm != activeArm) {
            return 1.0f;
        }
        PunchyTuningConfig.CustomFlags flags = findCurrentAnimationFlags(clip, activeArm);
        if (flags == null || flags.movementInfluence == null) {
            return 1.0f;
        }
        float currentScale = class_3532.method_15340(flags.movementInfluence, 0, 100) / 100.0f;
        return class_3532.method_16439(handler.getCurrentClipBlendWeight(partialTicks), 1.0f, currentScale);
    }

    /**
     * Looks up the clip's flags on the render stack first and falls back to the base stack when
     * the render stack is a different object and had none.
     */
    private static PunchyTuningConfig.CustomFlags findCurrentAnimationFlags(AnimationClip clip, class_1306 activeArm) {
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        if (player == null || activeArm == null) {
            return null;
        }
        class_1799 baseStack = getStackForArm(player, activeArm);
        class_1799 renderStack = PunchyAnimationManager.resolveRenderStack(player, activeArm, baseStack);
        PunchyTuningConfig.CustomFlags flags = findFlagsForClip(ToolTuning.getCustomAnimation(renderStack), clip.getName());
        if (flags == null && renderStack != baseStack) {
            return findFlagsForClip(ToolTuning.getCustomAnimation(baseStack), clip.getName());
        }
        return flags;
    }

    /**
     * Returns the first entry that matches any of its clip names. Null entries are skipped, and a
     * null list or name gives null.
     */
    private static PunchyTuningConfig.CustomFlags findFlagsForClip(List<PunchyTuningConfig.CustomAnimationEntry> entries, String clipName) {
        if (entries == null || clipName == null) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || !matchesClip(entry, clipName)) {
                continue;
            }
            return entry.customFlags;
        }
        return null;
    }

    /**
     * Matches when any one of the 21 configured names equals the clip name.
     */
    private static boolean matchesClip(PunchyTuningConfig.CustomAnimationEntry entry, String clipName) {
        return isClipName(clipName, entry.name)
                || isClipName(clipName, entry.animation)
                || isClipName(clipName, entry.start)
                || isClipName(clipName, entry.looping)
                || isClipName(clipName, entry.end)
                || isClipName(clipName, entry.throw_animation)
                || isClipName(clipName, entry.pull_animation)
                || isClipName(clipName, entry.var_1)
                || isClipName(clipName, entry.var_2)
                || isClipName(clipName, entry.var_3)
                || isClipName(clipName, entry.attack_1)
                || isClipName(clipName, entry.attack_2)
                || isClipName(clipName, entry.attack_3)
                || isClipName(clipName, entry.attack_4)
                || isClipName(clipName, entry.attack_5)
                || isClipName(clipName, entry.attack_6)
                || isClipName(clipName, entry.critical_hit)
                || isClipName(clipName, entry.stage_1)
                || isClipName(clipName, entry.stage_2)
                || isClipName(clipName, entry.stage_3)
                || isClipName(clipName, entry.keep_looping);
    }

    /**
     * The configured name is trimmed and compared without case. The clip name is used as given and
     * must not be null.
     */
    private static boolean isClipName(String clipName, String configuredName) {
        return configuredName != null && clipName.equalsIgnoreCase(configuredName.trim());
    }

    /**
     * While sync is active every arm maps to class_1306.field_6182, the slot the synced swings are
     * built from.
     */
    public class_1306 getSyncWalkReferenceArm(class_1306 arm) {
        if (!this.isWalkArmSyncActive()) {
            return arm;
        }
        return class_1306.field_6182;
    }

    private boolean isSpearChargeUseActive(class_746 player) {
        return player != null
                && player.method_6115()
                && SpearStateMachine.isSpearStack(player.method_6030());
    }

    /**
     * Spear use always qualifies. Otherwise an empty use stack fails, and any item that is not a
     * class_1753, class_1764 or class_1835 passes.
     */
    private boolean isSprintCompatibleUseItem(class_746 player) {
        if (player == null || !player.method_6115()) {
            return false;
        }
        if (this.isSpearChargeUseActive(player)) {
            return true;
        }
        class_1799 useStack = player.method_6030();
        if (useStack == null || useStack.method_7960()) {
            return false;
        }
        return !(useStack.method_7909() instanceof class_1753)
                && !(useStack.method_7909() instanceof class_1764)
                && !(useStack.method_7909() instanceof class_1835);
    }

    /**
     * Needs a playing, dual-handed pose whose trimmed, lowercased name starts with
     * "use_spear_pose_".
     */
    private boolean isDualHandedSpearChargeActive(AnimationClip clip) {
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("use_spear_pose_");
    }

    /**
     * Like the walk swing, but intensity is the configured value times 0.75 and is cut to 0.7 when
     * synced. Synced arms share slot 0 with no phase offset or sign flip. Roll is computed only
     * when lateral tilt is enabled for this arm.
     */
    private SwingTransform computeSprintSwing(class_1306 currentArm, boolean integrate) {
        if (currentArm == null) return SwingTransform.empty();
        boolean allowLateralTilt = isSprintLateralTiltEnabled(currentArm);
        boolean syncWalkArms = this.isWalkArmSyncActive();

        float eased = smoothStep(this.sprintBlend);
        // Configured sprint swing intensity
        float intensity = PunchyConfig.getSprintArmSwingIntensity() * 0.75f;
        float effectiveSpeed = this.animGrounded ? this.sprintSpeedFactor : 1.0f;
        float weight = eased * effectiveSpeed * intensity * (syncWalkArms ? 0.7f : 1.0f);
        int armIndex = currentArm == class_1306.field_6182 ? 0 : 1;
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1.0f : (armIndex == 0 ? 1.0f : -1.0f);
        float phaseOffset = syncWalkArms ? 0.0f : (armSign < 0.0f ? (float) Math.PI : 0.0f);
        float phase = this.sprintPhase + phaseOffset;

        float targetRotX = 0.0f;
        float targetRotY = 0.0f;
        float targetRotZ = 0.0f;
        float targetOffFwd = 0.0f;
        float targetOffUp = 0.0f;

        if (weight > 0.0001f) {
            float stride = class_3532.method_15374(phase);
            float stride2 = class_3532.method_15374(phase * 2.0f + 0.2f);
            float contact = Math.abs(stride);

            // Pitch follows the stride terms, minus a small amount scaled by the absolute stride.
            targetRotX = (SPRINT_PITCH_AMP * stride * 1.2f + SPRINT_PITCH_AMP_2 * stride2 * 0.9f) - contact * 0.035f;
            targetRotX *= weight;

            targetRotY = (SPRINT_YAW_AMP * class_3532.method_15374(phase + 1.1f) * 0.65f
                    + SPRINT_YAW_AMP_2 * class_3532.method_15374(phase * 2.2f + 0.22f) * 0.45f) * weight * armSign
                    + (SPRINT_INWARD_YAW * weight * armSign);

            if (allowLateralTilt) {
                targetRotZ = (SPRINT_ROLL_AMP * class_3532.method_15362(phase + 0.35f) * 0.85f
                        + SPRINT_ROLL_AMP_2 * class_3532.method_15374(phase * 1.6f + 0.35f) * 0.55f) * weight * armSign
                        + (SPRINT_INWARD_ROLL * weight * armSign);
            }
            targetRotY += armSign * SPRINT_INWARD_YAW_STATIC * eased * intensity;

            // Only the positive half of the stride pushes forward. The same forward offset, up to
            // 1 via class_3532.method_15363, also tips pitch by SPRINT_FWD_PITCH_UP times the
            // weight.
            targetOffFwd = (Math.max(0.0f, stride) * SPRINT_FWD_AMP * 0.9f
                    + stride2 * SPRINT_FWD_AMP_2 * 0.45f) * weight;

            targetOffUp = (-contact * SPRINT_UP_AMP * 0.7f + class_3532.method_15362(phase * 2.0f + 0.3f) * SPRINT_UP_AMP * 0.25f) * weight;

            float forwardBias = class_3532.method_15363(targetOffFwd, 0.0f, 1.0f);
            targetRotX -= forwardBias * SPRINT_FWD_PITCH_UP * weight;
            targetRotX *= SPRINT_TILT_BOOST;
            targetRotY *= SPRINT_TILT_BOOST;
            targetRotZ *= SPRINT_TILT_BOOST;
        }

        if (integrate && animGrounded) {
            float lerpTime = sprintDt > 0.0f ? sprintDt : TICK_DELTA_SECONDS;
            // Weight is 1 - 0.52^(dt * 20), which is 0.48 per tick, so the sprint swing responds
            // faster than the walk swing.
            float lerp = 1.0f - (float) Math.pow(0.52f, lerpTime * 20.0f);
            this.sprintRotX[sourceIndex] = class_3532.method_16439(lerp, this.sprintRotX[sourceIndex], targetRotX);
            this.sprintRotY[sourceIndex] = class_3532.method_16439(lerp, this.sprintRotY[sourceIndex], targetRotY);
            this.sprintRotZ[sourceIndex] = class_3532.method_16439(lerp, this.sprintRotZ[sourceIndex], targetRotZ);
            this.sprintOffFwd[sourceIndex] = class_3532.method_16439(lerp, this.sprintOffFwd[sourceIndex], targetOffFwd);
            this.sprintOffUp[sourceIndex] = class_3532.method_16439(lerp, this.sprintOffUp[sourceIndex], targetOffUp);
            // Copies slot 0 into slot 1 so both slots stay equal while synced, and an unsync does
            // not start from a stale slot 1.
            if (syncWalkArms) {
                this.sprintRotX[1] = this.sprintRotX[0];
                this.sprintRotY[1] = this.sprintRotY[0];
                this.sprintRotZ[1] = this.sprintRotZ[0];
                this.sprintOffFwd[1] = this.sprintOffFwd[0];
                this.sprintOffUp[1] = this.sprintOffUp[0];
            }
        }

        // The forward offset goes into offY and the up offset into offZ; offX stays 0.
        return new SwingTransform(
            this.sprintRotX[sourceIndex],
            this.sprintRotY[sourceIndex],
            this.sprintRotZ[sourceIndex],
            0.0f,
            this.sprintOffFwd[sourceIndex],
            this.sprintOffUp[sourceIndex]
        );
    }

    /**
     * Defaults to enabled without a client, player or arm. Otherwise it checks the render stack
     * and then the base stack, and either one can disable it.
     */
    private static boolean isSprintLateralTiltEnabled(class_1306 currentArm) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || currentArm == null) {
            return true;
        }
        class_746 player = client.field_1724;
        class_1799 baseStack = getStackForArm(player, currentArm);
        boolean left = currentArm == class_1306.field_6182;
        class_1799 renderStack = PunchyAnimationManager.resolveRenderStack(player, currentArm, baseStack);

        if (isSprintLateralTiltDisabledForStack(renderStack, left)) {
            return false;
        }
        if (isSprintLateralTiltDisabledForStack(baseStack, left)) {
            return false;
        }
        return true;
    }

    /**
     * Candidates are tried in order: the resolved kind, then six block kinds when the item is a
     * class_1747, then INGREDIENT. The LinkedHashSet drops repeats and keeps that order. The first
     * profile with disableSprintLateralTilt set true decides.
     */
    private static boolean isSprintLateralTiltDisabledForStack(class_1799 stack, boolean left) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        LinkedHashSet<VanillaFirstPersonItemLayer.ToolKind> candidates = new LinkedHashSet<>();
        VanillaFirstPersonItemLayer.ToolKind resolved = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (resolved != null) {
            candidates.add(resolved);
        }
        if (stack.method_7909() instanceof class_1747) {
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.BLOCK);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS);
        }
        candidates.add(VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        for (VanillaFirstPersonItemLayer.ToolKind kind : candidates) {
            ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, left);
            if (profile != null && Boolean.TRUE.equals(profile.disableSprintLateralTilt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The comparison groups as (arm == field_6183) == mainRight, so the arm matching
     * player.method_6068() gets method_6047() and the other arm gets method_6079(). A null player
     * or arm returns class_1799.field_8037.
     */
    private static class_1799 getStackForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) {
            return class_1799.field_8037;
        }
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        boolean armIsMain = arm == class_1306.field_6183 == mainRight;
        return armIsMain ? player.method_6047() : player.method_6079();
    }

    /**
     * Cubic ease t * t * (3 - 2t), applied after class_3532.method_15363 with bounds 0 and 1. An
     * input of 0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        float t = class_3532.method_15363(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float wrapRadians(float value) {
        return (float) Math.atan2(Math.sin(value), Math.cos(value));
    }

    /**
     * Snapshot of every field that render paths read. Interpolating and restoring these lets
     * fixed-step state be drawn smoothly without being changed between ticks.
     */
    private static final class MotionFrame {
        float offsetX;
        float offsetZ;
        float jumpValue;
        float impactValue;
        float shieldImpactValue;
        float cameraTiltY;
        float cameraTiltZ;
        float cameraArmTiltY;
        float cameraPitchOffset;
        float cameraPitchTiltX;
        float cameraForwardX;
        float cameraForwardY;
        float cameraForwardZ;
        float cameraRightX;
        float cameraRightY;
        float cameraRightZ;
        float cameraUpX;
        float cameraUpY;
        float cameraUpZ;
        float idleTime;
        float idleWeight;
        float idleBoostLeft;
        float idleBoostRight;
        float idleJitterLeft;
        float idleJitterRight;
        float sneakOffset;
        float sprintBlend;
        float sprintPhase;
        float sprintPhaseVelocity;
        float sprintTarget;
        float sprintSpeedFactor;
        float sprintDt;
        float walkBlend;
        float walkPhase;
        float walkPhaseVelocity;
        float walkSpeedFactor;
        float fallOrbitBlend;
        float fallOrbitPhase;
        float fallOrbitPhaseVelocity;
        float fallOrbitSpeedFactor;
        float flightPoseBlend;
        float underwaterSinkPoseBlend;
        float[] sprintRotX;
        float[] sprintRotY;
        float[] sprintRotZ;
        float[] sprintOffFwd;
        float[] sprintOffUp;
        float[] sprintLateralGate;
        float[] walkRotX;
        float[] walkRotY;
        float[] walkRotZ;
        float[] walkOffSide;
        float[] walkOffUp;
        boolean suppressWalkSway;
        boolean animGrounded;
        boolean isGrounded;
        class_1306 impactArm;
        class_1306 shieldImpactArm;

        private MotionFrame() {
        }

        /**
         * Scratch frame with two-slot arrays, ready to receive interpolateInto output.
         */
        static MotionFrame empty() {
            MotionFrame frame = new MotionFrame();
            frame.sprintRotX = new float[2];
            frame.sprintRotY = new float[2];
            frame.sprintRotZ = new float[2];
            frame.sprintOffFwd = new float[2];
            frame.sprintOffUp = new float[2];
            frame.sprintLateralGate = new float[2];
            frame.walkRotX = new float[2];
            frame.walkRotY = new float[2];
            frame.walkRotZ = new float[2];
            frame.walkOffSide = new float[2];
            frame.walkOffUp = new float[2];
            return frame;
        }

        /**
         * Arrays are cloned, so later ticks do not change a captured frame. The sneak spring
         * contributes only its position.
         */
        private MotionFrame(MovementStateMachine state) {
            this.offsetX = state.offsetX;
            this.offsetZ = state.offsetZ;
            this.jumpValue = state.jumpValue;
            this.impactValue = state.impactValue;
            this.shieldImpactValue = state.shieldImpactValue;
            this.cameraTiltY = state.cameraTiltY;
            this.cameraTiltZ = state.cameraTiltZ;
            this.cameraArmTiltY = state.cameraArmTiltY;
            this.cameraPitchOffset = state.cameraPitchOffset;
            this.cameraPitchTiltX = state.cameraPitchTiltX;
            this.cameraForwardX = state.cameraForwardX;
            this.cameraForwardY = state.cameraForwardY;
            this.cameraForwardZ = state.cameraForwardZ;
            this.cameraRightX = state.cameraRightX;
            this.cameraRightY = state.cameraRightY;
            this.cameraRightZ = state.cameraRightZ;
            this.cameraUpX = state.cameraUpX;
            this.cameraUpY = state.cameraUpY;
            this.cameraUpZ = state.cameraUpZ;
            this.idleTime = state.idleTime;
            this.idleWeight = state.idleWeight;
            this.idleBoostLeft = state.idleBoostLeft;
            this.idleBoostRight = state.idleBoostRight;
            this.idleJitterLeft = state.idleJitterLeft;
            this.idleJitterRight = state.idleJitterRight;
            this.sneakOffset = state.sneakSpring.offset();
            this.sprintBlend = state.sprintBlend;
            this.sprintPhase = state.sprintPhase;
            this.sprintPhaseVelocity = state.sprintPhaseVelocity;
            this.sprintTarget = state.sprintTarget;
            this.sprintSpeedFactor = state.sprintSpeedFactor;
            this.sprintDt = state.sprintDt;
            this.walkBlend = state.walkBlend;
            this.walkPhase = state.walkPhase;
            this.walkPhaseVelocity = state.walkPhaseVelocity;
            this.walkSpeedFactor = state.walkSpeedFactor;
            this.fallOrbitBlend = state.fallOrbitBlend;
            this.fallOrbitPhase = state.fallOrbitPhase;
            this.fallOrbitPhaseVelocity = state.fallOrbitPhaseVelocity;
            this.fallOrbitSpeedFactor = state.fallOrbitSpeedFactor;
            this.flightPoseBlend = state.flightPoseBlend;
            this.underwaterSinkPoseBlend = state.underwaterSinkPoseBlend;
            this.sprintRotX = state.sprintRotX.clone();
            this.sprintRotY = state.sprintRotY.clone();
            this.sprintRotZ = state.sprintRotZ.clone();
            this.sprintOffFwd = state.sprintOffFwd.clone();
            this.sprintOffUp = state.sprintOffUp.clone();
            this.sprintLateralGate = state.sprintLateralGate.clone();
            this.walkRotX = state.walkRotX.clone();
            this.walkRotY = state.walkRotY.clone();
            this.walkRotZ = state.walkRotZ.clone();
            this.walkOffSide = state.walkOffSide.clone();
            this.walkOffUp = state.walkOffUp.clone();
            this.suppressWalkSway = state.suppressWalkSway;
            this.animGrounded = state.animGrounded;
            this.isGrounded = state.isGrounded;
            this.impactArm = state.impactArm;
            this.shieldImpactArm = state.shieldImpactArm;
        }

        static MotionFrame capture(MovementStateMachine state) {
            return new MotionFrame(state);
        }

        /**
         * Numeric fields are blended by t. sprintTarget, the booleans and the arm fields take the
         * newer frame's values. The phase fields are blended as plain numbers.
         */
        static void interpolateInto(MotionFrame from, MotionFrame to, float partialTicks, MotionFrame sampled) {
            float t = class_3532.method_15363(partialTicks, 0.0f, 1.0f);
            sampled.offsetX = class_3532.method_16439(t, from.offsetX, to.offsetX);
            sampled.offsetZ = class_3532.method_16439(t, from.offsetZ, to.offsetZ);
            sampled.jumpValue = class_3532.method_16439(t, from.jumpValue, to.jumpValue);
            sampled.impactValue = class_3532.method_16439(t, from.impactValue, to.impactValue);
            sampled.shieldImpactValue = class_3532.method_16439(t, from.shieldImpactValue, to.shieldImpactValue);
            sampled.cameraTiltY = class_3532.method_16439(t, from.cameraTiltY, to.cameraTiltY);
            sampled.cameraTiltZ = class_3532.method_16439(t, from.cameraTiltZ, to.cameraTiltZ);
            sampled.cameraArmTiltY = class_3532.method_16439(t, from.cameraArmTiltY, to.cameraArmTiltY);
            sampled.cameraPitchOffset = class_3532.method_16439(t, from.cameraPitchOffset, to.cameraPitchOffset);
            sampled.cameraPitchTiltX = class_3532.method_16439(t, from.cameraPitchTiltX, to.cameraPitchTiltX);
            sampled.cameraForwardX = class_3532.method_16439(t, from.cameraForwardX, to.cameraForwardX);
            sampled.cameraForwardY = class_3532.method_16439(t, from.cameraForwardY, to.cameraForwardY);
            sampled.cameraForwardZ = class_3532.method_16439(t, from.cameraForwardZ, to.cameraForwardZ);
            sampled.cameraRightX = class_3532.method_16439(t, from.cameraRightX, to.cameraRightX);
            sampled.cameraRightY = class_3532.method_16439(t, from.cameraRightY, to.cameraRightY);
            sampled.cameraRightZ = class_3532.method_16439(t, from.cameraRightZ, to.cameraRightZ);
            sampled.cameraUpX = class_3532.method_16439(t, from.cameraUpX, to.cameraUpX);
            sampled.cameraUpY = class_3532.method_16439(t, from.cameraUpY, to.cameraUpY);
            sampled.cameraUpZ = class_3532.method_16439(t, from.cameraUpZ, to.cameraUpZ);
            sampled.idleTime = class_3532.method_16439(t, from.idleTime, to.idleTime);
            sampled.idleWeight = class_3532.method_16439(t, from.idleWeight, to.idleWeight);
            sampled.idleBoostLeft = class_3532.method_16439(t, from.idleBoostLeft, to.idleBoostLeft);
            sampled.idleBoostRight = class_3532.method_16439(t, from.idleBoostRight, to.idleBoostRight);
            sampled.idleJitterLeft = class_3532.method_16439(t, from.idleJitterLeft, to.idleJitterLeft);
            sampled.idleJitterRight = class_3532.method_16439(t, from.idleJitterRight, to.idleJitterRight);
            sampled.sneakOffset = class_3532.method_16439(t, from.sneakOffset, to.sneakOffset);
            sampled.sprintBlend = class_3532.method_16439(t, from.sprintBlend, to.sprintBlend);
            sampled.sprintPhase = class_3532.method_16439(t, from.sprintPhase, to.sprintPhase);
            sampled.sprintPhaseVelocity = class_3532.method_16439(t, from.sprintPhaseVelocity, to.sprintPhaseVelocity);
            sampled.sprintTarget = to.sprintTarget;
            sampled.sprintSpeedFactor = class_3532.method_16439(t, from.sprintSpeedFactor, to.sprintSpeedFactor);
            sampled.sprintDt = class_3532.method_16439(t, from.sprintDt, to.sprintDt);
            sampled.walkBlend = class_3532.method_16439(t, from.walkBlend, to.walkBlend);
            sampled.walkPhase = class_3532.method_16439(t, from.walkPhase, to.walkPhase);
            sampled.walkPhaseVelocity = class_3532.method_16439(t, from.walkPhaseVelocity, to.walkPhaseVelocity);
            sampled.walkSpeedFactor = class_3532.method_16439(t, from.walkSpeedFactor, to.walkSpeedFactor);
            sampled.fallOrbitBlend = class_3532.method_16439(t, from.fallOrbitBlend, to.fallOrbitBlend);
            sampled.fallOrbitPhase = class_3532.method_16439(t, from.fallOrbitPhase, to.fallOrbitPhase);
            sampled.fallOrbitPhaseVelocity = class_3532.method_16439(t, from.fallOrbitPhaseVelocity, to.fallOrbitPhaseVelocity);
            sampled.fallOrbitSpeedFactor = class_3532.method_16439(t, from.fallOrbitSpeedFactor, to.fallOrbitSpeedFactor);
            sampled.flightPoseBlend = class_3532.method_16439(t, from.flightPoseBlend, to.flightPoseBlend);
            sampled.underwaterSinkPoseBlend = class_3532.method_16439(t, from.underwaterSinkPoseBlend, to.underwaterSinkPoseBlend);
            lerpArray(t, from.sprintRotX, to.sprintRotX, sampled.sprintRotX);
            lerpArray(t, from.sprintRotY, to.sprintRotY, sampled.sprintRotY);
            lerpArray(t, from.sprintRotZ, to.sprintRotZ, sampled.sprintRotZ);
            lerpArray(t, from.sprintOffFwd, to.sprintOffFwd, sampled.sprintOffFwd);
            lerpArray(t, from.sprintOffUp, to.sprintOffUp, sampled.sprintOffUp);
            lerpArray(t, from.sprintLateralGate, to.sprintLateralGate, sampled.sprintLateralGate);
            lerpArray(t, from.walkRotX, to.walkRotX, sampled.walkRotX);
            lerpArray(t, from.walkRotY, to.walkRotY, sampled.walkRotY);
            lerpArray(t, from.walkRotZ, to.walkRotZ, sampled.walkRotZ);
            lerpArray(t, from.walkOffSide, to.walkOffSide, sampled.walkOffSide);
            lerpArray(t, from.walkOffUp, to.walkOffUp, sampled.walkOffUp);
            sampled.suppressWalkSway = to.suppressWalkSway;
            sampled.animGrounded = to.animGrounded;
            sampled.isGrounded = to.isGrounded;
            sampled.impactArm = to.impactArm;
            sampled.shieldImpactArm = to.shieldImpactArm;
        }

        /**
         * Iterates over the output's length, so all three arrays are expected to have the same
         * size.
         */
        private static void lerpArray(float t, float[] from, float[] to, float[] out) {
            for (int i = 0; i < out.length; i++) {
                out[i] = class_3532.method_16439(t, from[i], to[i]);
            }
        }

        /**
         * Copies into the existing arrays so the state keeps its own array instances. The sneak
         * spring gets only its position back; its velocity stays as the tick left it.
         */
        void applyTo(MovementStateMachine state) {
            state.offsetX = this.offsetX;
            state.offsetZ = this.offsetZ;
            state.jumpValue = this.jumpValue;
            state.impactValue = this.impactValue;
            state.shieldImpactValue = this.shieldImpactValue;
            state.cameraTiltY = this.cameraTiltY;
            state.cameraTiltZ = this.cameraTiltZ;
            state.cameraArmTiltY = this.cameraArmTiltY;
            state.cameraPitchOffset = this.cameraPitchOffset;
            state.cameraPitchTiltX = this.cameraPitchTiltX;
            state.cameraForwardX = this.cameraForwardX;
            state.cameraForwardY = this.cameraForwardY;
            state.cameraForwardZ = this.cameraForwardZ;
            state.cameraRightX = this.cameraRightX;
            state.cameraRightY = this.cameraRightY;
            state.cameraRightZ = this.cameraRightZ;
            state.cameraUpX = this.cameraUpX;
            state.cameraUpY = this.cameraUpY;
            state.cameraUpZ = this.cameraUpZ;
            state.idleTime = this.idleTime;
            state.idleWeight = this.idleWeight;
            state.idleBoostLeft = this.idleBoostLeft;
            state.idleBoostRight = this.idleBoostRight;
            state.idleJitterLeft = this.idleJitterLeft;
            state.idleJitterRight = this.idleJitterRight;
            state.sneakSpring.value = this.sneakOffset;
            state.sprintBlend = this.sprintBlend;
            state.sprintPhase = this.sprintPhase;
            state.sprintPhaseVelocity = this.sprintPhaseVelocity;
            state.sprintTarget = this.sprintTarget;
            state.sprintSpeedFactor = this.sprintSpeedFactor;
            state.sprintDt = this.sprintDt;
            state.walkBlend = this.walkBlend;
            state.walkPhase = this.walkPhase;
            state.walkPhaseVelocity = this.walkPhaseVelocity;
            state.walkSpeedFactor = this.walkSpeedFactor;
            state.fallOrbitBlend = this.fallOrbitBlend;
            state.fallOrbitPhase = this.fallOrbitPhase;
            state.fallOrbitPhaseVelocity = this.fallOrbitPhaseVelocity;
            state.fallOrbitSpeedFactor = this.fallOrbitSpeedFactor;
            state.flightPoseBlend = this.flightPoseBlend;
            state.underwaterSinkPoseBlend = this.underwaterSinkPoseBlend;
            copy(this.sprintRotX, state.sprintRotX);
            copy(this.sprintRotY, state.sprintRotY);
            copy(this.sprintRotZ, state.sprintRotZ);
            copy(this.sprintOffFwd, state.sprintOffFwd);
            copy(this.sprintOffUp, state.sprintOffUp);
            copy(this.sprintLateralGate, state.sprintLateralGate);
            copy(this.walkRotX, state.walkRotX);
            copy(this.walkRotY, state.walkRotY);
            copy(this.walkRotZ, state.walkRotZ);
            copy(this.walkOffSide, state.walkOffSide);
            copy(this.walkOffUp, state.walkOffUp);
            state.suppressWalkSway = this.suppressWalkSway;
            state.animGrounded = this.animGrounded;
            state.isGrounded = this.isGrounded;
            state.impactArm = this.impactArm;
            state.shieldImpactArm = this.shieldImpactArm;
        }

        private static void copy(float[] from, float[] to) {
            System.arraycopy(from, 0, to, 0, from.length);
        }
    }

    /**
     * Sneak dip spring. A change of sneaking adds -0.4 or +1.0 to velocity. On the first sneaking
     * tick at dt 0.05 the acceleration is 22 * -0.12 + 14 * 0.4 = 2.96, so velocity becomes -0.252
     * and value -0.0126. It snaps to rest only when not sneaking.
     */
    private static final class SneakSpringState {
        private static final float TARGET_DEPTH = -0.12f;
        private static final float DOWN_STIFFNESS = 22.0f;
        private static final float UP_STIFFNESS = 22.0f;
        private static final float DAMPING = 14.0f;
        private static final float DOWN_IMPULSE = -0.4f;
        private static final float UP_IMPULSE = 1.0f;

        private float value;
        private float velocity;
        private boolean sneaking;

        void setSneaking(boolean sneaking) {
            if (this.sneaking == sneaking) {
                return;
            }

            this.sneaking = sneaking;
            this.velocity += sneaking ? DOWN_IMPULSE : UP_IMPULSE;
        }

        void tick(float dt) {
            float target = this.sneaking ? TARGET_DEPTH : 0.0f;
            float stiffness = this.sneaking ? DOWN_STIFFNESS : UP_STIFFNESS;
            float accel = stiffness * (target - this.value) - DAMPING * this.velocity;
            this.velocity += accel * dt;
            this.value += this.velocity * dt;

            if (!this.sneaking && Math.abs(this.value) < 0.0001f && Math.abs(this.velocity) < 0.0001f) {
                this.value = 0.0f;
                this.velocity = 0.0f;
            }
        }

        float offset() {
            return this.value;
        }
    }

    /**
     * Immutable set of three rotations and three offsets. Helpers return new instances instead of
     * changing one.
     */
    private static final class SwingTransform {
        final float rotX;
        final float rotY;
        final float rotZ;
        final float offX;
        final float offY;
        final float offZ;

        private SwingTransform(float rotX, float rotY, float rotZ, float offX, float offY, float offZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
        }

        static SwingTransform empty() {
            return new SwingTransform(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        /**
         * Any component with a magnitude above 0.00001 counts as motion. Below that the caller
         * skips the matrix operations.
         */
        boolean hasMotion() {
            return Math.abs(this.rotX) > 0.00001f
                    || Math.abs(this.rotY) > 0.00001f
                    || Math.abs(this.rotZ) > 0.00001f
                    || Math.abs(this.offX) > 0.00001f
                    || Math.abs(this.offY) > 0.00001f
                    || Math.abs(this.offZ) > 0.00001f;
        }

        SwingTransform scaled(float scale) {
            float s = class_3532.method_15363(scale, 0.0f, 2.0f);
            return new SwingTransform(this.rotX * s, this.rotY * s, this.rotZ * s, this.offX * s, this.offY * s, this.offZ * s);
        }

        /**
         * A null side yields the other, and two nulls yield null. Otherwise each component is a *
         * (1 - t) + b * t, so alpha 0.25 gives 0.75 of a plus 0.25 of b.
         */
        static SwingTransform blend(SwingTransform a, SwingTransform b, float alpha) {
            if (a == null && b == null) return null;
            if (a == null) return b;
            if (b == null) return a;
            float t = class_3532.method_15363(alpha, 0.0f, 1.0f);
            float inv = 1.0f - t;
            return new SwingTransform(
                    a.rotX * inv + b.rotX * t,
                    a.rotY * inv + b.rotY * t,
                    a.rotZ * inv + b.rotZ * t,
                    a.offX * inv + b.offX * t,
                    a.offY * inv + b.offY * t,
                    a.offZ * inv + b.offZ * t
            );
        }
    }

}
