// Stand-in for Minecraft's random source (class_5819): a seeded pseudo-random generator.
package net.minecraft;

import java.util.Random;

/**
 * Random source backed by java.util.Random, so one seed always gives one sequence.
 */
public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        this.random = new Random(seed);
    }

    public static class_5819 method_43047() {
        return new class_5819(System.nanoTime());
    }

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    public float method_43057() {
        return random.nextFloat();
    }

    public double method_43058() {
        return random.nextDouble();
    }
}
