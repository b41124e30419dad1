// Stand-in for Minecraft's minecart renderer (class_925): draws the cart and, when it carries one, its block.
package net.minecraft;

/**
 * Only two cart types, picked by entity type, get a block drawn inside; every other cart draws
 * none, whereas the game draws whatever block each cart reports it carries.
 */
public class class_925<T extends class_1688> extends class_897<T> {
    private final class_776 blockRenderer;

    public class_925(class_898 dispatcher, class_776 blockRenderer) {
        super(dispatcher);
        this.blockRenderer = blockRenderer;
    }

    @Override
    public void method_3936(T cart, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
        super.method_3936(cart, yaw, partialTicks, poseStack, buffer, light);
        class_2680 block = cart.method_5864() == class_1299.field_6053 ? class_2246.field_10375.method_9564()
                : cart.method_5864() == class_1299.field_6126 ? class_2246.field_10034.method_9564() : null;
        if (block != null) {
            poseStack.method_22903();
            poseStack.method_22905(0.75f, 0.75f, 0.75f);
            poseStack.method_46416(-0.5f, 0.375f, 0.5f);
            method_4064(cart, partialTicks, block, poseStack, buffer, light);
            poseStack.method_22909();
        }
    }

    protected void method_4064(T cart, float partialTicks, class_2680 block, class_4587 poseStack, class_4597 buffer, int light) {
        blockRenderer.method_3353(block, poseStack, buffer, light, class_4608.field_21444);
    }
}
