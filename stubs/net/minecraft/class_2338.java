// SKELETON: stand-in for Minecraft's class_2338; to be filled from the mod's callers.
package net.minecraft;

public class class_2338 {
    public static class class_2339 {
    }
}
