// SKELETON: stand-in for Minecraft's class_8685; to be filled from the mod's callers.
package net.minecraft;

public class class_8685 {}
