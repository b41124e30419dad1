// Stand-in for Minecraft's block state (class_2680): a block plus its property values; answers block, air, solidity,
// shape and light questions from its block, and tag questions from the block's registry id.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Object> values;

    public class_2680(class_2248 block, Map<class_2769<?>, Object> values) {
        this.block = block;
        this.values = new LinkedHashMap<>(values);
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.standInContains(class_7923.field_41175.method_10221(block));
    }

    public boolean method_26215() {
        return block.air;
    }

    public boolean method_51366() {
        return block.solid;
    }

    public int method_26213() {
        return block.luminance;
    }

    public class_238 method_26220(class_1922 view, class_2338 pos) {
        return block.shape;
    }

    public boolean method_26234(class_1922 view, class_2338 pos) {
        return class_2248.method_9614(method_26220(view, pos));
    }

    public Collection<class_2769<?>> method_28501() {
        return values.keySet();
    }

    /**
     * A property the state lacks gives null, whereas the game throws.
     */
    @SuppressWarnings("unchecked")
    public <T> T method_11654(class_2769<T> property) {
        return (T) values.get(property);
    }

    /**
     * Each call builds a new state and accepts any property, whereas the game reuses shared states
     * and throws for an unknown property.
     */
    public <T, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        class_2680 next = new class_2680(block, values);
        next.values.put(property, value);
        return next;
    }
}
