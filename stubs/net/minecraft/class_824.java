// Stand-in for Minecraft's block entity render dispatcher (class_824): knows the world, camera and hit result of the
// frame and hands out the renderer of a block entity, which records `block entity <type> <pos> at (x,y,z)`; a chest's
// or ender chest's renderer reads its lid openness (method_11274) and adds `lid=<openness>`.
package net.minecraft;

import java.util.Locale;

import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;

public class class_824 {
    private final class_827<class_2586> plainRenderer = (blockEntity, partialTicks, poseStack, buffer, light, overlay) ->
            DrawLog.record("block entity " + blockEntity.getClass().getSimpleName() + " " + blockEntity.method_11016() + " "
                    + RenderPoseText.at(poseStack.method_23760().method_23761()) + lid(blockEntity, partialTicks));
    public class_1937 level;
    public class_4184 camera;
    public class_239 hitResult;

    public void method_3549(class_1937 level, class_4184 camera, class_239 hitResult) {
        this.level = level;
        this.camera = camera;
        this.hitResult = hitResult;
    }

    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E> method_3550(E blockEntity) {
        return (class_827<E>) plainRenderer;
    }

    private static String lid(class_2586 blockEntity, float partialTicks) {
        if (blockEntity instanceof class_2595 chest) return String.format(Locale.ROOT, " lid=%.2f", chest.method_11274(partialTicks));
        if (blockEntity instanceof class_2611 ender) return String.format(Locale.ROOT, " lid=%.2f", ender.method_11274(partialTicks));
        return "";
    }
}
