// Stand-in for Minecraft's status effects (class_1294): effect identities an entity can have active (only the one the mod asks about).
package net.minecraft;

public final class class_1294 {
    public static final class_1294 field_5919 = new class_1294("blindness");

    public final String name;

    public class_1294(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
