package punchy.client.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1068;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import net.minecraft.class_922;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;

/**
 * Static helper for rendering the player's arms manually using the
 * PunchyAnimationManager's singleton handlers, bypassing the renderer's
 * internal state.
 */
public class PunchyPlayerRenderer {

  /**
   * This renders only the arms and sleeves of the player model, posed by the animation handlers.
   */
  @SuppressWarnings("resource")
  public static void render(
    class_742 player,
    float partialTicks,
    class_4587 poseStack,
    class_4597 buffer,
    int combinedLight
  ) {
    class_310 mc =
      class_310.method_1551();
    // It returns before any pose push, so an early exit leaves the stack balanced.
    if (mc == null || player == null || buffer == null) return;

    // Get the renderer and model using generics
    class_897<? super class_742> renderer =
      mc.method_1561().method_3953(player);
    if (
      !(renderer instanceof
        class_922<?, ?> livingRenderer)
    ) return;

    Object modelObj = livingRenderer.method_4038();
    // Renderers whose model is not a player model are skipped without drawing.
    if (!(modelObj instanceof class_591 playerModel)) return;

    // Reset the arm poses so transforms don't accumulate from the previous frame.
    playerModel.field_3401.method_41923();
    playerModel.field_27433.method_41923();

    // Push for model transform
    poseStack.method_22903();

    // 1. Setup model transforms
    poseStack.method_22907(
      class_7833.field_40718.rotationDegrees(180.0f)
    );

    // 2. Collect active parts for both logic and layers
    Map<String, class_630> partsMap =
      new HashMap<>();
    // The handlers look up parts by these exact keys.
    partsMap.put("RightArm", playerModel.field_3401);
    partsMap.put("LeftArm", playerModel.field_27433);

    // 3. Apply animation transforms to parts
    PunchyAnimationManager.POSE_HANDLER.applyTransformations(
      partsMap,
      partialTicks
    );
    // This runs after the pose handler on the same part map.
    PunchyAnimationManager.SWIM_HANDLER.applyTransformations(
      partsMap,
      partialTicks,
      false
    );

    // 4. Copy transforms to sleeves
    copyMatrixToSleeve(playerModel.field_3401, playerModel.field_3486);
    copyMatrixToSleeve(playerModel.field_27433, playerModel.field_3484);

    // 5. Render the model parts with the correct player texture
    class_2960 texture = class_1068.method_4649(); // Default Steve

    // Try to fetch the skin texture of the player client-side; if it isn't
    // available, the default Steve texture is used.
    try {
      // Any exception while reading the skin keeps the default texture.
      if (
        player.method_52814() != null &&
        player.method_52814().comp_1626() != null
      ) {
        texture = player
          .method_52814()
          .comp_1626();
      }
    } catch (Exception e) {
      // Fallback to Steve
    }

    // One consumer serves all four parts because they share the texture.
    class_4588 vertexConsumer = buffer.getBuffer(
      class_1921.method_23580(texture)
    );

    playerModel.field_3401.method_22698(
      poseStack,
      vertexConsumer,
      combinedLight,
      class_4608.field_21444
    );
    playerModel.field_27433.method_22698(
      poseStack,
      vertexConsumer,
      combinedLight,
      class_4608.field_21444
    );
    playerModel.field_3486.method_22698(
      poseStack,
      vertexConsumer,
      combinedLight,
      class_4608.field_21444
    );
    playerModel.field_3484.method_22698(
      poseStack,
      vertexConsumer,
      combinedLight,
      class_4608.field_21444
    );

    // This balances the push made before the model rotation.
    poseStack.method_22909();
  }

  private static void copyMatrixToSleeve(
    class_630 arm,
    class_630 sleeve
  ) {
    if (
      arm instanceof
      TransformablePart tArm &&
      sleeve instanceof
      TransformablePart tSleeve
    ) {
      // The sleeve follows the arm's explicit transform.
      tSleeve.punchy$setExplicitTransform(
        tArm.punchy$getExplicitTransform()
      );
    }
  }
}
