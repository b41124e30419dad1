// Stand-in for Minecraft's util class (class_156): the operating system helper that opens folders (only recorded here).
package net.minecraft;

import java.nio.file.Path;
import net.minecraft.standin.DrawLog;

public final class class_156 {
    private static final OperatingSystem OS = new OperatingSystem();

    public static OperatingSystem method_668() {
        return OS;
    }

    public static final class OperatingSystem {
        public void method_60932(Path path) {
            DrawLog.record("open folder " + path);
        }
    }
}
