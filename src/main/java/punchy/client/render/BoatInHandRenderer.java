/*
 * Draws a held boat item as an entity instance, with an optional chest inside it. tryRender keeps
 * one cached entity per hand, rebuilt only when the item changes. It copies the player's vertical
 * velocity onto the entity, resets per-frame lid flags through BoatLidState, then draws the entity
 * scaled and turned inside a BoatInHandContext push/pop pair. For chest items, a fresh chest block
 * entity with overridden openness is drawn at the pose the boat recorded; lid openness is kept per
 * hand in two maps. It returns false and draws nothing when the item is not a class_1749, when the
 * beryl mod is loaded and the item id ends in _boat, or when client objects are missing.
 */
package punchy.client.render;

import java.lang.reflect.Method;
import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_1690;
import net.minecraft.class_1749;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_824;
import net.minecraft.class_827;
import net.minecraft.class_898;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.BoatItemAccessor;
import punchy.platform.Services;

public final class BoatInHandRenderer {
    private static final String BERYL_MOD_ID = "beryl";

    /**
     * One cached entity per hand, so each hand can show a different boat without building a new
     * entity every frame.
     */
    private static final EnumMap<class_1268, BoatCache> CACHE = new EnumMap<>(class_1268.class);
    /**
     * Per-hand chest openness and last update time, passed to InHandLidPhysics.updateLid as its
     * stored state.
     */
    private static final EnumMap<class_1268, Float> CHEST_LID_OPEN = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(class_1268.class);
    /**
     * This scale is pushed before the chest is drawn, so it applies to both the boat and its
     * chest.
     */
    private static final float SCALE = 0.6f;
    private static final float ROT_Y = (float) Math.PI;

    private BoatInHandRenderer() {
    }

    public static boolean isBoatStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        return stack.method_7909() instanceof class_1749;
    }

    /**
     * Each return before the matrix push leaves the matrix stack untouched; every push made here
     * is matched by a pop before returning true.
     */
    public static boolean tryRender(class_1799 stack, class_1268 hand, class_4587 matrices, class_4597 buffer, int light) {
        if (!(stack.method_7909() instanceof class_1749 boatItem)) {
            return false;
        }
        if (shouldUseVanillaBoatRender(stack)) {
            return false;
        }
        BoatItemAccessor accessor = (BoatItemAccessor) boatItem;
        boolean hasChest = accessor.punchy$hasChest();
        boolean disablePhysics = false;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return false;
        }
        // The velocity and angles set below are written to the cached entity, so they stay on it
        // until the next frame overwrites them.
        BoatCache cache = CACHE.computeIfAbsent(hand, h -> new BoatCache());
        class_1690 boat = cache.resolve(boatItem, stack, client);
        if (boat == null) {
            return false;
        }
        // Only the player's vertical speed is copied; the horizontal components are always zero.
        if (client.field_1724 != null) {
            double vy = disablePhysics ? 0.0 : client.field_1724.method_18798().field_1351;
            boat.method_18800(0.0, vy, 0.0);
        }
        // Runs after the velocity write and copies the current angles into field_5982 and
        // field_6004, so the old-angle fields match the current ones when the entity is drawn.
        stabilizeBoat(boat, disablePhysics);

        // Lid flags are set fresh each frame, with lidApplied false and the current vertical
        // speed, before the entity renderer runs.
        if (boat instanceof BoatLidState lidState) {
            lidState.punchy$setInHand(true);
            lidState.punchy$setVy(boat.method_18798().field_1351);
            lidState.punchy$setChestBoat(hasChest);
            lidState.punchy$setLidApplied(false);
        }

        class_898 dispatcher = client.method_1561();
        if (dispatcher == null) {
            return false;
        }

        float partialTicks = client.method_60646().method_60637(true);

        // InHandFallPhysics gives a per-hand offset that is scaled by 0.3; e.g. 0.5 lifts the
        // whole model by 0.15.
        float fallOffset = disablePhysics ? 0.0f : InHandFallPhysics.update(client.field_1724, hand) * 0.3f;

        matrices.method_22903();
        if (fallOffset != 0.0f) {
            matrices.method_46416(0.0f, fallOffset, 0.0f);
        }
        matrices.method_22905(SCALE, SCALE, SCALE);
        matrices.method_22907(class_7833.field_40716.rotation(ROT_Y));
        // The context pop sits in finally, so a renderer that throws still unwinds the context.
        BoatInHandContext.push();
        try {
            // Drawn at the local origin using the entity's own yaw; the chest is drawn afterwards
            // on the same scaled, rotated matrix so it follows the boat.
            dispatcher.method_3954(boat, 0.0, 0.0, 0.0, boat.method_36454(), partialTicks, matrices, buffer, light);
            if (hasChest) {
                ChestProxyTuning.Kind chestKind = resolveChestProxyKind(stack);
                renderChestInBoat(hand, boat, matrices, buffer, client, chestKind, light, disablePhysics);
            }
        } finally {
            BoatInHandContext.pop();
        }
        matrices.method_22909();
        return true;
    }

    /**
     * Holds the last stack and entity for one hand; stacks are compared by item identity, so
     * changes to count or other stack data reuse the same entity.
     */
    private static final class BoatCache {
        private class_1799 lastStack;
        private class_1690 lastBoat;

        class_1690 resolve(class_1749 boatItem, class_1799 stack, class_310 client) {
            if (lastBoat == null || lastStack == null || lastStack.method_7909() != stack.method_7909()) {
                lastStack = stack;
                lastBoat = createBoat(boatItem, client);
            }
            return lastBoat;
        }
    }

    /**
     * Builds an entity at the origin of the current world with the accessor's type and a yaw of
     * 180; returns null when there is no world or the item exposes no type.
     */
    private static class_1690 createBoat(class_1749 boatItem, class_310 client) {
        if (boatItem == null || client == null || client.field_1687 == null) {
            return null;
        }
        BoatItemAccessor accessor = (BoatItemAccessor) boatItem;
        class_1690.class_1692 type = accessor.punchy$getType();
        if (type == null) {
            return null;
        }
        class_1690 boat = new class_1690(client.field_1687, 0.0, 0.0, 0.0);
        boat.method_47884(type);
        boat.method_36456(180.0f);
        return boat;
    }

    /**
     * Builds a new chest block entity every call at position field_10980 with the default state of
     * class_2246.field_10034, so only lid openness persists between frames.
     */
    private static void renderChestInBoat(class_1268 hand, class_1690 boat, class_4587 matrices, class_4597 buffer,
                                          class_310 client, ChestProxyTuning.Kind chestKind, int light, boolean disablePhysics) {
        if (client == null || client.field_1687 == null) {
            return;
        }
        class_824 dispatcher = client.method_31975();
        if (dispatcher == null) {
            return;
        }
        class_2680 state = class_2246.field_10034.method_9564();
        PunchyChestBlockEntity chest = new PunchyChestBlockEntity(class_2338.field_10980, state);
        chest.method_31662(client.field_1687);
        class_827<PunchyChestBlockEntity> renderer = dispatcher.method_3550(chest);
        if (renderer == null) {
            return;
        }
        // A null kind falls back to BOAT, and a missing profile means no chest is drawn.
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestKind != null ? chestKind : ChestProxyTuning.Kind.BOAT);
        if (profile == null) {
            return;
        }
        boolean disableProxyPhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
        // Openness is zero when either flag turns physics off; otherwise updateLid eases this
        // hand's stored value toward the fall-derived target.
        float target = disablePhysics || disableProxyPhysics ? 0.0f : InHandLidPhysics.computeFallTarget(client.field_1724);
        float open = disablePhysics || disableProxyPhysics
                ? 0.0f
                : InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
        chest.punchy$setOpen(open);
        matrices.method_22903();
        // Transform order: boat base, recorded chest pose, profile offset, profile rotations about
        // X, Y and Z, then profile scale; changing the order moves the chest.
        applyBoatTransforms(boat, matrices, false);
        if (!disablePhysics) {
            applyChestPose(boat, matrices);
        }
        matrices.method_46416(profile.offX, profile.offY, profile.offZ);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ));
        matrices.method_22905(profile.scale, profile.scale, profile.scale);
        // Partial tick 0 has no effect on openness, because the subclass's method_11274 returns
        // the set value.
        renderer.method_3569(chest, 0.0f, matrices, buffer, light, class_4608.field_21444);
        matrices.method_22909();
    }

    /**
     * Returns RAFT only for a registry path ending in _chest_raft; empty stacks, unknown ids and
     * all other paths give BOAT.
     */
    private static ChestProxyTuning.Kind resolveChestProxyKind(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return ChestProxyTuning.Kind.BOAT;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null) {
            return ChestProxyTuning.Kind.BOAT;
        }
        String path = id.method_12832();
        if (path.endsWith("_chest_raft")) {
            return ChestProxyTuning.Kind.RAFT;
        }
        return ChestProxyTuning.Kind.BOAT;
    }

    /**
     * Lifts by 0.375, rotates by 180 minus yaw, then by a fixed 90 degrees; with the 180 yaw from
     * createBoat the first rotation is 0. flip mirrors X and Y.
     */
    private static void applyBoatTransforms(class_1690 boat, class_4587 matrices, boolean flip) {
        float yRot = boat != null ? boat.method_36454() : 0.0f;
        matrices.method_46416(0.0f, 0.375f, 0.0f);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yRot));
        if (flip) {
            matrices.method_22905(-1.0f, -1.0f, 1.0f);
        }
        matrices.method_22907(class_7833.field_40716.rotationDegrees(90.0f));
    }

    /**
     * Uses the chest pose the boat stored through BoatLidState, only when it is flagged valid.
     * Positions are divided by 16 (e.g. 8 becomes 0.5), and rotations are applied as radians.
     */
    private static void applyChestPose(class_1690 boat, class_4587 matrices) {
        if (!(boat instanceof BoatLidState lidState)) {
            return;
        }
        if (!lidState.punchy$isChestPoseValid()) {
            return;
        }
        float x = lidState.punchy$getChestX() / 16.0f;
        float y = lidState.punchy$getChestY() / 16.0f;
        float z = lidState.punchy$getChestZ() / 16.0f;
        matrices.method_46416(x, y, z);
        matrices.method_22907(class_7833.field_40714.rotation(lidState.punchy$getChestRotX()));
        matrices.method_22907(class_7833.field_40716.rotation(lidState.punchy$getChestRotY()));
        matrices.method_22907(class_7833.field_40718.rotation(lidState.punchy$getChestRotZ()));
    }

    /**
     * Each reflective setter sits in its own try, so a missing method skips only that one.
     * getMethod finds only public methods with exactly these names and parameter types.
     */
    private static void stabilizeBoat(class_1690 boat, boolean disablePhysics) {
        if (boat == null) {
            return;
        }
        boat.field_5982 = boat.method_36454();
        boat.field_6004 = boat.method_36455();

        if (disablePhysics) {
            try {
                Method m = boat.getClass().getMethod("setPaddleState", boolean.class, boolean.class);
                m.invoke(boat, false, false);
            } catch (Throwable ignored) {
            }
            try {
                Method m = boat.getClass().getMethod("setHurtTime", int.class);
                m.invoke(boat, 0);
            } catch (Throwable ignored) {
            }
            try {
                Method m = boat.getClass().getMethod("setDamage", float.class);
                m.invoke(boat, 0.0f);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True only when the beryl mod is loaded and the item path ends in _boat; e.g. a path ending
     * _chest_boat also ends in _boat, while one ending _chest_raft matches neither suffix.
     */
    private static boolean shouldUseVanillaBoatRender(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (Services.PLATFORM == null || !Services.PLATFORM.isModLoaded(BERYL_MOD_ID)) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null) {
            return false;
        }
        String path = id.method_12832();
        return path.endsWith("_boat") || path.endsWith("_chest_boat");
    }

    /**
     * Chest block entity whose method_11274 returns the stored openness for any partial tick, so
     * the caller sets the lid directly.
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
}
