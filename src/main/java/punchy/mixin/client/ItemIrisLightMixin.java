/*
 * Gives every item an Iris light emission and colour through IrisItemLightProviderCompat. Emission
 * is the larger of a block item's default-state light and the player-specific value from
 * ModelPartsSystem clamped to 15; colour is always white.
 */
package punchy.mixin.client;

import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Implements;
import org.spongepowered.asm.mixin.Interface;
import org.spongepowered.asm.mixin.Mixin;

import punchy.client.modelparts.ModelPartsSystem;
import punchy.compat.iris.IrisItemLightProviderCompat;

/**
 * Fallback Iris light contributions for vanilla and model-based items.
 */
@Mixin(class_1792.class)
@Implements(@Interface(iface = IrisItemLightProviderCompat.class, prefix = "punchy$"))
public class ItemIrisLightMixin {
	/**
	 * Upper bound for model emission, matching block light's 0–15 range.
	 */
	private static final int MAX_MODEL_EMISSION = 15;
	private static final Vector3f DEFAULT_COLOR = new Vector3f(1f, 1f, 1f);

	/**
	 * Example: a block emitting 10 and a model value of 20 give max(10, 15) = 15.
	 */
	public int punchy$getLightEmission(class_1657 player, class_1799 stack) {
		int vanilla = getVanillaEmission(stack);
		int modelEmission = getModelWorldEmission(player, stack);
		return Math.max(vanilla, scaleEmission(modelEmission));
	}

	public Vector3f punchy$getLightColor(class_1657 player, class_1799 stack) {
		return DEFAULT_COLOR;
	}

	private static int getVanillaEmission(class_1799 stack) {
		if (stack == null) {
			return 0;
		}
		class_1792 item = stack.method_7909();
		// Only block items have a vanilla value, read from their block's default state.
		if ((Object) item instanceof class_1747 blockItem) {
			return blockItem.method_7711().method_9564().method_26213();
		}
		return 0;
	}

	private static int getModelWorldEmission(class_1657 player, class_1799 stack) {
		if (player == null || stack == null) {
			return 0;
		}
		ModelPartsSystem system = ModelPartsSystem.get();
		return system.getModelWorldEmission(player, stack);
	}

	/**
	 * Zero or negative gives 0; multiplying by 1 and rounding leaves the clamped value unchanged.
	 */
	private static int scaleEmission(int emission) {
		if (emission <= 0) {
			return 0;
		}
		int clamped = Math.min(emission, MAX_MODEL_EMISSION);
		return Math.round(clamped * 1f);
	}
}
