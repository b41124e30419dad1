/*
 * Adjusts the boat model when the boat is flagged as held in hand, reading and writing per-boat
 * state through BoatLidState. After the model's animation method finishes, the hook adds a
 * fall-driven rotation to the parts field_27396 and field_27397, hides the chest part and records
 * its pose, then steps the lid's opening toward a physics target and rotates the lid part. The
 * model's part layout is not fixed, so chest and lid are located by reflection: named fields
 * first, then a root part's children map searched by name substrings. Lids that are found are
 * cached per model instance.
 */
package punchy.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1690;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_554;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatLidState;
import punchy.client.render.InHandLidPhysics;
import punchy.config.PunchyConfig;

@Mixin(class_554.class)
public class AbstractBoatModelMixin {
	@Shadow
	protected class_630 field_27396;

	@Shadow
	protected class_630 field_27397;

	@Unique
	private static final Map<Object, class_630> LID_CACHE = new IdentityHashMap<>();

	@Unique
	private static final String[] LID_NAMES = new String[]{
			"chest_lid", "lid", "chestlid", "chest_top", "chest", "top"
	};

	/**
	 * Runs at the end of the model's animation method, after its own posing, so the changes below
	 * are layered on top instead of being overwritten.
	 */
	@Inject(method = "method_22952(Lnet/minecraft/class_1690;FFFFF)V", at = @At("TAIL"))
	private void punchy$applyPaddlePhysics(class_1690 boat, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (PunchyConfig.disableBoatFirstPersonAnimations()) {
			return;
		}

		if (!(boat instanceof BoatLidState state) || !state.punchy$isInHand()) {
			return;
		}

		double vy = state.punchy$getVy();
		// Only downward speed below -0.01 counts: vy = -0.5 gives fall = 0.6375, while vy = -2
		// gives 2.55, which the clamp cuts to 1.275; upward or near-zero motion gives 0.
		float fall = vy < -0.01D ? (float) -vy * 1.275F : 0.0F;
		float drift = 0.0F;
		float max = 1.275F;

		// Drift is always zero and fall is never negative, so only the upper bound of 1.275 takes
		// effect.
		float offset = class_3532.method_15363(fall + drift, -max, max);
		this.field_27396.field_3654 += offset;
		this.field_27397.field_3654 += offset;

		// The chest part is hidden and its position and rotation are handed to the boat state;
		// clearing the flag when no chest is found stops a pose from an earlier frame from being
		// read as current.
		class_630 chestRoot = findChestRoot(this);
		if (chestRoot != null) {
			setPartVisible(chestRoot, false);
			state.punchy$setChestPose(
					chestRoot.field_3657,
					chestRoot.field_3656,
					chestRoot.field_3655,
					chestRoot.field_3654,
					chestRoot.field_3675,
					chestRoot.field_3674
			);
			state.punchy$setChestPoseValid(true);
		} else {
			state.punchy$setChestPoseValid(false);
		}

		class_630 lid = resolveLidPart(this);
		if (lid == null) {
			return;
		}

		// The target comes from the client player, and the lid eases from its stored value using
		// the time since its last update; the timestamp is saved after each step so the next frame
		// measures its own interval.
		float target = InHandLidPhysics.computeFallTarget(class_310.method_1551().field_1724);
		float current = state.punchy$getLidOpen();
		long now = System.nanoTime();
		float next = InHandLidPhysics.updateLid(current, target, state.punchy$getLidLastUpdateNanos(), now);
		state.punchy$setLidOpen(next);
		state.punchy$setLidLastUpdateNanos(now);
		state.punchy$setLidApplied(true);
		// The open amount is scaled by -π/2 to give the rotation: open 1 gives about -1.5708, open
		// 0.5 about -0.7854.
		lid.field_3654 = -next * 1.5707964F;
	}

	@Unique
	private static class_630 resolveLidPart(Object model) {
		if (model == null) {
			return null;
		}

		class_630 cached = LID_CACHE.get(model);
		if (cached != null) {
			return cached;
		}

		class_630 lid = findLidField(model);
		if (lid != null) {
			LID_CACHE.put(model, lid);
			return lid;
		}

		class_630 root = findRootPart(model);
		if (root == null) {
			return null;
		}

		for (String name : LID_NAMES) {
			lid = findChildRecursive(root, name);
			if (lid != null) {
				break;
			}
		}

		if (lid != null) {
			LID_CACHE.put(model, lid);
		}
		return lid;
	}

	@Unique
	private static class_630 findLidField(Object model) {
		for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!class_630.class.isAssignableFrom(field.getType())) {
					continue;
				}
				String fieldName = field.getName().toLowerCase(Locale.ROOT);
				if (fieldName.contains("lid") || fieldName.contains("chest")) {
					try {
						field.setAccessible(true);
						class_630 part = (class_630) field.get(model);
						if (part != null) {
							if (fieldName.contains("lid")) {
								return part;
							}
							for (String lidName : LID_NAMES) {
								class_630 found = findChildRecursive(part, lidName);
								if (found != null) {
									return found;
								}
							}
						}
					} catch (IllegalAccessException ignored) {
					}
				}
			}
		}
		return null;
	}

	@Unique
	private static class_630 findChestRoot(Object model) {
		class_630 root = findRootPart(model);
		if (root == null) {
			return null;
		}

		Map<?, ?> children = getChildren(root);
		if (children == null) {
			return null;
		}

		for (Map.Entry<?, ?> entry : children.entrySet()) {
			Object keyObj = entry.getKey();
			if (!(keyObj instanceof String key)) {
				continue;
			}
			String lower = key.toLowerCase(Locale.ROOT);
			if (lower.contains("chest") && !lower.contains("lid")) {
				Object value = entry.getValue();
				if (value instanceof class_630 part) {
					return part;
				}
			}
		}

		for (Map.Entry<?, ?> entry : children.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof class_630 part && findChildRecursive(part, "lid") != null) {
				return part;
			}
		}
		return null;
	}

	@Unique
	private static void setPartVisible(class_630 part, boolean visible) {
		if (part == null) {
			return;
		}
		try {
			part.field_3665 = visible;
			return;
		} catch (Throwable ignored) {
		}

		try {
			Field field = class_630.class.getDeclaredField("skipDraw");
			field.setAccessible(true);
			field.setBoolean(part, !visible);
		} catch (Throwable ignored) {
		}
	}

	@Unique
	private static class_630 findRootPart(Object model) {
		for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			try {
				Method method = type.getDeclaredMethod("root");
				if (class_630.class.isAssignableFrom(method.getReturnType())) {
					method.setAccessible(true);
					return (class_630) method.invoke(model);
				}
			} catch (Throwable ignored) {
			}

			for (Field field : type.getDeclaredFields()) {
				if (class_630.class.isAssignableFrom(field.getType())) {
					try {
						field.setAccessible(true);
						return (class_630) field.get(model);
					} catch (IllegalAccessException ignored) {
					}
				}
			}
		}
		return null;
	}

	@Unique
	private static class_630 findChildRecursive(class_630 root, String name) {
		if (root == null || name == null) {
			return null;
		}

		try {
			class_630 direct = root.method_32086(name);
			if (direct != null) {
				return direct;
			}
		} catch (Throwable ignored) {
		}

		Map<?, ?> children = getChildren(root);
		if (children == null || children.isEmpty()) {
			return null;
		}

		for (Map.Entry<?, ?> entry : children.entrySet()) {
			Object keyObj = entry.getKey();
			if (!(keyObj instanceof String key)) {
				continue;
			}
			if (key.toLowerCase(Locale.ROOT).contains(name)) {
				Object value = entry.getValue();
				if (value instanceof class_630 part) {
					return part;
				}
			}
		}

		for (Object value : children.values()) {
			if (value instanceof class_630 child) {
				class_630 found = findChildRecursive(child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Unique
	private static Map<?, ?> getChildren(class_630 part) {
		for (Class<?> type = part.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Map.class.isAssignableFrom(field.getType())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(part);
					if (value instanceof Map<?, ?> map) {
						return map;
					}
				} catch (IllegalAccessException ignored) {
				}
			}
		}
		return null;
	}
}
