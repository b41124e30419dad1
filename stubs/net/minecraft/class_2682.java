// SKELETON: stand-in for Minecraft's class_2682; to be filled from the mod's callers.
package net.minecraft;

public class class_2682 {}
