package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

class FirstPersonHandRenderTest {
    @TempDir
    Path gameDir;

    @Test
    void everyFrameDrawsTheArmAndTheHeldItemWhereItsKindPutsIt() {
        String printed = HostRun.play(gameDir, """
                hold main minecraft:diamond_sword
                tick 3
                hold main minecraft:oak_boat
                tick 3
                hold main empty
                tick 3""");
        List<String> frames = HostRun.frames(printed);
        assertEquals(9, frames.size(), printed);
        for (int i = 0; i < 9; i++) {
            String frame = frames.get(i);
            assertTrue(frame.contains("part right_arm at"), "frame " + i + ": " + frame);
            if (i < 3) {
                // The sword is drawn in the hand with the item renderer, at the hand end of the arm.
                assertTrue(frame.contains("item minecraft:diamond_sword THIRD_PERSON_RIGHT_HAND at"), "frame " + i + ": " + frame);
            } else if (i < 6) {
                // The boat is drawn as its entity model (hull and paddles) by BoatInHandRenderer, not as a flat item.
                assertTrue(frame.contains("entity minecraft:boat at") && frame.contains("part bottom at")
                        && frame.contains("part left_paddle at"), "frame " + i + ": " + frame);
                assertFalse(frame.contains("item minecraft:oak_boat"), "frame " + i + ": " + frame);
            } else {
                // The empty hand draws the arm alone: no item pose.
                assertFalse(frame.contains("item "), "frame " + i + ": " + frame);
                assertFalse(frame.contains("entity minecraft:boat"), "frame " + i + ": " + frame);
            }
        }
    }

    // The built-in pack has no hand_in clip: an item put in the empty off hand shows at once, with the left arm.
    @Test
    void anItemPutInTheOffHandIsDrawnWithoutAHandInClip() {
        String printed = HostRun.play(gameDir, """
                hold main minecraft:diamond_sword
                tick
                hold off minecraft:shield
                tick 3""");
        String last = HostRun.frames(printed).get(3);
        assertTrue(last.contains("part left_arm at") && last.contains("item minecraft:shield THIRD_PERSON_LEFT_HAND at"), printed);
    }
}
