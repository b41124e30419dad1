// Stand-in for Minecraft's trapdoor block (class_2533); the mod only tells trapdoors apart by type.
package net.minecraft;

public class class_2533 extends class_2248 {
}
