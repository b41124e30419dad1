// Stand-in for Fabric Loader's ModContainer: a loaded mod and its metadata.
package net.fabricmc.loader.api;

public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(String id, String name) {
        metadata = new ModMetadata(id, name);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
