/*
 * Produces two smoothed values, roll and lift, from how the player's view turns and how fast the
 * player falls; callers read them through getRoll and getLift after each update call. update
 * measures real elapsed time. It derives a roll target from the yaw turned since the previous call
 * and a lift target from downward speed, then feeds both into SpringAxis instances that keep their
 * own value and velocity between calls. The springs advance one step per call whatever the elapsed
 * time; that time only drains the landing timer. A null player resets yaw and landing tracking, so
 * both targets fall back to zero.
 */
package punchy.client.render;

import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_746;

public class AxolotlPhysics {
    private static final float ROLL_STIFFNESS = 0.18f;
    private static final float ROLL_DAMPING = 0.75f;
    private static final float ROLL_MAX_VELOCITY = 0.18f;
    private static final float ROLL_YAW_SCALE = 0.7f;

    private static final float LIFT_STIFFNESS = 0.12f;
    private static final float LIFT_DAMPING = 0.8f;
    private static final float LIFT_MAX_VELOCITY = 0.12f;
    private static final float LIFT_FALL_SCALE = 0.6f;
    private static final float LIFT_FALL_MAX = 0.28f;
    private static final float LIFT_MIN_FALL_SPEED = 0.05f;
    private static final float LANDING_SLOW_TIME = 0.2f;
    private static final float LANDING_RETURN_MULT = 0.5f;
    private static final float MAX_DT = 0.1f;

    private final SpringAxis rollSpring = new SpringAxis(ROLL_STIFFNESS, ROLL_DAMPING, ROLL_MAX_VELOCITY);
    private final SpringAxis liftSpring = new SpringAxis(LIFT_STIFFNESS, LIFT_DAMPING, LIFT_MAX_VELOCITY);

    private float roll;
    private float lift;
    /**
     * NaN means no yaw sample yet, so the first update sees a zero turn instead of a jump from 0.
     */
    private float lastYaw = Float.NaN;
    private long lastUpdateTime = System.nanoTime();
    private boolean prevOnGround = true;
    private float landingSlowTimer;

    public void update(class_746 player) {
        long now = System.nanoTime();
        float dt = (now - this.lastUpdateTime) / 1_000_000_000f;
        this.lastUpdateTime = now;
        // A zero or backwards clock step returns before either spring moves.
        if (dt <= 0.0f) {
            return;
        }
        // Capping at 0.1 s keeps one long pause from draining the whole 0.2 s landing window at
        // once.
        if (dt > MAX_DT) {
            dt = MAX_DT;
        }

        float rollTarget = 0.0f;
        float liftTarget = 0.0f;
        if (player != null) {
            float yaw = resolveCameraYaw(player);
            if (Float.isNaN(this.lastYaw)) {
                this.lastYaw = yaw;
            }
            float yawDelta = class_3532.method_15393(yaw - this.lastYaw);
            this.lastYaw = yaw;
            // Roll opposes the turn; e.g. a yaw delta of +10 degrees is 0.1745 rad, times 0.7
            // gives a target of about -0.122.
            rollTarget = (float) Math.toRadians(-yawDelta) * ROLL_YAW_SCALE;

            float velY = (float) player.method_18798().field_1351;
            // Only falling faster than 0.05 lifts; e.g. velY -0.3 gives 0.18, and the upper bound
            // 0.28 is reached at about -0.467.
            if (velY < -LIFT_MIN_FALL_SPEED) {
                liftTarget = class_3532.method_15363(-velY * LIFT_FALL_SCALE, 0.0f, LIFT_FALL_MAX);
            }

            boolean onGround = player.method_24828();
            // The landing window starts only on the air-to-ground change, not on every grounded
            // frame.
            if (!this.prevOnGround && onGround) {
                this.landingSlowTimer = LANDING_SLOW_TIME;
            }
            this.prevOnGround = onGround;
        } else {
            this.lastYaw = Float.NaN;
            this.prevOnGround = true;
            this.landingSlowTimer = 0.0f;
        }

        this.roll = rollSpring.update(rollTarget);
        if (landingSlowTimer > 0f) {
            landingSlowTimer = Math.max(0f, landingSlowTimer - dt);
        }
        float liftStiffness = LIFT_STIFFNESS;
        float liftDamping = LIFT_DAMPING;
        float liftMaxVelocity = LIFT_MAX_VELOCITY;
        // While the window runs and nothing pulls lift up, stiffness and max velocity are halved
        // so lift settles back gently; damping stays the same.
        if (landingSlowTimer > 0f && liftTarget == 0.0f) {
            liftStiffness *= LANDING_RETURN_MULT;
            liftMaxVelocity *= LANDING_RETURN_MULT;
        }
        this.lift = liftSpring.update(liftTarget, liftStiffness, liftDamping, liftMaxVelocity);
    }

    public float getRoll() {
        return roll;
    }

    public float getLift() {
        return lift;
    }

    /**
     * Yaw is taken from the view vector as atan2(-field_1352, field_1350) in degrees; when
     * method_1027 of that vector is under 1e-6, the stored method_36454 value is used instead.
     */
    private static float resolveCameraYaw(class_746 player) {
        if (player == null) {
            return 0.0f;
        }
        class_243 view = player.method_5828(1.0f);
        if (view.method_1027() < 1.0e-6) {
            return player.method_36454();
        }
        return (float) Math.toDegrees(Math.atan2(-view.field_1352, view.field_1350));
    }

    /**
     * One-dimensional spring whose value and velocity persist across calls; the one-argument
     * update uses the constructor's constants, and the four-argument form lets a caller override
     * them for a single step.
     */
    private static final class SpringAxis {
        private final float stiffness;
        private final float damping;
        private final float maxVelocity;
        private float value;
        private float velocity;

        SpringAxis(float stiffness, float damping, float maxVelocity) {
            this.stiffness = stiffness;
            this.damping = damping;
            this.maxVelocity = maxVelocity;
        }

        float update(float target) {
            return update(target, this.stiffness, this.damping, this.maxVelocity);
        }

        /**
         * Worked step: value 0, target 0.1, stiffness 0.18 gives accel 0.018, which is under the
         * 0.18 cap; damping 0.75 gives velocity 0.0135, and the value becomes 0.0135.
         */
        float update(float target, float stiffness, float damping, float maxVelocity) {
            float accel = (target - this.value) * stiffness;
            this.velocity += accel;
            this.velocity = class_3532.method_15363(this.velocity, -maxVelocity, maxVelocity);
            this.velocity *= damping;
            this.value += this.velocity;

            float delta = target - this.value;
            // If the step moved past the target so velocity now points away from it, velocity is
            // cut to a quarter to limit ringing.
            if (Math.signum(this.velocity) != Math.signum(delta)) {
                this.velocity *= 0.25f;
            }
            // Snapping once both distance and speed are under 0.001 leaves the spring exactly at
            // rest on the target.
            if (Math.abs(delta) < 0.001f && Math.abs(this.velocity) < 0.001f) {
                this.value = target;
                this.velocity = 0.0f;
            }
            return this.value;
        }
    }
}
