// SKELETON: stand-in for Minecraft's class_2343; to be filled from the mod's callers.
package net.minecraft;

public class class_2343 {}
