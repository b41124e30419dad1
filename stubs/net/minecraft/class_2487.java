// Stand-in for Minecraft's NBT compound (class_2487): a string-keyed map of values (numbers, strings, lists, compounds).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_2487 {
    public final Map<String, Object> map = new LinkedHashMap<>();

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        map.forEach((k, v) -> copy.map.put(k, deepCopy(v)));
        return copy;
    }

    private static Object deepCopy(Object v) {
        if (v instanceof class_2487 c) return c.method_10553();
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(deepCopy(o));
            return out;
        }
        return v;
    }

    public Object method_10566(String key, class_2487 value) {
        return map.put(key, value);
    }

    public boolean method_33133() {
        return map.isEmpty();
    }

    public boolean method_10545(String key) {
        return map.containsKey(key);
    }

    // Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 99 any number.
    public boolean method_10573(String key, int type) {
        Object v = map.get(key);
        return switch (type) {
            case 1 -> v instanceof Byte;
            case 2 -> v instanceof Short;
            case 3 -> v instanceof Integer;
            case 4 -> v instanceof Long;
            case 5 -> v instanceof Float;
            case 6 -> v instanceof Double;
            case 8 -> v instanceof String;
            case 9 -> v instanceof List;
            case 10 -> v instanceof class_2487;
            case 99 -> v instanceof Number;
            // Byte, int and long array types (7, 11, 12) give false here; Minecraft's compound
            // matches stored arrays of those kinds.
            default -> false;
        };
    }

    public long method_10537(String key) {
        return map.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public int method_10550(String key) {
        return map.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public String method_10558(String key) {
        return map.get(key) instanceof String s ? s : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java's map form ({key=value}), not the SNBT text that Minecraft's compound
        // prints.
        return map.toString();
    }
}
