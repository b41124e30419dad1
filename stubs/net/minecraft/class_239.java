// SKELETON: stand-in for Minecraft's class_239; to be filled from the mod's callers.
package net.minecraft;

public class class_239 {
    public static class class_240 {
    }
}
