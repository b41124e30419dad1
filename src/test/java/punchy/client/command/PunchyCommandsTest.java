/*
 * Drives the punchy chat commands through HostRun in a temporary game directory and checks their
 * chat replies, the debug fields they set, the saved config file and the arm drawn in the printed
 * frames.
 */
package punchy.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

class PunchyCommandsTest {
    @TempDir
    Path gameDir;

    @Test
    void chatCommandsSetTheDebugPoseAndSaveTheConfig() throws Exception {
        // The second pos command gives one coordinate of three, so it is expected to fail with a
        // syntax error while the first position stays.
        String printed = HostRun.play(gameDir, "/punchy pos 1 2 3\n/punchy pos 1\n/punchy debugposition");

        assertTrue(printed.contains("Position set to 1.0, 2.0, 3.0"), printed);
        assertTrue(printed.contains("syntax error"), printed);
        assertTrue(printed.contains("Debug positioning: On"), printed);
        assertEquals(1f, HostRun.field("punchy.client.debug.PunchyDebug", "POS_X"));
        assertEquals(3f, HostRun.field("punchy.client.debug.PunchyDebug", "POS_Z"));
        String config = Files.readString(gameDir.resolve("config/punchy/punchy_config.json"));
        // Running the commands is expected to write enableTuning as true into the saved config.
        assertTrue(config.contains("\"enableTuning\": true"), config);
    }

    // With debug positioning on, the scale scales the whole first-person pose about the camera: the arm's pivot moves twice as far.
    @Test
    void theDebugScaleScalesTheDrawnArm() {
        String printed = HostRun.play(gameDir, """
                hold main minecraft:diamond_sword
                tick
                /punchy debugposition
                /punchy scale 2
                tick""");
        assertTrue(printed.contains("Scale set to 2.0"), printed);
        List<String> frames = HostRun.frames(printed);
        // Frame 0 is drawn before debug positioning and the scale of 2, frame 1 after, so the
        // arm's X is expected to double, within 0.01.
        assertEquals(2 * armX(frames.get(0)), armX(frames.get(1)), 0.01f, printed);
    }

    private static float armX(String frame) {
        // Takes the X of the first right_arm part in the frame and fails the test when there is
        // none.
        Matcher m = Pattern.compile("part right_arm at \\(([-.\\d]+),").matcher(frame);
        assertTrue(m.find(), frame);
        return Float.parseFloat(m.group(1));
    }
}
