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

final class ConfigProfileManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";
    private static final String ACTIVE_PROFILE_FILE = "active_profile.txt";

    private ConfigProfileManager() {}

    static Path profilesDirectoryPath() {
        class_310 client = class_310.method_1551();
        Path configDir = client != null
                ? client.field_1697.toPath().resolve("config")
                : Path.of("config");
        return configDir.resolve("punchy").resolve("config_profiles");
    }

    static List<String> listProfiles() {
        Path dir = profilesDirectoryPath();
        List<String> result = new ArrayList<>();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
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

        Path file = profilePath(safe);
        try {
            Files.createDirectories(file.getParent());
            PunchyConfig.Data snapshot = GSON.fromJson(GSON.toJson(data), PunchyConfig.Data.class);
            if (snapshot == null) return false;
            snapshot.animationPackSelections = new LinkedHashMap<>();
            snapshot.animationPackTypeSelections = new LinkedHashMap<>();
            snapshot.mixSpecificForceOverride = new LinkedHashMap<>();
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(snapshot, writer);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    static PunchyConfig.Data load(String profileName) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank()) return null;

        Path file = profilePath(safe);
        if (!Files.isRegularFile(file)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            return GSON.fromJson(reader, PunchyConfig.Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean deleteProfile(String profileName) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank()) return false;

        Path file = profilePath(safe);

        try {
            boolean deleted = Files.deleteIfExists(file);

            if (deleted) {
                String active = getActiveProfileName();
                if (safe.equals(active)) {
                    setActiveProfileName(null);
                }
            }

            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    static String getActiveProfileName() {
        Path file = activeProfilePath();
        if (!Files.isRegularFile(file)) return null;
        try {
            String raw = Files.readString(file);
            String safe = sanitizeProfileName(raw);
            return safe.isBlank() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    static void setActiveProfileName(String profileName) {
        Path file = activeProfilePath();

        String safe = sanitizeProfileName(profileName);

        try {
            Files.createDirectories(file.getParent());

            if (safe.isBlank()) {
                Files.deleteIfExists(file);
                return;
            }

            Files.writeString(file, safe);

        } catch (IOException ignored) {
        }
    }

    static String sanitizeProfileName(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.isBlank()) return "";
        value = value.replaceAll("[\\\\/:*?\"<>|]", "_");
        value = value.replaceAll("\\s+", "_");
        if (value.length() > 64) {
            value = value.substring(0, 64);
        }
        return value;
    }

    private static Path profilePath(String safeName) {
        return profilesDirectoryPath().resolve(safeName + EXTENSION);
    }

    private static Path activeProfilePath() {
        return profilesDirectoryPath().resolve(ACTIVE_PROFILE_FILE);
    }

    private static String stripExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) return "";
        if (fileName.endsWith(EXTENSION)) {
            return fileName.substring(0, fileName.length() - EXTENSION.length());
        }
        return fileName;
    }
}
