package punchy.client.tuning;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_3300;

import punchy.client.config.ConfigProfileManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * "Mix the packs" profiles: the pack chosen for each slot (and type), as PunchyConfig keeps them, one JSON file each
 * under config/punchy/mix_profiles, the active one named in active_profile.txt there.
 */
public final class MixProfileManager {
    private static final String FOLDER = "mix_profiles";
    private static boolean restoredForStartup = false;

    private MixProfileManager() {}

    private static final class MixProfile {
        Map<String, String> animationPackSelections = new LinkedHashMap<>();
        Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        Map<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    public static Path profilesDirectoryPath() {
        return ConfigProfileManager.profilesDirectoryPath(FOLDER);
    }

    public static List<String> listProfiles() {
        return ConfigProfileManager.listProfiles(FOLDER);
    }

    public static String getActiveProfileName() {
        return ConfigProfileManager.getActiveProfileName(FOLDER);
    }

    /** Saves the current choices as the named profile and makes it the active one. */
    public static boolean saveCurrentAs(String profileName) {
        String safe = ConfigProfileManager.sanitizeProfileName(profileName);
        if (safe.isBlank()) return false;

        PunchyConfig.Data data = PunchyConfig.snapshot();
        MixProfile profile = new MixProfile();
        profile.animationPackSelections.putAll(data.animationPackSelections);
        profile.animationPackTypeSelections.putAll(data.animationPackTypeSelections);
        profile.mixSpecificForceOverride.putAll(data.mixSpecificForceOverride);
        boolean ok = ConfigProfileManager.writeProfile(FOLDER, safe, profile);
        if (ok) {
            ConfigProfileManager.setActiveProfileName(FOLDER, safe);
        }
        return ok;
    }

    /** Puts the named profile's choices in the config, makes it active and applies them. */
    public static boolean loadProfile(String profileName) {
        String safe = ConfigProfileManager.sanitizeProfileName(profileName);
        MixProfile profile = safe.isBlank() ? null : ConfigProfileManager.readProfile(FOLDER, safe, MixProfile.class);
        if (profile == null) {
            return false;
        }
        applyToConfig(profile);
        ConfigProfileManager.setActiveProfileName(FOLDER, safe);
        PunchyTuningConfig.reloadActiveProfileFast(resourceManager());
        return true;
    }

    public static boolean deleteProfile(String profileName) {
        return ConfigProfileManager.deleteProfile(FOLDER, profileName);
    }

    /** Leaves the active profile (the file stays) and goes back to resource pack order. */
    public static boolean unloadActiveProfileToDefault() {
        ConfigProfileManager.setActiveProfileName(FOLDER, null);
        PunchyConfig.clearAnimationPackSelections();
        PunchyTuningConfig.reloadActiveProfileFast(resourceManager());
        return getActiveProfileName() == null;
    }

    /**
     * At the first resource load of a session, puts the active profile's choices back in the config (a config
     * profile or a fresh config may have lost them); later reloads keep the choices made since. An active profile
     * whose file is gone is dropped.
     */
    public static void restoreActiveProfileForStartup() {
        if (restoredForStartup) {
            return;
        }
        restoredForStartup = true;
        String active = getActiveProfileName();
        if (active == null) {
            return;
        }
        MixProfile profile = ConfigProfileManager.readProfile(FOLDER, active, MixProfile.class);
        if (profile == null) {
            ConfigProfileManager.setActiveProfileName(FOLDER, null);
            return;
        }
        applyToConfig(profile);
    }

    private static void applyToConfig(MixProfile profile) {
        PunchyConfig.replaceAnimationPackSelections(
                profile.animationPackSelections,
                profile.animationPackTypeSelections,
                profile.mixSpecificForceOverride);
    }

    private static class_3300 resourceManager() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.method_1478();
    }
}
