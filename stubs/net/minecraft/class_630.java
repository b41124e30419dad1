// SKELETON: stand-in for Minecraft's class_630; to be filled from the mod's callers.
package net.minecraft;

public class class_630 {
    public static class class_628 {
    }
}
