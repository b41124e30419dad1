// SKELETON: stand-in for Minecraft's class_1690; to be filled from the mod's callers.
package net.minecraft;

public class class_1690 {
    public static class class_1692 {
    }
}
