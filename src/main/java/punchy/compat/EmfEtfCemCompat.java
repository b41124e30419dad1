/*
 * Clears and rebuilds a set of block targets whose proxy physics should be turned off on each
 * resource reload, when any of the listed model or texture mods is loaded. onResourceReload
 * records whether such a mod is present, then scans fixed resource folders through the manager.
 * For each file whose extension fits, the lowercased base name is checked for substrings, and each
 * hit adds a target to DISABLED. disableProxyPhysics later reads that shared static state, so its
 * answers reflect only the most recent reload, and before any reload it returns false.
 */
package punchy.compat;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2336;
import net.minecraft.class_2531;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4739;

import punchy.platform.Services;

public final class EmfEtfCemCompat {
    public enum ProxyPhysicsTarget {
        ENCHANTING_TABLE,
        PISTON,
        CHEST,
        TRAPPED_CHEST,
        ENDER_CHEST
    }

    /**
     * Each array lists alternative mod ids, and one loaded id is enough for its group.
     */
    private static final String[] EMF_IDS = {"entity_model_features", "emf"};
    private static final String[] ETF_IDS = {"entity_texture_features", "etf"};
    private static final String[] CEM_IDS = {"cem"};

    /**
     * The model folders are scanned whenever a mod is active. The ETF_PATHS folders are scanned
     * only when an id from ETF_IDS is loaded, and they also admit .properties and .png files.
     */
    private static final String[] CEM_PATHS = {"emf/cem", "optifine/cem", "cem"};
    private static final String[] ETF_PATHS = {"etf", "optifine/random/entity", "optifine/emissive"};

    private static final EnumSet<ProxyPhysicsTarget> DISABLED =
            EnumSet.noneOf(ProxyPhysicsTarget.class);
    private static boolean ACTIVE = false;

    private EmfEtfCemCompat() {
    }

    public static void onResourceReload(class_3300 manager) {
        // Clearing first means targets from a previous reload do not persist, even when the method
        // returns early below.
        DISABLED.clear();
        ACTIVE = isAnyModLoaded();
        if (!ACTIVE || manager == null) {
            return;
        }

        for (String path : CEM_PATHS) {
            scan(manager, path, true);
        }
        if (isEtfLoaded()) {
            for (String path : ETF_PATHS) {
                scan(manager, path, false);
            }
        }
    }

    /**
     * True only if a mod was detected at the last reload and a scanned file name matched this
     * target.
     */
    public static boolean disableProxyPhysics(ProxyPhysicsTarget target) {
        return ACTIVE && DISABLED.contains(target);
    }

    /**
     * The checks run in this order and the first match wins. Null means the block is none of the
     * three types.
     */
    public static ProxyPhysicsTarget resolveChestTarget(class_2248 block) {
        if (block instanceof class_2336) {
            return ProxyPhysicsTarget.ENDER_CHEST;
        }
        if (block instanceof class_2531) {
            return ProxyPhysicsTarget.TRAPPED_CHEST;
        }
        if (block instanceof class_4739) {
            return ProxyPhysicsTarget.CHEST;
        }
        return null;
    }

    private static boolean isAnyModLoaded() {
        return isEmfLoaded() || isEtfLoaded() || isCemLoaded();
    }

    private static boolean isEmfLoaded() {
        return isAnyLoaded(EMF_IDS);
    }

    private static boolean isEtfLoaded() {
        return isAnyLoaded(ETF_IDS);
    }

    private static boolean isCemLoaded() {
        return isAnyLoaded(CEM_IDS);
    }

    private static boolean isAnyLoaded(String[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            if (Services.PLATFORM.isModLoaded(id)) {
                return true;
            }
        }
        return false;
    }

    private static void scan(class_3300 manager, String searchPath, boolean modelFilesOnly) {
        // The filter accepts every resource, and extension filtering happens per key below.
        Map<class_2960, class_3298> found =
                manager.method_14488(searchPath, resourceId -> true);
        if (found == null || found.isEmpty()) {
            return;
        }

        for (class_2960 id : found.keySet()) {
            if (id == null) {
                continue;
            }
            String path = id.method_12832();
            if (path == null) {
                continue;
            }
            // Locale.ROOT keeps the lowercasing independent of the default locale, so a file named
            // Chest.JEM still matches.
            String normalized = path.toLowerCase(Locale.ROOT);
            if (!matchesExtension(normalized, modelFilesOnly)) {
                continue;
            }
            registerMatch(normalized);
        }
    }

    private static boolean matchesExtension(String path, boolean modelFilesOnly) {
        if (path.endsWith(".jem") || path.endsWith(".jpm")) {
            return true;
        }
        if (modelFilesOnly) {
            return false;
        }
        // Example: a path ending in .png is accepted only from ETF_PATHS, where modelFilesOnly is
        // false. From CEM_PATHS, only .jem and .jpm pass.
        return path.endsWith(".properties") || path.endsWith(".png");
    }

    private static void registerMatch(String path) {
        // Example: "emf/cem/trapped_chest.jem" gives the name "trapped_chest", and a name that is
        // empty after stripping is skipped.
        String name = stripExtension(fileName(path));
        if (name.isEmpty()) {
            return;
        }

        // Matching is by substring and the checks are independent. So "trapped_chest" also
        // contains "chest" and disables both TRAPPED_CHEST and CHEST, "ender_chest" disables
        // ENDER_CHEST and CHEST, and "sticky_piston" is already caught by "piston".
        if (containsAny(name, "ender_chest")) {
            DISABLED.add(ProxyPhysicsTarget.ENDER_CHEST);
        }
        if (containsAny(name, "trapped_chest", "trapped_chest_left", "trapped_chest_right")) {
            DISABLED.add(ProxyPhysicsTarget.TRAPPED_CHEST);
        }
        if (containsAny(name, "chest", "chest_left", "chest_right")) {
            DISABLED.add(ProxyPhysicsTarget.CHEST);
        }
        if (containsAny(name, "enchanting_table", "enchantment_table")) {
            DISABLED.add(ProxyPhysicsTarget.ENCHANTING_TABLE);
        }
        if (containsAny(name, "piston", "sticky_piston")) {
            DISABLED.add(ProxyPhysicsTarget.PISTON);
        }
    }

    private static boolean containsAny(String name, String... tokens) {
        if (tokens == null || tokens.length == 0) {
            return false;
        }
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            if (name.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static String fileName(String path) {
        int slash = path.lastIndexOf('/');
        // A path with no slash is returned whole.
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String stripExtension(String name) {
        // Only the last dot is cut, so "a.b.jem" becomes "a.b", and a name without a dot is kept
        // as is.
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }
}
