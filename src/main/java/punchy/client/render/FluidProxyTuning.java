package punchy.client.render;

/**
 * Tuning of the fluid proxy shown in held water, lava and milk buckets. One profile per kind, shared by
 * both hands; edited with the tuning key bindings. The default is the identity (no offset or rotation,
 * scale 1).
 */
public final class FluidProxyTuning {
    private FluidProxyTuning() {
    }

    public enum Kind {
        WATER,
        LAVA,
        MILK
    }

    public static final class Profile extends ProxyTuningStore.Profile {
        public Profile(float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    static final ProxyTuningStore<Kind, Profile> STORE =
            new ProxyTuningStore<>("fluid", Kind.class, false, Profile::new,
                    kind -> new Profile(0f, 0f, 0f, 0f, 0f, 0f, 1.0f));

    /** The live profile of a kind: edits to its fields show on the next frame. */
    public static Profile get(Kind kind) {
        return STORE.get(kind, false);
    }

    /** Puts the kind's default back. */
    public static void reset(Kind kind) {
        STORE.reset(kind, false);
    }
}
