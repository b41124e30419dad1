// Stand-in for Minecraft's font renderer (class_327): measures text (every character is 6 pixels wide, a line is
// 9 pixels high) and trims strings to a width; it draws nothing itself.
package net.minecraft;

public class class_327 {
    private static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
