/*
 * Draws certain held item stacks as animated block models in the hand instead of flat items. One
 * stack type becomes a class_2246.field_10485 block plus a per-arm class_2605 block entity whose
 * animation fields are advanced here. Two other stack types become a base block with a head block
 * that extends when isRedstoneBlock matches the block at the player's feet, and lifts while the
 * player is falling. renderIfSupported picks the path, pushes poses and draws through the client
 * block renderer and the block-entity dispatcher. All state is static and kept per arm in
 * EnumMaps, so the two hands animate independently, while glyph particles share one list that ages
 * once per world tick and are placed by mapping world positions into the current pose's local
 * space.
 */
package punchy.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1047;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2605;
import net.minecraft.class_2665;
import net.minecraft.class_2671;
import net.minecraft.class_2680;
import net.minecraft.class_2764;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_746;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import punchy.client.debug.PunchyDebug;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;

public final class InHandBlockEntityRenderer {
    /**
     * Table transform inside the hand pose, applied in this order: offset, a 45 degree rotation
     * about field_40714, uniform scale, then a half-block shift that centres the unit block model.
     */
    private static final float ENCHANT_TABLE_SCALE = 0.52f;
    private static final float ENCHANT_TABLE_Y_OFFSET = -0.15f;
    private static final float ENCHANT_TABLE_Z_OFFSET = 0.05f;
    private static final float ENCHANT_TABLE_TILT_DEG = 45f;
    /**
     * Tuning for HeldBookState.updateFallPhysics. The book lifts by at most 0.65 units, closing
     * 10% of the gap per call while rising and 6% while settling back.
     */
    private static final float ENCHANT_BOOK_FLOAT_MAX = 0.65f;
    private static final float ENCHANT_BOOK_RISE_LERP = 0.10f;
    private static final float ENCHANT_BOOK_FALL_LERP = 0.06f;
    /**
     * The book stays closed until 20 ticks after the last (re)equip. A gap of more than 4 ticks
     * between sightings counts as a fresh equip.
     */
    private static final int ENCHANT_OPEN_DELAY_TICKS = 20;
    private static final int ENCHANT_REEQUIP_RESET_TICKS = 4;
    private static final float ENCHANT_BOOK_SCALE = 1.25f;
    /**
     * Local point above the table that particles fly to and that is turned into the world pivot.
     * BOOK_ATTRACT_Y is also the height of the book's scaling pivot.
     */
    private static final float BOOK_ATTRACT_X = 0.0f;
    private static final float BOOK_ATTRACT_Y = 0.75f;
    private static final float BOOK_ATTRACT_Z = 0.0f;
    /**
     * The head is raised by extension * PISTON_EXTEND_DISTANCE + fallOffset in the scaled model
     * space. The fall limits feed HeldPistonState.update.
     */
    private static final float PISTON_SCALE = 0.62f;
    private static final float PISTON_Y_OFFSET = -0.12f;
    private static final float PISTON_Z_OFFSET = 0.08f;
    private static final float PISTON_EXTEND_DISTANCE = 1.0f;
    private static final float PISTON_FALL_MAX = 0.65f;
    private static final float PISTON_FALL_SPEED_MAX = 0.6f;
    private static final float PISTON_FALL_DISTANCE_MAX = 6.0f;
    private static final float PISTON_FALL_RISE_LERP = 0.08f;
    private static final float PISTON_FALL_DROP_LERP = 0.35f;
    private static final class_2960 PARTICLE_ATLAS_ID = class_1059.field_17898;
    /**
     * Holds one block entity per arm. ensureEnchantingTable creates it lazily and replaces it when
     * the player's block position changes.
     */
    private static final EnumMap<class_1306, class_2605> ENCHANT_ENTITIES =
        new EnumMap<>(class_1306.class);
    /**
     * Shared by both arms; it is reassigned whenever ensureEnchantingTable builds an entity and is
     * drawn as the static table model.
     */
    private static class_2680 enchantingState = class_2246.field_10485.method_9564();
    private static final EnumMap<class_1306, HeldBookState> ENCHANT_STATES =
        new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, HeldPistonState> PISTON_STATES =
        new EnumMap<>(class_1306.class);
    /**
     * Last world pivot per arm and the world tick it was taken on, both written together by
     * updateHeldPivot.
     */
    private static final EnumMap<class_1306, class_243> HELD_PIVOT_WORLD =
        new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> HELD_PIVOT_TICK =
        new EnumMap<>(class_1306.class);
    /**
     * Particles from both hands share this list. lastParticleUpdateTick keeps them ageing once per
     * world tick, even though each hand renders every frame.
     */
    private static final List<HandEnchantParticle> HAND_PARTICLES = new ArrayList<>();
    private static long lastParticleUpdateTick = -1;

    private InHandBlockEntityRenderer() {
    }

    /**
     * Returns true only when one of the two custom paths drew the stack. A null or empty stack, a
     * null player, a matching item whose config toggle disables it, or any other item returns
     * false without touching the pose stack.
     */
    public static boolean renderIfSupported(class_1799 stack,
                                            class_746 player,
                                            class_1306 arm,
                                            class_4587 poseStack,
                                            class_4597 buffer,
                                            int combinedLight,
                                            float partialTicks) {
        if (stack == null || stack.method_7960() || player == null) {
            return false;
        }
        if (stack.method_31574(class_1802.field_8657)) {
            if (PunchyConfig.disableEnchantingTableModels()) return false;
            return renderEnchantingTable(player, arm, poseStack, buffer, combinedLight, partialTicks);
        }
        if (stack.method_31574(class_1802.field_8249) || stack.method_31574(class_1802.field_8105)) {
            if (PunchyConfig.disablePistonModels()) return false;
            return renderPiston(player, arm, stack, poseStack, buffer, combinedLight);
        }
        return false;
    }

    private static boolean renderEnchantingTable(class_746 player,
                                                 class_1306 arm,
                                                 class_4587 poseStack,
                                                 class_4597 buffer,
                                                 int combinedLight,
                                                 float partialTicks) {
        class_310 mc = class_310.method_1551();
        class_4184 camera = mc.field_1773.method_19418();
        class_1937 level = player.method_37908();
        if (level == null) {
            return false;
        }
        // A null arm falls back to field_6183 here and in the ENCHANT_STATES lookup, so the entity
        // and the book state always belong to the same arm.
        class_2605 enchantingTableEntity = ensureEnchantingTable(level, player.method_24515(), arm != null ? arm : class_1306.field_6183);
        if (enchantingTableEntity == null) {
            return false;
        }

        class_824 dispatcher = mc.method_31975();
        // The dispatcher gets the level, camera and mc.field_1765 before the renderer lookup and
        // the draw below.
        dispatcher.method_3549(level, camera, mc.field_1765);
        class_827<class_2605> renderer = dispatcher.method_3550(enchantingTableEntity);
        if (renderer == null) {
            return false;
        }

        // Two pushes happen here and two pops at the end. The first push holds the table transform
        // and the second holds the book-only transforms, so bookOffset and the 1.25 book scale
        // never affect the table model.
        poseStack.method_22903();
        poseStack.method_46416(0.0f, ENCHANT_TABLE_Y_OFFSET, ENCHANT_TABLE_Z_OFFSET);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(ENCHANT_TABLE_TILT_DEG));
        poseStack.method_22905(ENCHANT_TABLE_SCALE, ENCHANT_TABLE_SCALE, ENCHANT_TABLE_SCALE);
        // The block model spans 0..1 on each axis; shifting by half a block centres it on the
        // tilted, scaled origin.
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);
        class_776 blockRenderer = mc.method_1541();
        blockRenderer.method_3353(enchantingState, poseStack, buffer, combinedLight, class_4608.field_21444);
        poseStack.method_22903();

        HeldBookState state = ENCHANT_STATES.computeIfAbsent(arm != null ? arm : class_1306.field_6183, k -> new HeldBookState());
        // With physics disabled, the offset and every animated entity field are zeroed on every
        // frame, and neither book updates nor particles run below.
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.ENCHANTING_TABLE);
        if (disablePhysics) {
            state.bookOffset = 0.0f;
            resetEnchantingBookState(enchantingTableEntity);
        }
        if (state.bookOffset != 0.0f) {
            poseStack.method_46416(0.0f, state.bookOffset, 0.0f);
        }

        // Scales the book by 1.25 around (0.5, 0.75, 0.5): translating to that point, scaling, and
        // translating back keeps that point fixed.
        poseStack.method_46416(0.5f, BOOK_ATTRACT_Y, 0.5f);
        poseStack.method_22905(ENCHANT_BOOK_SCALE, ENCHANT_BOOK_SCALE, ENCHANT_BOOK_SCALE);
        poseStack.method_46416(-0.5f, -BOOK_ATTRACT_Y, -0.5f);

        Vector3f baseTarget = new Vector3f(BOOK_ATTRACT_X, BOOK_ATTRACT_Y, BOOK_ATTRACT_Z);
        // A per-hand tuning profile may move the particle target. Without a profile the copy of
        // baseTarget comes back unchanged.
        Vector3f localTarget = applyParticleProxy(new Vector3f(baseTarget), arm);
        if (PunchyDebug.DEBUG_POSITION_ENABLED && localTarget != null) {
            poseStack.method_22903();
            poseStack.method_46416(localTarget.x, localTarget.y, localTarget.z);
            renderDebugMarker(buffer, poseStack, combinedLight);
            poseStack.method_22909();
        }
        // The pivot is resolved after the book transforms, so it follows the book point (0, 0.75,
        // 0) in world space. It uses baseTarget, not the tuned target.
        class_243 pivotPos = resolvePoseWorld(poseStack, camera, baseTarget);
        Vector3f targetLocal = localTarget != null ? localTarget : baseTarget;

        // The entity is advanced before the renderer call below, so this frame draws the freshly
        // updated fields.
        if (!disablePhysics) {
            updateEnchantingBook(player, state, enchantingTableEntity, level.method_8510(), pivotPos);
            renderHandParticles(buffer, camera, partialTicks, combinedLight, arm, poseStack, targetLocal);
        }

        EntityCullingCompat.withBlockEntityFrustumCullingDisabled(() -> {
            renderer.method_3569(enchantingTableEntity, partialTicks, poseStack, buffer, combinedLight, class_4608.field_21444);
            return null;
        });

        // Matches the two pushes made around the table model and the book transforms.
        poseStack.method_22909();
        poseStack.method_22909();
        return true;
    }

    private static boolean renderPiston(class_746 player,
                                        class_1306 arm,
                                        class_1799 stack,
                                        class_4587 poseStack,
                                        class_4597 buffer,
                                        int combinedLight) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return false;
        }
        class_1937 level = player.method_37908();
        if (level == null) {
            return false;
        }

        // The per-arm state is created on first use. Its nanoTime stamp is set at creation, so the
        // first update sees only a tiny dt.
        HeldPistonState state = PISTON_STATES.computeIfAbsent(arm != null ? arm : class_1306.field_6183, k -> new HeldPistonState());
        boolean sticky = stack.method_31574(class_1802.field_8105);
        // The check looks at the block at method_24515().method_10074() relative to the player.
        boolean powered = isRedstoneBlock(level.method_8320(player.method_24515().method_10074()));
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.PISTON);
        // Zeroing extended here means the toggle sound plays again when physics is re-enabled
        // while the piston is powered.
        if (disablePhysics) {
            state.extension = 0.0f;
            state.fallOffset = 0.0f;
            state.extended = false;
        } else {
            // Passes the ground flag, field_6017 and the y component of the player's velocity as
            // the fall inputs.
            state.update(
                player,
                level,
                powered,
                player.method_24828(),
                player.field_6017,
                (float) player.method_18798().field_1351
            );
        }
        // The 0.01 threshold hides the head once both motions have nearly settled. The same flag
        // sets field_12191 on the base, so the base and head stay consistent.
        boolean showHead = state.extension > 0.01f || state.fallOffset > 0.01f;

        class_2680 baseState = (sticky ? class_2246.field_10615 : class_2246.field_10560)
            .method_9564()
            .method_11657(class_2665.field_12191, showHead)
            .method_11657(class_2665.field_10927, class_2350.field_11036);
        // The head's field_12224 value follows the sticky flag, matching the choice of base block
        // above.
        class_2680 headState = class_2246.field_10379
            .method_9564()
            .method_11657(class_2671.field_10927, class_2350.field_11036)
            .method_11657(class_2671.field_12224,
                sticky ? class_2764.field_12634 : class_2764.field_12637);

        poseStack.method_22903();
        poseStack.method_46416(0.0f, PISTON_Y_OFFSET, PISTON_Z_OFFSET);
        poseStack.method_22905(PISTON_SCALE, PISTON_SCALE, PISTON_SCALE);
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);

        class_776 blockRenderer = mc.method_1541();
        blockRenderer.method_3353(baseState, poseStack, buffer, combinedLight, class_4608.field_21444);
        if (showHead) {
            poseStack.method_22903();
            // Example: extension 0.95 and fallOffset 0.2 give 1.15 units, which after the 0.62
            // scale is about 0.71 units of hand-pose height.
            poseStack.method_46416(0.0f, state.extension * PISTON_EXTEND_DISTANCE + state.fallOffset, 0.0f);
            blockRenderer.method_3353(headState, poseStack, buffer, combinedLight, class_4608.field_21444);
            poseStack.method_22909();
        }
        poseStack.method_22909();
        return true;
    }

    /**
     * True when the state is one of 21 listed blocks or carries either of two tags. A null state
     * is false.
     */
    private static boolean isRedstoneBlock(class_2680 state) {
        if (state == null) {
            return false;
        }
        return state.method_27852(class_2246.field_10002)
            || state.method_27852(class_2246.field_10523)
            || state.method_27852(class_2246.field_10301)
            || state.method_27852(class_2246.field_10091)
            || state.method_27852(class_2246.field_10450)
            || state.method_27852(class_2246.field_10377)
            || state.method_27852(class_2246.field_10363)
            || state.method_27852(class_2246.field_10282)
            || state.method_27852(class_2246.field_10429)
            || state.method_27852(class_2246.field_22422)
            || state.method_27852(class_2246.field_10348)
            || state.method_27852(class_2246.field_10179)
            || state.method_27852(class_2246.field_10200)
            || state.method_27852(class_2246.field_10228)
            || state.method_27852(class_2246.field_10312)
            || state.method_27852(class_2246.field_27171)
            || state.method_27852(class_2246.field_10425)
            || state.method_27852(class_2246.field_10025)
            || state.method_27852(class_2246.field_10546)
            || state.method_27852(class_2246.field_28108)
            || state.method_27852(class_2246.field_43231)
            || state.method_26164(class_3481.field_15493)
            || state.method_26164(class_3481.field_24076);
    }

    /**
     * Advances the class_2605 animation fields once per call, with the open, particle and flip
     * steps gated by world tick. It also spawns glyph particles from nearby matching shelf blocks
     * toward pivotPos.
     */
    private static void updateEnchantingBook(class_746 player,
                                             HeldBookState state,
                                             class_2605 enchantingTableEntity,
                                             long tick,
                                             class_243 pivotPos) {
        state.onSeen(tick);
        state.updateFallPhysics(player.method_24828(), player.field_6017, (float) player.method_18798().field_1351);

        // Copies each current value into its partner before the new value is computed, so each
        // pair holds the previous and current value for partial-tick blending.
        enchantingTableEntity.field_11965 = enchantingTableEntity.field_11966;
        enchantingTableEntity.field_11963 = enchantingTableEntity.field_11964;
        enchantingTableEntity.field_11960 = enchantingTableEntity.field_11958;

        // Example: targetOpen 1 with field_11966 at 0 gives 0.18 after one call, then 0.3276 after
        // the next.
        float targetOpen = state.shouldOpen(tick) ? 1.0f : 0.0f;
        enchantingTableEntity.field_11966 = class_3532.method_16439(0.18f, enchantingTableEntity.field_11966, targetOpen);
        // These fields are pinned to zero on every call, so only the open amount and the flip
        // spring change.
        enchantingTableEntity.field_11962 = 0.0f;
        enchantingTableEntity.field_11964 = 0.0f;
        enchantingTableEntity.field_11963 = 0.0f;

        boolean particlesThisTick = false;
        // lastParticleTick limits the scan to once per world tick, even when several frames render
        // in the same tick.
        if (state.shouldOpen(tick) && state.lastParticleTick != tick) {
            state.lastParticleTick = tick;
            class_2338 centerPos = player.method_24515();
            // For the inner columns dx -1..1, dz visits -2 and then jumps from -1 to 2. That gives
            // 16 visited columns out of 25, none in the central 3x3.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Only the outer ring of the 5x5 area is scanned for bookshelves
                    if (dx > -2 && dx < 2 && dz == -1) {
                        dz = 2;
                    }
                    // Each visited column has a 1 in 16 chance per tick, and both dy 0 and dy 1
                    // are then tested.
                    if (player.method_59922().method_43048(16) == 0) {
                        for (int dy = 0; dy <= 1; dy++) {
                            class_2338 shelfPos = centerPos.method_10069(dx, dy, dz);
                            // dx/2 and dz/2 truncate toward zero. A shelf at dx -2, dz 1 therefore
                            // checks the block at (-1, dy, 0) relative to the player.
                            if (player.method_37908().method_8320(shelfPos).method_27852(class_2246.field_10504)
                                && player.method_37908().method_22347(centerPos.method_10069(dx / 2, dy, dz / 2))) {
                                double sX = shelfPos.method_10263() + player.method_59922().method_43058();
                                double sY = shelfPos.method_10264() + player.method_59922().method_43058();
                                double sZ = shelfPos.method_10260() + player.method_59922().method_43058();
                                spawnHandParticle(pivotPos, new class_243(sX, sY, sZ));
                                particlesThisTick = true;
                            }
                        }
                    }
                }
            }
        }

        // The flip spring steps once per world tick. lastFlipTick starts at Long.MIN_VALUE, so the
        // first call always steps.
        if (state.lastFlipTick != tick) {
            state.lastFlipTick = tick;
            if (particlesThisTick && state.shouldOpen(tick)) {
                // Adds a random nudge in the range -0.3 to 0.3. Without fresh particles the target
                // decays by 40% per tick toward zero.
                enchantingTableEntity.field_11969 += (player.method_59922().method_43057() - 0.5f) * 0.6f;
            } else {
                enchantingTableEntity.field_11969 *= 0.6f;
            }
            // Damped spring example: target 0.3, position 0 and velocity 0 give velocity 0.12 *
            // 0.9 = 0.108, so the position becomes 0.108.
            float delta = enchantingTableEntity.field_11969 - enchantingTableEntity.field_11958;
            enchantingTableEntity.field_11967 += delta * 0.4f;
            enchantingTableEntity.field_11967 *= 0.9f;
            enchantingTableEntity.field_11958 += enchantingTableEntity.field_11967;
        }

        // Incremented on every call, not once per tick.
        enchantingTableEntity.field_11961++;
    }

    /**
     * Zeroes every field that updateEnchantingBook animates and that ensureEnchantingTable copies,
     * so a later re-enable starts from rest.
     */
    private static void resetEnchantingBookState(class_2605 enchantingTableEntity) {
        if (enchantingTableEntity == null) {
            return;
        }
        enchantingTableEntity.field_11966 = 0.0f;
        enchantingTableEntity.field_11965 = 0.0f;
        enchantingTableEntity.field_11964 = 0.0f;
        enchantingTableEntity.field_11963 = 0.0f;
        enchantingTableEntity.field_11958 = 0.0f;
        enchantingTableEntity.field_11960 = 0.0f;
        enchantingTableEntity.field_11967 = 0.0f;
        enchantingTableEntity.field_11969 = 0.0f;
        enchantingTableEntity.field_11962 = 0.0f;
        enchantingTableEntity.field_11961 = 0;
    }

    /**
     * Keeps one entity per arm at the player's block position. A null position falls back to
     * field_10980 and a null arm to field_6183.
     */
    private static class_2605 ensureEnchantingTable(class_1937 level,
                                                    class_2338 desiredPos,
                                                    class_1306 arm) {
        if (desiredPos == null) {
            desiredPos = class_2338.field_10980;
        }
        if (arm == null) {
            arm = class_1306.field_6183;
        }
        class_2605 current = ENCHANT_ENTITIES.get(arm);
        if (current == null) {
            enchantingState = class_2246.field_10485.method_9564();
            current = new class_2605(desiredPos, enchantingState);
            ENCHANT_ENTITIES.put(arm, current);
        } else if (!desiredPos.equals(current.method_11016())) {
            enchantingState = class_2246.field_10485.method_9564();
            class_2605 next = new class_2605(desiredPos, enchantingState);
            next.field_11961 = current.field_11961;
            next.field_11958 = current.field_11958;
            next.field_11960 = current.field_11960;
            next.field_11969 = current.field_11969;
            next.field_11967 = current.field_11967;
            next.field_11966 = current.field_11966;
            next.field_11965 = current.field_11965;
            next.field_11964 = current.field_11964;
            next.field_11963 = current.field_11963;
            next.field_11962 = current.field_11962;
            current = next;
            ENCHANT_ENTITIES.put(arm, current);
        }
        // method_31662 is called with the current level on every call, including when the entity
        // is reused.
        current.method_31662(level);
        return current;
    }

    /**
     * Stores the world position of the pose origin and the current world tick for the arm. It
     * returns early on a null player, pose or level, or an unresolved position.
     */
    public static void updateHeldPivot(class_746 player, class_1306 arm, class_4587 poseStack) {
        if (player == null || poseStack == null || player.method_37908() == null) {
            return;
        }
        if (arm == null) {
            arm = class_1306.field_6183;
        }
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        class_243 worldPos = resolvePoseWorld(poseStack, camera);
        if (worldPos == null) {
            return;
        }
        HELD_PIVOT_WORLD.put(arm, worldPos);
        HELD_PIVOT_TICK.put(arm, player.method_37908().method_8510());
    }

    /**
     * Returns the last pivot stored for the arm, or null if none was stored, whatever tick it came
     * from.
     */
    private static class_243 getHeldPivotWorld(class_1306 arm, long tick) {
        if (arm == null) {
            arm = class_1306.field_6183;
        }
        class_243 stored = HELD_PIVOT_WORLD.get(arm);
        if (stored == null) {
            return null;
        }
        Long lastTick = HELD_PIVOT_TICK.get(arm);
        if (lastTick != null && lastTick == tick) {
            return stored;
        }
        return stored;
    }

    /**
     * Maps the pose origin into world space. The pose matrix gives a camera-relative view
     * position; rotating it by the camera quaternion gives a world-axis offset, which is added to
     * the camera position.
     */
    private static class_243 resolvePoseWorld(class_4587 poseStack, class_4184 camera) {
        if (poseStack == null || camera == null) {
            return null;
        }
        Matrix4f pose = new Matrix4f(poseStack.method_23760().method_23761());
        Vector4f center = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
        pose.transform(center);
        Vector3f viewOffset = new Vector3f(center.x(), center.y(), center.z());
        viewOffset.rotate(camera.method_23767());
        return camera.method_19326().method_1031(viewOffset.x(), viewOffset.y(), viewOffset.z());
    }

    /**
     * Same mapping for an arbitrary local point. The w of 1 makes the pose's translation apply.
     */
    private static class_243 resolvePoseWorld(class_4587 poseStack, class_4184 camera, Vector3f local) {
        if (poseStack == null || camera == null || local == null) {
            return null;
        }
        Matrix4f pose = new Matrix4f(poseStack.method_23760().method_23761());
        Vector4f point = new Vector4f(local.x, local.y, local.z, 1.0f);
        pose.transform(point);
        Vector3f viewOffset = new Vector3f(point.x(), point.y(), point.z());
        viewOffset.rotate(camera.method_23767());
        return camera.method_19326().method_1031(viewOffset.x(), viewOffset.y(), viewOffset.z());
    }

    private static Vector3f applyParticleProxy(Vector3f base, class_1306 arm) {
        if (base == null) {
            return null;
        }
        boolean left = arm == class_1306.field_6182;
        EnchantParticleProxyTuning.Profile profile =
            EnchantParticleProxyTuning.get(EnchantParticleProxyTuning.Kind.BOOK, left);
        if (profile == null) {
            return base;
        }
        // JOML post-multiplies, so a point is translated first, then rotated about Z, Y and X,
        // then scaled. Example: offY 0.1 and scale 2 with no rotation take (0, 0.75, 0) to (0,
        // 1.7, 0).
        Matrix4f transform = new Matrix4f()
            .scale(profile.scale)
            .rotateX((float) Math.toRadians(profile.rotX))
            .rotateY((float) Math.toRadians(profile.rotY))
            .rotateZ((float) Math.toRadians(profile.rotZ))
            .translate(profile.offX, profile.offY, profile.offZ);
        Vector4f point = new Vector4f(base.x, base.y, base.z, 1.0f);
        transform.transform(point);
        return new Vector3f(point.x, point.y, point.z);
    }

    /**
     * Draws a field_10058 block shrunk to 0.15 and centred on the current origin. It is used only
     * while DEBUG_POSITION_ENABLED is set.
     */
    private static void renderDebugMarker(class_4597 buffer, class_4587 poseStack, int combinedLight) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        poseStack.method_22903();
        poseStack.method_22905(0.15f, 0.15f, 0.15f);
        poseStack.method_46416(-0.5f, -0.5f, -0.5f);
        class_776 blockRenderer = mc.method_1541();
        blockRenderer.method_3353(class_2246.field_10058.method_9564(), poseStack, buffer,
            combinedLight, class_4608.field_21444);
        poseStack.method_22909();
    }

    /**
     * Lifetime is 30 + (int)(random * 10), so 30 to 39 ticks. pivotPos must be non-null for a
     * particle to be added but is not stored.
     */
    private static void spawnHandParticle(class_243 pivotPos, class_243 shelfPos) {
        if (pivotPos == null || shelfPos == null) {
            return;
        }
        int lifetime = 30 + (int) (Math.random() * 10.0);
        HAND_PARTICLES.add(new HandEnchantParticle(shelfPos, lifetime));
    }

    /**
     * Ages every particle by one and removes those whose age reaches their lifetime. Repeat calls
     * within the same tick do nothing.
     */
    private static void tickHandParticles(long tick) {
        if (tick == lastParticleUpdateTick) {
            return;
        }
        lastParticleUpdateTick = tick;
        Iterator<HandEnchantParticle> it = HAND_PARTICLES.iterator();
        while (it.hasNext()) {
            HandEnchantParticle p = it.next();
            p.age++;
            if (p.age >= p.lifetime) {
                it.remove();
            }
        }
    }

    private static void renderHandParticles(class_4597 buffer,
                                            class_4184 camera,
                                            float partialTicks,
                                            int combinedLight,
                                            class_1306 arm,
                                            class_4587 poseStack,
                                            Vector3f targetLocal) {
        if (camera == null || buffer == null) {
            return;
        }
        // With no world the tick is -1, so particles do not age but are still drawn.
        long tick = (class_310.method_1551().field_1687 != null) ? class_310.method_1551().field_1687.method_8510() : -1;
        if (tick >= 0) {
            tickHandParticles(tick);
        }
        if (HAND_PARTICLES.isEmpty()) {
            return;
        }
        if (poseStack == null || targetLocal == null) {
            return;
        }
        // viewToLocal undoes the hand pose so world-derived positions can be expressed in the same
        // local space as targetLocal.
        Matrix4f localToView = new Matrix4f(poseStack.method_23760().method_23761());
        Matrix4f viewToLocal = new Matrix4f(localToView).invert();
        // Applying the inverse of the pose's rotation at each particle cancels the hand's
        // rotation, so the quad stays facing the view.
        Quaternionf invLocalRot = new Quaternionf(localToView.getNormalizedRotation(new Quaternionf())).invert();
        Quaternionf invCam = new Quaternionf(camera.method_23767()).invert();
        class_243 camPos = camera.method_19326();

        for (HandEnchantParticle p : HAND_PARTICLES) {
            class_1058 sprite = getGlyphSprite(p.spriteId);
            if (sprite == null) {
                continue;
            }
            float age = p.age + partialTicks;
            // t is the clamped life fraction. curve = 1 - inv equals t and is squared twice,
            // giving t to the fourth power.
            float t = age / (float) p.lifetime;
            t = class_3532.method_15363(t, 0.0f, 1.0f);
            float inv = 1.0f - t;
            float curve = 1.0f - inv;
            curve *= curve;
            curve *= curve;

            // World to local: subtract the camera position, rotate by the inverse camera rotation
            // into view space, then apply viewToLocal.
            class_243 shelfDelta = p.shelf.method_1020(camPos);
            Vector3f shelfView = new Vector3f((float) shelfDelta.field_1352, (float) shelfDelta.field_1351, (float) shelfDelta.field_1350);
            shelfView.rotate(invCam);
            Vector4f shelfLocal4 = new Vector4f(shelfView.x, shelfView.y, shelfView.z, 1.0f);
            viewToLocal.transform(shelfLocal4);
            Vector3f shelfLocal = new Vector3f(shelfLocal4.x, shelfLocal4.y, shelfLocal4.z);

            Vector3f deltaLocal = new Vector3f(shelfLocal).sub(targetLocal);
            // The particle moves linearly from the shelf (t 0) to the target (t 1) while dropping
            // by curve * 1.2. Example: at t 0.5 it is halfway, 0.075 units below the straight
            // line.
            float x = targetLocal.x + deltaLocal.x * inv;
            float y = targetLocal.y + deltaLocal.y * inv - curve * 1.2f;
            float z = targetLocal.z + deltaLocal.z * inv;

            poseStack.method_22903();
            poseStack.method_46416(x, y, z);
            poseStack.method_22907(invLocalRot);
            // Quad size 0.04 in local units, so the hand pose's scaling also shrinks or grows it.
            renderParticleQuad(buffer, poseStack, sprite, 0.04f, 15728880);
            poseStack.method_22909();
        }
    }

    /**
     * Emits one quad of the given size centred on the origin in the XY plane, counter-clockwise
     * from the lower-left corner. The sprite's v1 sits at the bottom edge and the normal is +Z.
     */
    private static void renderParticleQuad(class_4597 buffer,
                                          class_4587 poseStack,
                                          class_1058 sprite,
                                          float size,
                                          int packedLight) {
        float half = size * 0.5f;
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(class_1059.field_17898));
        class_4587.class_4665 pose = poseStack.method_23760();
        consumer.method_22918(pose.method_23761(), -half, -half, 0.0f)
            .method_1336(255, 255, 255, 255)
            .method_22913(u0, v1)
            .method_22922(class_4608.field_21444)
            .method_60803(packedLight)
            .method_60831(pose, 0.0f, 0.0f, 1.0f);
        consumer.method_22918(pose.method_23761(), half, -half, 0.0f)
            .method_1336(255, 255, 255, 255)
            .method_22913(u1, v1)
            .method_22922(class_4608.field_21444)
            .method_60803(packedLight)
            .method_60831(pose, 0.0f, 0.0f, 1.0f);
        consumer.method_22918(pose.method_23761(), half, half, 0.0f)
            .method_1336(255, 255, 255, 255)
            .method_22913(u1, v0)
            .method_22922(class_4608.field_21444)
            .method_60803(packedLight)
            .method_60831(pose, 0.0f, 0.0f, 1.0f);
        consumer.method_22918(pose.method_23761(), -half, half, 0.0f)
            .method_1336(255, 255, 255, 255)
            .method_22913(u0, v0)
            .method_22922(class_4608.field_21444)
            .method_60803(packedLight)
            .method_60831(pose, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Looks up the sprite in the particle atlas. If it is absent or equals the atlas's missing
     * sprite, "enchanted_hit" is tried instead, and null is returned if that also fails. Any throw
     * from the atlas yields null, so callers just skip the particle.
     */
    private static class_1058 getGlyphSprite(class_2960 id) {
        if (id == null) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return null;
        }
        Function<class_2960, class_1058> atlas;
        try {
            atlas = mc.method_1549(PARTICLE_ATLAS_ID);
        } catch (Throwable ignored) {
            return null;
        }
        if (atlas == null) {
            return null;
        }
        class_1058 missing;
        try {
            missing = atlas.apply(class_1047.method_4539());
        } catch (Throwable ignored) {
            return null;
        }
        class_1058 sprite;
        try {
            sprite = atlas.apply(id);
        } catch (Throwable ignored) {
            sprite = null;
        }
        if (sprite != null && sprite != missing) {
            return sprite;
        }
        class_2960 fallback = class_2960.method_60655("minecraft", "enchanted_hit");
        class_1058 fallbackSprite;
        try {
            fallbackSprite = atlas.apply(fallback);
        } catch (Throwable ignored) {
            fallbackSprite = null;
        }
        if (fallbackSprite != null && fallbackSprite != missing) {
            return fallbackSprite;
        }
        return null;
    }

    /**
     * Chooses one of 26 letters 'a' to 'z' uniformly and appends it to "sga_".
     */
    private static class_2960 randomGlyphId() {
        int idx = (int) (Math.random() * 26.0);
        char letter = (char) ('a' + idx);
        return class_2960.method_60655("minecraft", "sga_" + letter);
    }

    /**
     * Holds the fixed world position it started from, its lifetime in ticks, a glyph id chosen at
     * construction, and an age raised by tickHandParticles.
     */
    private static final class HandEnchantParticle {
        private final class_243 shelf;
        private final int lifetime;
        private final class_2960 spriteId;
        private int age;

        private HandEnchantParticle(class_243 shelf, int lifetime) {
            this.shelf = shelf;
            this.lifetime = lifetime;
            this.spriteId = randomGlyphId();
        }
    }

    /**
     * Per-arm book timing and lift. bookOffset is read by renderEnchantingTable to raise the book
     * model.
     */
    private static final class HeldBookState {
        private long lastEquipTick;
        private long lastSeenTick;
        private long lastParticleTick;
        private float bookOffset;
        private boolean wasOnGround = true;
        private long lastFlipTick = Long.MIN_VALUE;

        /**
         * Example: held again at tick 100 after last being seen at tick 90, the gap of 10 exceeds
         * 4, so lastEquipTick becomes 100 and shouldOpen turns true at tick 120.
         */
        private void onSeen(long tick) {
            if (tick - lastSeenTick > ENCHANT_REEQUIP_RESET_TICKS) {
                lastEquipTick = tick;
            }
            lastSeenTick = tick;
        }

        private boolean shouldOpen(long tick) {
            return (tick - lastEquipTick) >= ENCHANT_OPEN_DELAY_TICKS;
        }

        /**
         * Airborne target: 0.65 * clamp(speedFactor + 0.75 * distanceFactor). Example: deltaY
         * -0.15 and fallDistance 1 give 0.5 + 0.375, so about 0.569. On the ground the target is
         * 0.
         */
        private void updateFallPhysics(boolean onGround, float fallDistance, float deltaY) {
            float targetOffset = 0.0f;
            if (!onGround) {
                float fallSpeed = class_3532.method_15363(-deltaY, 0.0f, 0.3f);
                float speedFactor = fallSpeed / 0.3f;
                float distanceFactor = class_3532.method_15363(fallDistance / 2.0f, 0.0f, 1.0f);
                targetOffset = ENCHANT_BOOK_FLOAT_MAX * class_3532.method_15363(
                    speedFactor + distanceFactor * 0.75f, 0.0f, 1.0f);
            }
            float lerp = (targetOffset > bookOffset) ? ENCHANT_BOOK_RISE_LERP : ENCHANT_BOOK_FALL_LERP;
            bookOffset = class_3532.method_16439(lerp, bookOffset, targetOffset);
            wasOnGround = onGround;
        }
    }

    /**
     * Per-arm head motion, driven by wall-clock time rather than ticks, so the easing is
     * independent of frame rate.
     */
    private static final class HeldPistonState {
        private boolean extended;
        private float extension;
        private float fallOffset;
        private long lastUpdateTime = System.nanoTime();

        private void update(class_746 player,
                            class_1937 level,
                            boolean powered,
                            boolean onGround,
                            float fallDistance,
                            float deltaY) {
            if (player == null || level == null) {
                return;
            }
            long now = System.nanoTime();
            // Elapsed seconds since the previous update, capped at 0.1. A zero or negative dt
            // leaves all state unchanged, including the sound toggle.
            float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
            lastUpdateTime = now;
            if (dt <= 0.0f) {
                return;
            }
            if (dt > 0.1f) {
                dt = 0.1f;
            }
            // tickLerp converts seconds to twentieths of a second, so each factor is a per-tick
            // retention raised to that power. Example: dt 0.05 gives extendLerp 0.75, and two
            // 0.025 frames compound to the same 0.75.
            float tickLerp = dt * 20.0f;
            float extendLerp = 1.0f - (float) Math.pow(0.25, tickLerp);
            float riseLerp = 1.0f - (float) Math.pow(0.92f, tickLerp);
            float dropLerp = 1.0f - (float) Math.pow(0.65f, tickLerp);

            // Powered targets 0.95 of PISTON_EXTEND_DISTANCE, not a full extension.
            float target = powered ? 0.95f : 0.0f;
            extension = class_3532.method_16439(extendLerp, extension, target);

            float targetFall = 0.0f;
            if (!onGround) {
                float fallSpeed = class_3532.method_15363(-deltaY, 0.0f, PISTON_FALL_SPEED_MAX);
                float speedFactor = fallSpeed / PISTON_FALL_SPEED_MAX;
                float distanceFactor = class_3532.method_15363(fallDistance / PISTON_FALL_DISTANCE_MAX, 0.0f, 1.0f);
                // Uses the larger of the two factors, times 1.15, so the maximum is about 0.75.
                // Example: deltaY -0.3 and fallDistance 3 give both factors 0.5, so the target is
                // about 0.374.
                targetFall = PISTON_FALL_MAX * Math.max(speedFactor, distanceFactor) * 1.15f;
            }
            float lerp = (targetFall > fallOffset) ? riseLerp : dropLerp;
            // Just after landing the drop speeds up by 1.5x, capped at 1. At one tick's dt that is
            // 0.35 * 1.5 = 0.525.
            if (onGround && fallOffset > 0.0f && targetFall == 0.0f) {
                lerp = Math.min(1.0f, lerp * 1.5f);
            }
            fallOffset = class_3532.method_16439(lerp, fallOffset, targetFall);

            // Plays a sound only when the powered flag flips, at volume 0.3, with pitch 0.7 when
            // powering and 0.6 when unpowering, at the player's position.
            if (powered != extended) {
                extended = powered;
                float volume = 0.3f;
                float pitch = powered ? 0.7f : 0.6f;
                level.method_8486(
                    player.method_23317(),
                    player.method_23318(),
                    player.method_23321(),
                    powered ? class_3417.field_15134 : class_3417.field_15228,
                    class_3419.field_15245,
                    volume,
                    pitch,
                    false
                );
            }
        }
    }
}
