// Stand-in for Minecraft's mob bucket item (class_1785): a bucket of water holding a creature.
package net.minecraft;

public class class_1785 extends class_1755 {
}
