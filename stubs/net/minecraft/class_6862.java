// Stand-in for Minecraft's tag key (class_6862): a registry id plus a tag id. Members are whatever the host,
// a test or a pack puts into MEMBERS (tag -> entry ids).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public record class_6862<T>(class_2960 registry, class_2960 id) {
    public static final Map<class_6862<?>, Set<class_2960>> MEMBERS = new HashMap<>();

    public static <T> class_6862<T> method_40092(class_5321<class_7923.Registry<T>> registry, class_2960 id) {
        return new class_6862<>(registry.id(), id);
    }

    // Stand-in only: whether the entry with this id is in the tag.
    public boolean standInContains(class_2960 entryId) {
        return MEMBERS.getOrDefault(this, Set.of()).contains(entryId);
    }
}
