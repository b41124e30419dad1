// Stand-in for Minecraft's hit result (class_239): where the crosshair/ray landed and what kind of thing it hit (class_240).
package net.minecraft;

public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public class_243 method_17784() {
        return pos;
    }

    public abstract class_240 method_17783();

    public enum class_240 {
        field_1333,
        field_1332,
        field_1331
    }
}
