// Stand-in for Minecraft's resource (class_3298): one file found in a pack, with the id of the pack it came from.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_3298 {
    private final String packId;
    private final Path file;

    public class_3298(String packId, Path file) {
        this.packId = packId;
        this.file = file;
    }

    public InputStream method_14482() throws IOException {
        return Files.newInputStream(file);
    }

    public String method_14480() {
        return packId;
    }

    @Override
    public String toString() {
        return packId + ":" + file;
    }
}
