/*
 * Platform abstraction for client-side registration: a key mapping, a handler given class_310 at
 * tick end, and a reload handler keyed by a class_2960 id.
 */
package punchy.platform.services;

import java.util.function.Consumer;

import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3300;

public interface IClientPlatform {
    void registerKeyMapping(class_304 mapping);
    void registerClientTickEnd(Consumer<class_310> handler);
    void registerReloadListener(class_2960 id, Consumer<class_3300> handler);
}
