// Stand-in for Minecraft's block entity (class_2586): extra data of a block at a position, with its state and world.
package net.minecraft;

public class class_2586 {
    protected final class_2338 pos;
    protected final class_2680 state;
    protected class_1937 world;

    public class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos.method_10062();
        this.state = state;
    }

    public class_2338 method_11016() {
        return pos;
    }

    public void method_31662(class_1937 world) {
        this.world = world;
    }
}
