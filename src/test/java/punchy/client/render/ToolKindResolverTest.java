package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.testing.FrameSession;

class ToolKindResolverTest {
    @TempDir
    Path gameDir;

    @Test
    void stacksAreSortedIntoTheirKinds() {
        FrameSession.play(gameDir, "tick 1");
        Map<String, String> kinds = FrameSession.inGame(KindsInGame.class);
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
                Map.entry("minecraft:paper", "INGREDIENT"),
                Map.entry("air", "EMPTY_HAND")), kinds);
    }

    /** Runs in the session's class loader: fills the vanilla tool tags as the game's tag loading would, then resolves. */
    public static final class KindsInGame implements Supplier<Map<String, String>> {
        @Override
        public Map<String, String> get() {
            tag(class_3489.field_42611, "diamond_sword");
            tag(class_3489.field_42612, "diamond_axe");
            tag(class_3489.field_42614, "diamond_pickaxe");
            tag(class_3489.field_42615, "diamond_shovel");
            tag(class_3489.field_42613, "diamond_hoe");
            Map<String, String> kinds = new LinkedHashMap<>();
            for (String id : new String[] {"diamond_sword", "diamond_axe", "diamond_pickaxe", "diamond_shovel", "diamond_hoe",
                    "cooked_beef", "water_bucket", "cod_bucket", "oak_boat", "minecart", "paper"}) {
                class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60655("minecraft", id)).orElseThrow();
                kinds.put("minecraft:" + id, ToolKindResolver.resolveItemKind(new class_1799(item),
                        VanillaFirstPersonItemLayer.ToolKind.INGREDIENT).name());
            }
            kinds.put("air", ToolKindResolver.resolveItemKind(class_1799.field_8037, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT).name());
            return kinds;
        }

        private static void tag(class_6862<class_1792> tag, String item) {
            class_6862.MEMBERS.put(tag, Set.of(class_2960.method_60655("minecraft", item)));
        }
    }
}
