/*
 * Turns triggerable custom-animation requests into played clips, at most one per tick. tick first
 * takes a queued trigger from TriggerableActionTracker and otherwise polls raw keys and keybinds
 * for a fresh press across the entries of both held stacks. The trigger's hand picks the stack, or
 * the main hand and then the off hand are searched when it has none, and the matching entry and
 * clip are resolved. An equip in progress on the same arm may be aborted first, then playback is
 * queued with AnimationIntentCoordinator. LAST_KEY_STATE is static, so every instance shares one
 * key-edge history.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class TriggerableStateMachine {
    /**
     * Used both to force the item type and as the entry type looked up on each stack.
     */
    private static final String TYPE = "triggerable";

    /**
     * Last seen down state per raw key code, so a held key fires only on its first down tick. It
     * is pruned to the polled codes on each poll and cleared when nothing is pollable, so a key
     * held while switching back to a keyed item counts as a new press.
     */
    private static final Map<Integer, Boolean> LAST_KEY_STATE = new HashMap<>();

    /**
     * Exactly one source is set per candidate: a binding id with key code -1, or a resolved key
     * code with a null binding id (see addCandidates).
     */
    private record KeyCandidate(class_1268 hand, int keyCode, String bindingId, PunchyTuningConfig.CustomAnimationEntry entry) {}

    /**
     * Queues a trigger with key code -1, which resolveEntryForKey reads as "no key", so an unkeyed
     * entry for that hand is preferred.
     */
    public static void trigger(class_1268 hand) {
        TriggerableActionTracker.record(hand, -1);
    }

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        // A queued trigger takes priority, and keys are not polled on that tick, so LAST_KEY_STATE
        // is not updated then.
        TriggerableActionTracker.Trigger trigger = TriggerableActionTracker.consumeTrigger();
        if (trigger == null) {
            trigger = pollKeyTrigger(client);
        }
        if (trigger == null) {
            return;
        }
        // Runs before resolution, so the type is forced even when no clip is found below.
        ItemAnimationManager.forceTypeOnce(trigger.hand(), TYPE);
        ClipSelection selection;
        if (trigger.hand() != null) {
            class_1799 stack = client.field_1724.method_5998(trigger.hand());
            selection = resolveFromStack(client, stack, trigger.hand(), TYPE, trigger.keyCode(), trigger.bindingId());
        } else {
            selection = resolveCustomClip(client, TYPE, trigger.keyCode(), trigger.bindingId());
        }
        if (selection.clip() == null) {
            return;
        }
        // Only an equip whose arm matches the action arm, or an action whose arm is unknown, is
        // aborted. If abortEquipForAction returns false, this trigger plays nothing.
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (shouldAbortEquipForHand(client, selection.hand())) {
                boolean shouldPlay = HandEquipStateMachine.abortEquipForAction(client, selection.hand());
                if (!shouldPlay) {
                    return;
                }
            }
        }
        playClip(client, selection);
    }

    private void playClip(class_310 client, ClipSelection selection) {
        AnimationClip clip = selection.clip();
        if (clip == null) {
            return;
        }
        // The arm stays null when there is no hand or when the clip is dual-handed, and null is
        // then passed through as the active arm.
        class_1306 useArm = selection.hand() == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand());
        if (PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f)) {
            useArm = null;
        }
        // A selection with no hand plays as if from the main hand.
        class_1268 sourceHand = selection.hand() == null ? class_1268.field_5808 : selection.hand();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry());
        PunchyTuningConfig.CustomAnimationEntry entry = selection.entry();
        // These are copied into locals so the deferred lambda captures fixed values. The lambda
        // runs only when the coordinator grants the SUSTAINED_USE request, and it configures the
        // pose handler fully before the clip starts.
        class_1306 requestedArm = useArm;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            CustomAnimationResolver.applyLoopSpeed(entry);
            PunchyAnimationManager.setSourceHand(client, sourceHand);
            primeOppositeArmOverlapDuringEquip(client, sourceHand, requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(clip, entry, speedMultiplier, skipBlendIn, false);
        });
    }

    /**
     * Returns an all-null selection when there is no player.
     */
    private ClipSelection resolveCustomClip(class_310 client, String type, int keyCode, String bindingId) {
        if (client == null || client.field_1724 == null) {
            return new ClipSelection(null, null, null);
        }

        class_1799 main = client.field_1724.method_6047();
        ClipSelection resolved = resolveFromStack(client, main, class_1268.field_5808, type, keyCode, bindingId);
        if (resolved.clip() != null) {
            return resolved;
        }

        class_1799 off = client.field_1724.method_6079();
        return resolveFromStack(client, off, class_1268.field_5810, type, keyCode, bindingId);
    }

    /**
     * A null or blacklisted stack yields nothing. The entry may be null while a clip is still
     * found through the type fallback, so callers must handle a selection with a clip and a null
     * entry.
     */
    private ClipSelection resolveFromStack(class_310 client, class_1799 stack, class_1268 hand, String type, int keyCode, String bindingId) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        if (PunchyConfig.isItemBlacklisted(stack)) {
            return new ClipSelection(null, null, null);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntryForKey(CustomAnimationResolver.findEntries(stack, type), keyCode, bindingId);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    /**
     * Matching order is binding id, then key code, then the first unkeyed entry, then the first
     * entry. For example, with entries key "x" and key "" and no key or binding, the second is
     * chosen. With keys "x" and "y" only, the first is chosen. A given binding id or key code that
     * matches nothing yields null, with no fallback.
     */
    private PunchyTuningConfig.CustomAnimationEntry resolveEntryForKey(List<PunchyTuningConfig.CustomAnimationEntry> entries, int keyCode, String bindingId) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        if (bindingId != null) {
            for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
                if (TriggerableKeybinds.matches(entry, bindingId)) {
                    return entry;
                }
            }
            return null;
        }
        if (keyCode >= 0) {
            for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                if (TriggerableKeyResolver.matches(entry.key, keyCode)) {
                    return entry;
                }
            }
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.key == null || entry.key.isBlank()) {
                return entry;
            }
        }
        return entries.get(0);
    }

    private TriggerableActionTracker.Trigger pollKeyTrigger(class_310 client) {
        // Nothing is polled, and LAST_KEY_STATE is left unchanged, when the player is missing or
        // client.field_1755 is non-null.
        if (client == null || client.field_1724 == null || client.field_1755 != null) {
            return null;
        }
        class_1041 window = client.method_22683();
        if (window == null) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> mainEntries = CustomAnimationResolver.findEntries(client.field_1724.method_6047(), TYPE);
        List<PunchyTuningConfig.CustomAnimationEntry> offEntries = CustomAnimationResolver.findEntries(client.field_1724.method_6079(), TYPE);
        if (mainEntries.isEmpty() && offEntries.isEmpty()) {
            LAST_KEY_STATE.clear();
            return null;
        }
        // Main-hand candidates come before off-hand ones, so when both fire on the same tick the
        // main hand wins.
        List<KeyCandidate> candidates = new ArrayList<>();
        addCandidates(candidates, mainEntries, class_1268.field_5808);
        addCandidates(candidates, offEntries, class_1268.field_5810);
        if (candidates.isEmpty()) {
            LAST_KEY_STATE.clear();
            return null;
        }

        Set<Integer> activeCodes = new HashSet<>();
        KeyCandidate fired = null;
        // The loop continues after a hit, so every raw key's state is still recorded and
        // wasPressed is still called for every binding candidate.
        for (KeyCandidate candidate : candidates) {
            if (candidate.bindingId() != null) {
                if (TriggerableKeybinds.wasPressed(candidate.entry()) && fired == null) {
                    fired = candidate;
                }
                continue;
            }
            int code = candidate.keyCode;
            activeCodes.add(code);
            // Several candidates may share a code. The same down value is written for each, so the
            // shared entry stays consistent.
            boolean down = class_3675.method_15987(window.method_4490(), code);
            boolean wasDown = LAST_KEY_STATE.getOrDefault(code, false);
            if (down && !wasDown && fired == null) {
                fired = candidate;
            }
            LAST_KEY_STATE.put(code, down);
        }

        // Drops codes not polled this time, so a key released while its item was not held cannot
        // leave a stale "down" state.
        LAST_KEY_STATE.keySet().removeIf(key -> !activeCodes.contains(key));

        if (fired == null) {
            return null;
        }
        return new TriggerableActionTracker.Trigger(fired.hand(), fired.keyCode(), fired.bindingId());
    }

    /**
     * An entry with a binding is polled only through it. Otherwise its key string must resolve to
     * a code of zero or more, or the entry is skipped.
     */
    private void addCandidates(List<KeyCandidate> out, List<PunchyTuningConfig.CustomAnimationEntry> entries, class_1268 hand) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String bindingId = TriggerableKeybinds.hasBinding(entry) ? TriggerableKeybinds.idFor(entry) : null;
            int keyCode = bindingId == null ? TriggerableKeyResolver.resolveKeyCode(entry.key) : -1;
            if (keyCode < 0 && bindingId == null) {
                continue;
            }
            out.add(new KeyCandidate(hand, keyCode, bindingId, entry));
        }
    }

    /**
     * Returns false when no equip arm is active. Otherwise it aborts when the action arm is
     * unknown or equals the equip arm.
     */
    private boolean shouldAbortEquipForHand(class_310 client, class_1268 hand) {
        if (client == null || hand == null) {
            return false;
        }
        class_1306 equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        class_1306 actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * This only acts while an equip is running. A main-hand action first prepares the off hand,
     * and if the pose handler then has no active arm, the arm opposite the action is set.
     */
    private void primeOppositeArmOverlapDuringEquip(class_310 client, class_1268 hand, class_1306 actionArm) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (hand == class_1268.field_5808) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return;
        }
        // Swaps between the two arm values. Any value other than field_6182 maps to field_6182.
        class_1306 opposite = actionArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    /**
     * A null clip means nothing should be played, and tick and playClip return early on it.
     */
    private record ClipSelection(AnimationClip clip, class_1268 hand, PunchyTuningConfig.CustomAnimationEntry entry) {}
}
