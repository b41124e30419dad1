// Stand-in for Minecraft's minecart (class_1688): a minecart entity; its kind (class_1689) is what minecart items hold.
package net.minecraft;

public class class_1688 extends class_1297 {
    public enum class_1689 {
        field_7674,
        field_7675,
        field_7677,
        field_7678,
        field_7679,
        field_7680,
        field_7681
    }

    public class_1688(class_1299<?> type, class_1937 level) {
        super(type, level);
    }
}
