package punchy.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

class ResourcePackGeoRegistryTest {
    @TempDir
    Path gameDir;

    // The pack's punchy/rp_geo_map.json maps minecraft:item/blaze_rod to the model item/rod_parts, one element with a
    // north and a south face.
    @Test
    void aPackModelMappedToAnItemIsFoundAndDrawnInItsPlace() {
        String printed = HostRun.play(gameDir, """
                hold main minecraft:blaze_rod
                tick 2
                hold main minecraft:paper
                tick 1""", "model_parts");
        // Paper has no mapping; string concatenation prints its null as "null".
        assertEquals("modelpartstest:models/item/rod_parts.json | null", HostRun.inGame(ModelsInGame.class), printed);

        List<String> frames = HostRun.frames(printed);
        // Two frames with the rod, one with paper.
        assertEquals(3, frames.size(), printed);
        for (String frame : frames.subList(0, 2)) {
            // 8 vertices: the north and south faces, 4 each.
            assertTrue(frame.contains("vertices 8 entity_translucent(modelpartstest:textures/item/rod.png)"), frame);
            assertFalse(frame.contains("item minecraft:blaze_rod"), frame);
        }
        assertTrue(frames.get(2).contains("item minecraft:paper THIRD_PERSON_RIGHT_HAND at"), frames.get(2));
        assertFalse(frames.get(2).contains("modelpartstest:"), frames.get(2));
    }

    // The pack model_parts_anim maps minecraft:item/blaze_rod to item/lever: the element "lever" in the group "lever"
    // turning about (9, 0, 9), its south face's last corner at (9, 8, 9), and outside any group the element "marker",
    // whose south face's last corner stands 4 px higher. Its tuning gives the rod the idle clip lever_turn (the "lever"
    // bone turned 90 degrees about y and raised 4 px), particle emitters of flame, and the clip a note particle at 0 s.
    @Test
    void aClipTurnsAndRaisesAModelPartOnTheModelsAxes() {
        String printed = HostRun.play(gameDir, "hold main minecraft:blaze_rod\ntick 2", "model_parts_anim");
        for (String frame : HostRun.frames(printed)) {
            // Turning about its upright axis leaves the corner over the pivot in place; rising puts it on the marker's.
            assertArrayEquals(lastCorner(frame, "marker"), lastCorner(frame, "lever"), 0.002f, frame);
        }
    }

    @Test
    void aModelPartItemDrawsTheParticlesOfItsEmittersAndClip() {
        // Only the first frame is checked, so the particles must be drawn from the first tick.
        String frame = HostRun.frames(HostRun.play(gameDir, "hold main minecraft:blaze_rod\ntick", "model_parts_anim")).get(0);
        // Drawn with the model in the first frame: the emitter's flame and the clip's note from its time 0.
        assertTrue(frame.contains("textures/item/lever.png") && frame.contains("minecraft:textures/particle/flame.png")
                && frame.contains("minecraft:textures/particle/note.png"), frame);
    }

    private static float[] lastCorner(String frame, String texture) {
        // The leading "/" and trailing ".png)" make the texture name match whole.
        Matcher m = Pattern.compile("/" + texture + "\\.png\\) last at \\(([-.\\d]+), ([-.\\d]+), ([-.\\d]+)\\)").matcher(frame);
        assertTrue(m.find(), frame);
        return new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))};
    }

    /** Runs in the session's class loader: the models mapped for a blaze rod and for paper held by the player. */
    public static final class ModelsInGame implements Supplier<String> {
        @Override
        public String get() {
            class_310 client = class_310.method_1551();
            // The mapping is looked up for fresh stacks and the current player.
            return ResourcePackGeoRegistry.getModelForTarget(new class_1799(class_1802.field_8894), client.field_1724)
                    + " | " + ResourcePackGeoRegistry.getModelForTarget(new class_1799(class_1802.field_8407), client.field_1724);
        }
    }
}
