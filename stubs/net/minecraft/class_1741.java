// Stand-in for Minecraft's armor material (class_1741): its texture layers; class_9196 is one layer
// (texture id, suffix, whether dye tints it).
package net.minecraft;

import java.util.List;

public record class_1741(List<class_9196> comp_2302) {
    public static final class class_9196 {
        private final class_2960 id;
        private final String suffix;
        private final boolean dyeable;

        public class_9196(class_2960 id, String suffix, boolean dyeable) {
            this.id = id;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        public boolean method_56692() {
            return dyeable;
        }

        public class_2960 method_56693(boolean innerLayer) {
            return class_2960.method_60655(id.method_12836(), "textures/models/armor/" + id.method_12832() + "_layer_" + (innerLayer ? 2 : 1) + suffix + ".png");
        }
    }
}
