package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.testing.HostRun.open;
import static punchy.testing.HostRun.play;
import static punchy.testing.HostRun.type;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixThePacksScreenTest {
    private static final String SWORD_SLOT = "specific:minecraft:diamond_sword";

    @TempDir
    Path gameDir;

    // Both packs give the diamond sword an attack entry; mix_high is on top, so it supplies the slot until mix_low is chosen.
    @Test
    void theChosenPackOfASlotIsKeptAfterSavingAndAReload() throws Exception {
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
        assertTrue(printed.contains("12: class_4185 'Mix High'"), printed);
        assertTrue(printed.contains("12: class_4185 'Mix Low'"), printed);
        assertTrue(printed.contains("screen: none"), printed);

        play(gameDir, "hold main minecraft:diamond_sword", "mix_low", "mix_high");
        Class<?> tuning = type("punchy.config.PunchyTuningConfig");
        assertEquals("pack:file/mix_low", tuning.getMethod("getMixPackSelectedOption", String.class).invoke(null, SWORD_SLOT));
        Object client = type("net.minecraft.class_310").getMethod("method_1551").invoke(null);
        Object player = client.getClass().getField("field_1724").get(client);
        Object sword = player.getClass().getMethod("method_6047").invoke(player);
        Object entry = open(type("punchy.client.state.CustomAnimationResolver")
                .getDeclaredMethod("findEntry", type("net.minecraft.class_1799"), String.class)).invoke(null, sword, "attack");
        assertEquals("mix_low_attack", entry.getClass().getField("animation").get(entry));
    }
}
