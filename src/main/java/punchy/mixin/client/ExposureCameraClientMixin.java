/*
 * Makes another mod's camera client report no active camera while ExposureInterfaceDelayState says
 * its interface should be blocked. @Pseudo lets the mixin load when that class is absent, and
 * remap = false keeps the target names unmapped.
 */
package punchy.mixin.client;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.ExposureInterfaceDelayState;

@Pseudo
@Mixin(targets = "io/github/mortuusars/exposure/client/camera/CameraClient", remap = false)
public class ExposureCameraClientMixin {
	/**
	 * When blocking, each hook cancels the original method and returns false, Optional.empty() or
	 * null respectively; otherwise the method runs unchanged.
	 */
	@Inject(method = "isActive", at = @At("HEAD"), cancellable = true)
	private static void punchy$delayExposureInterface(CallbackInfoReturnable<Boolean> cir) {
		if (ExposureInterfaceDelayState.shouldBlockExposureInterface()) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "getActive", at = @At("HEAD"), cancellable = true)
	private static void punchy$delayExposureActiveCamera(CallbackInfoReturnable<Optional<?>> cir) {
		if (ExposureInterfaceDelayState.shouldBlockExposureInterface()) {
			cir.setReturnValue(Optional.empty());
		}
	}

	@Inject(method = "viewfinder", at = @At("HEAD"), cancellable = true)
	private static void punchy$delayExposureViewfinder(CallbackInfoReturnable<Object> cir) {
		if (ExposureInterfaceDelayState.shouldBlockExposureInterface()) {
			cir.setReturnValue(null);
		}
	}
}
