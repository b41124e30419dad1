// Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners per resource type and the mods' built-in packs.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    public record BuiltinPack(class_2960 id, ModContainer container, class_2561 name, ResourcePackActivationType activationType) {
    }

    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new HashMap<>();
    private static final List<BuiltinPack> BUILTIN_PACKS = new ArrayList<>();
    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    public List<SimpleSynchronousResourceReloadListener> listeners() {
        return listeners;
    }

    /**
     * Always records the pack and returns true; Fabric returns false and registers nothing when
     * the mod has no pack folder for that id.
     */
    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, class_2561 name, ResourcePackActivationType activationType) {
        BUILTIN_PACKS.add(new BuiltinPack(id, container, name, activationType));
        return true;
    }

    public static List<BuiltinPack> builtinPacks() {
        return BUILTIN_PACKS;
    }
}
