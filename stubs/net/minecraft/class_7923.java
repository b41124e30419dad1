// Stand-in for Minecraft's built-in registries (class_7923): id <-> entry tables for items, blocks, entity types and
// data component types (plus the enchantments, whose every named id resolves), filled by the classes that declare them.
package net.minecraft;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public final class class_7923 {
    public static final Registry<class_1792> field_41178 = new Registry<>(class_7924.field_41197, null);
    public static final Registry<class_2248> field_41175 = new Registry<>(class_7924.field_41254, null);
    public static final Registry<class_1299<?>> field_41177 = new Registry<>(class_7924.key("entity_type"), null);
    public static final Registry<class_9331<?>> field_49658 = new Registry<>(class_7924.key("data_component_type"), null);
    // Stand-in only: enchantments are data-driven, so any enchantment id a pack names resolves to an entry.
    public static final Registry<class_1887> ENCHANTMENTS = new Registry<>(class_7924.field_41265, class_1887::new);

    // Stand-in only: what a world's method_30349() hands out, the lookup of each registry by its key.
    public static final class_7225.class_7874 LOOKUP = new class_7225.class_7874() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> class_7225.class_7226<T> method_46762(class_5321<Registry<T>> registryKey) {
            for (Registry<?> r : new Registry<?>[] {field_41178, field_41175, field_41177, field_49658, ENCHANTMENTS}) {
                if (r.key.equals(registryKey)) return (class_7225.class_7226<T>) r;
            }
            throw new IllegalStateException("Missing registry: " + registryKey);
        }
    };

    private static boolean booted;

    // Like the game's bootstrap: the classes that declare entries fill the registries before the first lookup.
    static void bootstrap() {
        if (booted) return;
        booted = true;
        for (String name : new String[] {"class_2246", "class_1299", "class_1802", "class_9334"}) {
            try {
                Class.forName("net.minecraft." + name, true, class_7923.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
    }

    public static final class Registry<T> implements class_7225.class_7226<T>, Iterable<T> {
        public final class_5321<Registry<T>> key;
        private final Supplier<T> maker;
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new IdentityHashMap<>();
        private final Map<class_2960, class_6880.class_6883<T>> holders = new HashMap<>();

        Registry(class_5321<Registry<T>> key, Supplier<T> maker) {
            this.key = key;
            this.maker = maker;
        }

        // Stand-in only: registers an entry under "namespace:path" (namespace defaults to minecraft).
        public <V extends T> V register(String id, V value) {
            class_2960 parsed = class_2960.method_60654(id);
            byId.put(parsed, value);
            ids.put(value, parsed);
            return value;
        }

        public class_2960 method_10221(T value) {
            bootstrap();
            return ids.get(value);
        }

        public Optional<T> method_17966(class_2960 id) {
            bootstrap();
            return Optional.ofNullable(byId.get(id));
        }

        @Override
        public class_6880.class_6883<T> method_46747(class_5321<T> entryKey) {
            bootstrap();
            T value = byId.get(entryKey.id());
            if (value == null && maker != null) value = register(entryKey.id().toString(), maker.get());
            if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
            return holders.computeIfAbsent(entryKey.id(), id -> new class_6880.class_6883<>(entryKey, byId.get(id)));
        }

        // Stand-in only: the reference holder of a registered entry.
        public class_6880.class_6883<T> holder(T value) {
            class_2960 id = method_10221(value);
            return method_46747(new class_5321<>(key.id(), id));
        }

        @Override
        public Iterator<T> iterator() {
            bootstrap();
            return byId.values().iterator();
        }
    }
}
