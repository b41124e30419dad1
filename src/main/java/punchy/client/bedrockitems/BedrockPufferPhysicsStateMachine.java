/*
 * Computes a per-arm pose offset for held items that resolve to a BedrockItemDefinition, driven by
 * the local player's vertical speed, falls, landings, walking and look changes. tick runs once per
 * game tick. For every class_1306 value it picks that arm's stack, checks whether it has a
 * definition, and then either simulates that arm's ArmState or decays it toward rest. Each
 * ArmState stores the previous value of every sampled field before it updates, so getPose can be
 * called between ticks with partialTicks. getPose builds a FeedbackPose from those
 * previous/current pairs.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * Holds one ArmState per arm, created on first tick and kept for the life of this object, so
 * drivers keep settling after an item stops qualifying.
 */
final class BedrockPufferPhysicsStateMachine {
    private static final float BASE_DT = 1.0F / 20.0F;
    /**
     * Equals 2.16. It multiplies each spring step and is the exponent in rate(), so all simulated
     * motion scales with this one value.
     */
    private static final float TICK_TIME_SCALE = 0.6F * 3.6F;
    private static final float SPRING_INPUT = 0.32F;
    private static final float SPRING_GRAVITY = 0.055F;
    private static final float SPRING_DAMPING = 0.82F;

    private final EnumMap<class_1306, ArmState> states = new EnumMap<>(class_1306.class);

    void tick(class_310 client) {
        // Even with no client or no field_1724, every arm still gets a state and a decay step, so
        // a later getPose call does not return null just because the player was absent.
        if (client == null || client.field_1724 == null) {
            for (class_1306 arm : class_1306.values()) {
                states.computeIfAbsent(arm, ignored -> new ArmState()).tickDisabled();
            }
            return;
        }

        for (class_1306 arm : class_1306.values()) {
            ArmState state = states.computeIfAbsent(arm, ignored -> new ArmState());
            class_1799 stack = resolveStack(client, arm);
            boolean enabled = state.resolveEnabled(client, stack);
            // The enabled check happens before tick so a stack change takes effect in the same
            // tick.
            state.tick(client, enabled);
        }
    }

    /**
     * Returns null for a null arm, or for an arm that has never been ticked.
     */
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

    private static class_1799 resolveStack(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null || arm == null) {
            return class_1799.field_8037;
        }
        // When mainRight is true, field_6183 gets method_6047 and any other arm gets method_6079.
        // When mainRight is false the two calls swap.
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
            float pitchDeg,
            float rollDeg,
            float scaleX,
            float scaleY,
            float scaleZ,
            float finLift,
            float impactWave
    ) {
        /**
         * Each field is compared with a 0.0001 tolerance, and the scales are compared against 1
         * rather than 0.
         */
        boolean isIdentity() {
            return Math.abs(translateXUnits) < 0.0001F
                    && Math.abs(translateYUnits) < 0.0001F
                    && Math.abs(translateZUnits) < 0.0001F
                    && Math.abs(pitchDeg) < 0.0001F
                    && Math.abs(rollDeg) < 0.0001F
                    && Math.abs(scaleX - 1.0F) < 0.0001F
                    && Math.abs(scaleY - 1.0F) < 0.0001F
                    && Math.abs(scaleZ - 1.0F) < 0.0001F
                    && Math.abs(finLift) < 0.0001F
                    && Math.abs(impactWave) < 0.0001F;
        }
    }

    /**
     * Each simulated field has a prev copy, overwritten at the start of every tick or tickDisabled
     * call, which sample pairs with the current value using partialTicks.
     */
    private static final class ArmState {
        private float weight;
        private float spring;
        private float springSpeed;
        private float wobbleTime;
        private float landingPunch;
        private float finLift;
        private float walkWeight;
        private float walkPhase;
        private float camLat;
        private float camLatSpeed;
        private float camVert;
        private float camVertSpeed;
        /**
         * Ramps between 0 and 1 by moveTowards while a meaningful fall lasts; sample uses it to
         * raise the pitch multiplier up to 1.22.
         */
        private float highFallTiltGate;
        /**
         * Extra pitch drive from fall speed or fall distance, kept in the 0 to 1 range by its
         * targets and moveTowards steps.
         */
        private float highFallPitchDrive;

        private float prevYaw;
        private float prevPitch;
        /**
         * When false, the next enabled tick copies the current yaw and pitch into prevYaw and
         * prevPitch first, so the look delta starts at zero instead of using stale angles.
         */
        private boolean cameraPrimed;

        private float prevWeight;
        private float prevSpring;
        private float prevWobbleTime;
        private float prevLandingPunch;
        private float prevLandingPitchVisual;
        private float prevFinLift;
        private float prevWalkWeight;
        private float prevWalkPhase;
        private float prevCamLat;
        private float prevCamVert;
        private float prevHighFallTiltGate;
        private float prevHighFallPitchDrive;
        private float jumpTiltCap;
        private float prevJumpTiltCap;

        /**
         * Lets tick detect the first tick of a fall so it can seed highFallPitchDrive from the
         * spring.
         */
        private boolean prevHighFallMode;

        private boolean prevOnGround;
        /**
         * Counts consecutive airborne non-flying ticks, capped at 200; finLift only rises once it
         * reaches 2.
         */
        private int airTicks;
        private float landingPitchVisual;

        /**
         * Cache key for resolveEnabled; starting empty forces a real lookup on the first call.
         */
        private class_1799 lastResolvedStack = class_1799.field_8037;
        private boolean lastResolvedEnabled;

        boolean resolveEnabled(class_310 client, class_1799 stack) {
            if (stack == null) {
                stack = class_1799.field_8037;
            }
            // Reuse the cached lookup while the held stack is unchanged
            if (!this.lastResolvedStack.method_7960() && class_1799.method_31577(this.lastResolvedStack, stack)) {
                return this.lastResolvedEnabled;
            }
            // Any stack with a non-null definition enables the physics; an empty cached stack
            // never matches, so empty hands are looked up again every tick.
            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
            this.lastResolvedEnabled = def != null;
            this.lastResolvedStack = stack.method_7972();
            return this.lastResolvedEnabled;
        }

        void tick(class_310 client, boolean enabled) {
            // The snapshot comes before the enabled check, so both the simulated and the disabled
            // path leave valid prev values for sample.
            this.prevWeight = this.weight;
            this.prevSpring = this.spring;
            this.prevWobbleTime = this.wobbleTime;
            this.prevLandingPunch = this.landingPunch;
            this.prevLandingPitchVisual = this.landingPitchVisual;
            this.prevFinLift = this.finLift;
            this.prevWalkWeight = this.walkWeight;
            this.prevWalkPhase = this.walkPhase;
            this.prevCamLat = this.camLat;
            this.prevCamVert = this.camVert;
            this.prevHighFallTiltGate = this.highFallTiltGate;
            this.prevHighFallPitchDrive = this.highFallPitchDrive;
            this.prevJumpTiltCap = this.jumpTiltCap;

            // Disabled covers both a stack with no definition and a missing client or player.
            if (!enabled || client == null || client.field_1724 == null) {
                tickDisabled();
                return;
            }

            class_746 player = client.field_1724;
            float vy = (float) player.method_18798().field_1351;
            float vx = (float) player.method_18798().field_1352;
            float vz = (float) player.method_18798().field_1350;
            float yaw = player.method_36454();
            float pitchLook = player.method_36455();
            boolean onGround = player.method_24828();
            float fallDistance = player.field_6017;

            boolean creativeFlight = player.method_31549().field_7479;
            // Descending means a downward speed above 0.08. A meaningful fall also counts a
            // fallDistance above 1.25 while airborne, but never while in creative flight.
            boolean descending = (-vy) > 0.08F;
            boolean airbornePhysics = !onGround && !creativeFlight;
            boolean meaningfulFall = airbornePhysics && (descending || fallDistance > 1.25F);

            // For example, rate(0.48) is about 0.756, so weight moves most of the way to 1 within
            // a couple of ticks of enabling.
            this.weight = class_3532.method_16439(rate(0.48F), this.weight, 1.0F);

            // Damped spring driven by vertical velocity
            this.springSpeed += (-vy * SPRING_INPUT) * TICK_TIME_SCALE;
            // Each tick the velocity term pushes the spring, the restoring term pulls it back
            // toward zero, and the speed is multiplied by 0.82^2.16, about 0.651. A downward speed
            // of 0.5 adds 0.5*0.32*2.16 = 0.3456 to springSpeed.
            this.springSpeed -= (SPRING_GRAVITY * this.spring) * TICK_TIME_SCALE;
            this.springSpeed *= (float) Math.pow(SPRING_DAMPING, TICK_TIME_SCALE);
            this.spring += this.springSpeed * TICK_TIME_SCALE;
            // The bounds are asymmetric, allowing a larger positive spring (2.8) than negative
            // (-2.2).
            this.spring = class_3532.method_15363(this.spring, -2.2F, 2.8F);

            boolean justLanded = false;
            // Because tickDisabled leaves prevOnGround false, the first enabled tick while already
            // standing also takes this landing branch. Halving the spring and pushing springSpeed
            // down makes the item dip on impact.
            if (!this.prevOnGround && onGround) {
                this.landingPunch = 1.0F;

                this.spring *= 0.5F;
                this.springSpeed *= 0.45F;
                this.springSpeed -= 0.55F;
                this.spring -= 0.28F;
                justLanded = true;
                this.airTicks = 0;
            } else if (!onGround && !creativeFlight) {
                // The cap of 200 keeps the counter from growing without limit during long flights
                // or falls.
                this.airTicks = Math.min(this.airTicks + 1, 200);
            } else {
                this.airTicks = 0;
            }
            // Skipping the decay on the landing tick keeps landingPunch at exactly 1 for that
            // tick.
            if (!justLanded) {
                this.landingPunch = class_3532.method_16439(rate(0.22F), this.landingPunch, 0.0F);
            }

            float landingRise = rate(0.07F);
                                float landingFall = rate(0.11F);
            // Rises toward landingPunch with rate(0.07) and falls with rate(0.11), so the landing
            // pitch builds more gently than landingPunch itself decays.
            this.landingPitchVisual = class_3532.method_16439(this.landingPunch > this.landingPitchVisual ? landingRise : landingFall, this.landingPitchVisual, this.landingPunch);

            float highFallTarget = meaningfulFall ? 1.0F : 0.0F;
            // At 0.1 per tick the gate takes 10 ticks to go fully open or closed.
            this.highFallTiltGate = moveTowards(this.highFallTiltGate, highFallTarget, 0.100F);

            boolean highFallMode = meaningfulFall;
            if (highFallMode) {

                // For example, vy = -0.5 gives (0.5-0.05)/0.45 = 1.0. A fallDistance of 8.5 gives
                // 3.5/7 = 0.5. The drive targets the larger of the two.
                float velNorm = class_3532.method_15363(((-vy) - 0.05F) / 0.45F, 0.0F, 1.0F);
                float distNorm = class_3532.method_15363((fallDistance - 5.0F) / 7.0F, 0.0F, 1.0F);
                float targetDrive = Math.max(velNorm, distNorm);

                // Seed the drive from the current spring when a fall starts
                if (!this.prevHighFallMode) {
                    // A spring of 1.2 seeds 1.2/2.4 = 0.5. Math.max keeps any drive still left
                    // over from an earlier fall.
                    float springSeed = class_3532.method_15363(Math.max(0.0F, this.spring) / 2.4F, 0.0F, 1.0F);
                    this.highFallPitchDrive = Math.max(this.highFallPitchDrive, springSeed);
                }

                // The drive rises at 1/32 per tick but relaxes at only 1/120 per tick while still
                // falling, so it holds its peak through a slowing fall.
                float step = targetDrive >= this.highFallPitchDrive ? (1.0F / 32.0F) : (1.0F / 120.0F);
                this.highFallPitchDrive = moveTowards(this.highFallPitchDrive, targetDrive, step);
            } else {

                // Outside a meaningful fall the drive drops at 1/15 per tick, reaching 0 from 1 in
                // 15 ticks.
                this.highFallPitchDrive = moveTowards(this.highFallPitchDrive, 0.0F, 1.0F / 15.0F);
            }

            if (airbornePhysics) {
                // The cap records the largest spring-derived pitch seen while airborne, for
                // example a spring of 0.8 gives 9.2 degrees. sample uses it to widen the pitch
                // limit after a jump.
                float jumpRef = Math.abs(this.spring * 11.5F);
                this.jumpTiltCap = Math.max(this.jumpTiltCap, jumpRef);
            } else if (!justLanded) {
                // The cap is left untouched on the landing tick and only starts decaying from the
                // next grounded tick.
                this.jumpTiltCap = class_3532.method_16439(rate(0.30F), this.jumpTiltCap, 0.0F);
            }

            // Fins lift only after two airborne ticks of a meaningful fall. They take 18 ticks to
            // rise fully and 16 to drop.
            float finTarget = (meaningfulFall && this.airTicks >= 2) ? 1.0F : 0.0F;
            float finStep = finTarget > this.finLift ? (1.0F / 18.0F) : (1.0F / 16.0F);
            this.finLift = moveTowards(this.finLift, finTarget, finStep);

            float horizontalSpeed = class_3532.method_15355(vx * vx + vz * vz);
            // Below a horizontal speed of 0.02 the target is 0. For example, a speed of 0.07 gives
            // (0.07-0.02)/0.10 = 0.5, and 0.12 or more gives 1.
            float walkTarget = onGround && horizontalSpeed > 0.02F ? class_3532.method_15363((horizontalSpeed - 0.02F) / 0.10F, 0.0F, 1.0F) : 0.0F;
            this.walkWeight = class_3532.method_16439(rate(onGround ? 0.24F : 0.36F), this.walkWeight, walkTarget);
            // Phase always advances, faster while walking: 0.108*1.2 = 0.13 per tick at rest and
            // 0.108*4.2 = 0.454 at full walk weight.
            this.walkPhase += 0.108F * (1.2F + this.walkWeight * 3.0F);

            if (!this.cameraPrimed) {
                this.prevYaw = yaw;
                this.prevPitch = pitchLook;
                this.cameraPrimed = true;
            }

            // prevYaw and prevPitch are overwritten right after the deltas, so each delta covers
            // exactly one tick.
            float yawDelta = class_3532.method_15393(yaw - this.prevYaw);
            float pitchDelta = pitchLook - this.prevPitch;
            this.prevYaw = yaw;
            this.prevPitch = pitchLook;

            // Ignore small look movements
            float yawInput = Math.abs(yawDelta) > 0.90F ? yawDelta : 0.0F;
            float pitchInput = Math.abs(pitchDelta) > 0.90F ? pitchDelta : 0.0F;

            float sensitivity = 0.019F;
            float cameraSpring = 0.14F;

            // A 10 degree yaw turn gives a target of -0.19, while the 0.90 dead zone already
            // dropped small changes to 0.
            float camLatTarget = class_3532.method_15363((-yawInput) * sensitivity, -1.1F, 1.1F);
            float camVertTarget = class_3532.method_15363((-pitchInput) * sensitivity, -1.0F, 1.0F);

            // The same spring form as the vertical spring: a push toward the target, a pull of
            // 0.07 back to zero, then damping by 0.84^2.16 per tick.
            this.camLatSpeed += (camLatTarget * cameraSpring) * TICK_TIME_SCALE;
            this.camVertSpeed += (camVertTarget * cameraSpring) * TICK_TIME_SCALE;
            this.camLatSpeed -= (0.07F * this.camLat) * TICK_TIME_SCALE;
            this.camVertSpeed -= (0.07F * this.camVert) * TICK_TIME_SCALE;
            this.camLatSpeed *= (float) Math.pow(0.84F, TICK_TIME_SCALE);
            this.camVertSpeed *= (float) Math.pow(0.84F, TICK_TIME_SCALE);
            this.camLat += this.camLatSpeed * TICK_TIME_SCALE;
            this.camVert += this.camVertSpeed * TICK_TIME_SCALE;
            this.camLat = class_3532.method_15363(this.camLat, -1.1F, 1.1F);
            this.camVert = class_3532.method_15363(this.camVert, -1.0F, 1.0F);

            // Wobble speeds up with spring magnitude, from 0.119 per tick at rest to about 0.327
            // at the spring's 2.8 upper bound.
            this.wobbleTime += 0.108F * (1.1F + Math.abs(this.spring) * 0.7F);
            this.prevOnGround = onGround;

            this.prevHighFallMode = highFallMode;
        }

        /**
         * Eases every driver toward rest instead of cutting it off, so a swapped-out item fades
         * out smoothly.
         */
        void tickDisabled() {
            this.prevWeight = this.weight;
            this.prevSpring = this.spring;
            this.prevWobbleTime = this.wobbleTime;
            this.prevLandingPunch = this.landingPunch;
            this.prevLandingPitchVisual = this.landingPitchVisual;
            this.prevFinLift = this.finLift;
            this.prevWalkWeight = this.walkWeight;
            this.prevWalkPhase = this.walkPhase;
            this.prevCamLat = this.camLat;
            this.prevCamVert = this.camVert;
            this.prevHighFallTiltGate = this.highFallTiltGate;
            this.prevHighFallPitchDrive = this.highFallPitchDrive;
            this.prevJumpTiltCap = this.jumpTiltCap;

            this.weight = class_3532.method_16439(rate(0.28F), this.weight, 0.0F);
            this.springSpeed = class_3532.method_16439(rate(0.28F), this.springSpeed, 0.0F);
            this.spring = class_3532.method_16439(rate(0.28F), this.spring, 0.0F);
            this.landingPunch = class_3532.method_16439(rate(0.24F), this.landingPunch, 0.0F);
            this.landingPitchVisual = class_3532.method_16439(rate(0.12F), this.landingPitchVisual, this.landingPunch);
            this.finLift = class_3532.method_16439(rate(0.40F), this.finLift, 0.0F);
            this.walkWeight = class_3532.method_16439(rate(0.36F), this.walkWeight, 0.0F);
            // Both walkPhase and wobbleTime keep advancing at the base rate while disabled, so
            // their phases never freeze.
            this.walkPhase += 0.108F;
            this.camLatSpeed = class_3532.method_16439(rate(0.35F), this.camLatSpeed, 0.0F);
            this.camVertSpeed = class_3532.method_16439(rate(0.35F), this.camVertSpeed, 0.0F);
            this.camLat = class_3532.method_16439(rate(0.35F), this.camLat, 0.0F);
            this.camVert = class_3532.method_16439(rate(0.35F), this.camVert, 0.0F);

            this.highFallTiltGate = moveTowards(this.highFallTiltGate, 0.0F, 1.0F / 15.0F);
            this.highFallPitchDrive = moveTowards(this.highFallPitchDrive, 0.0F, 1.0F / 15.0F);
            this.jumpTiltCap = class_3532.method_16439(rate(0.32F), this.jumpTiltCap, 0.0F);
            this.wobbleTime += 0.108F;
            this.airTicks = 0;

            // Resetting these flags means the next enabled tick counts as a landing if standing,
            // re-primes the camera, and re-seeds the fall drive.
            this.prevOnGround = false;
            this.cameraPrimed = false;
            this.prevHighFallMode = false;
        }

        /**
         * partialTicks is bounded to 0..1 and used as the position between each prev/current pair;
         * no state changes here.
         */
        FeedbackPose sample(class_1306 arm, float partialTicks) {
            float t = class_3532.method_15363(partialTicks, 0.0F, 1.0F);
            float w = class_3532.method_15363(class_3532.method_16439(t, this.prevWeight, this.weight), 0.0F, 1.0F);
            float s = class_3532.method_16439(t, this.prevSpring, this.spring);
            float wt = class_3532.method_16439(t, this.prevWobbleTime, this.wobbleTime);
            float punch = class_3532.method_15363(class_3532.method_16439(t, this.prevLandingPunch, this.landingPunch), 0.0F, 1.0F);
            float landingPitch = smoothStep01(class_3532.method_15363(class_3532.method_16439(t, this.prevLandingPitchVisual, this.landingPitchVisual), 0.0F, 1.0F));
            float fin = class_3532.method_15363(class_3532.method_16439(t, this.prevFinLift, this.finLift), 0.0F, 1.0F);
            fin = smootherStep01(fin);
            float walkW = class_3532.method_15363(class_3532.method_16439(t, this.prevWalkWeight, this.walkWeight), 0.0F, 1.0F);
            float walkT = class_3532.method_16439(t, this.prevWalkPhase, this.walkPhase);
            float camLatNow = class_3532.method_16439(t, this.prevCamLat, this.camLat);
            float camVertNow = class_3532.method_16439(t, this.prevCamVert, this.camVert);

            float wave = (float) Math.sin(wt * 8.2F) * 0.012F * w;
            float walkBob = (float) Math.sin(walkT) * 0.50F * walkW;
            float walkRoll = (float) Math.sin(walkT + 0.75F) * 3.0F * walkW;

            float camLatNorm = class_3532.method_15363(camLatNow / 1.10F, -1.0F, 1.0F);
            float camLatEased = easeInOutSigned(camLatNorm) * 1.10F;
            float camVertNorm = class_3532.method_15363(camVertNow, -1.0F, 1.0F);
            float camVertEased = easeInOutSigned(camVertNorm);

            // field_6182 gets -1 so lateral camera sway mirrors between the two arms.
            float armSign = arm == class_1306.field_6182 ? -1.0F : 1.0F;
            float translateX = camLatEased * 0.24F * w * armSign;
            // A positive spring raises the item, a landing punch lowers it by up to 0.92, and the
            // walk bob is added without the weight factor.
            float translateY = ((s * 0.62F) - (punch * 0.92F)) * w + walkBob - camVertEased * 0.20F * w;
            float translateZ = s * 0.26F * w;

            float highFallTiltNow = class_3532.method_15363(class_3532.method_16439(t, this.prevHighFallTiltGate, this.highFallTiltGate), 0.0F, 1.0F);
            float highFallPitchDriveNow = class_3532.method_15363(class_3532.method_16439(t, this.prevHighFallPitchDrive, this.highFallPitchDrive), 0.0F, 1.0F);
            float jumpCapNow = Math.max(0.0F, class_3532.method_16439(t, this.prevJumpTiltCap, this.jumpTiltCap));

            float highFallMul = class_3532.method_16439(highFallTiltNow, 1.0F, 1.22F);
            float fallPitchSource = Math.max(0.0F, s);
            // Only a positive spring adds fall pitch. A growing landingPitch scales this term
            // down, so at landingPitch 1 the landing dip replaces it entirely.
            float fallPitchTerm = ((fallPitchSource * 11.5F + highFallPitchDriveNow * 5.0F) * highFallMul) * w;
            fallPitchTerm *= (1.0F - landingPitch);

            float rawPitch = fallPitchTerm
                    - landingPitch * 30.0F * w
                    - camVertEased * 8.0F * w;

            // For example, with w = 1 and landingPitch = 1, rawPitch is -30 and the cap is max(2,
            // 23, jumpCap), so the result is -23 unless a recent jump raised jumpCap above 23.
            float pitchCap = Math.max(2.0F, Math.max(8.0F + (landingPitch * 15.0F), jumpCapNow));
                        float pitch = class_3532.method_15363(rawPitch, -pitchCap, pitchCap);

            // Roll combines a slow wobble of up to 1.8 degrees, the walk roll, and up to 5.5
            // degrees from lateral camera sway.
            float roll = (float) Math.sin(wt * 1.6F) * 1.8F * w + walkRoll + camLatEased * 5.0F * w;

            return new FeedbackPose(
                    translateX,
                    translateY,
                    translateZ,
                    pitch,
                    roll,
                        1.0F,
                        1.0F,
                        1.0F,
                    fin,
                    Math.abs(s) * w
            );
        }

        // Scales a per-step blend factor to the tick time scale
        private static float rate(float base) {
            // The base is capped at 0.999 to keep 1-clamped above zero. For example, rate(0.5) = 1
            // - 0.5^2.16 = about 0.776.
            float clamped = class_3532.method_15363(base, 0.0F, 0.999F);
            return 1.0F - (float) Math.pow(1.0F - clamped, TICK_TIME_SCALE);
        }

        /**
         * Eases the magnitude along a half cosine and keeps the sign. For example, 0.5 stays 0.5,
         * -0.25 becomes about -0.146, and 0 stays 0.
         */
        private static float easeInOutSigned(float x) {
            float clamped = class_3532.method_15363(Math.abs(x), 0.0F, 1.0F);
            float eased = 0.5F - 0.5F * (float) Math.cos(Math.PI * clamped);
            return Math.signum(x) * eased;
        }

        /**
         * Only the size of step matters, and the result never passes target. For example, current
         * 0.95, target 1 and step 0.1 give exactly 1.
         */
        private static float moveTowards(float current, float target, float step) {
            float stepMagnitude = Math.abs(step);
            if (current < target) {
                return Math.min(current + stepMagnitude, target);
            }
            return Math.max(current - stepMagnitude, target);
        }

        /**
         * The ends stay at 0 and 1, with 0.5 mapping to 0.5, and input outside 0..1 is treated as
         * its nearest end.
         */
        private static float smoothStep01(float t) {
            float x = class_3532.method_15363(t, 0.0F, 1.0F);
            return x * x * (3.0F - 2.0F * x);
        }

        /**
         * Flatter near the ends than smoothStep01. For example, 0.25 maps to about 0.104, while
         * 0.5 still maps to 0.5.
         */
        private static float smootherStep01(float t) {
            float x = class_3532.method_15363(t, 0.0F, 1.0F);
            return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
        }

    }
}
