package punchy.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.AccessibleObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.host.Main;

/** Runs one host session over typed lines and reaches the session's classes and state by reflection. */
public final class HostRun {
    private HostRun() {
    }

    /** Plays the lines (one per line) in a session on that game folder with those pack folders; returns what it printed. */
    public static String play(Path gameDir, String lines, String... packs) throws Exception {
        List<String> args = new ArrayList<>(List.of("--game-dir", gameDir.toString()));
        for (String pack : packs) args.add(Path.of("src/test/resources/packs", pack).toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = Main.run(args.toArray(String[]::new), new ByteArrayInputStream((lines + "\nquit\n").getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);
        assertEquals(0, code, printed);
        return printed;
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
