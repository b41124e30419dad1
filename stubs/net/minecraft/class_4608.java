// Stand-in for Minecraft's overlay texture (class_4608): packed overlay coordinates; field_21444 means "no overlay".
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 10 << 16;
}
