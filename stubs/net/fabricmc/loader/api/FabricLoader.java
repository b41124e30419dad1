// Stand-in for Fabric Loader's FabricLoader: the mods the host loaded.
package net.fabricmc.loader.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    // Stand-in only: the host names the mods it loaded.
    public void standInAddMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }
}
