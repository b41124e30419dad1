// Stand-in for Minecraft's block render dispatcher (class_776): draws a single block state; records
// `block <state> at (x,y,z)`.
package net.minecraft;

import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;

public class class_776 {
    public void method_3353(class_2680 state, class_4587 poseStack, class_4597 buffer, int light, int overlay) {
        // Only fetches the buffer and logs the draw; no vertices are emitted, unlike the game,
        // which draws the block's model.
        buffer.getBuffer(class_1921.method_23578(class_1059.field_5275));
        DrawLog.record("block " + state + " " + RenderPoseText.at(poseStack.method_23760().method_23761()));
    }
}
