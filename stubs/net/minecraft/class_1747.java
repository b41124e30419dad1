// Stand-in for Minecraft's block item (class_1747): an item that places a block; the block is looked up by its id
// in the block registry (filled by the block stand-ins), air when none is registered.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2960 blockId;

    public class_1747(String blockId) {
        this.blockId = class_2960.method_60654(blockId);
    }

    public class_2248 method_7711() {
        return class_7923.field_41175.method_17966(blockId)
                .orElseGet(() -> class_7923.field_41175.method_17966(class_2960.method_60655("minecraft", "air")).orElse(null));
    }
}
