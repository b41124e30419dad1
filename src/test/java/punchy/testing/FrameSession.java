package punchy.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import standin.host.Main;

/** Runs a host session and splits what it printed into frames; runs a probe inside the session's class loader. */
public final class FrameSession {
    private FrameSession() {
    }

    /** Plays the lines in a session with the pack folders under src/test/resources/packs; returns what it printed. */
    public static String play(Path gameDir, String lines, String... packs) {
        return play(gameDir, new ByteArrayInputStream((lines + "\nquit\n").getBytes(StandardCharsets.UTF_8)), packs);
    }

    public static String play(Path gameDir, InputStream lines, String... packs) {
        List<String> args = new ArrayList<>(List.of("--game-dir", gameDir.toString()));
        for (String pack : packs) args.add(Path.of("src/test/resources/packs", pack).toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = Main.run(args.toArray(String[]::new), lines, new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertEquals(0, code, printed);
        return printed;
    }

    /** What each `tick` drew, in order: the lines printed after `tick <n>` up to the next one. */
    public static List<String> frames(String printed) {
        List<String> frames = new ArrayList<>();
        for (String part : printed.split("\ntick \\d+\n", -1)) frames.add(part);
        frames.remove(0);
        return frames;
    }

    /** Makes the probe (a public nested class with a public no-argument constructor) inside the latest session and asks it. */
    @SuppressWarnings("unchecked")
    public static <T> T inGame(Class<? extends Supplier<T>> probe) {
        try {
            return ((Supplier<T>) Class.forName(probe.getName(), true, Main.gameClassLoader()).getConstructor().newInstance()).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
