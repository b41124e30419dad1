/*
 * Checks what a test pack's tuning does in host sessions. After the host's reload, the sword's
 * attack entry and the pickaxe's disabled mining animation take effect. A pendulum setting also
 * leaves the held water bucket lower after a turn than the same turn without the pack. Session
 * state is reached by reflection through HostRun.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static punchy.testing.HostRun.field;
import static punchy.testing.HostRun.frames;
import static punchy.testing.HostRun.open;
import static punchy.testing.HostRun.play;
import static punchy.testing.HostRun.playTyped;
import static punchy.testing.HostRun.type;

class PunchyTuningConfigTest {
    @TempDir
    Path gameDir;

    // The pack's tuning gives the diamond sword an attack entry and turns the diamond pickaxe's mining animation off.
    @Test
    void packTuningIsAppliedByTheHostsReload() throws Exception {
        String printed = play(gameDir, """
                hold off minecraft:diamond_sword
                hold main minecraft:diamond_pickaxe
                tick
                mine start
                tick 3""", "tuning");

        assertTrue(printed.contains("file/tuning"), printed);
        assertEquals(true, field("punchy.client.PunchyClient", "RESOURCES_READY"), "loadAndApply failed");
        // Gets the client through static method_1551, then its player and the player's off-hand
        // stack (method_6079), which is where hold off put the sword.
        Object client = type("net.minecraft.class_310").getMethod("method_1551").invoke(null);
        Object player = client.getClass().getField("field_1724").get(client);
        Object sword = player.getClass().getMethod("method_6079").invoke(player);
        // findEntry is not public, so open makes it callable before invoke.
        Method findEntry = open(type("punchy.client.state.CustomAnimationResolver")
                .getDeclaredMethod("findEntry", type("net.minecraft.class_1799"), String.class));
        Object entry = findEntry.invoke(null, sword, "attack");
        assertEquals("test_attack", entry.getClass().getField("name").get(entry));

        // Mining itself is active, so a missing mining action below comes from the tuning and not
        // from an idle pickaxe.
        assertEquals(true, open(type("punchy.client.state.MiningActionTracker").getDeclaredMethod("isMiningActive")).invoke(null));
        Map<?, ?> persistent = (Map<?, ?>) field("punchy.client.animation.ItemAnimationManager", "PERSISTENT_ACTIONS");
        assertFalse(persistent.toString().contains("mining"), "the pickaxe mines with the animation: " + persistent);
    }

    // The pack's tuning hangs the water bucket on a pendulum (FULL_PENDULUM): when the player turns, PendulumPhysics swings
    // it away from where the same turn leaves the bucket without that tuning. The pendulum counts real time between frames.
    @Test
    void aPacksPendulumSwingsTheHeldBucketWhenThePlayerTurns() {
        String lines = "hold main minecraft:water_bucket\ntick 21\nset look 60 0\ntick\ntick\ntick";
        double swung = bucketY(playTyped(gameDir, lines, "tuning"));
        double plain = bucketY(playTyped(gameDir, lines));
        // The swung bucket must sit more than 0.05 lower in y than the plain one.
        assertTrue(swung < plain - 0.05, swung + " against " + plain);
    }

    private static double bucketY(String printed) {
        List<String> frames = frames(printed);
        Matcher m = Pattern.compile("item minecraft:water_bucket \\S+ at \\(\\S+, (\\S+),").matcher(frames.get(frames.size() - 1));
        // Fails with the printout when the last frame draws no bucket, before group(1) would
        // throw.
        assertTrue(m.find(), printed);
        return Double.parseDouble(m.group(1));
    }
}
