/*
 * Drives the first-person mining animation for the class_1268.field_5808 hand, called once per
 * client tick through tick. Each tick reads MiningActionTracker's held state and one-shot trigger,
 * stretches short gaps with grace ticks, and gives way to blacklisting, disabled stacks and
 * HandEquipStateMachine equip cycles. Stacks whose "mining_v2" entry resolves start, loop and end
 * clips run a phase machine (START, LOOP, END); all others play one looping clip chosen by
 * playPunch. Clip changes go through AnimationIntentCoordinator.request callbacks, which set
 * activeClip, activeArm, the phase and the tick stamps. Fields carry state between ticks until
 * clearMiningState and resetMiningV2 restore their defaults.
 */
package punchy.client.state;

import java.util.Objects;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1835;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import net.minecraft.class_9331;
import net.minecraft.class_9334;
import net.minecraft.class_9336;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

public class MiningStateMachine {
	/**
	 * Lookback that hasTrackableMiningTarget passes to MiningActionTracker.peekRecentTarget when
	 * no solid block is under the crosshair.
	 */
	private static final long MINING_TARGET_LOCK_NANOS = 250_000_000L; // ~0.25s
	/**
	 * Lookback for hasVeryRecentMiningTarget, used by the second grace check in
	 * shouldKeepMiningActive.
	 */
	private static final long RECENT_TARGET_GRACE_NANOS = 90_000_000L; // ~0.09s
	/**
	 * Lookback in nanoseconds passed to MiningActionTracker.wasRecentMining by
	 * hasRecentMiningChain, about 0.18 s.
	 */
	private static final long RECENT_MINING_CHAIN_NANOS = 180_000_000L;

	/**
	 * Added to lastTriggerTick to form minStopTick, so a clip started at tick 100 counts as mining
	 * through tick 101 even if the raw state drops at once.
	 */
	private static final long MIN_MINING_DURATION_TICKS = 2L;
	/**
	 * Trigger gaps of this many ticks or fewer give the highest v2 start speed; gaps of
	 * MINING_V2_SLOWEST_TRIGGER_TICKS or more give the lowest.
	 */
	private static final long MINING_V2_FASTEST_TRIGGER_TICKS = 1L;
	private static final long MINING_V2_SLOWEST_TRIGGER_TICKS = 6L;
	/**
	 * Range for miningV2StartSpeed; the response factor sets how far each trigger moves the speed
	 * toward its new target.
	 */
	private static final float MINING_V2_START_SPEED_MIN = 1.0f;
	private static final float MINING_V2_START_SPEED_MAX = 2.35f;
	private static final float MINING_V2_START_SPEED_RESPONSE = 0.45f;
	/**
	 * Seconds before the end of the start clip at which the START phase asks for the loop or end
	 * clip.
	 */
	private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
	private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.30f;
	/**
	 * Grace tick budgets for the three checks in shouldKeepMiningActive; all three draw on the one
	 * stopGraceTicks counter.
	 */
	private static final int TARGETED_GRACE_TICKS = 2;
	private static final int RECENT_TARGET_GRACE_TICKS = 1;
	private static final int RECENT_CHAIN_GRACE_TICKS = 2;

	/**
	 * Final mining decision of the previous tick; used to detect the start and end of mining.
	 */
	private boolean wasMining;
	/**
	 * Set when the stack changes mid-mining and an equip cycle starts; while set, tick waits for
	 * that equip before mining resumes.
	 */
	private boolean pendingToolEquip;
	/**
	 * World tick of the last clip start, or -1; read by shouldSkipBlendIn.
	 */
	private long lastTriggerTick = -1;
	private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
	/**
	 * Grace ticks spent since the raw mining state was last true.
	 */
	private int stopGraceTicks = 0;

	/**
	 * Per-entry flags read when mining stops: cut the clip at once on release, and drop the
	 * blend-out.
	 */
	private boolean stopImmediateOnRelease;
	private boolean skipBlendOut;
	private AnimationClip activeClip;
	private class_1306 activeArm;
	/**
	 * Stack captured at the last clip start, the baseline for hasItemChanged and the swap check.
	 */
	private class_1799 lastMiningStack = class_1799.field_8037;
	/**
	 * Tick before which mining stays active after a clip start, or -1 when unset.
	 */
	private long minStopTick = -1;
	private MiningV2Phase miningV2Phase = MiningV2Phase.NONE;
	/**
	 * Entry and clips cached when a v2 sequence restarts; the end clip is played from these fields
	 * when the stack no longer supplies one.
	 */
	private PunchyTuningConfig.CustomAnimationEntry miningV2Entry;
	private AnimationClip miningV2StartClip;
	private AnimationClip miningV2LoopClip;
	private AnimationClip miningV2EndClip;
	private class_1799 lastMiningV2Stack = class_1799.field_8037;
	/**
	 * Tick of the previous v2 trigger, or -1 so the first trigger uses the minimum speed.
	 */
	private long miningV2LastTriggerTick = -1;
	private float miningV2StartSpeed = MINING_V2_START_SPEED_MIN;
	/**
	 * Set once a trigger on a disabled stack has been forwarded as an attack; cleared when mining
	 * stops, so each hold forwards one attack.
	 */
	private boolean disabledMiningAttackIssued;

	private enum MiningV2Phase {
		NONE,
		START,
		LOOP,
		LOOP_END_PENDING,
		END
	}

	/**
	 * Resolved v2 clip triple; it is valid only when all three clips are non-null, and INVALID
	 * stands for any failed lookup.
	 */
	private record MiningV2Selection(AnimationClip start, AnimationClip loop, AnimationClip end) {
		private static final MiningV2Selection INVALID = new MiningV2Selection(null, null, null);

		private boolean isValid() {
			return start != null && loop != null && end != null;
		}
	}

	/**
	 * Stateless queries on PunchyAnimationManager.POSE_HANDLER that compare its current clip by
	 * reference.
	 */
	private static final class PoseHandlerWrapper {
		private boolean isPlaying(AnimationClip clip) {
			return clip != null
					&& PunchyAnimationManager.POSE_HANDLER.isPlaying()
					&& PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
		}

		/**
		 * Counts a clip that is not playing as already at its end, so a replaced or finished start
		 * clip still moves the phase on. With a 0.8 s clip and a 0.25 s lead, this is true from
		 * 0.55 s.
		 */
		private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
			if (!isPlaying(clip)) {
				return true;
			}
			float length = clip.getLength();
			return length <= 0.0f
					|| PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0f, length - leadSeconds);
		}

		/**
		 * Unlike isPlaying, ignores the handler's playing flag, so a clip that is still current
		 * while blending out counts.
		 */
		private boolean isCurrentOrBlending(AnimationClip clip) {
			return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
		}
	}

	/**
	 * Order matters: the blacklist, the disabled-stack path, the hand-out equip, a pending tool
	 * equip, the swap check and the item-change check each return early, before any clip logic
	 * runs. Only after these does the v2 or single-clip branch run, and each path ends by storing
	 * wasMining.
	 */
	public void tick(class_310 client) {
		if (client == null || client.field_1724 == null || client.field_1761 == null) {
			return;
		}
		class_1799 stack = client.field_1724.method_6047();
		// A blacklisted hand force-stops any running mining clip and wipes both the single-clip
		// and v2 state.
		if (PunchyAnimationManager.isHandBlacklisted(client, class_1268.field_5808)) {
			if (wasMining) {
				ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				stopMiningAnimation(client, true);
				clearMiningState();
				resetMiningV2();
			} else {
				ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
			}
			wasMining = false;
			return;
		}

		// No animation is played for these stacks. The first trigger of a hold is forwarded as a
		// single attack, and any mining clip left over from an earlier stack is force-stopped.
		if (PunchyTuningConfig.isMiningAnimationDisabledForStack(stack)) {
			boolean miningActive = MiningActionTracker.isMiningActive() && !client.field_1724.method_7325();
			boolean miningTriggered = MiningActionTracker.consumeTrigger();
			if (!miningActive) {
				disabledMiningAttackIssued = false;
			}
			if (miningTriggered && !disabledMiningAttackIssued) {
				AttackActionTracker.recordAttack(class_1268.field_5808);
				disabledMiningAttackIssued = true;
			}
			if (wasMining || miningV2Phase != MiningV2Phase.NONE) {
				ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				stopMiningAnimation(client, true);
				clearMiningState();
				resetMiningV2();
			} else {
				ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
			}
			wasMining = false;
			return;
		}
		// Resets the flag here, so a later return to a disabled stack forwards a fresh attack.
		disabledMiningAttackIssued = false;
		boolean rawMining = MiningActionTracker.isMiningActive()
				&& client.field_1724 != null
				&& !client.field_1724.method_7325();
		long now = currentTick();
		// rawMining is smoothed by grace ticks and minStopTick before the trigger override below.
		boolean mining = shouldKeepMiningActive(rawMining, client, now);
		boolean triggered = MiningActionTracker.consumeTrigger();

		// A fresh trigger counts as mining even when the held state has already dropped.
		if (triggered && !mining && !client.field_1724.method_7325()) {
			mining = true;
		}

		// A hand-out equip cancels mining outright without stopping the clip here.
		if (HandEquipStateMachine.shouldTreatHandOutActive()) {
			clearMiningForEquipTransition();
			return;
		}

		// While the equip started for a tool change runs, mining waits. Only a "hand_in" equip,
		// while mining and with shouldAbortEquipForMainHand true, may be aborted; if the abort is
		// refused, the tick ends.
		if (pendingToolEquip) {
			ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
			if (HandEquipStateMachine.isEquipInProgress()) {
				if ("hand_in".equals(HandEquipStateMachine.getActiveType())
						&& mining
						&& shouldAbortEquipForMainHand(client)) {
					pendingToolEquip = false;
					if (!HandEquipStateMachine.abortEquipForAction(client, class_1268.field_5808)) {
						return;
					}
				} else {
					return;
				}
			} else {
				pendingToolEquip = false;
			}
		}

		// Stays true while a v2 phase runs, even if the current stack has no valid entry, so the
		// running sequence can still reach its end.
		boolean hasMiningV2 = hasMiningV2Entry(client, stack) || miningV2Phase != MiningV2Phase.NONE;

		// Mining stops at once when the last mined stack now sits in the offhand and the main
		// stack differs.
		if (isFunctionalSwapFromMainToOffhand(client, stack)) {
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			stopMiningAnimation(client, true);
			clearMiningForEquipTransition();
			return;
		}

		// A stack change during mining starts an immediate equip cycle and defers mining until
		// pendingToolEquip clears.
		if (wasMining && hasItemChanged(lastMiningStack, stack)) {
			pendingToolEquip = true;
			HandEquipStateMachine.triggerImmediateEquipCycle(client, class_1268.field_5808);
			clearMiningForEquipTransition();
			return;
		}

		// Mining may interrupt an equip in progress; if HandEquipStateMachine refuses the abort,
		// the tick is skipped.
		if (mining
				&& HandEquipStateMachine.isEquipInProgress()
				&& shouldAbortEquipForMainHand(client)
				&& !HandEquipStateMachine.abortEquipForAction(client, class_1268.field_5808)) {
			return;
		}

		if (triggered
				&& hasMiningV2
				&& HandEquipStateMachine.isEquipInProgress()
				&& shouldAbortEquipForMainHand(client)
				&& !HandEquipStateMachine.abortEquipForAction(client, class_1268.field_5808)) {
			return;
		}

		// The v2 branch always returns, so the single-clip logic below never runs for a v2 stack.
		if (hasMiningV2) {
			// A release with stopImmediateOnRelease cuts the v2 clip at once, with no blend-out
			// when skipBlendOut is set and 0.30 s otherwise.
			if (!mining
					&& !triggered
					&& miningV2Phase != MiningV2Phase.NONE
					&& stopImmediateOnRelease
					&& !isAttackDown(client)) {
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				if (skipBlendOut) {
					PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
				} else {
					PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
				}
				PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
				ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
				clearMiningState();
				resetMiningV2();
				wasMining = false;
				return;
			}

			if (!mining && !triggered && miningV2Phase == MiningV2Phase.NONE) {
				ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
			} else {
				// The persistent "mining" type stays set while mining, a trigger, or a running
				// phase keeps v2 alive.
				ItemAnimationManager.setPersistentType(class_1268.field_5808, "mining", Boolean.TRUE, true);
				tickMiningV2(client, stack, rawMining, mining, triggered);
			}
			wasMining = mining;
			return;
		}

		if (mining) {
			ItemAnimationManager.setPersistentType(class_1268.field_5808, "mining", Boolean.TRUE, true);
			// Single-clip path: the clip loops until stopMiningAnimation asks it to stop.
			PunchyAnimationManager.POSE_HANDLER.setLooping(true);
			boolean itemChanged = hasItemChanged(lastMiningStack, stack);
			if (itemChanged && isFunctionalSwapFromMainToOffhand(client, stack)) {
				wasMining = true;
				return;
			}
			// Restarts the clip when mining begins, when the handler stopped playing, or when the
			// stack changed.
			if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || itemChanged) {
				playPunch();
			}
		} else if (wasMining) {
			if (isFunctionalSwapFromMainToOffhand(client, stack)) {
				wasMining = true;
				return;
			}
			ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			// A normal stop lets the current cycle finish unless the entry asked for an immediate
			// stop.
			stopMiningAnimation(client, false);
			clearMiningState();
		} else {
			ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
		}
		wasMining = mining;
	}

	/**
	 * Picks the clip in this order: the custom "mining" entry, then "punch", replaced by
	 * "attack_trident" for class_1835 items. For the four tool kinds, an axe tries
	 * "mining_sideways", then any kind tries the "mining" type fallback, then pickaxe, hoe and axe
	 * use "mining_foward" and a shovel uses "mining_digging".
	 */
	private void playPunch() {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) {
			return;
		}
		class_1799 stack = mc.field_1724.method_6047();
		VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
				VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
		
		// Check for custom mining animation
		PunchyTuningConfig.CustomAnimationEntry customEntry = CustomAnimationResolver.findEntry(stack, "mining");
		AnimationClip clip = resolveCustomMiningClip(mc, stack, customEntry);
		String resolutionPath = "custom_entry";
		if (clip == null) {
			// Fallback clips run with loop speed settings applied for no entry.
			CustomAnimationResolver.applyLoopSpeed(null);
			String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
			PunchyTuningConfig.getMixPreferredOptionForType(stack, "mining");

			clip = PunchyAnimationManager.resolveHandedClip("punch", mc, class_1268.field_5808, preferredOption);
			resolutionPath = "fallback_punch";
			if (stack.method_7909() instanceof class_1835) {
				AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", mc, class_1268.field_5808, preferredOption);
				if (tridentClip != null) {
					clip = tridentClip;
					resolutionPath = "fallback_trident";
				}
			} else if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
					|| kind == VanillaFirstPersonItemLayer.ToolKind.HOE
					|| kind == VanillaFirstPersonItemLayer.ToolKind.AXE
					|| kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
				if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
					clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", mc, class_1268.field_5808, preferredOption);
					if (clip != null) {
						resolutionPath = "fallback_kind_sideways";
					}
				}
				if (clip == null) {
					clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", mc, class_1268.field_5808, preferredOption);
					if (clip != null) {
						resolutionPath = "fallback_type_alias";
					}
				}
				if (clip == null) {
					// Only the four tool kinds reach this branch, so the final else covers SHOVEL.
					if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
						clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, class_1268.field_5808, preferredOption);
						resolutionPath = "fallback_kind_forward";
					} else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
						clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, class_1268.field_5808, preferredOption);
						resolutionPath = "fallback_kind_axe_forward";
					} else {
						clip = PunchyAnimationManager.resolveHandedClip("mining_digging", mc, class_1268.field_5808, preferredOption);
						resolutionPath = "fallback_kind_digging";
					}
				}
			}
		} else {
			CustomAnimationResolver.applyLoopSpeed(customEntry);
		}

		if (clip != null) {
			// Values are computed now and captured, because the callback may run later; the fields
			// are set only inside it.
			class_1306 arm = PunchyAnimationManager.getMiningArm();
			float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
			// Blend-in is skipped for an idle pose, for a restart within FAST_TRIGGER_WINDOW_TICKS
			// of the last one, or when the entry asks for it.
			boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
					|| shouldSkipBlendIn()
					|| CustomAnimationResolver.shouldSkipBlendIn(customEntry);
			boolean stopImmediately = CustomAnimationResolver.shouldStopImmediately(customEntry);
			boolean skipOut = CustomAnimationResolver.shouldSkipBlendOut(customEntry);
			AnimationClip requestedClip = clip;
			class_1799 requestedStack = copyStack(stack);
			AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
				CustomAnimationResolver.applyLoopSpeed(customEntry);
				activeArm = arm;
				activeClip = requestedClip;
				stopImmediateOnRelease = stopImmediately;
				skipBlendOut = skipOut;
				primeOppositeArmOverlapDuringEquip(mc, class_1268.field_5808, arm);
				PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
				CustomAnimationResolver.playConfiguredClip(requestedClip, customEntry, speedMultiplier, skipBlendIn, false);
				// The trigger tick and minStopTick are stamped only when the coordinator actually
				// runs the clip.
				lastTriggerTick = currentTick();
				minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
				lastMiningStack = requestedStack;
			});
		}
	}

	/**
	 * Null and empty stacks both map to field_8037, so baselines are never null.
	 */
	private class_1799 copyStack(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return class_1799.field_8037;
		}
		return stack.method_7972();
	}

	/**
	 * Changed means a different item, a component that is present on only one side, or a component
	 * whose value differs by Objects.equals; types that shouldIgnoreComponentForMiningDiff accepts
	 * are skipped on both sides. The second loop only checks presence, because shared components
	 * were already compared by value in the first.
	 */
	private boolean hasItemChanged(class_1799 previous, class_1799 current) {
		class_1799 prev = previous == null ? class_1799.field_8037 : previous;
		class_1799 now = current == null ? class_1799.field_8037 : current;
		if (!prev.method_31574(now.method_7909())) {
			return true;
		}
		for (class_9336<?> dataComponent : now.method_57353()) {
			if (shouldIgnoreComponentForMiningDiff(dataComponent.comp_2443())) {
				continue;
			}
			if (!prev.method_57353().method_57832(dataComponent.comp_2443())) {
				return true;
			}
			if (!Objects.equals(prev.method_57824(dataComponent.comp_2443()), dataComponent.comp_2444())) {
				return true;
			}
		}
		for (class_9336<?> dataComponent : prev.method_57353()) {
			if (shouldIgnoreComponentForMiningDiff(dataComponent.comp_2443())) {
				continue;
			}
			if (!now.method_57353().method_57832(dataComponent.comp_2443())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null type is never ignored.
	 */
	private boolean shouldIgnoreComponentForMiningDiff(class_9331<?> type) {
		if (type == null) {
			return false;
		}
		// These two vanilla components and all non-vanilla ones don't count as an item change.
		if (type == class_9334.field_49629 || type == class_9334.field_49633) {
			return true;
		}
		class_2960 id = class_7923.field_49658.method_10221(type);
		return id != null && !"minecraft".equals(id.method_12836());
	}

	/**
	 * True only when the last mined stack is non-empty, the offhand matches it under method_31577,
	 * and the main stack differs from it.
	 */
	private boolean isFunctionalSwapFromMainToOffhand(class_310 client, class_1799 currentMain) {
		if (client == null || client.field_1724 == null || lastMiningStack == null || lastMiningStack.method_7960()) {
			return false;
		}
		class_1799 currentOff = client.field_1724.method_6079();
		if (!class_1799.method_31577(lastMiningStack, currentOff)) {
			return false;
		}
		return hasItemChanged(lastMiningStack, currentMain);
	}

	/**
	 * Returns null when there is no entry, which sends playPunch to its fallback chain.
	 */
	private AnimationClip resolveCustomMiningClip(class_310 client, class_1799 stack, PunchyTuningConfig.CustomAnimationEntry entry) {
		if (stack == null || entry == null) {
			return null;
		}
		return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, client, class_1268.field_5808).clip();
	}

	/**
	 * A v2 entry counts only when its start, loop and end clips all resolve.
	 */
	private boolean hasMiningV2Entry(class_310 client, class_1799 stack) {
		PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
		if (entry == null) {
			return false;
		}
		MiningV2Selection selection = resolveMiningV2Selection(client, stack, entry);
		return selection.isValid();
	}

	/**
	 * Runs the v2 phases once a tick. With no phase running and no valid selection it falls back
	 * to the looping single-clip play, and otherwise it starts, restarts or advances the START,
	 * LOOP and END phases.
	 */
	private void tickMiningV2(class_310 client, class_1799 stack, boolean rawMining, boolean mining, boolean triggered) {
		PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
		MiningV2Selection selection = entry == null ? MiningV2Selection.INVALID : resolveMiningV2Selection(client, stack, entry);
		hasTrackableMiningTarget(client);

		if (triggered) {
			registerMiningV2Trigger();
		}

		if (miningV2Phase == MiningV2Phase.NONE) {
			if (!selection.isValid()) {
				if (mining) {
					PunchyAnimationManager.POSE_HANDLER.setLooping(true);
					if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || hasItemChanged(lastMiningStack, stack)) {
						playPunch();
					}
				}
				return;
			}
			if (!mining && !triggered) {
				return;
			}
		}

		// A restart happens when no phase runs, when the stack changed since the last v2 tick, or
		// when the entry object differs by reference.
		boolean needsRestart = miningV2Phase == MiningV2Phase.NONE
				|| hasItemChanged(lastMiningV2Stack, stack)
				|| miningV2Entry != entry;
		if (needsRestart) {
			if (!selection.isValid()) {
				resetMiningV2();
				return;
			}
			miningV2Entry = entry;
			stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(entry);
			skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
			miningV2StartClip = selection.start();
			miningV2LoopClip = selection.loop();
			miningV2EndClip = selection.end();
			startMiningV2(selection.start());
			lastMiningV2Stack = copyStack(stack);
			lastMiningStack = copyStack(stack);
			return;
		}

		// Entry settings are applied again every tick; the cached entry is used when the current
		// stack yields none.
		PunchyTuningConfig.CustomAnimationEntry activeEntry = entry == null ? miningV2Entry : entry;
		if (activeEntry != null) {
			CustomAnimationResolver.applyLoopSpeed(activeEntry);
			stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(activeEntry);
			skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(activeEntry);
		}

		// During END, held mining or a fresh trigger restarts from the start clip without waiting
		// for the end clip to finish.
		if (mining && miningV2Phase == MiningV2Phase.END && selection.isValid()) {
			restartMiningV2FromTrigger(selection.start());
			lastMiningV2Stack = copyStack(stack);
			lastMiningStack = copyStack(stack);
			return;
		}

		if (triggered && miningV2Phase == MiningV2Phase.END) {
			restartMiningV2FromTrigger(selection.start());
			lastMiningV2Stack = copyStack(stack);
			lastMiningStack = copyStack(stack);
			return;
		}

		// The baselines are refreshed every tick, so the next restart check compares against this
		// tick's stack.
		lastMiningV2Stack = copyStack(stack);
		lastMiningStack = copyStack(stack);

		PoseHandlerWrapper handler = new PoseHandlerWrapper();
		switch (miningV2Phase) {
			case START -> {
				// The speed is applied again each tick, because triggers during START can change
				// miningV2StartSpeed.
				applyMiningV2StartSpeed(selection.start());
				// Near the end of the start clip, a held attack with mining active hands off to
				// the loop; otherwise the end clip plays.
				if (handler.isNearClipEnd(selection.start(), V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
					if (isAttackDown(client) && mining) {
						transitionToMiningV2Loop(selection.loop(), true);
					} else {
						transitionToMiningV2End(miningV2EndClip);
					}
				}
			}
			case LOOP -> {
				// Restarts the loop clip if it stopped playing; releasing attack or losing mining
				// plays the end clip.
				if (isAttackDown(client) && mining) {
					if (!handler.isPlaying(selection.loop())) {
						transitionToMiningV2Loop(selection.loop(), false);
					} else {
						PunchyAnimationManager.POSE_HANDLER.setLooping(true);
					}
				} else {
					beginMiningV2LoopEnd();
				}
			}
			case LOOP_END_PENDING -> {
				if (triggered && mining) {
					restartMiningV2FromTrigger(selection.start());
				} else if (triggered) {
					return;
				} else if (handler.isPlaying(selection.loop())) {
					PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				} else {
					transitionToMiningV2End(miningV2EndClip);
				}
			}
			case END -> {
				// The state resets only after the end clip is neither playing nor current, so its
				// blend-out completes first.
				if (!handler.isPlaying(miningV2EndClip) && !handler.isCurrentOrBlending(miningV2EndClip)) {
					resetMiningV2();
				}
			}
			default -> {
			}
		}
	}

	/**
	 * The start clip plays once, with no blend-in, at its clip multiplier times
	 * miningV2StartSpeed.
	 */
	private void startMiningV2(AnimationClip startClip) {
		if (startClip == null) {
			return;
		}
		class_1306 arm = PunchyAnimationManager.getMiningArm();
		float speedMultiplier = resolveMiningV2StartSpeed(startClip);
		boolean skipBlendIn = true;
		AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
			activeArm = arm;
			activeClip = startClip;
			primeOppositeArmOverlapDuringEquip(class_310.method_1551(), class_1268.field_5808, arm);
			PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
			PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn);
			miningV2Phase = MiningV2Phase.START;
			lastTriggerTick = currentTick();
			minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
		});
	}

	/**
	 * The handler is reset before replaying, so the start clip begins from time zero.
	 */
	private void restartMiningV2FromTrigger(AnimationClip startClip) {
		if (startClip == null) {
			return;
		}
		PunchyAnimationManager.POSE_HANDLER.resetImmediate();
		startMiningV2(startClip);
	}

	/**
	 * With exactStartHandoff it first tries to switch at the current tick with a 0.05 blend. If
	 * that fails while something still plays, the phase stays START and the next tick retries.
	 * Otherwise the loop plays normally, with a 0.06 s smooth blend when a clip is running.
	 */
	private void transitionToMiningV2Loop(AnimationClip loopClip, boolean exactStartHandoff) {
		if (loopClip == null) {
			return;
		}
		class_1306 arm = PunchyAnimationManager.getMiningArm();
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
		boolean blendFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
		AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
			if (exactStartHandoff) {
				PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
				boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
						loopClip,
						speedMultiplier,
						0.05f,
						PunchyAnimationManager.ANIMATION_SPEED
				);
				if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
					return;
				}
				if (handedOff) {
					activeArm = arm;
					activeClip = loopClip;
					miningV2Phase = MiningV2Phase.LOOP;
					return;
				}
			}
			activeArm = arm;
			activeClip = loopClip;
			primeOppositeArmOverlapDuringEquip(class_310.method_1551(), class_1268.field_5808, arm);
			PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
			PunchyAnimationManager.POSE_HANDLER.setLooping(true);
			if (blendFromCurrent) {
				PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06f);
				PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
				PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(loopClip, speedMultiplier, false);
			} else {
				PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, true);
			}
			miningV2Phase = MiningV2Phase.LOOP;
		});
	}

	private void transitionToMiningV2End(AnimationClip endClip) {
		transitionToMiningV2End(
				endClip,
				PoseHandler.BlendInEasing.SMOOTH,
				0.08f
		);
	}

	/**
	 * A missing end clip skips straight to the reset. A running clip is rebased toward the end
	 * clip with return speed 4.5; an idle handler plays it with blend-in skipped.
	 */
	private void transitionToMiningV2End(AnimationClip endClip, PoseHandler.BlendInEasing easing, float blendDuration) {
		if (endClip == null) {
			resetMiningV2();
			return;
		}
		class_1306 arm = PunchyAnimationManager.getMiningArm();
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
		boolean rebaseFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
		AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
			activeArm = arm;
			activeClip = endClip;
			primeOppositeArmOverlapDuringEquip(class_310.method_1551(), class_1268.field_5808, arm);
			PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			if (rebaseFromCurrent) {
				PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(4.5f);
				PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
						endClip,
						speedMultiplier,
						false,
						0.0f
				);
			} else {
				PunchyAnimationManager.POSE_HANDLER.play(endClip, speedMultiplier, true);
			}
			miningV2Phase = MiningV2Phase.END;
		});
	}

	/**
	 * Looping is cleared first, so the current cycle does not wrap while the end clip is
	 * requested.
	 */
	private void beginMiningV2LoopEnd() {
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		transitionToMiningV2End(
				miningV2EndClip,
				PoseHandler.BlendInEasing.BACK,
				0.12f
		);
	}

	/**
	 * Faster clicking gives a faster start clip. A 3-tick gap gives 1 - (3 - 1) / (6 - 1) = 0.6,
	 * squared to 0.36, and method_16439 maps that between MIN and MAX; the stored speed then moves
	 * part way there by the response factor and is clamped to the range. A 1-tick gap gives 1.0,
	 * and 6 or more ticks give 0 or less before the clamp.
	 */
	private void registerMiningV2Trigger() {
		long now = currentTick();
		float targetSpeed = MINING_V2_START_SPEED_MIN;
		if (miningV2LastTriggerTick >= 0) {
			long intervalTicks = Math.max(MINING_V2_FASTEST_TRIGGER_TICKS, now - miningV2LastTriggerTick);
			float normalized = 1.0f - ((float) (intervalTicks - MINING_V2_FASTEST_TRIGGER_TICKS)
					/ (float) (MINING_V2_SLOWEST_TRIGGER_TICKS - MINING_V2_FASTEST_TRIGGER_TICKS));
			normalized = class_3532.method_15363(normalized, 0.0f, 1.0f);
			normalized *= normalized;
			targetSpeed = class_3532.method_16439(normalized, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
		}
		miningV2StartSpeed = class_3532.method_16439(MINING_V2_START_SPEED_RESPONSE, miningV2StartSpeed, targetSpeed);
		miningV2StartSpeed = class_3532.method_15363(miningV2StartSpeed, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
		miningV2LastTriggerTick = now;
	}

	private float resolveMiningV2StartSpeed(AnimationClip startClip) {
		return PunchyAnimationManager.clipSpeedMultiplier(startClip) * miningV2StartSpeed;
	}

	/**
	 * Only applies while the start clip is still the handler's current clip, so a handoff is never
	 * sped up.
	 */
	private void applyMiningV2StartSpeed(AnimationClip startClip) {
		if (startClip == null || PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != startClip) {
			return;
		}
		PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(resolveMiningV2StartSpeed(startClip));
	}

	/**
	 * lastTriggerTick > 0 excludes both the unset -1 and the tick 0 that currentTick returns with
	 * no world. A trigger at 100 skips the blend-in up to tick 104, but not at 105.
	 */
	private boolean shouldSkipBlendIn() {
		long now = currentTick();
		return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
	}

	/**
	 * The checks run in order and share stopGraceTicks, which resets only when raw mining returns
	 * or the state is cleared. Aiming at a block allows up to 2 ticks, a recent target fires only
	 * while no grace is spent, and a recent chain stops at a total of 2, so one release gets at
	 * most 2 grace ticks after minStopTick.
	 */
	private boolean shouldKeepMiningActive(boolean rawMining, class_310 client, long now) {
		if (rawMining) {
			stopGraceTicks = 0;
			return true;
		}
		if (wasMining && minStopTick >= 0 && now < minStopTick) {
			return true;
		}
		// Keep mining alive for a few grace ticks while attack is still held on a block
		// or a recent mining target/chain exists.
		if (wasMining
				&& isAttackDown(client)
				&& isAimingTrackableBlockNow(client)
				&& stopGraceTicks < TARGETED_GRACE_TICKS) {
			stopGraceTicks++;
			return true;
		}
		if (wasMining
				&& isAttackDown(client)
				&& hasVeryRecentMiningTarget()
				&& stopGraceTicks < RECENT_TARGET_GRACE_TICKS) {
			stopGraceTicks++;
			return true;
		}
		if (wasMining
				&& isAttackDown(client)
				&& hasRecentMiningChain()
				&& stopGraceTicks < RECENT_CHAIN_GRACE_TICKS) {
			stopGraceTicks++;
			return true;
		}
		return false;
	}

	private boolean isAttackDown(class_310 client) {
		return client.field_1690 != null && client.field_1690.field_1886.method_1434();
	}

	/**
	 * True only for a class_3965 hit of type field_1332 whose block state is non-null and fails
	 * method_26215.
	 */
	private boolean isAimingTrackableBlockNow(class_310 client) {
		if (client == null || client.field_1687 == null || client.field_1765 == null) {
			return false;
		}
		class_239 hit = client.field_1765;
		if (hit.method_17783() != class_239.class_240.field_1332 || !(hit instanceof class_3965 blockHit)) {
			return false;
		}
		class_2680 state = client.field_1687.method_8320(blockHit.method_17777());
		return state != null && !state.method_26215();
	}

	private boolean hasVeryRecentMiningTarget() {
		return MiningActionTracker.peekRecentTarget(RECENT_TARGET_GRACE_NANOS) != null;
	}

	private boolean hasRecentMiningChain() {
		return MiningActionTracker.wasRecentMining(RECENT_MINING_CHAIN_NANOS);
	}

	/**
	 * The forced or single-clip stop acts only when the handler's clip is still owned by
	 * activeClip and activeArm, which leaves clips from other sources alone. The immediate stop
	 * overrides any zero blend-out with 0.30 s, and the non-immediate stop lets the current cycle
	 * finish. An unforced stop during v2 plays the end clip.
	 */
	private void stopMiningAnimation(class_310 client, boolean forceReset) {
		if (forceReset || miningV2Phase == MiningV2Phase.NONE) {
			if (ownsActiveClip()) {
				if (skipBlendOut) {
					PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
				}
				if (stopImmediateOnRelease && !isAttackDown(client)) {
					PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
					PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
				} else {
					PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
				}
			}
			return;
		}

		transitionToMiningV2End(miningV2EndClip);
	}

	/**
	 * Leaves wasMining and the v2 fields alone; callers pair it with resetMiningV2 where needed.
	 */
	private void clearMiningState() {
		stopImmediateOnRelease = false;
		skipBlendOut = false;
		activeClip = null;
		activeArm = null;
		lastMiningStack = class_1799.field_8037;
		minStopTick = -1;
		stopGraceTicks = 0;
		lastTriggerTick = -1;
	}

	/**
	 * Returns 0 when there is no world.
	 */
	private long currentTick() {
		class_310 mc = class_310.method_1551();
		return mc.field_1687 == null ? 0L : mc.field_1687.method_8510();
	}

	/**
	 * Also clears activeClip, so ownsActiveClip fails after a v2 reset.
	 */
	private void resetMiningV2() {
		miningV2Phase = MiningV2Phase.NONE;
		miningV2Entry = null;
		miningV2StartClip = null;
		miningV2LoopClip = null;
		miningV2EndClip = null;
		activeClip = null;
		lastMiningV2Stack = class_1799.field_8037;
		miningV2LastTriggerTick = -1;
		miningV2StartSpeed = MINING_V2_START_SPEED_MIN;
	}

	private boolean ownsActiveClip() {
		return PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
	}

	/**
	 * Returns true for a null client or when the offhand can detach. With no active arm, it is
	 * true only during a main-hand "hand_in" cycle; otherwise it is true when the action arm is
	 * unknown or equals the equip arm.
	 */
	private boolean shouldAbortEquipForMainHand(class_310 client) {
		if (client == null) {
			return true;
		}
		if (HandEquipStateMachine.canDetachOffhandForMainhandAction()) {
			return true;
		}
		class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
		if (equipArm == null) {
			return "hand_in".equals(HandEquipStateMachine.getActiveType())
					&& HandEquipStateMachine.isMainHandEquipCycleInProgress();
		}
		class_1306 actionArm = PunchyAnimationManager.getUseArm(client, class_1268.field_5808);
		return actionArm == null || actionArm == equipArm;
	}

	/**
	 * Runs only during an equip that is not yet detached. It prepares the offhand for a main-hand
	 * action and, when no arm is active, gives the opposite arm to the handler before the caller
	 * sets the action arm.
	 */
	private void primeOppositeArmOverlapDuringEquip(class_310 client, class_1268 hand, class_1306 actionArm) {
		if (client == null || hand == null || actionArm == null) {
			return;
		}
		if (!HandEquipStateMachine.isEquipInProgress()) {
			return;
		}
		if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) {
			return;
		}
		if (hand == class_1268.field_5808) {
			HandEquipStateMachine.prepareOffhandForMainhandAction(client);
		}
		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
			return;
		}
		class_1306 opposite = actionArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
	}

	/**
	 * Drops all mining state without stopping the clip, so the equip animation decides what plays
	 * next.
	 */
	private void clearMiningForEquipTransition() {
		ItemAnimationManager.clearPersistentType(class_1268.field_5808, "mining");
		wasMining = false;
		clearMiningState();
		resetMiningV2();
	}

	/**
	 * Each name is resolved with the entry's preferred mix option; a missing name or clip makes
	 * the whole selection INVALID.
	 */
	private MiningV2Selection resolveMiningV2Selection(
			class_310 client,
			class_1799 stack,
			PunchyTuningConfig.CustomAnimationEntry entry
	) {
		if (client == null || entry == null) {
			return MiningV2Selection.INVALID;
		}
		String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
		AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
		AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
		AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
		if (start == null || loop == null || end == null) {
			return MiningV2Selection.INVALID;
		}
		return new MiningV2Selection(start, loop, end);
	}

	private AnimationClip resolveNamedClip(String name, class_310 client, String preferredOption) {
		if (name == null || name.isBlank()) {
			return null;
		}
		return PunchyAnimationManager.resolveNamedClip(name, client, class_1268.field_5808, preferredOption);
	}

	/**
	 * True when a non-empty block is under the crosshair; otherwise it depends on a tracker target
	 * within MINING_TARGET_LOCK_NANOS.
	 */
	private boolean hasTrackableMiningTarget(class_310 client) {
		if (client == null || client.field_1687 == null || client.field_1765 == null) {
			return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
		}
		class_239 hit = client.field_1765;
		if (hit.method_17783() != class_239.class_240.field_1332 || !(hit instanceof class_3965 blockHit)) {
			return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
		}
		class_2680 state = client.field_1687.method_8320(blockHit.method_17777());
		if (state == null || state.method_26215()) {
			return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
		}
		return true;
	}
}
