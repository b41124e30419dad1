// Stand-in for Minecraft's torch block (class_2527); the mod only tells torches apart by type.
package net.minecraft;

public class class_2527 extends class_2248 {
}
