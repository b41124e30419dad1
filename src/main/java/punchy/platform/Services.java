/*
 * Holds one shared platform helper and one client platform, both created once when the class is
 * initialized.
 */
package punchy.platform;

import punchy.platform.services.IClientPlatform;
import punchy.platform.services.IPlatformHelper;

public final class Services {
    public static final IPlatformHelper PLATFORM = new FabricPlatformHelper();
    public static final IClientPlatform CLIENT = new FabricClientPlatform();

    private Services() {
    }
}
