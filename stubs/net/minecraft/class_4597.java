// Stand-in for Minecraft's buffer source (class_4597): hands out a vertex consumer per render type.
// The immediate source (class_4598) keeps one counting consumer per type until its batch is ended, then records
// each type's vertex count in the draw log; no pixels are drawn.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.standin.DrawLog;
import net.minecraft.standin.RenderPoseText;
import net.minecraft.standin.RenderVertexCounter;

public interface class_4597 {
    class_4588 getBuffer(class_1921 renderType);

    class class_4598 implements class_4597 {
        private final Map<class_1921, RenderVertexCounter> open = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 renderType) {
            return open.computeIfAbsent(renderType, RenderVertexCounter::new);
        }

        // Ending the batch draws what was given: the host's draw log gets one line per render type that took vertices.
        public void method_22993() {
            for (RenderVertexCounter c : open.values()) {
                if (c.vertices > 0) DrawLog.record("vertices " + c.vertices + " " + c.renderType + " last " + RenderPoseText.at(c.lastVertex));
            }
            open.clear();
        }
    }
}
