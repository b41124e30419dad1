// SKELETON: stand-in for Minecraft's class_1688; to be filled from the mod's callers.
package net.minecraft;

public class class_1688 {
    public static class class_1689 {
    }
}
