package punchy.client.state;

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

// The world's side of the state machines (blocks, water, mounts, containers, blows on a shield), typed into the host,
// animates the arm from the `world` pack.
class WorldStateMachineTest {
    private static final Pattern RIGHT_ARM = Pattern.compile("part right_arm at \\((\\S+), (\\S+), (\\S+)\\)");
    private static final Pattern SHIELD = Pattern.compile("item minecraft:shield \\S+ at \\(\\S+, (\\S+), \\S+\\)");

    @TempDir
    Path gameDir;

    @Test
    void miningMudDrawsTheMudOverlayOnTheArm() {
        List<String> frames = frames("place 0 1 2 minecraft:mud\nmine start\ntick 20");
        assertTrue(last(frames).contains("entity_cutout(punchy:textures/misc/arm_mud_tip_"), last(frames));
    }

    @Test
    void shallowWaterOnSolidGroundPlaysWalkOnWater() {
        // walk_water_start pushes the right arm 8 pixels forward (-z).
        List<String> frames = frames("place 0 -1 0 minecraft:stone\nplace 0 0 0 water\ntick 10");
        assertTrue(armZ(last(frames)) < armZ(frames.get(20)) - 0.3, last(frames));
    }

    @Test
    void steppingOutOfWaterOntoDryGroundPlaysDryOut() throws Exception {
        frames("place 0 -1 0 minecraft:stone\nplace 0 0 0 water\ntick 41\nplace 0 0 0 air\ntick 2");
        assertEquals("dry_out", playing());
    }

    @Test
    void ridingAHorsePosesTheArmWithTheRidingClip() {
        // The riding idle clip lowers the arm over 0.5 s, then raises it at twice the speed from its marker at 0.5 s.
        List<String> frames = frames("ride minecraft:horse\ntick 30");
        assertTrue(last(frames).contains("entity minecraft:horse at"), last(frames));
        assertTrue(armY(frames.get(23)) < armY(frames.get(20)) - 0.3, frames.get(23));
        for (int i = 24; i < frames.size(); i++) {
            assertTrue(Math.abs(armY(frames.get(i)) - armY(frames.get(i - 1))) < 0.2, "no jump at the marker\n" + frames.get(i));
        }
    }

    @Test
    void closingAChestPlaysItsCloseAnimation() throws Exception {
        String printed = play("place 0 1 2 minecraft:chest\nuse block\ntick 3\nscreen close\ntick");
        assertTrue(printed.contains("screen: ChestScreen 'container.chest'\nscreen: none"), printed);
        assertEquals("close_chest", playing());
    }

    @Test
    void aHitOnTheRaisedShieldKicksTheShieldUp() {
        // As players hold it: a sword in the main hand, which has no use, so the use goes on to the shield in the off hand.
        // The shield blocks the hit; ShieldImpactPhysics then tips the shield arm's pose, lifting the shield drawn in hand.
        List<String> frames = frames("hold main minecraft:diamond_sword\nhold off minecraft:shield\ntick 3\nuse start\ntick 10\nhit\ntick");
        String before = frames.get(frames.size() - 2);
        assertTrue(last(frames).contains("sound minecraft:item.shield.block"), last(frames));
        assertTrue(shieldY(last(frames)) > shieldY(before) + 0.1, before + "\n---\n" + last(frames));
    }

    // Runs a session: ticks past the mod's settling resource reload (20 ticks after the first one), then the lines.
    private String play(String lines) {
        String printed = HostRun.play(gameDir, "tick 21\n" + lines, "world");
        assertFalse(printed.contains("failed: ") || printed.contains("unknown line") || printed.contains("\nno "), printed);
        return printed;
    }

    private List<String> frames(String lines) {
        return HostRun.frames(play(lines));
    }

    private static String last(List<String> frames) {
        return frames.get(frames.size() - 1);
    }

    private static double armY(String frame) {
        return Double.parseDouble(rightArm(frame).group(2));
    }

    private static double armZ(String frame) {
        return Double.parseDouble(rightArm(frame).group(3));
    }

    private static Matcher rightArm(String frame) {
        Matcher m = RIGHT_ARM.matcher(frame);
        assertTrue(m.find(), frame);
        return m;
    }

    private static double shieldY(String frame) {
        Matcher m = SHIELD.matcher(frame);
        assertTrue(m.find(), frame);
        return Double.parseDouble(m.group(1));
    }

    // The name of the clip PunchyAnimationManager's pose handler is playing at the end (null when none).
    private static String playing() throws Exception {
        Object poses = HostRun.field("punchy.client.animation.PunchyAnimationManager", "POSE_HANDLER");
        if (!(Boolean) poses.getClass().getMethod("isPlaying").invoke(poses)) return null;
        Object clip = poses.getClass().getMethod("getCurrentClip").invoke(poses);
        return (String) clip.getClass().getMethod("getName").invoke(clip);
    }
}
