/*
 * Copies hand and item tuning values between the static fields of PunchyDebug and JSON files in
 * the config/punchy folder under the game directory. A bundled resource can be copied byte for
 * byte to the default file. loadDefaultToDebug then parses that file and applies it section by
 * section. saveSession goes the other way: it builds five sections from the current fields and
 * writes them pretty-printed to the session file. Every I/O or parse failure is swallowed, so
 * callers get no signal that a file was missing or broken.
 */
package punchy.client.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

public class PunchyTuningIO {

	/**
	 * Used only by writeJson; the default file keeps whatever formatting the bundled resource had,
	 * because it is copied as raw bytes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Write tuning/default.json from resources to config folder
	 */
	public static void writeDefaultFromResources(class_3300 resourceManager) {
		// Without a resource manager, nothing is read and nothing on disk changes.
		if (resourceManager == null) {
			return;
		}
		
		class_2960 resourceId = class_2960.method_60655("punchy", "tuning/default.json");
		
		try {
			byte[] data;
			// The whole resource is read into memory before the target is opened, so a missing or
			// unreadable resource ends in the IOException catch and leaves any existing default
			// file intact.
			try (InputStream in = resourceManager.getResourceOrThrow(resourceId).method_14482()) {
				data = in.readAllBytes();
			}
			
			Path target = getDefaultPath();
			Files.createDirectories(target.getParent());
			// With no open options, Files.write creates or truncates the file, so each call
			// overwrites the previous default file.
			Files.write(target, data);
		} catch (IOException exception) {
			// Resource doesn't exist or can't be read - silently ignore
		}
	}

	/**
	 * Save current PunchyDebug values to session JSON
	 */
	public static void saveSession() {
		try {
			JsonObject json = buildJson();
			// buildJson reads the fields at the moment of the call; if the write fails, that
			// snapshot is lost without notice.
			writeJson(getSessionPath(), json);
		} catch (IOException exception) {
			// Can't write file - silently ignore
		}
	}

	/**
	 * Load default values from config folder into PunchyDebug
	 */
	public static void loadDefaultToDebug() {
		Path filePath = getDefaultPath();
		// A missing default file leaves every PunchyDebug value as it was.
		if (!Files.exists(filePath)) {
			return;
		}
		
		// The broad catch also covers a root that is not an object, because getAsJsonObject throws
		// for arrays or primitives. Sections already applied stay applied: if "arm_left" holds a
		// number, global and arm_right are set, and the item sections are skipped.
		try {
			String jsonStr = Files.readString(filePath, StandardCharsets.UTF_8);
			JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
			applyJson(json);
		} catch (Exception exception) {
			// File can't be read or is corrupted - silently ignore
		}
	}

	// ===== Path Helpers =====

	public static Path getSessionPath() {
		return getGameDir()
				.resolve("config")
				.resolve("punchy")
				.resolve("punchy_tuning_session.json");
	}

	public static Path getDefaultPath() {
		return getGameDir()
				.resolve("config")
				.resolve("punchy")
				.resolve("punchy_tuning_default.json");
	}

	private static Path getGameDir() {
		class_310 mc = class_310.method_1551();
		return mc.field_1697.toPath();
	}

	// ===== JSON I/O =====

	private static void writeJson(Path path, JsonObject json) throws IOException {
		// The folder may not exist before the first save, so it is created first; this does
		// nothing when it is already present.
		Files.createDirectories(path.getParent());
		byte[] data = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
		Files.write(path, data);
	}

	// ===== JSON → PunchyDebug =====

	private static void applyJson(JsonObject json) {
		if (json == null) return;

		// getAsJsonObject returns null for an absent key, and applySection skips that section. A
		// key that holds a non-object value throws instead, which stops the remaining sections.
		applySection(json.getAsJsonObject("global"), Section.GLOBAL);
		applySection(json.getAsJsonObject("arm_right"), Section.ARM_RIGHT);
		applySection(json.getAsJsonObject("arm_left"), Section.ARM_LEFT);
		applySection(json.getAsJsonObject("item_right"), Section.ITEM_RIGHT);
		applySection(json.getAsJsonObject("item_left"), Section.ITEM_LEFT);
	}

	private enum Section {
		GLOBAL, ARM_RIGHT, ARM_LEFT, ITEM_RIGHT, ITEM_LEFT
	}

	/**
	 * A section that is present resets every field it covers: keys missing from it take defaults
	 * instead of keeping the current values. For example, {"pos_x": 2} under "global" sets POS_X
	 * to 2, the other positions and rotations to 0, and SCALE to 1.
	 */
	private static void applySection(JsonObject section, Section type) {
		if (section == null) return;

		float posX = getFloat(section, "pos_x", 0f);
		float posY = getFloat(section, "pos_y", 0f);
		float posZ = getFloat(section, "pos_z", 0f);
		float rotX = getFloat(section, "rot_x", 0f);
		float rotY = getFloat(section, "rot_y", 0f);
		float rotZ = getFloat(section, "rot_z", 0f);
		// Scale defaults to 1 rather than 0, unlike the other keys.
		float scale = getFloat(section, "scale", 1f);
		float pivotX = getFloat(section, "pivot_x", 0f);
		float pivotY = getFloat(section, "pivot_y", 0f);
		float pivotZ = getFloat(section, "pivot_z", 0f);

		// The global case ignores the pivot values even if they are present. The arm and item
		// cases copy the single scale into all three axis fields.
		switch (type) {
			case GLOBAL:
				PunchyDebug.POS_X = posX;
				PunchyDebug.POS_Y = posY;
				PunchyDebug.POS_Z = posZ;
				PunchyDebug.ROT_X = rotX;
				PunchyDebug.ROT_Y = rotY;
				PunchyDebug.ROT_Z = rotZ;
				PunchyDebug.SCALE = scale;
				break;

			case ARM_RIGHT:
				PunchyDebug.ARM_R_POS_X = posX;
				PunchyDebug.ARM_R_POS_Y = posY;
				PunchyDebug.ARM_R_POS_Z = posZ;
				PunchyDebug.ARM_R_ROT_X = rotX;
				PunchyDebug.ARM_R_ROT_Y = rotY;
				PunchyDebug.ARM_R_ROT_Z = rotZ;
				PunchyDebug.ARM_R_SCALE_X = scale;
				PunchyDebug.ARM_R_SCALE_Y = scale;
				PunchyDebug.ARM_R_SCALE_Z = scale;
				break;

			case ARM_LEFT:
				PunchyDebug.ARM_L_POS_X = posX;
				PunchyDebug.ARM_L_POS_Y = posY;
				PunchyDebug.ARM_L_POS_Z = posZ;
				PunchyDebug.ARM_L_ROT_X = rotX;
				PunchyDebug.ARM_L_ROT_Y = rotY;
				PunchyDebug.ARM_L_ROT_Z = rotZ;
				PunchyDebug.ARM_L_SCALE_X = scale;
				PunchyDebug.ARM_L_SCALE_Y = scale;
				PunchyDebug.ARM_L_SCALE_Z = scale;
				break;

			case ITEM_RIGHT:
				PunchyDebug.ITEM_R_POS_X = posX;
				PunchyDebug.ITEM_R_POS_Y = posY;
				PunchyDebug.ITEM_R_POS_Z = posZ;
				PunchyDebug.ITEM_R_ROT_X = rotX;
				PunchyDebug.ITEM_R_ROT_Y = rotY;
				PunchyDebug.ITEM_R_ROT_Z = rotZ;
				PunchyDebug.ITEM_R_SCALE_X = scale;
				PunchyDebug.ITEM_R_SCALE_Y = scale;
				PunchyDebug.ITEM_R_SCALE_Z = scale;
				PunchyDebug.ITEM_R_PIVOT_X = pivotX;
				PunchyDebug.ITEM_R_PIVOT_Y = pivotY;
				PunchyDebug.ITEM_R_PIVOT_Z = pivotZ;
				break;

			case ITEM_LEFT:
				PunchyDebug.ITEM_L_POS_X = posX;
				PunchyDebug.ITEM_L_POS_Y = posY;
				PunchyDebug.ITEM_L_POS_Z = posZ;
				PunchyDebug.ITEM_L_ROT_X = rotX;
				PunchyDebug.ITEM_L_ROT_Y = rotY;
				PunchyDebug.ITEM_L_ROT_Z = rotZ;
				PunchyDebug.ITEM_L_SCALE_X = scale;
				PunchyDebug.ITEM_L_SCALE_Y = scale;
				PunchyDebug.ITEM_L_SCALE_Z = scale;
				PunchyDebug.ITEM_L_PIVOT_X = pivotX;
				PunchyDebug.ITEM_L_PIVOT_Y = pivotY;
				PunchyDebug.ITEM_L_PIVOT_Z = pivotZ;
				break;
		}
	}

	/**
	 * has() is true for a JSON null, and getAsFloat then throws, so null, strings such as "abc",
	 * arrays and objects all fall back to def. A numeric string such as "1.5" still parses to 1.5.
	 */
	private static float getFloat(JsonObject obj, String key, float def) {
		try {
			if (!obj.has(key)) return def;
			return obj.get(key).getAsFloat();
		} catch (Exception e) {
			return def;
		}
	}

	// ===== PunchyDebug → JSON =====

	private static JsonObject buildJson() {
		// These section names must match the keys read in applyJson, or saved values will not load
		// back.
		JsonObject root = new JsonObject();

		root.add("global", globalSection());
		root.add("arm_right", armSection(true));
		root.add("arm_left", armSection(false));
		root.add("item_right", itemSection(true));
		root.add("item_left", itemSection(false));

		return root;
	}

	private static JsonObject globalSection() {
		JsonObject obj = new JsonObject();
		// The global section writes no pivot keys, matching the fields that applySection sets for
		// GLOBAL.
		obj.addProperty("pos_x", PunchyDebug.POS_X);
		obj.addProperty("pos_y", PunchyDebug.POS_Y);
		obj.addProperty("pos_z", PunchyDebug.POS_Z);
		obj.addProperty("rot_x", PunchyDebug.ROT_X);
		obj.addProperty("rot_y", PunchyDebug.ROT_Y);
		obj.addProperty("rot_z", PunchyDebug.ROT_Z);
		obj.addProperty("scale", PunchyDebug.SCALE);
		return obj;
	}

	private static JsonObject armSection(boolean isRight) {
		JsonObject obj = new JsonObject();
		if (isRight) {
			obj.addProperty("pos_x", PunchyDebug.ARM_R_POS_X);
			obj.addProperty("pos_y", PunchyDebug.ARM_R_POS_Y);
			obj.addProperty("pos_z", PunchyDebug.ARM_R_POS_Z);
			obj.addProperty("rot_x", PunchyDebug.ARM_R_ROT_X);
			obj.addProperty("rot_y", PunchyDebug.ARM_R_ROT_Y);
			obj.addProperty("rot_z", PunchyDebug.ARM_R_ROT_Z);
			// Only the X scale is stored. Because loading copies one scale to X, Y and Z, any
			// differing Y or Z scale comes back equal to X after a save and reload.
			obj.addProperty("scale", PunchyDebug.ARM_R_SCALE_X);
		} else {
			obj.addProperty("pos_x", PunchyDebug.ARM_L_POS_X);
			obj.addProperty("pos_y", PunchyDebug.ARM_L_POS_Y);
			obj.addProperty("pos_z", PunchyDebug.ARM_L_POS_Z);
			obj.addProperty("rot_x", PunchyDebug.ARM_L_ROT_X);
			obj.addProperty("rot_y", PunchyDebug.ARM_L_ROT_Y);
			obj.addProperty("rot_z", PunchyDebug.ARM_L_ROT_Z);
			obj.addProperty("scale", PunchyDebug.ARM_L_SCALE_X);
		}
		return obj;
	}

	private static JsonObject itemSection(boolean isRight) {
		JsonObject obj = new JsonObject();
		if (isRight) {
			obj.addProperty("pos_x", PunchyDebug.ITEM_R_POS_X);
			obj.addProperty("pos_y", PunchyDebug.ITEM_R_POS_Y);
			obj.addProperty("pos_z", PunchyDebug.ITEM_R_POS_Z);
			obj.addProperty("rot_x", PunchyDebug.ITEM_R_ROT_X);
			obj.addProperty("rot_y", PunchyDebug.ITEM_R_ROT_Y);
			obj.addProperty("rot_z", PunchyDebug.ITEM_R_ROT_Z);
			// As with the arms, only the X scale is written; the pivots are stored per axis.
			obj.addProperty("scale", PunchyDebug.ITEM_R_SCALE_X);
			obj.addProperty("pivot_x", PunchyDebug.ITEM_R_PIVOT_X);
			obj.addProperty("pivot_y", PunchyDebug.ITEM_R_PIVOT_Y);
			obj.addProperty("pivot_z", PunchyDebug.ITEM_R_PIVOT_Z);
		} else {
			obj.addProperty("pos_x", PunchyDebug.ITEM_L_POS_X);
			obj.addProperty("pos_y", PunchyDebug.ITEM_L_POS_Y);
			obj.addProperty("pos_z", PunchyDebug.ITEM_L_POS_Z);
			obj.addProperty("rot_x", PunchyDebug.ITEM_L_ROT_X);
			obj.addProperty("rot_y", PunchyDebug.ITEM_L_ROT_Y);
			obj.addProperty("rot_z", PunchyDebug.ITEM_L_ROT_Z);
			obj.addProperty("scale", PunchyDebug.ITEM_L_SCALE_X);
			obj.addProperty("pivot_x", PunchyDebug.ITEM_L_PIVOT_X);
			obj.addProperty("pivot_y", PunchyDebug.ITEM_L_PIVOT_Y);
			obj.addProperty("pivot_z", PunchyDebug.ITEM_L_PIVOT_Z);
		}
		return obj;
	}
}
