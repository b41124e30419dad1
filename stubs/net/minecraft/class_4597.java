// Stand-in for Minecraft's buffer source (class_4597): hands out a vertex consumer per render type.
// The immediate source (class_4598) keeps one counting consumer per type until its batch is ended; no pixels are drawn.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.standin.RenderVertexCounter;

public interface class_4597 {
    class_4588 getBuffer(class_1921 renderType);

    class class_4598 implements class_4597 {
        private final Map<class_1921, RenderVertexCounter> open = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 renderType) {
            return open.computeIfAbsent(renderType, RenderVertexCounter::new);
        }

        public void method_22993() {
            open.clear();
        }
    }
}
