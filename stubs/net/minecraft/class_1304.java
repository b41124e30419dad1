// Stand-in for Minecraft's equipment slot enum (class_1304): the armor slots the mod asks about (only the chest).
package net.minecraft;

public enum class_1304 {
    field_6174
}
