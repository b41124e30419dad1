// Stand-in host (not Fabric's code): does Fabric Loader's start for the Punchy mod, joining its mixins with the real Mixin transformer,
// then hands over to the game stand-in's main loop (net.minecraft.standin.HostSession) inside the transforming class loader.
package standin.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private static boolean mixinReady;
    private static volatile ClassLoader gameClassLoader;

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.in, System.out));
    }

    // Usage: [--game-dir DIR] [PACK_FOLDER ...]. Typed lines are read from `in` (see HostSession for the grammar).
    public static int run(String[] args, InputStream in, PrintStream out) {
        Path gameDir = Path.of("").toAbsolutePath();
        List<Path> packs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--game-dir") && i + 1 < args.length) gameDir = Path.of(args[++i]).toAbsolutePath();
            else packs.add(Path.of(args[i]).toAbsolutePath());
        }
        JsonObject modJson;
        try (InputStream json = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (json == null) {
                out.println("fabric.mod.json not found on the class path");
                return 2;
            }
            modJson = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            out.println("fabric.mod.json could not be read: " + e);
            return 2;
        }
        try {
            setUpMixin(modJson);
        } catch (Exception e) {
            out.println("Mixin could not be set up: " + e);
            return 3;
        }
        TransformingClassLoader loader = new TransformingClassLoader(Main.class.getClassLoader());
        StandInMixinService.loader = loader;
        gameClassLoader = loader;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Method session = Class.forName("net.minecraft.standin.HostSession", true, loader)
                    .getMethod("run", JsonObject.class, Path.class, List.class, InputStream.class, PrintStream.class);
            return (Integer) session.invoke(null, modJson, gameDir, packs, in, out);
        } catch (InvocationTargetException e) {
            out.println("the game stopped: " + e.getCause());
            e.getCause().printStackTrace();
            return 1;
        } catch (ReflectiveOperationException | RuntimeException | Error e) {
            out.println("the game stand-in could not be started: " + e);
            e.printStackTrace();
            return 1;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    // The class loader of the latest session: tests reach the game's and the mod's classes (and their state) through it.
    public static ClassLoader gameClassLoader() {
        return gameClassLoader;
    }

    private static synchronized void setUpMixin(JsonObject modJson) throws ReflectiveOperationException {
        if (mixinReady) return;
        MixinBootstrap.init();
        // The side is fixed to client here, whereas Fabric Loader sets it from the environment it
        // was launched in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        if (modJson.has("mixins")) {
            for (JsonElement config : modJson.getAsJsonArray("mixins")) {
                // Each entry is added whatever its environment key says, whereas Fabric Loader
                // adds an object entry only when its environment is "*" or matches the running
                // side.
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        mixinReady = true;
    }
}
