// Stand-in for Minecraft's resource manager (class_3300): finds resources by id across the loaded packs (the top
// one, or the whole stack from bottom to top) and lists the resources under a folder.
package net.minecraft;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);

    List<class_3298> method_14489(class_2960 id);

    Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter);

    default class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
