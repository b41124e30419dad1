/*
 * Drives a per-arm spring-and-blend animation from the local player's motion and camera turns,
 * then samples it into a FeedbackPose for rendering. tick runs once per client tick: for each arm
 * value it fetches the held stack, checks whether that item has physics feedback, and either steps
 * the live simulation or relaxes everything toward rest. Each step first copies the current values
 * into prev* fields, so getPose can blend between the last two ticks using partialTicks. State
 * lives in one lazily created ArmState per arm, so getPose returns null for an arm until tick has
 * run at least once.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

final class BedrockAxolPhysicsStateMachine {
    /**
     * Every speed and position update below is multiplied by TICK_TIME_SCALE, and every decay is
     * raised to that power, so one call to tick advances the simulation by 2.16 base steps.
     */
    private static final float BASE_DT = 0.05F;
    private static final float TICK_TIME_SCALE = 2.16F;

    private static final float FALL_INTENSITY = 0.24F;
    private static final float FALL_GRAVITY = 0.04F;
    private static final float FALL_DAMPING = 0.85F;

    /**
     * Filled lazily by tick through computeIfAbsent, so each arm's state persists across ticks and
     * items.
     */
    private final EnumMap<class_1306, ArmState> states = new EnumMap<>(class_1306.class);

    void tick(class_310 client) {
        // With no client or player, every arm still gets a state and decays toward rest, so a pose
        // sampled afterwards eases out instead of freezing.
        if (client == null || client.field_1724 == null) {
            for (class_1306 arm : class_1306.values()) {
                states.computeIfAbsent(arm, a -> new ArmState()).tickDisabled();
            }
            return;
        }

        for (class_1306 arm : class_1306.values()) {
            ArmState state = states.computeIfAbsent(arm, a -> new ArmState());
            class_1799 stack = resolveStack(client, arm);
            boolean enabled = state.resolveEnabled(stack);
            state.tick(client, enabled);
        }
    }

    FeedbackPose getPose(class_1306 arm, float partialTicks) {
        if (arm == null) {
            return null;
        }

        ArmState state = states.get(arm);
        if (state == null) {
            return null;
        }

        return state.sample(arm, partialTicks);
    }

    /**
     * Maps an arm to a held stack through method_6068: when it equals field_6183, that arm gets
     * method_6047's stack and the other gets method_6079's, and the pairing swaps otherwise.
     * Missing inputs yield class_1799.field_8037.
     */
    private static class_1799 resolveStack(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return class_1799.field_8037;
        }

        boolean mainRight = client.field_1724.method_6068() == class_1306.field_6183;
        if (arm == class_1306.field_6183) {
            return mainRight ? client.field_1724.method_6047() : client.field_1724.method_6079();
        }

        return mainRight ? client.field_1724.method_6079() : client.field_1724.method_6047();
    }

    record FeedbackPose(
            float translateXUnits,
            float translateYUnits,
            float translateZUnits,
            float highFallLiftUnits,
            float armRaiseGate,
            float landingPunch,
            float walkPitchDeg,
            float pitchDeg,
            float rollDeg,
            float scaleX,
            float scaleY,
            float scaleZ,
            float impactWave
    ) {
        /**
         * Each field is compared against its neutral value within 0.0001: zero for offsets, angles
         * and gates, and 1 for the three scales.
         */
        boolean isIdentity() {
            return Math.abs(translateXUnits) < 0.0001F
                    && Math.abs(translateYUnits) < 0.0001F
                    && Math.abs(translateZUnits) < 0.0001F
                    && Math.abs(highFallLiftUnits) < 0.0001F
                    && Math.abs(armRaiseGate) < 0.0001F
                    && Math.abs(landingPunch) < 0.0001F
                    && Math.abs(walkPitchDeg) < 0.0001F
                    && Math.abs(pitchDeg) < 0.0001F
                    && Math.abs(rollDeg) < 0.0001F
                    && Math.abs(scaleX - 1.0F) < 0.0001F
                    && Math.abs(scaleY - 1.0F) < 0.0001F
                    && Math.abs(scaleZ - 1.0F) < 0.0001F
                    && Math.abs(impactWave) < 0.0001F;
        }
    }

    private static final class ArmState {
        /**
         * weight fades the whole effect in and out; sample multiplies nearly every output by it.
         */
        private float weight;
        private float fall;
        private float fallSpeed;
        private float fallFastGate;
        private float wobbleTime;

        /**
         * Snapshots taken at the start of each tick; sample blends from these toward the current
         * values.
         */
        private float prevWeight;
        private float prevFall;
        private float prevFallSpeed;
        private float prevFallFastGate;
        private float prevArmRaiseGate;
        private float prevLandingPunch;
        private float prevWobbleTime;
        private float prevWalkWeight;
        private float prevWalkPhase;
        private float prevCamLat;
        private float prevCamVert;
        private float prevPitchVisual;

        private float lastVy;
        private float armRaiseGate;
        private float landingPunch;

        private float walkWeight;
        private float walkPhase;
        private float camLat;
        private float camLatSpeed;
        private float camVert;
        private float camVertSpeed;
        private float pitchVisual;
        private float prevYaw;
        private float prevPitch;
        /**
         * Cleared by tickDisabled, so the first enabled tick after a pause sets prevYaw and
         * prevPitch to the current angles and yields a zero look delta instead of a jump from
         * stale angles.
         */
        private boolean cameraPrimed;

        /**
         * Counts airborne ticks, capped at 200; read on landing to size the impact, then reset to
         * 0 whenever on the ground.
         */
        private int airTicks;
        private boolean prevOnGround;

        private class_1799 lastResolvedStack = class_1799.field_8037;
        private boolean lastResolvedEnabled;

        /**
         * Caches the definition lookup: while the last stored stack is non-empty and method_31577
         * matches the new one, the stored answer is reused. An empty stack never hits the cache,
         * so it is looked up again on each call.
         */
        boolean resolveEnabled(class_1799 stack) {
            if (stack == null) {
                stack = class_1799.field_8037;
            }

            if (!lastResolvedStack.method_7960() && class_1799.method_31577(lastResolvedStack, stack)) {
                return lastResolvedEnabled;
            }

            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
            lastResolvedEnabled = def != null && def.isPhysicsFeedbackEnabled();
            lastResolvedStack = stack.method_7972();
            return lastResolvedEnabled;
        }

        void tick(class_310 client, boolean enabled) {
            // The snapshot has to happen before anything changes; otherwise sample would blend
            // between two copies of the new value.
            prevWeight = weight;
            prevFall = fall;
            prevFallSpeed = fallSpeed;
            prevFallFastGate = fallFastGate;
            prevArmRaiseGate = armRaiseGate;
            prevLandingPunch = landingPunch;
            prevWobbleTime = wobbleTime;
            prevWalkWeight = walkWeight;
            prevWalkPhase = walkPhase;
            prevCamLat = camLat;
            prevCamVert = camVert;
            prevPitchVisual = pitchVisual;

            class_746 player = client.field_1724;

            float vy = (float) player.method_18798().field_1351;
            float vx = (float) player.method_18798().field_1352;
            float vz = (float) player.method_18798().field_1350;
            float yaw = player.method_36454();
            float pitchLook = player.method_36455();
            boolean onGround = player.method_24828();
            float fallDistance = player.field_6017;

            // The player sensors above are read on every tick, but a disabled tick discards them
            // and only relaxes state.
            if (!enabled) {
                tickDisabled();
                return;
            }

            // Fades the effect in; rate(0.42) is about 0.69, so roughly 69% of the remaining gap
            // to 1 closes each tick.
            weight = class_3532.method_16439(rate(0.42F), weight, 1.0F);

            // A damped spring: downward velocity pushes fallSpeed (factor 0.24 × 2.16 ≈ 0.518), a
            // restoring pull of 0.0864 × fall draws it back, and 0.85^2.16 ≈ 0.70 keeps about 70%
            // of the speed each tick.
            fallSpeed += (-vy) * FALL_INTENSITY * TICK_TIME_SCALE;
            fallSpeed -= FALL_GRAVITY * fall * TICK_TIME_SCALE;
            fallSpeed *= (float) Math.pow(FALL_DAMPING, TICK_TIME_SCALE);
            fall += fallSpeed * TICK_TIME_SCALE;
            fall = class_3532.method_15363(fall, -1.8F, 2.4F);

            // Opens while airborne and moving down faster than 0.08 per tick: it climbs 0.2592 per
            // tick and reaches 1 after 4 ticks, then closes 0.216 per tick, taking 5 ticks from 1
            // to 0.
            if (!onGround && (-vy) > 0.08F) {
                fallFastGate += 0.2592F;
            } else {
                fallFastGate -= 0.216F;
            }
            fallFastGate = class_3532.method_15363(fallFastGate, 0.0F, 1.0F);

            // Raises the arm only once fallDistance reaches 5 while airborne; at 2/30 per tick it
            // takes 15 ticks to go fully up or down.
            float armTarget = (!onGround && fallDistance >= 5.0F) ? 1.0F : 0.0F;
            armRaiseGate = moveTowards(armRaiseGate, armTarget, 2.0F / 30.0F);

            if (!onGround) {
                airTicks = Math.min(airTicks + 1, 200);
            }

            float horizontalSpeed = class_3532.method_15355(vx * vx + vz * vz);
            // Maps ground speed above 0.02 onto 0..1 over the next 0.1; for example, speed 0.07
            // gives 0.5 and 0.12 or more gives 1. In the air the target is 0.
            float walkTarget = (onGround && horizontalSpeed > 0.02F)
                    ? class_3532.method_15363((horizontalSpeed - 0.02F) / 0.1F, 0.0F, 1.0F)
                    : 0.0F;

            walkWeight = class_3532.method_16439(rate(onGround ? 0.25F : 0.4F), walkWeight, walkTarget);
            // The phase always advances: 0.1296 per tick when idle, up to 0.4752 at full walk
            // weight.
            walkPhase += 0.108F * (1.2F + walkWeight * 3.2F);

            if (!cameraPrimed) {
                prevYaw = yaw;
                prevPitch = pitchLook;
                cameraPrimed = true;
            }

            // The yaw difference is passed through method_15393 before use.
            float yawDelta = class_3532.method_15393(yaw - prevYaw);
            float pitchDelta = pitchLook - prevPitch;
            prevYaw = yaw;
            prevPitch = pitchLook;

            float yawAbs = Math.abs(yawDelta);
            float pitchAbs = Math.abs(pitchDelta);
            // Look changes of 0.9 degrees or less per tick are ignored, so small mouse jitter does
            // not excite the camera springs.
            float yawInput = yawAbs > 0.9F ? yawDelta : 0.0F;
            float pitchInput = pitchAbs > 0.9F ? pitchDelta : 0.0F;
            float cameraSensitivity = 0.0224F;
            float cameraSpring = 0.108F;

            // A 10 degree yaw turn gives a target of -0.224, adding about -0.052 to camLatSpeed
            // this tick before restoring pull and damping.
            float camLatTarget = class_3532.method_15363(-yawInput * cameraSensitivity, -1.25F, 1.25F);
            float camVertTarget = class_3532.method_15363(-pitchInput * cameraSensitivity, -1.0F, 1.0F);

            camLatSpeed += camLatTarget * cameraSpring * TICK_TIME_SCALE;
            camVertSpeed += camVertTarget * cameraSpring * TICK_TIME_SCALE;
            camLatSpeed -= 0.06F * camLat * TICK_TIME_SCALE;
            camVertSpeed -= 0.06F * camVert * TICK_TIME_SCALE;
            camLatSpeed *= (float) Math.pow(FALL_DAMPING, TICK_TIME_SCALE);
            camVertSpeed *= (float) Math.pow(FALL_DAMPING, TICK_TIME_SCALE);

            camLat += camLatSpeed * TICK_TIME_SCALE;
            camVert += camVertSpeed * TICK_TIME_SCALE;
            camLat = class_3532.method_15363(camLat, -1.25F, 1.25F);
            camVert = class_3532.method_15363(camVert, -1.0F, 1.0F);

            boolean justLanded = false;
            // The impact scales with air time: 3 or fewer ticks give half strength (0.475), 15 or
            // more give full 0.95, which subtracts about 1.57 from fallSpeed and 0.43 from fall.
            if (!prevOnGround && onGround) {
                float impactBase = 0.95F;
                float largeT = class_3532.method_15363((airTicks - 3.0F) / 12.0F, 0.0F, 1.0F);
                float impactScale = 0.5F + 0.5F * largeT;
                float impact = impactBase * impactScale;

                fallSpeed -= impact * 1.65F;
                fall -= impact * 0.45F;
                fallSpeed *= 0.9F;

                landingPunch = 1.0F;
                justLanded = true;
                airTicks = 0;
            } else if (onGround) {
                airTicks = 0;
            }

            // Skipped on the landing tick so the punch starts at exactly 1 before it decays.
            if (!justLanded) {
                landingPunch = class_3532.method_16439(rate(0.35F), landingPunch, 0.0F);
            }

            // Speeds up wobble time only during a sustained fast fall, because the gate is
            // squared.
            float wf = class_3532.method_15363(fall * 0.4F, 0.0F, 2.0F) * (fallFastGate * fallFastGate);
            wobbleTime += 0.108F * (1.0F + wf * 1.8F);

            float camVertNormTick = class_3532.method_15363(camVert, -1.0F, 1.0F);
            float camVertEasedTick = easeInOutSigned(camVertNormTick);
            // This repeats the vertical-camera easing from sample so the pitch target follows the
            // same signed fall value as the translation.
            float fallSignedTick = class_3532.method_15363(fall - camVertEasedTick * 0.9F, -2.4F, 2.4F);
            // With fall 1, no punch and no camera offset, the pitch is 16.8 degrees; a fresh
            // landing flips the fall term and adds -4.14, and the result is limited to ±44 before
            // weight scales it.
            float targetPitch = class_3532.method_15363(
                    16.8F * fallSignedTick * (1.0F - landingPunch * 1.25F) - 4.14F * landingPunch,
                    -44.0F,
                    44.0F
            ) * weight;

            // During a high fall the pitch follows more slowly (rate(0.07) ≈ 0.15 against
            // rate(0.16) ≈ 0.31 per tick).
            float pitchFollow = (!onGround && fallDistance >= 5.0F) ? rate(0.07F) : rate(0.16F);
            pitchVisual = class_3532.method_16439(pitchFollow, pitchVisual, targetPitch);

            prevOnGround = onGround;
            lastVy = vy;
        }

        /**
         * Relaxes every value toward rest instead of snapping, so turning the feature off eases
         * the arm back. The phase clocks keep running at their idle speed.
         */
        void tickDisabled() {
            prevWeight = weight;
            prevFall = fall;
            prevFallSpeed = fallSpeed;
            prevFallFastGate = fallFastGate;
            prevArmRaiseGate = armRaiseGate;
            prevLandingPunch = landingPunch;
            prevWobbleTime = wobbleTime;
            prevWalkWeight = walkWeight;
            prevWalkPhase = walkPhase;
            prevCamLat = camLat;
            prevCamVert = camVert;
            prevPitchVisual = pitchVisual;

            weight = class_3532.method_16439(rate(0.25F), weight, 0.0F);
            fallSpeed = class_3532.method_16439(rate(0.25F), fallSpeed, 0.0F);
            fall = class_3532.method_16439(rate(0.25F), fall, 0.0F);
            fallFastGate = class_3532.method_16439(rate(0.2F), fallFastGate, 0.0F);
            armRaiseGate = moveTowards(armRaiseGate, 0.0F, 2.0F / 30.0F);
            landingPunch = class_3532.method_16439(rate(0.45F), landingPunch, 0.0F);
            walkWeight = class_3532.method_16439(rate(0.4F), walkWeight, 0.0F);
            walkPhase += 0.108F;
            wobbleTime += 0.108F;
            camLatSpeed = class_3532.method_16439(rate(0.35F), camLatSpeed, 0.0F);
            camLat = class_3532.method_16439(rate(0.35F), camLat, 0.0F);
            camVertSpeed = class_3532.method_16439(rate(0.35F), camVertSpeed, 0.0F);
            camVert = class_3532.method_16439(rate(0.35F), camVert, 0.0F);
            pitchVisual = class_3532.method_16439(rate(0.2F), pitchVisual, 0.0F);
            airTicks = 0;
            cameraPrimed = false;
        }

        FeedbackPose sample(class_1306 arm, float partialTicks) {
            // Every output is a blend between the previous and current tick values at t, with t
            // held to 0..1.
            float t = class_3532.method_15363(partialTicks, 0.0F, 1.0F);
            float w = class_3532.method_15363(class_3532.method_16439(t, prevWeight, weight), 0.0F, 1.0F);
            float f = class_3532.method_16439(t, prevFall, fall);
            float ff = class_3532.method_16439(t, prevFallFastGate, fallFastGate);
                float armGateRaw = class_3532.method_15363(class_3532.method_16439(t, prevArmRaiseGate, armRaiseGate), 0.0F, 1.0F);
                float armGate = smoothStep01(armGateRaw);
            float punch = class_3532.method_15363(class_3532.method_16439(t, prevLandingPunch, landingPunch), 0.0F, 1.0F);
            float wt = class_3532.method_16439(t, prevWobbleTime, wobbleTime);
            float walkW = class_3532.method_15363(class_3532.method_16439(t, prevWalkWeight, walkWeight), 0.0F, 1.0F);
            float walkT = class_3532.method_16439(t, prevWalkPhase, walkPhase);
            float camLatNow = class_3532.method_16439(t, prevCamLat, camLat);
            float camVertNow = class_3532.method_16439(t, prevCamVert, camVert);
            float pitchNow = class_3532.method_16439(t, prevPitchVisual, pitchVisual);

            // Uses a cubic gate here, against the squared gate in tick, so roll and wobble appear
            // only once the fast-fall gate is nearly open.
            float wf = class_3532.method_15363(f * 0.4F, 0.0F, 2.0F) * (ff * ff * ff);

            float walkBob = (float) Math.sin(walkT) * 0.70686F * walkW;
            float walkPitch = (float) Math.sin(walkT + 0.65F) * 7.084F * walkW;

            float camLatNorm = class_3532.method_15363(camLatNow / 1.25F, -1.0F, 1.0F);
            float camLatEased = easeInOutSigned(camLatNorm) * 1.25F;
            float camVertNorm = class_3532.method_15363(camVertNow, -1.0F, 1.0F);
            float camVertEased = easeInOutSigned(camVertNorm);
            float fallSigned = class_3532.method_15363(f - camVertEased * 0.9F, -2.4F, 2.4F);
            // The sideways sign is opposite to armSign below, so translation and roll mirror in
            // opposite directions for field_6182.
            float armLatSign = arm == class_1306.field_6182 ? -1.0F : 1.0F;

            float translateX = camLatEased * 0.42F * w * armLatSign;
            float translateY = (fallSigned * 0.38F - punch * 0.85F) * w
                    + walkBob
                    - camVertEased * 0.34F * w;
            float translateZ = fallSigned * 0.44F * w;
            float pitch = pitchNow;
            // Roll direction is mirrored between the two arms.
            float armSign = arm == class_1306.field_6182 ? 1.0F : -1.0F;
            float roll = armSign * (wf * 3.0F) * w;
            float wobble = (float) Math.sin(wt * 7.2F) * wf * 0.004F * w;
            float stretchY = 1.0F + 0.02F * fallSigned * w + wobble;
            float squashXZ = 1.0F - 0.02F * fallSigned * w - wobble * 0.25F;
            // The clamps keep stretch within 0.97..1.05 and squash within 0.95..1.03 whatever the
            // spring values are.
            stretchY = class_3532.method_15363(stretchY, 0.97F, 1.05F);
            squashXZ = class_3532.method_15363(squashXZ, 0.95F, 1.03F);

            // highFallLiftUnits is always 0 here, and landingPunch and impactWave are scaled by
            // weight.
            return new FeedbackPose(
                    translateX,
                    translateY,
                    translateZ,
                    0.0F,
                    armGate,
                    punch * w,
                    walkPitch,
                    pitch,
                    roll,
                    squashXZ,
                    stretchY,
                    squashXZ,
                    wf * w
            );
        }

        // Turns a per-tick blend factor into one for the scaled tick time.
        private static float rate(float base) {
            // The cap at 0.999 keeps 1 − b positive for the power. For example, base 0.25 gives 1
            // − 0.75^2.16 ≈ 0.46.
            float b = class_3532.method_15363(base, 0.0F, 0.999F);
            return 1.0F - (float) Math.pow(1.0F - b, TICK_TIME_SCALE);
        }

        /**
         * Maps 0 to 0 and 1 to 1 but overshoots in between; for example, t = 0.8 gives about
         * 1.075.
         */
        private static float easeOutBack(float t) {
            float x = class_3532.method_15363(t, 0.0F, 1.0F) - 1.0F;
            float c1 = 2.6F;
            float c3 = c1 + 1.0F;
            return 1.0F + c3 * x * x * x + c1 * x * x;
        }

        /**
         * Hermite ease with zero slope at both ends; 0.25 maps to 0.15625.
         */
        private static float smoothStep01(float t) {
            float x = class_3532.method_15363(t, 0.0F, 1.0F);
            return x * x * (3.0F - 2.0F * x);
        }

        /**
         * Never passes the target, and the sign of step is ignored.
         */
        private static float moveTowards(float current, float target, float step) {
            float s = Math.abs(step);
            if (current < target) {
                return Math.min(current + s, target);
            }
            return Math.max(current - s, target);
        }

        /**
         * Cosine ease on |x| with the sign put back: 0.5 stays 0.5 and -0.25 becomes about -0.146.
         * Inputs beyond ±1 are limited to a magnitude of 1.
         */
        private static float easeInOutSigned(float x) {
            float a = class_3532.method_15363(Math.abs(x), 0.0F, 1.0F);
            float eased = 0.5F - 0.5F * (float) Math.cos(Math.PI * a);
            return Math.signum(x) * eased;
        }
    }
}
