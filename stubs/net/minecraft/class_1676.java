// Stand-in for Minecraft's projectile (class_1676): an entity that was shot or thrown by an owner.
package net.minecraft;

public abstract class class_1676 extends class_1297 {
    public class_1297 owner;

    protected class_1676(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    public class_1297 method_24921() {
        return owner;
    }
}
