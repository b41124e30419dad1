// Stand-in for Minecraft's pressure plate block (class_2440); the mod only tells pressure plates apart by type.
package net.minecraft;

public class class_2440 extends class_2248 {
}
