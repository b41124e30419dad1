/*
 * Declares the two per-player, per-item-stack queries a light provider answers: an integer
 * emission level and a colour vector.
 */
package punchy.compat.iris;

import net.minecraft.class_1657;
import net.minecraft.class_1799;

import org.joml.Vector3f;

public interface IrisItemLightProviderCompat {
	int getLightEmission(class_1657 player, class_1799 stack);

	Vector3f getLightColor(class_1657 player, class_1799 stack);
}
