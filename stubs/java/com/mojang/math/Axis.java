/* Host stand-in for Mojang's Axis (see README): rotations about the positive X and Y axes. */
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** XP. */
    Axis f_252529_ = angle -> new Quaternionf().rotationX(angle);
    /** YP. */
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle);

    /** rotation(radians). */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }
}
