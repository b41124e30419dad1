/*
 * Adds per-instance storage to class_1690 so render code can read and write in-hand boat state
 * through the BoatLidState interface. The model mixin reads the vertical speed and in-hand flag,
 * stores the hidden chest's pose here, and advances the lid's opening between frames from the
 * stored open amount and timestamp. Each method is a plain field accessor with no checks or side
 * effects beyond its own field, except that storing a chest pose also sets its flag.
 */
package punchy.mixin.client;

import net.minecraft.class_1690;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import punchy.client.render.BoatLidState;

@Mixin(class_1690.class)
public class BoatRenderStateMixin implements BoatLidState {
	@Unique
	private double punchy$vy;

	@Unique
	private boolean punchy$chestBoat;

	@Unique
	private boolean punchy$inHand;

	@Unique
	private boolean punchy$lidApplied;

	/**
	 * Getters return the last stored pose, or zeros before any pose was stored, whatever this flag
	 * says.
	 */
	@Unique
	private boolean punchy$chestPoseValid;

	@Unique
	private float punchy$chestX;

	@Unique
	private float punchy$chestY;

	@Unique
	private float punchy$chestZ;

	@Unique
	private float punchy$chestRotX;

	@Unique
	private float punchy$chestRotY;

	@Unique
	private float punchy$chestRotZ;

	@Unique
	private float punchy$lidOpen;

	@Unique
	private float punchy$lidVel;

	/**
	 * System.nanoTime value of the last lid step; it stays 0 until the first in-hand frame writes
	 * it.
	 */
	@Unique
	private long punchy$lidLastUpdateNanos;

	/**
	 * Initialised to -1 rather than 0, and returned unchanged until punchy$setLight is called.
	 */
	@Unique
	private int punchy$light = -1;

	@Override
	public void punchy$setVy(double vy) {
		this.punchy$vy = vy;
	}

	@Override
	public double punchy$getVy() {
		return this.punchy$vy;
	}

	@Override
	public void punchy$setChestBoat(boolean chestBoat) {
		this.punchy$chestBoat = chestBoat;
	}

	@Override
	public boolean punchy$isChestBoat() {
		return this.punchy$chestBoat;
	}

	@Override
	public void punchy$setInHand(boolean inHand) {
		this.punchy$inHand = inHand;
	}

	@Override
	public boolean punchy$isInHand() {
		return this.punchy$inHand;
	}

	@Override
	public void punchy$setLidApplied(boolean applied) {
		this.punchy$lidApplied = applied;
	}

	@Override
	public boolean punchy$isLidApplied() {
		return this.punchy$lidApplied;
	}

	@Override
	public void punchy$setChestPose(float x, float y, float z, float rotX, float rotY, float rotZ) {
		// Storing a pose also marks it valid, so callers need no separate
		// punchy$setChestPoseValid(true); only punchy$setChestPoseValid(false) clears the flag,
		// and it leaves the stored numbers in place.
		this.punchy$chestPoseValid = true;
		this.punchy$chestX = x;
		this.punchy$chestY = y;
		this.punchy$chestZ = z;
		this.punchy$chestRotX = rotX;
		this.punchy$chestRotY = rotY;
		this.punchy$chestRotZ = rotZ;
	}

	@Override
	public float punchy$getChestX() {
		return this.punchy$chestX;
	}

	@Override
	public float punchy$getChestY() {
		return this.punchy$chestY;
	}

	@Override
	public float punchy$getChestZ() {
		return this.punchy$chestZ;
	}

	@Override
	public float punchy$getChestRotX() {
		return this.punchy$chestRotX;
	}

	@Override
	public float punchy$getChestRotY() {
		return this.punchy$chestRotY;
	}

	@Override
	public float punchy$getChestRotZ() {
		return this.punchy$chestRotZ;
	}

	@Override
	public boolean punchy$isChestPoseValid() {
		return this.punchy$chestPoseValid;
	}

	@Override
	public void punchy$setChestPoseValid(boolean valid) {
		this.punchy$chestPoseValid = valid;
	}

	@Override
	public void punchy$setLidOpen(float open) {
		this.punchy$lidOpen = open;
	}

	@Override
	public float punchy$getLidOpen() {
		return this.punchy$lidOpen;
	}

	@Override
	public void punchy$setLidVel(float vel) {
		this.punchy$lidVel = vel;
	}

	@Override
	public float punchy$getLidVel() {
		return this.punchy$lidVel;
	}

	@Override
	public void punchy$setLidLastUpdateNanos(long nanos) {
		this.punchy$lidLastUpdateNanos = nanos;
	}

	@Override
	public long punchy$getLidLastUpdateNanos() {
		return this.punchy$lidLastUpdateNanos;
	}

	@Override
	public void punchy$setLight(int light) {
		this.punchy$light = light;
	}

	@Override
	public int punchy$getLight() {
		return this.punchy$light;
	}
}
