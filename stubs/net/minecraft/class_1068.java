// Stand-in for Minecraft's default player skins (class_1068): the skin texture used when a player has none.
package net.minecraft;

public class class_1068 {
    private static final class_2960 DEFAULT = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    public static class_2960 method_4649() {
        return DEFAULT;
    }
}
