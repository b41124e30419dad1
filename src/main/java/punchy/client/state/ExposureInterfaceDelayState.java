package punchy.client.state;

/*
 * The Exposure mod's camera interface opens outside of Minecraft's screens, so the interface
 * delay that an interaction entry schedules (InterfaceDelayState) holds it back too.
 */
public final class ExposureInterfaceDelayState {

    private ExposureInterfaceDelayState() {
    }

    public static boolean shouldBlockExposureInterface() {
        return InterfaceDelayState.isDelaying();
    }
}
