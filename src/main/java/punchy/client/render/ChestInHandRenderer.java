/*
 * Draws a held chest-like block item by building a throwaway block entity at the origin and
 * passing it to that entity's renderer, with lid openness driven by per-hand physics. isChest
 * accepts block items whose block is one of three block classes. createBlockEntity picks an
 * openness-overriding subclass for three specific blocks, or falls back to the block's own entity
 * factory. Openness comes from InHandLidPhysics, is kept per hand in two maps, and is forced to
 * zero when compat disables physics for that chest target. Drawing runs inside a
 * ChestInHandContext push/pop pair.
 */
package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2531;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2611;
import net.minecraft.class_2646;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4739;
import net.minecraft.class_824;
import net.minecraft.class_827;

import punchy.compat.EmfEtfCemCompat;

public final class ChestInHandRenderer {
    private static final class_2338 ORIGIN = class_2338.field_10980;
    /**
     * Per-hand lid state handed to updateLid, so each hand's lid eases on its own.
     */
    private static final EnumMap<class_1268, Float> LID_OPEN = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, Long> LID_LAST_UPDATE = new EnumMap<>(class_1268.class);

    private ChestInHandRenderer() {
    }

    public static boolean isChestStack(class_1799 stack) {
        return isChest(stack);
    }

    /**
     * Returns false without drawing whenever the item is not chest-like or any client object is
     * missing.
     */
    public static boolean tryRender(class_1799 stack, class_1268 hand, class_4587 matrices, class_4597 buffer, int light) {
        if (!isChest(stack)) {
            return false;
        }
        class_2680 state = chestState(stack);
        if (state == null) {
            return false;
        }
        // A new block entity is built on every call; only lid openness carries over between
        // frames, through the maps.
        class_2586 blockEntity = createBlockEntity(state);
        if (blockEntity == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        class_1937 level = client.field_1687;
        // The world is attached only when one exists; rendering goes on without it.
        if (level != null) {
            blockEntity.method_31662(level);
        }
        class_824 dispatcher = client.method_31975();
        if (dispatcher == null) {
            return false;
        }
        class_827<class_2586> renderer = dispatcher.method_3550(blockEntity);
        if (renderer == null) {
            return false;
        }
        // A null compat target leaves lid physics on.
        EmfEtfCemCompat.ProxyPhysicsTarget proxyTarget = EmfEtfCemCompat.resolveChestTarget(state.method_26204());
        boolean disablePhysics = proxyTarget != null && EmfEtfCemCompat.disableProxyPhysics(proxyTarget);
        float open;
        if (disablePhysics) {
            open = 0.0f;
        } else {
            float target = InHandLidPhysics.computeFallTarget(client.field_1724);
            open = InHandLidPhysics.updateLid(LID_OPEN, LID_LAST_UPDATE, hand, target);
        }
        // Only the three subclasses receive the computed openness; entities from the fallback
        // factory keep their own.
        if (blockEntity instanceof PunchyChestBlockEntity chest) {
            chest.punchy$setOpen(open);
        } else if (blockEntity instanceof PunchyTrappedChestBlockEntity trapped) {
            trapped.punchy$setOpen(open);
        } else if (blockEntity instanceof PunchyEnderChestBlockEntity ender) {
            ender.punchy$setOpen(open);
        }
        // The pop is in finally, so the context is unwound even if the renderer throws.
        ChestInHandContext.push();
        try {
            renderer.method_3569(blockEntity, 0.0f, matrices, buffer, light, class_4608.field_21444);
        } finally {
            ChestInHandContext.pop();
        }
        return true;
    }

    private static boolean isChest(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (!(stack.method_7909() instanceof class_1747 blockItem)) {
            return false;
        }
        class_2248 block = blockItem.method_7711();
        return block instanceof class_4739 || block instanceof class_2336 || block instanceof class_2531;
    }

    /**
     * Always uses the block's default state, so any stack data that would change the state is
     * ignored.
     */
    private static class_2680 chestState(class_1799 stack) {
        if (!(stack.method_7909() instanceof class_1747 blockItem)) {
            return null;
        }
        class_2248 block = blockItem.method_7711();
        return block.method_9564();
    }

    /**
     * Exact block identity chooses the subclass. Any other block implementing class_2343 gets its
     * factory result; anything else gets null, which makes tryRender return false.
     */
    private static class_2586 createBlockEntity(class_2680 state) {
        class_2248 block = state.method_26204();
        if (block == class_2246.field_10443) {
            return new PunchyEnderChestBlockEntity(ORIGIN, state);
        }
        if (block == class_2246.field_10380) {
            return new PunchyTrappedChestBlockEntity(ORIGIN, state);
        }
        if (block == class_2246.field_10034) {
            return new PunchyChestBlockEntity(ORIGIN, state);
        }
        if (block instanceof class_2343 entityBlock) {
            return entityBlock.method_10123(ORIGIN, state);
        }
        return null;
    }

    /**
     * Overrides method_11274 to return the set openness for any partial tick instead of the
     * entity's own lid state.
     */
    private static final class PunchyChestBlockEntity extends class_2595 {
        private float punchy$open;

        private PunchyChestBlockEntity(class_2338 pos, class_2680 state) {
            super(pos, state);
        }

        private void punchy$setOpen(float open) {
            this.punchy$open = open;
        }

        @Override
        public float method_11274(float partialTicks) {
            return this.punchy$open;
        }
    }

    /**
     * Same openness override as above, for the class_2646 entity built for class_2246.field_10380.
     */
    private static final class PunchyTrappedChestBlockEntity extends class_2646 {
        private float punchy$open;

        private PunchyTrappedChestBlockEntity(class_2338 pos, class_2680 state) {
            super(pos, state);
        }

        private void punchy$setOpen(float open) {
            this.punchy$open = open;
        }

        @Override
        public float method_11274(float partialTicks) {
            return this.punchy$open;
        }
    }

    /**
     * Same openness override, for the class_2611 entity built for class_2246.field_10443.
     */
    private static final class PunchyEnderChestBlockEntity extends class_2611 {
        private float punchy$open;

        private PunchyEnderChestBlockEntity(class_2338 pos, class_2680 state) {
            super(pos, state);
        }

        private void punchy$setOpen(float open) {
            this.punchy$open = open;
        }

        @Override
        public float method_11274(float partialTicks) {
            return this.punchy$open;
        }
    }
}
