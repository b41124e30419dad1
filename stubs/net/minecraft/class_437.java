// Stand-in for Minecraft's screen (class_437): a titled GUI page that builds its widgets in init (method_25426),
// draws them, routes clicks, drags, scrolling, keys and typed characters to them, and closes on Escape.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.standin.DrawLog;

public class class_437 {
    public final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        drawables.remove(child);
        if (focused == child) {
            method_25395(null);
        }
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        focused = null;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    public void method_25395(class_364 child) {
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = child;
        if (child != null) {
            child.method_25365(true);
        }
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    public void method_25393() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_339 widget : new ArrayList<>(drawables)) {
            widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
    }

    public void method_52752(class_332 context) {
        DrawLog.record("screen backdrop " + field_22789 + "x" + field_22790);
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    // Stand-in only: the host clicks a widget by pressing and releasing the left button at its centre.
    public boolean standinClick(class_339 widget) {
        double x = widget.method_46426() + widget.method_25368() / 2.0;
        double y = widget.method_46427() + widget.method_25364() / 2.0;
        boolean handled = method_25402(x, y, 0);
        method_25406(x, y, 0);
        return handled;
    }

    // Stand-in only: the host presses and releases the left button at a point of the screen.
    public boolean standinClickAt(double x, double y) {
        boolean handled = method_25402(x, y, 0);
        method_25406(x, y, 0);
        return handled;
    }

    // Stand-in only: the host drags a widget: presses the left button at its centre, moves dx to the side, lets go.
    public void standinDrag(class_339 widget, double dx) {
        double x = widget.method_46426() + widget.method_25368() / 2.0;
        double y = widget.method_46427() + widget.method_25364() / 2.0;
        method_25402(x, y, 0);
        method_25403(x + dx, y, 0, dx, 0.0);
        method_25406(x + dx, y, 0);
    }

    // Stand-in only: the host types a string into the focused widget, one character at a time.
    public void standinType(String text) {
        for (char c : text.toCharArray()) {
            method_25400(c, 0);
        }
    }
}
