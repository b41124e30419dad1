package punchy.client.command;

import net.fabricmc.api.ClientModInitializer;

import punchy.config.PunchyConfig;

/** Starts only the config and the /punchy commands, as PunchyClient.init and PunchyFabricClient do. */
public class CommandsEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PunchyConfig.load();
        PunchyCommands.register();
    }
}
