// Stand-in for Minecraft's registry holder (class_6880): a registry entry; class_6883 is a reference holder with
// its resource key and value, equal by key.
package net.minecraft;

/**
 * Registry holder interface; its reference holder keeps a resource key and a value and is equal by
 * key.
 */
public interface class_6880<T> {
    T comp_349();

    boolean method_40220(class_6862<T> tag);

    boolean method_40225(class_5321<T> key);

    final class class_6883<T> implements class_6880<T> {
        public final class_5321<T> key;
        public final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        /**
         * Tag membership comes from class_6862.MEMBERS when the registries match, not from tags
         * bound to the holder as in Minecraft.
         */
        @Override
        public boolean method_40220(class_6862<T> tag) {
            return tag.registry().equals(key.registry()) && tag.standInContains(key.id());
        }

        @Override
        public boolean method_40225(class_5321<T> other) {
            return key.equals(other);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_6883<?> other && key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
