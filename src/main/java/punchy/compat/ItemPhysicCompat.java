/*
 * Tracks a press of the key in field_1869 so that a drop animation fires only once an item has
 * really left the main hand, when an item physics mod is found by class or by mod id.
 * captureDropCandidate copies the held stack. consumeCompletedDrop is then polled: it returns that
 * copy when the hand is emptied or its count falls, and otherwise waits while the key is held and
 * for a grace period after release. While a throw is charging or pending,
 * shouldSuppressSwingAsAttack reports that swings should not count as attacks. Logging is limited
 * by remembering the last reported availability and whether suppression was already logged.
 */
package punchy.compat;

import com.mojang.logging.LogUtils;

import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_310;

import org.slf4j.Logger;

import punchy.platform.Services;

public final class ItemPhysicCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "itemphysic";
    private static final String RUNTIME_CLASS = "team.creative.itemphysic.ItemPhysic";
    /**
     * Counted down once per consumeCompletedDrop call after release. At one call per tick and 20
     * ticks per second, 40 calls span two seconds.
     */
    private static final int RELEASE_CONFIRMATION_GRACE_TICKS = 40;

    private static class_1799 pendingDropStack = class_1799.field_8037;
    private static int pendingDropGraceTicks;
    /**
     * Boxed so that null means not yet checked, and the result is then cached for the rest of the
     * run.
     */
    private static Boolean runtimeClassPresent;
    private static Boolean lastReportedAvailability;
    private static boolean swingSuppressionReported;

    private ItemPhysicCompat() {
    }

    public static boolean isAvailable() {
        boolean classPresent = isRuntimeClassPresent();
        boolean loaderPresent = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        boolean available = classPresent || loaderPresent;
        // Both checks run on every call, but the log line is written only on the first call and
        // when availability changes.
        if (lastReportedAvailability == null || lastReportedAvailability != available) {
            LOGGER.info("[Punchy/ItemPhysic] compatibility {} (runtimeClass={}, loaderMod={})",
                    available ? "enabled" : "disabled",
                    classPresent,
                    loaderPresent);
            lastReportedAvailability = available;
        }
        return available;
    }

    private static boolean isRuntimeClassPresent() {
        if (runtimeClassPresent != null) {
            return runtimeClassPresent;
        }
        try {
            // Passing false checks that the class exists without running its static initialisers.
            Class.forName(RUNTIME_CLASS, false, ItemPhysicCompat.class.getClassLoader());
            runtimeClassPresent = true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            runtimeClassPresent = false;
        }
        return runtimeClassPresent;
    }

    public static void captureDropCandidate(class_1799 stack) {
        // Only one candidate is held at a time, so a new press while one is pending is ignored.
        if (!isAvailable() || stack == null || stack.method_7960() || !pendingDropStack.method_7960()) {
            return;
        }
        // A copy is kept so that later changes to the held stack do not alter the snapshot
        // compared below.
        pendingDropStack = stack.method_7972();
        pendingDropGraceTicks = RELEASE_CONFIRMATION_GRACE_TICKS;
        swingSuppressionReported = false;
        LOGGER.info("[Punchy/ItemPhysic] Q drop probe captured: {}", describe(stack));
    }

    public static class_1799 consumeCompletedDrop(class_310 client) {
        if (!isAvailable() || client == null || client.field_1724 == null || pendingDropStack.method_7960()) {
            return class_1799.field_8037;
        }

        class_1799 current = client.field_1724.method_6047();
        // Counts as dropped when the hand is now empty, or when it still holds a matching stack
        // (as method_31577 judges) with fewer items. Example: 16 captured and 15 now held counts,
        // while 16 still held does not.
        boolean removed = current.method_7960()
                || (class_1799.method_31577(pendingDropStack, current) && current.method_7947() < pendingDropStack.method_7947());
        if (removed) {
            class_1799 completed = pendingDropStack;
            pendingDropStack = class_1799.field_8037;
            pendingDropGraceTicks = 0;
            swingSuppressionReported = false;
            LOGGER.info("[Punchy/ItemPhysic] confirmed item left main-hand slot: before={}, after={}",
                    describe(completed),
                    describe(current));
            return completed;
        }

        // While the key is still held the grace period is refilled, so the countdown only starts
        // after release.
        if (client.field_1690 != null && client.field_1690.field_1869.method_1434()) {
            pendingDropGraceTicks = RELEASE_CONFIRMATION_GRACE_TICKS;
            return class_1799.field_8037;
        }

        // Pre-decrement: starting from 40, the candidate is discarded on the 40th call after
        // release if the hand has not changed.
        if (--pendingDropGraceTicks <= 0) {
            LOGGER.info("[Punchy/ItemPhysic] ignored Q probe: no item left the main-hand slot after release; stack={}",
                    describe(current));
            pendingDropStack = class_1799.field_8037;
            pendingDropGraceTicks = 0;
            swingSuppressionReported = false;
        }
        return class_1799.field_8037;
    }

    public static boolean shouldSuppressSwingAsAttack(class_310 client) {
        if (!isAvailable() || client == null || client.field_1690 == null) {
            return false;
        }
        // Suppression covers both a held key and a captured stack still awaiting confirmation.
        boolean chargingOrPending = client.field_1690.field_1869.method_1434() || !pendingDropStack.method_7960();
        if (chargingOrPending && !swingSuppressionReported) {
            LOGGER.info("[Punchy/ItemPhysic] suppressing ItemPhysic swing-as-attack while charged throw is pending");
            swingSuppressionReported = true;
        }
        return chargingOrPending;
    }

    public static void logConfirmedAnimationTrigger(class_1799 droppedStack) {
        LOGGER.info("[Punchy/ItemPhysic] sending exactly one Punchy DROP_ITEM animation trigger for {}", describe(droppedStack));
    }

    public static void logAttackAttempt(class_239 hitResult, boolean accepted) {
        if (!isAvailable()) {
            return;
        }
        LOGGER.info("[Punchy/ItemPhysic] Minecraft#startAttack returned {} while Q compatibility is active; hit={}",
                accepted,
                hitResult == null ? "null" : hitResult.method_17783());
    }

    private static String describe(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        return stack.method_7909() + " x" + stack.method_7947();
    }
}
