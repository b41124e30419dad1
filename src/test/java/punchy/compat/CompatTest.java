package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.platform.Services;
import punchy.testing.HostRun;

class CompatTest {
    private static final Pattern RIGHT_ARM_Z = Pattern.compile("part right_arm at \\([-.\\d]+, [-.\\d]+, ([-.\\d]+)\\)");

    @TempDir
    Path gameDir;

    // The pack's animations/attack.animation.json holds the first-person "attack" clip: right_arm 8 px forward at 1.1 s and back.
    @Test
    void withNoOtherModLoadedTheCompatClassesStayOffAndTheAttackPlays() {
        // stderr is captured so that logged warnings count in the scan; the finally block puts it
        // back even if play throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        String printed;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            printed = HostRun.play(gameDir, """
                    hold main minecraft:diamond_sword
                    tick 2
                    attack
                    tick 8""", "third_person");
        } finally {
            System.setErr(err);
        }
        // The output and the log are scanned together for any failure word.
        String all = printed + log.toString(StandardCharsets.UTF_8);
        for (String bad : new String[] {"Exception", "Error", "WARN", "ERROR", "failed", "could not"}) {
            assertFalse(all.contains(bad), bad + " in\n" + all);
        }
        List<Float> armZ = new ArrayList<>();
        Matcher m = RIGHT_ARM_Z.matcher(printed);
        while (m.find()) armZ.add(Float.parseFloat(m.group(1)));
        // tick 2 plus tick 8 gives 10 frames. Index 1 is the last frame before the attack, and
        // index 5 comes 4 ticks after it.
        assertEquals(10, armZ.size(), printed);
        // At the clip's 1.1 s key (4 ticks after the attack at the default speed) the arm is half a block forward.
        assertEquals(0.5f, armZ.get(5) - armZ.get(1), 0.03f, printed);

        // Expects punchy loaded and bettercombat not.
        assertEquals("true false", HostRun.inGame(ModsInGame.class));
    }

    /** Runs in the session's class loader: what the platform says about the mods the host loaded. */
    public static final class ModsInGame implements Supplier<String> {
        @Override
        public String get() {
            // Both answers are joined into one string so a single plain value crosses the class
            // loaders.
            return Services.PLATFORM.isModLoaded("punchy") + " " + Services.PLATFORM.isModLoaded("bettercombat");
        }
    }
}
