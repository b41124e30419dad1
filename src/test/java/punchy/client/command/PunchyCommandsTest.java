package punchy.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Main;

class PunchyCommandsTest {
    @TempDir
    Path gameDir;

    @Test
    void chatCommandsSetTheDebugPoseAndSaveTheConfig() throws Exception {
        String lines = "/punchy pos 1 2 3\n/punchy pos 1\n/punchy debugposition\nquit\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = Main.run(new String[] {"--game-dir", gameDir.toString()},
                new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);

        assertEquals(0, code, printed);
        assertTrue(printed.contains("Position set to 1.0, 2.0, 3.0"), printed);
        assertTrue(printed.contains("syntax error"), printed);
        assertTrue(printed.contains("Debug positioning: On"), printed);
        Class<?> debug = Main.gameClassLoader().loadClass("punchy.client.debug.PunchyDebug");
        assertEquals(1f, debug.getField("POS_X").getFloat(null));
        assertEquals(3f, debug.getField("POS_Z").getFloat(null));
        String config = Files.readString(gameDir.resolve("config/punchy/punchy_config.json"));
        assertTrue(config.contains("\"enableTuning\": true"), config);
    }
}
