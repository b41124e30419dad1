// Stand-in for Minecraft's simple sound instance (class_1109): a sound event played at a pitch and a position.
package net.minecraft;

/**
 * Keeps only the sound, pitch and a zero position; the game's factory also sets a volume and a
 * sound category.
 */
public class class_1109 implements class_1113 {
    private final class_3414 sound;
    private final float pitch;
    private final double x;
    private final double y;
    private final double z;

    public class_1109(class_3414 sound, float pitch, double x, double y, double z) {
        this.sound = sound;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return new class_1109(sound, pitch, 0.0, 0.0, 0.0);
    }

    @Override
    public class_2960 method_4775() {
        return sound.id();
    }

    @Override
    public double method_4784() {
        return x;
    }

    @Override
    public double method_4779() {
        return y;
    }

    @Override
    public double method_4778() {
        return z;
    }

    @Override
    public String toString() {
        return "sound " + sound.id() + " pitch " + pitch + " at " + x + "," + y + "," + z;
    }
}
