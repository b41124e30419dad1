package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.testing.HostRun.play;
import static punchy.testing.HostRun.type;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Widgets as the screen numbers them: 2 the Rendering tab (10: its "Show armor on first-person arms" toggle), 7 the Profiles tab
// (10: the first profile row, 12: the name box, 13: Save, 14: Load).
class PunchyConfigScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void aToggleIsSavedAndAProfileBringsItsValueBack() throws Exception {
        // The first session turns the toggle off; closing the screen writes it to the config file.
        play(gameDir, """
                modmenu punchy
                screen click 2
                screen click 10
                screen close""");
        Path config = gameDir.resolve("config/punchy/punchy_config.json");
        assertTrue(Files.readString(config).contains("\"renderArmorArmsFP\": false"), Files.readString(config));

        // A second session in the same directory must read the saved Off back. It saves it as
        // profile "keep", turns the toggle On, then loads "keep".
        String printed = play(gameDir, """
                modmenu punchy
                screen click 2
                screen list
                screen click 7
                screen type 12 keep
                screen click 13
                screen click 2
                screen click 10
                screen list
                screen click 7
                screen click 10
                screen click 14
                screen click 2
                screen list
                screen close""");
        // Every "screen list" starts with widget 0, 'Support', so pieces 1 to 3 are the three
        // listings in order.
        String[] lists = printed.split("0: class_4185 'Support'");
        assertTrue(lists[1].contains("'Show armor on first-person arms: Off'"), "the saved value is not read back: " + printed);
        assertTrue(lists[2].contains("'Show armor on first-person arms: On'"), printed);
        assertTrue(lists[3].contains("'Show armor on first-person arms: Off'"), "the profile did not bring the value back: " + printed);
        // The live config in the game's class loader holds the loaded value, not only the widget
        // text.
        assertEquals(false, type("punchy.config.PunchyConfig").getMethod("renderArmorArmsFP").invoke(null));
        // Loading a profile also rewrites the config file.
        assertTrue(Files.readString(config).contains("\"renderArmorArmsFP\": false"), Files.readString(config));

        // An empty name is not used: the screen saves under "config_profile" instead.
        Path fresh = gameDir.resolve("fresh");
        printed = play(fresh, """
                modmenu punchy
                screen click 7
                screen click 13
                screen list""");
        // After saving, the name box shows the fallback name it saved under.
        assertTrue(printed.contains("'Profile name' at 128,80 283x20 text 'config_profile'"), printed);
        try (Stream<Path> files = Files.list(fresh.resolve("config/punchy/config_profiles"))) {
            // Sorted, since Files.list gives no order; exactly these two files are written.
            assertEquals(List.of("active_profile.txt", "config_profile.json"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    // On the Compat tab (6), the side bar's Blacklist button (1) opens the window; its first item row's Enable toggle is at 236..308 x 139..155,
    // which is where "Enable Punchy" lies beneath it once the tab's rows are scrolled by one; the window's Done is at 250,215.
    @Test
    void theWheelOverTheBlacklistWindowLeavesTheOptionsBeneathItHidden() throws Exception {
        String printed = play(gameDir, """
                modmenu punchy
                screen click 6
                screen click 1
                tick
                screen scroll -1
                screen clickat 250 143
                tick
                screen clickat 250 215
                screen click 25""");
        assertTrue(printed.contains("text 'Filter by mod'") && printed.contains("text 'Bulk actions (current filter)'"), printed);
        // The click landed on the window's row toggle at 242,141.
        assertTrue(printed.contains("text 'Enable: On' at 242,141"), printed);
        String config = Files.readString(gameDir.resolve("config/punchy/punchy_config.json"));
        // enableMod still true shows the wheel did not scroll the tab beneath, so the click did
        // not reach "Enable Punchy".
        assertTrue(config.contains("\"enableMod\": true"), config);
        // The click on the first item row's toggle added that row's item to the blacklist.
        assertTrue(config.contains("\"itemBlacklist\": [\n    \"minecraft:calibrated_sculk_sensor\"\n  ]"), config);
    }
}
