// Stand-in for Minecraft's enchanting table block entity (class_2605): the floating book's animation state
// (tick count, page flip, open amount and rotation, each with its previous-tick value).
package net.minecraft;

public class class_2605 extends class_2586 {
    public int field_11961;
    public float field_11958;
    public float field_11960;
    public float field_11969;
    public float field_11967;
    public float field_11966;
    public float field_11965;
    public float field_11964;
    public float field_11963;
    public float field_11962;

    public class_2605(class_2338 pos, class_2680 state) {
        super(pos, state);
    }
}
