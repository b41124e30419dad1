// Stand-in for Minecraft's chest-like block (class_4739): a block whose block entity is a chest.
package net.minecraft;

public class class_4739 extends class_2248 implements class_2343 {
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Always a chest block entity in this stub; the game's class is abstract and leaves this
        // to its subclasses.
        return new class_2595(pos, state);
    }
}
