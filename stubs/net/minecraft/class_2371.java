// SKELETON: stand-in for Minecraft's class_2371; to be filled from the mod's callers.
package net.minecraft;

public class class_2371 {}
