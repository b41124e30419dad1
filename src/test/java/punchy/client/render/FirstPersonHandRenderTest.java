package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // Three ticks for each of the sword, the boat and the empty hand.
        assertEquals(9, frames.size(), printed);
        for (int i = 0; i < 9; i++) {
            String frame = frames.get(i);
            // The arm is drawn in every frame, whatever the hand holds.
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
        // Index 3 is the last of the four frames.
        String last = HostRun.frames(printed).get(3);
        assertTrue(last.contains("part left_arm at") && last.contains("item minecraft:shield THIRD_PERSON_LEFT_HAND at"), printed);
    }

    // The pack's use_bow clip reaches its start_mesh_animation effect at 0.3 s, on the sixth tick of the draw: until then
    // ItemPropertiesMixin holds the bow's pull and pulling at 0; then pulling is on and pull grows with the ticks since.
    @Test
    void theBowsPullStaysAtZeroUntilTheClipStartsTheMeshAnimation() {
        // Frames 21 to 29 are the nine ticks after "use start".
        String printed = HostRun.play(gameDir, "hold main minecraft:bow\ntick 21\nuse start\ntick 9", "bow_mesh");
        List<String> properties = new ArrayList<>();
        for (String frame : HostRun.frames(printed).subList(21, 30)) {
            Matcher m = Pattern.compile("item minecraft:bow THIRD_PERSON_RIGHT_HAND at \\(.*\\) (.*)").matcher(frame);
            // Without a match, the whole frame goes into the list, so the failure shows it.
            properties.add(m.find() ? m.group(1) : frame);
        }
        // Five ticks at 0, pulling on from the sixth (0.3 s at 0.05 s a tick). Pull then rises
        // 0.05 a tick after that.
        List<String> expected = new ArrayList<>(Collections.nCopies(5, "pull=0.00 pulling=0.00"));
        expected.addAll(List.of("pull=0.00 pulling=1.00", "pull=0.05 pulling=1.00", "pull=0.10 pulling=1.00", "pull=0.15 pulling=1.00"));
        assertEquals(expected, properties, printed);
    }

    // A bamboo raft is drawn by BoatInHandRenderer as a boat entity of the bamboo kind (the raft model, hull and paddles),
    // an ender chest by ChestInHandRenderer as its ender chest block entity; neither as a flat item.
    @Test
    void aRaftAndAnEnderChestAreDrawnByTheModsInHandRenderers() {
        // Frame 0 holds the raft, frame 1 the ender chest.
        List<String> frames = HostRun.frames(HostRun.play(gameDir, "hold main minecraft:bamboo_raft\ntick\nhold main minecraft:ender_chest\ntick"));
        assertTrue(frames.get(0).contains("entity minecraft:boat at") && frames.get(0).contains("part left_paddle at")
                && frames.get(0).contains("entity_cutout(minecraft:textures/entity/boat/bamboo.png)"), frames.get(0));
        assertTrue(frames.get(1).contains("block entity PunchyEnderChestBlockEntity"), frames.get(1));
        // Neither is drawn through the item renderer.
        assertFalse((frames.get(0) + frames.get(1)).contains("item minecraft:"), frames.toString());
    }

    // With the chestplate worn, PunchyArmRenderer draws its sleeve over the first-person arm with the armor texture.
    @Test
    void aWornChestplateIsDrawnOnTheFirstPersonArm() {
        List<String> frames = HostRun.frames(HostRun.play(gameDir, "tick\nwear chest minecraft:iron_chestplate\ntick"));
        String armor = "armor_cutout_no_cull(minecraft:textures/models/armor/iron_layer_1.png)";
        // Frame 0 is before the chestplate is worn, so its texture must be absent.
        assertFalse(frames.get(0).contains(armor), frames.get(0));
        assertTrue(frames.get(1).contains("part right_arm at") && frames.get(1).contains(armor), frames.get(1));
    }

    // InHandLidPhysics counts real time, so the lines come as typed, some time apart. Falling with an ender chest in hand
    // opens its lid, which the chest renderer reads from the block entity; landing shuts it again.
    @Test
    void fallingOpensTheLidOfAChestHeldInHandAndLandingShutsIt() {
        // Typed lines keep wall-clock gaps between ticks, which the lid's physics needs.
        String printed = HostRun.playTyped(gameDir, """
                hold main minecraft:ender_chest
                set onground false
                set velocity 0 -0.6 0
                tick
                tick
                tick
                tick
                tick
                set onground true
                set velocity 0 0 0
                tick
                tick
                tick""");
        List<Double> lids = new ArrayList<>();
        for (Matcher m = Pattern.compile("block entity PunchyEnderChestBlockEntity .* lid=(\\S+)").matcher(printed); m.find(); ) {
            lids.add(Double.parseDouble(m.group(1)));
        }
        // One lid value for each of the 8 ticks: 5 falling, 3 landed.
        assertEquals(8, lids.size(), printed);
        // By the fifth falling tick, the lid is more than a fifth open and wider than at the
        // first.
        assertTrue(lids.get(4) > 0.2 && lids.get(4) > lids.get(0), lids.toString());
        // Three ticks after landing, the lid is shut to under 0.05.
        assertTrue(lids.get(7) < 0.05, lids.toString());
    }
}
