package punchy.client.render;

/**
 * Tuning of the paddles of the boat or raft the player rides, as drawn in first person. One profile
 * per kind and hand; the tuning key bindings pick the kind from the ridden vehicle.
 */
public final class PaddleProxyTuning {
    /**
     * Holds only statics and is never instantiated.
     */
    private PaddleProxyTuning() {
    }

    public enum Kind {
        BOAT,
        RAFT
    }

    public static final class Profile extends ProxyTuningStore.Profile {
        public Profile(float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float scale) {
            // Offsets, rotations and scale pass through unchanged; each kind's default is the
            // identity: no offset, no rotation, scale 1.
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    // Identity by default (right hand; the left hand starts as its mirror).
    static final ProxyTuningStore<Kind, Profile> STORE =
            new ProxyTuningStore<>("paddle", Kind.class, true, Profile::new,
                    kind -> new Profile(0f, 0f, 0f, 0f, 0f, 0f, 1.0f));

    /** The live profile of a kind and hand: edits to its fields show on the next frame. */
    public static Profile get(Kind kind, boolean left) {
        // Returns the stored instance, not a copy.
        return STORE.get(kind, left);
    }

    /** Puts the default of the kind and hand back. */
    public static void reset(Kind kind, boolean left) {
        STORE.reset(kind, left);
    }
}
