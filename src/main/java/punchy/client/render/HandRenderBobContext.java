package punchy.client.render;

/**
 * Carries the view-bob sample of the current frame from the game renderer to
 * the first-person hand render.
 *
 * <p>{@code GameRendererMixin} records the walk distance and bob amount each
 * time the game applies view bobbing; {@code ItemInHandRendererMixin} reads
 * them between {@link #begin()} and {@link #end()} to undo the vanilla bob on
 * the hands. {@link #end()} drops the sample, so a frame in which the game did
 * not bob (view bobbing off) has none, and nothing is undone.
 */
public final class HandRenderBobContext {

    private static boolean active;
    private static boolean hasSample;
    private static float lastWalkDist;
    private static float lastBob;

    private HandRenderBobContext() {}

    /** Marks the start of the first-person hand render. */
    public static void begin() {
        active = true;
    }

    /** Marks the end of the first-person hand render and drops the frame's bob sample. */
    public static void end() {
        if (!active) {
            return;
        }
        active = false;
        hasSample = false;
    }

    /**
     * Records the bob the game is applying: the negated interpolated walk
     * distance and the interpolated bob amount.
     */
    public static void updateBobSample(float walkDist, float bob) {
        lastWalkDist = walkDist;
        lastBob = bob;
        hasSample = true;
    }

    public static boolean hasBobSample() {
        return hasSample;
    }

    public static float getLastWalkDist() {
        return lastWalkDist;
    }

    public static float getLastBob() {
        return lastBob;
    }
}
