package punchy.client.render;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * One profile store shared by the proxy tunings ({@link ChestProxyTuning}, {@link FluidProxyTuning},
 * {@link EnchantParticleProxyTuning}, {@link PaddleProxyTuning}, {@link FishingLineProxyTuning}).
 *
 * <p>Each store keeps one live profile per kind (per hand when the store is handed, the left hand
 * defaulting to the mirror of the right, as in {@link ToolTuning}). {@code get} hands out the live
 * profile: the tuning key bindings and the workbench edit its fields in place and the renderers read
 * them on the next frame. {@code reset} copies the default back into the live profile.
 *
 * <p>Saving follows ToolTuning and ArmToolTuning: the stores stay in memory, and the tuning config
 * writes them into the tuning profile (Gson, the same {@code offX ... scale} and {@code right}/{@code left}
 * keys) with {@link #toJsonAll()}, reads them back with {@link #applyJsonAll(JsonObject)} and puts the
 * defaults back with {@link #resetAllDefaults()}.
 */
public final class ProxyTuningStore<K extends Enum<K>, P extends ProxyTuningStore.Profile> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Transform of a proxy: translation, rotation in degrees (X, then Y, then Z) and a uniform scale. */
    public static class Profile {
        public float offX, offY, offZ;
        public float rotX, rotY, rotZ;
        public float scale;

        public Profile(float offX, float offY, float offZ,
                       float rotX, float rotY, float rotZ,
                       float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
        }

        public void copyFrom(Profile other) {
            if (other == null) {
                return;
            }
            this.offX = other.offX;
            this.offY = other.offY;
            this.offZ = other.offZ;
            this.rotX = other.rotX;
            this.rotY = other.rotY;
            this.rotZ = other.rotZ;
            this.scale = other.scale;
        }
    }

    /** Builds a store's profile type from its seven values (the Profile constructors match it). */
    @FunctionalInterface
    public interface Factory<P extends Profile> {
        P create(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale);
    }

    private final String name;
    private final Class<K> kindType;
    private final boolean handed;
    private final Factory<P> factory;
    private final Function<K, P> defaults;
    private final EnumMap<K, P> right;
    private final EnumMap<K, P> left;

    public ProxyTuningStore(String name, Class<K> kindType, boolean handed,
                            Factory<P> factory, Function<K, P> defaults) {
        this.name = name;
        this.kindType = kindType;
        this.handed = handed;
        this.factory = factory;
        this.defaults = defaults;
        this.right = new EnumMap<>(kindType);
        this.left = new EnumMap<>(kindType);
        resetDefaults();
    }

    public String name() {
        return name;
    }

    // -------- defaults --------

    /** Right-hand (or only) default of a kind, as a fresh profile. */
    public P defaultProfile(K kind, boolean leftHand) {
        P base = defaults.apply(kind);
        if (base == null) {
            base = factory.create(0f, 0f, 0f, 0f, 0f, 0f, 1.0f);
        }
        return handed && leftHand ? mirror(base) : base;
    }

    public void resetDefaults() {
        right.clear();
        left.clear();
        for (K kind : kindType.getEnumConstants()) {
            right.put(kind, defaultProfile(kind, false));
            if (handed) {
                left.put(kind, defaultProfile(kind, true));
            }
        }
    }

    // -------- get/apply --------

    /** The live profile (edited in place by the tuning tools, read every frame by the renderers). */
    public P get(K kind, boolean leftHand) {
        if (kind == null) {
            return null;
        }
        return (handed && leftHand ? left : right).get(kind);
    }

    /** Copies the given values into the live profile. */
    public void apply(K kind, boolean leftHand, Profile values) {
        P dst = get(kind, leftHand);
        if (dst != null && values != null && dst != values) {
            dst.copyFrom(values);
        }
    }

    /** Copies the default back into the live profile. */
    public void reset(K kind, boolean leftHand) {
        P dst = get(kind, leftHand);
        if (dst != null) {
            dst.copyFrom(defaultProfile(kind, leftHand));
        }
    }

    /** Same mirror as {@link ToolTuning.Profile#mirror()}: X offset, Y and Z rotations flip sign (0 stays +0). */
    public P mirror(Profile src) {
        if (src == null) {
            return null;
        }
        return factory.create(0f - src.offX, src.offY, src.offZ, src.rotX, 0f - src.rotY, 0f - src.rotZ, src.scale);
    }

    // -------- JSON --------

    /** {"kind": profile} for a store without hands, {"kind": {"right": profile, "left": profile}} otherwise. */
    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        for (K kind : kindType.getEnumConstants()) {
            String key = kind.name().toLowerCase(Locale.ROOT);
            if (handed) {
                JsonObject hands = new JsonObject();
                hands.add("right", profileToJson(get(kind, false)));
                hands.add("left", profileToJson(get(kind, true)));
                out.add(key, hands);
            } else {
                out.add(key, profileToJson(get(kind, false)));
            }
        }
        return out;
    }

    /** Applies what the object holds over the live profiles; missing kinds and values are left as they are. */
    public void applyJson(JsonObject json) {
        if (json == null) {
            return;
        }
        for (K kind : kindType.getEnumConstants()) {
            JsonObject entry = objectOrNull(json.get(kind.name().toLowerCase(Locale.ROOT)));
            if (entry == null) {
                continue;
            }
            if (handed) {
                JsonObject r = objectOrNull(entry.get("right"));
                JsonObject l = objectOrNull(entry.get("left"));
                if (r == null && l == null) {
                    // A bare profile applies to the right hand and, mirrored, to the left.
                    profileFromJson(entry, get(kind, false));
                    get(kind, true).copyFrom(mirror(get(kind, false)));
                    continue;
                }
                profileFromJson(r, get(kind, false));
                profileFromJson(l, get(kind, true));
            } else {
                profileFromJson(entry, get(kind, false));
            }
        }
    }

    private static JsonObject profileToJson(Profile p) {
        return p == null ? new JsonObject() : GSON.toJsonTree(p).getAsJsonObject();
    }

    private static void profileFromJson(JsonObject obj, Profile dst) {
        if (obj == null || dst == null) {
            return;
        }
        dst.offX = getFloat(obj, "offX", dst.offX);
        dst.offY = getFloat(obj, "offY", dst.offY);
        dst.offZ = getFloat(obj, "offZ", dst.offZ);
        dst.rotX = getFloat(obj, "rotX", dst.rotX);
        dst.rotY = getFloat(obj, "rotY", dst.rotY);
        dst.rotZ = getFloat(obj, "rotZ", dst.rotZ);
        dst.scale = getFloat(obj, "scale", dst.scale);
    }

    private static float getFloat(JsonObject obj, String key, float def) {
        try {
            if (!obj.has(key)) return def;
            return obj.get(key).getAsFloat();
        } catch (Exception e) {
            return def;
        }
    }

    private static JsonObject objectOrNull(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    // -------- all proxy tunings --------

    public static List<ProxyTuningStore<?, ?>> all() {
        return List.of(
                ChestProxyTuning.STORE,
                FluidProxyTuning.STORE,
                EnchantParticleProxyTuning.STORE,
                PaddleProxyTuning.STORE,
                FishingLineProxyTuning.STORE
        );
    }

    public static void resetAllDefaults() {
        for (ProxyTuningStore<?, ?> store : all()) {
            store.resetDefaults();
        }
    }

    /** {"chest": ..., "fluid": ..., "enchant_particle": ..., "paddle": ..., "fishing_line": ...} */
    public static JsonObject toJsonAll() {
        JsonObject root = new JsonObject();
        for (ProxyTuningStore<?, ?> store : all()) {
            root.add(store.name(), store.toJson());
        }
        return root;
    }

    public static void applyJsonAll(JsonObject root) {
        if (root == null) {
            return;
        }
        for (ProxyTuningStore<?, ?> store : all()) {
            store.applyJson(objectOrNull(root.get(store.name())));
        }
    }
}
