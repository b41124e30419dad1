// Stand-in for Minecraft's option value holder (class_7172): one setting of the options, such as the field of view.
package net.minecraft;

public final class class_7172<T> {
    private final T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }
}
