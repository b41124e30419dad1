// SKELETON: stand-in for Minecraft's class_9282; to be filled from the mod's callers.
package net.minecraft;

public class class_9282 {}
