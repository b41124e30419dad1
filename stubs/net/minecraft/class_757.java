// Stand-in for Minecraft's game renderer (class_757): renders one frame: sets up the camera, has the level renderer
// draw the world's entities, then (in first person) draws the hands with view bobbing through the hand renderer and the screen effects.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_757 {
    private static final int FULL_BRIGHT = 0xF000F0;
    private final class_310 client;
    private final class_759 field_4012;
    private final class_761 levelRenderer;
    private final class_765 lightTexture = new class_765();
    private final class_4184 field_18765 = new class_4184();

    public class_757(class_310 client, class_759 handRenderer, class_761 levelRenderer) {
        this.client = client;
        this.field_4012 = handRenderer;
        this.levelRenderer = levelRenderer;
    }

    public class_4184 method_19418() {
        return field_18765;
    }

    public void method_3188(class_9779 deltaTracker) {
        float partialTicks = deltaTracker.method_60637(true);
        class_5498 perspective = client.field_1690.method_31044();
        field_18765.method_19321(client.field_1687, client.method_1560(), !perspective.method_31034(),
                perspective == class_5498.THIRD_PERSON_FRONT, partialTicks);
        levelRenderer.method_22710(deltaTracker, false, field_18765, this, lightTexture, new Matrix4f(), new Matrix4f());
        if (perspective.method_31034()) {
            method_3172(field_18765, partialTicks, new Matrix4f());
        }
    }

    private void method_3172(class_4184 camera, float partialTicks, Matrix4f projection) {
        class_4587 poseStack = new class_4587();
        method_3186(poseStack, partialTicks);
        field_4012.method_22976(partialTicks, poseStack, client.method_22940().method_23000(), client.field_1724, FULL_BRIGHT);
        class_4603.method_23067(client, new class_4587());
    }

    // View bobbing: sways the view with the walked distance and the player's bob amount.
    private void method_3186(class_4587 poseStack, float partialTicks) {
        if (!(client.method_1560() instanceof class_1657 player)) {
            return;
        }
        float walk = player.field_6039 + (player.field_5973 - player.field_6039) * partialTicks;
        float bob = player.field_7505 + (player.field_7483 - player.field_7505) * partialTicks;
        float phase = walk * (float) Math.PI;
        poseStack.method_46416((float) Math.sin(phase) * bob * 0.5f, -Math.abs((float) Math.cos(phase) * bob), 0.0f);
        poseStack.method_22907(new Quaternionf().rotationZ((float) Math.toRadians(Math.sin(phase) * bob * 3.0f)));
        poseStack.method_22907(new Quaternionf().rotationX((float) Math.toRadians(Math.abs(Math.cos(phase - 0.2f) * bob) * 5.0f)));
    }
}
