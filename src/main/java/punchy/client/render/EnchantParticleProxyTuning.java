package punchy.client.render;

/**
 * Tuning of where the enchanting particles drawn around a held enchanting table land
 * ({@link InHandBlockEntityRenderer}): the particle target is scaled, rotated X, Y, Z in degrees and
 * translated by the profile. One profile per kind and hand.
 */
public final class EnchantParticleProxyTuning {
    private EnchantParticleProxyTuning() {
    }

    public enum Kind {
        BOOK
    }

    public static final class Profile extends ProxyTuningStore.Profile {
        public Profile(float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    // Identity by default (right hand; the left hand starts as its mirror).
    static final ProxyTuningStore<Kind, Profile> STORE =
            new ProxyTuningStore<>("enchant_particle", Kind.class, true, Profile::new,
                    kind -> new Profile(0f, 0f, 0f, 0f, 0f, 0f, 1.0f));

    /** The live profile of a kind and hand: edits to its fields show on the next frame. */
    public static Profile get(Kind kind, boolean left) {
        return STORE.get(kind, left);
    }

    /** Puts the default of the kind and hand back. */
    public static void reset(Kind kind, boolean left) {
        STORE.reset(kind, left);
    }
}
