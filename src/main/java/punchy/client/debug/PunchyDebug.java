/*
 * Mutable static state that anything can read or write directly, with no behaviour beyond
 * switching the flag; positions, rotations and pivots start at zero and every scale at 1, so
 * untouched offsets are neutral values.
 */
package punchy.client.debug;

/**
 * Live debug offsets for the first-person pose: set by the /punchy commands and the tuning files
 * (PunchyTuningIO), read by the renderers while debug positioning is enabled.
 */
public final class PunchyDebug {
	/**
	 * Off at start; the offsets below are kept even while the flag is off.
	 */
	public static boolean DEBUG_POSITION_ENABLED = false;

	public static float POS_X, POS_Y, POS_Z;
	public static float ROT_X, ROT_Y, ROT_Z;
	public static float SCALE = 1f;

	public static float ARM_R_POS_X, ARM_R_POS_Y, ARM_R_POS_Z;
	public static float ARM_R_ROT_X, ARM_R_ROT_Y, ARM_R_ROT_Z;
	public static float ARM_R_SCALE_X = 1f, ARM_R_SCALE_Y = 1f, ARM_R_SCALE_Z = 1f;

	public static float ARM_L_POS_X, ARM_L_POS_Y, ARM_L_POS_Z;
	public static float ARM_L_ROT_X, ARM_L_ROT_Y, ARM_L_ROT_Z;
	public static float ARM_L_SCALE_X = 1f, ARM_L_SCALE_Y = 1f, ARM_L_SCALE_Z = 1f;

	public static float ITEM_R_POS_X, ITEM_R_POS_Y, ITEM_R_POS_Z;
	public static float ITEM_R_ROT_X, ITEM_R_ROT_Y, ITEM_R_ROT_Z;
	public static float ITEM_R_SCALE_X = 1f, ITEM_R_SCALE_Y = 1f, ITEM_R_SCALE_Z = 1f;
	/**
	 * Only the held items have pivot offsets, not the arms or the overall pose.
	 */
	public static float ITEM_R_PIVOT_X, ITEM_R_PIVOT_Y, ITEM_R_PIVOT_Z;

	public static float ITEM_L_POS_X, ITEM_L_POS_Y, ITEM_L_POS_Z;
	public static float ITEM_L_ROT_X, ITEM_L_ROT_Y, ITEM_L_ROT_Z;
	public static float ITEM_L_SCALE_X = 1f, ITEM_L_SCALE_Y = 1f, ITEM_L_SCALE_Z = 1f;
	public static float ITEM_L_PIVOT_X, ITEM_L_PIVOT_Y, ITEM_L_PIVOT_Z;

	private PunchyDebug() {
	}

	/**
	 * Flips the flag and returns the new value, so a caller can report the state without reading
	 * the field again.
	 */
	public static boolean toggleDebugPosition() {
		DEBUG_POSITION_ENABLED = !DEBUG_POSITION_ENABLED;
		return DEBUG_POSITION_ENABLED;
	}

	public static void setDebugPositionEnabled(boolean enabled) {
		DEBUG_POSITION_ENABLED = enabled;
	}
}
