/*
 * Platform queries: the platform's name and, for a mod id, whether it is loaded and its display
 * name.
 */
package punchy.platform.services;

public interface IPlatformHelper {
    String getPlatformName();
    boolean isModLoaded(String modId);
    String getModDisplayName(String modId);
}
