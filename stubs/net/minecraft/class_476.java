// Stand-in for Minecraft's generic container screen (class_476): the container screen of a chest.
package net.minecraft;

public class class_476 extends class_465 {
    public class_476(class_2561 title) {
        super(title);
    }
}
