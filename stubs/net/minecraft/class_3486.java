// Stand-in for Minecraft's fluid tags (class_3486): the water tag, holding the water fluids.
package net.minecraft;

import java.util.Set;

public class class_3486 {
    public static final class_6862<class_3610> field_15517 =
            new class_6862<>(class_2960.method_60655("minecraft", "fluid"), class_2960.method_60655("minecraft", "water"));

    static {
        class_6862.MEMBERS.put(field_15517, Set.of(class_2960.method_60655("minecraft", "water"),
                class_2960.method_60655("minecraft", "flowing_water")));
    }
}
