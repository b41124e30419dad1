package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1007;
import net.minecraft.class_310;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.access.TransformablePart;
import punchy.testing.HostRun;

class ThirdPersonAnimationTest {
    @TempDir
    Path gameDir;

    // The pack's animations/player_3_p.animation.json holds the third-person "attack" clip: right_arm turns to -90° about x
    // at 1.1 s and back at 2.2 s. It plays beside the first-person "attack" clip (animations/attack.animation.json), at the
    // default animation speed: 0.275 s of clip a tick.
    @Test
    void theThirdPersonFrameDrawsThePlayerWithTheArmTurnedAlongTheClip() {
        List<String> lines = new ArrayList<>(List.of("hold main minecraft:diamond_sword", "set view third", "tick", "attack"));
        for (int i = 0; i < 8; i++) lines.add("tick");
        List<Float> pitch = new ArrayList<>();
        // The probe samples the arm after each line the host plays, so pitch gets one value for
        // each of the 12 lines.
        String printed = HostRun.play(gameDir, new LinePerRead(lines, () -> pitch.add(HostRun.inGame(RightArmPitchInGame.class))),
                "third_person");

        List<String> frames = HostRun.frames(printed);
        // One frame for the tick before the attack and one for each of the 8 after.
        assertEquals(9, frames.size(), printed);
        for (String frame : frames) {
            assertTrue(frame.contains("entity minecraft:player at") && frame.contains("part right_arm at"), frame);
        }
        // pitch.get(k) is sampled after line k was played: index 3 + n after the n-th tick that follows the attack. The
        // third-person clip starts on the tick after the first-person one (it follows that clip before the attack state ticks).
        float[] expected = {0f, 0f, -22.5f, -45f, -67.5f, -90f, -67.5f, -45f, -22.5f};
        for (int n = 0; n < expected.length; n++) {
            assertEquals(expected[n], pitch.get(3 + n), 1f, "tick " + n + " after the attack: " + pitch);
        }
    }

    // Worn in third person, the chestplate is drawn by the armor layer in every frame of the attack clip (the first commit
    // does not move armour with its arm transform; this checks only that it is drawn).
    @Test
    void aWornChestplateIsDrawnInThirdPersonInEveryFrameOfTheAttack() {
        String printed = HostRun.play(gameDir, """
                hold main minecraft:diamond_sword
                wear chest minecraft:iron_chestplate
                set view third
                tick
                attack
                tick 5""", "third_person");
        for (String frame : HostRun.frames(printed)) {
            assertTrue(frame.contains("armor minecraft:iron_chestplate")
                    && frame.contains("armor_cutout_no_cull(minecraft:textures/models/armor/iron_layer_1.png)"), frame);
        }
    }

    /** Runs in the session's class loader: the x rotation (degrees) the player renderer last gave the model's right arm. */
    public static final class RightArmPitchInGame implements Supplier<Float> {
        @Override
        public Float get() {
            class_310 client = class_310.method_1551();
            class_1007 renderer = (class_1007) client.method_1561().method_3953(client.field_1724);
            class_630 arm = renderer.method_4038().field_3401;
            Matrix4f explicit = ((TransformablePart) arm).punchy$getExplicitTransform();
            // No explicit transform means the arm is unturned: pitch 0.
            if (explicit == null) return 0f;
            // The model's y axis after the transform; atan2(z, y) is its turn about x.
            Vector3f down = explicit.transformDirection(new Vector3f(0, 1, 0));
            return (float) Math.toDegrees(Math.atan2(down.z, down.y));
        }
    }

    /** Hands the host one line a read, running the probe after each line is played (the host plays a line before reading on). */
    private static final class LinePerRead extends InputStream {
        private final Iterator<String> lines;
        private final Runnable probe;
        private byte[] line = new byte[0];
        private int at;
        private boolean started;

        LinePerRead(List<String> lines, Runnable probe) {
            // The list is copied, so later changes to the caller's list don't reach the stream.
            this.lines = new ArrayList<>(lines).iterator();
            this.probe = probe;
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            // The mask keeps bytes of 128 and above from reading as -1, which means end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // Once a line is used up, the probe runs for it (never before the first line), then
            // the next line is loaded.
            if (at == line.length) {
                if (started) probe.run();
                // The probe has already run for the last line before the end of stream is
                // reported.
                if (!lines.hasNext()) return -1;
                line = (lines.next() + "\n").getBytes(StandardCharsets.UTF_8);
                at = 0;
                started = true;
            }
            // A read may return part of a line; the rest follows on later reads.
            int n = Math.min(len, line.length - at);
            System.arraycopy(line, at, b, off, n);
            at += n;
            return n;
        }

        @Override
        public int available() {
            // Counts only what is left of the current line; the next line is not loaded until
            // read.
            return line.length - at;
        }
    }
}
