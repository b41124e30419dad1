/*
 * Replaces the getters that class_5272.method_27878 returns for use-related item properties, so
 * the client can rewrite what those properties read. The injector wraps each matching getter in a
 * lambda that calls handleUseProperty. That method tries a set of compute helpers, each of which
 * returns a number to override the property or null to defer. If none gives a value, it applies a
 * generic zeroing rule or calls the original getter. Timing comes from the player's current use
 * together with the per-hand start marks kept in UseAnimationSuppressor. shouldSuppress does not
 * only read that state: it can also call UseAnimationSuppressor.suppress, so later property reads
 * in the same use see the new state.
 */
package punchy.mixin.client;

import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1787;
import net.minecraft.class_1799;
import net.minecraft.class_1800;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5272;
import net.minecraft.class_5498;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

@Mixin(class_5272.class)
public class ItemPropertiesMixin {
    /**
     * Paths that handleUseProperty forces to 0 while shouldSuppress holds. isUseRelatedProperty
     * also accepts every path in this set. "cast" is listed, but for class_1787 items its original
     * value is passed through instead of being zeroed.
     */
    private static final Set<String> SUPPRESSED_USE_PROPERTIES = Set.of(
        "pulling",
        "charged",
        "firework",
        "throwing",
        "blocking",
        "cast",
        "brushing",
        "tooting"
    );

    /**
     * Runs at the target's return so the looked-up getter can be replaced, and setReturnValue
     * needs cancellable. A null getter or id is left as it is, so a property that has no getter
     * stays without one.
     */
    @Inject(method = "method_27878(Lnet/minecraft/class_1799;Lnet/minecraft/class_2960;)Lnet/minecraft/class_1800;",
        at = @At("RETURN"), cancellable = true)
    private static void punchy$wrapUseProperties(class_1799 stack,
                                                 class_2960 id,
                                                 CallbackInfoReturnable<class_1800> cir) {
        class_1800 original = cir.getReturnValue();
        if (original == null || id == null) {
            return;
        }
        if (!isUseRelatedProperty(id)) {
            return;
        }

        // The path is read once here and captured, so each call of the lambda compares strings
        // without touching the id again.
        String path = id.method_12832();
        class_1800 wrapped = (s, world, entity, seed) -> handleUseProperty(path, original, s, world, entity, seed);
        cir.setReturnValue(wrapped);
    }

    /**
     * Order matters here. The "tooting" mask runs before the blacklist check, so it can zero the
     * value even for blacklisted items. The specific computations come next, and the generic
     * suppression rule applies only when none of them produced a value. Each null override falls
     * through to later checks and finally to the original getter.
     */
    private static float handleUseProperty(String path,
                                           class_1800 original,
                                           class_1799 stack,
                                           class_638 level,
                                           class_1309 entity,
                                           int seed) {
        if (original == null) {
            return 0.0F;
        }
        if ("tooting".equals(path) && shouldMaskHornTooting(stack, entity)) {
            return 0.0F;
        }
        // When shouldSkipBlacklist is true, every override below is skipped and the original
        // getter decides the value. That case is a blacklisted stack rendered for field_1724 while
        // method_31044 equals class_5498.field_26664.
        if (!shouldSkipBlacklist(stack, entity)) {
            if ("use_duration".equals(path)) {
                Float override = computeUseDuration(stack, level, entity);
                if (override != null) {
                    return override;
                }
            }
            if ("use_blink".equals(path)) {
                Float override = computeUseBlink(stack, level, entity);
                if (override != null) {
                    return override;
                }
            }

            if ("pull".equals(path)) {
                // class_1753 and class_1764 use separate pull formulas. A "pull" read for any
                // other item class goes on to the suppression check and then to the original
                // getter.
                if (stack != null && stack.method_7909() instanceof class_1753) {
                    Float override = computeBowPull(stack, level, entity);
                    if (override != null) {
                        return override;
                    }
                }
                if (stack != null && stack.method_7909() instanceof class_1764) {
                    Float override = computeCrossbowPull(stack, level, entity);
                    if (override != null) {
                        return override;
                    }
                }
            }

            if ("pulling".equals(path) && stack != null
                && (stack.method_7909() instanceof class_1753 || stack.method_7909() instanceof class_1764)) {
                Float override = computePulling(stack, entity);
                if (override != null) {
                    return override;
                }
            }

            // For class_1787 a positive original "cast" value always wins. computeFishingRodCast
            // is consulted only when the original reports 0 or less.
            if ("cast".equals(path) && stack != null && stack.method_7909() instanceof class_1787) {
                float orig = original.call(stack, level, entity, seed);
                if (orig > 0.0F) {
                    return orig;
                }
                Float override = computeFishingRodCast(stack, entity);
                if (override != null) {
                    return override;
                }
            }

            // The class_1787 exception keeps "cast" away from the generic zeroing. This branch is
            // reached only after computeFishingRodCast has returned null, which happens when the
            // entity is not a class_1657.
            if (SUPPRESSED_USE_PROPERTIES.contains(path) && shouldSuppress(stack, entity)) {
                if ("cast".equals(path) && stack != null && stack.method_7909() instanceof class_1787) {
                    return original.call(stack, level, entity, seed);
                }
                return 0.0F;
            }
        }

        return original.call(stack, level, entity, seed);
    }

    /**
     * Masks only when stack is the very instance that method_6030 returns, compared by reference
     * and not by content, and UseItemStateMachine agrees for the hand from method_6058.
     */
    private static boolean shouldMaskHornTooting(class_1799 stack, class_1309 entity) {
        if (!(entity instanceof class_1657 player) || stack == null || stack.method_7960()) {
            return false;
        }
        return stack == player.method_6030() && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.method_6058());
    }

    /**
     * Decides which getters get wrapped at all. Paths outside this list keep their original
     * getters, and handleUseProperty never sees them.
     */
    private static boolean isUseRelatedProperty(class_2960 id) {
        String path = id.method_12832();
        return "use_duration".equals(path)
            || "use_blink".equals(path)
            || "pull".equals(path)
            || SUPPRESSED_USE_PROPERTIES.contains(path);
    }

    /**
     * For a class_1657, returns 0 when the accessor's fishing field is null. Otherwise it returns
     * 1 if stack matches, by method_31577, either the method_6047 stack or the method_6079 stack,
     * and 0 if neither matches. It returns null for other entities, so the caller falls through.
     */
    private static Float computeFishingRodCast(class_1799 stack, class_1309 entity) {
        if (stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1787)) {
            return null;
        }
        if (entity instanceof class_1657 player) {
            if (((PlayerFishingAccessor) player).punchy$getFishing() == null) {
                return 0.0F;
            }
            class_1799 main = player.method_6047();
            if (!main.method_7960() && class_1799.method_31577(main, stack)) {
                return 1.0F;
            }
            class_1799 off = player.method_6079();
            if (!off.method_7960() && class_1799.method_31577(off, stack)) {
                return 1.0F;
            }
            return 0.0F;
        }
        return null;
    }

    /**
     * Returns 1 only while method_6115 is true and the item of the method_6030 stack is the same
     * object as stack's item. Every other case gives 0, including suppression and a null entity.
     * null is returned only for a null or empty stack.
     */
    private static Float computePulling(class_1799 stack, class_1309 entity) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        if (entity == null) {
            return 0.0F;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0F;
        }
        if (!entity.method_6115()) {
            return 0.0F;
        }
        class_1799 useStack = entity.method_6030();
        if (useStack == null || useStack.method_7960()) {
            return 0.0F;
        }
        if (useStack.method_7909() != stack.method_7909()) {
            return 0.0F;
        }
        return 1.0F;
    }

    // The release and mesh start marks belong to the local player; another player who is not using leaves them be.
    private static void clearLocalUseStarts(class_1657 player) {
        class_310 mc = class_310.method_1551();
        // Clearing the marks when use stops means the next use starts without them.
        // resolveRemainingTicks then falls back to method_6014 until a new mark is recorded.
        if (mc != null && mc.field_1724 == player) {
            UseAnimationSuppressor.clearReleaseStart();
            UseAnimationSuppressor.clearMeshStart();
        }
    }

    /**
     * The pull value is elapsed ticks divided by 20, and it is not clamped. With a release mark,
     * elapsed counts from the mark: startRemaining 40 and remaining 25 gives 15, so 0.75. Without
     * a mark, it counts from method_7935: 72 minus a remaining of 52 gives 20, so 1.0.
     */
    private static Float computeBowPull(class_1799 stack, class_638 level, class_1309 entity) {
        if (stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1753)) {
            return null;
        }
        if (entity == null) {
            return 0.0F;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0F;
        }
        if (entity instanceof class_1657 player) {
            if (!player.method_6115()) {
                clearLocalUseStarts(player);
                return 0.0F;
            }
            if (!matchesUseStackLoose(player, stack)) {
                return 0.0F;
            }
            class_1268 hand = resolveUseHand(player, stack);
            if (hand == null) {
                return 0.0F;
            }
            int remaining = resolveRemainingTicks(player, level, hand);
            int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
            long startTick = UseAnimationSuppressor.getReleaseStartTick(hand);
            int elapsed = startTick >= 0L && startRemaining >= 0
                ? Math.max(0, startRemaining - remaining)
                : stack.method_7935(player) - remaining;
            return elapsed / 20.0F;
        }
        return null;
    }

    /**
     * Returns charge progress for class_1764, taken from the first source that applies: the mesh
     * start mark, then the release start mark, then elapsed ticks over the charge duration.
     * endRemaining is the remaining count at which charging would finish.
     */
    private static Float computeCrossbowPull(class_1799 stack, class_638 level, class_1309 entity) {
        if (shouldSkipBlacklist(stack, entity)) {
            return null;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0F;
        }
        if (entity instanceof class_1657 player) {
            if (!player.method_6115()) {
                clearLocalUseStarts(player);
                return null;
            }
            if (!matchesUseStackLoose(player, stack)) {
                return null;
            }
            // When method_7781 is true the result is 0 before any timing is read.
            if (class_1764.method_7781(stack)) {
                return 0.0F;
            }
            // A non-positive charge duration returns 0 here, which also guards the division at the
            // end of the method.
            int chargeDuration = class_1764.method_7775(stack, player);
            if (chargeDuration <= 0) {
                return 0.0F;
            }
            class_1268 hand = resolveUseHand(player, stack);
            if (hand == null) {
                return 0.0F;
            }
            int remaining = resolveRemainingTicks(player, level, hand);
            int totalUse = stack.method_7935(player);
            int endRemaining = Math.max(0, totalUse - chargeDuration);

            int meshStartRemaining = UseAnimationSuppressor.getMeshStartRemainingTicks(hand);
            // A mark is used only if it lies between endRemaining and totalUse. With totalUse 100
            // and chargeDuration 25, endRemaining is 75. A mesh mark at 90 with remaining 85 gives
            // window 15 and shownElapsed 5, so progress is 0.333. Math.max(1, …) avoids dividing
            // by zero when the mark equals endRemaining.
            if (meshStartRemaining >= 0 && meshStartRemaining <= totalUse && meshStartRemaining >= endRemaining) {
                int window = Math.max(1, meshStartRemaining - endRemaining);
                int shownElapsed = Math.max(0, meshStartRemaining - remaining);
                float progress = (float) shownElapsed / (float) window;
                if (progress < 0.0F) {
                    progress = 0.0F;
                }
                if (progress > 1.0F) {
                    progress = 1.0F;
                }
                return progress;
            }
            int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
            long startTick = UseAnimationSuppressor.getReleaseStartTick(hand);
            // Same clamped window as above, measured from the release start mark instead. It
            // applies only when no usable mesh mark exists.
            if (startTick >= 0L && startRemaining >= 0 && startRemaining <= totalUse && startRemaining >= endRemaining) {
                int window = Math.max(1, startRemaining - endRemaining);
                int shownElapsed = Math.max(0, startRemaining - remaining);
                float progress = (float) shownElapsed / (float) window;
                if (progress < 0.0F) {
                    progress = 0.0F;
                }
                if (progress > 1.0F) {
                    progress = 1.0F;
                }
                return progress;
            }

            // This fallback is unclamped. With totalUse 100 and remaining 80 the result is 20/25 =
            // 0.8, and it goes above 1 once remaining drops below endRemaining.
            int elapsed = totalUse - remaining;
            return (float) elapsed / (float) chargeDuration;
        }
        return null;
    }

    /**
     * Elapsed use ticks over 20. Unlike pull, this uses the strict method_31577 match.
     * shouldGateUseDuration holds the value at 0 until the "use_bow" clip's trigger effect becomes
     * active. Example: method_7935 30 and remaining 10 gives 1.0.
     */
    private static Float computeUseDuration(class_1799 stack, class_638 level, class_1309 entity) {
        if (shouldSkipBlacklist(stack, entity)) {
            return null;
        }
        if (shouldGateUseDuration(entity)) {
            return 0.0F;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0F;
        }
        if (entity instanceof class_1657 player) {
            if (!player.method_6115()) {
                clearLocalUseStarts(player);
                return null;
            }
            if (!matchesUseStack(player, stack)) {
                return null;
            }
            class_1268 hand = resolveUseHand(player, stack);
            if (hand == null) {
                return null;
            }
            int remaining = resolveRemainingTicks(player, level, hand);
            int elapsed = stack.method_7935(player) - remaining;
            return elapsed / 20.0F;
        }
        return null;
    }

    /**
     * Cycles through tenths every ten ticks: remaining 37 gives 7/10 = 0.7, and remaining 30 gives
     * 0.
     */
    private static Float computeUseBlink(class_1799 stack, class_638 level, class_1309 entity) {
        if (shouldSkipBlacklist(stack, entity)) {
            return null;
        }
        if (shouldSuppress(stack, entity)) {
            return 0.0F;
        }
        if (entity instanceof class_1657 player) {
            if (!player.method_6115()) {
                clearLocalUseStarts(player);
                return null;
            }
            if (!matchesUseStack(player, stack)) {
                return null;
            }
            class_1268 hand = resolveUseHand(player, stack);
            if (hand == null) {
                return null;
            }
            int remaining = resolveRemainingTicks(player, level, hand);
            return (remaining % 10) / 10.0F;
        }
        return null;
    }

    /**
     * Applies only to field_1724 while method_31044 equals class_5498.field_26664, during an
     * active use of the same item class, and only for items that shouldPreserveUseProperties does
     * not keep.
     */
    private static boolean shouldSuppress(class_1799 stack, class_1309 entity) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (isUsingBlacklistedItem(entity)) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null || mc.field_1690.method_31044() != class_5498.field_26664) {
            return false;
        }
        if (!(entity instanceof class_1657 player) || mc.field_1724 != player) {
            return false;
        }
        if (!player.method_6115() || !matchesUseStackLoose(player, stack)) {
            return false;
        }
        if (shouldPreserveUseProperties(stack)) {
            return false;
        }
        class_1268 hand = player.method_6058();
        if (hand == null) {
            return false;
        }
        // A side effect happens here. When no release start mark exists and nothing is suppressed
        // yet, a handed "use_bow" or "use_crossbow" clip that carries a trigger effect suppresses
        // the use hand. The return below then sees that suppression on the same call.
        if (UseAnimationSuppressor.getReleaseStartTick() < 0L && !UseAnimationSuppressor.isSuppressed()) {
            if (stack.method_7909() instanceof class_1753) {
                AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_bow", mc, hand);
                if (clip != null
                    && (clip.hasEffectAny("start_mesh_animation")
                    || clip.hasEffectAny("loadstart")
                    || clip.hasEffectAny("load_start"))) {
                    UseAnimationSuppressor.suppress(hand);
                }
            } else if (stack.method_7909() instanceof class_1764 && !class_1764.method_7781(stack)) {
                AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow", mc, hand);
                if (clip != null
                    && (clip.hasEffectAny("start_mesh_animation")
                    || clip.hasEffectAny("loadstart")
                    || clip.hasEffectAny("load_start")
                    || clip.hasEffectAny("suppress_mesh_animation"))) {
                    UseAnimationSuppressor.suppress(hand);
                }
            }
        }

        // Gating returns true before the per-hand suppression check, so the property stays at 0
        // before the clip's trigger even if no suppression has been recorded.
        if (shouldGateUseDuration(entity) || shouldGateCrossbowCharge(stack, entity)) {
            return true;
        }
        return UseAnimationSuppressor.isSuppressed(hand) || UseAnimationSuppressor.isForced();
    }

    /**
     * Returns true, meaning shouldSuppress leaves the item alone, for any item that is not
     * class_1819, class_1835, class_1753 or class_1764, unless isForced. class_1819 and class_1835
     * are always candidates for suppression.
     */
    private static boolean shouldPreserveUseProperties(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (stack.method_7909() instanceof class_1819
            || stack.method_7909() instanceof class_1835) {
            return false;
        }
        if (UseAnimationSuppressor.isForced()) {
            return false;
        }
        return !(stack.method_7909() instanceof class_1753)
            && !(stack.method_7909() instanceof class_1764);
    }

    /**
     * True while the playing pose clip is named "use_bow", declares a trigger effect, and has no
     * trigger active at the current time. It does not look at the stack, so it gates whichever
     * item asks during that window.
     */
    private static boolean shouldGateUseDuration(class_1309 entity) {
        if (isUsingBlacklistedItem(entity)) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null || mc.field_1690.method_31044() != class_5498.field_26664) {
            return false;
        }
        if (!(entity instanceof class_1657 player) || mc.field_1724 != player) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return false;
        }
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
            || clip.hasEffectAny("loadstart")
            || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return false;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        boolean started = clip.isEffectActive("start_mesh_animation", time)
            || clip.isEffectActive("loadstart", time)
            || clip.isEffectActive("load_start", time);
        return !started;
    }

    /**
     * Holds the progress of an uncharged class_1764 at 0 while its hand is suppressed but no
     * release start mark exists for that hand yet.
     */
    private static boolean shouldGateCrossbowCharge(class_1799 stack, class_1309 entity) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (!(stack.method_7909() instanceof class_1764)) {
            return false;
        }
        if (class_1764.method_7781(stack)) {
            return false;
        }
        if (!(entity instanceof class_1657 player) || !player.method_6115()) {
            return false;
        }
        class_1268 hand = resolveUseHand(player, stack);
        return hand != null && UseAnimationSuppressor.isSuppressed(hand)
            && UseAnimationSuppressor.getReleaseStartTick(hand) < 0L;
    }

    /**
     * Strict match: the method_6030 stack must equal stack according to method_31577, not just
     * share the item.
     */
    private static boolean matchesUseStack(class_1657 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return false;
        }
        class_1799 useStack = player.method_6030();
        if (useStack == null || useStack.method_7960()) {
            return false;
        }
        return class_1799.method_31577(useStack, stack);
    }

    /**
     * Loose match: only the item object is compared, so stacks that differ in other ways still
     * count.
     */
    private static boolean matchesUseStackLoose(class_1657 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return false;
        }
        class_1799 useStack = player.method_6030();
        if (useStack == null || useStack.method_7960()) {
            return false;
        }
        return useStack.method_7909() == stack.method_7909();
    }

    /**
     * Only the local player's blacklisted stacks, in class_5498.field_26664 mode, skip the
     * overrides. For other players the overrides still run.
     */
    private static boolean shouldSkipBlacklist(class_1799 stack, class_1309 entity) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (entity instanceof class_1657 player) {
            if (!PunchyConfig.isItemBlacklisted(stack)) {
                return false;
            }
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1690 == null || mc.field_1690.method_31044() != class_5498.field_26664) {
                return false;
            }
            return mc.field_1724 == player;
        }
        return false;
    }

    /**
     * Reads the method_6030 stack, not the rendered stack. While a blacklisted item is in use,
     * suppression is turned off for every stack rendered for that player.
     */
    private static boolean isUsingBlacklistedItem(class_1309 entity) {
        if (entity instanceof class_1657 player) {
            if (!player.method_6115()) {
                return false;
            }
            class_1799 useStack = player.method_6030();
            return PunchyConfig.isItemBlacklisted(useStack);
        }
        return false;
    }

    /**
     * Accepts either the strict or the loose match. The hand always comes from method_6058, the
     * player's use state, not from where stack is actually held.
     */
    private static class_1268 resolveUseHand(class_1657 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return null;
        }
        if (!player.method_6115()) {
            return null;
        }
        class_1799 useStack = player.method_6030();
        if (useStack == null || useStack.method_7960()) {
            return null;
        }
        if (!class_1799.method_31577(useStack, stack) && useStack.method_7909() != stack.method_7909()) {
            return null;
        }
        return player.method_6058();
    }

    /**
     * With a release mark and a level, remaining counts down from the mark using method_8510. For
     * example, a mark at tick 1000 with startRemaining 40 gives 25 at tick 1015, floored at 0, and
     * a negative tick difference counts as 0. Otherwise method_6014 is returned, and a null player
     * gives 0.
     */
    private static int resolveRemainingTicks(class_1657 player, class_638 level, class_1268 hand) {
        if (player == null) {
            return 0;
        }
        long start = UseAnimationSuppressor.getReleaseStartTick(hand);
        if (start >= 0L && level != null) {
            long elapsed = Math.max(0L, level.method_8510() - start);
            int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
            if (startRemaining >= 0) {
                return Math.max(0, startRemaining - (int) elapsed);
            }
        }
        return player.method_6014();
    }
}
