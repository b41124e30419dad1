// Stand-in for Minecraft's typed data component (class_9336): a component type with its value.
package net.minecraft;

public record class_9336<T>(class_9331<T> comp_2443, T comp_2444) {
}
