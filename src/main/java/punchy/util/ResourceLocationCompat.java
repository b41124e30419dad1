/*
 * Static helper that builds a class_2960 from a namespace and a path by calling
 * class_2960.method_60655.
 */
package punchy.util;

import net.minecraft.class_2960;

public final class ResourceLocationCompat {
    private ResourceLocationCompat() {
    }

    public static class_2960 fromNamespaceAndPath(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }
}
