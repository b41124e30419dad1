// SKELETON: stand-in for Minecraft's class_6862; to be filled from the mod's callers.
package net.minecraft;

public class class_6862 {}
