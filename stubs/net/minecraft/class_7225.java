// SKELETON: stand-in for Minecraft's class_7225; to be filled from the mod's callers.
package net.minecraft;

public class class_7225 {
    public static class class_7226 {
    }
}
