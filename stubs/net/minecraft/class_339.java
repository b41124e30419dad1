// Stand-in for Minecraft's base GUI widget (class_339): a labelled box with position, size, active/visible flags,
// focus and a tooltip; a left click inside an active, visible widget runs its click action.
package net.minecraft;

import net.minecraft.standin.DrawLog;

/**
 * A box widget that runs onClick on a left press inside it while it is active and visible.
 */
public abstract class class_339 implements class_364 {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public void method_53533(int height) {
        this.height = height;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) {
            return false;
        }
        // No click sound plays here, unlike Minecraft, which plays the button press sound before
        // onClick.
        onClick(mouseX, mouseY);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    /**
     * This only logs a line, while Minecraft draws the widget and shows its tooltip on hover; the
     * stored tooltip is never shown here.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            DrawLog.record(describe());
        }
    }

    // One readable line for the draw log and the host's widget listing.
    public String describe() {
        String label = message == null ? "" : message.getString();
        return getClass().getSimpleName() + " '" + label + "' at " + x + "," + y + " " + width + "x" + height
                + (field_22763 ? "" : " inactive");
    }
}
