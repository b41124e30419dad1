package punchy.client.render;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_9362;

import org.joml.Matrix4f;

/**
 * Client-side class to calculate and store the physics state for the Mace. Tilts the mace
 * when the player is falling.
 */
public class MacePhysics {

  /**
   * One shared instance holds the state for the local player.
   */
  private static final MacePhysics INSTANCE = new MacePhysics();

  // Constants for easy tuning
  private static final float FALL_THRESHOLD = -0.15f;
  private static final float TARGET_PITCH_UP =
    -50f;
  private static final float BLEND_SPEED = 0.25f;
  private static final double MIN_FALL_DIST = 5.0;

  private float pitch;
  private float prevPitch;
  private float targetPitch;
  /**
   * NaN means no fall is in progress. Otherwise it holds the Y position where the current fall
   * began.
   */
  private double fallStartY = Double.NaN;

  public static MacePhysics get() {
    return INSTANCE;
  }

  /**
   * This must be called once per client tick. The pitch and prevPitch pair is what applyTo
   * interpolates between.
   */
  public void tick(class_746 player) {
    // Update the previous tick's rotation for smooth interpolation.
    this.prevPitch = this.pitch;

    if (player == null) {
      this.pitch = 0f;
      this.targetPitch = 0f;
      this.fallStartY = Double.NaN;
      return;
    }

    // Falling requires a downward speed greater than 0.15 per tick while off the ground and with
    // method_5740 false.
    boolean falling = player.method_18798().field_1351 < FALL_THRESHOLD
      && !player.method_24828()
      && !player.method_5740();

    if (falling) {
      // The start Y is latched only on the first falling tick, so the fallen distance keeps
      // growing until the fall ends.
      if (Double.isNaN(this.fallStartY)) {
        this.fallStartY = player.method_23318();
      }
    } else {
      this.fallStartY = Double.NaN; // Reset once no longer falling
    }

    double currentFallDist = Double.isNaN(this.fallStartY)
      ? 0.0
      : (this.fallStartY - player.method_23318());
    double distToGround = getDistanceToGround(player);
    // The total is the distance already fallen plus what remains below. The ray caps the remaining
    // part at 20.
    double totalPotentialFall = currentFallDist + distToGround;

    boolean holdingMace = isHoldingMace(player);

    // For example, 2 blocks fallen with 4 to go gives 6, which is above 5, so the mace tilts.
    if (holdingMace && falling && totalPotentialFall > MIN_FALL_DIST) {
      this.targetPitch = TARGET_PITCH_UP;
    } else {
      this.targetPitch = 0f;
    }

    // The pitch moves 25% of the remaining gap each tick. Starting from 0 toward -50, it reaches
    // -12.5 after one tick.
    this.pitch = class_3532.method_16439(BLEND_SPEED, this.pitch, this.targetPitch);
  }

  private double getDistanceToGround(class_746 player) {
    class_243 start = player.method_19538();
    class_243 end = start.method_1031(0, -20, 0); // Check up to 20 blocks down
    class_3965 result = player
      .method_37908()
      .method_17742(
        new class_3959(
          start,
          end,
          class_3959.class_3960.field_17558,
          class_3959.class_242.field_1348,
          player
        )
      );
    // A miss reports the full ray length, which is 20.
    if (result.method_17783() ==
      class_239.class_240.field_1333) return 20.0;
    return start.field_1351 - result.method_17784().field_1351;
  }

  public void applyTo(
    class_4587 poseStack,
    class_746 player,
    class_1306 arm,
    float partialTicks
  ) {
    // Interpolate the rotation for smooth rendering.
    float interpolatedPitch = class_3532.method_16439(
      partialTicks,
      this.prevPitch,
      this.pitch
    );

    // Don't do anything if the rotation is negligible.
    if (player == null ||
      Math.abs(interpolatedPitch) < 0.01f) return;

    // Only tilt the arm whose hand is holding a Mace.
    if (!this.isArmHoldingMace(player, arm)) return;

    poseStack.method_22907(class_7833.field_40714.rotationDegrees(interpolatedPitch));
  }

  /**
   * This variant keeps the same rules as the pose stack overload and must stay in step with it.
   */
  public void applyTo(
    Matrix4f matrix,
    class_746 player,
    class_1306 arm,
    float partialTicks
  ) {
    float interpolatedPitch = class_3532.method_16439(
      partialTicks,
      this.prevPitch,
      this.pitch
    );

    if (player == null ||
      Math.abs(interpolatedPitch) < 0.01f) return;

    // Check if the specified arm is holding a Mace
    if (!this.isArmHoldingMace(player, arm)) return;

    // Apply X-axis rotation (pitch) directly to the matrix
    matrix.rotateX((float) Math.toRadians(interpolatedPitch));
  }

  private boolean isHoldingMace(class_746 player) {
    return (
      player.method_6047().method_7909() instanceof
        class_9362
    ) ||
      (
        player.method_6079().method_7909() instanceof
          class_9362
      );
  }

  /**
   * An arm on the same side as the main arm maps to the main hand, and any other arm maps to the
   * off hand. For a left-handed player, the left arm therefore maps to the main hand.
   */
  private boolean isArmHoldingMace(class_746 player, class_1306 arm) {
    // In Minecraft: class_1306.field_6182 is LEFT, class_1306.field_6183 is RIGHT
    boolean mainRight = player.method_6068() == class_1306.field_6183;

    // InteractionHand.MAIN_HAND is field_5808, InteractionHand.OFF_HAND is field_5810
    class_1268 handToCheck =
      (
        arm == class_1306.field_6183) == mainRight
          ? class_1268.field_5808
          : class_1268.field_5810;

    return player.method_5998(handToCheck).method_7909() instanceof
      class_9362;
  }
}
