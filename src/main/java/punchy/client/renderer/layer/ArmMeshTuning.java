package punchy.client.renderer.layer;

/**
 * Global offsets of the first-person arm mesh itself, one profile per arm,
 * applied after the arm's tool profile ({@link ArmToolTuning}): translate,
 * then rotate X, Y, Z in degrees, then scale. Edited live through the tuning
 * keys; saved and loaded as snapshots like {@link ArmToolTuning}'s globals.
 */
public final class ArmMeshTuning {
    public static final class Profile {
        public float scale, offX, offY, offZ, rotX, rotY, rotZ;
        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale; this.offX = offX; this.offY = offY; this.offZ = offZ; this.rotX = rotX; this.rotY = rotY; this.rotZ = rotZ;
        }
        public Profile mirror() { return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ); }
        public void copyFrom(Profile other) {
            this.scale = other.scale;
            this.offX = other.offX;
            this.offY = other.offY;
            this.offZ = other.offZ;
            this.rotX = other.rotX;
            this.rotY = other.rotY;
            this.rotZ = other.rotZ;
        }
    }

    private ArmMeshTuning() {}

    private static Profile RIGHT_GLOBAL;
    private static Profile LEFT_GLOBAL;

    static {
        resetDefaults();
    }

    public static void resetDefaults() {
        RIGHT_GLOBAL = new Profile(1.0f, 0f, 0f, 0f, 0f, 0f, 0f);
        LEFT_GLOBAL = RIGHT_GLOBAL.mirror();
    }

    public static Profile getGlobal(boolean left) { return left ? LEFT_GLOBAL : RIGHT_GLOBAL; }

    public static void applyGlobal(boolean left, Profile p) {
        if (p == null) {
            return;
        }
        getGlobal(left).copyFrom(p);
    }

    public static Profile snapshotGlobal(boolean left) {
        Profile src = getGlobal(left);
        return new Profile(src.scale, src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ);
    }
}
