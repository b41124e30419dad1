package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

class BedrockItemRendererTest {
    private static final String ROD = "entity_translucent(bedrocktest:textures/item/rod.png)";
    private static final String TIP = "entity_translucent(bedrocktest:textures/item/rod_tip.png)";
    private static final String CAP = "entity_translucent(bedrocktest:textures/item/rod_cap.png)";
    private static final String CAP_MIRRORED = "entity_translucent(bedrocktest:textures/item/rod_cap_mirrored.png)";

    @TempDir
    Path gameDir;

    // The pack's definitions/rod.json gives minecraft:blaze_rod the geometry geo/rod.geo.json (bone "handle" with a cube and
    // its child "tip" with a cube, the tip drawn with its own texture, and "cap" and "cap_mirrored", the same cube with only
    // its up face, the second with its texture mirrored, each with its own texture) and the idle clip that raises the tip 16 px over 1 s;
    // definitions/no_geo.json gives minecraft:paper a geometry the pack does not have.
    @Test
    void aPackDefinedItemDrawsItsCubesAndAnimatesItsBones() {
        String printed = HostRun.play(gameDir, """
                hold main minecraft:blaze_rod
                tick 4
                hold main minecraft:paper
                tick 1
                hold main minecraft:diamond_sword
                tick 1""", "bedrock");
        List<String> frames = HostRun.frames(printed);
        assertEquals(6, frames.size(), printed);

        float[] tipAboveHandle = new float[4];
        for (int i = 0; i < 4; i++) {
            String frame = frames.get(i);
            // One cube a bone, 6 faces of 4 vertices each, and no flat item in its place.
            assertTrue(frame.contains("vertices 24 " + ROD) && frame.contains("vertices 24 " + TIP), "frame " + i + ": " + frame);
            assertFalse(frame.contains("item minecraft:blaze_rod"), "frame " + i + ": " + frame);
            tipAboveHandle[i] = lastY(frame, TIP) - lastY(frame, ROD);
            // Mirroring the texture leaves the up face on top.
            assertEquals(lastY(frame, CAP), lastY(frame, CAP_MIRRORED), 0.001f, "frame " + i + ": " + frame);
        }
        for (int i = 1; i < 4; i++) {
            assertTrue(tipAboveHandle[i] > tipAboveHandle[i - 1] + 0.02f, "the tip rises over the ticks\n" + printed);
        }
        // The definition without its geometry is skipped, and an item without a definition draws as before.
        assertTrue(frames.get(4).contains("item minecraft:paper THIRD_PERSON_RIGHT_HAND at"), frames.get(4));
        assertTrue(frames.get(5).contains("item minecraft:diamond_sword THIRD_PERSON_RIGHT_HAND at"), frames.get(5));
        assertFalse((frames.get(4) + frames.get(5)).contains("bedrocktest:"), printed);
    }

    private static float lastY(String frame, String renderType) {
        Matcher m = Pattern.compile("vertices \\d+ " + Pattern.quote(renderType) + " last at \\(([-.\\d]+), ([-.\\d]+), ([-.\\d]+)\\)").matcher(frame);
        assertTrue(m.find(), frame);
        return Float.parseFloat(m.group(2));
    }
}
