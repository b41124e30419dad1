package punchy.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

class PunchyCommandsTest {
    @TempDir
    Path gameDir;

    @Test
    void chatCommandsSetTheDebugPoseAndSaveTheConfig() throws Exception {
        String printed = HostRun.play(gameDir, "/punchy pos 1 2 3\n/punchy pos 1\n/punchy debugposition");

        assertTrue(printed.contains("Position set to 1.0, 2.0, 3.0"), printed);
        assertTrue(printed.contains("syntax error"), printed);
        assertTrue(printed.contains("Debug positioning: On"), printed);
        assertEquals(1f, HostRun.field("punchy.client.debug.PunchyDebug", "POS_X"));
        assertEquals(3f, HostRun.field("punchy.client.debug.PunchyDebug", "POS_Z"));
        String config = Files.readString(gameDir.resolve("config/punchy/punchy_config.json"));
        assertTrue(config.contains("\"enableTuning\": true"), config);
    }
}
