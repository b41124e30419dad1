// Stand-in for Minecraft's player inventory (class_1661): the main slots (0-8 the hotbar), the off-hand slot and the selected hotbar slot.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    public final class_1799[] main = new class_1799[36];
    public class_1799 offHand = class_1799.field_8037;
    public int field_7545;

    public class_1661() {
        Arrays.fill(main, class_1799.field_8037);
    }

    public class_1799 selectedStack() {
        return main[field_7545];
    }
}
