package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.testing.HostRun.play;
import static punchy.testing.HostRun.type;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Widgets as the workbench numbers them: 2 the editor target (item, arm, then the fishing line when a rod is held),
// 4 the offX slider, 14 "Reset to default", 15 "Reset sliders", 30 the Profiles/Back page switch; on the Profiles
// page 18 the name box, 19 Save, 20 Load, 21 Delete, 24 the first profile row.
class TuningWorkbenchScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void itsKeyOpensItAndAProfileIsSavedLoadedAndDeleted() throws Exception {
        // Drag offX; open Profiles, name "mine", save, go back, reset to default, list. Then load
        // the profile, go back, list. Then delete it and confirm.
        String printed = play(gameDir, """
                hold main minecraft:diamond_sword
                key key.punchy.tuning_editor
                tick
                screen drag 4 20
                screen click 30
                screen type 18 mine
                screen click 19
                screen click 30
                screen click 14
                screen list
                screen click 30
                screen click 24
                screen click 20
                screen click 30
                screen list
                screen click 30
                screen click 21
                screen click 15""");
        // (the centre of widget 15, hidden on the Profiles page, lies on the delete confirmation's Delete button)

        assertTrue(printed.contains("screen: TuningWorkbenchScreen"), printed);
        // Each screen list begins with widget 0, so lists[1] is the list after the reset and
        // lists[2] the one after the load.
        String[] lists = printed.split("0: class_4185 'This item'");
        // Reset to default must bring offX back to 0.000, and loading must bring back the saved
        // 0.214.
        assertTrue(lists[1].contains("FloatSlider 'offX: 0.000'"), "reset to default kept the edit: " + printed);
        assertTrue(lists[2].contains("FloatSlider 'offX: 0.214'"), "the loaded profile did not bring the edit back: " + printed);
        Path profiles = gameDir.resolve("config/punchy/tuning_profiles");
        assertTrue(Files.notExists(profiles.resolve("mine.json")), "not deleted");
        // After the delete, no file and no listed profile may remain.
        assertEquals(List.of(), type("punchy.client.tuning.TuningProfileManager").getMethod("listProfiles").invoke(null));
    }

    // TuningKeybinds' own nudge keys are off (ENABLE_TUNING_HOTKEYS): the workbench edits the line's profile.
    @Test
    void theWorkbenchMovesTheFishingLineOnTheNextFrameAndResetPutsItBack() throws Exception {
        // Casting and releasing puts a line out to draw. The two clicks on widget 2 step the
        // target from item to arm to line.
        String printed = play(gameDir, """
                hold main minecraft:fishing_rod
                use start
                tick
                use stop
                key key.punchy.tuning_editor
                tick
                screen click 2
                screen click 2
                screen list
                screen drag 4 20
                tick
                screen click 15
                tick""");

        assertTrue(printed.contains("class_4185 'Line'"), printed);
        List<Double> lineX = new ArrayList<>();
        Matcher m = Pattern.compile("fishing line to \\((-?[0-9.]+),").matcher(printed);
        while (m.find()) lineX.add(Double.parseDouble(m.group(1)));
        // There are four frames with a line: before the workbench, after opening it, after the
        // drag, and after the reset.
        assertEquals(4, lineX.size(), printed);
        // Opening the workbench alone must not move the line.
        assertEquals(lineX.get(0), lineX.get(1), 1e-3, printed);
        // 3.432 px / 16 px per block ≈ 0.2145 block, the shift the drag of 20 must give.
        assertEquals(3.432 / 16, lineX.get(2) - lineX.get(1), 1e-3, "the nudge did not reach the line: " + printed);
        assertEquals(lineX.get(0), lineX.get(3), 1e-3, "reset did not put the line back: " + printed);
    }
}
