// Stand-in for Minecraft's button block (class_2269); the mod only tells buttons apart by type.
package net.minecraft;

public class class_2269 extends class_2248 {
}
