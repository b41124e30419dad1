// Stand-in for Minecraft's shield item (class_1819): raised to block while used.
package net.minecraft;

public class class_1819 extends class_1792 {
    public class_1819() {
        super(class_1839.field_8949, 72000);
    }
}
