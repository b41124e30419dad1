// SKELETON: stand-in for Minecraft's class_2248; to be filled from the mod's callers.
package net.minecraft;

public class class_2248 {}
