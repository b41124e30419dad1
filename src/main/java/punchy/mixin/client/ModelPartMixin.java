/*
 * Gives each class_630 model part a settable explicit transform matrix and a stored direct pose
 * base, both exposed through TransformablePart. When the explicit matrix is non-null, the hook at
 * the end of method_22703 rebuilds the part's own pose transform in a scratch matrix and
 * multiplies the pose stack by its inverse times the explicit matrix, so that the net effect is
 * the explicit transform. The direct pose base values are only stored and returned here, and
 * hasDirectPoseBase reports whether a set has happened since the last clear.
 */
package punchy.mixin.client;

import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.access.TransformablePart;

/**
 * Applies explicit transforms after the part's vanilla pose transform by
 * appending a corrective matrix T where: explicit = vanilla * T
 */
@Mixin(class_630.class)
public class ModelPartMixin implements TransformablePart {

    /**
     * Kept by reference, so later changes to the caller's matrix show up in later renders; null
     * turns the correction off.
     */
    @Unique private Matrix4f punchy$explicitMatrix;
    @Unique private boolean punchy$hasDirectPoseBase;
    @Unique private float punchy$directPoseBaseX;
    @Unique private float punchy$directPoseBaseY;
    @Unique private float punchy$directPoseBaseZ;
    @Unique private float punchy$directPoseBaseXRot;
    @Unique private float punchy$directPoseBaseYRot;
    @Unique private float punchy$directPoseBaseZRot;
    /**
     * Scales start at 1 so an unset base means unit scale, the same values clear restores.
     */
    @Unique private float punchy$directPoseBaseXScale = 1.0f;
    @Unique private float punchy$directPoseBaseYScale = 1.0f;
    @Unique private float punchy$directPoseBaseZScale = 1.0f;
    /**
     * Scratch matrices reused on every render call of this part, so the hook allocates nothing.
     */
    @Unique private final Matrix4f punchy$tempExplicitMatrix = new Matrix4f();
    @Unique private final Matrix4f punchy$tempVanillaMatrix = new Matrix4f();
    @Unique private final Matrix4f punchy$tempCorrectionMatrix = new Matrix4f();

    @Override
    public void punchy$setExplicitTransform(Matrix4f matrix) {
        this.punchy$explicitMatrix = matrix;
    }

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        return this.punchy$explicitMatrix;
    }

    @Override
    public void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot,
                                         float xScale, float yScale, float zScale) {
        this.punchy$hasDirectPoseBase = true;
        this.punchy$directPoseBaseX = x;
        this.punchy$directPoseBaseY = y;
        this.punchy$directPoseBaseZ = z;
        this.punchy$directPoseBaseXRot = xRot;
        this.punchy$directPoseBaseYRot = yRot;
        this.punchy$directPoseBaseZRot = zRot;
        this.punchy$directPoseBaseXScale = xScale;
        this.punchy$directPoseBaseYScale = yScale;
        this.punchy$directPoseBaseZScale = zScale;
    }

    @Override
    public boolean punchy$hasDirectPoseBase() {
        return this.punchy$hasDirectPoseBase;
    }

    @Override
    public float punchy$getDirectPoseBaseX() {
        return this.punchy$directPoseBaseX;
    }

    @Override
    public float punchy$getDirectPoseBaseY() {
        return this.punchy$directPoseBaseY;
    }

    @Override
    public float punchy$getDirectPoseBaseZ() {
        return this.punchy$directPoseBaseZ;
    }

    @Override
    public float punchy$getDirectPoseBaseXRot() {
        return this.punchy$directPoseBaseXRot;
    }

    @Override
    public float punchy$getDirectPoseBaseYRot() {
        return this.punchy$directPoseBaseYRot;
    }

    @Override
    public float punchy$getDirectPoseBaseZRot() {
        return this.punchy$directPoseBaseZRot;
    }

    @Override
    public float punchy$getDirectPoseBaseXScale() {
        return this.punchy$directPoseBaseXScale;
    }

    @Override
    public float punchy$getDirectPoseBaseYScale() {
        return this.punchy$directPoseBaseYScale;
    }

    @Override
    public float punchy$getDirectPoseBaseZScale() {
        return this.punchy$directPoseBaseZScale;
    }

    @Override
    public void punchy$clearDirectPoseBase() {
        this.punchy$hasDirectPoseBase = false;
        this.punchy$directPoseBaseX = 0.0f;
        this.punchy$directPoseBaseY = 0.0f;
        this.punchy$directPoseBaseZ = 0.0f;
        this.punchy$directPoseBaseXRot = 0.0f;
        this.punchy$directPoseBaseYRot = 0.0f;
        this.punchy$directPoseBaseZRot = 0.0f;
        this.punchy$directPoseBaseXScale = 1.0f;
        this.punchy$directPoseBaseYScale = 1.0f;
        this.punchy$directPoseBaseZScale = 1.0f;
    }

    @Inject(method = "method_22703(Lnet/minecraft/class_4587;)V",
            at = @At("TAIL"))
    private void punchy$applyExplicitTransformAtTail(class_4587 poseStack, CallbackInfo ci) {
        // Without an explicit matrix the pose stack keeps only the vanilla transform.
        if (this.punchy$explicitMatrix == null) return;

        class_630 self = (class_630) (Object) this;

        // Works on a copy so that dividing the translation column does not alter the caller's
        // matrix. The division by 16 matches the scaling applied to the pivot fields below, so
        // both matrices share units.
        Matrix4f explicit = this.punchy$tempExplicitMatrix.set(this.punchy$explicitMatrix);
        explicit.m30(explicit.m30() / 16.0f);
        explicit.m31(explicit.m31() / 16.0f);
        explicit.m32(explicit.m32() / 16.0f);

        // Translate, then rotate Z, Y, X, then scale must mirror what method_22703 pushes;
        // otherwise vanilla times correction would not come out equal to explicit.
        Matrix4f vanilla = this.punchy$tempVanillaMatrix.identity()
                .translate(self.field_3657 / 16.0f, self.field_3656 / 16.0f, self.field_3655 / 16.0f)
                .rotateZ(self.field_3674)
                .rotateY(self.field_3675)
                .rotateX(self.field_3654)
                .scale(self.field_37938, self.field_37939, self.field_37940);

        // correction is vanilla inverse times explicit, so vanilla times correction gives
        // explicit.
        Matrix4f correction = this.punchy$tempCorrectionMatrix.set(vanilla).invert().mul(explicit);
        // Runs at TAIL, after the vanilla transform is already on the stack, so the top pose
        // becomes the prior pose times explicit.
        poseStack.method_34425(correction);
    }
}
