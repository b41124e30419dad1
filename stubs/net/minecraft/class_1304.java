// Stand-in for Minecraft's equipment slot enum (class_1304): the armor slots (head, chest, legs, feet) a player wears in.
package net.minecraft;

public enum class_1304 {
    HEAD,
    field_6174, // chest
    LEGS,
    FEET
}
