// Stand-in for Fabric API's ClientCommandRegistrationCallback: mods add their client commands to the dispatcher here.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    // registryAccess stands for the game's command registry access; no caller reads it, so it stays untyped.
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);

    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess);
    });
}
