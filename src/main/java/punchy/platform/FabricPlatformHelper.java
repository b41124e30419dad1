/*
 * Answers IPlatformHelper's platform questions on Fabric by asking the Fabric loader which mods
 * are present and what their metadata names them.
 */
package punchy.platform;

import net.fabricmc.loader.api.FabricLoader;

import punchy.platform.services.IPlatformHelper;

public class FabricPlatformHelper implements IPlatformHelper {
    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String getModDisplayName(String modId) {
        // Null when no mod with that id is loaded.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(null);
    }
}
