// Stand-in for Minecraft's carpet block (class_2577); the mod only tells carpets apart by type.
package net.minecraft;

public class class_2577 extends class_2248 {
}
