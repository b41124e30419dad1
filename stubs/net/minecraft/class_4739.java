// SKELETON: stand-in for Minecraft's class_4739; to be filled from the mod's callers.
package net.minecraft;

public class class_4739 {}
