// Stand-in for Minecraft's block-entity block (class_2343): a block that makes a block entity for its position and state.
package net.minecraft;

public interface class_2343 {
    class_2586 method_10123(class_2338 pos, class_2680 state);
}
