// Stand-in for Minecraft's creative inventory screen (class_481), a container screen.
package net.minecraft;

public class class_481 extends class_465 {
    public class_481() {
        super(class_2561.method_43471("container.creative"));
    }
}
