// Stand-in for Minecraft's fishing rod item (class_1787): casts and reels a bobber.
package net.minecraft;

public class class_1787 extends class_1792 {
    // Stand-in only (the use of the rod, as the game's server side does it): casts a bobber into the player's level
    // in front of the player, or reels in the one that is out.
    public class_1269 standinUse(class_1657 player) {
        if (player.field_7513 != null) {
            player.level.entities.remove(player.field_7513);
            player.field_7513 = null;
        } else {
            class_1536 hook = new class_1536(player, player.level);
            hook.x = hook.prevX = player.x;
            hook.y = hook.prevY = player.y;
            hook.z = hook.prevZ = player.z + 3.0;
            player.level.entities.add(hook);
        }
        return class_1269.SUCCESS;
    }
}
