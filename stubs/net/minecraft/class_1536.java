// Stand-in for Minecraft's fishing hook (class_1536): the bobber a player has cast; the player keeps it while it is out.
package net.minecraft;

public class class_1536 extends class_1676 {
    public class_1536(class_1657 player, class_1937 level) {
        super(class_1299.FISHING_BOBBER, level);
        this.owner = player;
        player.field_7513 = this;
    }
}
