/*
 * Runs a per-tick, keyboard-driven editor that changes the first-person placement profiles
 * (offset, rotation, scale, pivot) for held items, arms, an arm mesh and several proxy models, and
 * reports each change as a toast. handleClientTick is the single entry point. After its guards it
 * refreshes the held item and the proxy kinds, then processes key presses that change the editing
 * state kept in static fields (target, hand, mode, axis and the current kinds), and finally
 * applies one signed step per tick while increase or decrease is held. applyDelta,
 * resetCurrentTarget and mirrorCurrentTarget all dispatch on the same Target value and write into
 * profile objects fetched from the tuning classes, followed by whatever commit or mark calls each
 * branch makes. register must have run first, or every tick returns immediately.
 */
package punchy.client.tuning;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

import punchy.client.debug.PunchyDebug;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Debugging hotkeys for live-tweaking first-person tool offsets. Input is ignored unless tuning is
 * enabled in the config and {@link PunchyDebug#DEBUG_POSITION_ENABLED} is true.
 */
public final class TuningKeybinds {
    private static final String CATEGORY = "key.categories.punchy.tuning";
    private static final boolean ENABLE_TUNING_HOTKEYS = false;
    /**
     * Cached once so kind cycling indexes the same array each time; currentKind starts at its
     * first constant, and its length is the wrap point for the generic branch of cycleKind.
     */
    private static final VanillaFirstPersonItemLayer.ToolKind[] ITEM_KINDS =
            VanillaFirstPersonItemLayer.ToolKind.values();

    /**
     * Key bindings polled in handleClientTick; each one is dereferenced once the guards pass, so
     * all of them must be non-null before registration, the config switch and the debug flag let
     * input through.
     */
    private static class_304 toggleContextKey;
    private static class_304 cycleKindKey;
    private static class_304 toggleSpecificityKey;
    private static class_304 toggleHandKey;
    private static class_304 cycleModeKey;
    private static class_304 cycleAxisKey;
    private static class_304 setAxisXKey;
    private static class_304 setAxisYKey;
    private static class_304 setAxisZKey;
    private static class_304 increaseKey;
    private static class_304 decreaseKey;
    private static class_304 saveKey;
    private static class_304 resetKey;
    private static class_304 mirrorKey;

    /**
     * Set once by register and never cleared; handleClientTick does nothing until it is true.
     */
    private static boolean registered = false;

    /**
     * Editing state shared by every handler and kept across ticks. target picks the profile family
     * that step, reset and mirror act on; mode and axis pick the field; hand picks the side. The
     * starting state is item kind, X, translate, and hand field_5808, which handLabel shows with
     * the main-hand key.
     */
    private static Target target = Target.ITEM_KIND;
    private static Axis axis = Axis.X;
    private static Mode mode = Mode.TRANSLATE;
    private static class_1268 hand = class_1268.field_5808;
    private static VanillaFirstPersonItemLayer.ToolKind currentKind = ITEM_KINDS[0];
    /**
     * Registry id of the stack in the selected hand, refreshed each tick by autoSelectCurrentItem.
     * It is null while that hand is empty, and the specific targets then refuse to edit, reset or
     * mirror.
     */
    private static class_2960 currentItemId = null;
    /**
     * The chest, fluid and paddle kinds are auto-selected from what the player holds or from
     * method_5854, and can also be cycled by cycleKind. The enchant and fishing line kinds keep
     * these starting values because nothing in this class reassigns them.
     */
    private static ChestProxyTuning.Kind chestProxyKind = ChestProxyTuning.Kind.BOAT;
    private static FluidProxyTuning.Kind fluidProxyKind =
            FluidProxyTuning.Kind.WATER;
    private static EnchantParticleProxyTuning.Kind enchantParticleKind =
            EnchantParticleProxyTuning.Kind.BOOK;
    private static PaddleProxyTuning.Kind paddleProxyKind = PaddleProxyTuning.Kind.BOAT;
    private static FishingLineProxyTuning.Kind fishingLineProxyKind =
            FishingLineProxyTuning.Kind.ROD;

    private TuningKeybinds() {}

    /** Marks the live tuning hotkeys as registered. */
    public static void register() {
        // Repeat calls return here without changing anything, so calling register more than once
        // has the same effect as calling it once.
        if (registered) {
            return;
        }
        registered = true;
    }

    /** Handles per-tick input polling and tuning logic. */
    public static void handleClientTick(class_310 client) {
        // Each guard returns before any state changes, so while one fails neither the
        // auto-selection nor any key is processed in that tick.
        if (!registered || client == null || client.field_1724 == null) {
            return;
        }
        if (!PunchyConfig.isTuningEnabled()) {
            return; // tuning sandbox disabled
        }
        if (client.field_1755 != null) {
            return; // Never tune while a GUI is open
        }
        if (!PunchyDebug.DEBUG_POSITION_ENABLED) {
            return; // Hotkeys only active in debug mode
        }

        // Runs before any key is handled, so the handlers below see this tick's item, kind and
        // proxy kinds; it also overwrites currentKind whenever the selected hand holds a stack.
        autoSelectCurrentItem(client);

        // Each while loop repeats its action for as long as method_1436 keeps returning true, so
        // several results in one tick each take effect. They run in the order written: context,
        // kind, specificity, hand, mode, axis, the direct axis keys, save, reset, mirror.
        while (toggleContextKey.method_1436()) {
            toggleContext(client);
        }
        while (cycleKindKey.method_1436()) {
            cycleKind(client);
        }
        while (toggleSpecificityKey.method_1436()) {
            toggleSpecificity(client);
        }
        while (toggleHandKey.method_1436()) {
            // Flipping the hand changes which stack is examined, so the selection is refreshed
            // before the toast describes the new state.
            hand =
                    hand == class_1268.field_5808
                            ? class_1268.field_5810
                            : class_1268.field_5808;
            autoSelectCurrentItem(client);
            toast(client, describeState());
        }
        while (cycleModeKey.method_1436()) {
            // Wraps by ordinal: TRANSLATE (0) → ROTATE → SCALE → PIVOT (3), and (3 + 1) % 4 = 0
            // returns to TRANSLATE. The axis is left unchanged, even when the new mode does not
            // use it.
            mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            toast(client, describeState());
        }
        while (cycleAxisKey.method_1436()) {
            cycleAxis(client);
        }
        // The direct axis keys use if rather than while, so each acts at most once per tick. When
        // several fire in the same tick, the last one checked wins: Z over Y over X.
        if (setAxisXKey.method_1436()) {
            setAxis(client, Axis.X);
        }
        if (setAxisYKey.method_1436()) {
            setAxis(client, Axis.Y);
        }
        if (setAxisZKey.method_1436()) {
            setAxis(client, Axis.Z);
        }
        // Saving happens only on this key; the step, reset and mirror handlers in this class never
        // call saveCurrent themselves.
        while (saveKey.method_1436()) {
            PunchyTuningConfig.saveCurrent();
            toast(
                    client,
                    class_2561.method_43471("punchy.tuning.toast.saved_config"));
        }
        while (resetKey.method_1436()) {
            resetCurrentTarget(client);
        }
        while (mirrorKey.method_1436()) {
            mirrorCurrentTarget(client);
        }

        // Uses method_1434 instead of the while loops above, so at most one step is applied per
        // tick, on each tick it reports true. When both keys report true, increased and decreased
        // are both false and nothing changes. For example, twenty ticks in translate mode with no
        // modifier add 20 × 0.01 = 0.2 to the field.
        boolean increased = increaseKey.method_1434() && !decreaseKey.method_1434();
        boolean decreased = decreaseKey.method_1434() && !increaseKey.method_1434();

        if (increased) {
            applyDelta(client, true);
        } else if (decreased) {
            applyDelta(client, false);
        }
    }

    /**
     * Refreshes the selection from the player each tick and is skipped entirely while field_1724
     * is null.
     */
    private static void autoSelectCurrentItem(class_310 client) {
        if (client.field_1724 == null) {
            return;
        }
        // Runs before the empty-hand return because the paddle kind depends on method_5854 of the
        // player, not on the held stack.
        autoSelectPaddleProxyKind(client);
        class_1799 stack = client.field_1724.method_5998(hand);
        // An empty stack clears currentItemId and returns before currentKind, the chest kind and
        // the fluid kind are touched, so those keep the values from the last non-empty stack.
        if (stack.method_7960()) {
            currentItemId = null;
            return;
        }
        // currentItemId is assigned before autoSelectChestProxyKind runs, because that method
        // reads it.
        currentItemId = class_7923.field_41178.method_10221(stack.method_7909());
        currentKind = resolveTuningKind(stack);
        autoSelectChestProxyKind();
        autoSelectFluidProxyKind(stack);
    }

    /**
     * Spear stacks are checked first and mapped straight to SPEAR; every other stack goes through
     * ToolKindResolver.resolveItemKind, with AXE as its second argument.
     */
    private static VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(class_1799 stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.AXE);
    }

    /**
     * Changes paddleProxyKind only when method_5854 of the player is a class_1690. In that case
     * the entity type id path decides: any path containing "raft" selects RAFT, and every other
     * path, or a null id, selects BOAT. When the instanceof test fails, the previous kind stays.
     */
    private static void autoSelectPaddleProxyKind(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        if (client.field_1724.method_5854() instanceof class_1690 boat) {
            class_2960 typeId =
                    class_7923.field_41177.method_10221(boat.method_5864());
            if (typeId != null && typeId.method_12832().contains("raft")) {
                paddleProxyKind = PaddleProxyTuning.Kind.RAFT;
            } else {
                paddleProxyKind = PaddleProxyTuning.Kind.BOAT;
            }
        }
    }

    /**
     * Picks the chest proxy kind from the item id path. "oak_chest_boat" ends with "_chest_boat"
     * and selects BOAT, a path ending in "_chest_raft" selects RAFT, and only the exact path
     * "chest_minecart" selects MINECART. Any other item, or a null id, leaves the previous kind,
     * so a kind chosen with cycleKind survives while an unrelated item is held.
     */
    private static void autoSelectChestProxyKind() {
        if (currentItemId == null) {
            return;
        }

        String path = currentItemId.method_12832();

        if (path.endsWith("_chest_boat")) {
            chestProxyKind = ChestProxyTuning.Kind.BOAT;
        } else if (path.endsWith("_chest_raft")) {
            chestProxyKind = ChestProxyTuning.Kind.RAFT;
        } else if ("chest_minecart".equals(path)) {
            chestProxyKind = ChestProxyTuning.Kind.MINECART;
        }
    }

    /**
     * Compares the stack with three fixed class_1802 items and sets WATER, LAVA or MILK for them
     * in that order. Any other stack, and a null or empty one, leaves fluidProxyKind as it was.
     */
    private static void autoSelectFluidProxyKind(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return;
        }

        if (stack.method_31574(class_1802.field_8705)) {
            fluidProxyKind = FluidProxyTuning.Kind.WATER;
        } else if (stack.method_31574(class_1802.field_8187)) {
            fluidProxyKind = FluidProxyTuning.Kind.LAVA;
        } else if (stack.method_31574(class_1802.field_8103)) {
            fluidProxyKind = FluidProxyTuning.Kind.MILK;
        }
    }

    /**
     * Cycles through editing targets (Item vs Arm vs Proxy). Order:
     * ITEM_* → ARM_* → CHEST_PROXY → FLUID_PROXY → ENCHANT_PARTICLE_PROXY → PADDLE_PROXY →
     * FISHING_LINE_PROXY → ITEM_KIND
     */
    private static void toggleContext(class_310 client) {
        // Leaving an item target keeps its specificity (kind → arm kind, specific → arm specific,
        // global → arm global). Every arm target, ARM_MESH included, moves to the chest proxy, and
        // the proxy chain ends at ITEM_KIND, so leaving the proxies always restarts at item kind.
        target =
                switch (target) {
                    case ITEM_KIND -> Target.ARM_KIND;
                    case ITEM_SPECIFIC -> Target.ARM_SPECIFIC;
                    case ITEM_GLOBAL -> Target.ARM_GLOBAL;
                    case ARM_KIND, ARM_SPECIFIC, ARM_GLOBAL, ARM_MESH -> Target.CHEST_PROXY;
                    case CHEST_PROXY -> Target.FLUID_PROXY;
                    case FLUID_PROXY -> Target.ENCHANT_PARTICLE_PROXY;
                    case ENCHANT_PARTICLE_PROXY -> Target.PADDLE_PROXY;
                    case PADDLE_PROXY -> Target.FISHING_LINE_PROXY;
                    case FISHING_LINE_PROXY -> Target.ITEM_KIND;
                };
        toast(client, describeState());
    }

    private static void toggleSpecificity(class_310 client) {
        // Proxy targets have no kind, specific or global variants, so for them the key only shows
        // a hint toast; this early return covers all five proxy constants.
        if (target == Target.CHEST_PROXY
                || target == Target.FLUID_PROXY
                || target == Target.ENCHANT_PARTICLE_PROXY
                || target == Target.PADDLE_PROXY
                || target == Target.FISHING_LINE_PROXY) {
            toast(
                    client,
                    class_2561.method_43471("punchy.tuning.toast.use_home_proxy"));
            return;
        }

        // Cycles within the current family: item targets loop KIND → SPECIFIC → GLOBAL, and arm
        // targets loop KIND → SPECIFIC → GLOBAL → MESH. The proxy cases below only make the switch
        // expression exhaustive, since the guard above has already returned for them.
        target =
                switch (target) {
                    case ITEM_KIND -> Target.ITEM_SPECIFIC;
                    case ITEM_SPECIFIC -> Target.ITEM_GLOBAL;
                    case ITEM_GLOBAL -> Target.ITEM_KIND;
                    case ARM_KIND -> Target.ARM_SPECIFIC;
                    case ARM_SPECIFIC -> Target.ARM_GLOBAL;
                    case ARM_GLOBAL -> Target.ARM_MESH;
                    case ARM_MESH -> Target.ARM_KIND;
                    case CHEST_PROXY ->
                            Target.CHEST_PROXY;
                    case FLUID_PROXY ->
                            Target.FLUID_PROXY;
                    case ENCHANT_PARTICLE_PROXY ->
                            Target.ENCHANT_PARTICLE_PROXY;
                    case PADDLE_PROXY -> Target.PADDLE_PROXY;
                    case FISHING_LINE_PROXY ->
                            Target.FISHING_LINE_PROXY;
                };
        toast(client, describeState());
    }

    /**
     * Advances the kind for the current target and toasts the result. Each proxy branch wraps its
     * own enum: for an enum of n constants, the one at index n − 1 becomes n, which is reset to 0.
     * The enchant and fishing line targets only show the state. Every target without its own
     * branch advances currentKind.
     */
    private static void cycleKind(class_310 client) {
        if (target == Target.CHEST_PROXY) {
            ChestProxyTuning.Kind[] kinds = ChestProxyTuning.Kind.values();
            int idx = chestProxyKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            chestProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.FLUID_PROXY) {
            FluidProxyTuning.Kind[] kinds =
                    FluidProxyTuning.Kind.values();
            int idx = fluidProxyKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            fluidProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.PADDLE_PROXY) {
            PaddleProxyTuning.Kind[] kinds = PaddleProxyTuning.Kind.values();
            int idx = paddleProxyKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            paddleProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.FISHING_LINE_PROXY) {
            // Fishing line kind is not cycled; just show the state
            toast(client, describeState());
            return;
        }

        if (target == Target.ENCHANT_PARTICLE_PROXY) {
            // Enchant particle kind is not cycled; just show the state
            toast(client, describeState());
            return;
        }
        // For ARM_SPECIFIC the key steps the kind used for this item's arm profile. The next kind
        // after toArmKind(currentKind), or after AXE when that is null, is written into
        // currentKind and into the item's specific arm entry.
        if (target == Target.ARM_SPECIFIC) {
            // For arm specifics, cycle through arm kinds
            if (currentItemId == null) {
                toast(
                        client,
                        class_2561.method_43471("punchy.tuning.toast.hold_item_change_arm_kind"));
                return;
            }
            VanillaFirstPersonItemLayer.ToolKind[] kinds = VanillaFirstPersonItemLayer.ToolKind.values();
            VanillaFirstPersonItemLayer.ToolKind currentArmKind = toArmKind(currentKind);
            if (currentArmKind == null) {
                currentArmKind = VanillaFirstPersonItemLayer.ToolKind.AXE;
            }
            // Wraps like the other branches: with the last ToolKind current, newKind becomes the
            // first constant.
            int idx = currentArmKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            // Update the item kind to match the new arm kind
            VanillaFirstPersonItemLayer.ToolKind newKind = kinds[idx];
            // Find matching VanillaFirstPersonItemLayer.ToolKind
            VanillaFirstPersonItemLayer.ToolKind newItemKind = findMatchingItemKind(newKind);
            // currentKind follows the chosen kind, so later steps and resets on ARM_SPECIFIC
            // address the entry for newKind through toArmKind(currentKind).
            if (newItemKind != null) {
                currentKind = newItemKind;
            }
            // Apply the new arm kind to the specific profile
            boolean leftHand = hand == class_1268.field_5810;
            // Fetches the profile for the selected hand under the new kind and stores it back with
            // only that hand's slot filled; null is passed for the other side.
            var profile = ArmToolTuning.getSpecificProfile(currentItemId, newKind, leftHand);
            // Set the profile to this item/kind combination
            ArmToolTuning.applySpecific(
                    currentItemId,
                    newKind,
                    leftHand ? null : profile,
                    leftHand ? profile : null);

            // Reads the item's entry back from snapshotSpecifics and, when one exists, repeats
            // applySpecific with both its right and left profiles under newKind instead of one
            // side and a null.
            var fullSpec = ArmToolTuning.snapshotSpecifics().get(currentItemId);
            if (fullSpec != null) {
                var right = fullSpec.right();
                var left = fullSpec.left();
                ArmToolTuning.applySpecific(currentItemId, newKind, right, left);
            }

            toast(
                    client,
                    class_2561.method_43469(
                            "punchy.tuning.toast.arm_kind_set",
                            newKind.name()));
            return;
        }

        // Generic branch for item kind, item specific, item global, arm kind, arm global and arm
        // mesh: currentKind steps through ITEM_KINDS and wraps to index 0. While the selected hand
        // holds a stack, the next tick's autoSelectCurrentItem replaces currentKind with that
        // stack's kind, so a kind picked here persists only while the hand is empty. Targets other
        // than the two kind targets get a toast that names just the kind.
        int idx = currentKind.ordinal() + 1;
        if (idx >= ITEM_KINDS.length) {
            idx = 0;
        }
        currentKind = ITEM_KINDS[idx];
        if (target == Target.ITEM_KIND || target == Target.ARM_KIND) {
            toast(client, describeState());
        } else {
            toast(
                    client,
                    class_2561.method_43469(
                            "punchy.tuning.toast.kind_selected_group",
                            currentKind.name()));
        }
    }

    /** Finds the item ToolKind that matches the given arm ToolKind (the same enum, matched by name). */
    private static VanillaFirstPersonItemLayer.ToolKind findMatchingItemKind(
            VanillaFirstPersonItemLayer.ToolKind armKind) {
        // valueOf looks up the constant with the same name in the same enum, so any non-null
        // argument comes back unchanged. A null argument throws NullPointerException from name(),
        // which the catch for IllegalArgumentException does not handle.
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(armKind.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Axis keys are rejected only in SCALE, the one mode built with usesAxis false; there the
     * toast names the mode and the axis is left unchanged. Otherwise the axis wraps X → Y → Z → X
     * by ordinal modulo 3.
     */
    private static void cycleAxis(class_310 client) {
        if (!mode.usesAxis) {
            toast(
                    client,
                    class_2561.method_43469("punchy.tuning.toast.axis_not_used", modeLabel(mode)));
            return;
        }
        axis = Axis.values()[(axis.ordinal() + 1) % Axis.values().length];
        toast(client, describeState());
    }

    /**
     * Same usesAxis gate as cycleAxis, then sets the axis directly; choosing the axis already
     * selected still toasts the state.
     */
    private static void setAxis(class_310 client, Axis desired) {
        if (!mode.usesAxis) {
            toast(
                    client,
                    class_2561.method_43469("punchy.tuning.toast.axis_not_used", modeLabel(mode)));
            return;
        }
        axis = desired;
        toast(client, describeState());
    }

    /**
     * Applies one signed step to the field chosen by mode and axis, in the profile chosen by
     * target and hand. PIVOT is allowed only for the three item targets; this gate keeps execution
     * away from the PIVOT branches of the arm, mesh and proxy adjusters, which throw.
     */
    private static void applyDelta(class_310 client, boolean positive) {
        if (mode == Mode.PIVOT
                && (target == Target.ARM_GLOBAL
                        || target == Target.ARM_MESH
                        || target == Target.ARM_KIND
                        || target == Target.ARM_SPECIFIC
                        || target == Target.CHEST_PROXY
                        || target == Target.FLUID_PROXY
                        || target == Target.ENCHANT_PARTICLE_PROXY
                        || target == Target.PADDLE_PROXY
                        || target == Target.FISHING_LINE_PROXY)) {
            toast(
                    client,
                    class_2561.method_43471("punchy.tuning.toast.pivot_item_only"));
            return;
        }

        // The sign is applied after the step is computed, so the modifier keys scale both
        // directions alike: a rotate step of 5.0 becomes −5.0 for decrease.
        float delta = computeStep(client);
        if (!positive) {
            delta *= -1f;
        }

        // leftHand is true only for field_5810. The tool, arm, enchant, paddle and fishing line
        // lookups take this flag to choose the side; the chest and fluid proxy lookups are not
        // passed it.
        boolean leftHand = hand == class_1268.field_5810;
        AdjustmentResult result;

        switch (target) {
            // ITEM_KIND edits the per-kind profile in place, and on each successful step
            // commitKind and then markKindDetached run for that kind and side.
            case ITEM_KIND -> {
                ToolTuning.Profile profile = ToolTuning.get(currentKind, leftHand);
                result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, class_2561.method_43471("punchy.tuning.toast.apply_failed"));
                    return;
                }
                ToolTuning.commitKind(currentKind, leftHand);
                ToolTuning.markKindDetached(currentKind, leftHand); // Explicitly edited, detach from defaults
                report(client, result);
            }
            // The item-specific branch needs a held item and a profile from getSpecificProfile;
            // unlike the kind and global branches, it makes no commit call after adjusting.
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.hold_item_edit_specific"));
                    return;
                }
                ToolTuning.Profile profile =
                        ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.prepare_specific_failed"));
                    return;
                }
                result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.apply_specific_failed"));
                    return;
                }
                report(client, result);
            }
            // Global item edits adjust one profile per side and call commitGlobal for that side
            // after each step.
            case ITEM_GLOBAL -> {
                ToolTuning.Profile profile = ToolTuning.getGlobal(leftHand);
                result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.apply_global_failed"));
                    return;
                }
                ToolTuning.commitGlobal(leftHand);
                report(client, result);
            }
            // Arm kind edits resolve the kind through toArmKind(currentKind) and refuse to step
            // when the arm profile lookup returns null. On success, commitKind and then
            // markKindDetached follow, in the same order as the item kind branch.
            case ARM_KIND -> {
                VanillaFirstPersonItemLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.item_kind_no_arm_kind"));
                    return;
                }
                ArmToolTuning.Profile profile = ArmToolTuning.get(armKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.arm_kind_profile_missing"));
                    return;
                }
                result = adjustArmProfile(profile, delta);
                ArmToolTuning.commitKind(armKind, leftHand);
                ArmToolTuning.markKindDetached(armKind, leftHand);
                report(client, result);
            }
            // Falls back to AXE when toArmKind gives null. The profile from getSpecificProfile is
            // adjusted without a null check, so it must exist here; report runs first, then
            // commitSpecific for the item and side.
            case ARM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.hold_item_edit_arm_specific"));
                    return;
                }
                VanillaFirstPersonItemLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind == null) {
                    armKind = VanillaFirstPersonItemLayer.ToolKind.AXE;
                }
                ArmToolTuning.Profile profile =
                        ArmToolTuning.getSpecificProfile(currentItemId, armKind, leftHand);
                report(client, adjustArmProfile(profile, delta));
                ArmToolTuning.commitSpecific(currentItemId, leftHand);
            }
            // Adjusts the global arm profile for the side, reports it, then calls commitGlobal for
            // that side.
            case ARM_GLOBAL -> {
                ArmToolTuning.Profile profile = ArmToolTuning.getGlobal(leftHand);
                report(client, adjustArmProfile(profile, delta));
                ArmToolTuning.commitGlobal(leftHand);
            }
            // The arm mesh has one global profile per side; this branch adjusts and reports it
            // with no commit call.
            case ARM_MESH -> {
                ArmMeshTuning.Profile profile =
                        ArmMeshTuning.getGlobal(leftHand);
                report(client, adjustArmMeshProfile(profile, delta));
            }
            // Each proxy branch fetches the profile for the currently selected proxy kind, toasts
            // a missing-profile key when there is none, and otherwise adjusts and reports it
            // without any commit call. Chest and fluid profiles are looked up by kind alone, the
            // other three by kind and side.
            case CHEST_PROXY -> {
                ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestProxyKind);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.chest_proxy_profile_missing"));
                    return;
                }
                result = adjustChestProxyProfile(profile, delta);
                report(client, result);
            }
            case FLUID_PROXY -> {
                FluidProxyTuning.Profile profile =
                        FluidProxyTuning.get(fluidProxyKind);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.fluid_proxy_profile_missing"));
                    return;
                }
                result = adjustFluidProxyProfile(profile, delta);
                report(client, result);
            }
            case ENCHANT_PARTICLE_PROXY -> {
                EnchantParticleProxyTuning.Profile profile =
                        EnchantParticleProxyTuning.get(enchantParticleKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.enchant_proxy_profile_missing"));
                    return;
                }
                result = adjustEnchantParticleProxyProfile(profile, delta);
                report(client, result);
            }
            case PADDLE_PROXY -> {
                PaddleProxyTuning.Profile profile =
                        PaddleProxyTuning.get(paddleProxyKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.paddle_proxy_profile_missing"));
                    return;
                }
                result = adjustPaddleProxyProfile(profile, delta);
                report(client, result);
            }
            case FISHING_LINE_PROXY -> {
                FishingLineProxyTuning.Profile profile =
                        FishingLineProxyTuning.get(fishingLineProxyKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.fishing_line_proxy_profile_missing"));
                    return;
                }
                result = adjustFishingLineProxyProfile(profile, delta);
                report(client, result);
            }
        }
    }

    /**
     * Returns the constant of the same enum that has vk's name, which for a non-null vk is vk
     * itself; the callers' null checks and AXE fallbacks handle the null from the catch.
     */
    private static VanillaFirstPersonItemLayer.ToolKind toArmKind(VanillaFirstPersonItemLayer.ToolKind vk) {
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(vk.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Restores the current target's profile for the selected side. The item branches zero fields
     * through resetToolProfile; the kind and global branches then commit, and the kind branch also
     * marks attached, while the specific branch only resets in place. ARM_KIND and ARM_SPECIFIC
     * skip silently, with no toast, when a lookup yields null. The other item, arm global and mesh
     * branches toast a missing-profile key instead.
     */
    private static void resetCurrentTarget(class_310 client) {
        boolean leftHand = hand == class_1268.field_5810;
        switch (target) {
            case ITEM_KIND -> {
                ToolTuning.Profile profile = ToolTuning.get(currentKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.no_item_profile_loaded"));
                    return;
                }
                resetToolProfile(profile);
                ToolTuning.commitKind(currentKind, leftHand);
                ToolTuning.markKindAttached(currentKind, leftHand); // Back to defaults
                toast(
                        client,
                        class_2561.method_43471(
                                "punchy.tuning.toast.offsets_reset_kind"));
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.hold_item_reset_specific"));
                    return;
                }
                ToolTuning.Profile profile =
                        ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.specific_profile_missing"));
                    return;
                }
                resetToolProfile(profile);
                toast(
                        client,
                        class_2561.method_43471(
                                "punchy.tuning.toast.offsets_reset_specific"));
            }
            case ITEM_GLOBAL -> {
                ToolTuning.Profile profile = ToolTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.no_global_item_profile"));
                    return;
                }
                resetToolProfile(profile);
                ToolTuning.commitGlobal(leftHand);
                toast(
                        client,
                        class_2561.method_43471(
                                "punchy.tuning.toast.offsets_reset_global"));
            }
            // Passing armKind makes resetArmProfile choose a kind-based base, and the reset is
            // followed by commitKind and markKindAttached, the reverse of the detach done on a
            // step.
            case ARM_KIND -> {
                VanillaFirstPersonItemLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind != null) {
                    ArmToolTuning.Profile profile = ArmToolTuning.get(armKind, leftHand);
                    if (profile != null) {
                        resetArmProfile(profile, armKind, leftHand);
                        ArmToolTuning.commitKind(armKind, leftHand);
                        ArmToolTuning.markKindAttached(armKind, leftHand);
                        toast(
                                client,
                                class_2561.method_43469(
                                        "punchy.tuning.toast.arm_reset_kind",
                                        armKind.name()));
                    }
                }
            }
            case ARM_SPECIFIC -> {
                if (currentItemId != null) {
                    VanillaFirstPersonItemLayer.ToolKind armKind = toArmKind(currentKind);
                    if (armKind == null) {
                        armKind = VanillaFirstPersonItemLayer.ToolKind.AXE;
                    }
                    ArmToolTuning.Profile profile =
                            ArmToolTuning.getSpecificProfile(currentItemId, armKind, leftHand);
                    if (profile != null) {
                        resetArmProfile(profile, armKind, leftHand);
                        ArmToolTuning.commitSpecific(currentItemId, leftHand);
                        toast(
                                client,
                                class_2561.method_43471("punchy.tuning.toast.arm_reset_specific"));
                    }
                }
            }
            case ARM_GLOBAL -> {
                ArmToolTuning.Profile profile = ArmToolTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.arm_profile_missing"));
                    return;
                }
                // A null kind makes resetArmProfile copy the configured global arm base for this
                // side.
                resetArmProfile(profile, null, leftHand);
                ArmToolTuning.commitGlobal(leftHand);
                toast(
                        client,
                        class_2561.method_43471("punchy.tuning.toast.arm_offsets_reset"));
            }
            case ARM_MESH -> {
                ArmMeshTuning.Profile profile =
                        ArmMeshTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.arm_profile_missing"));
                    return;
                }
                resetArmMeshProfile(profile);
                toast(
                        client,
                        class_2561.method_43471("punchy.tuning.toast.arm_mesh_offsets_reset"));
            }
            // Proxy resets are delegated with the selected kind; the chest and fluid resets take
            // no side, while the enchant, paddle and fishing line resets also receive the side
            // flag.
            case CHEST_PROXY -> {
                ChestProxyTuning.reset(chestProxyKind);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.chest_proxy_reset",
                                chestProxyKind.name()));
            }
            case FLUID_PROXY -> {
                FluidProxyTuning.reset(fluidProxyKind);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.fluid_proxy_reset",
                                fluidProxyKind.name()));
            }
            case ENCHANT_PARTICLE_PROXY -> {
                EnchantParticleProxyTuning.reset(enchantParticleKind, leftHand);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.enchant_proxy_reset",
                                enchantParticleKind.name()));
            }
            case PADDLE_PROXY -> {
                PaddleProxyTuning.reset(paddleProxyKind, leftHand);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.paddle_proxy_reset",
                                paddleProxyKind.name()));
            }
            case FISHING_LINE_PROXY -> {
                FishingLineProxyTuning.reset(fishingLineProxyKind, leftHand);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.fishing_line_proxy_reset",
                                fishingLineProxyKind.name()));
            }
        }
    }

    /**
     * Copies the selected hand's item profile, mirrored, onto the other hand; only the three item
     * targets support this, and every other target falls to the default toast. The toast names the
     * destination hand: when otherLeft is true it shows the off-hand key.
     */
    private static void mirrorCurrentTarget(class_310 client) {
        boolean leftHand = hand == class_1268.field_5810;
        boolean otherLeft = !leftHand;
        switch (target) {
            case ITEM_KIND -> {
                ToolTuning.Profile src = ToolTuning.get(currentKind, leftHand);
                if (src == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.item_profile_missing"));
                    return;
                }
                // Only the destination side is written and the source side is left as it is.
                // Afterwards markKindDetached runs for the destination side only, and this branch
                // makes no commitKind call.
                ToolTuning.apply(currentKind, otherLeft, src.mirror());
                ToolTuning.markKindDetached(currentKind, otherLeft); // Explicitly mirrored
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.mirror_hand",
                                otherLeft
                                        ? class_2561.method_43471("punchy.tuning.hand.off")
                                        : class_2561.method_43471(
                                                "punchy.tuning.hand.main")));
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.hold_item_mirror"));
                    return;
                }
                ToolTuning.Profile src =
                        ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (src == null) {
                    toast(
                            client,
                            class_2561.method_43471(
                                    "punchy.tuning.toast.specific_profile_missing_mirror"));
                    return;
                }
                // applySpecific receives both sides: the mirrored copy fills the other hand's
                // slot, and the selected hand's slot is filled by re-reading its current specific
                // profile. For example, with leftHand true, right is the mirrored copy and left is
                // the fetched left profile; the third argument is passed as null.
                ToolTuning.Profile mirrored = src.mirror();
                ToolTuning.Profile right =
                        leftHand
                                ? mirrored
                                : ToolTuning.getSpecificProfile(currentItemId, currentKind, false);
                ToolTuning.Profile left =
                        leftHand
                                ? ToolTuning.getSpecificProfile(currentItemId, currentKind, true)
                                : mirrored;
                ToolTuning.applySpecific(currentItemId, currentKind, null, right, left);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.mirror_hand_specific",
                                otherLeft
                                        ? class_2561.method_43471("punchy.tuning.hand.off")
                                        : class_2561.method_43471(
                                                "punchy.tuning.hand.main")));
            }
            case ITEM_GLOBAL -> {
                ToolTuning.Profile src = ToolTuning.getGlobal(leftHand);
                if (src == null) {
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.global_profile_missing"));
                    return;
                }
                // The global mirror writes the destination side and then commits that side.
                ToolTuning.applyGlobal(otherLeft, src.mirror());
                ToolTuning.commitGlobal(otherLeft);
                toast(
                        client,
                        class_2561.method_43469(
                                "punchy.tuning.toast.global_mirror_hand",
                                otherLeft
                                        ? class_2561.method_43471("punchy.tuning.hand.off")
                                        : class_2561.method_43471(
                                                "punchy.tuning.hand.main")));
            }
            default ->
                    toast(
                            client,
                            class_2561.method_43471("punchy.tuning.toast.mirror_item_only"));
        }
    }

    /**
     * Zeroes offsets, rotations and pivots but leaves scale unchanged; recomputeRadians is called
     * last, after all three rotation fields are already zero.
     */
    private static void resetToolProfile(ToolTuning.Profile profile) {
        profile.offZ = 0f;
        profile.offY = 0f;
        profile.offX = 0f;
        profile.rotZ = 0f;
        profile.rotY = 0f;
        profile.rotX = 0f;
        profile.pivotZ = 0f;
        profile.pivotY = 0f;
        profile.pivotX = 0f;
        profile.recomputeRadians();
    }

    /**
     * The base is chosen by kind and then copied field by field into the given profile, scale
     * included, so the caller's profile object is updated in place rather than replaced.
     */
    private static void resetArmProfile(
            ArmToolTuning.Profile profile, VanillaFirstPersonItemLayer.ToolKind kind, boolean leftHand) {
        // Global uses the configured global base, EMPTY_HAND the configured editor base, other kinds an identity profile
        ArmToolTuning.Profile base =
                kind == null
                        ? PunchyTuningConfig.getDefaultGlobalArmBase(leftHand)
                        : (kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND
                                ? PunchyTuningConfig.getDefaultArmEditorBase(kind, leftHand)
                                : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f));

        profile.offX = base.offX;
        profile.offY = base.offY;
        profile.offZ = base.offZ;
        profile.rotX = base.rotX;
        profile.rotY = base.rotY;
        profile.rotZ = base.rotZ;
        profile.scale = base.scale;
    }

    /**
     * Zeroes the mesh offsets and rotations; its scale, which adjustArmMeshProfile can change, is
     * not reset here.
     */
    private static void resetArmMeshProfile(
            ArmMeshTuning.Profile profile) {
        profile.offZ = 0f;
        profile.offY = 0f;
        profile.offX = 0f;
        profile.rotZ = 0f;
        profile.rotY = 0f;
        profile.rotX = 0f;
    }

    /**
     * Translate and pivot add delta to the chosen field and report the sum; for example offX 0.10
     * with delta 0.05 reports 0.15. Rotation is not a plain addition: rotateProfileLocal applies
     * it about the chosen axis using the rotation order for currentItemId, which is null while the
     * hand is empty. The reported value is whatever the profile holds after that call, not the old
     * value plus delta.
     */
    private static AdjustmentResult adjustToolProfile(ToolTuning.Profile profile, float delta) {
        var result =
                switch (mode) {
                    case TRANSLATE -> switch (axis) {
                                case X -> new AdjustmentResult("offX", profile.offX += delta);
                                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                            };
                    case ROTATE -> {
                        // Get the rotation order for this item and apply rotation properly
                        ToolTuning.RotationOrder rotOrder = ToolTuning.rotationOrderForItemId(currentItemId);
                        char rotationAxis =
                                switch (axis) {
                                    case X -> 'X';
                                    case Y -> 'Y';
                                    case Z -> 'Z';
                                };
                        ToolTuning.rotateProfileLocal(profile, rotOrder, rotationAxis, delta);
                        // Return the appropriate rotation value for display
                        var rotResult = switch (axis) {
                            case X -> new AdjustmentResult("rotX", profile.rotX);
                            case Y -> new AdjustmentResult("rotY", profile.rotY);
                            case Z -> new AdjustmentResult("rotZ", profile.rotZ);
                        };
                        yield rotResult;
                    }
                    case SCALE -> {
                        // Scale is clamped at 0.01: scale 0.03 with a decrease of 0.05 gives
                        // max(0.01, −0.02) = 0.01, so repeated decreases stop at the floor instead
                        // of turning negative.
                        profile.scale = Math.max(0.01f, profile.scale + delta);
                        yield new AdjustmentResult("scale", profile.scale);
                    }
                    case PIVOT -> switch (axis) {
                                case X -> new AdjustmentResult("pivotX", profile.pivotX += delta);
                                case Y -> new AdjustmentResult("pivotY", profile.pivotY += delta);
                                case Z -> new AdjustmentResult("pivotZ", profile.pivotZ += delta);
                            };
                };
        return result;
    }

    /**
     * Every field here is a plain addition, and scale has a higher floor of 0.25: 0.27 − 0.05 =
     * 0.22 is raised to 0.25. PIVOT throws because applyDelta rejects pivot for every arm target
     * before calling this.
     */
    private static AdjustmentResult adjustArmProfile(ArmToolTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.25f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for arms");
        };
    }

    /**
     * Same arithmetic as the arm profile, including the 0.25 scale floor; since
     * resetArmMeshProfile leaves scale alone, within this class only a step changes the mesh
     * scale.
     */
    private static AdjustmentResult adjustArmMeshProfile(
            ArmMeshTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.25f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for arms");
        };
    }

    /**
     * The proxy adjusters share one shape: offsets and rotations are additive, scale has a floor
     * of 0.01, and PIVOT throws because applyDelta blocks pivot for every proxy target.
     */
    private static AdjustmentResult adjustChestProxyProfile(
            ChestProxyTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.01f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for chest proxy");
        };
    }

    /**
     * Same scheme as the chest proxy adjuster, applied to the profile for the current
     * fluidProxyKind, which changes when a matching fluid item is held.
     */
    private static AdjustmentResult adjustFluidProxyProfile(
            FluidProxyTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.01f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for fluid proxy");
        };
    }

    /**
     * Same additive scheme with a 0.01 scale floor; the profile comes from enchantParticleKind and
     * the side, and that kind is never changed in this class.
     */
    private static AdjustmentResult adjustEnchantParticleProxyProfile(
            EnchantParticleProxyTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.01f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for particle proxy");
        };
    }

    /**
     * Same scheme; the profile edited follows paddleProxyKind, which autoSelectPaddleProxyKind may
     * switch between BOAT and RAFT on any tick from the latest class_1690 check.
     */
    private static AdjustmentResult adjustPaddleProxyProfile(PaddleProxyTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.01f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for paddle proxy");
        };
    }

    /**
     * Same scheme; fishingLineProxyKind stays at ROD throughout this class, so only the side picks
     * which profile is edited.
     */
    private static AdjustmentResult adjustFishingLineProxyProfile(
            FishingLineProxyTuning.Profile profile, float delta) {
        return switch (mode) {
            case TRANSLATE -> switch (axis) {
                        case X -> new AdjustmentResult("offX", profile.offX += delta);
                        case Y -> new AdjustmentResult("offY", profile.offY += delta);
                        case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
                    };
            case ROTATE -> switch (axis) {
                        case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                        case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                        case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
                    };
            case SCALE -> {
                profile.scale = Math.max(0.01f, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for fishing line proxy");
        };
    }

    /**
     * The base step is 0.01 for translate, pivot and scale and 1.0 for rotate. The key at
     * field_1867 multiplies it by 5 and the key at field_1832 by 0.2, each checked on its own. For
     * translate that gives 0.01 alone, 0.05 with the first key, 0.002 with the second, and 0.01 ×
     * 5 × 0.2 = 0.01 with both. With field_1690 null the base is returned unchanged.
     */
    private static float computeStep(class_310 client) {
        float base =
                switch (mode) {
                    case TRANSLATE, PIVOT -> 0.01f;
                    case ROTATE -> 1.0f;
                    case SCALE -> 0.01f;
                };
        if (client.field_1690 == null) {
            return base;
        }
        if (client.field_1690.field_1867.method_1434()) {
            base *= 5.0f;
        }
        if (client.field_1690.field_1832.method_1434()) {
            base *= 0.2f;
        }
        return base;
    }

    /**
     * A null result is dropped without a toast; otherwise the full state is shown together with
     * the changed property and its value.
     */
    private static void report(class_310 client, AdjustmentResult result) {
        if (result == null) {
            return;
        }
        toast(client, describeState(result));
    }

    private static class_2561 describeState() {
        return describeState(null);
    }

    /**
     * Picks one of four status keys: with or without a change, each with or without the axis
     * argument, and SCALE (usesAxis false) drops the axis. The arguments are positional, so their
     * order here must match the translation strings. The value is formatted with Locale.ROOT to
     * four decimals, so 0.05 shows as "0.0500" with a decimal point in every locale.
     */
    private static class_2561 describeState(AdjustmentResult change) {
        class_2561 targetLabel = targetLabel(target);
        class_2561 selectionLabel = selectionLabel();
        class_2561 handLabel = handLabel(hand);
        class_2561 modeLabel = modeLabel(mode);
        class_2561 axisLabel = axisLabel(axis);

        if (change != null) {
            class_2561 property = propertyLabel(change.property);
            String valueStr =
                    String.format(java.util.Locale.ROOT, "%.4f", change.value);
            if (mode.usesAxis) {
                return class_2561.method_43469(
                        "punchy.tuning.status.with_axis_change",
                        targetLabel,
                        selectionLabel,
                        handLabel,
                        modeLabel,
                        axisLabel,
                        property,
                        valueStr);
            } else {
                return class_2561.method_43469(
                        "punchy.tuning.status.no_axis_change",
                        targetLabel,
                        selectionLabel,
                        handLabel,
                        modeLabel,
                        property,
                        valueStr);
            }
        }

        if (mode.usesAxis) {
            return class_2561.method_43469(
                    "punchy.tuning.status.with_axis",
                    targetLabel,
                    selectionLabel,
                    handLabel,
                    modeLabel,
                    axisLabel);
        } else {
            return class_2561.method_43469(
                    "punchy.tuning.status.no_axis",
                    targetLabel,
                    selectionLabel,
                    handLabel,
                    modeLabel);
        }
    }

    /**
     * Every message in this class goes through here; it returns quietly when client or field_1724
     * is null and otherwise passes the text to method_1758 with false.
     */
    private static void toast(class_310 client, class_2561 message) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        client.field_1705.method_1758(message, false);
    }

    /**
     * One translation key per target. Like the other switch expressions over Target here, it lists
     * every constant with no default, so adding a Target constant requires a new case in each of
     * them.
     */
    private static class_2561 targetLabel(Target target) {
        return switch (target) {
            case ITEM_KIND -> class_2561.method_43471("punchy.tuning.target.item_kind");
            case ITEM_SPECIFIC ->
                    class_2561.method_43471("punchy.tuning.target.item_specific");
            case ITEM_GLOBAL -> class_2561.method_43471("punchy.tuning.target.item_global");
            case ARM_KIND -> class_2561.method_43471("punchy.tuning.target.arm_kind");
            case ARM_SPECIFIC -> class_2561.method_43471("punchy.tuning.target.arm_specific");
            case ARM_GLOBAL -> class_2561.method_43471("punchy.tuning.target.arm_global");
            case ARM_MESH -> class_2561.method_43471("punchy.tuning.target.arm_mesh");
            case CHEST_PROXY -> class_2561.method_43471("punchy.tuning.target.chest_proxy");
            case FLUID_PROXY -> class_2561.method_43471("punchy.tuning.target.fluid_proxy");
            case ENCHANT_PARTICLE_PROXY ->
                    class_2561.method_43471("punchy.tuning.target.enchant_proxy");
            case PADDLE_PROXY -> class_2561.method_43471("punchy.tuning.target.paddle_proxy");
            case FISHING_LINE_PROXY -> class_2561.method_43471("punchy.tuning.target.fishing_line_proxy");
        };
    }

    /**
     * Kind targets show currentKind through friendlyName, specific targets show the raw item id or
     * a none key when no item is held, and proxy targets pass the selected proxy kind's enum name
     * as an argument.
     */
    private static class_2561 selectionLabel() {
        return switch (target) {
            case ITEM_KIND, ARM_KIND ->
                    class_2561.method_43470(friendlyName(currentKind.name()));
            case ITEM_SPECIFIC, ARM_SPECIFIC ->
                    currentItemId != null
                            ? class_2561.method_43470(currentItemId.toString())
                            : class_2561.method_43471(
                                    "punchy.tuning.selection.none_item");
            case ITEM_GLOBAL -> class_2561.method_43471("punchy.tuning.selection.global_item");
            case ARM_GLOBAL -> class_2561.method_43471("punchy.tuning.selection.global_arm");
            case ARM_MESH -> class_2561.method_43471("punchy.tuning.selection.arm_mesh");
            case CHEST_PROXY -> class_2561.method_43469(
                    "punchy.tuning.selection.chest_proxy",
                    chestProxyKind.name());
            case FLUID_PROXY -> class_2561.method_43469(
                    "punchy.tuning.selection.fluid_proxy",
                    fluidProxyKind.name());
            case ENCHANT_PARTICLE_PROXY ->
                    class_2561.method_43469(
                            "punchy.tuning.selection.enchant_proxy",
                            enchantParticleKind.name());
            case PADDLE_PROXY ->
                    class_2561.method_43469(
                            "punchy.tuning.selection.paddle_proxy",
                            paddleProxyKind.name());
            case FISHING_LINE_PROXY -> class_2561.method_43469(
                    "punchy.tuning.selection.fishing_line_proxy",
                    fishingLineProxyKind.name());
        };
    }

    /**
     * Any hand other than field_5808 shows the off-hand key.
     */
    private static class_2561 handLabel(class_1268 hand) {
        return hand == class_1268.field_5808
                ? class_2561.method_43471("punchy.tuning.hand.main")
                : class_2561.method_43471("punchy.tuning.hand.off");
    }

    private static class_2561 modeLabel(Mode mode) {
        return switch (mode) {
            case TRANSLATE -> class_2561.method_43471("punchy.tuning.mode.translate");
            case ROTATE -> class_2561.method_43471("punchy.tuning.mode.rotate");
            case SCALE -> class_2561.method_43471("punchy.tuning.mode.scale");
            case PIVOT -> class_2561.method_43471("punchy.tuning.mode.pivot");
        };
    }

    private static class_2561 axisLabel(Axis axis) {
        return switch (axis) {
            case X -> class_2561.method_43471("punchy.tuning.axis.x");
            case Y -> class_2561.method_43471("punchy.tuning.axis.y");
            case Z -> class_2561.method_43471("punchy.tuning.axis.z");
        };
    }

    /**
     * Maps the property names produced by the adjust methods to translation keys; an unknown name
     * falls back to literal text, so a new field name still displays, untranslated.
     */
    private static class_2561 propertyLabel(String property) {
        class_5250 label = switch (property) {
            case "offX" -> class_2561.method_43471("punchy.tuning.property.off_x");
            case "offY" -> class_2561.method_43471("punchy.tuning.property.off_y");
            case "offZ" -> class_2561.method_43471("punchy.tuning.property.off_z");
            case "rotX" -> class_2561.method_43471("punchy.tuning.property.rot_x");
            case "rotY" -> class_2561.method_43471("punchy.tuning.property.rot_y");
            case "rotZ" -> class_2561.method_43471("punchy.tuning.property.rot_z");
            case "scale" -> class_2561.method_43471("punchy.tuning.property.scale");
            case "pivotX" -> class_2561.method_43471("punchy.tuning.property.pivot_x");
            case "pivotY" -> class_2561.method_43471("punchy.tuning.property.pivot_y");
            case "pivotZ" -> class_2561.method_43471("punchy.tuning.property.pivot_z");
            default -> class_2561.method_43470(property);
        };
        return label;
    }

    /**
     * Lowercases, turns underscores into spaces and capitalises the first letter, so "EMPTY_HAND"
     * becomes "Empty hand". Locale.ROOT keeps the lowercasing independent of the user's locale.
     * The argument must be non-empty for charAt(0), which holds for every enum name passed here.
     */
    private static String friendlyName(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Declaration order is not used for cycling; toggleContext and toggleSpecificity define their
     * orders with explicit switches.
     */
    private enum Target {
        ITEM_KIND,
        ITEM_SPECIFIC,
        ITEM_GLOBAL,
        ARM_KIND,
        ARM_SPECIFIC,
        ARM_GLOBAL,
        ARM_MESH,
        CHEST_PROXY,
        FLUID_PROXY,
        ENCHANT_PARTICLE_PROXY,
        PADDLE_PROXY,
        FISHING_LINE_PROXY,
        ;
    }

    /**
     * cycleAxis steps by ordinal, so X, Y, Z as declared is the cycle order.
     */
    private enum Axis {
        X,
        Y,
        Z
    }

    /**
     * Ordinal order is the cycle order of the mode key, and usesAxis decides whether axis keys are
     * accepted and whether status text includes the axis.
     */
    private enum Mode {
        TRANSLATE("offsets", true),
        ROTATE("rotation", true),
        SCALE("scale", false),
        PIVOT("pivot", true);

        final String label;
        final boolean usesAxis;

        Mode(String label, boolean usesAxis) {
            this.label = label;
            this.usesAxis = usesAxis;
        }
    }

    /**
     * property must be one of the names propertyLabel knows in order to get a translated label,
     * and value is the field's value after the change, not the delta.
     */
    private record AdjustmentResult(String property, float value) {}
}
