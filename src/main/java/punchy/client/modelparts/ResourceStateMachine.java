/*
 * Tracks loading of model resources as UNLOADED, LOADING, READY or FAILED. A null manager goes
 * straight to FAILED. Otherwise, load reads both player geometries from fixed punchy ids, then the
 * pack geometry and item-model registries.
 */
package punchy.client.modelparts;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;
import punchy.util.ResourceLocationCompat;

final class ResourceStateMachine {
    enum State { UNLOADED, LOADING, READY, FAILED }

    /**
     * Stays UNLOADED until the first load call.
     */
    private State state = State.UNLOADED;

    void load(class_3300 manager) {
        if (manager == null) {
            state = State.FAILED;
            return;
        }
        state = State.LOADING;
        try {
            class_2960 playerGeoId = ResourceLocationCompat.fromNamespaceAndPath("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
            class_2960 thirdGeoId = ResourceLocationCompat.fromNamespaceAndPath("punchy", "geo/player_3_per.geo.json");
            SimpleBedrockGeoThirdPerson.load(thirdGeoId);
            ResourcePackGeoRegistry.load(manager);
            ResourcePackItemModelRegistry.load(manager);
            state = State.READY;
        } catch (Throwable t) {
            state = State.FAILED;
        }
    }

    State getState() {
        return state;
    }
}
