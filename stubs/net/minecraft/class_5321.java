// Stand-in for Minecraft's resource key (class_5321): a registry id plus an entry id, compared by value.
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 id) {
    public static <T> class_5321<T> method_29179(class_5321<class_7923.Registry<T>> registry, class_2960 id) {
        return new class_5321<>(registry.id(), id);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + id + "]";
    }
}
