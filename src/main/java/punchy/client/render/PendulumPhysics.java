/*
 * Simulates a damped spring pendulum for each arm and named channel, and turns its two angles into
 * a rotation matrix that is multiplied onto a pose. updateFrame must run once per frame before
 * anything else. It snapshots the player's view-angle deltas, walk values, vertical velocity,
 * ground contact and shader state into shared frame fields, then bumps frameId.
 * computeAppliedMatrix steps the State for the requested StateKey at most once per frameId, adds
 * impulses from MovementStateMachine, and builds a rotation about a pivot expressed relative to
 * the current pose. applyTo multiplies that result into the pose stack and records it, so
 * getLastAppliedMatrix can hand it back during the same frame only.
 */
package punchy.client.render;

import java.util.HashMap;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.state.MovementStateMachine;
import punchy.compat.IrisShaderPackCompat;

/**
 * A single shared instance holds all per-arm states, so every caller shares one frame snapshot and
 * one frameId counter.
 */
public class PendulumPhysics {
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();
    /**
     * Mutable global defaults, read fresh by resolveSettings on every computation, so a change
     * takes effect on the next call; any non-null field in the overrides replaces them.
     */
    public static float PENDULUM_LIMIT_DEG = 55.0f;
    public static float PENDULUM_FORCE = 0.75f;
    public static float PENDULUM_SPEED = 16.0f;
    public static float PENDULUM_CAMERA_SENS = 0.3f;
    public static float PENDULUM_GRAVITY = 25.0f;
    public static float PENDULUM_MOTION_SENS = 0.2f;

    /**
     * NaN marks "no previous sample", so the first frame after construction or reset produces a
     * zero delta instead of a jump from 0.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    /**
     * Starts at construction time, so the first updateFrame measures from object creation; the
     * 1/30 s cap keeps that first step bounded.
     */
    private long lastUpdateTime = System.nanoTime();

    /**
     * Per-frame snapshot written only by updateFrame and read by every State.update during that
     * frame; frameValid gates all use until the first successful update.
     */
    private float frameDt;
    private float frameYawDelta;
    private float framePitchDelta;
    private float framePitch;
    private float frameWalkSpeed;
    private float frameWalkPos;
    private float frameVelY;
    private boolean frameOnGround;
    private boolean frameShaderActive;
    private Boolean lastLoggedShaderState;
    private boolean frameValid;
    private long frameId;

    /**
     * One State per (arm, channel); reset clears these so the springs restart from rest.
     */
    private final HashMap<StateKey, State> states = new HashMap<>();
    /**
     * Holds only matrices written by applyTo under the "default" channel.
     */
    private final HashMap<StateKey, Matrix4f> lastApplied = new HashMap<>();

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /**
     * A null player clears all state and invalidates the frame, so later compute calls return null
     * until a player is present again.
     */
    public void updateFrame(class_746 player, float partialTicks) {
        if (player == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        // Wall-clock delta in seconds, taken from System.nanoTime rather than game ticks, so the
        // simulation step follows the render rate.
        float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
        lastUpdateTime = now;
        // A zero or negative interval leaves frameId unchanged, so no State is stepped twice for
        // the same snapshot.
        if (dt <= 0.0f) {
            return;
        }
        // Caps the step for long stalls; a 100 ms hitch is integrated as 1/30 ≈ 0.033 s so the
        // spring cannot overshoot wildly.
        if (dt > 1.0f / 30.0f) {
            dt = 1.0f / 30.0f;
        }

        float yaw = player.method_5705(partialTicks);
        float pitch = player.method_5695(partialTicks);
        if (Float.isNaN(lastYaw)) {
            lastYaw = yaw;
        }
        if (Float.isNaN(lastPitch)) {
            lastPitch = pitch;
        }
        // Yaw difference goes through method_15393 while pitch uses a plain difference; both are
        // kept in degrees.
        float yawDelta = class_3532.method_15393(yaw - lastYaw);
        float pitchDelta = pitch - lastPitch;
        lastYaw = yaw;
        lastPitch = pitch;

        frameWalkSpeed = player.field_42108.method_48566();
        frameWalkPos = player.field_42108.method_48569();
        frameVelY = (float) player.method_18798().field_1351;
        frameOnGround = player.method_24828();

        // Shader state is sampled once per frame and read by computeAppliedMatrix to choose the
        // rotation axes and the Z sign.
        frameShaderActive = detectShaderStateStable();
        if (lastLoggedShaderState == null || lastLoggedShaderState != frameShaderActive) {
            lastLoggedShaderState = frameShaderActive;
        }

        frameDt = dt;
        frameYawDelta = yawDelta;
        framePitchDelta = pitchDelta;
        framePitch = pitch;
        // frameId increments only here, which is what lets each State detect that a new snapshot
        // exists.
        frameValid = true;
        frameId++;
    }

    /**
     * Does nothing for a NONE mode or null stack and always uses the "default" channel with a
     * reference pitch of 0.
     */
    public void applyTo(class_4587 poseStack, ToolTuning.PhysicsMode mode, Vector3f pivot, ToolTuning.PhysicsSettings overrides, class_1306 arm, float partialTicks) {
        if (poseStack == null || mode == null || mode == ToolTuning.PhysicsMode.NONE) {
            return;
        }

        Matrix4f applied = computeAppliedMatrix(new Matrix4f(poseStack.method_23760().method_23761()), mode, pivot, overrides, arm, partialTicks, "default");
        if (applied == null) {
            return;
        }

        // Post-multiplying means the pose becomes pose × applied; for a pose without scale this
        // equals worldPendulum × pose, because applied is rigid⁻¹ × worldPendulum × rigid.
        poseStack.method_23760().method_23761().mul(applied);
        // The second matrix of the entry is rebuilt as the inverse-transpose of the new pose's
        // upper 3×3, keeping it consistent with the rotated pose.
        poseStack.method_23760().method_23762().set(new Matrix3f(poseStack.method_23760().method_23761()).invert().transpose());

        StateKey stateKey = new StateKey(arm, "default");
        // Stamped with the current frameId so getLastAppliedMatrix can reject matrices from
        // earlier frames.
        lastApplied.put(stateKey, applied);

        State state = states.get(stateKey);
        if (state != null) {
            state.lastAppliedFrameId = frameId;
        }
    }

    /**
     * Convenience overload using the "default" channel.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot, ToolTuning.PhysicsSettings overrides, class_1306 arm, float partialTicks) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, "default");
    }

    /**
     * Channel overload with a reference pitch of 0, so targetPitch follows the absolute player
     * pitch.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot, ToolTuning.PhysicsSettings overrides, class_1306 arm, float partialTicks, String stateChannel) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, stateChannel, 0.0f);
    }

    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot, ToolTuning.PhysicsSettings overrides, class_1306 arm, float partialTicks, String stateChannel, float referencePitchDeg) {
        // Returns null, meaning "apply nothing", until updateFrame has produced a valid snapshot.
        if (currentPose == null || mode == null || mode == ToolTuning.PhysicsMode.NONE || !frameValid || arm == null) {
            return null;
        }
        // A pose with NaN or infinite entries yields identity, so nothing is added to an already
        // broken pose.
        if (!isFiniteMatrix(currentPose)) {
            return new Matrix4f();
        }

        ResolvedSettings settings = resolveSettings(overrides);
        // A null or blank channel shares the "default" state used by applyTo and
        // getLastAppliedMatrix.
        StateKey stateKey = new StateKey(arm, stateChannel == null || stateChannel.isBlank() ? "default" : stateChannel);
        State state = states.computeIfAbsent(stateKey, key -> new State());

        // Several calls in one frame for the same key step the physics only once; a new State
        // starts at lastFrameId -1 and so always steps on first use.
        if (state.lastFrameId != frameId) {
            state.update(frameDt, frameYawDelta, framePitchDelta, framePitch, referencePitchDeg, frameWalkSpeed, frameWalkPos, frameVelY, frameOnGround, settings, arm);
            state.lastFrameId = frameId;
        }
        // Any non-finite field wipes the dynamic state back to rest instead of letting NaN
        // propagate into later frames.
        if (!state.isFinite()) {
            state.resetDynamic();
            state.lastFrameId = frameId;
        }

        // method_16439 takes partialTicks, prevAngle and angle, so the rendered angle is derived
        // from both the previous and the current step.
        float rotX = class_3532.method_16439(partialTicks, state.prevAngleX, state.angleX);
        float rotZ = class_3532.method_16439(partialTicks, state.prevAngleZ, state.angleZ);
        // FORWARD_PENDULUM keeps only the X (pitch) swing; the side swing is dropped.
        if (mode == ToolTuning.PhysicsMode.FORWARD_PENDULUM) {
            rotZ = 0.0f;
        }
        // On the shader path the Z rotation is about a fixed axis rather than the camera's forward
        // vector, and its sign is flipped first.
        if (frameShaderActive) {
            rotZ = -rotZ;
        }
        if (settings.invert) {
            rotX = -rotX;
            rotZ = -rotZ;
        }
        // This check runs after the sign flips and catches non-finite results that slipped past
        // the earlier State check.
        if (!Float.isFinite(rotX) || !Float.isFinite(rotZ) || !Float.isFinite(state.angleX)
            || !Float.isFinite(state.angleZ) || !Float.isFinite(state.velocityX)
            || !Float.isFinite(state.velocityZ)) {
            state.resetDynamic();
            return new Matrix4f();
        }
        // A settled pendulum returns identity early, skipping all the matrix work below.
        if (rotX == 0.0f && rotZ == 0.0f) {
            return new Matrix4f();
        }

        // The pivot is given in the pose's local coordinates; a null pivot means the local origin,
        // which maps to the pose's translation, not to zero.
        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;
        Vector3f pivotWorld = new Vector3f(pivotX, pivotY, pivotZ);
        currentPose.transformPosition(pivotWorld);

        Vector3f translation = currentPose.getTranslation(new Vector3f());
        // Only translation and rotation are kept, so rigidPose drops any scale or shear in
        // currentPose; a near-zero quaternion falls back to identity.
        Quaternionf rotation = currentPose.getUnnormalizedRotation(new Quaternionf());
        if (rotation.lengthSquared() < 1.0e-8f) {
            rotation.identity();
        } else {
            rotation.normalize();
        }
        Matrix4f rigidPose = new Matrix4f().translationRotate(translation, rotation);

        // Built as translate(pivot) × rotations × translate(-pivot), so the rotation happens about
        // pivotWorld.
        Matrix4f worldPendulum = new Matrix4f();
        if (pivotWorld.x != 0.0f || pivotWorld.y != 0.0f || pivotWorld.z != 0.0f) {
            worldPendulum.translate(pivotWorld);
        }

        if (frameShaderActive) {
            if (rotZ != 0.0f) {
                worldPendulum.rotateZ((float) Math.toRadians(rotZ));
            }
            if (rotX != 0.0f) {
                worldPendulum.rotateX((float) Math.toRadians(rotX));
            }
        } else {
            // lastYaw holds this frame's yaw after updateFrame, so the axes follow the current
            // view direction.
            float yawRad = (float) Math.toRadians(lastYaw);
            float pitchRad = (float) Math.toRadians(framePitch);
            float cosPitch = class_3532.method_15362(pitchRad);
            Vector3f cameraForward = new Vector3f(
                -class_3532.method_15374(yawRad) * cosPitch,
                -class_3532.method_15374(pitchRad),
                class_3532.method_15362(yawRad) * cosPitch
            );
            if (cameraForward.lengthSquared() < 1.0e-6f) {
                cameraForward.set(0.0f, 0.0f, 1.0f);
            } else {
                cameraForward.normalize();
            }
            // The right axis is built with y = 0, so pitch swing always tilts about a horizontal
            // axis regardless of view pitch; each axis falls back to a unit axis if degenerate.
            Vector3f cameraRight = new Vector3f(-class_3532.method_15362(yawRad), 0.0f, -class_3532.method_15374(yawRad));
            if (cameraRight.lengthSquared() < 1.0e-6f) {
                cameraRight.set(1.0f, 0.0f, 0.0f);
            } else {
                cameraRight.normalize();
            }

            // Side swing turns about the view direction and pitch swing about the horizontal right
            // axis, in that multiplication order.
            if (rotZ != 0.0f) {
                worldPendulum.rotate((float) Math.toRadians(rotZ), cameraForward.x, cameraForward.y, cameraForward.z);
            }
            if (rotX != 0.0f) {
                worldPendulum.rotate((float) Math.toRadians(rotX), cameraRight.x, cameraRight.y, cameraRight.z);
            }
        }

        if (pivotWorld.x != 0.0f || pivotWorld.y != 0.0f || pivotWorld.z != 0.0f) {
            worldPendulum.translate(-pivotWorld.x, -pivotWorld.y, -pivotWorld.z);
        }

        // Conjugating by rigidPose turns the rotation built in the pose's target space into a
        // matrix to post-multiply onto the pose; a non-finite product falls back to identity.
        Matrix4f result = new Matrix4f(rigidPose)
            .invert()
            .mul(worldPendulum)
            .mul(rigidPose);
        return isFiniteMatrix(result) ? result : new Matrix4f();
    }

    /**
     * True only when the matrix is non-null and all 16 entries are finite.
     */
    private static boolean isFiniteMatrix(Matrix4f matrix) {
        return matrix != null
            && Float.isFinite(matrix.m00())
            && Float.isFinite(matrix.m01())
            && Float.isFinite(matrix.m02())
            && Float.isFinite(matrix.m03())
            && Float.isFinite(matrix.m10())
            && Float.isFinite(matrix.m11())
            && Float.isFinite(matrix.m12())
            && Float.isFinite(matrix.m13())
            && Float.isFinite(matrix.m20())
            && Float.isFinite(matrix.m21())
            && Float.isFinite(matrix.m22())
            && Float.isFinite(matrix.m23())
            && Float.isFinite(matrix.m30())
            && Float.isFinite(matrix.m31())
            && Float.isFinite(matrix.m32())
            && Float.isFinite(matrix.m33());
    }

    /**
     * The Iris query takes priority; a null answer means it could not decide, and any Throwable
     * from the fallback counts as no shader.
     */
    private static boolean detectShaderStateStable() {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return false;
        }

        Boolean irisState = queryIrisShaderPackInUse();
        if (irisState != null) {
            return irisState;
        }

        try {
            return class_310.method_29611();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Boolean queryIrisShaderPackInUse() {
        return IrisShaderPackCompat.queryShaderPackInUse();
    }

    /**
     * Returns a copy of the default-channel matrix only if applyTo ran during the current frame;
     * after reset this is null because states is empty.
     */
    public Matrix4f getLastAppliedMatrix(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        StateKey stateKey = new StateKey(arm, "default");
        State state = states.get(stateKey);
        if (state == null || state.lastAppliedFrameId != frameId) {
            return null;
        }
        Matrix4f matrix = lastApplied.get(stateKey);
        return matrix == null ? null : new Matrix4f(matrix);
    }

    /**
     * Bounds value to [-limit, limit]; for example 70 with limit 55 gives 55.
     */
    private static float clampAngle(float value, float limit) {
        if (value > limit) {
            return limit;
        }
        if (value < -limit) {
            return -limit;
        }
        return value;
    }

    /**
     * lastApplied is left as is, but getLastAppliedMatrix still returns null afterwards because it
     * first needs a State.
     */
    private void reset() {
        this.lastYaw = Float.NaN;
        this.lastPitch = Float.NaN;
        this.frameValid = false;
        this.frameId = 0L;
        this.states.clear();
    }

    /**
     * Starts from the static defaults and overlays each non-null override field independently.
     */
    private static ResolvedSettings resolveSettings(ToolTuning.PhysicsSettings overrides) {
        ResolvedSettings settings = new ResolvedSettings();
        settings.limitDeg = PENDULUM_LIMIT_DEG;
        settings.limitDegUp = PENDULUM_LIMIT_DEG;
        settings.limitDegDown = PENDULUM_LIMIT_DEG;
        settings.force = PENDULUM_FORCE;
        settings.speed = PENDULUM_SPEED;
        settings.cameraSens = PENDULUM_CAMERA_SENS;
        settings.gravity = PENDULUM_GRAVITY;
        settings.motionSens = PENDULUM_MOTION_SENS;
        settings.invert = false;
        boolean hasUpDown = false;
        boolean hasLimitDeg = false;

        if (overrides != null) {
            if (overrides.limitDeg != null) {
                settings.limitDeg = overrides.limitDeg;
                hasLimitDeg = true;
            }
            if (overrides.limitDegUp != null) {
                settings.limitDegUp = overrides.limitDegUp;
                hasUpDown = true;
            }
            if (overrides.limitDegDown != null) {
                settings.limitDegDown = overrides.limitDegDown;
                hasUpDown = true;
            }
            if (overrides.force != null) settings.force = overrides.force;
            if (overrides.speed != null) settings.speed = overrides.speed;
            if (overrides.cameraSens != null) settings.cameraSens = overrides.cameraSens;
            if (overrides.gravity != null) settings.gravity = overrides.gravity;
            if (overrides.motionSens != null) settings.motionSens = overrides.motionSens;
            if (overrides.invert != null) settings.invert = overrides.invert;
        }

        // A single limitDeg override applies to both directions unless limitDegUp or limitDegDown
        // was also given; with only limitDegUp = 20, down stays at the default 55.
        if (hasLimitDeg && !hasUpDown) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        } else if (!hasUpDown && settings.limitDeg > 0.0f) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        }

        // Marks that the caller asked for limits, so a zero limit then locks an axis instead of
        // disabling clamping.
        settings.hasExplicitAngularLimits = hasLimitDeg || hasUpDown;

        return settings;
    }

    /**
     * Effective per-call parameters after merging overrides onto the static defaults.
     */
    private static final class ResolvedSettings {
        float limitDeg;
        float limitDegUp;
        float limitDegDown;
        float force;
        float speed;
        float cameraSens;
        float gravity;
        float motionSens;
        boolean invert;
        boolean hasExplicitAngularLimits;
    }

    /**
     * Spring-damper state for one key: angleX is the pitch swing and angleZ the side swing, both
     * in degrees, with velocities in degrees per second.
     */
    private static final class State {
        /**
         * Gains turning movement and animation signals into angular velocity; larger values give
         * stronger kicks.
         */
        private static final float WALK_TO_YAW = 18.0f;
        private static final float WALK_TO_PITCH = 16.0f;
        private static final float WALK_BOB_TO_YAW = 12.0f;
        /**
         * Converts a per-update change into a per-second rate as if updates ran at 60 Hz, so an
         * offset change of 0.01 becomes 0.6.
         */
        private static final float WALK_MOTION_REFERENCE_RATE = 60.0f;
        private static final float JUMP_TO_PITCH = 36.0f;
        private static final float IMPACT_TO_PITCH = 42.0f;
        private static final float SHIELD_TO_PITCH = 30.0f;
        private static final float ACTION_ANIM_TO_PITCH = 34.0f;
        private static final float ACTION_ANIM_KICK_TO_PITCH = 220.0f;
        private static final float ACTION_ANIM_KICK_ANGLE = 1.8f;
        private static final float VERTICAL_DV_TO_PITCH = 460.0f;
        private static final float VERTICAL_IMPULSE_MAX = 120.0f;
        private static final float TAKEOFF_IMPULSE = 180.0f;
        private static final float LANDING_IMPULSE = 240.0f;
        private static final float TAKEOFF_ANGLE_KICK = 4.5f;
        private static final float LANDING_ANGLE_KICK = 6.0f;
        private static final float VERTICAL_VEL_TO_TARGET = 28.0f;
        private static final float VERTICAL_TARGET_MAX = 18.0f;
        private static final float VERTICAL_REFERENCE_DT = 1.0f / 60.0f;
        /**
         * After a takeoff or landing kick, further ground transitions are ignored for 0.08 s.
         */
        private static final float GROUND_TRANSITION_COOLDOWN_S = 0.08f;

        float angleX;
        float angleZ;
        float prevAngleX;
        float prevAngleZ;
        float velocityX;
        float velocityZ;
        /**
         * Previous readings of MovementStateMachine values; update works from their differences
         * between frames, not their levels.
         */
        float lastOffsetX;
        float lastOffsetZ;
        float lastJumpValue;
        float lastImpactValue;
        float lastShieldImpactValue;
        float lastActionAnimValue;
        float lastVelY;
        boolean motionInitialized;
        boolean verticalInitialized;
        /**
         * Begins true so that a state created while airborne records its real ground flag on the
         * first vertical step without any kick.
         */
        boolean prevOnGround = true;
        float groundTransitionCooldown;
        boolean hitLimitX;
        boolean hitLimitZ;

        /**
         * Frame stamps compared with PendulumPhysics.frameId; -1 never matches because frameId
         * only counts up from 0.
         */
        long lastFrameId = -1L;
        long lastAppliedFrameId = -1L;

        /**
         * Covers every float the integration reads, so one NaN anywhere triggers a full
         * resetDynamic.
         */
        boolean isFinite() {
            return Float.isFinite(angleX)
                && Float.isFinite(angleZ)
                && Float.isFinite(prevAngleX)
                && Float.isFinite(prevAngleZ)
                && Float.isFinite(velocityX)
                && Float.isFinite(velocityZ)
                && Float.isFinite(lastOffsetX)
                && Float.isFinite(lastOffsetZ)
                && Float.isFinite(lastJumpValue)
                && Float.isFinite(lastImpactValue)
                && Float.isFinite(lastShieldImpactValue)
                && Float.isFinite(lastActionAnimValue)
                && Float.isFinite(lastVelY)
                && Float.isFinite(groundTransitionCooldown);
        }

        /**
         * Returns to rest and clears every baseline, so the next update re-records movement values
         * instead of diffing against zeros.
         */
        void resetDynamic() {
            angleX = 0.0f;
            angleZ = 0.0f;
            prevAngleX = 0.0f;
            prevAngleZ = 0.0f;
            velocityX = 0.0f;
            velocityZ = 0.0f;
            lastOffsetX = 0.0f;
            lastOffsetZ = 0.0f;
            lastJumpValue = 0.0f;
            lastImpactValue = 0.0f;
            lastShieldImpactValue = 0.0f;
            lastActionAnimValue = 0.0f;
            lastVelY = 0.0f;
            motionInitialized = false;
            verticalInitialized = false;
            prevOnGround = true;
            groundTransitionCooldown = 0.0f;
            hitLimitX = false;
            hitLimitZ = false;
            lastAppliedFrameId = -1L;
        }

        /**
         * One integration step: camera input, movement and animation impulses, and vertical
         * impulses are added to the velocities, then a spring toward targetPitch (X) or zero (Z)
         * is integrated with damping, limits and a settle snap.
         */
        void update(
            float dt,
            float yawDeltaDeg,
            float pitchDeltaDeg,
            float playerPitchDeg,
            float referencePitchDeg,
            float walkSpeed,
            float walkPos,
            float velY,
            boolean onGround,
            ResolvedSettings settings,
            class_1306 arm
        ) {
            if (!Float.isFinite(referencePitchDeg)) {
                referencePitchDeg = 0.0f;
            }
            float rebound = 0.1f;        // atšokimas ribose (didesnis skaičius, didesnis atšokimas)
            float limitDamp = 0.25f;     // slopinimas ribose
            float dampingBase = 2.2f;    // bendras slopinimas
            float settleEps = 0.00025f;  // kada laikyt kad tylu

            // Previous angles are saved before any kick so that rendering can use both the prior
            // and the new step.
            prevAngleX = angleX;
            prevAngleZ = angleZ;

            // Walk and sprint impulses are scaled separately from every other procedural input.
            float walkSprintScale = MovementStateMachine.get().getWalkAndSprintForceScale();
            float othersScale = MovementStateMachine.get().getRemainingProceduralForceScale();
            // Example with the defaults: a 2° yaw change gives inputYaw -0.6, inertia 15, so
            // velocityZ rises by 0.6 × 15 × 5 = 45°/s; a 2° pitch change lowers velocityX by 9.
            float inputYaw = -yawDeltaDeg * settings.cameraSens * othersScale;
            float inputPitch = -pitchDeltaDeg * settings.cameraSens * othersScale;
            float inertia = settings.force * 20.0f;
            velocityZ -= inputYaw * inertia * 5.0f;
            velocityX += inputPitch * inertia;

            MovementStateMachine movement = MovementStateMachine.get();
            if (movement != null) {
                float offsetX = movement.getOffsetX();
                float offsetZ = movement.getOffsetZ();
                float jumpValue = movement.getJumpValue();
                float impactValue = movement.getImpactValue();
                float shieldImpactValue = movement.getShieldImpactValue();
                float actionAnimValue = movement.getActionAnimValue(arm);
                // The kick is consumed on every update whatever motionSens is, so it is not
                // applied again on the next frame.
                float actionAnimKick = movement.consumeActionAnimKick(arm);
                // The first update takes current values as the baseline, so all deltas start at
                // zero.
                if (!motionInitialized) {
                    lastOffsetX = offsetX;
                    lastOffsetZ = offsetZ;
                    lastJumpValue = jumpValue;
                    lastImpactValue = impactValue;
                    lastShieldImpactValue = shieldImpactValue;
                    lastActionAnimValue = actionAnimValue;
                    motionInitialized = true;
                }
                float deltaOffsetX = offsetX - lastOffsetX;
                float deltaOffsetZ = offsetZ - lastOffsetZ;
                // Jump, impact, shield and action deltas are scaled by othersScale; walk offsets
                // are scaled later by walkSprintScale instead.
                float deltaJump = (jumpValue - lastJumpValue) * othersScale;
                float deltaImpact = (impactValue - lastImpactValue) * othersScale;
                float deltaShield = (shieldImpactValue - lastShieldImpactValue) * othersScale;
                float deltaActionAnim = (actionAnimValue - lastActionAnimValue) * othersScale;
                lastOffsetX = offsetX;
                lastOffsetZ = offsetZ;
                lastJumpValue = jumpValue;
                lastImpactValue = impactValue;
                lastShieldImpactValue = shieldImpactValue;
                lastActionAnimValue = actionAnimValue;

                float walkYawVelocity = deltaOffsetX * WALK_MOTION_REFERENCE_RATE;
                float walkPitchVelocity = deltaOffsetZ * WALK_MOTION_REFERENCE_RATE;
                // A motionSens of 0 disables the walk, jump, impact and shield responses, but
                // action animation still acts below.
                if (settings.motionSens != 0.0f) {
                    float motionYaw = walkYawVelocity * WALK_TO_YAW * walkSprintScale;
                    float motionPitch = walkPitchVelocity * WALK_TO_PITCH * walkSprintScale
                        + deltaJump * JUMP_TO_PITCH
                        + deltaImpact * IMPACT_TO_PITCH
                        + deltaShield * SHIELD_TO_PITCH;
                    // Adds a sideways bob from walkPos while moving; speeds at or below 0.01 add
                    // none.
                    if (walkSpeed > 0.01f) {
                        float walkBob = (float) Math.sin(walkPos * 1.1f) * walkSpeed * walkSprintScale;
                        motionYaw += walkBob * WALK_BOB_TO_YAW;
                    }
                    velocityZ -= motionYaw * settings.motionSens;
                    velocityX += motionPitch * settings.motionSens;
                }

                velocityX += deltaActionAnim * ACTION_ANIM_TO_PITCH;
                if (actionAnimKick != 0.0f) {
                    float scaledKick = actionAnimKick * othersScale;
                    velocityX += scaledKick * ACTION_ANIM_KICK_TO_PITCH;
                    angleX += scaledKick * ACTION_ANIM_KICK_ANGLE;
                }
            }

            // Vertical target influence never falls below 0.55, so the default motionSens of 0.2
            // still gives a weight of 0.55.
            float motionWeight = Math.max(0.55f, Math.abs(settings.motionSens));
            // The cooldown is counted down before the checks below, in seconds of dt.
            if (groundTransitionCooldown > 0.0f) {
                groundTransitionCooldown = Math.max(0.0f, groundTransitionCooldown - dt);
            }

            // The first vertical step only records baselines, so the initial velocity and ground
            // state produce no impulse.
            if (!verticalInitialized) {
                lastVelY = velY;
                prevOnGround = onGround;
                verticalInitialized = true;
            } else {
                float deltaVelY = velY - lastVelY;
                lastVelY = velY;

                // dtScale is (1/60)/dt passed through method_15363 with bounds 0.35 and 1.25; at
                // dt = 1/30 the ratio is 0.5.
                float dtScale = class_3532.method_15363(VERTICAL_REFERENCE_DT / Math.max(dt, 0.0001f), 0.35f, 1.25f);
                // A drop in vertical velocity pushes pitch velocity up: a decrease of 0.08 at dt
                // 1/60 gives 0.08 × 460 = 36.8, with bounds of ±120.
                float verticalImpulse = class_3532.method_15363(-deltaVelY * VERTICAL_DV_TO_PITCH * dtScale, -VERTICAL_IMPULSE_MAX, VERTICAL_IMPULSE_MAX) * othersScale;
                velocityX += verticalImpulse;

                // Takeoff needs leaving the ground with upward velocity above 0.08; a transition
                // during the cooldown still updates prevOnGround, so it never triggers later.
                if (groundTransitionCooldown <= 0.0f && prevOnGround && !onGround && velY > 0.08f) {
                    angleX -= TAKEOFF_ANGLE_KICK * othersScale;
                    velocityX -= TAKEOFF_IMPULSE * othersScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_S;
                } else if (groundTransitionCooldown <= 0.0f && !prevOnGround && onGround) {
                    angleX += LANDING_ANGLE_KICK * othersScale;
                    velocityX += LANDING_IMPULSE * othersScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_S;
                }
                prevOnGround = onGround;
            }

            // The rest pitch follows the player's pitch relative to the reference, so with
            // reference 0 looking 30° down sets a target of 30°.
            float targetPitch = (playerPitchDeg - referencePitchDeg) * othersScale;
            // Falling raises the target: velY -0.5 gives 14, then 14 × 0.55 = 7.7° with
            // othersScale 1.
            float verticalTargetPitch = class_3532.method_15363(-velY * VERTICAL_VEL_TO_TARGET, -VERTICAL_TARGET_MAX, VERTICAL_TARGET_MAX) * othersScale;
            targetPitch += verticalTargetPitch * motionWeight;

            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                
                // A non-positive side limit borrows the other side, so only one configured side
                // still bounds both directions.
                float up = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                targetPitch = class_3532.method_15363(targetPitch, -down, up);
            }

            // X springs toward targetPitch and Z toward zero; gravity acts as stiffness, and Z
            // uses 60% of it (15 with the default 25).
            float accelX = (targetPitch - angleX) * settings.gravity;
            float accelZ = -angleZ * (settings.gravity * 0.6f); 
            // Higher speed means less damping: 2.2 / 16 = 0.1375 per second with the defaults.
            float damping = dampingBase / Math.max(settings.speed, 0.001f);
            
            // Damping acts twice per step, once in this velocity update and again as the
            // exponential decay factor below, before the angles advance.
            velocityX += (accelX - velocityX * damping) * dt;
            velocityZ += (accelZ - velocityZ * damping) * dt;
            
            float velocityDecay = (float) Math.exp(-damping * dt);
            velocityX *= velocityDecay;
            velocityZ *= velocityDecay;
            
            angleX += velocityX * dt;
            angleZ += velocityZ * dt;

            // Limits are applied to the integrated angles, with the side swing bounded
            // symmetrically by the larger of the two pitch limits.
            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                float limitUp = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float limitDown = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                float limitZ = Math.max(limitUp, limitDown);
                // Explicit zero limits lock the axis at rest instead of disabling limiting.
                if (settings.hasExplicitAngularLimits && limitUp == 0.0f && limitDown == 0.0f) {
                    angleX = 0.0f;
                    velocityX = 0.0f;
                }
                if (settings.hasExplicitAngularLimits && limitZ == 0.0f) {
                    angleZ = 0.0f;
                    velocityZ = 0.0f;
                }

                // True only if the previous angle was inside the band, so velocity is reflected
                // just on the frame the limit is crossed; an angle already pinned keeps its
                // velocity.
                boolean crossedLimitX = prevAngleX > -limitDown && prevAngleX < limitUp;
                boolean crossedLimitZ = Math.abs(prevAngleZ) < limitZ;
                // On crossing, the velocity is reversed and reduced to 0.1 × 0.25 = 2.5%, so 40°/s
                // becomes -1°/s.
                if (angleX > limitUp) {
                    angleX = limitUp;
                    if (crossedLimitX && velocityX > 0.0f) {
                        velocityX = -velocityX * rebound;
                        velocityX *= limitDamp;
                    }
                } else if (angleX < -limitDown) {
                    angleX = -limitDown;
                    if (crossedLimitX && velocityX < 0.0f) {
                        velocityX = -velocityX * rebound;
                        velocityX *= limitDamp;
                    }
                }

                if (angleZ > limitZ) {
                    angleZ = limitZ;
                    if (crossedLimitZ && velocityZ > 0.0f) {
                        velocityZ = -velocityZ * rebound;
                        velocityZ *= limitDamp;
                    }
                } else if (angleZ < -limitZ) {
                    angleZ = -limitZ;
                    if (crossedLimitZ && velocityZ < 0.0f) {
                        velocityZ = -velocityZ * rebound;
                        velocityZ *= limitDamp;
                    }
                }
            }

            // Angle and velocity both below 0.00025 snap to exactly zero, which lets
            // computeAppliedMatrix return identity early.
            if (Math.abs(angleX) < settleEps && Math.abs(velocityX) < settleEps) {
                angleX = 0.0f;
                velocityX = 0.0f;
            }
            if (Math.abs(angleZ) < settleEps && Math.abs(velocityZ) < settleEps) {
                angleZ = 0.0f;
                velocityZ = 0.0f;
            }
        }
    }

    /**
     * Record equality on arm and channel makes each pair its own independent pendulum in the maps.
     */
    private record StateKey(class_1306 arm, String channel) {
    }
}
