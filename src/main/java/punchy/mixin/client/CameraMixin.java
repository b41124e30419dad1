/*
 * After the camera's setup method runs, adds an animated offset and rotation from
 * CameraAnimationState to the view of the local player. The offset is turned into camera space
 * before it is added to the position, and the rotation is composed onto the camera's own so its
 * direction vectors can be rebuilt.
 */
package punchy.mixin.client;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CameraAnimationState;

@Mixin(class_4184.class)
public abstract class CameraMixin {
	@Shadow @Final private static Vector3f field_52123;
	@Shadow @Final private static Vector3f field_52124;
	@Shadow @Final private static Vector3f field_52125;
	@Shadow private class_243 field_18712;
	@Shadow @Final private Quaternionf field_21518;
	@Shadow @Final private Vector3f field_18714;
	@Shadow @Final private Vector3f field_18715;
	@Shadow @Final private Vector3f field_18716;
	@Shadow private class_1297 field_18711;

	@Shadow
	protected abstract void method_19322(class_243 offset);

	@Inject(method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V", at = @At("TAIL"))
	private void punchy$applyCameraAnimation(
			class_1922 level,
			class_1297 entity,
			boolean detached,
			boolean thirdPersonReverse,
			float partialTicks,
			CallbackInfo ci
	) {
		class_310 mc = class_310.method_1551();
		// Returns early unless the client and its options exist and the method_31034 check on
		// method_31044 passes, and then unless the camera entity is the client's own player
		// object.
		if (mc == null || mc.field_1690 == null || !mc.field_1690.method_31044().method_31034()) {
			return;
		}
		if (!(this.field_18711 instanceof class_746) || mc.field_1724 != this.field_18711) {
			return;
		}
		if (!CameraAnimationState.isActive()) {
			return;
		}

		Vector3f viewOffset = CameraAnimationState.offset();
		// The offset is rotated by the current camera rotation first, so (0, 0, 1) moves along the
		// view's local axis rather than a world axis; a zero vector skips the position update.
		if (viewOffset.lengthSquared() > 0.0F) {
			viewOffset.rotate(this.field_21518);
			this.method_19322(this.field_18712.method_1031(viewOffset.x, viewOffset.y, viewOffset.z));
		}

		Quaternionf animRot = CameraAnimationState.rotation();
		// Skips the identity rotation, meaning w within 0.0001 of 1 and x, y and z exactly 0.
		if (Math.abs(animRot.w - 1.0F) > 0.0001F || animRot.x != 0.0F || animRot.y != 0.0F || animRot.z != 0.0F) {
			// Multiplying on the right applies the animation in the camera's local frame; the
			// three direction vectors are then rebuilt from the fixed base vectors so they match
			// the new rotation rather than the earlier one.
			Quaternionf newRot = new Quaternionf(this.field_21518).mul(animRot);
			this.field_21518.set(newRot);
			this.field_18714.set(field_52123).rotate(this.field_21518);
			this.field_18715.set(field_52124).rotate(this.field_21518);
			this.field_18716.set(field_52125).rotate(this.field_21518);
		}
	}
}
