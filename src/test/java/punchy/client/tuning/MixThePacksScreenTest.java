/*
 * Opens the pack-mixing screen with its key, clicks through its widgets and closes it, then starts
 * a second session with the same packs in the same order. The second session checks the saved
 * choice for the sword's slot and the clip that an attack with the sword plays.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.testing.HostRun.field;
import static punchy.testing.HostRun.play;
import static punchy.testing.HostRun.type;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixThePacksScreenTest {
    /**
     * Key of the diamond sword's slot in the mix-pack choices, looked up by the second session's
     * assertion.
     */
    private static final String SWORD_SLOT = "specific:minecraft:diamond_sword";

    @TempDir
    Path gameDir;

    // Both packs give the diamond sword an attack entry naming their own clip (mix_low_attack, mix_high_attack); mix_high
    // is on top, so it supplies the slot until mix_low is chosen. The second session ticks past the settling reload.
    @Test
    void theChosenPacksAttackClipPlaysAfterSavingAndAReload() throws Exception {
        String printed = play(gameDir, """
                key key.punchy.mix_packs
                tick
                screen list
                screen click 12
                screen list
                screen click 0
                screen click 5
                screen close""", "mix_low", "mix_high");
        assertTrue(printed.contains("screen: MixThePacksScreen"), printed);
        // Widget 12 is listed twice, before and after it is clicked, so both labels must appear
        // somewhere in the printout.
        assertTrue(printed.contains("12: class_4185 'Mix High'"), printed);
        assertTrue(printed.contains("12: class_4185 'Mix Low'"), printed);
        // Shows that the final close left no screen open.
        assertTrue(printed.contains("screen: none"), printed);

        // A fresh session that can only see the choice through what the first one saved under
        // gameDir.
        play(gameDir, "hold main minecraft:diamond_sword\ntick 21\nattack\ntick", "mix_low", "mix_high");
        Class<?> tuning = type("punchy.config.PunchyTuningConfig");
        assertEquals("pack:file/mix_low", tuning.getMethod("getMixPackSelectedOption", String.class).invoke(null, SWORD_SLOT));
        Object poses = field("punchy.client.animation.PunchyAnimationManager", "POSE_HANDLER");
        Object clip = poses.getClass().getMethod("getCurrentClip").invoke(poses);
        // A missing clip compares as null, so it fails the assertion instead of throwing.
        assertEquals("mix_low_attack", clip == null ? null : clip.getClass().getMethod("getName").invoke(clip));
    }
}
