package punchy.client.animation;

/**
 * Easing curves for blends. Each takes a progress from 0 to 1 (values outside
 * are clamped) and returns the eased progress: 0 at the start, 1 at the end.
 */
public final class Easing {
    // Overshoot of the standard "back" curves (about 10%).
    private static final float BACK_OVERSHOOT = 1.70158f;
    // Larger overshoot for the strong variant (the standard in-out "back" constant, about 20%).
    private static final float STRONG_BACK_OVERSHOOT = BACK_OVERSHOOT * 1.525f;

    private Easing() {
    }

    /** Starts fast, runs a little past the end and settles back onto it. */
    public static float easeOutBack(float t) {
        return outBack(clamp01(t), BACK_OVERSHOOT);
    }

    /** Like {@link #easeOutBack(float)} with a stronger overshoot. */
    public static float easeOutBackStrong(float t) {
        return outBack(clamp01(t), STRONG_BACK_OVERSHOOT);
    }

    /** Pulls back a little below the start first, then speeds up to the end. */
    public static float easeInBack(float t) {
        float x = clamp01(t);
        return (BACK_OVERSHOOT + 1.0f) * x * x * x - BACK_OVERSHOOT * x * x;
    }

    /** Slow start and slow end (Hermite smoothstep). */
    public static float smoothStep(float t) {
        float x = clamp01(t);
        return x * x * (3.0f - 2.0f * x);
    }

    private static float outBack(float x, float overshoot) {
        float u = x - 1.0f;
        return 1.0f + (overshoot + 1.0f) * u * u * u + overshoot * u * u;
    }

    private static float clamp01(float t) {
        if (Float.isNaN(t)) {
            return 0.0f;
        }
        return t < 0.0f ? 0.0f : (t > 1.0f ? 1.0f : t);
    }
}
