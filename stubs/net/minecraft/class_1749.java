// Stand-in for Minecraft's boat item (class_1749): places a boat of one wood type, with or without a chest.
package net.minecraft;

public class class_1749 extends class_1792 {
    private final class_1690.class_1692 field_7902;
    private final boolean field_38211;

    public class_1749(boolean chest, class_1690.class_1692 type) {
        this.field_38211 = chest;
        this.field_7902 = type;
    }
}
