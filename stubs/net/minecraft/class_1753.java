// Stand-in for Minecraft's bow item (class_1753): drawn while used; pull progress from the ticks drawn.
package net.minecraft;

public class class_1753 extends class_1792 {
    public class_1753() {
        super(class_1839.field_8953, 72000);
    }

    public static float method_7722(int useTicks) {
        float t = useTicks / 20.0F;
        return Math.min(1.0F, (t * t + t * 2.0F) / 3.0F);
    }
}
