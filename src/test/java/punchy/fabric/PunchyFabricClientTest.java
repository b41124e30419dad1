package punchy.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.testing.HostRun;
import standin.host.Main;

class PunchyFabricClientTest {
    @TempDir
    Path gameDir;

    // The host names no mod class: it starts whatever fabric.mod.json lists as the client entrypoint.
    @Test
    void theEntrypointFromFabricModJsonRegistersThePackReloadTickAndCommands() throws Exception {
        // "Scale set to 2.0" can only come from the registered command.
        String printed = HostRun.play(gameDir, "/punchy scale 2\ntick");
        assertTrue(printed.contains("resources: [file/classes, file/punchy]"), printed);
        assertTrue(printed.contains("Scale set to 2.0"), printed);

        ClassLoader game = Main.gameClassLoader();
        Class<?> helper = game.loadClass("net.fabricmc.fabric.api.resource.ResourceManagerHelper");
        Class<?> resourceType = game.loadClass("net.minecraft.class_3264");
        // Fetches the listeners for the resource type in field_14188 and looks for the mod's
        // reload listener id.
        Object clientResources = helper.getMethod("get", resourceType).invoke(null, resourceType.getField("field_14188").get(null));
        List<?> listeners = (List<?>) helper.getMethod("listeners").invoke(clientResources);
        Method fabricId = game.loadClass("net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener").getMethod("getFabricId");
        List<String> ids = new ArrayList<>();
        for (Object listener : listeners) ids.add(String.valueOf(fabricId.invoke(listener)));
        assertTrue(ids.contains("punchy:animation_loader"), ids.toString());

        // The reload marked resources ready and started 20 settle ticks; the END_CLIENT_TICK handler took one.
        assertEquals(true, HostRun.field("punchy.client.PunchyClient", "RESOURCES_READY"));
        // The reload starts 20 settle ticks and one tick ran, so 19 remain.
        assertEquals(19, HostRun.field("punchy.client.PunchyClient", "RESOURCE_RELOAD_SETTLE_TICKS"));
    }

    // A settings file the start cannot read is left as the player wrote it, not replaced by the defaults.
    @Test
    void aSettingsFileThatDoesNotParseIsKeptAtTheStart() throws Exception {
        Path file = gameDir.resolve("config/punchy/punchy_config.json");
        Files.createDirectories(file.getParent());
        // The JSON is cut off after the comma; the file must stay byte for byte as written.
        Files.writeString(file, "{\"enableMod\": false,");
        HostRun.play(gameDir, "tick");
        assertEquals("{\"enableMod\": false,", Files.readString(file));
    }
}
