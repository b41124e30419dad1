// Stand-in for Minecraft's camera (class_4184): follows an entity's eyes, holds the view position, rotation and its
// forward/up/left vectors; third person moves it back along the view.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sets the view from the focused entity's interpolated position and rotation.
 */
public class class_4184 {
    private static final Vector3f field_52123 = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3f field_52124 = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f field_52125 = new Vector3f(-1.0F, 0.0F, 0.0F);
    private static final float THIRD_PERSON_DISTANCE = 4.0F;

    private class_243 field_18712 = new class_243(0.0, 0.0, 0.0);
    private final Quaternionf field_21518 = new Quaternionf();
    private final Vector3f field_18714 = new Vector3f(field_52123);
    private final Vector3f field_18715 = new Vector3f(field_52124);
    private final Vector3f field_18716 = new Vector3f(field_52125);
    private class_1297 field_18711;

    public void method_19321(class_1922 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        field_18711 = focused;
        // The flip applies in first person too, while Minecraft flips the view only in third
        // person.
        setRotation(focused.method_5705(tickDelta) + (inverseView ? 180.0F : 0.0F),
                inverseView ? -focused.method_5695(tickDelta) : focused.method_5695(tickDelta));
        method_19322(new class_243(
                focused.prevX + (focused.x - focused.prevX) * tickDelta,
                focused.prevY + (focused.y - focused.prevY) * tickDelta + focused.eyeHeight,
                focused.prevZ + (focused.z - focused.prevZ) * tickDelta));
        // Always backs off the full 4 blocks, unlike Minecraft, which raycasts to stop short of
        // blocks.
        if (thirdPerson) {
            method_19322(field_18712.method_1031(-field_18714.x * THIRD_PERSON_DISTANCE,
                    -field_18714.y * THIRD_PERSON_DISTANCE, -field_18714.z * THIRD_PERSON_DISTANCE));
        }
    }

    protected void setRotation(float yaw, float pitch) {
        field_21518.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180F), -pitch * ((float) Math.PI / 180F), 0.0F);
        field_18714.set(field_52123).rotate(field_21518);
        field_18715.set(field_52124).rotate(field_21518);
        field_18716.set(field_52125).rotate(field_21518);
    }

    protected void method_19322(class_243 pos) {
        field_18712 = pos;
    }

    public class_243 method_19326() {
        return field_18712;
    }

    public Quaternionf method_23767() {
        return field_21518;
    }
}
