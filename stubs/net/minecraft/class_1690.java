// Stand-in for Minecraft's boat (class_1690): a boat entity with its wood kind (class_1692, what boat items hold).
package net.minecraft;

public class class_1690 extends class_1297 {
    public static final class class_1692 {
        public final String name;

        public class_1692(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public class_1692 variant;

    public class_1690(class_1937 level, double x, double y, double z) {
        super(class_1299.BOAT, level);
        method_5814(x, y, z);
        prevX = x;
        prevY = y;
        prevZ = z;
    }

    public void method_47884(class_1692 variant) {
        this.variant = variant;
    }
}
