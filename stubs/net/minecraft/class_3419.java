// SKELETON: stand-in for Minecraft's class_3419; to be filled from the mod's callers.
package net.minecraft;

public class class_3419 {}
