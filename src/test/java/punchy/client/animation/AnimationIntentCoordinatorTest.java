/*
 * Checks how AnimationIntentCoordinator arbitrates animation requests: inside a tick they wait
 * until flush, where a single one wins, while between ticks they run at once.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import punchy.client.animation.AnimationIntentCoordinator.Source;

class AnimationIntentCoordinatorTest {
    @Test
    void onlyTheHighestSourceOfATickRunsItsLatestRequestAtFlush() {
        List<String> ran = new ArrayList<>();

        AnimationIntentCoordinator.beginTick();
        // ATTACK outranks MINING here, and the second ATTACK request replaces the first, so only
        // "second attack" is expected at flush.
        AnimationIntentCoordinator.request(Source.MINING, () -> ran.add("mining"));
        AnimationIntentCoordinator.request(Source.ATTACK, () -> ran.add("first attack"));
        AnimationIntentCoordinator.request(Source.ATTACK, () -> ran.add("second attack"));
        // Requests made after beginTick do not run before flush.
        assertEquals(List.of(), ran);
        AnimationIntentCoordinator.flush();
        assertEquals(List.of("second attack"), ran);

        // Next tick the dropped mining request is gone: only what is asked again runs.
        AnimationIntentCoordinator.beginTick();
        AnimationIntentCoordinator.flush();
        assertEquals(List.of("second attack"), ran);

        // Between ticks nothing competes: a request runs at once.
        AnimationIntentCoordinator.request(Source.MINING, () -> ran.add("mining"));
        assertEquals(List.of("second attack", "mining"), ran);
    }
}
