// Stand-in for Minecraft's mace item (class_9362): a heavy smashing weapon.
package net.minecraft;

public class class_9362 extends class_1792 {}
