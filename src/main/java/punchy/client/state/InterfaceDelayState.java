/*
 * Holds back opening some screens until a scheduled deadline passes. schedule sets the deadline,
 * shouldDelay tells a caller whether a requested screen must wait, queue stores it, and tick opens
 * it once the time is up. openNow sets the bypass flag while opening, so shouldDelay does not hold
 * back the screen being opened. All state is static and shared by every caller.
 */
package punchy.client.state;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;

public final class InterfaceDelayState {
    private static boolean pending;
    private static long delayUntilNanos;
    private static class_437 queuedScreen;
    private static boolean bypass;

    private InterfaceDelayState() {
    }

    public static void schedule(float seconds) {
        // Zero or negative durations leave any existing delay untouched.
        if (seconds <= 0.0f) {
            return;
        }
        pending = true;
        // Rescheduling discards a screen queued under the previous delay.
        queuedScreen = null;
        // For example, 0.25 seconds adds 250,000,000 ns to the current time.
        delayUntilNanos = System.nanoTime() + (long) (seconds * 1_000_000_000f);
    }

    public static boolean shouldDelay(class_437 screen) {
        if (bypass || !pending || screen == null) {
            return false;
        }
        if (!isDelayableScreen(screen)) {
            return false;
        }
        // Expiry is only noticed when this method or tick runs; no timer clears pending.
        if (System.nanoTime() >= delayUntilNanos) {
            pending = false;
            return false;
        }
        return true;
    }

    public static boolean isDelaying() {
        return pending && !bypass && System.nanoTime() < delayUntilNanos;
    }

    public static void queue(class_437 screen) {
        queuedScreen = screen;
    }

    public static void tick(class_310 client) {
        if (!pending) {
            return;
        }
        // With nothing queued, tick only clears pending once the deadline has passed.
        if (queuedScreen == null) {
            if (System.nanoTime() >= delayUntilNanos) {
                pending = false;
            }
            return;
        }
        if (System.nanoTime() < delayUntilNanos) {
            return;
        }
        class_437 screen = queuedScreen;
        queuedScreen = null;
        pending = false;
        openNow(client, screen);
    }

    public static void openNow(class_310 client, class_437 screen) {
        if (client == null) {
            return;
        }
        // The bypass window covers only the method_1507 call.
        bypass = true;
        client.method_1507(screen);
        bypass = false;
    }

    /**
     * class_490 and class_481 are ruled out before the class_465 test, so they are never delayed
     * even if they are also class_465 instances.
     */
    private static boolean isDelayableScreen(class_437 screen) {
        if (screen instanceof class_490) {
            return false;
        }
        if (screen instanceof class_481) {
            return false;
        }
        return (screen instanceof class_465);
    }
}
