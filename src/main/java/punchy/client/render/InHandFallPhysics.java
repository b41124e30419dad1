package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_3532;

/**
 * Fall lift for bulky in-hand proxies (boats, minecarts): while the holding
 * player falls, the held entity rises against the hand, and on landing it
 * springs back down with a small settle. One spring per hand.
 */
public final class InHandFallPhysics {
	// Spring constants (per second): slightly under-damped, so landing gives a short settle.
	private static final float STIFFNESS = 120.0F;
	private static final float DAMPING = 14.0F;
	private static final float MAX_VELOCITY = 12.0F;
	private static final float MIN_OFFSET = -0.35F;
	private static final float MAX_OFFSET = 1.2F;
	private static final float MAX_DT = 0.1F;

	private static final EnumMap<class_1268, State> STATES = new EnumMap<>(class_1268.class);

	private InHandFallPhysics() {}

	private static final class State {
		float value;
		float velocity;
		long lastNanos;
	}

	/**
	 * Advances the spring of the given hand towards the holding player's fall
	 * target ({@link InHandLidPhysics#computeFallTarget}, 0 on the ground, up to
	 * 1 in a fast fall) and returns the lift, about 0..1; callers scale it into
	 * an upward offset.
	 */
	public static float update(class_1657 player, class_1268 hand) {
		if (hand == null) return 0F;
		State s = STATES.computeIfAbsent(hand, h -> new State());
		long now = System.nanoTime();
		float dt = s.lastNanos == 0L ? 0.05F : (now - s.lastNanos) / 1_000_000_000F;
		s.lastNanos = now;
		if (dt <= 0F) return s.value;
		if (dt > MAX_DT) dt = MAX_DT;

		float target = InHandLidPhysics.computeFallTarget(player);
		float accel = (target - s.value) * STIFFNESS - s.velocity * DAMPING;
		s.velocity = class_3532.method_15363(s.velocity + accel * dt, -MAX_VELOCITY, MAX_VELOCITY);
		s.value = class_3532.method_15363(s.value + s.velocity * dt, MIN_OFFSET, MAX_OFFSET);

		if (Math.abs(target - s.value) < 0.001F && Math.abs(s.velocity) < 0.001F) {
			s.value = target;
			s.velocity = 0F;
		}
		return s.value;
	}
}
