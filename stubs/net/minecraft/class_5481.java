// Stand-in for Minecraft's ordered text (class_5481): a styled run of characters ready to draw; toString gives the text.
package net.minecraft;

public interface class_5481 {
    static class_5481 method_30747(String text, class_2583 style) {
        return new Plain(text, style);
    }

    record Plain(String text, class_2583 style) implements class_5481 {
        @Override
        public String toString() {
            return text;
        }
    }
}
