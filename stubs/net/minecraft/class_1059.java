// Stand-in for Minecraft's texture atlas (class_1059): sprites laid out on one sheet, looked up by id. The stand-in
// stitches no textures, so every id gives the missing sprite, which covers the sheet.
package net.minecraft;

public class class_1059 {
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
    public static final class_2960 field_17898 = class_2960.method_60655("minecraft", "textures/atlas/particles.png");

    private final class_1058 missing;

    public class_1059(class_2960 location) {
        this.missing = new class_1058(location, class_1047.method_4539(), 0f, 1f, 0f, 1f);
    }

    public class_1058 method_4608(class_2960 id) {
        return missing;
    }
}
