// Stand-in for Minecraft's player skin (class_8685): the skin texture id and the arm model (slim or wide).
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_7920 comp_1629) {
    public enum class_7920 {
        SLIM("slim"),
        WIDE("default");

        private final String id;

        class_7920(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
