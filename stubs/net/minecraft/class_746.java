// Stand-in for Minecraft's local player (class_746): the player this client controls; it can drop the selected stack.
package net.minecraft;

public class class_746 extends class_742 {
    public class_746(class_1937 level) {
        super(level);
    }

    public boolean method_7290(boolean entireStack) {
        class_1661 inventory = method_31548();
        class_1799 stack = inventory.selectedStack();
        if (stack.method_7960()) {
            return false;
        }
        if (entireStack || stack.method_7947() <= 1) {
            inventory.main[inventory.field_7545] = class_1799.field_8037;
        } else {
            stack.method_7934(1);
        }
        return true;
    }
}
