// Stand-in for Minecraft's flint and steel item (class_1786): lights fires.
package net.minecraft;

public class class_1786 extends class_1792 {}
