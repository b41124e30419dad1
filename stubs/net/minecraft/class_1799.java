// Stand-in for Minecraft's item stack (class_1799): an item with a count and data components.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    public final class_1792 item;
    public int count;
    /**
     * One flat map holds the item's defaults and any set values alike; the game's stack keeps the
     * default components apart from its changes.
     */
    public final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
        if (item != null) components.putAll(item.components);
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.field_8162 || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7934(int amount) {
        count -= amount;
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public class_2561 method_7964() {
        class_2561 name = method_57824(class_9334.field_49631);
        return name != null ? name : class_2561.method_43471(method_7909().method_7876());
    }

    public boolean method_7958() {
        Map<?, Integer> enchantments = method_57824(class_9334.field_49633);
        return enchantments != null && !enchantments.isEmpty();
    }

    public class_1839 method_7976() {
        return method_7909().useAction(this);
    }

    public int method_7935(class_1309 user) {
        return method_7909().useTicks(this, user);
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return method_7909().method_40131().method_40220(tag);
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<T> type) {
        return (T) components.get(type);
    }

    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    public Components method_57353() {
        return new Components(components);
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && (a.method_7960() && b.method_7960() || a.components.equals(b.components));
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }

    // The stack's components as typed entries (Minecraft's component map).
    public static final class Components implements Iterable<class_9336<?>> {
        private final Map<class_9331<?>, Object> map;

        Components(Map<class_9331<?>, Object> map) {
            this.map = map;
        }

        public boolean method_57832(class_9331<?> type) {
            return map.containsKey(type);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Iterator<class_9336<?>> iterator() {
            List<class_9336<?>> entries = new ArrayList<>();
            map.forEach((k, v) -> entries.add(new class_9336((class_9331) k, v)));
            return entries.iterator();
        }
    }
}
