// Stand-in for Minecraft's player inventory screen (class_490), a container screen.
package net.minecraft;

public class class_490 extends class_465 {
    public class_490() {
        super(class_2561.method_43471("container.inventory"));
    }
}
