// Stand-in for Minecraft's fishing rod item (class_1787): casts and reels a bobber.
package net.minecraft;

public class class_1787 extends class_1792 {}
