/*
 * Holds the loaded item definitions in one shared instance and decides which definition, if any,
 * renders a given stack. A reload clears the selector cache, reloads the definitions unless
 * resource-pack model parts are disabled, and warms the cache for each definition's item list. For
 * a stack, definitions are scanned in load order, and each item list is matched through cached
 * selectors that test either an item id or a tag. A rule with a custom name takes priority over a
 * rule without one. Rendering then picks a state variant from what the player's arm is doing,
 * while per-arm physics deltas sit in a static map and are copied in and out.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_6862;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.joml.Matrix4f;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

public final class BedrockItemSystem {
	private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();

	/**
	 * The setter stores a copy and the getter returns a copy, so callers can change their own
	 * matrix without affecting the stored one.
	 */
	private static final EnumMap<class_1306, Matrix4f> CURRENT_PHYSICS_DELTA = new EnumMap<>(class_1306.class);
	/**
	 * Keyed by list identity, not content: equal lists that are different objects get separate
	 * entries, and a list changed after caching keeps its old selectors until the next reload
	 * clears the map.
	 */
	private static final Map<List<String>, List<ItemSelector>> ITEM_SELECTOR_CACHE = new IdentityHashMap<>();

	private final List<BedrockItemDefinition> definitions = new ArrayList<>();
	private final BedrockAxolPhysicsStateMachine axolPhysicsState = new BedrockAxolPhysicsStateMachine();
	private final BedrockPufferPhysicsStateMachine pufferPhysicsState = new BedrockPufferPhysicsStateMachine();

	private BedrockItemSystem() {
	}

	public static BedrockItemSystem get() {
		return INSTANCE;
	}

	/**
	 * A null delta removes the arm's entry, so getCurrentPhysicsDelta then returns null; a null
	 * arm is ignored.
	 */
	public static void setCurrentPhysicsDelta(class_1306 arm, Matrix4f delta) {
		if (arm == null) return;
		if (delta == null) {
			CURRENT_PHYSICS_DELTA.remove(arm);
			return;
		}
		CURRENT_PHYSICS_DELTA.put(arm, new Matrix4f(delta));
	}

	public static Matrix4f getCurrentPhysicsDelta(class_1306 arm) {
		if (arm == null) return null;
		Matrix4f stored = CURRENT_PHYSICS_DELTA.get(arm);
		return stored == null ? null : new Matrix4f(stored);
	}

	public static void clearCurrentPhysicsDelta(class_1306 arm) {
		if (arm == null) return;
		CURRENT_PHYSICS_DELTA.remove(arm);
	}

	public void onResourceReload(class_3300 manager) {
		ITEM_SELECTOR_CACHE.clear();
		// The cache is already cleared at this point, but this early return leaves the previously
		// loaded definitions in place.
		if (PunchyConfig.disableResourcePackModelParts()) return;
		this.definitions.clear();
		this.definitions.addAll(BedrockItemDefinition.loadAll(manager));
		for (BedrockItemDefinition def : this.definitions) {
			// Builds and caches the selectors for this definition's list before the first stack is
			// matched.
			selectorsFor(def.getItems());
			def.loadResources(manager);
		}
	}

	public void tick(class_310 client) {
		// No per-tick work happens while model parts are disabled.
		if (PunchyConfig.disableResourcePackModelParts()) return;
		PunchyAnimationManager.updateItemOverrides(client);
		BedrockItemAnimationManager.tick(client);
		this.axolPhysicsState.tick(client);
		this.pufferPhysicsState.tick(client);
	}

	BedrockAxolPhysicsStateMachine.FeedbackPose getAxolPhysicsPose(class_1306 arm, float partialTicks) {
		return this.axolPhysicsState.getPose(arm, partialTicks);
	}

	BedrockPufferPhysicsStateMachine.FeedbackPose getPufferPhysicsPose(class_1306 arm, float partialTicks) {
		return this.pufferPhysicsState.getPose(arm, partialTicks);
	}

	/**
	 * Returns true when the resolved definition has slime bone physics. Otherwise it checks the
	 * tool tuning's bone-physics JSON, which is parsed again on every call, and returns true if
	 * any parsed spec enables slime physics.
	 */
	public boolean hasSlimeBonePhysics(class_1799 stack) {
		if (PunchyConfig.disableResourcePackModelParts() || stack == null || stack.method_7960()) return false;
		BedrockItemDefinition def = this.resolveDefinition(stack);
		if (def != null && def.hasSlimeBonePhysics()) return true;

		JsonElement tuningBonePhysics = ToolTuning.getSpecificBonePhysics(stack);
		if (tuningBonePhysics == null) return false;
		Map<String, BedrockItemDefinition.BonePhysicsSpec> parsed = BedrockItemDefinition.parseBonePhysics(tuningBonePhysics);
		for (BedrockItemDefinition.BonePhysicsSpec spec : parsed.values()) {
			if (spec != null && spec.enableSlimePhysics()) {
				return true;
			}
		}
		return false;
	}

	public boolean tryRenderItem(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int packedLight, float partialTicks, boolean applyDisplay) {
		if (PunchyConfig.disableResourcePackModelParts()) return false;
		if (stack == null || stack.method_7960() || player == null || arm == null) return false;
		// A matching custom-name rule shadows the unrenamed item rule for an unmatching combination.
		if (isBlockedByCustomName(stack)) return false;
		BedrockItemDefinition def = this.resolveDefinition(stack);
		if (def == null) return false;
		// The state is null unless the player is fishing with this stack or is using it with this
		// arm.
		def = def.resolveStateVariant(resolveRenderState(stack, player, arm));
		return BedrockItemRenderer.render(def, stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
	}

	public boolean hasDefinition(class_1799 stack) {
		return this.resolveDefinition(stack) != null;
	}

	/**
	 * Example: with definitions [A: sword, unnamed; B: sword, named "X"], a sword renamed "X"
	 * returns B. A sword with any other name still sees B's rule, so hasNamedMatch is set and the
	 * result is null even though A matched. Among unnamed matches, only the first in load order is
	 * kept.
	 */
	BedrockItemDefinition resolveDefinition(class_1799 stack) {
		if (stack == null || stack.method_7960()) return null;
		BedrockItemDefinition fallback = null;
		boolean hasNamedMatch = false;
		for (BedrockItemDefinition def : this.definitions) {
			if (def == null || !matchesItemList(stack, def.getItems())) continue;
			if (def.hasCustomName()) {
				hasNamedMatch = true;
				if (def.matchesCustomName(stack)) return def;
				continue;
			}
			if (fallback == null) fallback = def;
		}
		// Any same-item custom-name rule is more specific than the unrenamed item rule.
		if (hasNamedMatch) return null;
		return fallback;
	}

	public boolean hasUseStateModel(class_1799 stack) {
		if (PunchyConfig.disableResourcePackModelParts() || stack == null || stack.method_7960()) return false;
		// A matching custom-name rule shadows the unrenamed item rule for an unmatching combination.
		if (isBlockedByCustomName(stack)) return false;
		BedrockItemDefinition def = this.resolveDefinition(stack);
		return def != null && def.hasStateModel("using");
	}

	private static String resolveRenderState(class_1799 stack, class_746 player, class_1306 arm) {
		if (player == null || arm == null || stack == null || stack.method_7960()) return null;
		// Fishing is checked first, so a stack that is both being used and fishing reports
		// "fishing_rod_cast".
		if (((PlayerFishingAccessor) player).punchy$getFishing() != null) {
			class_1799 held = itemHeldByArm(player, arm);
			if (!held.method_7960() && class_1799.method_31577(held, stack)) {
				return "fishing_rod_cast";
			}
		}
		if (player.method_6115() && armMatchesHand(player, arm, player.method_6058())
			&& class_1799.method_31577(player.method_6030(), stack)) {
			return "using";
		}
		return null;
	}

	/**
	 * One hand constant pairs with the arm returned by method_6068 and the second constant with
	 * any other arm. Any other hand value yields false.
	 */
	private static boolean armMatchesHand(class_746 player, class_1306 arm, class_1268 hand) {
		if (hand == class_1268.field_5808) return arm == player.method_6068();
		return hand == class_1268.field_5810 && arm != player.method_6068();
	}

	/**
	 * The arm equal to method_6068 gets the stack from method_6047; every other arm gets the stack
	 * from method_6079.
	 */
	private static class_1799 itemHeldByArm(class_746 player, class_1306 arm) {
		return arm == player.method_6068() ? player.method_6047() : player.method_6079();
	}

	/**
	 * Selectors are tried in list order and the first hit returns true. Tag selectors test tag
	 * membership, while id selectors compare the stack's registry id. A null or empty list matches
	 * nothing.
	 */
	static boolean matchesItemList(class_1799 stack, List<String> items) {
		if (stack == null || stack.method_7960() || items == null || items.isEmpty()) return false;
		class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
		if (itemId == null) return false;
		for (ItemSelector selector : selectorsFor(items)) {
			if (selector.tagKey != null) {
				if (stack.method_31573(selector.tagKey)) return true;
			} else if (itemId.equals(selector.itemId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: [" minecraft:stick", "#minecraft:logs", ""] yields an id selector for
	 * minecraft:stick and a tag selector for minecraft:logs. The blank entry is skipped, and
	 * entries that fail to parse are dropped without error.
	 */
	private static List<ItemSelector> selectorsFor(List<String> items) {
		List<ItemSelector> cached = ITEM_SELECTOR_CACHE.get(items);
		if (cached != null) return cached;

		List<ItemSelector> selectors = new ArrayList<>();
		for (String entry : items) {
			if (entry == null || entry.isBlank()) continue;
			String trimmed = entry.trim();
			if (trimmed.startsWith("#")) {
				class_2960 tagId = class_2960.method_12829(trimmed.substring(1));
				if (tagId != null) {
					selectors.add(ItemSelector.forTag(class_6862.method_40092(class_7924.field_41197, tagId)));
				}
				continue;
			}
			class_2960 parsed = class_2960.method_12829(trimmed);
			if (parsed != null) {
				selectors.add(ItemSelector.forItem(parsed));
			}
		}
		// The cached list is immutable, so callers that share it cannot change it.
		List<ItemSelector> immutable = List.copyOf(selectors);
		ITEM_SELECTOR_CACHE.put(items, immutable);
		return immutable;
	}

	/**
	 * Exactly one field is set: forItem leaves the tag null and forTag leaves the id null.
	 * matchesItemList relies on this to choose which test to run.
	 */
	private static final class ItemSelector {
		private final class_2960 itemId;
		private final class_6862<class_1792> tagKey;

		private ItemSelector(class_2960 itemId, class_6862<class_1792> tagKey) {
			this.itemId = itemId;
			this.tagKey = tagKey;
		}

		private static ItemSelector forItem(class_2960 itemId) {
			return new ItemSelector(itemId, null);
		}

		private static ItemSelector forTag(class_6862<class_1792> tagKey) {
			return new ItemSelector(null, tagKey);
		}
	}

	/**
	 * True only when at least one custom-name definition matches the stack's item but none matches
	 * its name. With no named rule for the item it returns false, so unnamed definitions stay
	 * eligible.
	 */
	boolean isBlockedByCustomName(class_1799 stack) {
		if (stack == null || stack.method_7960()) return false;
		boolean namedExists = false;
		for (BedrockItemDefinition def : this.definitions) {
			if (def == null || !matchesItemList(stack, def.getItems()) || !def.hasCustomName()) continue;
			namedExists = true;
			if (def.matchesCustomName(stack)) return false;
		}
		return namedExists;
	}
}
