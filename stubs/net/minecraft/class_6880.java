// SKELETON: stand-in for Minecraft's class_6880; to be filled from the mod's callers.
package net.minecraft;

public class class_6880 {
    public static class class_6883 {
    }
}
