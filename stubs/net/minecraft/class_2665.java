// Stand-in for Minecraft's piston block (class_2665): a block whose states hold "extended" and "facing".
package net.minecraft;

public class class_2665 extends class_2248 {
    public static final class_2769<Boolean> field_12191 = new class_2769<>("extended");
    public static final class_2769<class_2350> field_10927 = new class_2769<>("facing");

    public class_2665() {
        defaultState = defaultState.method_11657(field_12191, false).method_11657(field_10927, class_2350.field_11043);
    }
}
