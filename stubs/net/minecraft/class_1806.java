// Stand-in for Minecraft's filled map item (class_1806): a map whose state is found through the stack's map id.
package net.minecraft;

public class class_1806 extends class_1792 {
    // The map's state stands as its id: null when the stack has none.
    public static Integer method_8001(class_1799 stack, class_1937 world) {
        return stack.method_57824(class_9334.MAP_ID);
    }
}
