/*
 * Client entry point that, on initialisation, registers the mod's bundled resource pack and then
 * runs the client setup and command registration.
 */
package punchy.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import punchy.client.PunchyClient;
import punchy.client.command.PunchyCommands;

public class PunchyFabricClient implements ClientModInitializer {
	private static final class_2960 BUILTIN_PACK_ID = class_2960.method_60655("punchy", "punchy");

	@Override
	public void onInitializeClient() {
		// The pack is registered only when the loader finds a mod container with id punchy,
		// otherwise this step is skipped without error; it is shown under a literal name prefixed
		// with a colour formatting code and is enabled by default.
		FabricLoader.getInstance().getModContainer("punchy").ifPresent(container ->
				ResourceManagerHelper.registerBuiltinResourcePack(
						BUILTIN_PACK_ID,
						container,
						class_2561.method_43470("§bPunchy!"),
						ResourcePackActivationType.DEFAULT_ENABLED
				)
		);

		PunchyClient.init();
		PunchyCommands.register();
	}
}
