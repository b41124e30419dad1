/*
 * Picks the resource-pack model for a held stack and reads data from it, delegating lookups to
 * ResourcePackGeoRegistry and ResourcePackItemModelRegistry. onResourcesReload does nothing.
 */
package punchy.client.modelparts;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

import punchy.client.model.ItemModelDefinition;
import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;

final class SelectionStateMachine {
    void onResourcesReload() {
    }

    class_2960 resolveModelId(class_1799 stack, class_1657 player) {
        // A null or empty stack, or a null player, yields null without asking the registry.
        if (stack == null || stack.method_7960() || player == null) return null;
        return ResourcePackGeoRegistry.getModelForTarget(stack, player);
    }

    ItemModelDefinition getItemModel(class_2960 modelId) {
        return ResourcePackItemModelRegistry.getModel(modelId);
    }

    /**
     * Resolves the model id, then its definition, and returns 0 as soon as either is null.
     */
    int getModelWorldEmission(class_1657 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) return 0;
        class_2960 modelId = resolveModelId(stack, player);
        if (modelId == null) return 0;
        ItemModelDefinition model = getItemModel(modelId);
        if (model == null) return 0;

        // Highest light emission among elements that light the world
        int max = 0;
        // For example, elements with emission 7 (world light) and 12 (no world light) give 7. No
        // lighting elements give 0.
        for (ItemModelDefinition.Element element : model.getElements()) {
            if (!element.hasWorldLight()) continue;
            max = Math.max(max, element.getLightEmission());
        }
        return max;
    }
}
