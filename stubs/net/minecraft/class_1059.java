// Stand-in for Minecraft's texture atlas (class_1059): sprites laid out on one sheet, looked up by id;
// an id that was never stitched gives the missing sprite.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1059 {
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
    public static final class_2960 field_17898 = class_2960.method_60655("minecraft", "textures/atlas/particles.png");
    private static final int COLUMNS = 32;

    private final class_2960 location;
    private final Map<class_2960, class_1058> sprites = new LinkedHashMap<>();
    private final class_1058 missing;

    public class_1059(class_2960 location) {
        this.location = location;
        this.missing = slot(class_1047.method_4539());
    }

    // Stitches a sprite into the next free slot of the sheet (done by whoever loads the textures).
    public class_1058 stitch(class_2960 id) {
        return sprites.computeIfAbsent(id, this::slot);
    }

    private class_1058 slot(class_2960 id) {
        int index = sprites.size();
        float size = 1.0f / COLUMNS;
        float u = (index % COLUMNS) * size, v = (index / COLUMNS) * size;
        return new class_1058(location, id, u, u + size, v, v + size);
    }

    public class_1058 method_4608(class_2960 id) {
        return sprites.getOrDefault(id, missing);
    }
}
