// SKELETON: stand-in for Minecraft's class_3959; to be filled from the mod's callers.
package net.minecraft;

public class class_3959 {
    public static class class_242 {
    }

    public static class class_3960 {
    }
}
