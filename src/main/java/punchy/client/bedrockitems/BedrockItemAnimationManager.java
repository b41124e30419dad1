/*
 * Drives the per-arm item animations on each client tick. tick() finds the stack each arm renders
 * and resolves its item definition. It then picks the config entry whose action type and world
 * triggers match, and starts, keeps, blends or stops clips on a PoseHandler kept for that arm. All
 * state lives in static EnumMaps keyed by arm, or by hand for queued requests, so tick() must run
 * before applyToParts() poses model parts from the same handler. forceTypeOnce and
 * setPersistentType queue requests that resolveDesiredState reads alongside attack pulses, consume
 * use and charge use. World triggers use per-arm grace counters, and keep-loop entries play an
 * intro clip before switching to a named looping clip.
 */
package punchy.client.bedrockitems;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1835;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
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
import net.minecraft.class_9334;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class BedrockItemAnimationManager {
	/**
	 * One PoseHandler per arm, created on first use inside tick() and never removed; applyToParts
	 * does nothing for an arm until tick() has created its handler.
	 */
	private static final EnumMap<class_1306, PoseHandler> HANDLERS = new EnumMap<>(class_1306.class);
	/**
	 * Clip this manager last started for the arm, compared by identity with the desired clip to
	 * decide whether to restart. A null value means nothing is running, though the handler may
	 * still be blending out the previous clip.
	 */
	private static final EnumMap<class_1306, AnimationClip> ACTIVE_CLIPS = new EnumMap<>(class_1306.class);
	/**
	 * Clip whose keyed sounds are being fired and the playback time reached at the previous call,
	 * so updateSoundEffects only plays sounds in the span between two calls.
	 */
	private static final EnumMap<class_1306, AnimationClip> SOUND_CLIPS = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Float> SOUND_TIMES = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, String> ACTIVE_TYPES = new EnumMap<>(class_1306.class);
	/**
	 * ACTIVE_ENTRIES is rewritten on every tick with the entry resolved for the arm and is what
	 * getActiveEntry returns. CLIP_ENTRIES holds the entry that belongs to the clip actually
	 * started, and its keep_looping, skip_blend_out and trigger checks drive later transitions.
	 */
	private static final EnumMap<class_1306, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, PunchyTuningConfig.CustomAnimationEntry> CLIP_ENTRIES = new EnumMap<>(class_1306.class);
	/**
	 * Set by startKeepLoopTransition once the loop clip is running. While the same entry object is
	 * still resolved and its triggers hold, tick() passes the stored name as an override so the
	 * loop clip stays the desired clip.
	 */
	private static final EnumMap<class_1306, PunchyTuningConfig.CustomAnimationEntry> KEEP_LOOP_ACTIVE_ENTRY = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, String> KEEP_LOOP_ACTIVE_NAME = new EnumMap<>(class_1306.class);
	/**
	 * Whether the handler was playing at the end of the previous tick; used to choose the longer
	 * idle blend when a clip has just ended.
	 */
	private static final EnumMap<class_1306, Boolean> LAST_PLAYING = new EnumMap<>(class_1306.class);
	/**
	 * Reset to false at the start of every tick and set again only when the item or the chosen
	 * entry asks for it, so isSwimSuppressed reflects the current tick alone.
	 */
	private static final EnumMap<class_1306, Boolean> SWIM_SUPPRESSION = new EnumMap<>(class_1306.class);
	/**
	 * Countdown counters for the rain, inside-water and keep-loop trigger graces. Each starts at
	 * its constant when the condition holds and drops by one per check while it does not.
	 */
	private static final EnumMap<class_1306, Integer> RAIN_GRACE_TICKS = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Integer> INSIDE_WATER_GRACE_TICKS = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Integer> KEEP_LOOP_FALSE_GRACE_TICKS_MAP = new EnumMap<>(class_1306.class);
	/**
	 * True when the left arm plays a clip whose name ends in "_left"; applyToParts hands it to the
	 * handler as an X mirror.
	 */
	private static final EnumMap<class_1306, Boolean> ANIM_MIRROR = new EnumMap<>(class_1306.class);
	/**
	 * Identity string from getStackKey for the last stack seen; any change resets the arm's
	 * animation state.
	 */
	private static final EnumMap<class_1306, String> LAST_STACK_KEY = new EnumMap<>(class_1306.class);
	/**
	 * Idle clip and its phase, advanced even while another clip plays, so idle resumes at a
	 * continued phase instead of restarting from zero.
	 */
	private static final EnumMap<class_1306, AnimationClip> IDLE_CLIPS = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Float> IDLE_TIMES = new EnumMap<>(class_1306.class);
	/**
	 * Last attack and visual-use epochs consumed per arm, so each new epoch value triggers its
	 * clip only once.
	 */
	private static final EnumMap<class_1306, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(class_1306.class);
	private static final EnumMap<class_1306, Long> LAST_VISUAL_USE_ITEM_EPOCH = new EnumMap<>(class_1306.class);
	/**
	 * One-shot requests keyed by hand; consumeForcedTypeForArm removes the request when it reads
	 * it.
	 */
	private static final EnumMap<class_1268, ForcedAction> FORCED_TYPES = new EnumMap<>(class_1268.class);
	/**
	 * Requests that stay active across ticks until clearPersistentType or clearAllPersistentTypes
	 * removes them.
	 */
	private static final EnumMap<class_1268, PersistentAction> PERSISTENT_ACTIONS = new EnumMap<>(class_1268.class);
	/**
	 * Blend durations in seconds passed to the PoseHandler. With ITEM_BASE_DELTA_SECONDS at 0.05,
	 * the 0.4 s transition blend spans 8 tick() calls.
	 */
	private static final float ITEM_BLEND_IN_SECONDS = 0.0f;
	private static final float ITEM_BLEND_TRANSITION_SECONDS = 0.4f;
	private static final float ITEM_KEEP_LOOP_BLEND_SECONDS = 0.55f;
	private static final float ITEM_IDLE_BLEND_SECONDS = 0.6f;
	private static final float ITEM_TRIGGER_BLEND_OUT_SECONDS = 1.0f;
	private static final float ITEM_INSPECT_BLEND_IN_SECONDS = 0.0f;
	private static final float ITEM_INSPECT_BLEND_OUT_SECONDS = 0.18f;
	private static final float ITEM_INSPECT_BLEND_OUT_SLOW = 1.0f;
	/**
	 * Grace counts in trigger checks rather than seconds: at one check per tick, 100 means a rain
	 * trigger survives 5 s without rain, 4 means 0.2 s out of water, and 6 means 0.3 s for
	 * keep-loop triggers.
	 */
	private static final int RAIN_FALSE_GRACE_TICKS = 100;
	private static final float ITEM_BLEND_OUT_SECONDS = 3.0f;
	private static final float ITEM_BLEND_OUT_SLOW = 3.6f;
	/**
	 * Fixed time step, in seconds, that each tick() call advances the handler and the idle phase.
	 */
	private static final float ITEM_BASE_DELTA_SECONDS = 0.05f;
	private static final int INSIDE_WATER_FALSE_GRACE_TICKS = 4;
	private static final int KEEP_LOOP_FALSE_GRACE_TICKS = 6;
	private static final String TYPE_USE_DRINK = "useDrink";
	private static final String TYPE_USE_EAT = "useEat";

	private BedrockItemAnimationManager() {
	}

	/**
	 * A null hand queues the same request for both hands; a null or blank type is ignored. When a
	 * request is already queued, putForcedType decides which one survives by priority.
	 */
	public static void forceTypeOnce(class_1268 hand, String type, boolean immediate) {
		if (type == null || type.isBlank()) {
			return;
		}
		if (hand == null) {
			putForcedType(class_1268.field_5808, type, immediate);
			putForcedType(class_1268.field_5810, type, immediate);
			return;
		}
		putForcedType(hand, type, immediate);
	}

	/**
	 * Replaces any persistent request for the hand. A null loopOverride leaves looping to
	 * shouldLoop, and immediate selects the immediate blend path in tick().
	 */
	public static void setPersistentType(class_1268 hand, String type, Boolean loopOverride, boolean immediate) {
		if (hand == null || type == null || type.isBlank()) {
			return;
		}
		PERSISTENT_ACTIONS.put(hand, new PersistentAction(type, loopOverride, immediate));
	}

	/**
	 * A null or blank type removes whatever is stored for the hand. A named type removes it only
	 * when it equals the stored type, so clearing a different type leaves the current request in
	 * place.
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
		}
	}

	public static void clearAllPersistentTypes() {
		PERSISTENT_ACTIONS.clear();
	}
	
	/**
	 * Runs once per client tick and does nothing without a player. For each arm it resolves the
	 * stack, definition and desired action, then picks a clip with fallbacks to idle. It handles
	 * keep-loop intros, invalidated triggers, clips allowed to finish and blend-outs, then starts
	 * or stops clips and advances the handler by one step. Early continue paths still tick the
	 * handler, particles and sounds where a transition happened, and LAST_PLAYING is updated on
	 * every path that reaches a handler tick.
	 */
	public static void tick(class_310 client) {
		if (client == null || client.field_1724 == null) {
			return;
		}
		for (class_1306 arm : class_1306.values()) {
			SWIM_SUPPRESSION.put(arm, false);
			RAIN_GRACE_TICKS.putIfAbsent(arm, 0);
			INSIDE_WATER_GRACE_TICKS.putIfAbsent(arm, 0);
			KEEP_LOOP_FALSE_GRACE_TICKS_MAP.putIfAbsent(arm, 0);
			ANIM_MIRROR.putIfAbsent(arm, false);
			// Both flags are reset to false before the entry is known; they are set again after
			// the entry is resolved so an entry's isJavaBlock value only lasts while that entry is
			// active.
			PoseHandler handler = HANDLERS.computeIfAbsent(arm, a -> new PoseHandler());
			boolean swapTranslationYZ = false;
			boolean javaBlock = false;
			handler.setSwapTranslationYZ(swapTranslationYZ);
			handler.setJavaBlock(javaBlock);
			// Read before anything changes the handler this tick, so it reflects whether a clip
			// was still running at the end of the previous tick.
			boolean wasPlaying = Boolean.TRUE.equals(LAST_PLAYING.get(arm));
			class_1799 stack = resolveStack(client, arm);
			class_1268 hand = PunchyAnimationManager.getHandForArm(client, arm);
			// Empty or blacklisted hands drop all clip and keep-loop state along with the stack
			// key and attack epoch, so picking the item up again starts fresh and does not replay
			// an old attack pulse.
			if (stack.method_7960() || PunchyConfig.isHandBlacklisted(client.field_1724, hand)) {
				stopHandler(handler, arm);
				CLIP_ENTRIES.remove(arm);
				KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
				KEEP_LOOP_ACTIVE_NAME.remove(arm);
				LAST_STACK_KEY.remove(arm);
				LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
				ModelPartsParticleSystem.resetArm(arm);
				continue;
			}
			// Uses the same teardown as the empty-hand case but clears particle animation state
			// rather than resetting the particle arm.
			if (BedrockItemSystem.get().isBlockedByCustomName(stack)) {
				stopHandler(handler, arm);
				CLIP_ENTRIES.remove(arm);
				KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
				KEEP_LOOP_ACTIVE_NAME.remove(arm);
				LAST_STACK_KEY.remove(arm);
				LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
				ModelPartsParticleSystem.clearArmAnimationState(arm);
				continue;
			}
			BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
			String currentKey = getStackKey(stack, def);
			String lastKey = LAST_STACK_KEY.get(arm);
			// A null key, which getStackKey gives when the item has no registry id, never counts
			// as a change. Any other difference in item id, model data, name or definition id cuts
			// the current clip at once.
			if (currentKey != null && !currentKey.equals(lastKey)) {
				stopHandler(handler, arm);
				ACTIVE_CLIPS.put(arm, null);
				ACTIVE_TYPES.remove(arm);
				ACTIVE_ENTRIES.remove(arm);
				CLIP_ENTRIES.remove(arm);
				KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
				KEEP_LOOP_ACTIVE_NAME.remove(arm);
				ModelPartsParticleSystem.resetArm(arm);
			}
			// Stored before the null-definition check; because the key embeds the definition id, a
			// definition appearing later still changes the key and resets the arm.
			LAST_STACK_KEY.put(arm, currentKey);
			if (def == null) {
				stopHandler(handler, arm);
				CLIP_ENTRIES.remove(arm);
				KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
				KEEP_LOOP_ACTIVE_NAME.remove(arm);
				ModelPartsParticleSystem.clearArmAnimationState(arm);
				continue;
			}
			// Looks at every entry of the definition that fits the stack, whatever its type, so
			// swimming stays suppressed even while an unrelated action plays.
			if (hasItemSuppression(def, stack, true)) {
				SWIM_SUPPRESSION.put(arm, true);
			}
			ActionState desiredState = resolveDesiredState(client, arm, stack);
			String type = desiredState.type;
			PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(def, stack, type, client, arm);
			PunchyTuningConfig.CustomAnimationEntry idleEntry = resolveEntry(def, stack, "idle", client, arm);
			AnimationClip idleClip = resolveDesiredClip(def, idleEntry, arm, null);
			// When no entry matches the requested type but an idle entry exists, the arm falls
			// back to idle instead of stopping. For example, a queued "inspect" on an item that
			// only defines idle resolves to idle.
			if (entry == null && idleEntry != null && !"idle".equals(type)) {
				entry = idleEntry;
				type = "idle";
			}
			String keepLoopOverride = null;
			if (entry != null) {
				PunchyTuningConfig.CustomAnimationEntry activeKeepEntry = KEEP_LOOP_ACTIVE_ENTRY.get(arm);
				String activeKeepName = KEEP_LOOP_ACTIVE_NAME.get(arm);
				// The keep-loop override only carries over when resolveEntry returned the very
				// same entry object and its triggers still hold. Otherwise the stored loop state
				// is dropped so the intro clip is chosen again.
				if (activeKeepEntry == entry && activeKeepName != null && !activeKeepName.isBlank() && matchesWorldTriggersStable(entry, client, arm)) {
					keepLoopOverride = activeKeepName;
				} else {
					KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
					KEEP_LOOP_ACTIVE_NAME.remove(arm);
				}
			} else {
				KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
				KEEP_LOOP_ACTIVE_NAME.remove(arm);
			}
			AnimationClip desired = resolveDesiredClip(def, entry, arm, keepLoopOverride);
			// An entry whose named clip is missing from the definition falls back to the idle clip
			// when one resolves.
			if (desired == null && idleClip != null && !"idle".equals(type)) {
				entry = idleEntry;
				type = "idle";
				desired = idleClip;
			}
			if (desired == null && entry != null) {
				if (idleClip != null) {
					entry = idleEntry;
					type = "idle";
					desired = idleClip;
				} else if (handler.isPlaying() && handler.getCurrentClip() != null) {
					if (ACTIVE_TYPES.get(arm) != null && ACTIVE_TYPES.get(arm).equals(type)) {
						desired = handler.getCurrentClip();
						type = ACTIVE_TYPES.getOrDefault(arm, type);
						PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
						if (activeEntry != null) {
							entry = activeEntry;
						}
					}
				}
			}
			boolean mirrorAnim = false;
			// Only the left arm mirrors, and only when the chosen clip itself ends in "_left". A
			// left arm playing a plain clip, or the right arm playing any clip, is not mirrored.
			if (arm == class_1306.field_6182 && desired != null) {
				String name = desired.getName();
				if (name != null && name.endsWith("_left")) {
					mirrorAnim = true;
				}
			}
			ANIM_MIRROR.put(arm, mirrorAnim);
			AnimationClip active = ACTIVE_CLIPS.get(arm);
			String activeType = ACTIVE_TYPES.get(arm);
			PunchyTuningConfig.CustomAnimationEntry previousActiveEntry = ACTIVE_ENTRIES.get(arm);
			PunchyTuningConfig.CustomAnimationEntry clipEntry = CLIP_ENTRIES.get(arm);
			// Handles an intro that finished on a previous tick while its keep-loop triggers still
			// hold. Once the stopped clip is shown to be the entry's intro, the loop clip starts
			// and this arm's tick ends early after one handler step.
			if (active != null && clipEntry != null && clipEntry.keep_looping != null && !clipEntry.keep_looping.isBlank()) {
				if (!handler.isPlaying() && matchesWorldTriggersStable(clipEntry, client, arm)) {
					AnimationClip introClip = resolveDesiredClip(def, clipEntry, arm, null);
					boolean introEnded = isEndedClipForEntry(def, active, clipEntry, arm) || (introClip != null && active == introClip);
					if (introEnded) {
						String transitionType = activeType != null ? activeType : type;
						if (startKeepLoopTransition(def, handler, arm, transitionType, clipEntry, clipEntry.keep_looping.trim(), handler.getCurrentTime())) {
							handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
							ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
							updateSoundEffects(client, arm, handler);
							LAST_PLAYING.put(arm, handler.isPlaying());
							continue;
						}
					}
				}
			}
			// Advanced before any decision so the idle phase keeps moving by one step each tick
			// even when another clip occupies the handler.
			float idleTime = updateIdleTime(arm, handler, idleClip, ITEM_BASE_DELTA_SECONDS);
			// True when the running clip was started from an entry whose world triggers, after any
			// keep-loop grace, no longer hold.
			boolean triggerInvalid = active != null && handler.isPlaying() && handler.getCurrentClip() == active && clipEntry != null
					&& !matchesWorldTriggersStable(clipEntry, client, arm);
			if (triggerInvalid) {
				KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
				KEEP_LOOP_ACTIVE_NAME.remove(arm);
				// With no idle clip to fall back to, the clip stops with a 1.0 s blend-out, or a
				// hard stop when the entry sets skip_blend_out, and every record for the arm is
				// cleared. With an idle clip, the arm switches to idle below instead.
				if (idleClip == null) {
					handler.setLooping(false);
					boolean skipBlendOut = Boolean.TRUE.equals(clipEntry.skip_blend_out);
					handler.setBlendOutDurationNext(skipBlendOut ? 0.0f : ITEM_TRIGGER_BLEND_OUT_SECONDS);
					handler.stopImmediateWithBlendOut();
					ACTIVE_CLIPS.put(arm, null);
					ACTIVE_TYPES.remove(arm);
					ACTIVE_ENTRIES.remove(arm);
					CLIP_ENTRIES.remove(arm);
					active = null;
					activeType = null;
					ModelPartsParticleSystem.clearArmAnimationState(arm);
					LAST_PLAYING.put(arm, handler.isPlaying());
					continue;
				}
				desired = idleClip;
				entry = idleEntry;
				type = "idle";
			}
			boolean consumeFinishLock = ConsumeStateMachine.isEquipBlockedByConsumeAnimation();
			// Entries tied to water triggers that pick a different clip must start it even if the
			// current one could finish, so allowActiveToFinish and the falling hold are both
			// disabled for them.
			boolean transitioningToWaterState = entry != null
					&& ((Boolean.TRUE.equals(entry.inside_water) || Boolean.TRUE.equals(entry.in_water)))
					&& desired != null && desired != active;
			// A one-shot clip that is still running finishes before the arm falls back to idle or
			// nothing, unless it is the falling clip or a consume clip. Consume clips may only
			// finish while the consume state machine blocks equipping.
			boolean allowActiveToFinish = !triggerInvalid && active != null && handler.isPlaying() && handler.getCurrentClip() == active
					&& !active.isLoop() && !active.isHoldOnLastFrame() && !handler.isForceLooping()
					&& (desired == null || "idle".equals(type))
					&& !"falling".equals(activeType)
					&& !transitioningToWaterState
					&& (!isConsumeType(activeType) || consumeFinishLock);
			// A hold-on-last-frame clip keeps its final pose when the requested type turns to
			// falling, unless the clip is itself the falling clip.
			boolean preserveHoldOnLastFrameDuringFalling = !triggerInvalid && active != null
					&& handler.getCurrentClip() == active && active.isHoldOnLastFrame()
					&& "falling".equals(type) && !"falling".equals(activeType)
					&& !transitioningToWaterState;
			if (allowActiveToFinish) {
				desired = active;
				if (activeType != null) {
					type = activeType;
				}
				PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
				if (activeEntry != null) {
					entry = activeEntry;
				}
			}
			// Both branches put back the active clip, its type and the entry it was started with,
			// so the start logic below sees no change and leaves the handler alone.
			if (preserveHoldOnLastFrameDuringFalling) {
				desired = active;
				if (activeType != null) {
					type = activeType;
				}
				PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
				if (activeEntry != null) {
					entry = activeEntry;
				}
			}
			// A consume clip that has fully stopped while the same clip is still wanted is
			// forgotten, so the code below restarts it and eating or drinking repeats for as long
			// as it is held.
			boolean repeatConsumeWhileHolding = desired != null && desired == active && isConsumeType(type)
					&& !handler.isPlaying() && !handler.isBlendOutActive();
			if (repeatConsumeWhileHolding) {
				active = null;
				ACTIVE_CLIPS.put(arm, null);
			}
			// A non-immediate request waits for a running blend-out to finish instead of cutting
			// it. The handler keeps ticking, and the new clip starts on a later tick once the
			// blend-out is no longer active.
			if (active == null && desired != null && !desiredState.immediate && handler.isBlendOutActive()
					&& handler.getCurrentClip() != null) {
				handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
				ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
				updateSoundEffects(client, arm, handler);
				LAST_PLAYING.put(arm, handler.isPlaying());
				continue;
			}
			// Written every tick, null included, so getActiveEntry reports the entry chosen for
			// the current state even when no clip changes.
			ACTIVE_ENTRIES.put(arm, entry);
			if (entry != null) {
				if (entry.isJavaBlock != null) {
					javaBlock = entry.isJavaBlock.booleanValue();
				}
				// Without an entry, the loop speed ramp is reset so it does not carry over from a
				// previous item.
				handler.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
			} else {
				handler.resetLoopSpeedParams();
			}
			handler.setSwapTranslationYZ(swapTranslationYZ);
			handler.setJavaBlock(javaBlock);
			if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
				SWIM_SUPPRESSION.put(arm, true);
			}
			// Each new visual use epoch forgets the active clip, so an identical useItem clip
			// restarts from the beginning instead of being treated as already running.
			boolean restartVisualForcedUseItem = shouldRestartVisualForcedUseItem(arm, type, desired);
			if (restartVisualForcedUseItem) {
				active = null;
				ACTIVE_CLIPS.put(arm, null);
			}

			boolean typeChanged = !Objects.equals(activeType, type);
			// The same clip now serves a different type, for example a fallback to idle that
			// resolved to the clip already playing. Only the records are updated and playback
			// continues without a restart.
			if (desired == active && typeChanged) {
				ACTIVE_TYPES.put(arm, type);
				CLIP_ENTRIES.put(arm, entry);
				ACTIVE_CLIPS.put(arm, desired);
			} else if (desired != active || typeChanged) {
				// The previous entry decides whether the old clip may blend out; either side
				// asking for a hard cut resets the handler before the new clip starts.
				PunchyTuningConfig.CustomAnimationEntry activeEntry = previousActiveEntry != null ? previousActiveEntry : CLIP_ENTRIES.get(arm);
				boolean forceCutFromActive = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
				boolean forceCutToDesired = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
				boolean hardCut = forceCutFromActive || forceCutToDesired;
				if (desired != null) {
					boolean inspectTransition = "inspect".equals(type);
					if (hardCut && (handler.isPlaying() || handler.isBlendOutActive())) {
						handler.resetImmediate();
					}
					handler.setActiveArm(null);
					// Loop precedence: an explicit override from the request wins, otherwise
					// shouldLoop decides by type. A keep_looping entry then forces the intro to
					// play once, and a live keep-loop override forces looping. For example,
					// "mining" with no override loops, but a mining entry with keep_looping set
					// plays its intro once.
					boolean loop = desiredState.loopOverride != null ? desiredState.loopOverride.booleanValue() : shouldLoop(type);
					if (entry != null && entry.keep_looping != null && !entry.keep_looping.isBlank()) {
						loop = false;
					}
					if (keepLoopOverride != null) {
						loop = true;
					}
					handler.setLooping(loop);
					// Taken after any hard cut reset, so a cut counts as having nothing to blend
					// from.
					boolean hasPrevious = handler.isPlaying() && handler.getCurrentClip() != null;
					boolean isIdleDesired = desired == idleClip;
					float speedMultiplier = 1.0f;
					boolean blendFromCurrentOrigin = shouldBlendFromCurrentOrigin(entry);
					boolean skipBlendIn = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
					if (forceCutFromActive || forceCutToDesired) {
						skipBlendIn = true;
					}
					if (skipBlendIn) {
						handler.setBlendInDurationNext(0.0f);
					}
					// Immediate requests with something playing blend over 0.4 s, or 0.6 s for
					// idle after idle, and inspect starts with no blend. Idle clips resume at the
					// stored idle phase; other clips start from zero, optionally rebased from the
					// current pose with the STRONG_OUT_BACK easing.
					if (desiredState.immediate) {
						if (hasPrevious) {
							if (!skipBlendIn) {
								handler.setBlendInDurationNext(inspectTransition ? ITEM_INSPECT_BLEND_IN_SECONDS
										: (isIdleDesired && "idle".equals(activeType) ? ITEM_IDLE_BLEND_SECONDS : ITEM_BLEND_TRANSITION_SECONDS));
							}
							if (isIdleDesired) {
								if (skipBlendIn) {
									handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
								} else if (blendFromCurrentOrigin) {
									handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
									handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
								} else {
									handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
								}
							} else {
								if (skipBlendIn) {
									handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
								} else if (blendFromCurrentOrigin) {
									handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
									handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), 0.0f);
								} else {
									handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
								}
							}
						} else {
							// With nothing playing, the blend is ITEM_BLEND_IN_SECONDS unless idle
							// returns right after a clip ended on the previous tick, which uses
							// the 0.6 s idle blend. Rebasing from the current pose applies only in
							// that case.
							if (!skipBlendIn) {
								float blend = inspectTransition ? ITEM_INSPECT_BLEND_IN_SECONDS
										: ITEM_BLEND_IN_SECONDS;
								if (isIdleDesired && wasPlaying) {
									blend = ITEM_IDLE_BLEND_SECONDS;
								}
								handler.setBlendInDurationNext(blend);
							}
							if (isIdleDesired) {
								handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
							} else {
								if (blendFromCurrentOrigin && wasPlaying) {
									handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
									handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), 0.0f);
								} else {
									handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
								}
							}
						}
					} else {
						// Non-immediate requests pick the blend the same way: 0.4 s when something
						// plays, 0.6 s for idle after idle or idle after a clip that just ended,
						// and ITEM_BLEND_IN_SECONDS otherwise.
						if (!skipBlendIn) {
							float blend = inspectTransition ? ITEM_INSPECT_BLEND_IN_SECONDS
									: (hasPrevious ? ITEM_BLEND_TRANSITION_SECONDS
									: ITEM_BLEND_IN_SECONDS);
							if (hasPrevious && isIdleDesired && "idle".equals(activeType)) {
								blend = ITEM_IDLE_BLEND_SECONDS;
							} else if (!hasPrevious && isIdleDesired && wasPlaying) {
								blend = ITEM_IDLE_BLEND_SECONDS;
							}
							handler.setBlendInDurationNext(blend);
						}
						if (isIdleDesired) {
							if (skipBlendIn) {
								handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
							} else if (blendFromCurrentOrigin) {
								handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
								handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
							} else {
								handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
							}
						} else {
							if (skipBlendIn) {
								handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
							} else if (blendFromCurrentOrigin) {
								handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
								handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), 0.0f);
							} else {
								handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
							}
						}
					}
					// The movement state machine is told about every change of action type,
					// including the first clip an arm plays.
					if (!Objects.equals(type, activeType)) {
						MovementStateMachine.get().triggerActionAnimation(arm);
					}
					ACTIVE_TYPES.put(arm, type);
					CLIP_ENTRIES.put(arm, entry);
				} else if (active != null) {
					boolean skipBlendOut = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
					if (skipBlendOut) {
						handler.resetImmediate();
					} else {
						boolean inspectBlendOut = "inspect".equals(activeType);
						handler.setBlendOutDurationNext(inspectBlendOut ? ITEM_INSPECT_BLEND_OUT_SECONDS
								: ITEM_BLEND_OUT_SECONDS);
						handler.setBlendOutSlowNext(inspectBlendOut ? ITEM_INSPECT_BLEND_OUT_SLOW
								: ITEM_BLEND_OUT_SLOW);
						handler.setLooping(false);
						handler.stopImmediateWithBlendOut();
					}
					ACTIVE_TYPES.remove(arm);
					ACTIVE_ENTRIES.remove(arm);
					CLIP_ENTRIES.remove(arm);
				}
				// Recorded after either branch, so a null here marks the arm as idle-less and
				// stopped even while the handler blends out.
				ACTIVE_CLIPS.put(arm, desired);
			}
			// Uses the clip recorded just above, so the idle overlay tracks whatever was started
			// this tick.
			syncIdleOverlay(handler, arm, idleClip, idleTime, ACTIVE_CLIPS.get(arm));
			PunchyTuningConfig.CustomAnimationEntry liveEntry = CLIP_ENTRIES.get(arm);
			String liveKeepName = liveEntry != null ? liveEntry.keep_looping : null;
			AnimationClip liveClip = ACTIVE_CLIPS.get(arm);
			// Starts the keep-loop clip shortly before the intro ends, so the intro does not first
			// stop and return to rest. All conditions must hold: a one-shot intro of this entry is
			// playing and the entry's triggers are still met.
			if (liveEntry != null && liveKeepName != null && !liveKeepName.isBlank()
					&& liveClip != null && handler.isPlaying() && handler.getCurrentClip() == liveClip
					&& !liveClip.isLoop() && !liveClip.isHoldOnLastFrame() && !handler.isForceLooping()
					&& isEndedClipForEntry(def, liveClip, liveEntry, arm)
					&& matchesWorldTriggersStable(liveEntry, client, arm)) {
				float remaining = Math.max(0.0f, liveClip.getLength() - handler.getCurrentTime());
				// The window is six steps, 0.3 s. For an intro of 2.0 s at time 1.75, 0.25 s
				// remains, which is at most 0.3, so the loop clip starts at time 1.75 with a
				// blend.
				if (remaining <= ITEM_BASE_DELTA_SECONDS * 6.0f
						&& startKeepLoopTransition(def, handler, arm, type, liveEntry, liveKeepName.trim(), handler.getCurrentTime())) {
					handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
					ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
					updateSoundEffects(client, arm, handler);
					LAST_PLAYING.put(arm, handler.isPlaying());
					continue;
				}
			}
			handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
			ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
			updateSoundEffects(client, arm, handler);
			// Covers an intro that ended during this step. When the stopped clip is the entry's
			// intro, the loop starts now; otherwise the tick ends here without starting anything.
			if (!handler.isPlaying()) {
				clipEntry = CLIP_ENTRIES.get(arm);
				String keepName = clipEntry != null ? clipEntry.keep_looping : null;
				if (keepName != null && !keepName.isBlank() && matchesWorldTriggersStable(clipEntry, client, arm)) {
					AnimationClip introClip = resolveDesiredClip(def, clipEntry, arm, null);
					AnimationClip endedClip = handler.getCurrentClip();
					AnimationClip activeClip = ACTIVE_CLIPS.get(arm);
					boolean introEnded = isEndedClipForEntry(def, endedClip, clipEntry, arm)
							|| (endedClip == null && introClip != null && activeClip == introClip);
					if (introEnded) {
						startKeepLoopTransition(def, handler, arm, type, clipEntry, keepName.trim(), handler.getCurrentTime());
					} else {
						ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
						LAST_PLAYING.put(arm, handler.isPlaying());
						continue;
					}
				}
			}
			LAST_PLAYING.put(arm, handler.isPlaying());
		}
	}

	/**
	 * Call after tick() has created the arm's handler; the mirror flag from the latest tick is
	 * applied before the handler writes transforms into the given parts.
	 */
	public static void applyToParts(class_1306 arm, Map<String, class_630> parts, float partialTicks) {
		if (arm == null || parts == null || parts.isEmpty()) {
			return;
		}
		PoseHandler handler = HANDLERS.get(arm);
		if (handler == null) {
			return;
		}
		boolean mirrorX = Boolean.TRUE.equals(ANIM_MIRROR.get(arm));
		handler.setMirrorX(mirrorX);
		handler.applyTransformations(parts, partialTicks, true);
	}

	public static boolean isSwimSuppressed(class_1306 arm) {
		if (arm == null) {
			return false;
		}
		return Boolean.TRUE.equals(SWIM_SUPPRESSION.get(arm));
	}

	public static boolean isAnimMirrorActive(class_1306 arm) {
		if (arm == null) {
			return false;
		}
		return Boolean.TRUE.equals(ANIM_MIRROR.get(arm));
	}

	public static PunchyTuningConfig.CustomAnimationEntry getActiveEntry(class_1306 arm) {
		if (arm == null) {
			return null;
		}
		return ACTIVE_ENTRIES.get(arm);
	}

	/**
	 * True when any entry that fits the stack sets disable_swim_animation. Entries with a
	 * non-empty items list only count when the stack matches that list.
	 */
	private static boolean hasItemSuppression(BedrockItemDefinition def, class_1799 stack, boolean swim) {
		if (def == null || stack == null || stack.method_7960()) {
			return false;
		}
		List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
		if (entries == null || entries.isEmpty()) {
			return false;
		}
		for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			if (entry.items != null && !entry.items.isEmpty() && !BedrockItemSystem.matchesItemList(stack, entry.items)) {
				continue;
			}
			if (swim && Boolean.TRUE.equals(entry.disable_swim_animation)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an identity string from registry id, model data, lowered name and definition id. For
	 * example, item "a:b" with model data 3, name "Blade" and no definition gives
	 * "a:b:3|name=blade|def=null". The model data component is read reflectively: first a direct
	 * Integer, then value(), then getValue(), accepting an Integer or the first Integer of a list,
	 * and -1 when none is found.
	 */
	private static String getStackKey(class_1799 stack, BedrockItemDefinition def) {
		if (stack == null || stack.method_7960()) {
			return null;
		}
		class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
		if (itemId == null) {
			return null;
		}
		int cmd = -1;
		try {
			Object cmdObj = stack.method_57824(class_9334.field_49637);
			if (cmdObj instanceof Integer i) {
				cmd = i;
			} else if (cmdObj != null) {
				try {
					Method method = cmdObj.getClass().getMethod("value");
					Object value = method.invoke(cmdObj);
					if (value instanceof Integer i) {
						cmd = i;
					} else if (value instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Integer i) {
						cmd = i;
					}
				} catch (Throwable ignored) {
					// fallback to getValue reflection
				}
				if (cmd == -1) {
					try {
						Method method = cmdObj.getClass().getMethod("getValue");
						Object value = method.invoke(cmdObj);
						if (value instanceof Integer i) {
							cmd = i;
						} else if (value instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Integer i) {
							cmd = i;
						}
					} catch (Throwable ignored) {
						// ignore if method doesn't exist
					}
				}
			}
		} catch (Throwable ignored) {
			// CustomModelData not present
		}
		String customName = "";
		try {
			class_2561 hover = stack.method_7964();
			if (hover != null) {
				String raw = hover.getString();
				customName = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
			}
		} catch (Throwable ignored) {
		}
		String defKey = def != null && def.getId() != null ? def.getId().toString() : "null";
		return itemId + ":" + cmd + "|name=" + customName + "|def=" + defKey;
	}

	/**
	 * Hard-stops the clip and forgets the active, sound and entry records. CLIP_ENTRIES and the
	 * keep-loop records are left to the callers, which clear them where needed.
	 */
	private static void stopHandler(PoseHandler handler, class_1306 arm) {
		handler.setLooping(false);
		handler.resetImmediate();
		ACTIVE_CLIPS.put(arm, null);
		ACTIVE_TYPES.remove(arm);
		ACTIVE_ENTRIES.remove(arm);
		SOUND_CLIPS.remove(arm);
		SOUND_TIMES.remove(arm);
	}

	/**
	 * A newly seen clip first fires its sounds at time 0, then each call fires sounds between the
	 * previous and current time. When time moves backwards, as after a loop wrap from 1.9 to 0.1,
	 * the span restarts at 0 so sounds near the start still fire.
	 */
	private static void updateSoundEffects(class_310 client, class_1306 arm, PoseHandler handler) {
		if (client == null || arm == null || handler == null) {
			return;
		}
		AnimationClip clip = handler.getCurrentClip();
		if (clip == null || clip.getSoundEffects().isEmpty()) {
			SOUND_CLIPS.remove(arm);
			SOUND_TIMES.remove(arm);
			return;
		}
		float currentTime = Math.max(0.0f, handler.getCurrentTime());
		if (clip != SOUND_CLIPS.get(arm)) {
			SOUND_CLIPS.put(arm, clip);
			SOUND_TIMES.put(arm, 0.0f);
			playSoundsAtTime(clip, 0.0f, client);
		}
		float previousTime = SOUND_TIMES.getOrDefault(arm, 0.0f);
		playSoundsBetween(clip, currentTime < previousTime ? 0.0f : previousTime, currentTime, client);
		SOUND_TIMES.put(arm, currentTime);
	}

	private static void playSoundsBetween(AnimationClip clip, float start, float end, class_310 client) {
		for (Map.Entry<Float, Set<String>> entry : clip.getSoundEffectsBetween(start, end).entrySet()) {
			for (String sound : entry.getValue()) {
				PunchyAnimationManager.playModelPartAnimationSound(sound, client);
			}
		}
	}

	private static void playSoundsAtTime(AnimationClip clip, float time, class_310 client) {
		for (String sound : clip.getSoundEffectsAt(time)) {
			PunchyAnimationManager.playModelPartAnimationSound(sound, client);
		}
	}

	/**
	 * Priority, from highest: visual forced useItem, queued one-shot, persistent, consume
	 * finishing, attack pulse, active consume, charge use, then idle. Idle is the only source
	 * built here that is never immediate. A queued one-shot stays queued while the visual forced
	 * state wins, because it is only removed when reached.
	 */
	private static ActionState resolveDesiredState(class_310 client, class_1306 arm, class_1799 stack) {
		if (client == null || client.field_1724 == null) {
			return ActionState.EMPTY;
		}
		ActionState forcedVisualUseItem = resolveVisualForcedUseItemState(client, arm, stack);
		if (forcedVisualUseItem != null) {
			return forcedVisualUseItem;
		}
		ForcedAction forced = consumeForcedTypeForArm(client, arm);
		if (forced != null) {
			return new ActionState(resolveTypeWithFallback(stack, forced.type), null, forced.immediate);
		}
		PersistentAction persistent = getPersistentForArm(client, arm);
		if (persistent != null) {
			return new ActionState(resolveTypeWithFallback(stack, persistent.type), persistent.loopOverride, persistent.immediate);
		}
		String consumeTypeFinishing = resolveConsumeTypeForArmDuringFinish(client, arm);
		if (consumeTypeFinishing != null) {
			return new ActionState(resolveTypeWithFallback(stack, consumeTypeFinishing), null, true);
		}
		if (consumeAttackPulseForArm(client, arm)) {
			return new ActionState(resolveTypeWithFallback(stack, "attack"), null, true);
		}
		String consumeType = resolveConsumeTypeForArm(client, arm);
		if (consumeType != null) {
			return new ActionState(resolveTypeWithFallback(stack, consumeType), null, true);
		}
		if (isChargeUseActiveForArm(client, arm)) {
			return new ActionState(resolveTypeWithFallback(stack, "useItem"), true, true);
		}
		return new ActionState(resolveTypeWithFallback(stack, "idle"), null, false);
	}

	/**
	 * Only applies while the item is force-shown for the arm and the shared pose handler plays a
	 * use-like pose. The item class_1802.field_39057 is excluded, and the result forces useItem
	 * immediately without looping.
	 */
	private static ActionState resolveVisualForcedUseItemState(class_310 client, class_1306 arm, class_1799 stack) {
		if (client == null || client.field_1724 == null || arm == null || stack == null || stack.method_7960()) {
			return null;
		}
		if (!PunchyAnimationManager.isItemForceShown(arm)) {
			return null;
		}
		AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (poseClip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return null;
		}
		String poseName = poseClip.getName();
		if (poseName == null || poseName.isBlank() || !isVisualUseItemPose(poseName)) {
			return null;
		}
		if (stack.method_31574(class_1802.field_39057)) {
			return null;
		}
		String resolved = resolveTypeWithFallback(stack, "useItem");
		if (resolved == null) {
			return null;
		}
		return new ActionState(resolved, false, true);
	}

	/**
	 * Names are normalized first, so "strike_fire" becomes "strikefire" and "use_bucket" becomes
	 * "usebucket", which starts with "use".
	 */
	private static boolean isVisualUseItemPose(String poseName) {
		String normalized = normalizeType(poseName);
		if (normalized.isEmpty()) {
			return false;
		}
		if (normalized.contains("strikefire")) {
			return true;
		}
		if (normalized.contains("interact") || normalized.contains("interaction")) {
			return true;
		}
		return normalized.startsWith("use") || normalized.contains("flintsteel");
	}

	/**
	 * Consumes the epoch: the first call that sees a newer value returns true and stores it. For
	 * example, a stored 3 and current 4 gives true once, and later calls with 4 give false.
	 */
	private static boolean shouldRestartVisualForcedUseItem(class_1306 arm, String type, AnimationClip desired) {
		if (arm == null || desired == null || !"useItem".equals(type)) {
			return false;
		}
		if (!PunchyAnimationManager.isItemForceShown(arm)) {
			return false;
		}
		long currentEpoch = UseItemStateMachine.getVisualUseItemEpoch();
		if (currentEpoch <= 0L) {
			return false;
		}
		long lastEpoch = LAST_VISUAL_USE_ITEM_EPOCH.getOrDefault(arm, 0L);
		LAST_VISUAL_USE_ITEM_EPOCH.put(arm, currentEpoch);
		return currentEpoch > lastEpoch;
	}

	/**
	 * Only reports a consume type while method_6115 is true, the field_1904 binding reports
	 * method_1434, and the hand from method_6058 is the one mapped to this arm. The using stack's
	 * method_7976 result then selects drink, eat or nothing.
	 */
	private static String resolveConsumeTypeForArm(class_310 client, class_1306 arm) {
		if (client == null || client.field_1724 == null || arm == null) {
			return null;
		}
		if (!client.field_1724.method_6115() || client.field_1690 == null || !client.field_1690.field_1904.method_1434()) {
			return null;
		}
		class_1268 usedHand = client.field_1724.method_6058();
		class_1268 expected = resolveHand(client, arm);
		if (usedHand != expected) {
			return null;
		}
		class_1799 usingStack = client.field_1724.method_6030();
		if (usingStack == null || usingStack.method_7960()) {
			return null;
		}
		class_1839 useAnim = usingStack.method_7976();
		if (useAnim == class_1839.field_8946) {
			return TYPE_USE_DRINK;
		}
		if (useAnim == class_1839.field_8950) {
			return TYPE_USE_EAT;
		}
		return null;
	}

	/**
	 * Used while the consume state machine blocks equipping, so the consume clip can complete
	 * after use stops. A forced type from the state machine wins; otherwise the shared pose clip's
	 * name decides, provided that clip is not bound to the other arm.
	 */
	private static String resolveConsumeTypeForArmDuringFinish(class_310 client, class_1306 arm) {
		if (!ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
			return null;
		}
		if (client == null || client.field_1724 == null || arm == null) {
			return null;
		}
		String forcedType = ConsumeStateMachine.getForcedConsumeTypeForArm(arm);
		if (forcedType != null) {
			return forcedType;
		}
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return null;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null) {
			return null;
		}
		class_1306 clipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
		if (clipArm != null && clipArm != arm) {
			return null;
		}
		if (PunchyAnimationManager.isClipNamed(clip, "use_drink")) {
			return TYPE_USE_DRINK;
		}
		if (PunchyAnimationManager.isClipNamed(clip, "use_eat")) {
			return TYPE_USE_EAT;
		}
		return null;
	}

	/**
	 * Applies the same use, binding and hand checks as resolveConsumeTypeForArm, then matches the
	 * using item against class_1753, class_1764, class_1835 or a spear stack.
	 */
	private static boolean isChargeUseActiveForArm(class_310 client, class_1306 arm) {
		if (client == null || client.field_1724 == null || arm == null) {
			return false;
		}
		if (!client.field_1724.method_6115() || client.field_1690 == null || !client.field_1690.field_1904.method_1434()) {
			return false;
		}
		class_1268 usedHand = client.field_1724.method_6058();
		class_1268 expected = resolveHand(client, arm);
		if (usedHand != expected) {
			return false;
		}
		class_1799 usingStack = client.field_1724.method_6030();
		if (usingStack == null || usingStack.method_7960()) {
			return false;
		}
		return usingStack.method_7909() instanceof class_1753
				|| usingStack.method_7909() instanceof class_1764
				|| usingStack.method_7909() instanceof class_1835
				|| SpearStateMachine.isSpearStack(usingStack);
	}

	/**
	 * Removes the request while reading it, so a one-shot request affects exactly one tick's
	 * decision for that hand.
	 */
	private static ForcedAction consumeForcedTypeForArm(class_310 client, class_1306 arm) {
		class_1268 hand = resolveHand(client, arm);
		return FORCED_TYPES.remove(hand);
	}

	/**
	 * The arm's own persistent request wins. Otherwise a force-shown arm borrows the persistent
	 * request of the source arm, but only while the shared pose clip reports dual-handed activity
	 * at its current time.
	 */
	private static PersistentAction getPersistentForArm(class_310 client, class_1306 arm) {
		class_1268 hand = resolveHand(client, arm);
		PersistentAction current = PERSISTENT_ACTIONS.get(hand);
		if (current != null) {
			return current;
		}
		if (client == null || client.field_1724 == null || arm == null) {
			return null;
		}
		if (!PunchyAnimationManager.isItemForceShown(arm)) {
			return null;
		}
		class_1306 sourceArm = PunchyAnimationManager.getSourceArm();
		if (sourceArm == null || sourceArm == arm) {
			return null;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return null;
		}
		float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
		if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
			return null;
		}
		class_1268 sourceHand = resolveHand(client, sourceArm);
		return PERSISTENT_ACTIONS.get(sourceHand);
	}

	/**
	 * Peeks the tracker without consuming it, so each arm keeps its own record of the last epoch
	 * it used. The hand must match, and each epoch greater than the stored one yields exactly one
	 * true.
	 */
	private static boolean consumeAttackPulseForArm(class_310 client, class_1306 arm) {
		if (client == null || client.field_1724 == null || arm == null) {
			return false;
		}
		class_1268 armHand = resolveHand(client, arm);
		class_1268 attackHand = AttackActionTracker.peekLastRecordedHand();
		if (attackHand != armHand) {
			return false;
		}
		long epoch = AttackActionTracker.peekEpoch();
		long seen = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
		if (epoch <= seen) {
			return false;
		}
		LAST_ATTACK_TRIGGER_EPOCH.put(arm, epoch);
		return true;
	}

	/**
	 * A forced consume stack takes precedence over the hand contents. The offhand uses the visual
	 * offhand stack from the equip state machine, and PunchyAnimationManager may replace the
	 * result before rendering.
	 */
	private static class_1799 resolveStack(class_310 client, class_1306 arm) {
		class_1799 forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
		if (forcedConsumeStack != null && !forcedConsumeStack.method_7960()) {
			return forcedConsumeStack;
		}
		if (client == null || client.field_1724 == null || arm == null) {
			return class_1799.field_8037;
		}
		boolean mainRight = client.field_1724.method_6068() == class_1306.field_6183;
		class_1268 hand;
		if (arm == class_1306.field_6183) {
			hand = mainRight ? class_1268.field_5808 : class_1268.field_5810;
		} else {
			hand = mainRight ? class_1268.field_5810 : class_1268.field_5808;
		}
		class_1799 baseStack = hand == class_1268.field_5810
				? HandEquipStateMachine.getVisualOffhandStack(client.field_1724)
				: client.field_1724.method_6047();
		return PunchyAnimationManager.resolveRenderStack(client.field_1724, arm, baseStack);
	}

	/**
	 * Maps arm to hand through method_6068, so on a player whose method_6068 is not field_6183 the
	 * arms swap hands. Reads client.field_1724 without a null check; callers in tick() run only
	 * with a player.
	 */
	private static class_1268 resolveHand(class_310 client, class_1306 arm) {
		boolean mainRight = client.field_1724.method_6068() == class_1306.field_6183;
		if (arm == class_1306.field_6183) {
			return mainRight ? class_1268.field_5808 : class_1268.field_5810;
		}
		return mainRight ? class_1268.field_5810 : class_1268.field_5808;
	}

	private static AnimationClip resolveDesiredClip(BedrockItemDefinition def, class_1799 stack, String type, class_310 client, class_1306 arm) {
		if (def == null || type == null || type.isBlank()) {
			return null;
		}
		PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(def, stack, type, client, arm);
		return resolveDesiredClip(def, entry, arm, null);
	}

	/**
	 * A keep-loop override name is tried first, sided then plain, and only when it resolves.
	 * Otherwise the entry's name is used. For entry animation "swing" on the left arm, lookups go
	 * "swing_left" then "swing".
	 */
	private static AnimationClip resolveDesiredClip(BedrockItemDefinition def, PunchyTuningConfig.CustomAnimationEntry entry, class_1306 arm, String overrideName) {
		if (def == null) {
			return null;
		}
		if (overrideName != null && !overrideName.isBlank()) {
			AnimationClip overrideClip = resolveClipByName(def, overrideName.trim());
			if (overrideClip != null) {
				if (arm != null) {
					String suffix = arm == class_1306.field_6182 ? "_left" : "_right";
					AnimationClip sided = resolveClipByName(def, overrideName.trim() + suffix);
					if (sided != null) {
						return sided;
					}
				}
				return overrideClip;
			}
		}
		String name = resolveEntryName(entry);
		if (name == null || name.isBlank()) {
			return null;
		}
		if (arm != null) {
			String suffix = arm == class_1306.field_6182 ? "_left" : "_right";
			AnimationClip sided = resolveClipByName(def, name + suffix);
			if (sided != null) {
				return sided;
			}
		}
		return resolveClipByName(def, name);
	}

	private static AnimationClip resolveClipByName(BedrockItemDefinition def, String name) {
		if (def == null || name == null || name.isBlank()) {
			return null;
		}
		// Falls back to the same name prefixed with the definition id's method_12836() value and a
		// colon, so entries may omit that prefix.
		AnimationClip clip = def.getAnimations().get(name);
		if (clip != null) {
			return clip;
		}
		return def.getAnimations().get(def.getId().method_12836() + ":" + name);
	}

	/**
	 * Prefers the arm-specific "_left" or "_right" clip and falls back to the plain name.
	 */
	private static AnimationClip resolveKeepLoopClip(BedrockItemDefinition def, String name, class_1306 arm) {
		if (def == null || name == null || name.isBlank()) {
			return null;
		}
		if (arm != null) {
			String suffix = arm == class_1306.field_6182 ? "_left" : "_right";
			AnimationClip sided = resolveClipByName(def, name + suffix);
			if (sided != null) {
				return sided;
			}
		}
		return resolveClipByName(def, name);
	}

	/**
	 * True when the given clip is the entry's base clip, or, with an arm given, its sided variant;
	 * comparison is by object identity with the resolved clips.
	 */
	private static boolean isEndedClipForEntry(BedrockItemDefinition def, AnimationClip ended,
			PunchyTuningConfig.CustomAnimationEntry entry, class_1306 arm) {
		if (def == null || ended == null || entry == null) {
			return false;
		}
		String baseName = resolveEntryName(entry);
		if (baseName == null || baseName.isBlank()) {
			return false;
		}
		AnimationClip base = resolveClipByName(def, baseName);
		if (base != null && ended == base) {
			return true;
		}
		if (arm != null) {
			String suffix = arm == class_1306.field_6182 ? "_left" : "_right";
			AnimationClip sided = resolveClipByName(def, baseName + suffix);
			return ended == sided;
		}
		return false;
	}

	/**
	 * Switches to the looping clip starting at keepStartTime rather than zero, continuing from the
	 * intro's current time. With skip_blend_in set or nothing playing, the clip starts directly;
	 * otherwise it blends in over 0.55 s. The keep-loop records are written so later ticks treat
	 * the loop clip as desired.
	 */
	private static boolean startKeepLoopTransition(BedrockItemDefinition def, PoseHandler handler, class_1306 arm,
			String type, PunchyTuningConfig.CustomAnimationEntry clipEntry, String keepName, float keepStartTime) {
		if (def == null || handler == null || clipEntry == null || keepName == null || keepName.isBlank()) {
			return false;
		}
		AnimationClip keepClip = resolveKeepLoopClip(def, keepName, arm);
		if (keepClip == null) {
			return false;
		}
		boolean skipBlendIn = Boolean.TRUE.equals(clipEntry.skip_blend_in);
		boolean blendFromCurrentOrigin = shouldBlendFromCurrentOrigin(clipEntry);
		boolean noActiveClipNow = !handler.isPlaying() || handler.getCurrentClip() == null;
		handler.setLooping(true);
		if (skipBlendIn || noActiveClipNow) {
			handler.playAtTime(keepClip, 1.0f, true, false, keepStartTime);
		} else {
			handler.setBlendInDurationNext(ITEM_KEEP_LOOP_BLEND_SECONDS);
			if (blendFromCurrentOrigin) {
				handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
				handler.playAtTimeRebasedFromCurrentReturnToOrigin(keepClip, 1.0f, false, keepStartTime);
			} else {
				handler.playAtTime(keepClip, 1.0f, true, false, keepStartTime);
			}
		}
		ACTIVE_CLIPS.put(arm, keepClip);
		ACTIVE_TYPES.put(arm, type);
		KEEP_LOOP_ACTIVE_ENTRY.put(arm, clipEntry);
		KEEP_LOOP_ACTIVE_NAME.put(arm, keepName);
		return true;
	}

	/**
	 * Among entries with a matching type, fitting items and met triggers, the highest trigger
	 * score wins. Any triggered entry beats untriggered ones, and ties keep the earliest entry
	 * because only a higher score replaces. For example, an entry with in_water (2) beats one with
	 * only a biome check (1), and with no triggers the first matching entry is returned. Checking
	 * each candidate also steps the per-arm grace counters.
	 */
	private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(BedrockItemDefinition def, class_1799 stack, String type, class_310 client, class_1306 arm) {
		if (def == null) {
			return null;
		}
		List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
		if (entries == null || entries.isEmpty()) {
			return null;
		}
		String normalized = normalizeType(type);
		PunchyTuningConfig.CustomAnimationEntry bestTriggered = null;
		int bestTriggeredScore = -1;
		PunchyTuningConfig.CustomAnimationEntry bestFallback = null;
		int bestFallbackScore = -1;
		for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
			if (entry == null || entry.type == null) {
				continue;
			}
			if (!matchesRequestedType(normalized, normalizeType(entry.type))) {
				continue;
			}
			if (entry.items != null && !entry.items.isEmpty() && !BedrockItemSystem.matchesItemList(stack, entry.items)) {
				continue;
			}
			if (!matchesWorldTriggersStable(entry, client, arm)) {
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
		return bestTriggered != null ? bestTriggered : bestFallback;
	}

	/**
	 * Prefers animation, then name, then altName, trimmed, skipping null or blank values.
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
		if (entry.altName != null && !entry.altName.isBlank()) {
			return entry.altName.trim();
		}
		return null;
	}

	/**
	 * Phase source order: the handler's main time when idle is the main clip, then the secondary
	 * time when idle runs as overlay, else the stored phase advanced by one step. A different idle
	 * clip resets the phase to zero first.
	 */
	private static float updateIdleTime(class_1306 arm, PoseHandler handler, AnimationClip idleClip, float baseDeltaSeconds) {
		if (idleClip == null) {
			IDLE_CLIPS.remove(arm);
			IDLE_TIMES.remove(arm);
			return 0.0f;
		}
		AnimationClip previous = IDLE_CLIPS.put(arm, idleClip);
		Float stored = IDLE_TIMES.get(arm);
		float idleTime = stored == null ? 0.0f : stored.floatValue();
		if (previous != idleClip) {
			idleTime = 0.0f;
		}
		if (handler != null && handler.isPlaying() && handler.getCurrentClip() == idleClip) {
			idleTime = handler.getCurrentTime();
		} else if (handler != null && handler.getSecondaryClip() == idleClip) {
			idleTime = handler.getSecondaryTime();
		} else {
			float delta = baseDeltaSeconds;
			idleTime = advanceLoopTime(idleClip, idleTime, delta);
		}
		IDLE_TIMES.put(arm, idleTime);
		return idleTime;
	}

	/**
	 * Idle runs as a secondary overlay only while another primary clip is active. The overlay is
	 * set once at the stored idle phase and not re-seeded while it remains the same clip.
	 */
	private static void syncIdleOverlay(PoseHandler handler, class_1306 arm, AnimationClip idleClip, float idleTime, AnimationClip primaryClip) {
		if (handler == null) {
			return;
		}
		if (idleClip == null || primaryClip == null || primaryClip == idleClip) {
			if (handler.getSecondaryClip() != null) {
				handler.clearSecondaryClip();
			}
			return;
		}
		if (handler.getSecondaryClip() == idleClip) {
			return;
		}
		handler.setSecondaryClipAtTime(idleClip, arm, 1.0f, idleTime);
	}

	/**
	 * For a looping clip of length 2.0, time 1.98 plus 0.05 wraps to 0.03. A one-shot clip clamps
	 * at its length, giving 2.0. Zero or negative lengths give 0.
	 */
	private static float advanceLoopTime(AnimationClip clip, float time, float delta) {
		if (clip == null) {
			return 0.0f;
		}
		float length = clip.getLength();
		if (length <= 0.0f) {
			return 0.0f;
		}
		float next = time + delta;
		if (clip.isLoop()) {
			next = next % length;
			if (next < 0.0f) {
				next += length;
			}
			return next;
		}
		return Math.min(next, length);
	}

	/**
	 * Types not listed here play once unless a request overrides looping.
	 */
	private static boolean shouldLoop(String type) {
		if (type == null) {
			return false;
		}
		return "mining".equals(type)
				|| "useItem".equals(type)
				|| "idle".equals(type);
	}

	private static boolean isConsumeType(String type) {
		return TYPE_USE_DRINK.equals(type) || TYPE_USE_EAT.equals(type);
	}

	private static boolean shouldBlendFromCurrentOrigin(PunchyTuningConfig.CustomAnimationEntry entry) {
		return entry != null
				&& Boolean.TRUE.equals(entry.blend_from_current_origin);
	}

	private static String resolveTypeWithFallback(class_1799 stack, String type) {
		// No per-item fallback; the requested type is used as is.
		return type;
	}


	/**
	 * For example, " Use_Item " becomes "useitem", so type matching ignores case, spaces,
	 * underscores and hyphens.
	 */
	private static String normalizeType(String type) {
		if (type == null) {
			return "";
		}
		return type.trim().toLowerCase(Locale.ROOT)
				.replace("_", "")
				.replace("-", "")
				.replace(" ", "");
	}

	/**
	 * A lower-priority request never displaces a queued one, while an equal priority replaces it.
	 * For example, a queued "attack" (100) survives a later "inspect" (80), but a second "attack"
	 * updates the immediate flag.
	 */
	private static void putForcedType(class_1268 hand, String type, boolean immediate) {
		if (hand == null || type == null || type.isBlank()) {
			return;
		}
		ForcedAction incoming = new ForcedAction(type, immediate);
		ForcedAction current = FORCED_TYPES.get(hand);
		if (current == null) {
			FORCED_TYPES.put(hand, incoming);
			return;
		}
		int currentPriority = forcedTypePriority(current.type);
		int incomingPriority = forcedTypePriority(incoming.type);
		if (incomingPriority > currentPriority) {
			FORCED_TYPES.put(hand, incoming);
			return;
		}
		if (incomingPriority == currentPriority) {
			FORCED_TYPES.put(hand, incoming);
		}
	}

	/**
	 * Unlisted types get 40, above idle's 0 but below every named action except idle.
	 */
	private static int forcedTypePriority(String type) {
		String normalized = normalizeType(type);
		if ("attack".equals(normalized)) {
			return 100;
		}
		if ("triggerable".equals(normalized)) {
			return 90;
		}
		if ("inspect".equals(normalized)) {
			return 80;
		}
		if ("handout".equals(normalized)) {
			return 60;
		}
		if ("handin".equals(normalized)) {
			return 55;
		}
		if ("mining".equals(normalized)) {
			return 50;
		}
		if ("useitem".equals(normalized)) {
			return 45;
		}
		if (TYPE_USE_DRINK.toLowerCase(Locale.ROOT).replace("_", "").equals(normalized)
				|| TYPE_USE_EAT.toLowerCase(Locale.ROOT).replace("_", "").equals(normalized)) {
			return 44;
		}
		if ("idle".equals(normalized)) {
			return 0;
		}
		return 40;
	}

	private static boolean matchesRequestedType(String requestedType, String entryType) {
		if (requestedType == null || entryType == null) {
			return false;
		}
		// Both arguments are expected already normalized by normalizeType.
		if (requestedType.equals(entryType)) {
			return true;
		}
		// Entries typed inWater also serve as idle clips.
		return "idle".equals(requestedType) && "inwater".equals(entryType);
	}

	private record ForcedAction(String type, boolean immediate) {
	}

	private record PersistentAction(String type, Boolean loopOverride, boolean immediate) {
	}

	private record ActionState(String type, Boolean loopOverride, boolean immediate) {
		/**
		 * Returned when there is no player; its null type makes resolveEntry find no match.
		 */
		private static final ActionState EMPTY = new ActionState(null, null, false);
	}

	/**
	 * Weighted count of trigger fields present, whatever their values: inside_water 3, in_water 2,
	 * and each detection block 1. An entry with both water flags and a biome check scores 6.
	 */
	private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
		if (entry == null) {
			return 0;
		}
		int score = 0;
		if (entry.in_water != null) {
			score += 2;
		}
		if (entry.inside_water != null) {
			score += 3;
		}
		if (entry.block_detection != null) {
			score += 1;
		}
		if (entry.weather_detection != null) {
			score += 1;
		}
		if (entry.time_detection != null) {
			score += 1;
		}
		if (entry.biome_detection != null) {
			score += 1;
		}
		return score;
	}

	/**
	 * An entry with no triggers passes without reading the world, unless its type is inWater,
	 * which then requires water contact when in_water is unset. Every trigger present must match.
	 * For inside_water entries expecting true, leaving water keeps the result true for 4 more
	 * calls, counted per arm across all entries checked.
	 */
	private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry, class_310 client, class_1306 arm) {
		if (entry == null) {
			return false;
		}
		if (entry.in_water == null && entry.inside_water == null && entry.block_detection == null
				&& entry.weather_detection == null && entry.time_detection == null && entry.biome_detection == null
				&& !"inwater".equals(normalizeType(entry.type))) {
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
		String normalizedType = normalizeType(entry.type);
		if ("inwater".equals(normalizedType) && entry.in_water == null && !isInWaterContact(level, player)) {
			return false;
		}
		if (entry.in_water != null) {
			boolean inWater = isInWaterContact(level, player);
			if (entry.in_water.booleanValue() != inWater) {
				return false;
			}
		}
		if (entry.inside_water != null) {
			boolean inside = player.method_5777(class_3486.field_15517);
			if (Boolean.TRUE.equals(entry.inside_water) && arm != null) {
				int grace = INSIDE_WATER_GRACE_TICKS.getOrDefault(arm, 0);
				if (inside) {
					grace = INSIDE_WATER_FALSE_GRACE_TICKS;
				} else if (grace > 0) {
					grace--;
					inside = true;
				}
				INSIDE_WATER_GRACE_TICKS.put(arm, grace);
			}
			if (entry.inside_water.booleanValue() != inside) {
				return false;
			}
		}
		if (entry.weather_detection != null) {
			if (!matchesWeather(entry.weather_detection, level, player, arm)) {
				return false;
			}
		}
		if (entry.time_detection != null) {
			if (!matchesTime(entry.time_detection, level)) {
				return false;
			}
		}
		if (entry.block_detection != null) {
			if (!matchesBlock(entry.block_detection, level, player.method_24515())) {
				return false;
			}
		}
		if (entry.biome_detection != null) {
			if (!matchesBiome(entry.biome_detection, level, player.method_24515())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keep-loop entries without weather triggers tolerate up to 6 failed checks in a row before
	 * reporting false. A success refills the counter to 6, and the counter is shared by all
	 * entries of the arm.
	 */
	private static boolean matchesWorldTriggersStable(PunchyTuningConfig.CustomAnimationEntry entry, class_310 client, class_1306 arm) {
		boolean matched = matchesWorldTriggers(entry, client, arm);
		if (entry != null && entry.weather_detection != null) {
			// Weather triggers rely on the rain grace in matchesWeather instead.
			return matched;
		}
		if (arm == null || entry == null || entry.keep_looping == null || entry.keep_looping.isBlank()) {
			return matched;
		}
		int grace = KEEP_LOOP_FALSE_GRACE_TICKS_MAP.getOrDefault(arm, 0);
		if (matched) {
			KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, KEEP_LOOP_FALSE_GRACE_TICKS);
			return true;
		}
		if (grace > 0) {
			KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, grace - 1);
			return true;
		}
		KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, 0);
		return false;
	}

	/**
	 * Besides the player's own water checks, samples 27 positions: heights 0.05, 0.6 and 1.1 above
	 * the feet, each with x and z offsets of -0.3, 0 and +0.3. Any sample whose fluid state
	 * matches field_15517 counts as contact.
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
		double[] ys = new double[] {y + 0.05, y + 0.6, y + 1.1};
		double[] xs = new double[] {x, x - 0.3, x + 0.3};
		double[] zs = new double[] {z, z - 0.3, z + 0.3};
		for (double sampleY : ys) {
			for (double sampleX : xs) {
				for (double sampleZ : zs) {
					if (level.method_8316(class_2338.method_49637(sampleX, sampleY, sampleZ)).method_15767(class_3486.field_15517)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rain counts when the level reports it or method_8520 holds at the position one block above
	 * the feet or at its method_10084 neighbour. Thunder also requires that rain. When an entry
	 * wants rain, losing it stays true for 100 more checks per arm; clear means neither rain nor
	 * thunder.
	 */
	private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, class_1937 level, class_1657 player, class_1306 arm) {
		if (weather == null || level == null) {
			return true;
		}
		boolean isRainingAt = level.method_8419();
		boolean isThundering = level.method_8546();
		if (player != null) {
			class_2338 pos = class_2338.method_49637(player.method_23317(), player.method_23318() + 1, player.method_23321());
			isRainingAt = level.method_8419() || level.method_8520(pos) || level.method_8520(pos.method_10084());
			isThundering = level.method_8546() && isRainingAt;
		}
		if (weather.raining != null) {
			boolean desired = weather.raining.booleanValue();
			boolean effectiveRaining = isRainingAt;
			if (desired && arm != null) {
				int grace = RAIN_GRACE_TICKS.getOrDefault(arm, 0);
				if (isRainingAt) {
					grace = RAIN_FALSE_GRACE_TICKS;
				} else if (grace > 0) {
					grace--;
					effectiveRaining = true;
				}
				RAIN_GRACE_TICKS.put(arm, grace);
			}
			if (desired != effectiveRaining) {
				return false;
			}
		}
		if (weather.thundering != null) {
			if (weather.thundering.booleanValue() != isThundering) {
				return false;
			}
		}
		if (weather.clear != null) {
			boolean clear = !isRainingAt && !isThundering;
			if (weather.clear.booleanValue() != clear) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A two-element range overrides min and max, and a negative bound counts as unset. Day time is
	 * method_8532 modulo 24000. When min exceeds max the window wraps, so min 13000 and max 1000
	 * match 23000 and 500 but not 6000.
	 */
	private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, class_1937 level) {
		if (time == null || level == null) {
			return true;
		}
		int min = time.min != null ? time.min.intValue() : -1;
		int max = time.max != null ? time.max.intValue() : -1;
		if (time.range != null && time.range.size() >= 2) {
			min = time.range.get(0).intValue();
			max = time.range.get(1).intValue();
		}
		if (min < 0 && max < 0) {
			return true;
		}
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
	 * The single block value is used when the list is empty. The offset moves the center first,
	 * then radius r scans a cube of side 2r+1, so radius 2 checks 125 positions and returns on the
	 * first match. Negative radius counts as zero.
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
		int radius = block.radius != null ? Math.max(0, block.radius.intValue()) : 0;
		int offX = block.offsetX != null ? block.offsetX.intValue() : 0;
		int offY = block.offsetY != null ? block.offsetY.intValue() : 0;
		int offZ = block.offsetZ != null ? block.offsetZ.intValue() : 0;
		class_2338 center = origin.method_10069(offX, offY, offZ);
		if (radius == 0) {
			class_2680 state = level.method_8320(center);
			return matchesBlockList(state, targets);
		}
		class_2338.class_2339 cursor = new class_2338.class_2339();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					cursor.method_10103(center.method_10263() + dx, center.method_10264() + dy, center.method_10260() + dz);
					class_2680 state = level.method_8320(cursor);
					if (matchesBlockList(state, targets)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same center, offset and cube search as matchesBlock, applied to biome entries; an empty
	 * target list always matches.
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
		int radius = biome.radius != null ? Math.max(0, biome.radius.intValue()) : 0;
		int offX = biome.offsetX != null ? biome.offsetX.intValue() : 0;
		int offY = biome.offsetY != null ? biome.offsetY.intValue() : 0;
		int offZ = biome.offsetZ != null ? biome.offsetZ.intValue() : 0;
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
	 * Entries beginning with "#" are checked as biome tags, others as biome keys. Entries that
	 * fail to parse are skipped, and the first match returns true.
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
				if (tagId == null) {
					continue;
				}
				class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, tagId);
				if (holder.method_40220(tag)) {
					return true;
				}
				continue;
			}
			class_2960 parsed = class_2960.method_12829(trimmed);
			if (parsed == null) {
				continue;
			}
			class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, parsed);
			if (holder.method_40225(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tag entries are checked on the block state; other entries match when the parsed id's string
	 * equals the block's registry id string. Unparsable entries are skipped.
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
				if (tagId == null) {
					continue;
				}
				class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, tagId);
				if (state.method_26164(tag)) {
					return true;
				}
				continue;
			}
			class_2960 parsed = class_2960.method_12829(trimmed);
			if (parsed == null) {
				continue;
			}
			if (current != null && current.equals(parsed.toString())) {
				return true;
			}
		}
		return false;
	}

}
