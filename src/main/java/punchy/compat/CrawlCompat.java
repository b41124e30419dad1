package punchy.compat;

import net.minecraft.class_1657;

import punchy.platform.Services;

/**
 * Detection-only integration with the Crawl mod: reports whether the mod is
 * loaded and whether a player is in a crawl-like pose.
 */
public final class CrawlCompat {
    private static final String MOD_ID = "crawl";

    private static boolean checked;
    private static boolean available;

    private CrawlCompat() {}

    /**
     * The loader query runs once and is cached, including false when no platform service exists.
     */
    public static boolean isAvailable() {
        if (!checked) {
            checked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    /**
     * True when the player is in the crawling pose, or in the swimming pose
     * while neither in nor under water.
     */
    public static boolean isCrawling(class_1657 player) {
        if (player == null) {
            return false;
        }
        // Poses are compared by constant name; any pose other than the two below gives false.
        String pose = player.method_18376().name();
        if ("CRAWLING".equals(pose)) {
            return true;
        }
        if ("SWIMMING".equals(pose)) {
            return !player.method_5799() && !player.method_5869();
        }
        return false;
    }
}
