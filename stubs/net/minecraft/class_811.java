// Stand-in for Minecraft's item display context (class_811): where an item model is shown (hands, head, gui, ...).
package net.minecraft;

public enum class_811 {
    field_4323("THIRD_PERSON_LEFT_HAND"),
    field_4320("THIRD_PERSON_RIGHT_HAND"),
    field_4321("FIRST_PERSON_LEFT_HAND"),
    field_4322("FIRST_PERSON_RIGHT_HAND"),
    field_4316("HEAD"),
    field_4317("GUI"),
    field_4318("GROUND"),
    field_4319("FIXED");

    private final String label;

    class_811(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
