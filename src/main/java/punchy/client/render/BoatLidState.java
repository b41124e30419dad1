package punchy.client.render;

/**
 * In-hand state carried by every boat entity ({@code class_1690}), given by
 * {@code BoatRenderStateMixin}. {@link BoatInHandRenderer} fills it before it
 * draws its cached boat in the hand; the boat and raft model mixins read it to
 * swing the paddles and the chest lid, and write back the chest pose they
 * found in the model.
 */
public interface BoatLidState {

    /* -------------------- Set by the in-hand renderer -------------------- */

    void punchy$setVy(double vy);

    double punchy$getVy();

    void punchy$setChestBoat(boolean chestBoat);

    boolean punchy$isChestBoat();

    /** True while the boat is the in-hand stand-in drawn by {@link BoatInHandRenderer}. */
    void punchy$setInHand(boolean inHand);

    boolean punchy$isInHand();

    /** Whether the model applied the lid swing this frame. */
    void punchy$setLidApplied(boolean applied);

    boolean punchy$isLidApplied();

    /* -------------------- Chest pose, in model units -------------------- */

    /** Stores the chest part's pose (pixels; rotations in radians) and marks it valid. */
    void punchy$setChestPose(float x, float y, float z, float rotX, float rotY, float rotZ);

    float punchy$getChestX();

    float punchy$getChestY();

    float punchy$getChestZ();

    float punchy$getChestRotX();

    float punchy$getChestRotY();

    float punchy$getChestRotZ();

    boolean punchy$isChestPoseValid();

    void punchy$setChestPoseValid(boolean valid);

    /* -------------------- Lid physics -------------------- */

    /** Lid opening, 0 (closed) to 1 (open). */
    void punchy$setLidOpen(float open);

    float punchy$getLidOpen();

    void punchy$setLidVel(float vel);

    float punchy$getLidVel();

    void punchy$setLidLastUpdateNanos(long nanos);

    long punchy$getLidLastUpdateNanos();

    /** Packed light to draw with; -1 when none was set. */
    void punchy$setLight(int light);

    int punchy$getLight();
}
