/* Host stand-in for Minecraft's RandomSource (see README): only what the mod calls, over java.util.Random. */
package net.minecraft.util;

import java.util.Random;

/**
 * Both factories wrap a new java.util.Random, seeded or not, in Simple, which passes each of its
 * four calls straight to it.
 */
public interface RandomSource {
    /** create. */
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    /** create(seed). */
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    /** nextBoolean. */
    boolean m_188499_();

    /** nextDouble. */
    double m_188500_();

    /** nextFloat. */
    float m_188501_();

    /** nextInt(bound). */
    int m_188503_(int bound);

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }
    }
}
