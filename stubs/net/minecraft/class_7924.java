// Stand-in for Minecraft's registry keys (class_7924): the keys of the registries the mod names.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_7923.Registry<class_1792>> field_41197 = key("item");
    public static final class_5321<class_7923.Registry<class_2248>> field_41254 = key("block");
    public static final class_5321<class_7923.Registry<class_1959>> field_41236 = key("worldgen/biome");
    public static final class_5321<class_7923.Registry<class_1887>> field_41265 = key("enchantment");

    static <T> class_5321<T> key(String path) {
        return new class_5321<>(class_2960.method_60655("minecraft", "root"), class_2960.method_60655("minecraft", path));
    }
}
