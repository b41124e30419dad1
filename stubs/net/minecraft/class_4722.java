// Stand-in for Minecraft's sheets (class_4722): the render types of the shared texture sheets, here the armor trim sheet.
package net.minecraft;

public class class_4722 {
    public static final class_2960 ARMOR_TRIMS_SHEET = class_2960.method_60655("minecraft", "textures/atlas/armor_trims.png");

    public static class_1921 method_48480(boolean decal) {
        return new class_1921(decal ? "armor_decal_cutout_no_cull" : "armor_cutout_no_cull", ARMOR_TRIMS_SHEET);
    }
}
