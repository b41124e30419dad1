// Stand-in for Minecraft's NBT data component (class_9279): a compound carried on a stack (e.g. bucket entity data).
package net.minecraft;

public final class class_9279 {
    private final class_2487 nbt;

    public class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    public boolean method_57458() {
        return nbt.method_33133();
    }

    public class_2487 method_57461() {
        return nbt.method_10553();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9279 other && nbt.equals(other.nbt);
    }

    @Override
    public int hashCode() {
        return nbt.hashCode();
    }
}
