/*
 * Single entry point for resource-pack model parts, exposed as one shared instance. Every public
 * method first checks the config switch. While the switch is set, the method returns a neutral
 * value (null, false or 0) or does nothing; otherwise it forwards to one of four package-private
 * state machines. Reloads go to resources and then selection, ticks go to animation, model lookups
 * and light emission go to selection, and drawing goes to render.
 */
package punchy.client.modelparts;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;

import punchy.client.model.ItemModelDefinition;
import punchy.config.PunchyConfig;

public final class ModelPartsSystem {
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();

    private final ResourceStateMachine resources = new ResourceStateMachine();
    private final SelectionStateMachine selection = new SelectionStateMachine();
    private final AnimationStateMachine animation = new AnimationStateMachine();
    private final RenderStateMachine render = new RenderStateMachine();

    private ModelPartsSystem() {}

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    /**
     * Resources load before selection hears of the reload, so selection works against the freshly
     * loaded registries.
     */
    public void onResourceReload(class_3300 manager) {
        if (PunchyConfig.disableResourcePackModelParts()) return;
        resources.load(manager);
        selection.onResourcesReload();
    }

    public void tick(class_310 client) {
        if (PunchyConfig.disableResourcePackModelParts()) return;
        animation.tick(client);
    }

    public class_2960 resolveItemModelId(class_1799 stack, class_1657 player) {
        if (PunchyConfig.disableResourcePackModelParts()) return null;
        return selection.resolveModelId(stack, player);
    }

    public ItemModelDefinition getItemModel(class_2960 modelId) {
        if (PunchyConfig.disableResourcePackModelParts()) return null;
        return selection.getItemModel(modelId);
    }

    /**
     * Returns false when the switch is set; otherwise it returns whatever the custom renderer
     * reports.
     */
    public boolean tryRenderItem(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack,
                                 class_4597 buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        if (PunchyConfig.disableResourcePackModelParts()) return false;
        return render.tryRenderItem(stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
    }

    /**
     * A result of 0 means either no emission or that the feature is switched off.
     */
    public int getModelWorldEmission(class_1657 player, class_1799 stack) {
        if (PunchyConfig.disableResourcePackModelParts()) return 0;
        return selection.getModelWorldEmission(player, stack);
    }
}
