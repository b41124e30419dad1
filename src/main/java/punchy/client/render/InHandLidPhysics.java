package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_3532;

/** Shared lid physics used by in-hand proxies. */
public final class InHandLidPhysics {
	/**
	 * Downward speed is capped here, so falling faster than 0.3 per tick still gives a speed
	 * factor of at most 1.
	 */
	private static final float FALL_SPEED_MAX = 0.3F;
	private static final float FALL_DISTANCE_MAX = 2.0F;
	private static final float FALL_DISTANCE_FACTOR = 0.75F;
	// Per-tick lerp factors at 20 ticks/second: the lid opens slowly and drops shut quickly.
	private static final float LID_RISE_LERP = 0.05F;
	private static final float LID_DROP_LERP = 0.7F;

	private InHandLidPhysics() {}

	/**
	 * Derives a lid-open target in [0, 1] from the holding player's vertical
	 * motion and fall distance.
	 */
	public static float computeFallTarget(class_1657 player) {
		if (player == null || player.method_24828()) return 0F;
		// The velocity's y component is negated so that falling counts as positive. Rising or
		// standing still clamps to 0.
		float fallSpeed = class_3532.method_15363((float) -player.method_18798().field_1351, 0F, FALL_SPEED_MAX);
		float speedFactor = fallSpeed / FALL_SPEED_MAX;
		float distanceFactor = class_3532.method_15363(player.field_6017 / FALL_DISTANCE_MAX, 0F, 1F);
		// The two factors add and the sum is clamped. For example, a speed of 0.15 and a fall
		// distance of 1 give 0.5 + 0.5 * 0.75 = 0.875.
		return class_3532.method_15363(speedFactor + distanceFactor * FALL_DISTANCE_FACTOR, 0F, 1F);
	}

	/**
	 * Reads, integrates, and writes the per-hand lid state, returning the new
	 * open amount.
	 */
	public static float updateLid(
		EnumMap<class_1268, Float> openMap,
		EnumMap<class_1268, Long> lastUpdateMap,
		class_1268 hand,
		float target
	) {
		if (hand == null || openMap == null || lastUpdateMap == null) return 0F;
		long now = System.nanoTime();
		// A hand with no stored timestamp reads 0, and the scalar overload treats that as a first
		// update.
		long last = lastUpdateMap.getOrDefault(hand, 0L);
		float current = openMap.getOrDefault(hand, 0F);
		float next = updateLid(current, target, last, now);
		openMap.put(hand, next);
		lastUpdateMap.put(hand, now);
		return next;
	}

	public static float updateLid(float current, float target, long lastNanos, long nowNanos) {
		// A first update assumes one 20 Hz tick. A zero or negative dt leaves the value unchanged.
		// Long gaps are capped at 0.1 s so that a stall cannot snap the lid.
		float dt = lastNanos == 0L ? 0.05F : (nowNanos - lastNanos) / 1_000_000_000F;
		if (dt <= 0F) return current;
		if (dt > 0.1F) dt = 0.1F;

		float tickLerp = dt * 20F;
		// This rescales the per-tick factor to the elapsed ticks as 1 - (1 - f)^ticks. For
		// example, 0.1 s is 2 ticks, so the rise factor is 1 - 0.95^2 = 0.0975.
		float riseLerp = 1F - (float) Math.pow(1F - LID_RISE_LERP, tickLerp);
		float dropLerp = 1F - (float) Math.pow(1F - LID_DROP_LERP, tickLerp);
		// Open when opening, close when shutting.
		float lerp = target > current ? riseLerp : dropLerp;
		return class_3532.method_16439(lerp, current, target);
	}
}
