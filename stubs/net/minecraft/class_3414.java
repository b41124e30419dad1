// Stand-in for Minecraft's sound event (class_3414): the id of a sound that can be played.
package net.minecraft;

/**
 * Holds only the id; the game's record also carries an optional fixed range.
 */
public record class_3414(class_2960 id) {
    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id);
    }
}
