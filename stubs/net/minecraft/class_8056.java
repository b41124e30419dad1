// Stand-in for Minecraft's armor trim pattern (class_8056): its asset id and whether it is drawn as a decal.
package net.minecraft;

public record class_8056(class_2960 assetId, boolean comp_1905) {
}
