// Stand-in for Minecraft's block entity renderer (class_827): draws one block entity (chest, enchanting table, ...)
// into a pose stack.
package net.minecraft;

public interface class_827<T extends class_2586> {
    void method_3569(T blockEntity, float partialTicks, class_4587 poseStack, class_4597 buffer, int light, int overlay);
}
