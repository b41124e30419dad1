// Stand-in for Minecraft's ender chest block entity (class_2611): its lid openness (0 closed .. 1 open) renderers ask.
package net.minecraft;

public class class_2611 extends class_2586 {
    public float lidOpenness;

    public class_2611(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    public float method_11274(float tickDelta) {
        return lidOpenness;
    }
}
