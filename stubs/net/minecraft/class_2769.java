// Stand-in for Minecraft's block state property (class_2769): a named property whose values a block state holds.
package net.minecraft;

public class class_2769<T> {
    private final String name;

    public class_2769(String name) {
        this.name = name;
    }

    public String method_11899() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
