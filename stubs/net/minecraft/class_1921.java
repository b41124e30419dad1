// Stand-in for Minecraft's render type (class_1921): a named way of drawing (cutout, translucent, glint, ...)
// bound to a texture; buffer sources hand out one vertex consumer per render type.
package net.minecraft;

import java.util.Objects;

public class class_1921 {
    private final String name;
    private final class_2960 texture;

    public class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("entity_cutout", texture);
    }

    public static class_1921 method_23026(class_2960 texture) {
        return new class_1921("eyes", texture);
    }

    public static class_1921 method_42600(class_2960 texture) {
        return new class_1921("entity_translucent_emissive", texture);
    }

    public static class_1921 method_25448(class_2960 texture) {
        return new class_1921("armor_cutout_no_cull", texture);
    }

    public static class_1921 method_27949() {
        return new class_1921("armor_entity_glint", null);
    }

    /**
     * Each factory call builds a new layer, so layers match here by name and texture, whereas the
     * game hands back one cached layer per texture.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof class_1921 t && t.name.equals(name) && Objects.equals(t.texture, texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
