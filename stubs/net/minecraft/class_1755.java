// Stand-in for Minecraft's bucket item (class_1755): holds a fluid (or nothing).
package net.minecraft;

public class class_1755 extends class_1792 {}
