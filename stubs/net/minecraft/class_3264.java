// Stand-in for Minecraft's pack type (class_3264): which kind of pack content is meant; client resources live
// under the "assets" folder of a pack.
package net.minecraft;

public enum class_3264 {
    /**
     * Only the assets type here; the game also has the data type.
     */
    field_14188("assets");

    private final String directory;

    class_3264(String directory) {
        this.directory = directory;
    }

    public String directory() {
        return directory;
    }
}
