// Stand-in for Minecraft's bed block (class_2244); the mod only tells beds apart by type.
package net.minecraft;

public class class_2244 extends class_2248 {
}
