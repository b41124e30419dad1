/*
 * Drives first-person arm animation from keyframed locomotion clips. tick runs once per game tick:
 * it resolves which clips exist for the held item, smooths per-direction walk and sprint weights
 * toward the player's input, and advances a stack of air layers for jump, fall and land. Render
 * code then calls applyToMatrix for each arm with partialTicks. That call blends idle with the
 * directional walk/sprint mix, adds the stacked air delta on top, and multiplies the result into
 * the arm matrix about its pivot. getProceduralWeight reports how much ground motion the keyframes
 * leave uncovered. Any failed precondition in tick resets all state through deactivate.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;

/**
 * Samples keyframed idle, walking, sprinting, jump, fall and landing clips and applies them to the arm matrices.
 */
public final class KeyframeLocomotionStateMachine {

	/**
	 * Default clip names passed to PunchyAnimationManager.resolveCustomClip. Each is used when the
	 * held item configures no clip with length for the matching locomotion types.
	 */
	public static final String IDLE_CLIP = "punchy_moves_idle";
	public static final String WALK_CLIP = "punchy_moves_walk";
	public static final String WALK_FORWARD_CLIP = "punchy_moves_walk_forward";
	public static final String WALK_BACKWARD_CLIP = "punchy_moves_walk_backward";
	public static final String WALK_LEFT_CLIP = "punchy_moves_walk_left";
	public static final String WALK_RIGHT_CLIP = "punchy_moves_walk_right";
	public static final String SPRINT_CLIP = "punchy_moves_sprint";
	public static final String SPRINT_FORWARD_CLIP = "punchy_moves_sprint_forward";
	public static final String SPRINT_LEFT_CLIP = "punchy_moves_sprint_left";
	public static final String SPRINT_RIGHT_CLIP = "punchy_moves_sprint_right";
	public static final String JUMP_CLIP = "punchy_moves_jump";
	public static final String FALL_CLIP = "punchy_moves_fall";
	public static final String LAND_CLIP = "punchy_moves_land";

	/**
	 * One game tick in seconds. Phase, layer age and smoothing all advance by this fixed step, not
	 * by measured frame time.
	 */
	private static final float TICK_SECONDS = 1.0F / 20.0F;
	/**
	 * Compared against squared horizontal speed, so the real threshold is a speed of 0.02.
	 */
	private static final double MOVING_SPEED_SQUARED = 0.0004D;
	/**
	 * The fall clip starts only after dropping more than this many blocks below the highest Y
	 * reached during the current airtime.
	 */
	private static final double FALL_ACTIVATION_DISTANCE_BLOCKS = 3.0D;
	/**
	 * justLanded is raised only after at least this many airborne ticks, so a one-tick ground
	 * flicker does not count as a real landing.
	 */
	private static final int MIN_AIR_TICKS_FOR_LANDING = 2;
	/**
	 * Vertical velocity (field_1351) above this on the tick of leaving the ground marks the
	 * airtime as a jump rather than a walk off an edge.
	 */
	private static final double JUMP_LAUNCH_VERTICAL_VELOCITY = 0.08D;
	/**
	 * Time constants for smoothingAlpha, which turns each one into a per-tick blend factor.
	 */
	private static final float BASE_BLEND_SECONDS = 0.20F;
	private static final float DIRECTION_BLEND_SECONDS = 0.18F;
	/**
	 * Durations over which a new air layer's weight ramps from 0 to 1, selected by
	 * airTransitionDuration.
	 */
	private static final float JUMP_TRANSITION_SECONDS = 0.18F;
	private static final float FALL_TRANSITION_SECONDS = 0.24F;
	/**
	 * While airborne, a land layer younger than this is kept even if the new airtime began as a
	 * jump, so a quick bounce does not restart the jump clip.
	 */
	private static final float LAND_REENTRY_GUARD_SECONDS = 0.12F;
	private static final float LAND_TRANSITION_SECONDS = 0.05F;
	private static final float GROUND_TO_LAND_TRANSITION_SECONDS = 0.18F;
	/**
	 * Fraction of the land clip's length at which landingGroundReveal starts bringing the ground
	 * pose back.
	 */
	private static final float LAND_GROUND_REVEAL_START = 0.55F;

	/**
	 * Shared sampler through which sampleLoopPose and sampleOneShotPose do every clip lookup.
	 */
	private final PoseHandler sampler = new PoseHandler();
	/**
	 * Stack of air transitions, oldest first. The last entry is the current air state, and an
	 * empty list means NONE.
	 */
	private final List<AirLayer> airLayers = new ArrayList<>();

	/**
	 * Re-resolved every tick in loadAvailableClips because they depend on the held item. Any may
	 * be null or zero length, which every sampler treats as identity.
	 */
	private AnimationClip idleClip;
	private AnimationClip walkClip;
	private AnimationClip walkForwardClip;
	private AnimationClip walkBackwardClip;
	private AnimationClip walkLeftClip;
	private AnimationClip walkRightClip;
	private AnimationClip sprintClip;
	private AnimationClip sprintForwardClip;
	private AnimationClip sprintLeftClip;
	private AnimationClip sprintRightClip;
	private AnimationClip jumpClip;
	private AnimationClip fallClip;
	private AnimationClip landClip;

	/**
	 * Set by initialize and cleared by deactivate. While false, applyToMatrix does nothing and
	 * getProceduralWeight returns 1.
	 */
	private boolean active;
	private boolean previousGrounded;
	/**
	 * Counts consecutive off-ground ticks. airbornePeakY is the highest Y of the current airtime,
	 * and airborneStartedWithJump records whether takeoff had upward velocity.
	 */
	private int airborneTicks;
	private double airbornePeakY;
	private boolean airborneStartedWithJump;

	/**
	 * Each value below has a previous-tick twin. The current value must be copied into the twin
	 * before it is advanced, or frame interpolation would span the wrong interval.
	 */
	private float phaseSeconds;
	private float previousPhaseSeconds;
	private float groundMotionWeight;
	private float previousGroundMotionWeight;
	/**
	 * Starts at 1 so the ground pose is fully visible before any air layer exists.
	 */
	private float groundVisualWeight = 1.0F;
	private float previousGroundVisualWeight = 1.0F;
	private float sprintWeight;
	private float previousSprintWeight;
	private float walkForwardWeight;
	private float previousWalkForwardWeight;
	private float walkBackwardWeight;
	private float previousWalkBackwardWeight;
	private float walkLeftWeight;
	private float previousWalkLeftWeight;
	private float walkRightWeight;
	private float previousWalkRightWeight;
	private float sprintForwardWeight;
	private float previousSprintForwardWeight;
	private float sprintLeftWeight;
	private float previousSprintLeftWeight;
	private float sprintRightWeight;
	private float previousSprintRightWeight;
	/**
	 * Availability summary from the last check, compared in logClipAvailabilityIfChanged.
	 */
	private String loggedClipAvailability = "";
	/**
	 * Must run exactly once per game tick, because every smoothing factor and age step assumes
	 * TICK_SECONDS has passed.
	 */
	public void tick(class_310 client) {
		// A disabled config, an unsuitable player state or no clip with length resets every weight
		// and layer, so the next activation starts over in initialize.
		if (PunchyConfig.disableNewKeyframeMoves() || !canUseLocomotion(client) || !loadAvailableClips(client)) {
			deactivate();
			return;
		}

		class_746 player = client.field_1724;
		boolean grounded = player.method_24828();
		class_243 velocity = player.method_18798();
		// A null velocity counts as standing still.
		double horizontalSpeedSquared = velocity == null ? 0.0D : velocity.method_37268();
		// Nonzero forward or sideways input also counts as moving, so holding a key against a wall
		// still plays the walk blend.
		boolean moving = horizontalSpeedSquared > MOVING_SPEED_SQUARED
				|| Math.abs(player.field_6250) > 0.01F
				|| Math.abs(player.field_6212) > 0.01F;

		// On the first active tick all weights snap to their targets instead of smoothing up from
		// zero.
		if (!active) {
			initialize(player, grounded, moving);
		}
		else {
			updateGroundBlend(player, moving);
		}

		// Phase only grows while active. sampleLoopPose wraps it by each clip's length.
		previousPhaseSeconds = phaseSeconds;
		phaseSeconds += TICK_SECONDS * phaseSpeed(horizontalSpeedSquared);

		// Both edge flags compare against last tick's grounded value, which is updated only at the
		// end of tick.
		boolean justLeftGround = previousGrounded && !grounded;
		boolean justLanded = !previousGrounded && grounded && airborneTicks >= MIN_AIR_TICKS_FOR_LANDING;
		if (justLeftGround) {
			// The jump clip is picked at takeoff. loadAvailableClips leaves it alone while JUMP is
			// the current layer, so it stays fixed through the jump.
			airborneStartedWithJump = velocity != null && velocity.field_1351 > JUMP_LAUNCH_VERTICAL_VELOCITY;
			jumpClip = resolveJumpClip(player);
		}
		if (justLanded) {
			// The landing clip is picked on touchdown. loadAvailableClips then keeps it while LAND
			// is current.
			landClip = resolveLandingClip(player);
		}

		updateAirbornePeak(player, grounded, justLeftGround);
		// Measured from the peak. A jump that rises 1 block and then drops to 3.5 below takeoff
		// has fallen 4.5, which exceeds the 3-block threshold.
		boolean fallenFarEnough = !grounded
				&& airbornePeakY - player.method_23318() > FALL_ACTIVATION_DISTANCE_BLOCKS;
		AirState desiredAirState = resolveAirState(grounded, justLanded, fallenFarEnough);
		// The fall clip is resolved only on entering FALL, not on every tick spent in it.
		if (desiredAirState == AirState.FALL && currentAirState() != AirState.FALL) {
			fallClip = resolveFallClip(player);
		}
		// The new layer is pushed before tickAirLayers, so it gains its first step of weight this
		// same tick. updateGroundVisualWeight then reads the resulting top layer.
		transitionAirState(desiredAirState);
		tickAirLayers();
		updateGroundVisualWeight();

		previousGrounded = grounded;
		// Resets on the ground and counts up in the air, feeding next tick's justLanded test.
		airborneTicks = grounded ? 0 : airborneTicks + 1;
		if (grounded) {
			airborneStartedWithJump = false;
		}
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Called per arm per frame. It post-multiplies matrix by a transform built from the
	 * interpolated ground pose and air delta, both scaled by MovementStateMachine's influence for
	 * this arm.
	 */
	public void applyToMatrix(Matrix4f matrix, float partialTicks, class_1306 arm, Vector3f armPivot) {
		if (!this.active || matrix == null || arm == null) {
			return;
		}

		String boneName = arm == class_1306.field_6182 ? "left_arm" : "right_arm";
		float movementInfluence = MovementStateMachine.get().getMovementInfluence(partialTicks, arm);
		ArmPose base = ArmPose.identity();
		// The ground pose is blended from identity, so a weight of 0.5 gives half the clip's
		// offset and rotation, and scale moves halfway from 1.
		base = blend(base, sampleGroundPose(boneName, partialTicks), groundKeyframeWeight(partialTicks) * movementInfluence);
		// The air delta is added rather than blended: positions and rotations add, and scales
		// multiply.
		base = applyAdditive(base, blend(ArmPose.identity(), sampleAirDelta(boneName, partialTicks), movementInfluence));

		// Skips the matrix multiply when the combined pose is within isIdentity's tolerances.
		if (base.isIdentity()) {
			return;
		}

		// A null pivot makes the arm rotate and scale about the origin.
		Vector3f pivot = armPivot == null ? new Vector3f() : armPivot;
		// Translates to pivot plus offset, rotates Z then Y then X, scales, and translates back,
		// so rotation and scale happen about the pivot.
		matrix.mul(new Matrix4f()
				.translate(pivot.x + base.position.x, pivot.y + base.position.y, pivot.z + base.position.z)
				.rotateZ(radians(base.rotationDegrees.z))
				.rotateY(radians(base.rotationDegrees.y))
				.rotateX(radians(base.rotationDegrees.x))
				.scale(base.scale)
				.translate(-pivot.x, -pivot.y, -pivot.z));
	}

	/**
	 * Returns the share left to procedural motion. Example: coverage 0.6 with ground visual weight
	 * 1 leaves 0.4, while during JUMP or FALL the visual weight heads to 0 and so does this.
	 */
	public float getProceduralWeight(float partialTicks) {
		if (!this.active) {
			return 1.0F;
		}

		return (1.0F - groundKeyframeCoverage(partialTicks)) * interpolatedGroundVisualWeight(partialTicks);
	}

	/**
	 * Seeds all state from the current player so the first frame matches the situation. Starting
	 * in the air counts as one airborne tick already.
	 */
	private void initialize(class_746 player, boolean grounded, boolean moving) {
		this.active = true;
		this.previousGrounded = grounded;
		this.airborneTicks = grounded ? 0 : 1;
		this.airbornePeakY = player.method_23318();
		this.airborneStartedWithJump = false;
		this.previousPhaseSeconds = 0.0F;
		this.phaseSeconds = 0.0F;
		setGroundBlendImmediately(player, moving);
		// Drops any air layers left from an earlier activation.
		this.airLayers.clear();
		this.previousGroundVisualWeight = 1.0F;
		this.groundVisualWeight = 1.0F;
	}

	/**
	 * Current and previous copies both take the target, so the first frame has no ramp.
	 */
	private void setGroundBlendImmediately(class_746 player, boolean moving) {
		DirectionWeights targets = directionTargets(player);
		this.walkForwardWeight = this.previousWalkForwardWeight = targets.forward;
		this.walkBackwardWeight = this.previousWalkBackwardWeight = targets.backward;
		this.walkLeftWeight = this.previousWalkLeftWeight = targets.left;
		this.walkRightWeight = this.previousWalkRightWeight = targets.right;
		// Sprint applies only while moving. Backward has no sprint counterpart, so sprint never
		// multiplies it.
		float sprint = player.method_5624() && moving ? 1.0F : 0.0F;
		this.sprintForwardWeight = this.previousSprintForwardWeight = targets.forward * sprint;
		this.sprintLeftWeight = this.previousSprintLeftWeight = targets.left * sprint;
		this.sprintRightWeight = this.previousSprintRightWeight = targets.right * sprint;
		this.groundMotionWeight = this.previousGroundMotionWeight = moving ? 1.0F : 0.0F;
		this.previousSprintWeight = sprint;
		this.sprintWeight = sprint;
	}

	/**
	 * Copies every weight to its previous field before smoothing, so render interpolation always
	 * spans exactly one tick of change.
	 */
	private void updateGroundBlend(class_746 player, boolean moving) {
		this.previousGroundMotionWeight = this.groundMotionWeight;
		this.previousSprintWeight = this.sprintWeight;
		this.previousWalkForwardWeight = this.walkForwardWeight;
		this.previousWalkBackwardWeight = this.walkBackwardWeight;
		this.previousWalkLeftWeight = this.walkLeftWeight;
		this.previousWalkRightWeight = this.walkRightWeight;
		this.previousSprintForwardWeight = this.sprintForwardWeight;
		this.previousSprintLeftWeight = this.sprintLeftWeight;
		this.previousSprintRightWeight = this.sprintRightWeight;
		DirectionWeights targets = directionTargets(player);
		// With 0.18 s, alpha = 1 - exp(-0.05/0.18), about 0.24 per tick.
		float alpha = smoothingAlpha(DIRECTION_BLEND_SECONDS);
		this.walkForwardWeight = class_3532.method_16439(alpha, this.walkForwardWeight, targets.forward);
		this.walkBackwardWeight = class_3532.method_16439(alpha, this.walkBackwardWeight, targets.backward);
		this.walkLeftWeight = class_3532.method_16439(alpha, this.walkLeftWeight, targets.left);
		this.walkRightWeight = class_3532.method_16439(alpha, this.walkRightWeight, targets.right);
		float sprintTarget = player.method_5624() && moving ? 1.0F : 0.0F;
		this.sprintForwardWeight = class_3532.method_16439(alpha, this.sprintForwardWeight, targets.forward * sprintTarget);
		this.sprintLeftWeight = class_3532.method_16439(alpha, this.sprintLeftWeight, targets.left * sprintTarget);
		this.sprintRightWeight = class_3532.method_16439(alpha, this.sprintRightWeight, targets.right * sprintTarget);

		// The base weights use the slower 0.20 s constant, giving alpha of about 0.221.
		float baseAlpha = smoothingAlpha(BASE_BLEND_SECONDS);
		this.groundMotionWeight = class_3532.method_16439(baseAlpha, this.groundMotionWeight, moving ? 1.0F : 0.0F);
		this.sprintWeight = class_3532.method_16439(baseAlpha, this.sprintWeight, sprintTarget);
	}

	/**
	 * Picks a single direction. Sideways input above 0.01 in either sign wins over forward and
	 * backward, so a diagonal press yields only a side weight. With no input, forward gets max(0,
	 * forward).
	 */
	private static DirectionWeights directionTargets(class_746 player) {
		float forward = class_3532.method_15363(player.field_6250, -1.0F, 1.0F);
		float sideways = class_3532.method_15363(player.field_6212, -1.0F, 1.0F);
		if (sideways > 0.01F) {
			return new DirectionWeights(0.0F, 0.0F, Math.max(0.0F, sideways), 0.0F);
		}
		if (sideways < -0.01F) {
			return new DirectionWeights(0.0F, 0.0F, 0.0F, Math.max(0.0F, -sideways));
		}
		if (forward < -0.01F) {
			return new DirectionWeights(0.0F, Math.max(0.0F, -forward), 0.0F, 0.0F);
		}
		return new DirectionWeights(Math.max(0.0F, forward), 0.0F, 0.0F, 0.0F);
	}



	/**
	 * On the ground, a real landing or leaving JUMP or FALL gives LAND, which holds until the land
	 * layer's age reaches the clip length. In the air, a big enough drop forces FALL. Otherwise a
	 * jump takeoff or an existing JUMP gives JUMP, and any other state carries on, so walking off
	 * a ledge stays NONE until the drop passes the fall threshold.
	 */
	private AirState resolveAirState(boolean grounded, boolean justLanded, boolean fallenFarEnough) {
		AirState current = currentAirState();
		if (grounded) {
			if (justLanded || current == AirState.JUMP || current == AirState.FALL) {
				return AirState.LAND;
			}
			// isFinished treats a null land clip as finished, so LAND gives way to NONE on the
			// next grounded tick.
			return current == AirState.LAND && !topAirLayer().isFinished(this.landClip) ? AirState.LAND : AirState.NONE;
		}
		if (fallenFarEnough) {
			return AirState.FALL;
		}
		if (current == AirState.LAND && topAirLayer().ageSeconds < LAND_REENTRY_GUARD_SECONDS) {
			return AirState.LAND;
		}
		return current == AirState.JUMP || this.airborneStartedWithJump ? AirState.JUMP : current;
	}

	/**
	 * A new layer is pushed only on a state change, so duplicates are never stacked. The layer
	 * records its predecessor to set revealGroundDuringEntry.
	 */
	private void transitionAirState(AirState target) {
		AirState current = currentAirState();
		if (current == target) {
			return;
		}
		float duration = airTransitionDuration(current, target);
		this.airLayers.add(new AirLayer(current, target, duration));
	}

	/**
	 * Ages every layer. Once the newest layer has held full weight on this and the previous tick,
	 * all older layers are removed, and a NONE top empties the stack completely.
	 */
	private void tickAirLayers() {
		for (AirLayer layer : this.airLayers) {
			layer.tick();
		}
		if (this.airLayers.isEmpty()) {
			return;
		}
		AirLayer top = topAirLayer();
		if (top.isFullyActive()) {
			while (this.airLayers.size() > 1) {
				this.airLayers.remove(0);
			}
		}
		// A fully blended NONE layer carries no clip, so clearing returns the stack to its empty
		// form of NONE.
		if (top.state == AirState.NONE && top.isFullyActive()) {
			this.airLayers.clear();
		}
	}

	/**
	 * The ground pose is fully visible under NONE, hidden under JUMP and FALL, and brought back by
	 * landingGroundReveal under LAND. A LAND entered straight from NONE passes 1 and the reveal
	 * value to method_16439 with the layer's weight.
	 */
	private void updateGroundVisualWeight() {
		this.previousGroundVisualWeight = this.groundVisualWeight;
		AirLayer activeLayer = topAirLayer();
		this.groundVisualWeight = switch (activeLayer.state) {
			case NONE -> 1.0F;
			case JUMP, FALL -> 0.0F;
			case LAND -> activeLayer.revealGroundDuringEntry
					? class_3532.method_16439(activeLayer.weight, 1.0F, landingGroundReveal(activeLayer.ageSeconds))
					: landingGroundReveal(activeLayer.ageSeconds);
		};
	}

	/**
	 * Without a land clip with length, the ground shows fully. Example: a 1 s clip at age 0.775 s
	 * gives (0.775 - 0.55) / 0.45 = 0.5, and smoothStep(0.5) = 0.5.
	 */
	private float landingGroundReveal(float landingAgeSeconds) {
		if (!hasLength(this.landClip)) {
			return 1.0F;
		}
		float progress = landingAgeSeconds / this.landClip.getLength();
		return smoothStep((progress - LAND_GROUND_REVEAL_START) / (1.0F - LAND_GROUND_REVEAL_START));
	}

	/**
	 * An empty stack reads as the shared NONE sentinel, so callers need no null check. The
	 * sentinel is never added to the list or ticked.
	 */
	private AirLayer topAirLayer() {
		return this.airLayers.isEmpty() ? AirLayer.NONE : this.airLayers.get(this.airLayers.size() - 1);
	}

	private AirState currentAirState() {
		return topAirLayer().state;
	}

	/**
	 * Landing from the ground state ramps over 0.18 s, landing out of JUMP or FALL ramps over 0.05
	 * s, and a return to NONE is instant.
	 */
	private static float airTransitionDuration(AirState from, AirState to) {
		if (to == AirState.JUMP) {
			return JUMP_TRANSITION_SECONDS;
		}
		if (to == AirState.FALL) {
			return FALL_TRANSITION_SECONDS;
		}
		if (to == AirState.LAND) {
			return from == AirState.NONE ? GROUND_TO_LAND_TRANSITION_SECONDS : LAND_TRANSITION_SECONDS;
		}
		return 0.0F;
	}

	/**
	 * The peak tracks current Y on the ground and at takeoff, then only rises while airborne, so
	 * fall distance is measured from the top of the arc.
	 */
	private void updateAirbornePeak(class_746 player, boolean grounded, boolean justLeftGround) {
		if (grounded) {
			this.airbornePeakY = player.method_23318();
		}
		else if (justLeftGround) {
			this.airbornePeakY = player.method_23318();
		}
		else {
			this.airbornePeakY = Math.max(this.airbornePeakY, player.method_23318());
		}
	}

	/**
	 * Idle is blended toward movement by the motion weight, and movement is walk blended toward
	 * sprint by the sprint weight. All the loops share one phase so they stay in step.
	 */
	private ArmPose sampleGroundPose(String boneName, float partialTicks) {
		float phase = class_3532.method_16439(partialTicks, this.previousPhaseSeconds, this.phaseSeconds);
		ArmPose idle = sampleLoopPose(this.idleClip, boneName, phase);
		ArmPose walk = sampleDirectionalPose(false, boneName, phase, partialTicks);
		ArmPose sprint = sampleDirectionalPose(true, boneName, phase, partialTicks);

		float moving = class_3532.method_16439(partialTicks, this.previousGroundMotionWeight, this.groundMotionWeight);
		float sprintBlend = class_3532.method_16439(partialTicks, this.previousSprintWeight, this.sprintWeight);
		ArmPose movement = blend(walk, sprint, sprintBlend);
		return blend(idle, movement, moving);
	}

	/**
	 * Weight of the keyframed ground pose in applyToMatrix; getProceduralWeight uses the
	 * complement of its coverage part.
	 */
	private float groundKeyframeWeight(float partialTicks) {
		return groundKeyframeCoverage(partialTicks) * interpolatedGroundVisualWeight(partialTicks);
	}

	/**
	 * Idle counts 1 if it has length. Walk and sprint count the share of their direction weights
	 * backed by a usable clip, and these are combined with the same motion and sprint weights as
	 * sampleGroundPose.
	 */
	private float groundKeyframeCoverage(float partialTicks) {
		float moving = class_3532.method_16439(partialTicks, this.previousGroundMotionWeight, this.groundMotionWeight);
		float sprintBlend = class_3532.method_16439(partialTicks, this.previousSprintWeight, this.sprintWeight);
		float idleCoverage = hasLength(this.idleClip) ? 1.0F : 0.0F;
		float walkCoverage = directionalCoverage(false, partialTicks);
		float sprintCoverage = directionalCoverage(true, partialTicks);
		float motionCoverage = class_3532.method_16439(sprintBlend, walkCoverage, sprintCoverage);
		return class_3532.method_15363(class_3532.method_16439(moving, idleCoverage, motionCoverage), 0.0F, 1.0F);
	}

	private float interpolatedGroundVisualWeight(float partialTicks) {
		return class_3532.method_16439(partialTicks, this.previousGroundVisualWeight, this.groundVisualWeight);
	}

	/**
	 * A total near zero returns 0 rather than dividing. Example: mid-transition with forward 0.5
	 * and left 0.5 but only a forward clip gives 0.5 / 1.0 = 0.5.
	 */
	private float directionalCoverage(boolean sprint, float partialTicks) {
		float forward = sprint
				? class_3532.method_16439(partialTicks, this.previousSprintForwardWeight, this.sprintForwardWeight)
				: class_3532.method_16439(partialTicks, this.previousWalkForwardWeight, this.walkForwardWeight);
		float left = sprint
				? class_3532.method_16439(partialTicks, this.previousSprintLeftWeight, this.sprintLeftWeight)
				: class_3532.method_16439(partialTicks, this.previousWalkLeftWeight, this.walkLeftWeight);
		float right = sprint
				? class_3532.method_16439(partialTicks, this.previousSprintRightWeight, this.sprintRightWeight)
				: class_3532.method_16439(partialTicks, this.previousWalkRightWeight, this.walkRightWeight);
		float backward = sprint ? 0.0F : class_3532.method_16439(partialTicks, this.previousWalkBackwardWeight, this.walkBackwardWeight);
		float total = forward + backward + left + right;
		if (total <= 0.0001F) {
			return 0.0F;
		}
		// Forward goes through walkForwardClip() or sprintForwardClip(), so the plain walk or
		// sprint clip stands in for a missing forward clip.
		float available = (hasLength(sprint ? sprintForwardClip() : walkForwardClip()) ? forward : 0.0F)
				+ (hasLength(sprint ? this.sprintLeftClip : this.walkLeftClip) ? left : 0.0F)
				+ (hasLength(sprint ? this.sprintRightClip : this.walkRightClip) ? right : 0.0F)
				+ (!sprint && hasLength(this.walkBackwardClip) ? backward : 0.0F);
		return available / total;
	}
	/**
	 * Weighted average of the directional loops. With no usable clip, or all weights near zero, it
	 * returns identity.
	 */
	private ArmPose sampleDirectionalPose(boolean sprint, String boneName, float phase, float partialTicks) {
		WeightedArmPose blend = new WeightedArmPose();
		if (sprint) {
			blend.add(sprintForwardClip(), class_3532.method_16439(partialTicks, this.previousSprintForwardWeight, this.sprintForwardWeight), boneName, phase);
			blend.add(this.sprintLeftClip, class_3532.method_16439(partialTicks, this.previousSprintLeftWeight, this.sprintLeftWeight), boneName, phase);
			blend.add(this.sprintRightClip, class_3532.method_16439(partialTicks, this.previousSprintRightWeight, this.sprintRightWeight), boneName, phase);
		}
		else {
			blend.add(walkForwardClip(), class_3532.method_16439(partialTicks, this.previousWalkForwardWeight, this.walkForwardWeight), boneName, phase);
			blend.add(this.walkBackwardClip, class_3532.method_16439(partialTicks, this.previousWalkBackwardWeight, this.walkBackwardWeight), boneName, phase);
			blend.add(this.walkLeftClip, class_3532.method_16439(partialTicks, this.previousWalkLeftWeight, this.walkLeftWeight), boneName, phase);
			blend.add(this.walkRightClip, class_3532.method_16439(partialTicks, this.previousWalkRightWeight, this.walkRightWeight), boneName, phase);
		}
		return blend.pose == null ? ArmPose.identity() : blend.pose;
	}

	/**
	 * Starts from the oldest layer's delta at full strength, whatever its own weight, then blends
	 * each newer layer over it by that layer's eased weight.
	 */
	private ArmPose sampleAirDelta(String boneName, float partialTicks) {
		if (this.airLayers.isEmpty()) {
			return ArmPose.identity();
		}
		ArmPose result = sampleAirDelta(topOrFirst(0), boneName, partialTicks);
		for (int index = 1; index < this.airLayers.size(); index++) {
			AirLayer layer = topOrFirst(index);
			result = blend(result, sampleAirDelta(layer, boneName, partialTicks), layer.interpolatedWeight(partialTicks));
		}
		return result;
	}

	/**
	 * Index 0 is the oldest layer.
	 */
	private AirLayer topOrFirst(int index) {
		return this.airLayers.get(index);
	}

	/**
	 * FALL loops because a fall has no fixed end. JUMP and LAND play once from the layer's age and
	 * hold their last frame after the clip ends.
	 */
	private ArmPose sampleAirDelta(AirLayer layer, String boneName, float partialTicks) {
		AnimationClip clip = clipFor(layer.state);
		if (!hasLength(clip)) {
			return ArmPose.identity();
		}
		float time = layer.interpolatedAge(partialTicks);
		return layer.state == AirState.FALL
				? sampleLoopPose(clip, boneName, time)
				: sampleOneShotPose(clip, boneName, time);
	}

	/**
	 * Blends a walk rate curve and a faster sprint rate curve from actual horizontal speed. It
	 * reads sprintWeight after updateGroundBlend has already run this tick.
	 */
	private float phaseSpeed(double horizontalSpeedSquared) {
		float speed = (float) Math.sqrt(Math.max(0.0D, horizontalSpeedSquared));
		float sprint = this.sprintWeight;
		float walkSpeed = class_3532.method_15363(0.65F + speed * 3.6F, 0.75F, 1.45F);
		float sprintSpeed = class_3532.method_15363(0.95F + speed * 3.8F, 1.10F, 1.90F);
		return class_3532.method_16439(sprint, walkSpeed, sprintSpeed);
	}

	/**
	 * Re-resolves every clip for the held item each tick and returns whether at least one has
	 * length. A false result makes tick deactivate the machine.
	 */
	private boolean loadAvailableClips(class_310 client) {
		class_746 player = client.field_1724;
		this.idleClip = resolveLocomotionClip(player, IDLE_CLIP, "idle");
		this.walkClip = resolveLocomotionClip(player, WALK_CLIP, "walk");
		this.walkForwardClip = resolveLocomotionClip(player, WALK_FORWARD_CLIP, "walk_forward", "walkforward", "walk");
		this.walkBackwardClip = resolveLocomotionClip(player, WALK_BACKWARD_CLIP, "walk_backward", "walkback", "backward");
		this.walkLeftClip = resolveLocomotionClip(player, WALK_LEFT_CLIP, "walk_left", "walkleft");
		this.walkRightClip = resolveLocomotionClip(player, WALK_RIGHT_CLIP, "walk_right", "walkright");
		this.sprintClip = resolveLocomotionClip(player, SPRINT_CLIP, "sprint");
		this.sprintForwardClip = resolveLocomotionClip(player, SPRINT_FORWARD_CLIP, "sprint_forward", "sprintforward", "sprint");
		this.sprintLeftClip = resolveLocomotionClip(player, SPRINT_LEFT_CLIP, "sprint_left", "sprintleft");
		this.sprintRightClip = resolveLocomotionClip(player, SPRINT_RIGHT_CLIP, "sprint_right", "sprintright");
		AnimationClip fallbackJumpClip = PunchyAnimationManager.resolveCustomClip(JUMP_CLIP);
		// An air clip is re-resolved only while its layer is not current, so switching items
		// mid-air does not swap the playing clip. If that clip loses its length, the default named
		// clip takes over.
		if (airLayers.isEmpty() || currentAirState() != AirState.JUMP) {
			this.jumpClip = resolveLocomotionClip(player, fallbackJumpClip, "jump", "locomotionjump");
		} else if (!hasLength(this.jumpClip)) {
			this.jumpClip = fallbackJumpClip;
		}
		AnimationClip fallbackFallClip = PunchyAnimationManager.resolveCustomClip(FALL_CLIP);
		if (airLayers.isEmpty() || currentAirState() != AirState.FALL) {
			this.fallClip = resolveLocomotionClip(player, fallbackFallClip, "fall", "falling");
		} else if (!hasLength(this.fallClip)) {
			this.fallClip = fallbackFallClip;
		}
		AnimationClip fallbackLandClip = PunchyAnimationManager.resolveCustomClip(LAND_CLIP);
		if (airLayers.isEmpty() || currentAirState() != AirState.LAND) {
			this.landClip = resolveLocomotionClip(player, fallbackLandClip, "landing", "land", "locomotionlanding");
		} else if (!hasLength(this.landClip)) {
			this.landClip = fallbackLandClip;
		}
		// Runs every tick but acts only when some clip's availability changed.
		logClipAvailabilityIfChanged();

		return hasLength(this.idleClip)
				|| hasLength(this.walkClip)
				|| hasLength(this.walkForwardClip)
				|| hasLength(this.walkBackwardClip)
				|| hasLength(this.walkLeftClip)
				|| hasLength(this.walkRightClip)
				|| hasLength(this.sprintClip)
				|| hasLength(this.sprintForwardClip)
				|| hasLength(this.sprintLeftClip)
				|| hasLength(this.sprintRightClip)
				|| hasLength(this.jumpClip)
				|| hasLength(this.fallClip)
				|| hasLength(this.landClip);
	}

	private AnimationClip resolveJumpClip(class_746 player) {
		return resolveLocomotionClip(player, JUMP_CLIP, "jump", "locomotionjump");
	}

	private AnimationClip resolveFallClip(class_746 player) {
		return resolveLocomotionClip(player, FALL_CLIP, "fall", "falling");
	}

	private AnimationClip resolveLandingClip(class_746 player) {
		return resolveLocomotionClip(player, LAND_CLIP, "landing", "land", "locomotionlanding");
	}

	/**
	 * Resolves the default clip by name, then defers to the item-aware overload.
	 */
	private AnimationClip resolveLocomotionClip(class_746 player, String fallbackName, String... types) {
		AnimationClip fallback = PunchyAnimationManager.resolveCustomClip(fallbackName);
		return resolveLocomotionClip(player, fallback, types);
	}

	/**
	 * Uses the stack from method_6047 unless it is null or empty, then method_6079's. A configured
	 * name wins only if it resolves to a clip with length; otherwise the default is returned.
	 */
	private AnimationClip resolveLocomotionClip(class_746 player, AnimationClip fallback, String... types) {
		if (player == null) {
			return fallback;
		}
		class_1799 stack = player.method_6047();
		if (stack == null || stack.method_7960()) {
			stack = player.method_6079();
		}
		String configuredName = ToolTuning.getLocomotionAnimationName(stack, types);
		if (configuredName == null || configuredName.isBlank()) {
			return fallback;
		}
		AnimationClip configured = PunchyAnimationManager.resolveCustomClip(configuredName);
		return hasLength(configured) ? configured : fallback;
	}

	private void logClipAvailabilityIfChanged() {
		String availability = "idle=" + hasLength(this.idleClip)
				+ " walk=[forward=" + hasLength(walkForwardClip())
				+ ",backward=" + hasLength(this.walkBackwardClip)
				+ ",left=" + hasLength(this.walkLeftClip)
				+ ",right=" + hasLength(this.walkRightClip) + "]"
				+ " sprint=[forward=" + hasLength(sprintForwardClip())
				+ ",left=" + hasLength(this.sprintLeftClip)
				+ ",right=" + hasLength(this.sprintRightClip) + "]"
				+ " jump=" + hasLength(this.jumpClip)
				+ " fall=" + hasLength(this.fallClip)
				+ " land=" + hasLength(this.landClip);
		if (!availability.equals(this.loggedClipAvailability)) {
			this.loggedClipAvailability = availability;
			logAirClipContinuity();
		}
	}

	/**
	 * Needs all three air clips with length before sampling their endpoints.
	 */
	private void logAirClipContinuity() {
		if (!hasLength(this.jumpClip) || !hasLength(this.fallClip) || !hasLength(this.landClip)) {
			return;
		}
		airEndpointDistance(this.jumpClip, this.jumpClip.getLength(), this.fallClip, 0.0F);
		airEndpointDistance(this.jumpClip, this.jumpClip.getLength(), this.landClip, 0.0F);
	}

	/**
	 * Sums poseDistance for both arms between from's pose at fromTime and to's pose at toTime.
	 */
	private float airEndpointDistance(AnimationClip from, float fromTime, AnimationClip to, float toTime) {
		ArmPose leftFrom = sampleOneShotPose(from, "left_arm", fromTime);
		ArmPose rightFrom = sampleOneShotPose(from, "right_arm", fromTime);
		ArmPose leftTo = sampleOneShotPose(to, "left_arm", toTime);
		ArmPose rightTo = sampleOneShotPose(to, "right_arm", toTime);
		return poseDistance(leftFrom, leftTo) + poseDistance(rightFrom, rightTo);
	}

	/**
	 * Requires a client with a player. If any of the five player checks (method_5765, method_6128,
	 * method_5799, method_5869, method_6101) returns true, locomotion stays inactive.
	 */
	private static boolean canUseLocomotion(class_310 client) {
		if (client == null || client.field_1724 == null) {
			return false;
		}
		class_746 player = client.field_1724;
		return !player.method_5765() && !player.method_6128() && !player.method_5799() && !player.method_5869() && !player.method_6101();
	}

	/**
	 * NONE maps to no clip, which samples as identity.
	 */
	private AnimationClip clipFor(AirState state) {
		return switch (state) {
			case NONE -> null;
			case JUMP -> this.jumpClip;
			case FALL -> this.fallClip;
			case LAND -> this.landClip;
		};
	}

	private AnimationClip walkForwardClip() {
		return hasLength(this.walkForwardClip) ? this.walkForwardClip : this.walkClip;
	}

	private AnimationClip sprintForwardClip() {
		return hasLength(this.sprintForwardClip) ? this.sprintForwardClip : this.sprintClip;
	}

	/**
	 * Time is phase times authored speed, wrapped into [0, length). Java's % keeps the dividend's
	 * sign, hence adding length to negatives. Example: phase 2.5 s, speed 1 and length 1 s give
	 * 0.5 s.
	 */
	private ArmPose sampleLoopPose(AnimationClip clip, String boneName, float phase) {
		if (!hasLength(clip)) {
			return ArmPose.identity();
		}
		float length = clip.getLength();
		float time = (phase * authoredSpeed(clip, phase)) % length;
		if (time < 0.0F) {
			time += length;
		}
		return armPose(this.sampler.sampleClipPose(clip, boneName, time));
	}

	/**
	 * Scans timeline effects up to the wrapped phase for tokens like anim_speed_1.5, trimmed,
	 * lowercased and accepting a comma as the decimal point. The last finite value seen wins after
	 * passing through method_15363 with 0.25 and 5.5. Without one, the manager's clip multiplier
	 * applies.
	 */
	private static float authoredSpeed(AnimationClip clip, float phase) {
		float localPhase = phase;
		if (clip.getLength() > 0.0F) {
			localPhase %= clip.getLength();
			if (localPhase < 0.0F) {
				localPhase += clip.getLength();
			}
		}
		float speed = Float.NaN;
		for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(localPhase)) {
			for (String effect : entry.getValue()) {
				if (effect == null) {
					continue;
				}
				String token = effect.trim().toLowerCase(Locale.ROOT);
				if (!token.startsWith("anim_speed_")) {
					continue;
				}
				try {
					float parsed = Float.parseFloat(token.substring("anim_speed_".length()).replace(',', '.'));
					if (Float.isFinite(parsed)) {
						speed = class_3532.method_15363(parsed, 0.25F, 5.5F);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return Float.isNaN(speed) ? PunchyAnimationManager.clipSpeedMultiplier(clip) : speed;
	}

	/**
	 * Any time past the clip end samples the final frame.
	 */
	private ArmPose sampleOneShotPose(AnimationClip clip, String boneName, float time) {
		if (!hasLength(clip)) {
			return ArmPose.identity();
		}
		return armPose(this.sampler.sampleClipPoseClamped(clip, boneName, Math.min(time, clip.getLength())));
	}

	/**
	 * Returns every field to its pre-activation value, with visual weights at 1. Clips are left as
	 * they are and re-resolved next tick.
	 */
	private void deactivate() {
		this.active = false;
		this.previousGrounded = false;
		this.airborneTicks = 0;
		this.airbornePeakY = 0.0D;
		this.airborneStartedWithJump = false;
		this.previousPhaseSeconds = 0.0F;
		this.phaseSeconds = 0.0F;
		this.previousGroundMotionWeight = 0.0F;
		this.groundMotionWeight = 0.0F;
		this.previousGroundVisualWeight = 1.0F;
		this.groundVisualWeight = 1.0F;
		this.previousSprintWeight = 0.0F;
		this.sprintWeight = 0.0F;
		this.previousWalkForwardWeight = 0.0F;
		this.walkForwardWeight = 0.0F;
		this.previousWalkBackwardWeight = 0.0F;
		this.walkBackwardWeight = 0.0F;
		this.previousWalkLeftWeight = 0.0F;
		this.walkLeftWeight = 0.0F;
		this.previousWalkRightWeight = 0.0F;
		this.walkRightWeight = 0.0F;
		this.previousSprintForwardWeight = 0.0F;
		this.sprintForwardWeight = 0.0F;
		this.previousSprintLeftWeight = 0.0F;
		this.sprintLeftWeight = 0.0F;
		this.previousSprintRightWeight = 0.0F;
		this.sprintRightWeight = 0.0F;
		this.airLayers.clear();
	}

	/**
	 * Null and zero-length clips are treated alike as absent everywhere.
	 */
	private static boolean hasLength(AnimationClip clip) {
		return clip != null && clip.getLength() > 0.0F;
	}

	/**
	 * Per-tick factor 1 - exp(-0.05 / seconds); the 0.001 floor avoids division by zero. Example:
	 * 0.20 s gives about 0.221.
	 */
	private static float smoothingAlpha(float seconds) {
		return 1.0F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, seconds));
	}

	/**
	 * Cubic ease with zero slope at both ends; the input first passes through method_15363 with 0
	 * and 1.
	 */
	private static float smoothStep(float value) {
		float t = class_3532.method_15363(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * A null sampled pose becomes identity.
	 */
	private static ArmPose armPose(PoseHandler.ExternalPose pose) {
		return pose == null ? ArmPose.identity() : ArmPose.from(pose);
	}

	/**
	 * An identity additive leaves base unchanged, since it adds zeros and multiplies by ones.
	 */
	private static ArmPose applyAdditive(ArmPose base, ArmPose additive) {
		return new ArmPose(
				new Vector3f(base.position).add(additive.position),
				new Vector3f(base.rotationDegrees).add(additive.rotationDegrees),
				new Vector3f(base.scale).mul(additive.scale));
	}

	/**
	 * Squared position gap plus the squared wrapped angle gap weighted by 0.015. Example: no
	 * offset and a 10-degree gap on one axis give 100 × 0.015 = 1.5.
	 */
	private static float poseDistance(ArmPose from, ArmPose to) {
		Vector3f position = new Vector3f(from.position).sub(to.position);
		Vector3f rotation = new Vector3f(
				shortestDegrees(from.rotationDegrees.x, to.rotationDegrees.x),
				shortestDegrees(from.rotationDegrees.y, to.rotationDegrees.y),
				shortestDegrees(from.rotationDegrees.z, to.rotationDegrees.z)
		);
		return position.lengthSquared() + rotation.lengthSquared() * 0.015F;
	}

	/**
	 * Angles take the shortest way round via lerpDegrees, while position and scale use
	 * componentwise JOML lerp.
	 */
	private static ArmPose blend(ArmPose from, ArmPose to, float progress) {
		float t = class_3532.method_15363(progress, 0.0F, 1.0F);
		return new ArmPose(
				new Vector3f(from.position).lerp(to.position, t),
				lerpRotation(from.rotationDegrees, to.rotationDegrees, t),
				new Vector3f(from.scale).lerp(to.scale, t));
	}

	private static Vector3f lerpRotation(Vector3f from, Vector3f to, float t) {
		return new Vector3f(lerpDegrees(from.x, to.x, t), lerpDegrees(from.y, to.y, t), lerpDegrees(from.z, to.z, t));
	}

	private static float lerpDegrees(float from, float to, float progress) {
		return from + shortestDegrees(from, to) * class_3532.method_15363(progress, 0.0F, 1.0F);
	}

	/**
	 * Wraps the difference into -180..180. Example: from 350 to 10 gives (10 - 350) % 360 = -340,
	 * plus 360 = 20, so the turn is +20 rather than -340.
	 */
	private static float shortestDegrees(float from, float to) {
		float delta = (to - from) % 360.0F;
		if (delta > 180.0F) {
			delta -= 360.0F;
		}
		if (delta < -180.0F) {
			delta += 360.0F;
		}
		return delta;
	}

	private static float radians(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	/**
	 * Running weighted average: each add blends the current pose toward the new sample by weight /
	 * new total. Example: weights 0.3 then 0.1 blend by 0.1 / 0.4 = 0.25, giving a 3:1 mix. It is
	 * an inner class because it samples through the outer instance.
	 */
	private final class WeightedArmPose {
		private ArmPose pose;
		private float totalWeight;

		private void add(AnimationClip clip, float weight, String boneName, float phase) {
			// Missing clips and near-zero weights are skipped so they do not dilute the average.
			if (!hasLength(clip) || weight <= 0.0001F) {
				return;
			}
			ArmPose next = sampleLoopPose(clip, boneName, phase);
			if (this.pose == null) {
				this.pose = next;
				this.totalWeight = weight;
				return;
			}
			float nextTotal = this.totalWeight + weight;
			this.pose = blend(this.pose, next, weight / nextTotal);
			this.totalWeight = nextTotal;
		}
	}

	/**
	 * One air state with its own age and entry weight; sampleAirDelta fades newer layers in over
	 * older ones.
	 */
	private static final class AirLayer {
		/**
		 * Zero-duration sentinel that is at full weight from construction.
		 */
		private static final AirLayer NONE = new AirLayer(AirState.NONE, AirState.NONE, 0.0F);

		private final AirState state;
		private final boolean revealGroundDuringEntry;
		private final float transitionDuration;
		private float ageSeconds;
		private float previousAgeSeconds;
		private float weight;
		private float previousWeight;

		private AirLayer(AirState previousState, AirState state, float transitionDuration) {
			this.state = state;
			// Only a LAND entered from NONE mixes in the ground reveal by weight in
			// updateGroundVisualWeight.
			this.revealGroundDuringEntry = state == AirState.LAND && previousState == AirState.NONE;
			this.transitionDuration = transitionDuration;
			// A zero duration means the layer is fully weighted at once.
			this.weight = transitionDuration <= 0.0F ? 1.0F : 0.0F;
			this.previousWeight = this.weight;
		}

		private void tick() {
			this.previousAgeSeconds = this.ageSeconds;
			this.ageSeconds += TICK_SECONDS;
			this.previousWeight = this.weight;
			// A 0.18 s transition adds 0.05 / 0.18 ≈ 0.278 per tick, so the weight reaches 1 on
			// the fourth tick.
			this.weight = this.transitionDuration <= 0.0F ? 1.0F : Math.min(1.0F, this.weight + TICK_SECONDS / this.transitionDuration);
		}

		/**
		 * Takes the frame's linear weight and eases it with the same cubic as smoothStep.
		 */
		private float interpolatedWeight(float partialTicks) {
			float linear = class_3532.method_16439(partialTicks, this.previousWeight, this.weight);
			return linear * linear * (3.0F - 2.0F * linear);
		}

		private float interpolatedAge(float partialTicks) {
			return class_3532.method_16439(partialTicks, this.previousAgeSeconds, this.ageSeconds);
		}

		/**
		 * Requires full weight on both this and the previous tick, so the frame-interpolated
		 * weight has stopped moving before older layers are dropped.
		 */
		private boolean isFullyActive() {
			return this.weight >= 1.0F && this.previousWeight >= 1.0F;
		}

		/**
		 * Compares the layer's age with the land clip length; a null clip counts as finished.
		 */
		private boolean isFinished(AnimationClip landClip) {
			return landClip == null || this.ageSeconds >= landClip.getLength();
		}
	}

	private enum AirState {
		NONE,
		JUMP,
		FALL,
		LAND
	}

	private record DirectionWeights(float forward, float backward, float left, float right) {
	}

	/**
	 * Holds position, Euler rotation in degrees and per-axis scale for one arm. The identity pose
	 * has zero offset, zero rotation and unit scale.
	 */
	private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
		private static ArmPose identity() {
			return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
		}

		/**
		 * The tolerances absorb float noise so near-neutral poses skip the matrix work.
		 */
		private boolean isIdentity() {
			return this.position.lengthSquared() < 0.0000001F
					&& this.rotationDegrees.lengthSquared() < 0.0000001F
					&& Math.abs(this.scale.x - 1.0F) < 0.0001F
					&& Math.abs(this.scale.y - 1.0F) < 0.0001F
					&& Math.abs(this.scale.z - 1.0F) < 0.0001F;
		}

		/**
		 * Non-legacy poses are copied. Legacy poses are decomposed from their matrix, and the
		 * radian Euler angles from getEulerAnglesZYX are multiplied by 57.2957795 to get degrees.
		 */
		private static ArmPose from(PoseHandler.ExternalPose pose) {
			if (!pose.isLegacy()) {
				return new ArmPose(new Vector3f(pose.position()), new Vector3f(pose.rotationDegrees()), new Vector3f(pose.scale()));
			}
			Matrix4f transform = pose.legacyTransform();
			Vector3f position = transform.getTranslation(new Vector3f());
			Vector3f rotation = transform.getUnnormalizedRotation(new Quaternionf()).normalize()
					.getEulerAnglesZYX(new Vector3f()).mul(57.2957795F);
			return new ArmPose(position, rotation, transform.getScale(new Vector3f()));
		}
	}
}
