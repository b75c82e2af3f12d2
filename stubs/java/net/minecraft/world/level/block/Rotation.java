/* Host stand-in for Minecraft's Rotation (see README): quarter turns around the Y axis. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** rotate(direction): up and down stay. */
    public Direction m_55954_(Direction dir) {
        if (dir.m_122434_() == Direction.Axis.Y) return dir;
        Direction out = dir;
        for (int i = 0; i < ordinal(); i++) out = out.m_122427_();
        return out;
    }
}
