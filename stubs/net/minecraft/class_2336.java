// Stand-in for Minecraft's ender chest block (class_2336): a chest block whose block entity is an ender chest.
package net.minecraft;

public class class_2336 extends class_4739 {
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new class_2611(pos, state);
    }
}
