// Stand-in for Minecraft's model layers (class_5602): the ids of the entity model layers, here the player's.
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27577 = new class_5601(class_2960.method_60655("minecraft", "player"), "main");
    public static final class_5601 field_27581 = new class_5601(class_2960.method_60655("minecraft", "player_slim"), "main");
}
