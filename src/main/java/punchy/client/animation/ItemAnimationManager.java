/*
 * Chooses and plays per-arm animation clips for held items on each client tick, and writes the
 * resulting pose into model parts at render time. For each arm, tick looks at the held stack and
 * picks an action type: a pending one-shot forced type first, then a persistent type, then "idle".
 * It then selects the best matching configured entry and clip and starts, crossfades or blends out
 * that arm's PoseHandler. All state lives in static enum maps, keyed by arm (handlers, active
 * clip/type/entry, idle clock, swim flag) or by hand (queued forced and persistent actions). Every
 * queue or clear request is also passed on to BedrockItemAnimationManager. applyToParts only has
 * an effect after tick has created a handler for that arm.
 */
package punchy.client.animation;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_5321;
import net.minecraft.class_630;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.render.ToolTuning;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class ItemAnimationManager {
    /**
     * One PoseHandler per arm, created lazily by tick and never removed, so applyToParts returns
     * early for an arm until tick has run once.
     */
    private static final EnumMap<class_1306, PoseHandler> HANDLERS = new EnumMap<>(class_1306.class);
    /**
     * Clip last started on the arm's handler. Each tick compares it by identity with the desired
     * clip to detect a switch; stopping stores null rather than removing the key.
     */
    private static final EnumMap<class_1306, AnimationClip> ACTIVE_CLIPS = new EnumMap<>(class_1306.class);
    /**
     * Type string that started the active clip. isTypeActive reads it, and it decides whether a
     * switch counts as a new action for MovementStateMachine.
     */
    private static final EnumMap<class_1306, String> ACTIVE_TYPES = new EnumMap<>(class_1306.class);
    /**
     * Entry that started the active clip. Its skip_blend_out flag controls how the next switch or
     * stop cuts away from that clip.
     */
    private static final EnumMap<class_1306, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(class_1306.class);
    /**
     * Rebuilt on every tick: reset to false, then set true when a matching entry disables
     * swimming. isSwimSuppressed reports the value from the latest tick.
     */
    private static final EnumMap<class_1306, Boolean> SWIM_SUPPRESSION = new EnumMap<>(class_1306.class);
    /**
     * Idle clip seen on the previous tick for each arm. If the clip object changes, the idle clock
     * restarts at zero.
     */
    private static final EnumMap<class_1306, AnimationClip> IDLE_CLIPS = new EnumMap<>(class_1306.class);
    /**
     * Running idle playback time per arm. It keeps advancing while idle is not the primary clip,
     * so a return to idle, or the idle overlay, stays in phase.
     */
    private static final EnumMap<class_1306, Float> IDLE_TIMES = new EnumMap<>(class_1306.class);
    /**
     * Pending one-shot action per hand. resolveDesiredState removes it on first read, so it shapes
     * only one tick's choice; afterwards allowActiveToFinish lets a non-looping clip play out.
     */
    private static final EnumMap<class_1268, ForcedAction> FORCED_TYPES = new EnumMap<>(class_1268.class);
    /**
     * Standing action per hand. It stays until clearPersistentType, clearAllPersistentTypes or the
     * hand blacklist removes it.
     */
    private static final EnumMap<class_1268, PersistentAction> PERSISTENT_ACTIONS = new EnumMap<>(class_1268.class);
    private static final float ITEM_BLEND_IN_SECONDS = 0.0F;
    /**
     * Crossfade length in seconds used when a new clip replaces one that is still playing.
     */
    private static final float ITEM_BLEND_TRANSITION_SECONDS = 0.4F;
    /**
     * Blend-out length in seconds used when a clip is stopped with nothing replacing it. The value
     * below is passed alongside it to setBlendOutSlowNext.
     */
    private static final float ITEM_BLEND_OUT_SECONDS = 3.0F;
    private static final float ITEM_BLEND_OUT_SLOW = 3.6F;
    /**
     * Fixed step per tick call: 0.05 s scaled by the animation speed, so 20 calls advance clips by
     * one second at speed 1.
     */
    private static final float ITEM_BASE_DELTA_SECONDS = 0.05F;

    private ItemAnimationManager() {
    }

    /**
     * Queues a non-immediate one-shot action; the blend-in choice then depends on whether a clip
     * is already playing.
     */
    public static void forceTypeOnce(class_1268 hand, String type) {
        forceTypeOnce(hand, type, false);
    }

    /**
     * A null or blank type is ignored. A null hand queues the action for both field_5808 and
     * field_5810. Calling again before the next tick replaces the pending action for that hand, so
     * only the last request is seen.
     */
    public static void forceTypeOnce(class_1268 hand, String type, boolean immediate) {
        if (type == null || type.isBlank()) {
            return;
        }
        if (hand == null) {
            FORCED_TYPES.put(class_1268.field_5808, new ForcedAction(type, immediate));
            FORCED_TYPES.put(class_1268.field_5810, new ForcedAction(type, immediate));
            BedrockItemAnimationManager.forceTypeOnce(class_1268.field_5808, type, immediate);
            BedrockItemAnimationManager.forceTypeOnce(class_1268.field_5810, type, immediate);
            return;
        }
        FORCED_TYPES.put(hand, new ForcedAction(type, immediate));
        BedrockItemAnimationManager.forceTypeOnce(hand, type, immediate);
    }

    public static void setPersistentType(class_1268 hand, String type, Boolean loopOverride) {
        setPersistentType(hand, type, loopOverride, false);
    }

    /**
     * Replaces any persistent action already stored for the hand. A null loopOverride leaves
     * looping to shouldLoop; true or false forces it.
     */
    public static void setPersistentType(class_1268 hand, String type, Boolean loopOverride, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        PERSISTENT_ACTIONS.put(hand, new PersistentAction(type, loopOverride, immediate));
        BedrockItemAnimationManager.setPersistentType(hand, type, loopOverride, immediate);
    }

    /**
     * A null or blank type acts as a wildcard and clears whatever is stored. Otherwise the type
     * must match exactly, with no normalization. The Bedrock side is cleared only when a local
     * persistent action existed.
     */
    public static void clearPersistentType(class_1268 hand, String type) {
        if (hand == null) {
            return;
        }
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current == null) {
            return;
        }
        if (type == null || type.isBlank() || type.equals(current.type)) {
            PERSISTENT_ACTIONS.remove(hand);
            BedrockItemAnimationManager.clearPersistentType(hand, type);
        }
    }

    public static void clearAllPersistentTypes() {
        PERSISTENT_ACTIONS.clear();
        BedrockItemAnimationManager.clearAllPersistentTypes();
    }

    /**
     * Exact, case-sensitive match against each arm's recorded type, and the arm's handler must
     * still be playing. A clip that is blending out after a stop no longer counts, because its
     * type was removed when the stop began.
     */
    public static boolean isTypeActive(String type) {
        if (type == null || type.isBlank()) {
            return false;
        }
        for (class_1306 arm : class_1306.values()) {
            String activeType = ACTIVE_TYPES.get(arm);
            if (!type.equals(activeType)) {
                continue;
            }
            PoseHandler handler = HANDLERS.get(arm);
            if (handler != null && handler.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per arm, the order matters. Suppression flags are reset, the blacklist is checked, the
     * action type, clip, idle clock and entry are resolved, then any switch or stop is applied,
     * the idle overlay is synced and the handler is advanced. resolveDesiredState consumes the
     * forced action, so it must run exactly once per arm per tick.
     */
    public static void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // One speed value is read per tick and shared by both arms and by the idle-clock
        // calculation.
        float speed = PunchyAnimationManager.ANIMATION_SPEED;

        for (class_1306 arm : class_1306.values()) {
            SWIM_SUPPRESSION.put(arm, false);
            // Created on first use and reused for the arm from then on.
            PoseHandler handler = HANDLERS.computeIfAbsent(arm, key -> new PoseHandler());
            // Always true here; javaBlock stays false unless the chosen entry sets isJavaBlock.
            boolean swapTranslationYZ = true;
            boolean javaBlock = false;

            // The stack is picked by arm through the side check in resolveStack, while hand-keyed
            // maps use the hand that PunchyAnimationManager maps to this arm.
            class_1799 stack = resolveStack(client, arm);
            class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
            // A blacklisted hand loses its pending and persistent actions and its idle clock. Any
            // playing clip blends out, the active bookkeeping is cleared and arm particles are
            // reset. continue then skips the switch logic and the handler tick.
            if (PunchyConfig.isHandBlacklisted(client.field_1724, hand)) {
                FORCED_TYPES.remove(hand);
                PERSISTENT_ACTIONS.remove(hand);
                IDLE_CLIPS.remove(arm);
                IDLE_TIMES.remove(arm);
                if (handler.isPlaying()) {
                    logPlaybackOnce(arm, stack, ACTIVE_TYPES.get(arm), ACTIVE_CLIPS.get(arm),
                            ACTIVE_ENTRIES.get(arm), null, false, false, "blacklist_stop");
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                }
                ACTIVE_CLIPS.put(arm, null);
                ACTIVE_TYPES.remove(arm);
                ACTIVE_ENTRIES.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
                continue;
            }

            // Fetched once and reused by every helper below, so all decisions in this tick see the
            // same entry list.
            List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
            // Any entry whose item list matches (or that has none) can suppress swimming, whatever
            // its type or world triggers.
            if (hasItemSuppression(stack, entries, true)) {
                SWIM_SUPPRESSION.put(arm, true);
            }
            ActionState desiredState = resolveDesiredState(client, arm, stack, entries);
            String type = desiredState.type;
            // The clip for the chosen type and the idle clip are resolved separately. Idle is
            // always resolved so it can run as a secondary overlay under another action.
            AnimationClip desired = resolveDesiredClip(client, arm, stack, entries, type);
            AnimationClip idleClip = resolveDesiredClip(client, arm, stack, entries, "idle");
            // The idle clock advances before any switch, so an idle clip started in this tick
            // begins at the clock's current phase.
            float idleTime = updateIdleTime(arm, handler, idleClip, ITEM_BASE_DELTA_SECONDS, speed);
            // Called with the same arguments as inside resolveDesiredClip, so it yields the same
            // entry. That entry supplies the loop speed, java block, swim and skip_blend_in
            // settings.
            PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(stack, entries, type, client, arm);
            if (entry != null && entry.isJavaBlock != null) {
                javaBlock = entry.isJavaBlock;
            }
            if (entry != null) {
                handler.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
            } else {
                handler.resetLoopSpeedParams();
            }
            // Only the chosen entry can add swim suppression here, on top of the item-wide check
            // above.
            if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                SWIM_SUPPRESSION.put(arm, true);
            }
            handler.setSwapTranslationYZ(swapTranslationYZ);
            handler.setJavaBlock(javaBlock);
            AnimationClip active = ACTIVE_CLIPS.get(arm);
            String activeType = ACTIVE_TYPES.get(arm);
            // Lets a one-shot clip play out when nothing specific is wanted. Example: a forced
            // "attack" starts; next tick the forced action is gone and the type resolves to
            // "idle". While the attack clip still plays, desired stays the attack clip; once the
            // handler stops, idle is started. Looping, hold-on-last-frame, force-looped and
            // "falling" clips are not kept this way.
            boolean allowActiveToFinish = active != null
                    && handler.isPlaying()
                    && handler.getCurrentClip() == active
                    && !active.isLoop()
                    && !active.isHoldOnLastFrame()
                    && !handler.isForceLooping()
                    && (desired == null || "idle".equals(type))
                    && !"falling".equals(activeType);
            if (allowActiveToFinish) {
                desired = active;
            }
            // Mesh suppression is skipped when the stack passes method_31574 against
            // class_1802.field_8378. When it applies, any active clip blends out over the full
            // item blend-out time. The arm's particle animation state is cleared and the handler
            // is not ticked this round.
            if (!stack.method_31574(class_1802.field_8378) && shouldSuppressMeshAnimation(desired)) {
                if (active != null) {
                    logPlaybackOnce(arm, stack, activeType, active, ACTIVE_ENTRIES.get(arm), null,
                            false, false, "mesh_suppressed");
                    handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                    handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_CLIPS.put(arm, null);
                    ACTIVE_TYPES.remove(arm);
                }
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }
            // Compared by identity, so the same clip object wanted again keeps playing without a
            // restart.
            if (desired != active) {
                PunchyTuningConfig.CustomAnimationEntry activeEntry = ACTIVE_ENTRIES.get(arm);
                // If the clip being left asked to skip its blend-out, the incoming clip starts
                // with no blend-in.
                boolean forceCutFromActive = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                if (desired != null) {
                    handler.setActiveArm(null);
                    // A loop override from a persistent action wins over the default rule in
                    // shouldLoop.
                    boolean loop = desiredState.loopOverride != null ? desiredState.loopOverride : shouldLoop(desired, type);
                    handler.setLooping(loop);
                    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired);
                    // Decides between a 0.4 s crossfade and a zero-length start.
                    boolean hasPrevious = handler.isPlaying() && handler.getCurrentClip() != null;
                    // Identity check against the idle clip resolved this tick. Idle is started at
                    // the idle clock's time so it resumes in phase.
                    boolean isIdleDesired = desired == idleClip;
                    boolean skipBlendIn = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                    if (forceCutFromActive) {
                        skipBlendIn = true;
                    }
                    if (skipBlendIn) {
                        handler.setBlendInDurationNext(0.0F);
                    }
                    // An immediate request with nothing playing starts with plain play calls at
                    // zero blend. In every other case without skip_blend_in, the
                    // blend-from-current variants are used, with 0.4 s when a previous clip exists
                    // and 0 s otherwise.
                    if (desiredState.immediate) {
                        if (hasPrevious) {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(ITEM_BLEND_TRANSITION_SECONDS);
                            }
                            if (isIdleDesired) {
                                if (skipBlendIn) {
                                    handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                                } else {
                                    handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                                }
                            } else {
                                if (skipBlendIn) {
                                    handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                                } else {
                                    handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                                }
                            }
                        } else {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(0.0F);
                            }
                            if (isIdleDesired) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            }
                        }
                    } else {
                        if (!skipBlendIn) {
                            handler.setBlendInDurationNext(hasPrevious ? ITEM_BLEND_TRANSITION_SECONDS : 0.0F);
                        }
                        if (isIdleDesired) {
                            if (skipBlendIn) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                            }
                        } else {
                            if (skipBlendIn) {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            } else {
                                handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                            }
                        }
                    }

                    // Fires only for a non-idle clip whose type differs from the previous one.
                    // Swapping between two clips of the same type does not re-trigger the movement
                    // action animation.
                    if (!isIdleDesired && (activeType == null || !activeType.equals(type))) {
                        MovementStateMachine.get().triggerActionAnimation(arm);
                    }

                    ACTIVE_TYPES.put(arm, type);
                    ACTIVE_ENTRIES.put(arm, entry);
                    logPlaybackOnce(arm, stack, type, desired, entry,
                            PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry), loop, desiredState.immediate,
                            hasPrevious ? "switch" : "start");
                } else if (active != null) {
                    boolean skipBlendOut = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                    logPlaybackOnce(arm, stack, activeType, active, activeEntry,
                            PunchyTuningConfig.getMixPreferredOptionForEntry(stack, activeEntry), false, false,
                            skipBlendOut ? "stop_skip_blend" : "stop_blend_out");
                    if (skipBlendOut) {
                        handler.setBlendOutDurationNext(0.0F);
                    } else {
                        handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                    }
                    handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                }
                // Runs in both branches, so after a stop the arm's active clip is null and the
                // next desired clip counts as a change.
                ACTIVE_CLIPS.put(arm, desired);
            }

            // The arm that gets the "_left" clip suffix is also the mirrored one.
            handler.setMirrorX(arm == class_1306.field_6182);
            // Uses the clip after any switch, so the idle overlay is removed in the same tick that
            // idle becomes the primary clip.
            syncIdleOverlay(handler, arm, idleClip, idleTime, ACTIVE_CLIPS.get(arm));
            handler.tick(ITEM_BASE_DELTA_SECONDS, speed);
            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
        }
    }

    /**
     * Reapplies the mirror flag for this arm before posing. partialTicks is passed through so the
     * handler can interpolate between ticks.
     */
    public static void applyToParts(class_1306 arm, Map<String, class_630> parts, float partialTicks) {
        if (arm == null || parts == null || parts.isEmpty()) {
            return;
        }
        PoseHandler handler = HANDLERS.get(arm);
        if (handler == null) {
            return;
        }
        handler.setMirrorX(arm == class_1306.field_6182);
        handler.applyTransformations(parts, partialTicks, true);
    }

    private static AnimationClip resolveDesiredClip(class_310 client, class_1306 arm, class_1799 stack, String type) {
        return resolveDesiredClip(client, arm, stack, ToolTuning.getCustomItemAnimation(stack), type);
    }

    /**
     * Lookup order: the entry's name with "_left" or "_right" by arm, then the bare name. The
     * type's fallback clip is used only when the entry has no name. Example: name "swing" on the
     * left arm tries "swing_left", then "swing". If neither exists the result is null, and the
     * type fallback is not tried.
     */
    private static AnimationClip resolveDesiredClip(class_310 client, class_1306 arm, class_1799 stack,
            List<PunchyTuningConfig.CustomAnimationEntry> entries, String type) {
        if (type == null) {
            return null;
        }
        if (stack == null || stack.method_7960()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(stack, entries, type, client, arm);
        String name = resolveEntryName(entry);
        class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        if (name != null && !name.isBlank()) {
            if (arm != null) {
                String suffix = arm == class_1306.field_6182 ? "_left" : "_right";
                PunchyAnimationManager.ClipResolution resolution =
                        PunchyAnimationManager.resolveNamedClipWithSource(name + suffix, client, hand, preferredOption);
                if (resolution != null && resolution.clip() != null) {
                    logResolutionOnce(arm, stack, type, name + suffix, preferredOption, entry, resolution);
                    return resolution.clip();
                }
            }
            PunchyAnimationManager.ClipResolution resolution =
                    PunchyAnimationManager.resolveNamedClipWithSource(name, client, hand, preferredOption);
            if (resolution != null && resolution.clip() != null) {
                logResolutionOnce(arm, stack, type, name, preferredOption, entry, resolution);
                return resolution.clip();
            }
            return null;
        }
        PunchyAnimationManager.ClipResolution fallback =
                PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOption);
        if (fallback != null && fallback.clip() != null) {
            logResolutionOnce(arm, stack, type, type, preferredOption, entry, fallback);
            return fallback.clip();
        }
        return null;
    }

    private static void logResolutionOnce(class_1306 arm, class_1799 stack, String type, String clipLookupName,
            String preferredOption, PunchyTuningConfig.CustomAnimationEntry entry,
            PunchyAnimationManager.ClipResolution resolution) {
    }

    private static void logPlaybackOnce(class_1306 arm, class_1799 stack, String type, AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry, String preferredOption, boolean loop, boolean immediate,
            String note) {
    }

    /**
     * Restarts at 0 when the idle clip object changes. If the handler is playing idle as its
     * primary clip, its time is adopted; if idle is the secondary overlay, the secondary time is
     * adopted. Otherwise the clock advances on its own: with speed 1, multiplier 1 and a looping
     * 2.0 s clip, 1.98 becomes 2.03 % 2 = 0.03.
     */
    private static float updateIdleTime(class_1306 arm, PoseHandler handler, AnimationClip idleClip,
            float baseDeltaSeconds, float speed) {
        if (idleClip == null) {
            IDLE_CLIPS.remove(arm);
            IDLE_TIMES.remove(arm);
            return 0.0F;
        }
        AnimationClip previous = IDLE_CLIPS.put(arm, idleClip);
        Float stored = IDLE_TIMES.get(arm);
        float idleTime = stored == null ? 0.0F : stored;
        if (previous != idleClip) {
            idleTime = 0.0F;
        }
        if (handler != null && handler.isPlaying() && handler.getCurrentClip() == idleClip) {
            idleTime = handler.getCurrentTime();
        } else if (handler != null && handler.getSecondaryClip() == idleClip) {
            idleTime = handler.getSecondaryTime();
        } else {
            float delta = baseDeltaSeconds * speed * PunchyAnimationManager.clipSpeedMultiplier(idleClip);
            idleTime = advanceLoopTime(idleClip, idleTime, delta);
        }
        IDLE_TIMES.put(arm, idleTime);
        return idleTime;
    }

    /**
     * The overlay is removed when there is no idle clip, no primary clip, or idle is itself the
     * primary. It is set only when not already present, so the running overlay is not reset to
     * idleTime on every tick.
     */
    private static void syncIdleOverlay(PoseHandler handler, class_1306 arm, AnimationClip idleClip, float idleTime,
            AnimationClip primaryClip) {
        if (handler == null) {
            return;
        }
        if (idleClip == null || primaryClip == null || primaryClip == idleClip) {
            if (handler.getSecondaryClip() != null) {
                handler.clearSecondaryClip();
            }
            return;
        }
        if (handler.getSecondaryClip() != idleClip) {
            handler.setSecondaryClipAtTime(idleClip, arm, PunchyAnimationManager.clipSpeedMultiplier(idleClip), idleTime);
        }
    }

    /**
     * A zero or negative length gives 0. Looping clips wrap, and a negative remainder is shifted
     * up by one length: -0.1 on a 2.0 s clip becomes 1.9. Non-looping clips clamp at their length
     * and hold there.
     */
    private static float advanceLoopTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return 0.0F;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next = next % length;
            if (next < 0.0F) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    private static ActionState resolveDesiredState(class_310 client, class_1306 arm, class_1799 stack) {
        return resolveDesiredState(client, arm, stack, ToolTuning.getCustomItemAnimation(stack));
    }

    /**
     * Priority is forced, then persistent, then idle. Every type passes through
     * resolveTypeWithFallback, so an unsupported type falls back to "idle" or to null. Forced
     * actions carry no loop override.
     */
    private static ActionState resolveDesiredState(class_310 client, class_1306 arm, class_1799 stack,
            List<PunchyTuningConfig.CustomAnimationEntry> entries) {
        if (client == null || client.field_1724 == null) {
            return ActionState.EMPTY;
        }
        if (!shouldAnimateArm(arm)) {
            return ActionState.EMPTY;
        }
        ForcedAction forced = consumeForcedTypeForArm(client, arm);
        if (forced != null) {
            return new ActionState(resolveTypeWithFallback(stack, entries, forced.type), null, forced.immediate);
        }
        PersistentAction persistent = getPersistentForArm(client, arm);
        if (persistent != null) {
            return new ActionState(resolveTypeWithFallback(stack, entries, persistent.type), persistent.loopOverride, persistent.immediate);
        }
        return new ActionState(resolveTypeWithFallback(stack, entries, "idle"), null, false);
    }

    /**
     * Removing rather than reading is what makes a forced action last a single tick.
     */
    private static ForcedAction consumeForcedTypeForArm(class_310 client, class_1306 arm) {
        class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
        return FORCED_TYPES.remove(hand);
    }

    private static PersistentAction getPersistentForArm(class_310 client, class_1306 arm) {
        class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
        return PERSISTENT_ACTIONS.get(hand);
    }

    private static boolean shouldAnimateArm(class_1306 arm) {
        if (arm == null) {
            return false;
        }
        return true;
    }

    /**
     * With no player, the empty stack constant is returned. When method_6068 reports field_6183,
     * the field_6183 arm reads method_6047 and the other arm reads method_6079; otherwise the two
     * are swapped.
     */
    private static class_1799 resolveStack(class_310 client, class_1306 arm) {
        if (client == null || client.field_1724 == null) {
            return class_1799.field_8037;
        }
        boolean mainRight = client.field_1724.method_6068() == class_1306.field_6183;
        return arm == class_1306.field_6183
                ? (mainRight ? client.field_1724.method_6047() : client.field_1724.method_6079())
                : (mainRight ? client.field_1724.method_6079() : client.field_1724.method_6047());
    }

    /**
     * Only "mining", "useItem" and "idle" loop by default. The comparison is exact and
     * case-sensitive, unlike entry matching, which normalizes types.
     */
    private static boolean shouldLoop(AnimationClip clip, String type) {
        if (clip == null) {
            return false;
        }
        if (type == null) {
            return false;
        }
        return "mining".equals(type)
                || "useItem".equals(type)
                || "idle".equals(type);
    }

    /**
     * Applies only when the clip has one of the four marker effects and is the current clip of
     * PunchyAnimationManager.POSE_HANDLER. At that handler's time, it suppresses when the latest
     * suppress marker is after the latest start marker, or when no start marker has been reached.
     * Example: suppress at 0.2 and start at 0.8. At time 0.5 this gives 0.2 against -inf, so it
     * suppresses; at 1.0 it gives 0.2 against 0.8, so it does not.
     */
    private static boolean shouldSuppressMeshAnimation(AnimationClip desired) {
        if (desired == null) {
            return false;
        }
        if (!desired.hasEffectAny("suppress_mesh_animation")
                && !desired.hasEffectAny("start_mesh_animation")
                && !desired.hasEffectAny("loadstart")
                && !desired.hasEffectAny("load_start")) {
            return false;
        }

        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip != null && poseClip == desired) {
            float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
            float lastSuppress = getLastEffectTime(desired, "suppress_mesh_animation", time);
            float lastStart = Math.max(
                    getLastEffectTime(desired, "start_mesh_animation", time),
                    Math.max(
                            getLastEffectTime(desired, "loadstart", time),
                            getLastEffectTime(desired, "load_start", time)
                    )
            );
            if (lastSuppress > lastStart) {
                return true;
            }
            return lastStart < 0.0F;
        }
        return false;
    }

    /**
     * A clip-wide effect (hasEffect) returns +inf and so always counts as latest; if both kinds
     * are clip-wide, +inf is not greater than +inf and no suppression results. Otherwise the key
     * of the last matching entry, in the order returned up to time, is kept, or -inf if none
     * matches.
     */
    private static float getLastEffectTime(AnimationClip clip, String effect, float time) {
        if (clip == null || effect == null || effect.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        if (clip.hasEffect(effect)) {
            return Float.POSITIVE_INFINITY;
        }
        float lastTime = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            if (entry.getValue().contains(effect)) {
                lastTime = entry.getKey();
            }
        }
        return lastTime;
    }

    private static String resolveTypeWithFallback(class_1799 stack, String type) {
        return resolveTypeWithFallback(stack, ToolTuning.getCustomItemAnimation(stack), type);
    }

    /**
     * The type is kept if the item has a named entry for it or a global fallback clip exists.
     * Otherwise it falls back to "idle" when idle is available, else null, which means no clip.
     * Example: a forced "block" on an item with neither resolves to "idle".
     */
    private static String resolveTypeWithFallback(class_1799 stack,
            List<PunchyTuningConfig.CustomAnimationEntry> entries, String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (hasEntry(stack, entries, type) || PunchyAnimationManager.hasTypeFallbackClip(type, preferredOption)) {
            return type;
        }
        if (!"idle".equals(type) && (hasEntry(stack, entries, "idle")
                || PunchyAnimationManager.hasTypeFallbackClip("idle", preferredOption))) {
            return "idle";
        }
        return null;
    }

    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(class_1799 stack, String targetType, class_310 client,
            class_1306 arm) {
        return resolveEntry(stack, ToolTuning.getCustomItemAnimation(stack), targetType, client, arm);
    }

    /**
     * Entries are filtered by normalized type, then by item list (an empty list matches any item),
     * then by world triggers. Entries with at least one trigger outrank every trigger-free entry;
     * the highest trigger count wins, and ties keep the earliest entry because the comparison is
     * strict. All trigger-free entries score 0, so the first one listed is the fallback.
     */
    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(class_1799 stack,
            List<PunchyTuningConfig.CustomAnimationEntry> entries, String targetType, class_310 client,
            class_1306 arm) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        if (targetType == null || targetType.isBlank()) {
            return null;
        }
        if (entries == null || entries.isEmpty()) {
            logEntrySelectionOnce(arm, stack, targetType, entries, null, "no_entries");
            return null;
        }
        String normalizedTarget = normalizeType(targetType);
        PunchyTuningConfig.CustomAnimationEntry bestTriggered = null;
        int bestTriggeredScore = -1;
        PunchyTuningConfig.CustomAnimationEntry bestFallback = null;
        int bestFallbackScore = -1;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (!matchesWorldTriggers(entry, client, arm)) {
                continue;
            }
            int score = triggerSpecificityScore(entry);
            if (score > 0) {
                if (score > bestTriggeredScore) {
                    bestTriggered = entry;
                    bestTriggeredScore = score;
                }
            } else if (score > bestFallbackScore) {
                bestFallback = entry;
                bestFallbackScore = score;
            }
        }
        PunchyTuningConfig.CustomAnimationEntry resolved = bestTriggered != null ? bestTriggered : bestFallback;
        logEntrySelectionOnce(arm, stack, targetType, entries, resolved,
                bestTriggered != null ? "triggered" : "fallback");
        return resolved;
    }

    private static void logEntrySelectionOnce(class_1306 arm, class_1799 stack, String targetType,
            List<PunchyTuningConfig.CustomAnimationEntry> entries, PunchyTuningConfig.CustomAnimationEntry resolved,
            String reason) {
    }

    /**
     * Precedence is animation, then name, then var_1. The first non-blank one is returned trimmed.
     */
    private static String resolveEntryName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.var_1 != null && !entry.var_1.isBlank()) {
            return entry.var_1.trim();
        }
        return null;
    }

    private static boolean hasEntry(class_1799 stack, String targetType) {
        return hasEntry(stack, ToolTuning.getCustomItemAnimation(stack), targetType);
    }

    /**
     * Unlike resolveEntry, this ignores item lists and world triggers and only requires a usable
     * name. A type can therefore be kept here while resolveEntry later finds no entry, in which
     * case resolveDesiredClip uses the type's fallback clip.
     */
    private static boolean hasEntry(class_1799 stack, List<PunchyTuningConfig.CustomAnimationEntry> entries,
            String targetType) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (targetType == null || targetType.isBlank()) {
            return false;
        }
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        String normalizedTarget = normalizeType(targetType);
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            String name = resolveEntryName(entry);
            if (name != null && !name.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes type matching case-, underscore-, hyphen- and space-insensitive: "Use_Item",
     * "use-item" and "useitem" all become "useitem". Null becomes "", which never equals a
     * non-empty target.
     */
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Reflects the state from the most recent tick; it is false for an arm that has not been
     * ticked.
     */
    public static boolean isSwimSuppressed(class_1306 arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(SWIM_SUPPRESSION.get(arm));
    }

    private static boolean hasItemSuppression(class_1799 stack, boolean swim) {
        return hasItemSuppression(stack, ToolTuning.getCustomItemAnimation(stack), swim);
    }

    /**
     * Returns true at the first entry that disables swimming and matches the item, ignoring type
     * and world triggers. With swim false it always returns false.
     */
    private static boolean hasItemSuppression(class_1799 stack,
            List<PunchyTuningConfig.CustomAnimationEntry> entries, boolean swim) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (swim && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how many trigger conditions are set. Example: in_water plus biome_detection gives 2,
     * which beats an entry that only sets time_detection.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.in_water != null) {
            score++;
        }
        if (entry.inside_water != null) {
            score++;
        }
        if (entry.block_detection != null) {
            score++;
        }
        if (entry.weather_detection != null) {
            score++;
        }
        if (entry.time_detection != null) {
            score++;
        }
        if (entry.biome_detection != null) {
            score++;
        }
        return score;
    }

    /**
     * An entry with no triggers matches even without a player or level. Otherwise both must exist
     * and every trigger that is set must match (logical AND), with cheaper checks first and
     * block/biome scans last.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry, class_310 client,
            class_1306 arm) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null
                && entry.inside_water == null
                && entry.block_detection == null
                && entry.weather_detection == null
                && entry.time_detection == null
                && entry.biome_detection == null) {
            return true;
        }
        if (client == null || client.field_1724 == null) {
            return false;
        }
        class_746 player = client.field_1724;
        class_1937 level = client.field_1687;
        if (level == null) {
            return false;
        }
        // in_water uses the wider contact test below, while inside_water uses only method_5777, so
        // the two can disagree near the fluid's surface.
        if (entry.in_water != null) {
            boolean inWater = isInWaterContact(level, player);
            if (entry.in_water != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean inside = player.method_5777(class_3486.field_15517);
            if (entry.inside_water != inside) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, level)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, level, player.method_24515())) {
            return false;
        }
        if (entry.biome_detection != null && !matchesBiome(entry.biome_detection, level, player.method_24515())) {
            return false;
        }
        return true;
    }

    /**
     * After the direct entity checks, it samples 27 block positions: three heights (feet +0.05,
     * +0.6, +1.1) times a 3x3 grid of horizontal offsets of ±0.3. It returns true as soon as any
     * sampled fluid state passes method_15767 for class_3486.field_15517.
     */
    private static boolean isInWaterContact(class_1937 level, class_1657 player) {
        if (level == null || player == null) {
            return false;
        }
        if (player.method_5799() || player.method_5777(class_3486.field_15517)) {
            return true;
        }
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        double[] ys = new double[]{y + 0.05, y + 0.6, y + 1.1};
        double[] xs = new double[]{x, x - 0.3, x + 0.3};
        double[] zs = new double[]{z, z - 0.3, z + 0.3};
        for (double sampleY : ys) {
            for (double sampleX : xs) {
                for (double sampleZ : zs) {
                    if (level.method_8316(class_2338.method_49637(sampleX, sampleY, sampleZ))
                            .method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each set field must match the level. clear means neither raining nor thundering; as the last
     * check, its result is returned directly.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, class_1937 level) {
        if (weather == null || level == null) {
            return true;
        }
        boolean raining = level.method_8419();
        boolean thundering = level.method_8546();
        if (weather.raining != null && weather.raining != raining) {
            return false;
        }
        if (weather.thundering != null && weather.thundering != thundering) {
            return false;
        }
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            return weather.clear == clear;
        }
        return true;
    }

    /**
     * A range with two or more values overrides min and max; a negative bound means unbounded. The
     * bounds are inclusive and wrap past midnight when min > max. Example: min 13000, max 1000
     * matches dayTime 23000 and 500 but not 5000.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, class_1937 level) {
        if (time == null || level == null) {
            return true;
        }
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        // Reduces the level time into the 0–23999 day cycle before comparing.
        int dayTime = (int) (level.method_8532() % 24000L);
        if (min < 0) {
            return dayTime <= max;
        }
        if (max < 0) {
            return dayTime >= min;
        }
        if (min <= max) {
            return dayTime >= min && dayTime <= max;
        }
        return dayTime >= min || dayTime <= max;
    }

    /**
     * Uses the blocks list, or the single block field when the list is empty. It then checks the
     * offset center alone (radius 0) or scans a cube of (2r+1)^3 positions, for example 125 block
     * reads at radius 2. Any match returns true, and a negative radius is treated as 0.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, class_1937 level, class_2338 origin) {
        if (block == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = block.blocks;
        if ((targets == null || targets.isEmpty()) && block.block != null) {
            targets = List.of(block.block);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
        class_2338 center = origin.method_10069(offX, offY, offZ);
        if (radius == 0) {
            return matchesBlockList(level.method_8320(center), targets);
        }
        // One mutable cursor is reused for every position in the scan.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.method_10103(center.method_10263() + dx, center.method_10264() + dy, center.method_10260() + dz);
                    if (matchesBlockList(level.method_8320(cursor), targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same target, offset and cube-scan rules as matchesBlock, applied to the biome at each
     * position.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, class_1937 level, class_2338 origin) {
        if (biome == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = biome.biomes;
        if ((targets == null || targets.isEmpty()) && biome.biome != null) {
            targets = List.of(biome.biome);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = biome.radius != null ? Math.max(0, biome.radius) : 0;
        int offX = biome.offsetX != null ? biome.offsetX : 0;
        int offY = biome.offsetY != null ? biome.offsetY : 0;
        int offZ = biome.offsetZ != null ? biome.offsetZ : 0;
        class_2338 center = origin.method_10069(offX, offY, offZ);
        if (radius == 0) {
            return matchesBiomeList(level, center, targets);
        }
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.method_10103(center.method_10263() + dx, center.method_10264() + dy, center.method_10260() + dz);
                    if (matchesBiomeList(level, cursor, targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A "#" prefix means a biome tag and is tested for membership; anything else is parsed as a
     * biome key. Blank or unparsable strings are skipped, and the first hit returns true.
     */
    private static boolean matchesBiomeList(class_1937 level, class_2338 pos, List<String> targets) {
        if (level == null || pos == null || targets == null || targets.isEmpty()) {
            return false;
        }
        class_6880<class_1959> holder = level.method_23753(pos);
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, tagId);
                    if (holder.method_40220(tag)) {
                        return true;
                    }
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null) {
                class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, parsed);
                if (holder.method_40225(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A "#" prefix tests block tag membership; otherwise the block's registry id string is
     * compared with the parsed id. Unparsable entries are skipped.
     */
    private static boolean matchesBlockList(class_2680 state, List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        String current = id == null ? null : id.toString();
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, tagId);
                    if (state.method_26164(tag)) {
                        return true;
                    }
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null && current != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same syntax as the block and biome lists: "#" tests item tag membership, anything else
     * compares the item's registry id. An empty stack never matches.
     */
    private static boolean matchesItemList(class_1799 stack, List<String> items) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (items == null || items.isEmpty()) {
            return false;
        }
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return false;
        }
        String current = itemId.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
                if (tagId != null) {
                    class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, tagId);
                    if (stack.method_31573(tag)) {
                        return true;
                    }
                }
                continue;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null type means no clip is wanted. A null loopOverride defers to shouldLoop. immediate
     * selects the hard-start path when nothing is playing.
     */
    private record ActionState(
            String type,
            Boolean loopOverride,
            boolean immediate
    ) {
        /**
         * Returned when there is no player or no arm, so no clip is resolved.
         */
        private static final ActionState EMPTY = new ActionState(null, null, false);
    }

    private record ForcedAction(String type, boolean immediate) {
    }

    private record PersistentAction(String type, Boolean loopOverride, boolean immediate) {
    }
}
