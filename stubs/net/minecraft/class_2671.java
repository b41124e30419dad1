// Stand-in for Minecraft's piston head block (class_2671): a block whose states hold "facing" and "type" (class_2764).
package net.minecraft;

public class class_2671 extends class_2248 {
    public static final class_2769<class_2350> field_10927 = new class_2769<>("facing");
    public static final class_2769<class_2764> field_12224 = new class_2769<>("type");

    public class_2671() {
        // Lacks the game's "short" property, which defaults to false there.
        defaultState = defaultState.method_11657(field_10927, class_2350.field_11043).method_11657(field_12224, class_2764.field_12637);
    }
}
