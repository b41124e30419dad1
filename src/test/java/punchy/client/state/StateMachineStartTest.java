package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

// Each player action, typed into the host, starts its state machine's clip from the `actions` pack.
class StateMachineStartTest {
    @TempDir
    Path gameDir;

    @Test
    void attackPicksTheAttackClipForASwordAndAMiningClipForAPickaxeAtTheAir() throws Exception {
        assertEquals("attack", playing("POSE_HANDLER", "hold main minecraft:diamond_sword", "attack\ntick"));
        assertEquals("mining_foward", playing("POSE_HANDLER", "hold main minecraft:diamond_pickaxe", "attack\ntick"));
    }

    @Test
    void miningABlockPunches() throws Exception {
        assertEquals("punch", playing("POSE_HANDLER", "", "mine start\ntick 2"));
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
        String printed = HostRun.play(gameDir, "hold main minecraft:diamond_sword\nhold off minecraft:torch\ntick 21\n"
                + "set onground false\nset velocity 0 0 1.5\nset gliding true\ntick 6");
        String last = HostRun.frames(printed).get(26);
        assertTrue(last.contains("part left_arm at") && last.contains("item minecraft:torch THIRD_PERSON_LEFT_HAND at"), last);
        Object movement = HostRun.type("punchy.client.state.MovementStateMachine").getMethod("get").invoke(null);
        assertTrue((Boolean) movement.getClass().getMethod("isFlightPoseActive").invoke(movement), printed);
    }

    @Test
    void theInspectKeyPlaysInspect() throws Exception {
        assertEquals("inspect", playing("POSE_HANDLER", "hold main minecraft:diamond_sword", "key key.punchy.inspect\ntick"));
    }

    // Runs a session: the setup lines, ticks past the mod's settling resource reload (20 ticks after the first one, which
    // stops whatever plays), then the action lines; returns the name of the clip the given PunchyAnimationManager
    // handler is playing at the end (null when none).
    private String playing(String handler, String setup, String action) throws Exception {
        String printed = HostRun.play(gameDir, setup + "\ntick 21\n" + action, "actions");
        assertFalse(printed.contains("failed: "), printed);
        Object poses = HostRun.field("punchy.client.animation.PunchyAnimationManager", handler);
        if (!(Boolean) poses.getClass().getMethod("isPlaying").invoke(poses)) return null;
        Object clip = poses.getClass().getMethod("getCurrentClip").invoke(poses);
        return (String) clip.getClass().getMethod("getName").invoke(clip);
    }
}
