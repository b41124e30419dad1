// Stand-in for Minecraft's key binding (class_304): a named action in a category, bound to a key; it counts queued
// presses (method_1436 takes one) and knows whether it is held (method_1434). The host presses and releases it.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final Map<String, class_304> ALL = new LinkedHashMap<>();
    private static final Map<Integer, List<class_304>> BY_CODE = new HashMap<>();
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
        method_1426();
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

    public String method_1428() {
        return key.name();
    }

    public static void method_1426() {
        BY_CODE.clear();
        for (class_304 binding : ALL.values()) {
            BY_CODE.computeIfAbsent(binding.key.method_1444(), c -> new ArrayList<>()).add(binding);
        }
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

    // Stand-in only: the host finds a binding by its name ("key.punchy.inspect", "key.use") ...
    public static class_304 standinByName(String name) {
        return ALL.get(name);
    }

    // ... or presses/releases every binding on a key code, as the game does for a key event.
    public static void standinKey(int code, boolean pressed) {
        for (class_304 binding : BY_CODE.getOrDefault(code, List.of())) {
            if (pressed) {
                binding.standinPress();
            } else {
                binding.standinRelease();
            }
        }
        class_3675.standinSetDown(code, pressed);
    }
}
