// Stand-in for Minecraft's text field widget (class_342): editable text with a maximum length, a placeholder
// and a responder called on every change; typed characters are appended, backspace removes the last one.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Keeps no cursor or selection: typing always appends and backspace drops the last character,
 * whereas Minecraft's text field edits at its cursor.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private class_2561 placeholder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1852(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!next.equals(this.text)) {
            this.text = next;
            if (responder != null) {
                responder.accept(next);
            }
        }
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_1863(Consumer<String> responder) {
        this.responder = responder;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22763 || !field_22764 || Character.isISOControl(chr)) {
            return false;
        }
        method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 259 && field_22763 && !text.isEmpty()) {
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public String describe() {
        String shown = text.isEmpty() && placeholder != null ? "(" + placeholder.getString() + ")" : text;
        return super.describe() + " text '" + shown + "'";
    }
}
