// Stand-in for Minecraft's screen effect renderer (class_4603): overlays drawn over the first-person view after the
// hands; here the fire overlay while the player burns, recorded as `fire overlay at (x,y,z)`.
package net.minecraft;

import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;

public class class_4603 {
    /**
     * Fire only; the game also draws in-wall and underwater overlays here.
     */
    public static void method_23067(class_310 client, class_4587 poseStack) {
        if (client.field_1724 != null && client.field_1724.method_5809()) {
            method_23070(client, poseStack);
        }
    }

    private static void method_23070(class_310 client, class_4587 poseStack) {
        client.method_22940().method_23000().getBuffer(class_1921.method_23580(class_1059.field_5275));
        DrawLog.record("fire overlay " + RenderPoseText.at(poseStack.method_23760().method_23761()));
    }
}
