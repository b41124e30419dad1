/*
 * Mixin invoker interface that lets code call two private methods of class_759, method_3219 and
 * method_3223, by casting an instance to this type. Each call passes its arguments straight to the
 * target method.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_759.class)
public interface ItemInHandRendererInvoker {
    @Invoker("method_3219")
    void punchy$renderPlayerArm(class_4587 poseStack, class_4597 buffer, int packedLight, float equippedProgress, float swingProgress, class_1306 side);

    @Invoker("method_3223")
    void punchy$renderMap(class_4587 poseStack, class_4597 buffer, int packedLight, class_1799 item);
}
