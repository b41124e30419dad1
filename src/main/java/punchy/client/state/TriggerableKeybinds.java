/*
 * Turns custom animation entries whose type is "triggerable" into class_304 key mappings:
 * registerWhenReady creates one Binding per derived id and puts the active ones into the options'
 * key mapping array through OptionsAccessor, and tick() retries that until it succeeds. tick()
 * also does edge detection, filling PRESSED_IDS with ids whose key went down this tick, which
 * wasPressed reads. Chosen keys are read once from triggerable-keybindings.json under
 * field_1697/config/punchy and written back whenever a mapping's method_1428 value differs from
 * the stored one. Bindings are never removed from BINDINGS; ids missing from the current config
 * only drop out of ACTIVE_IDS.
 */
package punchy.client.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.OptionsAccessor;

/**
 * Registers triggerable animations as normal, user-editable keybindings.
 */
public final class TriggerableKeybinds {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String TRANSLATION_PREFIX = "key.punchy.triggerable.";
    private static final String CATEGORY = "key.categories.punchy.tuning";
    /**
     * Kept across reloads, so a mapping and its chosen key survive an entry being removed and
     * added again.
     */
    private static final Map<String, Binding> BINDINGS = new LinkedHashMap<>();
    private static final Set<String> ACTIVE_IDS = new LinkedHashSet<>();
    private static final Set<String> PRESSED_IDS = new LinkedHashSet<>();
    /**
     * Binding id to the key string from method_1428, as stored in the JSON file.
     */
    private static final Map<String, String> PERSISTED_KEYS = new LinkedHashMap<>();
    private static boolean persistenceLoaded;
    /**
     * Stays true while the options are unavailable or not an OptionsAccessor, so tick() keeps
     * calling registerWhenReady.
     */
    private static boolean registrationPending;

    private TriggerableKeybinds() {
    }

    public static void reload() {
        registrationPending = true;
        registerWhenReady();
    }

    private static void registerWhenReady() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null) {
            return;
        }

        loadPersistedKeys(client);
        Map<String, TriggerDefinition> definitions = collectDefinitions();
        // Rebuilt on every pass, so only ids present in the current config count as active.
        ACTIVE_IDS.clear();

        for (TriggerDefinition definition : definitions.values()) {
            Binding binding = BINDINGS.get(definition.id());
            // A new mapping gets the definition's default key and then any stored key; an existing
            // mapping keeps its current key and only its title is refreshed.
            if (binding == null) {
                class_304 mapping = new class_304(
                    translationKey(definition.id()),
                    TriggerableKeyResolver.resolveKeyCode(definition.defaultKey()),
                    CATEGORY
                );
                restorePersistedKey(mapping, definition.id());
                binding = new Binding(definition.id(), mapping, definition.title());
                BINDINGS.put(definition.id(), binding);
            } else {
                binding.title = definition.title();
            }
            ACTIVE_IDS.add(definition.id());
        }

        registrationPending = !synchronizeControlsMenu(client);
    }

    public static void tick() {
        if (registrationPending) {
            registerWhenReady();
        }

        // Holds presses for the current tick only.
        PRESSED_IDS.clear();
        for (Binding binding : BINDINGS.values()) {
            boolean down = binding.mapping.method_1434();
            // Rising edge only; wasDown is updated for inactive bindings too, so a key held while
            // its id becomes active again does not count as a fresh press.
            if (ACTIVE_IDS.contains(binding.id) && down && !binding.wasDown) {
                PRESSED_IDS.add(binding.id);
            }
            binding.wasDown = down;
        }
        saveRemappedKeysIfNeeded();
    }

    static boolean wasPressed(PunchyTuningConfig.CustomAnimationEntry entry) {
        String id = idFor(entry);
        return id != null && ACTIVE_IDS.contains(id) && PRESSED_IDS.contains(id);
    }

    static boolean hasBinding(PunchyTuningConfig.CustomAnimationEntry entry) {
        String id = idFor(entry);
        return id != null && ACTIVE_IDS.contains(id) && BINDINGS.containsKey(id);
    }

    static boolean matches(PunchyTuningConfig.CustomAnimationEntry entry, String bindingId) {
        return bindingId != null && bindingId.equals(idFor(entry));
    }

    static String idFor(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (!isTriggerable(entry)) {
            return null;
        }
        // Fallback order is id, name, animation, then key; the first non-blank one is used.
        String requested = entry.id;
        if (requested == null || requested.isBlank()) {
            requested = entry.name;
        }
        if (requested == null || requested.isBlank()) {
            requested = entry.animation;
        }
        if (requested == null || requested.isBlank()) {
            requested = entry.key;
        }
        if (requested == null || requested.isBlank()) {
            return null;
        }

        // For example " Foo:Bar/Baz!" becomes "foo_bar_baz_": trimmed, lowercased, ':' to '_', '!'
        // to '_', then '/' to '_'; entries that differ only in such characters share one id.
        String normalized = requested.trim()
            .toLowerCase(Locale.ROOT)
            .replace(':', '_')
            .replaceAll("[^a-z0-9._/-]", "_")
            .replace('/', '_');
        return normalized.isBlank() ? null : normalized;
    }

    public static String getTitle(String translationKey) {
        if (translationKey == null || !translationKey.startsWith(TRANSLATION_PREFIX)) {
            return null;
        }
        Binding binding = BINDINGS.get(translationKey.substring(TRANSLATION_PREFIX.length()));
        return binding == null ? null : binding.title;
    }

    private static Map<String, TriggerDefinition> collectDefinitions() {
        Map<String, TriggerDefinition> definitions = new LinkedHashMap<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : ToolTuning.getAllCustomAnimations()) {
            String id = idFor(entry);
            // Entries without a key are skipped even when triggerable; with a repeated id the
            // first entry wins.
            if (id == null || entry.key == null || entry.key.isBlank()) {
                continue;
            }
            definitions.putIfAbsent(id, new TriggerDefinition(id, displayTitle(entry), entry.key));
        }
        return definitions;
    }

    private static boolean isTriggerable(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null
            && entry.type != null
            && "triggerable".equalsIgnoreCase(entry.type.trim());
    }

    private static String displayTitle(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry.title != null && !entry.title.isBlank()) {
            return entry.title.trim();
        }
        String name = entry.name;
        if (name == null || name.isBlank()) {
            name = entry.animation;
        }
        if (name == null || name.isBlank()) {
            name = entry.id;
        }
        return name == null || name.isBlank() ? "Triggerable animation" : name.trim();
    }

    private static String translationKey(String id) {
        return TRANSLATION_PREFIX + id;
    }

    private static boolean synchronizeControlsMenu(class_310 client) {
        if (!(client.field_1690 instanceof OptionsAccessor options)) {
            return false;
        }

        List<class_304> mappings = new ArrayList<>(List.of(options.punchy$getKeyMappings()));
        // Removes every mapping whose translation key has the prefix before adding the active
        // ones, so syncing again does not create duplicates and inactive bindings leave the list.
        mappings.removeIf(TriggerableKeybinds::isPunchyTriggerableMapping);
        for (String id : ACTIVE_IDS) {
            Binding binding = BINDINGS.get(id);
            if (binding != null) {
                mappings.add(binding.mapping);
            }
        }
        options.punchy$setKeyMappings(mappings.toArray(class_304[]::new));
        class_304.method_1426();
        return true;
    }

    private static boolean isPunchyTriggerableMapping(class_304 mapping) {
        return mapping != null && mapping.method_1431().startsWith(TRANSLATION_PREFIX);
    }

    private static void loadPersistedKeys(class_310 client) {
        // The flag is set before reading, so a missing or unreadable file is not tried again and
        // PERSISTED_KEYS stays empty.
        if (persistenceLoaded) {
            return;
        }
        persistenceLoaded = true;

        Path path = storagePath(client);
        if (path == null || !Files.isRegularFile(path)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // Values that are not primitives are skipped.
                if (entry.getValue().isJsonPrimitive()) {
                    PERSISTED_KEYS.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void restorePersistedKey(class_304 mapping, String id) {
        String serialized = PERSISTED_KEYS.get(id);
        if (serialized == null || serialized.isBlank()) {
            return;
        }
        try {
            // A stored string that fails to parse leaves the default key in place.
            mapping.method_1422(class_3675.method_15981(serialized));
        } catch (RuntimeException ignored) {
        }
    }

    private static void saveRemappedKeysIfNeeded() {
        class_310 client = class_310.method_1551();
        // No save happens before the load has run, so an empty PERSISTED_KEYS cannot overwrite the
        // file.
        if (client == null || !persistenceLoaded) {
            return;
        }

        boolean changed = false;
        for (Binding binding : BINDINGS.values()) {
            String current = binding.mapping.method_1428();
            // Inactive bindings are compared too, so their keys are also written.
            if (!current.equals(PERSISTED_KEYS.get(binding.id))) {
                PERSISTED_KEYS.put(binding.id, current);
                changed = true;
            }
        }
        if (!changed) {
            return;
        }

        Path path = storagePath(client);
        if (path == null) {
            return;
        }
        try {
            // If the write fails, PERSISTED_KEYS is already updated, so the file is not written
            // again until some key changes.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(PERSISTED_KEYS, writer);
            }
        } catch (Exception ignored) {
        }
    }

    private static Path storagePath(class_310 client) {
        // With field_1697 null there is no path, and nothing is loaded or saved.
        return client.field_1697 == null
            ? null
            : client.field_1697.toPath().resolve("config").resolve("punchy").resolve("triggerable-keybindings.json");
    }

    private record TriggerDefinition(String id, String title, String defaultKey) {
    }

    private static final class Binding {
        private final String id;
        private final class_304 mapping;
        private String title;
        /**
         * Key state from the previous tick, used for edge detection in tick().
         */
        private boolean wasDown;

        private Binding(String id, class_304 mapping, String title) {
            this.id = id;
            this.mapping = mapping;
            this.title = title;
        }
    }
}
