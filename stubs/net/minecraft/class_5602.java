// SKELETON: stand-in for Minecraft's class_5602; to be filled from the mod's callers.
package net.minecraft;

public class class_5602 {}
