// Stand-in for Minecraft's GUI draw context (class_332): every fill, text, item and scissor call is written as a
// short line to the draw log; no pixels are painted. It carries the GUI pose stack.
package net.minecraft;

import net.minecraft.standin.DrawLog;

public class class_332 {
    private final class_4587 pose = new class_4587();

    public class_4587 method_51448() {
        return pose;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        DrawLog.record("fill " + x1 + "," + y1 + " " + x2 + "," + y2 + " #" + Integer.toHexString(color));
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        DrawLog.record("text '" + text + "' at " + x + "," + y);
        return x + font.method_1727(text);
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        DrawLog.record("text '" + text + "' at " + x + "," + y);
    }

    public void method_25303(class_327 font, String text, int x, int y, int color) {
        method_51433(font, text, x, y, color, true);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        method_51433(font, text.getString(), x, y, color, true);
    }

    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        DrawLog.record("tooltip '" + text.getString() + "' at " + x + "," + y);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        DrawLog.record("item " + stack + " at " + x + "," + y);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        DrawLog.record("scissor " + x1 + "," + y1 + " " + x2 + "," + y2);
    }

    public void method_44380() {
        DrawLog.record("scissor off");
    }
}
