package punchy.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Main;

class PunchyFabricClientTest {
    @TempDir
    Path gameDir;

    // The host names no mod class: it starts whatever fabric.mod.json lists as the client entrypoint.
    @Test
    void theEntrypointFromFabricModJsonRegistersThePackReloadTickAndCommands() throws Exception {
        String lines = "/punchy scale 2\ntick\nquit\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = Main.run(new String[] {"--game-dir", gameDir.toString()},
                new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);

        assertEquals(0, code, printed);
        assertTrue(printed.contains("resources: [file/classes, file/punchy]"), printed);
        assertTrue(printed.contains("Scale set to 2.0"), printed);

        ClassLoader game = Main.gameClassLoader();
        Class<?> helper = game.loadClass("net.fabricmc.fabric.api.resource.ResourceManagerHelper");
        Class<?> resourceType = game.loadClass("net.minecraft.class_3264");
        Object clientResources = helper.getMethod("get", resourceType).invoke(null, resourceType.getField("field_14188").get(null));
        List<?> listeners = (List<?>) helper.getMethod("listeners").invoke(clientResources);
        Method fabricId = game.loadClass("net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener").getMethod("getFabricId");
        List<String> ids = new ArrayList<>();
        for (Object listener : listeners) ids.add(String.valueOf(fabricId.invoke(listener)));
        assertTrue(ids.contains("punchy:animation_loader"), ids.toString());

        // The reload marked resources ready and started 20 settle ticks; the END_CLIENT_TICK handler took one.
        Class<?> client = game.loadClass("punchy.client.PunchyClient");
        assertTrue(staticField(client, "RESOURCES_READY").getBoolean(null));
        assertEquals(19, staticField(client, "RESOURCE_RELOAD_SETTLE_TICKS").getInt(null));
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
