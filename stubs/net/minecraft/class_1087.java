// Stand-in for Minecraft's baked model (class_1087): a ready item/block model; here the item transforms it shows
// itself with and a name for the draw log.
package net.minecraft;

public class class_1087 {
    private final String name;
    private final class_809 transforms;

    public class_1087(String name, class_809 transforms) {
        this.name = name;
        this.transforms = transforms;
    }

    public class_809 method_4709() {
        return transforms;
    }

    @Override
    public String toString() {
        return name;
    }
}
