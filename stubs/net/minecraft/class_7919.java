// SKELETON: stand-in for Minecraft's class_7919; to be filled from the mod's callers.
package net.minecraft;

public class class_7919 {}
