// Stand-in for Minecraft's mutable text (class_5250): a literal or translated part followed by appended texts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Text with a literal or translated head and appended siblings, which getString joins in order;
 * unlike Minecraft's mutable text, it carries no style.
 */
public final class class_5250 implements class_2561 {
    public final String literal;
    public final String key;
    public final Object[] args;
    public final List<class_2561> siblings = new ArrayList<>();

    public class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key != null ? class_1074.method_4662(key, args) : literal);
        for (class_2561 sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    @Override
    public String toString() {
        return getString();
    }
}
