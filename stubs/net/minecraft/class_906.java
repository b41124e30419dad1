// Stand-in for Minecraft's fishing hook renderer (class_906): draws the bobber and the line from it to the hand of
// the player holding the rod; records both.
package net.minecraft;

import java.util.Locale;
import net.minecraft.standin.DrawLog;

public class class_906 extends class_897<class_1536> {
    public class_906(class_898 dispatcher) {
        super(dispatcher);
    }

    @Override
    public void method_3936(class_1536 hook, float yaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int light) {
        super.method_3936(hook, yaw, partialTicks, poseStack, buffer, light);
        if (hook.method_24921() instanceof class_1657 player) {
            class_243 hand = method_59755(player, 0.0f, partialTicks);
            DrawLog.record(String.format(Locale.ROOT, "fishing line to (%.3f, %.3f, %.3f)", hand.field_1352, hand.field_1351, hand.field_1350));
        }
    }

    // Where the line leaves the rod: beside the player's eyes, on the side of the arm holding the rod.
    private class_243 method_59755(class_1657 player, float handAngle, float partialTicks) {
        float side = player.method_6068() == class_1306.field_6183 ? 1.0f : -1.0f;
        double yaw = Math.toRadians(player.method_36454());
        double x = player.prevX + (player.x - player.prevX) * partialTicks - Math.cos(yaw) * 0.35 * side;
        double y = player.prevY + (player.y - player.prevY) * partialTicks + player.eyeHeight - 0.45;
        double z = player.prevZ + (player.z - player.prevZ) * partialTicks - Math.sin(yaw) * 0.35 * side;
        return new class_243(x, y, z);
    }
}
