/*
 * Mixin invoker interface for the private method_23182 of class_918. Calling
 * punchy$renderModelLists on a cast instance runs that method with the given arguments.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_918.class)
public interface ItemRendererInvoker {
    @Invoker("method_23182")
    void punchy$renderModelLists(class_1087 model, class_1799 stack, int light, int overlay, class_4587 poseStack, class_4588 vertexConsumer);
}
