// Stand-in for Minecraft's client-side player (class_742): a player as the client draws it, with its skin textures.
package net.minecraft;

public class class_742 extends class_1657 {
    public class_8685 skinTextures;

    public class_742(class_1937 level) {
        super(level);
    }

    /**
     * Null until the host sets skinTextures in this stub; the game falls back to a default skin
     * when the player has no info.
     */
    public class_8685 method_52814() {
        return skinTextures;
    }
}
