// Stand-in for Minecraft's entity type (class_1299): a named kind of entity with its size and a factory that makes one in a world.
// Each type registers itself in the entity type registry (class_7923.field_41177) as "minecraft:<name>".
package net.minecraft;

import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> PLAYER = new class_1299<>("player", null, 0.6F, 1.8F);
    public static final class_1299<class_1690> BOAT = new class_1299<>("boat", (t, w) -> new class_1690(w, 0.0, 0.0, 0.0), 1.375F, 0.5625F);
    public static final class_1299<class_1496> HORSE = new class_1299<>("horse", (t, w) -> new class_1496(w), 1.4F, 1.6F);
    public static final class_1299<class_1536> FISHING_BOBBER = new class_1299<>("fishing_bobber", null, 0.25F, 0.25F);
    public static final class_1299<class_1688> field_6096 = minecart("minecart");
    public static final class_1299<class_1688> field_6053 = minecart("tnt_minecart");
    public static final class_1299<class_1688> field_6058 = minecart("furnace_minecart");
    public static final class_1299<class_1688> field_6126 = minecart("chest_minecart");
    public static final class_1299<class_1688> field_6080 = minecart("spawner_minecart");
    public static final class_1299<class_1688> field_6142 = minecart("hopper_minecart");
    public static final class_1299<class_1688> field_6136 = minecart("command_block_minecart");

    public final String name;
    public final float width;
    public final float height;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(String name, BiFunction<class_1299<T>, class_1937, T> factory, float width, float height) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
        // The game does not register entity types from their constructor; here each constant
        // registers itself as it is built.
        class_7923.field_41177.register(name, this);
    }

    /**
     * Every minecart type makes a plain class_1688; the game gives each kind its own subclass.
     */
    private static class_1299<class_1688> minecart(String name) {
        return new class_1299<>(name, class_1688::new, 0.98F, 0.7F);
    }

    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
