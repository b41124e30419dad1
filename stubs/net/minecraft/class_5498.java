// Stand-in for Minecraft's camera perspective enum (class_5498): first person, third person from behind, third person from the front.
package net.minecraft;

public enum class_5498 {
    field_26664,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    public boolean method_31034() {
        return this == field_26664;
    }
}
