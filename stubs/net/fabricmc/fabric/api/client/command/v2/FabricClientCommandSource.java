// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command, and where its replies go.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);
}
