// Stand-in for Minecraft's horse (class_1496): a living entity a player can ride.
package net.minecraft;

public class class_1496 extends class_1309 {
    public class_1496(class_1937 level) {
        super(class_1299.HORSE, level);
    }
}
