package punchy.client.render;

/**
 * Tuning of the chest drawn inside held chest boats, chest rafts and chest minecarts
 * ({@link BoatInHandRenderer}, {@link MinecartInHandRenderer}). One profile per kind, shared by both
 * hands. The renderers translate by the offsets, rotate X, Y, Z in degrees and scale, then draw the
 * chest block entity (a 14-pixel box from its corner).
 */
public final class ChestProxyTuning {
    private ChestProxyTuning() {
    }

    public enum Kind {
        BOAT,
        RAFT,
        MINECART
    }

    public static final class Profile extends ProxyTuningStore.Profile {
        public Profile(float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    // The boat chest is 12 pixels wide (bottom 8 + lid 4); the chest block entity is 14.
    private static final float BOAT_CHEST_SCALE = 12.0f / 14.0f;

    static final ProxyTuningStore<Kind, Profile> STORE =
            new ProxyTuningStore<>("chest", Kind.class, false, Profile::new, ChestProxyTuning::defaultFor);

    /*
     * Boat and raft: the renderer has already moved to the boat model's chest part (its pivot, in pixels,
     * not flipped as the boat model is, and its -90 degree yaw). These defaults put the scaled chest where
     * the model's chest box stands, latch towards the middle of the boat: pivot y -5 for the boat, -10 for
     * the raft, so the raft's chest sits 10 pixels higher in this unflipped space.
     * Minecart: the vanilla display block of a chest minecart (raised 6 pixels, scaled 0.75, centred,
     * turned 90 degrees).
     */
    private static Profile defaultFor(Kind kind) {
        return switch (kind) {
            case BOAT -> new Profile(
                    (6.0f + 8.0f * BOAT_CHEST_SCALE) / 16.0f, 2.0f / 16.0f, (-10.0f + 8.0f * BOAT_CHEST_SCALE) / 16.0f,
                    0.0f, 180.0f, 0.0f,
                    BOAT_CHEST_SCALE);
            case RAFT -> new Profile(
                    (6.0f + 8.0f * BOAT_CHEST_SCALE) / 16.0f, 12.0f / 16.0f, (-10.0f + 8.0f * BOAT_CHEST_SCALE) / 16.0f,
                    0.0f, 180.0f, 0.0f,
                    BOAT_CHEST_SCALE);
            case MINECART -> new Profile(
                    -0.375f, 0.375f, 0.375f,
                    0.0f, 90.0f, 0.0f,
                    0.75f);
        };
    }

    /** The live profile of a kind: edits to its fields show on the next frame. */
    public static Profile get(Kind kind) {
        return STORE.get(kind, false);
    }

    /** Puts the kind's default back. */
    public static void reset(Kind kind) {
        STORE.reset(kind, false);
    }
}
