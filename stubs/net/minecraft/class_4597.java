// SKELETON: stand-in for Minecraft's class_4597; to be filled from the mod's callers.
package net.minecraft;

public class class_4597 {
    public static class class_4598 {
    }
}
