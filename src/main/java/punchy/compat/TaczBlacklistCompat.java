/*
 * Exposes TACZ guns by reflection as named entries and as extra string keys on item stacks.
 * collectGunEntries turns TACZ's client gun index into VirtualEntry records holding a lowercased
 * id and namespace, a display name, the type "gun" and an icon stack. appendVirtualKeys adds the
 * gun id of a stack to a caller-supplied key set. Each public entry point first checks that the
 * tacz mod is loaded. Any reflection failure yields an empty list, an empty stack or null instead
 * of an exception.
 */
package punchy.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import punchy.platform.Services;

public final class TaczBlacklistCompat {
    private static final String TACZ_MOD_ID = "tacz";
    private static final String TIMELESS_API_CLASS = "com.tacz.guns.api.TimelessAPI";
    private static final String GUN_ITEM_MANAGER_CLASS = "com.tacz.guns.api.item.gun.GunItemManager";
    private static final String GUN_ITEM_INTERFACE = "com.tacz.guns.api.item.IGun";
    private static final String CLIENT_GUN_INDEX_CLASS = "com.tacz.guns.client.resource.index.ClientGunIndex";
    private static final String REGISTRY_OBJECT_CLASS = "net.minecraftforge.registries.RegistryObject";
    /**
     * Fallback item id, used for the icon when a gun's own registered item cannot be found.
     */
    private static final String GUN_BASE_ITEM_ID = "tacz:modern_kinetic_gun";

    private TaczBlacklistCompat() {
    }

    public static boolean isAvailable() {
        // Not cached: the platform is asked on every call.
        return Services.PLATFORM != null && Services.PLATFORM.isModLoaded(TACZ_MOD_ID);
    }

    public static List<VirtualEntry> collectGunEntries() {
        if (!isAvailable()) {
            return List.of();
        }

        try {
            Class<?> timelessApiClass = Class.forName(TIMELESS_API_CLASS);
            Method getAllClientGunIndexMethod = timelessApiClass.getMethod("getAllClientGunIndex");
            // The result must be an Iterable of Map.Entry whose key is a class_2960 and whose
            // value is the gun's index object; any other element is skipped.
            Object rawEntries = getAllClientGunIndexMethod.invoke(null);
            if (!(rawEntries instanceof Iterable<?> iterable)) {
                return List.of();
            }

            List<VirtualEntry> entries = new ArrayList<>();
            for (Object rawEntry : iterable) {
                if (!(rawEntry instanceof Map.Entry<?, ?> entry)) {
                    continue;
                }

                class_2960 id = asResourceLocation(entry.getKey());
                if (id == null) {
                    continue;
                }

                String displayName = resolveGunDisplayName(entry.getValue(), id);
                class_1799 icon = createGunIconStack(id);
                // The id and namespace are lowercased with Locale.ROOT so case mapping does not
                // depend on the default locale.
                entries.add(new VirtualEntry(
                        id.toString().toLowerCase(Locale.ROOT),
                        id.method_12836().toLowerCase(Locale.ROOT),
                        displayName,
                        "gun",
                        icon
                ));
            }
            return entries;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Does nothing for an empty stack; otherwise adds the gun id's toString as-is, without the
     * lowercasing applied in collectGunEntries.
     */
    public static void appendVirtualKeys(class_1799 stack, Set<String> keys) {
        if (!isAvailable() || stack == null || stack.method_7960() || keys == null) {
            return;
        }

        class_2960 gunId = resolveGunId(stack);
        if (gunId != null) {
            keys.add(gunId.toString());
        }
    }

    /**
     * The index's getName is used only when it returns a non-blank String; otherwise the name is
     * built from the id path, so "ak47_mk-2" becomes "Ak47 Mk 2".
     */
    private static String resolveGunDisplayName(Object clientGunIndex, class_2960 id) {
        if (clientGunIndex != null) {
            try {
                Class<?> clientGunIndexClass = Class.forName(CLIENT_GUN_INDEX_CLASS);
                if (clientGunIndexClass.isInstance(clientGunIndex)) {
                    Method getNameMethod = clientGunIndexClass.getMethod("getName");
                    Object nameValue = getNameMethod.invoke(clientGunIndex);
                    if (nameValue instanceof String name && !name.isBlank()) {
                        return name;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return humanizePath(id.method_12832());
    }

    /**
     * Icon order: the gun's own registered item, then the fixed base gun item, then the
     * class_1802.field_8399 item, which is never empty.
     */
    private static class_1799 createGunIconStack(class_2960 gunId) {
        class_1799 byRegisteredGun = createRegisteredGunStack(gunId);
        if (!byRegisteredGun.method_7960()) {
            return byRegisteredGun;
        }

        class_1799 fallback = createFallbackGunBaseStack();
        if (!fallback.method_7960()) {
            return fallback;
        }

        return new class_1799(class_1802.field_8399);
    }

    /**
     * Looks the gun up by its full id string. The result must be an instance of RegistryObject
     * whose get returns a class_1792; if that class cannot be loaded, the catch returns an empty
     * stack.
     */
    private static class_1799 createRegisteredGunStack(class_2960 gunId) {
        try {
            Class<?> gunItemManagerClass = Class.forName(GUN_ITEM_MANAGER_CLASS);
            Method getGunItemRegistryObjectMethod = gunItemManagerClass.getMethod("getGunItemRegistryObject", String.class);
            Object registryObject = getGunItemRegistryObjectMethod.invoke(null, gunId.toString());
            if (registryObject == null) {
                return class_1799.field_8037;
            }

            Class<?> registryObjectClass = Class.forName(REGISTRY_OBJECT_CLASS);
            if (!registryObjectClass.isInstance(registryObject)) {
                return class_1799.field_8037;
            }

            Method getMethod = registryObjectClass.getMethod("get");
            Object itemObject = getMethod.invoke(registryObject);
            if (!(itemObject instanceof class_1792 item)) {
                return class_1799.field_8037;
            }

            class_1799 stack = item.method_7854();
            return stack == null ? class_1799.field_8037 : stack;
        } catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    private static class_1799 createFallbackGunBaseStack() {
        try {
            // Reads the item registry in class_7923.field_41178 by the fixed id; an absent entry
            // leaves the Optional empty.
            Optional<class_1792> baseItem = class_7923.field_41178.method_17966(class_2960.method_60654(GUN_BASE_ITEM_ID));
            if (baseItem.isPresent()) {
                class_1799 stack = baseItem.get().method_7854();
                return stack == null ? class_1799.field_8037 : stack;
            }
        } catch (Throwable ignored) {
        }
        return class_1799.field_8037;
    }

    /**
     * getIGunOrNull is static and returns null for a stack that is not a gun; getGunId is then
     * invoked on the returned accessor, and its result must be a class_2960.
     */
    private static class_2960 resolveGunId(class_1799 stack) {
        try {
            Class<?> gunInterfaceClass = Class.forName(GUN_ITEM_INTERFACE);
            Method getIGunOrNullMethod = gunInterfaceClass.getMethod("getIGunOrNull", class_1799.class);
            Object gunAccessor = getIGunOrNullMethod.invoke(null, stack);
            if (gunAccessor == null) {
                return null;
            }

            Method getGunIdMethod = gunInterfaceClass.getMethod("getGunId", class_1799.class);
            Object gunId = getGunIdMethod.invoke(gunAccessor, stack);
            return asResourceLocation(gunId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static class_2960 asResourceLocation(Object value) {
        return value instanceof class_2960 id ? id : null;
    }

    /**
     * Splits on runs of underscores or hyphens, uppercases the first character of each token,
     * leaves the rest unchanged and joins the tokens with single spaces, so "m4a1_carbine" becomes
     * "M4a1 Carbine".
     */
    private static String humanizePath(String path) {
        if (path == null || path.isBlank()) {
            return "Unknown TACZ Gun";
        }

        String[] tokens = path.split("[_\\-]+");
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) {
            // A leading separator produces an empty first token, which is skipped here.
            if (token == null || token.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(token.charAt(0)));
            if (token.length() > 1) {
                builder.append(token.substring(1));
            }
        }

        // If no token survives, as with "__", the path is returned unchanged.
        return builder.length() > 0 ? builder.toString() : path;
    }

    public record VirtualEntry(String id, String namespace, String displayName, String type, class_1799 icon) {
        public String searchName() {
            // Joins every text field and lowercases the result, so display name "AK 47" with id
            // "tacz:ak47" gives "ak 47 tacz:ak47 tacz gun".
            return (displayName + " " + id + " " + namespace + " " + type).toLowerCase(Locale.ROOT);
        }
    }
}
