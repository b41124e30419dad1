// Stand-in for Minecraft's trident item (class_1835): held up to throw while used.
package net.minecraft;

public class class_1835 extends class_1792 {
    public class_1835() {
        super(class_1839.field_8951, 72000);
    }
}
