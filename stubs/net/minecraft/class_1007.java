// SKELETON: stand-in for Minecraft's class_1007; to be filled from the mod's callers.
package net.minecraft;

public class class_1007 {}
