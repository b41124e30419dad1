// Stand-in for Fabric Loader's ModMetadata: a mod's id and display name from fabric.mod.json.
package net.fabricmc.loader.api;

public record ModMetadata(String getId, String getName) {
}
