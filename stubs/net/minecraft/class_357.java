// Stand-in for Minecraft's slider widget (class_357): a value from 0 to 1 set by clicking or dragging along it;
// subclasses refresh the label (method_25346) and apply the value (method_25344).
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !field_22763 || !field_22764) {
            return false;
        }
        setFromMouse(mouseX);
        return true;
    }

    private void setFromMouse(double mouseX) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - (method_46426() + 4)) / (width - 8)));
        if (field_22753 != old) {
            method_25344();
        }
        method_25346();
    }

    @Override
    public String describe() {
        return super.describe() + " value " + String.format(java.util.Locale.ROOT, "%.3f", field_22753);
    }
}
