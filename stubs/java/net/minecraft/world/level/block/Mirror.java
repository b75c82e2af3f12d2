/* Host stand-in for Minecraft's Mirror (see README). */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    LEFT_RIGHT,
    FRONT_BACK;

    /** getRotation: mirroring a facing is a half turn when it lies across the mirror. */
    public Rotation m_54846_(Direction dir) {
        Direction.Axis axis = dir.m_122434_();
        boolean flips = this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
