// Stand-in for Minecraft's data component type (class_9331): the key of one kind of value on an item stack.
package net.minecraft;

public final class class_9331<T> {
    @Override
    public String toString() {
        return String.valueOf(class_7923.field_49658.method_10221(this));
    }
}
