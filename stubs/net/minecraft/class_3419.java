// Stand-in for Minecraft's sound category (class_3419): which volume slider a sound belongs to (here: blocks).
package net.minecraft;

public enum class_3419 {
    /**
     * Only one category here; the game has several more.
     */
    field_15245
}
