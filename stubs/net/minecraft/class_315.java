// Stand-in for Minecraft's game options (class_315): the player's key bindings (movement, jump, sneak, sprint,
// attack, use, drop, swap hands; field_1839 holds them all), the camera perspective and the field of view.
package net.minecraft;

/**
 * The game's options also load from and save to a file; this stub only holds its starting values
 * in memory, and its binding list keeps just these eleven keys, not the game's full set.
 */
public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
    public final class_304 field_1869 = new class_304("key.drop", 81, "key.categories.inventory");
    public final class_304 field_1831 = new class_304("key.swapOffhand", 70, "key.categories.inventory");
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public class_304[] field_1839 = {
        field_1886, field_1904, field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867,
        field_1869, field_1831
    };
    private final class_7172<Integer> fov = new class_7172<>(70);
    private class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }
}
