// Stand-in for Minecraft's sound event constants (class_3417): the game's sounds the mod plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_15134 = class_3414.method_47908(class_2960.method_60655("minecraft", "block.piston.extend"));
    public static final class_3414 field_15228 = class_3414.method_47908(class_2960.method_60655("minecraft", "block.piston.contract"));

    private class_3417() {
    }
}
