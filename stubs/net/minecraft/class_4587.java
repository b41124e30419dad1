// SKELETON: stand-in for Minecraft's class_4587; to be filled from the mod's callers.
package net.minecraft;

public class class_4587 {
    public static class class_4665 {
    }
}
