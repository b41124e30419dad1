/*
 * Checks how ToolKindResolver sorts twelve vanilla items and the empty stack into first-person
 * tool kinds. The test plays one tick so a game session exists, then runs KindsInGame in that
 * session's class loader. KindsInGame looks up each item by id in the item registry, resolves its
 * kind with INGREDIENT as the second argument, and returns id-to-kind names, which are compared
 * with a fixed map.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.testing.HostRun;

class ToolKindResolverTest {
    @TempDir
    Path gameDir;

    @Test
    void stacksAreSortedIntoTheirKinds() {
        // One tick starts the session whose registries and tags KindsInGame reads next; what the
        // run prints is not checked.
        HostRun.play(gameDir, "tick 1");
        Map<String, String> kinds = HostRun.inGame(KindsInGame.class);
        // Map equality compares content, so the LinkedHashMap's insertion order does not matter
        // here.
        assertEquals(Map.ofEntries(
                Map.entry("minecraft:diamond_sword", "SWORD"),
                Map.entry("minecraft:diamond_axe", "AXE"),
                Map.entry("minecraft:diamond_pickaxe", "PICKAXE"),
                Map.entry("minecraft:diamond_shovel", "SHOVEL"),
                Map.entry("minecraft:diamond_hoe", "HOE"),
                Map.entry("minecraft:cooked_beef", "FOOD"),
                Map.entry("minecraft:water_bucket", "BUCKET"),
                Map.entry("minecraft:cod_bucket", "CREATURE_BUCKET"),
                Map.entry("minecraft:oak_boat", "BOAT"),
                Map.entry("minecraft:minecart", "MINECART"),
                Map.entry("minecraft:repeater", "REDSTONE"),
                Map.entry("minecraft:paper", "INGREDIENT"),
                Map.entry("air", "EMPTY_HAND")), kinds);
    }

    /** Runs in the session's class loader, where the game's registries and tool tags live. */
    public static final class KindsInGame implements Supplier<Map<String, String>> {
        @Override
        public Map<String, String> get() {
            Map<String, String> kinds = new LinkedHashMap<>();
            for (String id : new String[] {"diamond_sword", "diamond_axe", "diamond_pickaxe", "diamond_shovel", "diamond_hoe",
                    "cooked_beef", "water_bucket", "cod_bucket", "oak_boat", "minecart", "repeater", "paper"}) {
                // orElseThrow fails the run if an id is not registered, instead of resolving a
                // missing item.
                class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60655("minecraft", id)).orElseThrow();
                // Paper is expected back as INGREDIENT, the same kind passed in as the second
                // argument.
                kinds.put("minecraft:" + id, ToolKindResolver.resolveItemKind(new class_1799(item),
                        VanillaFirstPersonItemLayer.ToolKind.INGREDIENT).name());
            }
            // The empty stack is stored under "air" and expected as EMPTY_HAND, not the INGREDIENT
            // passed in.
            kinds.put("air", ToolKindResolver.resolveItemKind(class_1799.field_8037, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT).name());
            return kinds;
        }
    }
}
