// Stand-in for Minecraft's armor trim (class_8053): a trim pattern in a trim material on a piece of armor.
package net.minecraft;

public record class_8053(class_6880<class_8056> pattern, String material) {
    public class_6880<class_8056> method_48424() {
        return pattern;
    }

    public class_2960 method_48436(class_6880<class_1741> armorMaterial) {
        // The armor material is ignored in this stub; the game uses it to choose a darker material
        // suffix when trim and armor match.
        class_2960 asset = pattern.comp_349().assetId();
        return class_2960.method_60655(asset.method_12836(), "trims/models/armor/" + asset.method_12832() + "_" + material);
    }
}
