package punchy.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.lang.reflect.AccessibleObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import standin.host.Main;

/** Runs one host session over typed lines; splits what it printed into frames; reaches the session's classes and state. */
public final class HostRun {
    private HostRun() {
    }

    /** Plays the lines in a session with the pack folders under src/test/resources/packs; returns what it printed. */
    public static String play(Path gameDir, String lines, String... packs) {
        // The appended quit ends the session, so Main.run returns after the last line.
        return play(gameDir, new ByteArrayInputStream((lines + "\nquit\n").getBytes(StandardCharsets.UTF_8)), packs);
    }

    /** Plays the lines as a player types them, 80 ms apart, for what counts real time between frames (lid, pendulum). */
    public static String playTyped(Path gameDir, String lines, String... packs) {
        // lines() drops the line endings; quit is the last line.
        Iterator<String> typed = (lines + "\nquit").lines().iterator();
        return play(gameDir, new SequenceInputStream(new Enumeration<InputStream>() {
            public boolean hasMoreElements() {
                return typed.hasNext();
            }

            public InputStream nextElement() {
                try {
                    // The sleep comes before every line, the first too, so 80 ms pass before each
                    // one.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked, because nextElement cannot throw a
                    // checked exception.
                    throw new IllegalStateException(e);
                }
                // Puts back the newline that lines() removed.
                return new ByteArrayInputStream((typed.next() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }), packs);
    }

    public static String play(Path gameDir, InputStream lines, String... packs) {
        List<String> args = new ArrayList<>(List.of("--game-dir", gameDir.toString()));
        // Pack paths are relative to the working directory, so the tests must run from the project
        // root.
        for (String pack : packs) args.add(Path.of("src/test/resources/packs", pack).toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = Main.run(args.toArray(String[]::new), lines, new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);
        // A nonzero exit fails with everything the session printed.
        assertEquals(0, code, printed);
        return printed;
    }

    /** What each `tick` drew, in order: the lines printed after `tick <n>` up to the next one. */
    public static List<String> frames(String printed) {
        List<String> frames = new ArrayList<>();
        // Limit -1 keeps trailing empty parts, so a last tick that printed nothing is still a
        // frame.
        for (String part : printed.split("\ntick \\d+\n", -1)) frames.add(part);
        // Part 0 is the output before the first tick.
        frames.remove(0);
        return frames;
    }

    /** Makes the probe (a public nested class with a public no-argument constructor) inside the latest session and asks it. */
    @SuppressWarnings("unchecked")
    public static <T> T inGame(Class<? extends Supplier<T>> probe) {
        try {
            // Loading the probe by name in the game loader links it to the session's classes. The
            // cast holds because Supplier comes from the JDK, which both loaders share.
            return ((Supplier<T>) Class.forName(probe.getName(), true, Main.gameClassLoader()).getConstructor().newInstance()).get();
        } catch (ReflectiveOperationException e) {
            // A probe that cannot be made fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** A class of the latest session (the mod's or the game's). */
    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Main.gameClassLoader());
    }

    /** A static field of a class of the latest session, private ones too. */
    public static Object field(String className, String field) throws Exception {
        return open(type(className).getDeclaredField(field)).get(null);
    }

    /** The named field or method made reachable. */
    public static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}
