package punchy.client.renderer.layer;

/**
 * Global offsets of the first-person arm mesh itself, one profile per arm,
 * applied after the arm's tool profile ({@link ArmToolTuning}): translate,
 * then rotate X, Y, Z in degrees, then scale. Edited live through the tuning
 * keys.
 */
public final class ArmMeshTuning {
    public static final class Profile {
        public float scale, offX, offY, offZ, rotX, rotY, rotZ;
        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale; this.offX = offX; this.offY = offY; this.offZ = offZ; this.rotX = rotX; this.rotY = rotY; this.rotZ = rotZ;
        }
        public Profile mirror() { return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ); }
    }

    private ArmMeshTuning() {}

    private static Profile RIGHT_GLOBAL;
    private static Profile LEFT_GLOBAL;

    static {
        RIGHT_GLOBAL = new Profile(1.0f, 0f, 0f, 0f, 0f, 0f, 0f);
        LEFT_GLOBAL = RIGHT_GLOBAL.mirror();
    }

    public static Profile getGlobal(boolean left) { return left ? LEFT_GLOBAL : RIGHT_GLOBAL; }
}
