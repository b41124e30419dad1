// Stand-in for the game's own start and main loop (not a Minecraft class): runs inside the host's transforming class loader,
// calls the mod's entrypoints, loads resources, then plays the game from typed lines. One command per line
// (blank lines and lines starting with # are skipped):
//   /<command>                           a chat command through the client command dispatcher: prints the feedback or the syntax error
//   hold main|off <item id>|empty        put a fresh stack of that item (e.g. minecraft:diamond_sword) in the hand
//   key <translation key>                press a key binding (e.g. key key.punchy.inspect); it is let go after the next tick
//   set onground|water|climbing|sneaking true|false
//   set submerged true|false             head under water: in water and submerged in it
//   set sprinting true|false
//   set pose standing|crouching|swimming|crawling|sleeping    the player's pose (swimming out of water: crawling)
//   set onfire true|false                the player burns
//   set frozen <ticks>                   the ticks the player has been freezing (in powder snow)
//   set velocity <x> <y> <z>
//   set view first|third|front           the camera perspective
//   use start|stop                       hold or let go of the use key, aiming at the air
//   attack                               press the attack key once, aiming at the air
//   mine start|stop                      hold or let go of the attack key, aiming at a block placed in front of the player
//   use block                            press the use key once, aiming at the block in front of the player (0 1 2): a chest
//                                        opens its container screen with the next tick, as the server's answer arrives
//   place <x> <y> <z> <block id>|water|air   put a block (its default state), a water source or nothing at that position
//   ride <entity id>|none                a fresh entity of that type (e.g. minecraft:horse) at the player, mounted through the
//                                        interaction manager as a right click on it does; `none` gets off
//   hit                                  an attack on the player: a shield raised for 5 ticks or more blocks it, and the
//                                        world plays item.shield.block at the player
//   tick [N]                             N client ticks (default 1): each runs the game's tick, fires END_CLIENT_TICK and renders
//                                        one frame (hands, world, open screen), printing `tick <n>`, then what was drawn and
//                                        `sound <id>` for each sound played
//   screen list|click <n>|type <n> <text>|close   act on the open screen's widgets, numbered as `screen list` prints them
//   screen drag <n> <dx>                 press the widget at its centre, move dx pixels to the right (negative: left), let go
//   screen scroll <amount>               turn the mouse wheel by amount (positive: up) with the pointer at the screen's centre
//   screen clickat <x> <y>               press and release the left button at that point of the screen
//   set look <yaw> <pitch>               turn the player's view (degrees; pitch -90 up .. 90 down)
//   set gliding|flying|swimming true|false   elytra flight, creative flight, sprint-swimming
//   wear head|chest|legs|feet <item id>|empty   put a fresh stack of that item (e.g. minecraft:iron_chestplate) in the armor slot
//   modmenu <mod id>                     open the mod's config screen from its `modmenu` entrypoint (a ModMenuApi), as Mod Menu would
//   quit                                 (end of input does the same)
// A line that opens or closes a screen also prints `screen: <class> '<title>'` (or `screen: none`).
package net.minecraft.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1074;
import net.minecraft.class_1144;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_5498;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;
import net.minecraft.class_761;
import net.minecraft.class_776;
import net.minecraft.class_7923;
import net.minecraft.class_824;
import net.minecraft.class_898;
import net.minecraft.class_918;

public final class HostSession {
    private static final class_2338 BLOCK_AHEAD = new class_2338(0, 1, 2);
    private static final class_2960 WATER = class_2960.method_60655("minecraft", "water");
    private final JsonObject modJson;
    private final PrintStream out;
    private final class_310 client;
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private final FabricClientCommandSource source;
    private final List<class_304> letGoAfterTick = new ArrayList<>();
    private int ticks;
    private int soundsPrinted;

    private HostSession(JsonObject modJson, Path gameDir, PrintStream out) {
        this.modJson = modJson;
        this.out = out;
        String id = modJson.get("id").getAsString();
        FabricLoader.getInstance().standInAddMod(new ModContainer(id, modJson.has("name") ? modJson.get("name").getAsString() : id));
        client = new class_310(gameDir.toFile());
        client.field_1772 = new class_327();
        client.soundManager = new class_1144();
        client.itemRenderer = new class_918();
        client.blockRenderer = new class_776();
        client.blockEntityRenderDispatcher = new class_824();
        client.entityRenderDispatcher = new class_898(client.field_1690, client.method_31974(), client.blockRenderer);
        client.field_1773 = new class_757(client, new class_759(client.entityRenderDispatcher, client.itemRenderer), new class_761(client));
        source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                out.println(message.getString());
            }
        };
    }

    public static int run(JsonObject modJson, Path gameDir, List<Path> packFolders, InputStream in, PrintStream out) throws IOException {
        HostSession session = new HostSession(modJson, gameDir, out);
        for (String entrypoint : session.entrypoints("client")) session.initialize(entrypoint);
        session.reloadResources(packFolders);
        session.joinWorld();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            class_437 screen = session.client.field_1755;
            try {
                session.play(line);
            } catch (RuntimeException e) {
                out.println("failed: " + line + ": " + e);
            }
            if (session.client.field_1755 != screen) session.printScreen();
        }
        return 0;
    }

    private List<String> entrypoints(String kind) {
        List<String> names = new ArrayList<>();
        JsonObject all = modJson.getAsJsonObject("entrypoints");
        if (all != null && all.has(kind)) {
            for (JsonElement e : all.getAsJsonArray(kind)) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return names;
    }

    private Object instantiate(String className) {
        try {
            return Class.forName(className, true, HostSession.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            out.println("entrypoint could not be loaded: " + className + ": " + e);
            return null;
        }
    }

    private void initialize(String className) {
        try {
            if (instantiate(className) instanceof ClientModInitializer initializer) initializer.onInitializeClient();
        } catch (LinkageError e) {
            out.println("entrypoint could not be loaded: " + className + ": " + e);
        }
    }

    // Packs, lowest first: the class path folders holding assets/, the enabled built-in packs, then the pack folders given.
    private void reloadResources(List<Path> packFolders) throws IOException {
        List<Path> packs = new ArrayList<>(classPathFolders("assets"));
        for (ResourceManagerHelper.BuiltinPack pack : ResourceManagerHelper.builtinPacks()) {
            if (pack.activationType() != ResourcePackActivationType.NORMAL) {
                packs.addAll(classPathFolders("resourcepacks/" + pack.id().method_12832()));
            }
        }
        packs.addAll(packFolders);
        Map<String, String> lang = new LinkedHashMap<>();
        for (Path pack : packs) {
            Path assets = pack.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang/en_us.json");
                    if (!Files.isRegularFile(file)) continue;
                    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }
        class_1074.standInLoad(lang);
        client.standInSetResources(packs);
        for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(class_3264.field_14188).listeners()) {
            listener.method_14491(client.method_1478());
        }
        out.println("resources: " + client.method_1520().selected);
    }

    private static List<Path> classPathFolders(String resource) throws IOException {
        List<Path> roots = new ArrayList<>();
        Enumeration<URL> urls = HostSession.class.getClassLoader().getResources(resource);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (!url.getProtocol().equals("file")) continue;
            try {
                Path folder = Path.of(url.toURI());
                roots.add(resource.equals("assets") ? folder.getParent() : folder);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return roots;
    }

    // As the game does on joining a world: the client world with the local player in it, then the client commands.
    private void joinWorld() {
        class_638 world = new class_638();
        class_746 player = new class_746(world);
        world.entities.add(player);
        world.blocks.put(BLOCK_AHEAD, class_2246.field_10504.method_9564());
        client.field_1687 = world;
        client.field_1724 = player;
        client.blockEntityRenderDispatcher.level = world;
        client.blockEntityRenderDispatcher.camera = client.field_1773.method_19418();
        aim(false);
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
    }

    private void aim(boolean atBlock) {
        class_243 at = new class_243(BLOCK_AHEAD.method_10263() + 0.5, BLOCK_AHEAD.method_10264() + 0.5, BLOCK_AHEAD.method_10260());
        client.field_1765 = new class_3965(at, class_2350.field_11043, BLOCK_AHEAD, !atBlock);
        client.blockEntityRenderDispatcher.hitResult = client.field_1765;
    }

    private void play(String line) {
        if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                out.println("syntax error: " + e.getMessage());
            }
            return;
        }
        String[] w = line.split("\\s+");
        class_746 player = client.field_1724;
        String what = w[0] + (w.length > 1 ? " " + w[1] : "");
        switch (what) {
            case "hold main", "hold off" -> {
                class_1268 hand = w[1].equals("main") ? class_1268.field_5808 : class_1268.field_5810;
                class_1799 stack = freshStack(w[2]);
                if (stack != null) player.setStackInHand(hand, stack);
            }
            case "set onground" -> player.onGround = flag(w[2]);
            case "set water" -> player.touchingWater = flag(w[2]);
            case "set climbing" -> player.climbing = flag(w[2]);
            case "set submerged" -> {
                if (flag(w[2])) {
                    player.touchingWater = true;
                    player.submergedIn.add(class_3486.field_15517);
                } else {
                    player.submergedIn.remove(class_3486.field_15517);
                }
            }
            case "set sneaking" -> {
                player.sneaking = flag(w[2]);
                player.pose = player.sneaking ? class_1297.Pose.CROUCHING : class_1297.Pose.STANDING;
            }
            case "set sprinting" -> player.sprinting = flag(w[2]);
            case "set pose" -> player.pose = class_1297.Pose.valueOf(w[2].toUpperCase(Locale.ROOT));
            case "set onfire" -> player.onFire = flag(w[2]);
            case "set frozen" -> player.frozenTicks = Integer.parseInt(w[2]);
            case "set velocity" -> player.method_18800(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "set view" -> client.field_1690.method_31043(switch (w[2]) {
                case "first" -> class_5498.field_26664;
                case "third" -> class_5498.THIRD_PERSON_BACK;
                case "front" -> class_5498.THIRD_PERSON_FRONT;
                default -> throw new IllegalArgumentException("view first|third|front");
            });
            case "use start" -> {
                aim(false);
                client.field_1690.field_1904.standinPress();
            }
            case "use stop" -> client.field_1690.field_1904.standinRelease();
            case "attack" -> {
                aim(false);
                press(client.field_1690.field_1886);
            }
            case "mine start" -> {
                aim(true);
                client.field_1690.field_1886.standinPress();
            }
            case "mine stop" -> {
                client.field_1690.field_1886.standinRelease();
                aim(false);
            }
            case "use block" -> {
                aim(true);
                press(client.field_1690.field_1904);
            }
            case "screen list" -> {
                List<? extends class_364> children = client.field_1755 == null ? List.of() : client.field_1755.method_25396();
                for (int i = 0; i < children.size(); i++) out.println(i + ": " + describe(children.get(i)));
                if (client.field_1755 == null) out.println("no screen");
            }
            case "screen click" -> {
                if (widget(w[2]) instanceof class_339 widget) out.println(client.field_1755.standinClick(widget) ? "clicked " + w[2] : "nothing happened");
            }
            case "screen drag" -> {
                if (widget(w[2]) instanceof class_339 widget) client.field_1755.standinDrag(widget, Double.parseDouble(w[3]));
            }
            case "screen type" -> {
                if (widget(w[2]) instanceof class_364 child) {
                    client.field_1755.method_25395(child);
                    client.field_1755.standinType(line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "");
                }
            }
            case "screen close" -> {
                if (client.field_1755 != null) client.field_1755.method_25419();
            }
            case "screen scroll" -> {
                class_437 screen = client.field_1755;
                if (screen == null) out.println("no screen");
                else out.println(screen.method_25401(screen.field_22789 / 2.0, screen.field_22790 / 2.0, 0.0, Double.parseDouble(w[2]))
                        ? "scrolled " + w[2] : "nothing happened");
            }
            case "screen clickat" -> {
                if (client.field_1755 == null) out.println("no screen");
                else out.println(client.field_1755.standinClickAt(Double.parseDouble(w[2]), Double.parseDouble(w[3]))
                        ? "clicked at " + w[2] + " " + w[3] : "nothing happened");
            }
            case "set look" -> {
                player.yaw = Float.parseFloat(w[2]);
                player.pitch = Math.max(-90.0F, Math.min(90.0F, Float.parseFloat(w[3])));
            }
            case "set gliding" -> {
                player.fallFlying = flag(w[2]);
                player.pose = player.fallFlying ? class_1297.Pose.FALL_FLYING : class_1297.Pose.STANDING;
            }
            case "set flying" -> player.method_31549().field_7479 = flag(w[2]);
            case "set swimming" -> {
                player.swimming = flag(w[2]);
                player.pose = player.swimming ? class_1297.Pose.SWIMMING : class_1297.Pose.STANDING;
            }
            case "wear head", "wear chest", "wear legs", "wear feet" -> {
                class_1799 stack = freshStack(w[2]);
                if (stack == null) return;
                class_1304 slot = switch (w[1]) {
                    case "head" -> class_1304.HEAD;
                    case "chest" -> class_1304.field_6174;
                    case "legs" -> class_1304.LEGS;
                    default -> class_1304.FEET;
                };
                player.equipment.put(slot, stack);
            }
            default -> {
                if (w[0].equals("tick")) {
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    for (int i = 0; i < n; i++) tick();
                } else if (w[0].equals("key") && w.length == 2) {
                    class_304 binding = class_304.standinByName(w[1]);
                    if (binding == null) out.println("no key binding " + w[1]);
                    else press(binding);
                } else if (w[0].equals("modmenu") && w.length == 2) {
                    openModMenuScreen(w[1]);
                } else if (w[0].equals("place") && w.length == 5) {
                    place(new class_2338(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w[4]);
                } else if (w[0].equals("ride") && w.length == 2) {
                    ride(w[1]);
                } else if (w[0].equals("hit") && w.length == 1) {
                    hit();
                } else {
                    out.println("unknown line: " + line);
                }
            }
        }
    }

    // The world's block and fluid at a position: water is the water block holding a water source.
    private void place(class_2338 pos, String what) {
        class_2960 id = class_2960.method_60654(what);
        class_2248 block = class_7923.field_41175.method_17966(id).orElse(null);
        if (block == null) {
            out.println("no block " + what);
            return;
        }
        client.field_1687.blocks.remove(pos);
        client.field_1687.fluids.remove(pos);
        if (!block.air) client.field_1687.blocks.put(pos, block.method_9564());
        if (id.equals(WATER)) client.field_1687.fluids.put(pos, new class_3610(WATER));
    }

    // Right-clicking an entity to mount it: the entity stands at the player; `none` gets off.
    private void ride(String id) {
        class_746 player = client.field_1724;
        if (id.equals("none")) {
            player.vehicle = null;
            return;
        }
        class_1299<?> type = class_7923.field_41177.method_17966(class_2960.method_60654(id)).orElse(null);
        class_1297 entity = type == null ? null : type.method_5883(client.field_1687);
        if (entity == null) {
            out.println("no entity " + id);
            return;
        }
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        client.field_1687.entities.add(entity);
        client.field_1761.method_2905(player, entity, class_1268.field_5808);
    }

    // An attack on the player: a shield raised long enough blocks it, and the block sound plays where the player stands.
    private void hit() {
        class_746 player = client.field_1724;
        class_1799 using = player.method_6030();
        if (player.method_6115() && using.method_7976() == class_1839.field_8949 && using.method_7935(player) - player.method_6014() >= 5) {
            class_3414 sound = class_3414.method_47908(class_2960.method_60655("minecraft", "item.shield.block"));
            client.field_1687.method_8486(player.method_23317(), player.method_23318(), player.method_23321(), sound, class_3419.field_15245, 1.0F, 1.0F, false);
        }
    }

    // A fresh stack of the named item, the empty stack for `empty`, or null (after saying so) for an unknown item.
    private class_1799 freshStack(String word) {
        if (word.equals("empty")) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60654(word)).orElse(null);
        if (item == null) out.println("no item " + word);
        return item == null ? null : new class_1799(item);
    }

    private static boolean flag(String word) {
        if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException("true|false expected");
        return word.equals("true");
    }

    private void press(class_304 binding) {
        binding.standinPress();
        letGoAfterTick.add(binding);
    }

    private Object widget(String number) {
        List<? extends class_364> children = client.field_1755 == null ? List.of() : client.field_1755.method_25396();
        int i = Integer.parseInt(number);
        if (i >= 0 && i < children.size()) return children.get(i);
        out.println("no widget " + number);
        return null;
    }

    private static String describe(class_364 child) {
        return child instanceof class_339 widget ? widget.describe() : child.getClass().getSimpleName();
    }

    private void printScreen() {
        class_437 screen = client.field_1755;
        out.println(screen == null ? "screen: none" : "screen: " + screen.getClass().getSimpleName() + " '" + screen.field_22785.getString() + "'");
    }

    // Mod Menu's part: the `modmenu` entrypoint's config screen factory builds the screen, on top of the open one.
    private void openModMenuScreen(String modId) {
        List<String> names = modId.equals(modJson.get("id").getAsString()) ? entrypoints("modmenu") : List.of();
        if (names.isEmpty()) out.println("no modmenu entrypoint for " + modId);
        else if (instantiate(names.get(0)) instanceof ModMenuApi api) client.method_1507(api.getModConfigScreenFactory().create(client.field_1755));
    }

    // One game tick (input, player, open screen), END_CLIENT_TICK, then one frame: the world and hands, then the open screen.
    private void tick() {
        client.method_1574();
        if (client.field_1755 != null) client.field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        letGoAfterTick.forEach(class_304::standinRelease);
        letGoAfterTick.clear();
        client.deltaTracker.tickDelta = 1.0F;
        client.field_1773.method_3188(client.deltaTracker);
        if (client.field_1755 != null) client.field_1755.method_25394(new class_332(), 0, 0, 1.0F);
        out.println("tick " + ++ticks);
        for (String drawn : DrawLog.drain()) out.println("  " + drawn);
        for (; soundsPrinted < client.soundManager.played.size(); soundsPrinted++) {
            out.println("  sound " + client.soundManager.played.get(soundsPrinted).method_4775());
        }
    }
}
