// Stand-in for Minecraft's fluid state (class_3610): the fluid at a position, known by its fluid id; it is in a
// fluid tag when the tag's members hold that id.
package net.minecraft;

public class class_3610 {
    public static final class_3610 EMPTY = new class_3610(class_2960.method_60655("minecraft", "empty"));
    public final class_2960 fluid;

    public class_3610(class_2960 fluid) {
        this.fluid = fluid;
    }

    public boolean method_15767(class_6862<?> tag) {
        return tag.standInContains(fluid);
    }
}
