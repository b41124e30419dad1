// Stand-in for Minecraft's entity model set (class_5599): the layer definitions by layer id, baked into fresh
// model part trees on request.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5599 {
    private final Map<class_5601, class_5607> layers = new HashMap<>();

    public class_5599() {
        layers.put(class_5602.field_27577, class_591.layer(false));
        layers.put(class_5602.field_27581, class_591.layer(true));
    }

    public class_630 method_32072(class_5601 layer) {
        class_5607 definition = layers.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.method_32109();
    }
}
