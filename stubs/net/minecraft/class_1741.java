// SKELETON: stand-in for Minecraft's class_1741; to be filled from the mod's callers.
package net.minecraft;

public class class_1741 {
    public static class class_9196 {
    }
}
