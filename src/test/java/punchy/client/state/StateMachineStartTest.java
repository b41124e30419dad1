package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

// Each player action, typed into the host, starts its state machine's clip from the `actions` pack (the states the
// player is put in, from the `states` pack).
class StateMachineStartTest {
    @TempDir
    Path gameDir;

    @Test
    void attackPicksTheAttackClipForASwordAndAMiningClipForAPickaxeAtTheAir() throws Exception {
        assertEquals("attack", playing("POSE_HANDLER", "hold main minecraft:diamond_sword", "attack\ntick"));
        // Expected names must match the pack's clip names character for character.
        assertEquals("mining_foward", playing("POSE_HANDLER", "hold main minecraft:diamond_pickaxe", "attack\ntick"));
    }

    @Test
    void miningABlockPunches() throws Exception {
        // No tool is held, and two ticks after mine start the punch clip is already running.
        assertEquals("punch", playing("POSE_HANDLER", "", "mine start\ntick 2"));
        // The pickaxe went to the off hand while mining: the next mining punches with the main hand.
        assertEquals("punch", playing("POSE_HANDLER", "hold main minecraft:diamond_pickaxe", "mine start\ntick 5\n"
                + "hold main empty\nhold off minecraft:diamond_pickaxe\ntick 5\nmine stop\ntick 40\nmine start\ntick 5", "states"));
    }

    @Test
    void drawingABowPlaysUseBow() throws Exception {
        assertEquals("use_bow", playing("POSE_HANDLER", "hold main minecraft:bow", "use start\ntick 2"));
    }

    @Test
    void eatingPlaysUseEat() throws Exception {
        assertEquals("use_eat", playing("POSE_HANDLER", "hold main minecraft:cooked_beef", "use start\ntick 2"));
    }

    @Test
    void raisingAShieldPlaysUseShield() throws Exception {
        assertEquals("use_shield", playing("POSE_HANDLER", "hold off minecraft:shield", "use start\ntick 2"));
    }

    @Test
    void swimmingForwardUnderWaterPlaysTheSwimOverlay() throws Exception {
        // The expected name is spelled as the pack spells the clip.
        assertEquals("swiming", playing("SWIM_HANDLER", "", "set submerged true\nkey key.forward\ntick"));
    }

    @Test
    void climbingUpPlaysTheClimbOverlay() throws Exception {
        assertEquals("climb", playing("SWIM_HANDLER", "", "set climbing true\nset velocity 0 0.1 0\ntick 2"));
    }

    @Test
    void fallingPlaysFalling() throws Exception {
        assertEquals("falling", playing("POSE_HANDLER", "", "set onground false\nset velocity 0 -0.5 0\ntick 2"));
    }

    // Gliding fast (off the ground, 1.5 blocks a tick) with a torch in the off hand: the off hand and its torch are drawn and
    // MovementStateMachine's elytra flight pose is on.
    @Test
    void glidingFastShowsTheOffHandAndPlaysTheElytraMovement() throws Exception {
        // The 21 ticks hold the sword and torch through the settle; the 6 gliding ticks follow.
        String printed = HostRun.play(gameDir, "hold main minecraft:diamond_sword\nhold off minecraft:torch\ntick 21\n"
                + "set onground false\nset velocity 0 0 1.5\nset gliding true\ntick 6");
        // 21 + 6 ticks give 27 frames, so index 26 is the one drawn after the sixth gliding tick.
        String last = HostRun.frames(printed).get(26);
        assertTrue(last.contains("part left_arm at") && last.contains("item minecraft:torch THIRD_PERSON_LEFT_HAND at"), last);
        // The machine lives in the session's class loader, so it is reached by reflection and its
        // result is cast only to a JDK type.
        Object movement = HostRun.type("punchy.client.state.MovementStateMachine").getMethod("get").invoke(null);
        assertTrue((Boolean) movement.getClass().getMethod("isFlightPoseActive").invoke(movement), printed);
    }

    // SpearStateMachine's charge stages: 1 for the first 10 ticks of use, 2 until 20, then 3.
    @Test
    void holdingUseWithASpearStepsThroughTheChargeStages() throws Exception {
        // The samples at 5, 15 and 25 ticks each fall inside one stage, clear of the 10 and 20
        // boundaries.
        assertEquals("use_spear_pose_1", playing("POSE_HANDLER", "hold main minecraft:iron_spear", "use start\ntick 5"));
        assertEquals("use_spear_pose_2", playing("POSE_HANDLER", "hold main minecraft:iron_spear", "use start\ntick 15"));
        assertEquals("use_spear_pose_3", playing("POSE_HANDLER", "hold main minecraft:iron_spear", "use start\ntick 25"));
    }

    @Test
    void theInspectKeyPlaysInspect() throws Exception {
        assertEquals("inspect", playing("POSE_HANDLER", "hold main minecraft:diamond_sword", "key key.punchy.inspect\ntick"));
    }

    @Test
    void holdingForwardGivesTheWalkClipWeight() throws Exception {
        // The keyframe moves are off by default: the player's config turns them on.
        Files.createDirectories(gameDir.resolve("config/punchy"));
        // The file is written before play, so it is already there when the session starts.
        Files.writeString(gameDir.resolve("config/punchy/punchy_config.json"), "{\"disableNewKeyframeMoves\": false}");
        HostRun.play(gameDir, "tick 21\nkey key.forward\ntick", "states");
        Object locomotion = HostRun.type("punchy.client.PunchyClient").getMethod("getKeyframeLocomotionStateMachine").invoke(null);
        // The walk clip's share of the arm's motion is what the procedural motion no longer covers.
        assertTrue((Float) locomotion.getClass().getMethod("getProceduralWeight", float.class).invoke(locomotion, 1.0F) < 1.0F);
    }

    @Test
    void crawlingPlaysCrawl() throws Exception {
        assertEquals("crawl", playing("SWIM_HANDLER", "", "set pose crawling\ntick", "states"));
    }

    @Test
    void wakingUpPlaysWakeUp() throws Exception {
        // Each pose change needs its own tick; only the change from sleeping to standing starts
        // wake_up.
        assertEquals("wake_up", playing("POSE_HANDLER", "", "set pose sleeping\ntick\nset pose standing\ntick", "states"));
    }

    @Test
    void puttingOutFirePlaysPutOutFire() throws Exception {
        // The clip follows the fire going out, so the fire must be on for one tick first.
        assertEquals("put_out_fire", playing("POSE_HANDLER", "", "set onfire true\ntick\nset onfire false\ntick", "states"));
    }

    @Test
    void freezingDrawsTheFreezeOverlayOnTheArm() {
        String printed = HostRun.play(gameDir, "set frozen 100\ntick", "states");
        assertTrue(printed.contains("entity_cutout(punchy:textures/misc/arm_freeze_tip_2.png)"), printed);
    }

    @Test
    void miningStopsAfterLettingGo() throws Exception {
        // Null means the pose handler plays nothing three ticks after mining stops.
        assertEquals(null, playing("POSE_HANDLER", "", "mine start\ntick 2\nmine stop\ntick 3", "states"));
    }

    @Test
    void shootingALoadedCrossbowPlaysTheShot() throws Exception {
        // 26 ticks of held use charge the crossbow with the off-hand arrow; release, then use
        // again to shoot.
        assertEquals("use_crossbow_shot", playing("POSE_HANDLER", "hold main minecraft:crossbow\nhold off minecraft:arrow",
                "use start\ntick 26\nuse stop\ntick\nuse start\ntick", "states"));
        // The looping charge clip ends with its round once the crossbow is charged, use still held.
        assertEquals(null, playing("POSE_HANDLER", "hold main minecraft:crossbow\nhold off minecraft:arrow", "use start\ntick 40", "states"));
    }

    @Test
    void aClipsSoundKeyframeIsPlayed() {
        String printed = HostRun.play(gameDir, "hold main minecraft:diamond_sword\ntick 21\nattack\ntick", "states");
        // The newline and two spaces pin the match to a frame's own indented sound line.
        assertTrue(printed.contains("\n  sound punchy:animationssounds/swoosh\n"), printed);
    }

    // Runs a session: the setup lines, ticks past the mod's settling resource reload (20 ticks after the first one, which
    // stops whatever plays), then the action lines; returns the name of the clip the given PunchyAnimationManager
    // handler is playing at the end (null when none).
    private String playing(String handler, String setup, String action) throws Exception {
        // Clips come from the `actions` pack unless a test names another.
        return playing(handler, setup, action, "actions");
    }

    private String playing(String handler, String setup, String action, String pack) throws Exception {
        // Setup runs before the 21 ticks and the action after them, so the settling reload cannot
        // stop the clip being checked.
        String printed = HostRun.play(gameDir, setup + "\ntick 21\n" + action, pack);
        // A line the host rejected fails here, so it cannot pass as "no clip playing".
        assertFalse(printed.contains("failed: "), printed);
        Object poses = HostRun.field("punchy.client.animation.PunchyAnimationManager", handler);
        if (!(Boolean) poses.getClass().getMethod("isPlaying").invoke(poses)) return null;
        Object clip = poses.getClass().getMethod("getCurrentClip").invoke(poses);
        return (String) clip.getClass().getMethod("getName").invoke(clip);
    }
}
