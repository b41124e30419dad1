// Stand-in for Minecraft's cube list builder (class_5606): collects the boxes of one model part, each with the
// texture offset set before it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    private final List<class_630.class_628> cubes = new ArrayList<>();
    private int u;
    private int v;

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public class_5606 method_32097(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new class_630.class_628(u, v, x, y, z, width, height, depth));
        return this;
    }

    List<class_630.class_628> build() {
        return new ArrayList<>(cubes);
    }
}
