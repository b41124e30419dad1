// Stand-in for Minecraft's game client (class_310): the one running client (reachable statically), holding the local
// player, world, options, game folder, open screen, hit result and the game's services; it runs the per-tick input step
// (attack, mining, use, drop) and opens screens. The host creates it and sets the services other parts stand in for.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.standin.FolderResourceManager;

public class class_310 {
    private static class_310 instance;
    public static boolean fabulousGraphics;

    public static final class Hud {
        public class_2561 overlayMessage;

        public void method_1758(class_2561 message, boolean tinted) {
            overlayMessage = message;
        }
    }

    public static final class BufferBuilders {
        private final class_4597.class_4598 immediate = new class_4597.class_4598();

        public class_4597.class_4598 method_23000() {
            return immediate;
        }
    }

    public static final class ModelManager {
        public final Map<class_2960, class_1059> atlases = new HashMap<>();

        public class_1059 method_24153(class_2960 atlasId) {
            return atlases.get(atlasId);
        }
    }

    public class_746 field_1724;
    public class_638 field_1687;
    public class_315 field_1690 = new class_315();
    public final File field_1697;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_636 field_1761 = new class_636(this);
    public class_327 field_1772;
    public class_757 field_1773;
    public final Hud field_1705 = new Hud();
    public final class_1041 window = new class_1041();
    public final class_9779 deltaTracker = new class_9779();
    public final BufferBuilders buffers = new BufferBuilders();
    public final ModelManager modelManager = new ModelManager();
    public final class_5599 entityModels = new class_5599();
    public class_3300 resourceManager;
    public final class_3283 packRepository = new class_3283();
    public class_918 itemRenderer;
    public class_1144 soundManager;
    public class_776 blockRenderer;
    public class_898 entityRenderDispatcher;
    public class_824 blockEntityRenderDispatcher;
    public class_1297 cameraEntity;

    public class_310(File gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public static boolean method_29611() {
        return fabulousGraphics;
    }

    // Stand-in only: the host loads these pack folders, bottom to top.
    public void standInSetResources(List<Path> packs) {
        FolderResourceManager manager = FolderResourceManager.ofFolders(packs);
        packRepository.selected.clear();
        manager.packs().forEach(pack -> packRepository.selected.add(pack.id()));
        resourceManager = manager;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_3283 method_1520() {
        return packRepository;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_776 method_1541() {
        return blockRenderer;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_824 method_31975() {
        return blockEntityRenderDispatcher;
    }

    public class_5599 method_31974() {
        return entityModels;
    }

    public ModelManager method_1554() {
        return modelManager;
    }

    public Function<class_2960, class_1058> method_1549(class_2960 atlasId) {
        class_1059 atlas = modelManager.method_24153(atlasId);
        return atlas == null ? null : atlas::method_4608;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_9779 method_60646() {
        return deltaTracker;
    }

    public BufferBuilders method_22940() {
        return buffers;
    }

    public class_1297 method_1560() {
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.scaledWidth, window.scaledHeight);
        }
    }

    public void method_1574() {
        if (field_1755 == null) {
            method_1508();
        }
        if (field_1724 != null) {
            field_1724.method_5773();
        }
        if (field_1687 != null) {
            field_1687.time++; // the world's game time, one a tick
        }
    }

    public void method_1508() {
        if (field_1724 == null || field_1690 == null) {
            return;
        }
        while (field_1690.field_1886.method_1436()) {
            method_1536();
        }
        if (field_1690.field_1886.method_1434() && field_1765 instanceof class_3965 block
                && field_1765.method_17783() == class_239.class_240.field_1332) {
            field_1761.method_2902(block.method_17777(), block.method_17780());
        } else {
            field_1761.method_2925();
        }
        while (field_1690.field_1904.method_1436()) {
            useItem();
        }
        if (field_1724.method_6115() && !field_1690.field_1904.method_1434()) {
            field_1724.stopUsingItem();
        }
        while (field_1690.field_1869.method_1436()) {
            field_1724.method_7290(false);
        }
    }

    public boolean method_1536() {
        if (field_1724 == null || field_1765 == null) {
            return false;
        }
        boolean hit = false;
        if (field_1765 instanceof class_3966 && field_1765.method_17783() == class_239.class_240.field_1331) {
            field_1724.ticksSinceAttack = 0;
            hit = true;
        } else if (field_1765 instanceof class_3965 block && field_1765.method_17783() == class_239.class_240.field_1332) {
            // As the game: the attack counts as a hit only when starting to break took the block away at once.
            field_1761.method_2910(block.method_17777(), block.method_17780());
            hit = field_1687 != null && field_1687.method_8320(block.method_17777()).method_26215();
        }
        field_1724.method_23667(class_1268.field_5808, false);
        return hit;
    }

    private void useItem() {
        for (class_1268 hand : class_1268.values()) {
            if (field_1765 instanceof class_3966 entityHit && field_1765.method_17783() == class_239.class_240.field_1331) {
                if (field_1761.method_2917(field_1724, entityHit.method_17782(), entityHit, hand).method_23665()
                        || field_1761.method_2905(field_1724, entityHit.method_17782(), hand).method_23665()) {
                    field_1724.method_23667(hand, false);
                    return;
                }
            } else if (field_1765 instanceof class_3965 block && field_1765.method_17783() == class_239.class_240.field_1332) {
                if (field_1761.method_2896(field_1724, hand, block).method_23665()) {
                    field_1724.method_23667(hand, false);
                    return;
                }
            }
            class_1269 result = field_1761.method_2919(field_1724, hand);
            if (result.method_23665()) {
                if (result == class_1269.SUCCESS) {
                    field_1724.method_23667(hand, false);
                }
                return;
            }
        }
    }
}
