// Stand-in for Minecraft's level renderer (class_761): draws the level's entities for a frame (the camera's entity
// only when the view is third person), each relative to the camera through the entity render dispatcher.
package net.minecraft;

import org.joml.Matrix4f;

public class class_761 {
    private static final int FULL_BRIGHT = 0xF000F0;
    private final class_310 client;

    public class_761(class_310 client) {
        this.client = client;
    }

    public void method_22710(class_9779 deltaTracker, boolean renderBlockOutline, class_4184 camera, class_757 gameRenderer,
                             class_765 lightTexture, Matrix4f modelView, Matrix4f projection) {
        float partialTicks = deltaTracker.method_60637(false);
        class_898 dispatcher = client.method_1561();
        dispatcher.field_4686 = camera;
        class_1297 viewer = client.method_1560();
        if (viewer != null && !client.field_1690.method_31044().method_31034()) {
            class_243 eye = camera.method_19326();
            class_4597.class_4598 buffer = client.method_22940().method_23000();
            // Unlike the game, which lights each entity from the block and sky light at its
            // position, interpolates its yaw and skips entities outside the view, each entity here
            // gets full brightness and its current yaw.
            dispatcher.method_3954(viewer,
                    viewer.prevX + (viewer.x - viewer.prevX) * partialTicks - eye.field_1352,
                    viewer.prevY + (viewer.y - viewer.prevY) * partialTicks - eye.field_1351,
                    viewer.prevZ + (viewer.z - viewer.prevZ) * partialTicks - eye.field_1350,
                    viewer.method_36454(), partialTicks, new class_4587(), buffer, FULL_BRIGHT);
            buffer.method_22993();
        }
        if (client.field_1687 != null) {
            class_243 eye = camera.method_19326();
            class_4597.class_4598 buffer = client.method_22940().method_23000();
            for (class_1297 entity : new java.util.ArrayList<>(client.field_1687.entities)) {
                if (entity == viewer) continue;
                dispatcher.method_3954(entity,
                        entity.prevX + (entity.x - entity.prevX) * partialTicks - eye.field_1352,
                        entity.prevY + (entity.y - entity.prevY) * partialTicks - eye.field_1351,
                        entity.prevZ + (entity.z - entity.prevZ) * partialTicks - eye.field_1350,
                        entity.method_36454(), partialTicks, new class_4587(), buffer, FULL_BRIGHT);
            }
            buffer.method_22993();
        }
    }
}
