// Stand-in for Mod Menu's entrypoint interface: Mod Menu loads each mod's "modmenu" entrypoint and asks it
// for a factory that builds the mod's config screen on top of the screen it was opened from.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }

    @FunctionalInterface
    interface ConfigScreenFactory<S extends class_437> {
        S create(class_437 parent);
    }
}
