// Stand-in for Minecraft's block (class_2248): a block type with its default state and the facts a state asks of it
// (air, solid, light, shape), which the host or a test may set.
package net.minecraft;

import java.util.Map;

public class class_2248 {
    private static final class_238 FULL_CUBE = new class_238(0, 0, 0, 1, 1, 1);
    public boolean air;
    public boolean solid = true;
    public int luminance;
    public class_238 shape = FULL_CUBE;
    protected class_2680 defaultState = new class_2680(this, Map.of());

    public class_2680 method_9564() {
        return defaultState;
    }

    public static boolean method_9614(class_238 shape) {
        return shape != null && shape.field_1323 == 0 && shape.field_1322 == 0 && shape.field_1321 == 0
                && shape.field_1320 == 1 && shape.field_1325 == 1 && shape.field_1324 == 1;
    }
}
