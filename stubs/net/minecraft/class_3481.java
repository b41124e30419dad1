// Stand-in for Minecraft's block tags (class_3481): the block tags the mod names (its redstone-component check).
package net.minecraft;

public class class_3481 {
    public static final class_6862<class_2248> field_15493 = tag("buttons");
    public static final class_6862<class_2248> field_24076 = tag("pressure_plates");

    private static class_6862<class_2248> tag(String path) {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", path));
    }
}
