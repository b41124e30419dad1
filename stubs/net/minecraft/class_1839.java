// Stand-in for Minecraft's use animation (class_1839): how an item is held while being used.
package net.minecraft;

public enum class_1839 {
    field_8952, // none
    field_8950, // eat
    field_8946, // drink
    field_8949, // block
    field_8953, // bow
    field_8951, // spear
    field_8947, // crossbow
    field_27079, // spyglass
    field_39058, // toot horn
    field_42717 // brush
}
