// Stand-in for Minecraft's trapped chest block (class_2531): a chest block whose block entity is a trapped chest.
package net.minecraft;

public class class_2531 extends class_4739 {
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new class_2646(pos, state);
    }
}
