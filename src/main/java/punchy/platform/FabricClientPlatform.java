/*
 * Implements IClientPlatform with Fabric API calls, so code written against the interface
 * registers through Fabric without using Fabric types itself. Key mappings go to KeyBindingHelper
 * and tick handlers go to the end-of-client-tick event. Reload handlers are wrapped in a
 * synchronous reload listener for the class_3264.field_14188 resource type.
 */
package punchy.platform;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import punchy.platform.services.IClientPlatform;

public class FabricClientPlatform implements IClientPlatform {
    @Override
    public void registerKeyMapping(class_304 mapping) {
        KeyBindingHelper.registerKeyBinding(mapping);
    }

    @Override
    public void registerClientTickEnd(Consumer<class_310> handler) {
        // The lambda adapts Fabric's callback to the Consumer and passes it the class_310 instance
        // at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> handler.accept(minecraft));
    }

    @Override
    public void registerReloadListener(class_2960 id, Consumer<class_3300> handler) {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return id;
            }

            @Override
            public void method_14491(class_3300 resourceManager) {
                handler.accept(resourceManager);
            }
        });
    }
}
