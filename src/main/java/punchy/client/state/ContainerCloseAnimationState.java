/*
 * Pairs a recorded open action with the container screen it leads to, so that a close animation
 * can be queued when that screen goes away. recordCandidate stores the hand, level, player and
 * animation name with a timestamp. tick, polled repeatedly, turns a fresh candidate into the
 * tracked container when a qualifying screen appears. When the current screen no longer matches
 * the tracked one, tick queues the close animation through UseItemStateMachine. All state is
 * static, and at most one container is tracked at a time.
 */
package punchy.client.state;

import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;

public final class ContainerCloseAnimationState {
    /**
     * A candidate older than 5 seconds (5,000,000,000 ns) no longer pairs with a screen.
     */
    private static final long CANDIDATE_VALID_NANOS = 5_000_000_000L;

    private static Candidate candidate;
    private static ActiveContainer activeContainer;

    private ContainerCloseAnimationState() {
    }

    public static void recordCandidate(class_310 client, class_1268 hand, String closeAnimation) {
        if (client == null || client.field_1687 == null || client.field_1724 == null || hand == null) {
            candidate = null;
            return;
        }
        candidate = new Candidate(
                hand,
                client.field_1687,
                client.field_1724.method_5667(),
                closeAnimation,
                System.nanoTime()
        );
    }

    public static void clearCandidate() {
        candidate = null;
    }

    public static void reset() {
        candidate = null;
        activeContainer = null;
    }

    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }

        class_437 currentScreen = client.field_1755;
        // The tracked screen is compared by identity, so any change, including to another screen,
        // counts as closing. The animation is queued only if the level and player still match.
        if (activeContainer != null && activeContainer.screen() != currentScreen) {
            ActiveContainer closing = activeContainer;
            activeContainer = null;
            if (closing.level() == client.field_1687
                    && client.field_1724 != null
                    && closing.playerId().equals(client.field_1724.method_5667())) {
                UseItemStateMachine.queueCloseAnimation(client, closing.hand(), closing.closeAnimation());
            }
        }

        if (activeContainer != null || !isContainerScreen(currentScreen)) {
            return;
        }

        // The candidate is consumed even when it is rejected below, so it can pair with at most
        // one screen.
        Candidate opening = candidate;
        candidate = null;
        if (opening == null
                || opening.level() != client.field_1687
                || client.field_1724 == null
                || !opening.playerId().equals(client.field_1724.method_5667())
                || System.nanoTime() - opening.recordedAtNanos() > CANDIDATE_VALID_NANOS) {
            return;
        }

        activeContainer = new ActiveContainer(
                currentScreen,
                opening.hand(),
                opening.level(),
                opening.playerId(),
                opening.closeAnimation()
        );
    }

    private static boolean isContainerScreen(class_437 screen) {
        // A class_465 screen qualifies unless it is also a class_490 or a class_481.
        return screen instanceof class_465 && !(screen instanceof class_490) && !(screen instanceof class_481);
    }

    private record Candidate(class_1268 hand, class_1937 level, UUID playerId, String closeAnimation, long recordedAtNanos) {
    }

    private record ActiveContainer(class_437 screen, class_1268 hand, class_1937 level, UUID playerId, String closeAnimation) {
    }
}
