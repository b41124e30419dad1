/*
 * Animation step of ModelPartsSystem: forwards each client tick to ItemAnimationManager.
 */
package punchy.client.modelparts;

import net.minecraft.class_310;

import punchy.client.animation.ItemAnimationManager;

final class AnimationStateMachine {
    void tick(class_310 client) {
        ItemAnimationManager.tick(client);
    }
}
