/*
 * Runs after method_22710 of class_761 finishes and draws the particles held by
 * ModelPartsParticleSystem into the world. It does so only while the mod is enabled and the client
 * has a field_1687 value. It builds a fresh pose from the frame's model-view matrix and calls
 * method_22993 on the shared buffer right after the particle pass.
 */
package punchy.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.config.PunchyConfig;

@Mixin(class_761.class)
public class LevelRendererMixin {

    @Inject(
        method = "method_22710(Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lnet/minecraft/class_765;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
        at = @At("TAIL")
    )
    private void punchy$renderReleasedItemParticles(
            class_9779 deltaTracker,
            boolean renderBlockOutline,
            class_4184 camera,
            class_757 gameRenderer,
            class_765 lightTexture,
            Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix,
            CallbackInfo ci) {
        if (!PunchyConfig.isModEnabled()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return;
        }

        // A copy with its translation zeroed keeps only the 3x3 rotation and scale part and leaves
        // the passed matrix unchanged.
        Matrix4f particleModelView = new Matrix4f(modelViewMatrix);
        particleModelView.setTranslation(0.0f, 0.0f, 0.0f);

        class_4587 worldBasePose = new class_4587();
        worldBasePose.method_23760().method_23761().set(particleModelView);
        // The normal matrix is taken from the upper-left 3x3 of the same matrix, so normals get
        // the same rotation as positions.
        worldBasePose.method_23760().method_23762().set(new Matrix3f(particleModelView));

        class_4597.class_4598 buffer = client.method_22940().method_23000();
        ModelPartsParticleSystem.renderReleasedParticlesInWorld(client, buffer, worldBasePose);
        buffer.method_22993();
    }
}
