// Stand-in for Minecraft's missing texture sprite (class_1047): the id that atlases use for "no such sprite".
package net.minecraft;

public class class_1047 {
    private static final class_2960 ID = class_2960.method_60655("minecraft", "missingno");

    public static class_2960 method_4539() {
        return ID;
    }
}
