// Stand-in for Minecraft's game window (class_1041): its native handle (0 here: no real window) and its GUI-scaled size.
package net.minecraft;

public class class_1041 {
    public long handle;
    public int scaledWidth = 427;
    public int scaledHeight = 240;

    public long method_4490() {
        return handle;
    }
}
