package punchy.client.tuning;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_3300;

import punchy.client.config.ConfigProfileManager;
import punchy.config.PunchyTuningConfig;

/**
 * Tuning profiles: the item and arm transforms of the tuning workbench, one JSON file each (the tuning file layout
 * of {@link PunchyTuningConfig}) under config/punchy/tuning_profiles. The active profile, named in
 * active_profile.txt there, is applied over the resource packs' tuning on every reload.
 */
public final class TuningProfileManager {
    private static final String FOLDER = "tuning_profiles";

    private TuningProfileManager() {}

    public static Path profilesDirectoryPath() {
        return ConfigProfileManager.profilesDirectoryPath(FOLDER);
    }

    public static List<String> listProfiles() {
        return ConfigProfileManager.listProfiles(FOLDER);
    }

    public static String getActiveProfileName() {
        return ConfigProfileManager.getActiveProfileName(FOLDER);
    }

    /** Saves the current transforms as the named profile and makes it the active one. */
    public static boolean saveCurrentAs(String profileName) {
        String safe = ConfigProfileManager.sanitizeProfileName(profileName);
        if (safe.isBlank()) return false;

        boolean ok = ConfigProfileManager.writeProfile(FOLDER, safe, PunchyTuningConfig.captureCurrentTuning());
        if (ok) {
            ConfigProfileManager.setActiveProfileName(FOLDER, safe);
        }
        return ok;
    }

    /** Makes the named profile the active one and applies it over the packs' tuning. */
    public static boolean loadProfile(String profileName) {
        String safe = ConfigProfileManager.sanitizeProfileName(profileName);
        if (safe.isBlank() || ConfigProfileManager.readProfile(FOLDER, safe, JsonObject.class) == null) {
            return false;
        }
        ConfigProfileManager.setActiveProfileName(FOLDER, safe);
        PunchyTuningConfig.reloadActiveProfileFast(resourceManager());
        return true;
    }

    /** Deletes a profile; deleting the active one returns the tuning to the packs' defaults. */
    public static boolean deleteProfile(String profileName) {
        boolean wasActive = ConfigProfileManager.sanitizeProfileName(profileName).equals(getActiveProfileName());
        boolean deleted = ConfigProfileManager.deleteProfile(FOLDER, profileName);
        if (deleted && wasActive) {
            PunchyTuningConfig.reloadActiveProfileFast(resourceManager());
        }
        return deleted;
    }

    /** Leaves the active profile (the file stays) and applies the packs' tuning alone. */
    public static boolean unloadActiveProfileToDefault() {
        ConfigProfileManager.setActiveProfileName(FOLDER, null);
        PunchyTuningConfig.reloadActiveProfileFast(resourceManager());
        return getActiveProfileName() == null;
    }

    /** The active profile's content, or null when none is active or its file is gone. */
    public static JsonObject readActiveProfile() {
        String active = getActiveProfileName();
        return active == null ? null : ConfigProfileManager.readProfile(FOLDER, active, JsonObject.class);
    }

    private static class_3300 resourceManager() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.method_1478();
    }
}
