// SKELETON: stand-in for Minecraft's class_3675; to be filled from the mod's callers.
package net.minecraft;

public class class_3675 {
    public static class class_306 {
    }

    public static class class_307 {
    }
}
