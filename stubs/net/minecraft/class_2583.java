// Stand-in for Minecraft's text style (class_2583); the mod only uses the empty style.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583();
}
