// Stand-in for Minecraft's piston type (class_2764): normal or sticky, a value of the piston head's type property.
package net.minecraft;

public enum class_2764 {
    field_12637("normal"),
    field_12634("sticky");

    private final String name;

    class_2764(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
