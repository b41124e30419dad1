// Stand-in for Minecraft's trapped chest block entity (class_2646): a chest block entity of the trapped kind.
package net.minecraft;

public class class_2646 extends class_2595 {
    public class_2646(class_2338 pos, class_2680 state) {
        super(pos, state);
    }
}
