package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;

import org.joml.Quaternionf;

public final class SlimeInHandPhysics {
    private static final SlimeInHandPhysics INSTANCE = new SlimeInHandPhysics();

    public static SlimeInHandPhysics get() {
        return INSTANCE;
    }

    // Spring tuning
    private static final float STIFFNESS = 192.375f;
    private static final float DAMPING = 32.90625f;

    // Deform tuning (deform > 0 stretches vertically, deform < 0 squashes)
    // Velocity kick on take-off while the jump key is held.
    private static final float JUMP_IMPULSE = -1.8f;
    // Velocity kick on landing, scaled by how hard the fall was.
    private static final float LAND_IMPULSE = -9.6f;
    // Largest stretch target while falling.
    private static final float FALL_STRETCH_MAX = 0.6f;
    private static final float FALL_SPEED_MAX = 0.6f;
    private static final float FALL_DISTANCE_MAX = 6.0f;
    private static final float RISE_SQUASH_MAX = 0.45f;
    private static final float RISE_SPEED_MAX = 0.6f;
    private static final float MAX_DEFORM = 0.9f;
    // Horizontal compression = 1 - XZ_COMP*deform.
    private static final float XZ_COMP = 0.5f;

    private long lastUpdateTime = System.nanoTime();
    private float frameDt;
    private boolean frameOnGround;
    // True while the player has the no-gravity flag set.
    // Used to suppress the rising and falling targets there.
    private boolean frameNoGravity;
    // Signed vertical velocity, so fall stretch intensity can track
    // the actual carry speed rather than fall distance alone.
    private float frameDeltaY;
    private float frameFallDistance;
    // The take-off impulse is stronger when the jump key is held.
    private boolean frameJumpPressed;
    private boolean frameValid;
    private long frameId;

    // Per-hand physics state
    private static final class State {
        float value;         // current deform [-MAX, +MAX]
        float velocity;      // deform velocity
        float prevValue;     // value at previous physics step (for render interpolation)
        float lastFallSpeed; // max downward carry speed seen during current airborne period
        float lastFallDistance; // max fallDistance seen during current airborne period
        /**
         * Starting on ground means the first airborne frame counts as a take-off.
         */
        boolean prevOnGround = true;

        long lastFrameId = -1;

        void reset() {
            value = 0f;
            velocity = 0f;
            prevValue = 0f;
            lastFallSpeed = 0f;
            lastFallDistance = 0f;
            prevOnGround = true;
            lastFrameId = -1;
        }

        void update(float dt, boolean onGround, boolean noGravity, float deltaY, float fallDistance, boolean jumpPressed) {
            prevValue = value;

            // Jump launches the held slime up briefly; landing snaps it down.
            if (prevOnGround && !onGround) {
                // Take-off. A held jump nudges it up slightly more than a plain step.
                float launch = jumpPressed ? JUMP_IMPULSE : JUMP_IMPULSE * 0.65f;
                velocity += launch;
            } else if (!prevOnGround && onGround) {
                // Landing: squash from the strongest fall signal seen during this airborne period.
                float airborneSquash = 0.6f + 0.7f * Math.max(
                    class_3532.method_15363(lastFallDistance / FALL_DISTANCE_MAX, 0f, 1f),
                    class_3532.method_15363(lastFallSpeed / FALL_SPEED_MAX, 0f, 1f)
                );
                velocity += LAND_IMPULSE * airborneSquash;
                lastFallSpeed = 0f;
                lastFallDistance = 0f;
            }
            prevOnGround = onGround;

            // Continuous rising/falling targets.
            float target = 0f;
            // No rise or fall target while gravity is off.
            if (!onGround && !noGravity) {
                // Vertical speeds within ±0.001 count as neither rising nor falling, giving target
                // 0.
                if (deltaY < -0.001f) {
                    float fallSpeed = class_3532.method_15363(-deltaY, 0f, FALL_SPEED_MAX);
                    float speedStretch = fallSpeed / FALL_SPEED_MAX;
                    float distanceStretch = class_3532.method_15363(fallDistance / FALL_DISTANCE_MAX, 0f, 1f);
                    target = FALL_STRETCH_MAX * Math.max(speedStretch, distanceStretch);
                    // Peak speed and distance persist across the airborne period and are only
                    // cleared on landing.
                    lastFallSpeed = Math.max(lastFallSpeed, fallSpeed);
                    lastFallDistance = Math.max(lastFallDistance, fallDistance);
                } else if (deltaY > 0.001f) {
                    float riseSpeed = class_3532.method_15363(deltaY, 0f, RISE_SPEED_MAX);
                    // Sustained rise compresses as -RISE_SQUASH_MAX * (speed / RISE_SPEED_MAX).
                    target = -RISE_SQUASH_MAX * (riseSpeed / RISE_SPEED_MAX);
                }
            }

            float force = -STIFFNESS * (value - target) - DAMPING * velocity;
            velocity += force * dt;
            value += velocity * dt;

            // Clamping to ±0.9 keeps the vertical scale between 0.1 and 1.9, so it never reaches
            // zero or flips.
            value = class_3532.method_15363(value, -MAX_DEFORM, MAX_DEFORM);

            // Snaps to exact rest only when heading to 0, so a held nonzero target is never
            // zeroed.
            if (Math.abs(value) < 0.0001f && Math.abs(velocity) < 0.0001f && target == 0f) {
                value = 0f;
                velocity = 0f;
            }
        }
    }

    private final EnumMap<class_1268, State> states =
        new EnumMap<>(class_1268.class);

    private SlimeInHandPhysics() {}

    /**
     * Update physics once per render frame.
     */
    public void updateFrame(class_746 player) {
        // A null player drops all hand state and blocks sampling until the next valid frame.
        if (player == null) {
            reset();
            return;
        }

        long now = System.nanoTime();
        float dt = (now - lastUpdateTime) / 1_000_000_000f;
        lastUpdateTime = now;

        // Returns without bumping frameId, so hands keep their current state this frame.
        if (dt <= 0f) return;
        // Caps the step at 0.1 s so a stall or pause doesn't feed one huge explicit Euler step
        // into a spring this stiff.
        if (dt > 0.1f) dt = 0.1f;

        this.frameDt = dt;
        this.frameOnGround = player.method_24828();
        this.frameNoGravity = player.method_5740();
        this.frameDeltaY = (float) player.method_18798().field_1351;
        this.frameFallDistance = player.field_6017;
        // Whether the jump key is currently held; strengthens the take-off nudge.
        this.frameJumpPressed = class_310.method_1551().field_1690.field_1903.method_1434();
        this.frameValid = true;
        this.frameId++;
    }

    /**
     * Apply physics squash/stretch for a slime ball held item. Call after the item transform.
     */
    public void applySlimeBall(class_4587 poseStack, class_1268 hand, float partialTicks) {
        if (poseStack == null || hand == null) return;

        float d = sampleDeform(hand, partialTicks);
        // Near-zero deform leaves the pose stack untouched.
        if (Math.abs(d) < 0.0001f) return;

        float sy = verticalScaleForDeform(d);
        float sxz = horizontalScaleForDeform(d);

        applyCameraAlignedScale(poseStack, sxz, sy);
    }

    /**
     * Apply physics squash/stretch to a slime block item, pivoting half a block
     * below the current origin.
     */
    public void applySlimeBlock(class_4587 poseStack, class_1268 hand, float partialTicks) {
        if (poseStack == null || hand == null) return;

        float d = sampleDeform(hand, partialTicks);
        if (Math.abs(d) < 0.0001f) return;

        float sy = verticalScaleForDeform(d);
        float sxz = horizontalScaleForDeform(d);

        // Moves the scale pivot half a block down, then back, so the block deforms about that
        // point instead of its origin.
        poseStack.method_46416(0f, -0.5f, 0f);
        applyCameraAlignedScale(poseStack, sxz, sy);
        poseStack.method_46416(0f, 0.5f, 0f);
    }

    /**
     * Sampling also advances this hand's step if a new frame has started.
     */
    public float sampleSlimeBlockDeform(class_1268 hand, float partialTicks) {
        return sampleDeform(hand, partialTicks);
    }

    public static float horizontalScaleForDeform(float deform) {
        // Deform 0.6 gives 0.7 here and 1.6 vertically; deform -0.45 gives 1.225 and 0.55.
        return 1.0f - XZ_COMP * deform;
    }

    public static float verticalScaleForDeform(float deform) {
        return 1.0f + deform;
    }

    private float sampleDeform(class_1268 hand, float partialTicks) {
        if (hand == null) return 0f;
        if (!frameValid) return 0f;

        State st = states.computeIfAbsent(hand, h -> new State());

        // Each hand advances at most once per updateFrame call, so sampling the same hand several
        // times in one frame reuses that step instead of speeding up the spring.
        if (st.lastFrameId != frameId) {
            st.update(frameDt, frameOnGround, frameNoGravity, frameDeltaY, frameFallDistance, frameJumpPressed);
            st.lastFrameId = frameId;
        }

        // Blends the previous and current step by partialTicks.
        return class_3532.method_16439(partialTicks, st.prevValue, st.value);
    }

    /**
     * Reset all hand states.
     */
    private void reset() {
        // Restarts the clock so the first dt after a null player isn't the whole gap; cleared
        // states start with lastFrameId -1 and update on first sample.
        lastUpdateTime = System.nanoTime();
        frameValid = false;
        frameId = 0;
        states.clear();
    }

    /**
     * Reset only one hand's deform state.
     */
    public void resetHand(class_1268 hand) {
        if (hand == null) return;
        State st = states.get(hand);
        if (st != null) st.reset();
    }

    /** Apply separable scale in the camera's rotated frame. */
    private static void applyCameraAlignedScale(class_4587 poseStack, float scaleXZ, float scaleY) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            poseStack.method_22905(scaleXZ, scaleY, scaleXZ);
            return;
        }
        Quaternionf camRot = mc.field_1773.method_19418().method_23767();
        if (camRot == null) {
            poseStack.method_22905(scaleXZ, scaleY, scaleXZ);
            return;
        }
        poseStack.method_22907(camRot);
        poseStack.method_22905(scaleXZ, scaleY, scaleXZ);
        // The copy is needed because JOML's invert() changes the quaternion in place.
        // Rotate-scale-unrotate makes the squash axes follow the camera rather than the item.
        poseStack.method_22907(new Quaternionf(camRot).invert());
    }
}
