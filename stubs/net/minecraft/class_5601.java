// Stand-in for Minecraft's model layer location (class_5601): names one baked model layer (model id + layer name).
package net.minecraft;

public record class_5601(class_2960 model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
