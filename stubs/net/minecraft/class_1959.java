// Stand-in for Minecraft's biome (class_1959); the mod only names it as the type of biome holders, keys and tags.
package net.minecraft;

public class class_1959 {
}
