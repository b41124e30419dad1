// Stand-in for Minecraft's client world (class_638): the world the client plays in.
package net.minecraft;

public class class_638 extends class_1937 {
}
