// Stand-in for Minecraft's spyglass item (class_5538): looked through while used.
package net.minecraft;

public class class_5538 extends class_1792 {
    public class_5538() {
        super(class_1839.field_27079, 1200);
    }
}
