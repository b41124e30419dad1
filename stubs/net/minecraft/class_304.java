// Stand-in for Minecraft's key binding (class_304): a named action in a category, bound to a key; it counts queued
// presses (method_1436 takes one) and knows whether it is held (method_1434). The host presses and releases it.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    private static final Map<String, class_304> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private class_3675.class_306 key;
    private boolean down;
    private int queuedPresses;

    public class_304(String name, class_3675.class_307 type, int code, String category) {
        this.name = name;
        this.category = category;
        this.key = type.key(code);
        ALL.put(name, this);
    }

    public class_304(String name, int code, String category) {
        this(name, class_3675.class_307.field_1668, code, category);
    }

    public boolean method_1436() {
        if (queuedPresses == 0) {
            return false;
        }
        queuedPresses--;
        return true;
    }

    public boolean method_1434() {
        return down;
    }

    public String method_1431() {
        return name;
    }

    public void method_1422(class_3675.class_306 key) {
        this.key = key;
    }

    /**
     * Gives the key's name as a plain String; the game's method returns a text component instead.
     */
    public String method_1428() {
        return key.name();
    }

    // Rebuilds the game's key-code lookup; the stand-in's host finds bindings by name, so there is none to rebuild.
    public static void method_1426() {
    }

    // Stand-in only: the host presses (queues one press and holds) and releases a binding.
    public void standinPress() {
        down = true;
        queuedPresses++;
        class_3675.standinSetDown(key.method_1444(), true);
    }

    public void standinRelease() {
        down = false;
        class_3675.standinSetDown(key.method_1444(), false);
    }

    // Stand-in only: the host finds a binding by its name ("key.punchy.inspect", "key.use").
    public static class_304 standinByName(String name) {
        return ALL.get(name);
    }
}
