// Stand-in for Minecraft's enchantment (class_1887); the mod only handles it through holders and keys.
package net.minecraft;

public final class class_1887 {
}
