package punchy.client.render;

/**
 * Tuning of the point the fishing line leaves a held rod ({@code FishingHookRendererMixin}): the grip
 * transform is multiplied by scale, rotations X, Y, Z in degrees and the offsets (in 1/16 block). One
 * profile per kind and hand; edited by the tuning key bindings and the tuning workbench.
 */
public final class FishingLineProxyTuning {
    private FishingLineProxyTuning() {
    }

    public enum Kind {
        ROD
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
            new ProxyTuningStore<>("fishing_line", Kind.class, true, Profile::new,
                    kind -> new Profile(0f, 0f, 0f, 0f, 0f, 0f, 1.0f));

    /** The live profile of a kind and hand: edits to its fields show on the next frame. */
    public static Profile get(Kind kind, boolean left) {
        return STORE.get(kind, left);
    }

    /** Copies the values into the live profile of the kind and hand. */
    public static void apply(Kind kind, boolean left, ProxyTuningStore.Profile values) {
        STORE.apply(kind, left, values);
    }

    /** Puts the default of the kind and hand back. */
    public static void reset(Kind kind, boolean left) {
        STORE.reset(kind, left);
    }

    /** A mirrored copy for the other hand (as {@link ToolTuning.Profile#mirror()}). */
    public static Profile mirror(ProxyTuningStore.Profile src) {
        return STORE.mirror(src);
    }
}
