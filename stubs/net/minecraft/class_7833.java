// SKELETON: stand-in for Minecraft's class_7833; to be filled from the mod's callers.
package net.minecraft;

public class class_7833 {}
