// Stand-in for Minecraft's entity renderer (class_897): draws one entity into a pose stack; the base version records
// `entity <type> at (x,y,z)`.
package net.minecraft;

import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;

public class class_897<T extends class_1297> {
    protected final class_898 dispatcher;

    public class_897(class_898 dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void method_3936(T entity, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
        DrawLog.record("entity " + entity.method_5864() + " " + RenderPoseText.at(poseStack.method_23760().method_23761()));
    }
}
