// Stand-in for Minecraft's baked model (class_1087): a ready item/block model; here the item transforms it shows
// itself with, a name for the draw log and the property values it was picked for.
package net.minecraft;

public class class_1087 {
    private final String name;
    private final class_809 transforms;
    // Stand-in only: the model property values the model was picked for (` pull=0.35 pulling=1.00`), or "".
    public final String properties;

    public class_1087(String name, class_809 transforms) {
        this(name, transforms, "");
    }

    public class_1087(String name, class_809 transforms, String properties) {
        this.name = name;
        this.transforms = transforms;
        this.properties = properties;
    }

    public class_809 method_4709() {
        return transforms;
    }

    @Override
    public String toString() {
        return name;
    }
}
