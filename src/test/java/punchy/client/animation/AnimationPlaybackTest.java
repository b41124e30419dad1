package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;

class AnimationPlaybackTest {
    private static final Pattern RIGHT_ARM = Pattern.compile("part right_arm at \\(([-.\\d]+), ([-.\\d]+), ([-.\\d]+)\\)");

    @TempDir
    Path gameDir;

    // The pack's animations/swing.animation.json holds the "attack" clip: right_arm moves 8 px (0.5 block) and back over
    // 2.2 s, keys at 0, 1.1 and 2.2 s; attacks play at the default animation speed 5.5, so 0.275 s of clip a tick.
    // Beside it, animations/broken.animation.json (read first) is cut off mid-JSON.
    @Test
    void attackClipFromAPackMovesTheArmAlongItsKeyframesAndBack() throws Exception {
        String printed = HostRun.play(gameDir, "hold main minecraft:diamond_sword\ntick 3\nattack\ntick 10", "animation");

        List<Float> armZ = new ArrayList<>();
        Matcher m = RIGHT_ARM.matcher(printed);
        while (m.find()) armZ.add(Float.parseFloat(m.group(3)));
        // Three ticks before the attack and ten after, one right_arm line a frame; group 3 is its
        // z.
        assertEquals(13, armZ.size(), printed);
        // The third frame, the last before the attack, is the rest pose that every offset is
        // measured from.
        float idle = armZ.get(2);
        // Ticks 4..11 after the attack: up a quarter of the 8 px each tick to the 1.1 s key, down again, idle at 2.2 s.
        float[] expected = {0.125f, 0.25f, 0.375f, 0.5f, 0.375f, 0.25f, 0.125f, 0f};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], armZ.get(3 + i) - idle, 0.02f, "tick " + (4 + i) + "\n" + printed);
        }
        // The tenth tick after the attack lies past the 2.2 s key: the arm stays at rest.
        assertEquals(0f, armZ.get(12) - idle, 0.02f, printed);
    }
}
