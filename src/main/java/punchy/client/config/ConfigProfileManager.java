/*
 * Stores named settings profiles as pretty-printed JSON files, plus a small text file naming the
 * active profile, inside one folder per profile kind under config/punchy. Every method that takes
 * a profile name sanitizes it first, so a profile is always addressed as <folder>/<sanitized
 * name>.json, and the pointer file holds that same form. The package-private overloads fix the
 * folder to config_profiles and the type to PunchyConfig.Data; the public ones take any folder
 * and, for reading and writing, any type Gson can map. Caught I/O failures come back as false,
 * null or a partial list, and deleting the active profile also clears the pointer.
 */
package punchy.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_310;

import punchy.config.PunchyConfig;

/**
 * Config profiles, one JSON file each under config/punchy/config_profiles, with the active one named in
 * active_profile.txt. The folder helpers taking a folder name serve the other kinds of profiles (tuning, mixes),
 * kept the same way in a folder of their own under config/punchy.
 */
public final class ConfigProfileManager {
    /**
     * One instance does all serializing and parsing, including the deep copy in saveCurrentAs.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";
    private static final String ACTIVE_PROFILE_FILE = "active_profile.txt";
    private static final String CONFIG_PROFILES_FOLDER = "config_profiles";

    private ConfigProfileManager() {}

    static Path profilesDirectoryPath() {
        return profilesDirectoryPath(CONFIG_PROFILES_FOLDER);
    }

    /**
     * Resolves against client.field_1697 when class_310.method_1551() returns a client, otherwise
     * against a relative config path. For example, config_profiles gives
     * config/punchy/config_profiles. The folder is not created here.
     */
    public static Path profilesDirectoryPath(String folderName) {
        class_310 client = class_310.method_1551();
        Path configDir = client != null
                ? client.field_1697.toPath().resolve("config")
                : Path.of("config");
        return configDir.resolve("punchy").resolve(folderName);
    }

    static List<String> listProfiles() {
        return listProfiles(CONFIG_PROFILES_FOLDER);
    }

    public static List<String> listProfiles(String folderName) {
        Path dir = profilesDirectoryPath(folderName);
        List<String> result = new ArrayList<>();
        try {
            // Creating the folder first means a missing folder gives an empty list instead of an
            // error from Files.list.
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                // For example, A.json, b.json, notes.txt and active_profile.txt give [A, b].
                // Natural String order is case-sensitive, so uppercase names sort first, and a
                // file named just .json strips to blank and is dropped.
                stream
                        .filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.endsWith(EXTENSION))
                        .map(ConfigProfileManager::stripExtension)
                        .filter(name -> !name.isBlank())
                        .sorted(Comparator.naturalOrder())
                        .forEach(result::add);
            }
        } catch (IOException ignored) {
            // On I/O errors, return what was collected so far.
        }
        return result;
    }

    static boolean saveCurrentAs(String profileName, PunchyConfig.Data data) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank() || data == null) return false;

        // The JSON round trip produces an independent copy, so clearing the maps below leaves the
        // caller's data untouched.
        PunchyConfig.Data snapshot = GSON.fromJson(GSON.toJson(data), PunchyConfig.Data.class);
        if (snapshot == null) return false;
        // These three maps are always saved empty, so a config profile carries no pack selections
        // or mix force overrides.
        snapshot.animationPackSelections = new LinkedHashMap<>();
        snapshot.animationPackTypeSelections = new LinkedHashMap<>();
        snapshot.mixSpecificForceOverride = new LinkedHashMap<>();
        // writeProfile sanitizes again, which leaves an already-sanitized name unchanged.
        return writeProfile(CONFIG_PROFILES_FOLDER, safe, snapshot);
    }

    /** Writes data as the named profile of a folder; false when the name is blank or the file can't be written. */
    public static boolean writeProfile(String folderName, String profileName, Object data) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank() || data == null) return false;

        Path file = profilePath(folderName, safe);
        try {
            Files.createDirectories(file.getParent());
            // newBufferedWriter with no options creates or truncates the file, so saving under an
            // existing name replaces that profile.
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(data, writer);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    static PunchyConfig.Data load(String profileName) {
        return readProfile(CONFIG_PROFILES_FOLDER, profileName, PunchyConfig.Data.class);
    }

    /** Reads the named profile of a folder, or null when it is missing or unreadable. */
    public static <T> T readProfile(String folderName, String profileName, Class<T> type) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank()) return null;

        Path file = profilePath(folderName, safe);
        if (!Files.isRegularFile(file)) {
            return null;
        }

        // Catching Exception instead of only IOException also turns malformed or mismatched JSON
        // into null.
        try (Reader reader = Files.newBufferedReader(file)) {
            return GSON.fromJson(reader, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean deleteProfile(String profileName) {
        return deleteProfile(CONFIG_PROFILES_FOLDER, profileName);
    }

    public static boolean deleteProfile(String folderName, String profileName) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank()) return false;

        Path file = profilePath(folderName, safe);

        try {
            // deleteIfExists returns false for a missing file, which callers see the same way as a
            // failed delete.
            boolean deleted = Files.deleteIfExists(file);

            if (deleted) {
                String active = getActiveProfileName(folderName);
                // Both sides are in sanitized form, so deleting "my cfg" clears a pointer that
                // holds my_cfg.
                if (safe.equals(active)) {
                    setActiveProfileName(folderName, null);
                }
            }

            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    static String getActiveProfileName() {
        return getActiveProfileName(CONFIG_PROFILES_FOLDER);
    }

    public static String getActiveProfileName(String folderName) {
        Path file = activeProfilePath(folderName);
        if (!Files.isRegularFile(file)) return null;
        try {
            // The contents are re-sanitized, so a trailing newline or hand-added spaces are
            // trimmed. A blank file reads as no active profile.
            String raw = Files.readString(file);
            String safe = sanitizeProfileName(raw);
            return safe.isBlank() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    static void setActiveProfileName(String profileName) {
        setActiveProfileName(CONFIG_PROFILES_FOLDER, profileName);
    }

    public static void setActiveProfileName(String folderName, String profileName) {
        Path file = activeProfilePath(folderName);

        String safe = sanitizeProfileName(profileName);

        try {
            Files.createDirectories(file.getParent());

            // A null or blank name removes the pointer file; deleteProfile relies on this to clear
            // the active profile.
            if (safe.isBlank()) {
                Files.deleteIfExists(file);
                return;
            }

            Files.writeString(file, safe);

        } catch (IOException ignored) {
        }
    }

    /**
     * Example: "  my cfg: v2 " trims to "my cfg: v2", the colon turns it into "my cfg_ v2", and
     * whitespace runs then give "my_cfg__v2". The 64-character cut happens after replacement, and
     * applying the method twice gives the same result.
     */
    public static String sanitizeProfileName(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.isBlank()) return "";
        // Each backslash, slash, colon, asterisk, question mark, quote, angle bracket and bar
        // becomes an underscore. The result therefore has no path separator and resolves to a file
        // directly in the folder.
        value = value.replaceAll("[\\\\/:*?\"<>|]", "_");
        value = value.replaceAll("\\s+", "_");
        if (value.length() > 64) {
            value = value.substring(0, 64);
        }
        return value;
    }

    private static Path profilePath(String folderName, String safeName) {
        return profilesDirectoryPath(folderName).resolve(safeName + EXTENSION);
    }

    private static Path activeProfilePath(String folderName) {
        return profilesDirectoryPath(folderName).resolve(ACTIVE_PROFILE_FILE);
    }

    /**
     * listProfiles only passes names that already end in .json. The other branches return any
     * other input as it is, or empty for null or blank.
     */
    private static String stripExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) return "";
        if (fileName.endsWith(EXTENSION)) {
            return fileName.substring(0, fileName.length() - EXTENSION.length());
        }
        return fileName;
    }
}
