// Stand-in for Minecraft's dyed colour component (class_9282): an RGB colour on a dyeable stack.
package net.minecraft;

public record class_9282(int rgb) {
    public static int method_57470(class_1799 stack, int fallback) {
        class_9282 dyed = stack.method_57824(class_9334.DYED_COLOR);
        return dyed == null ? fallback : 0xFF000000 | dyed.rgb;
    }
}
