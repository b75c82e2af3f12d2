/* Host stand-in for Minecraft's VoxelShape (see README): a union of boxes in block-local space. */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty. */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** bounds: the box around all parts. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
            m_83297_(Direction.Axis.X), m_83297_(Direction.Axis.Y), m_83297_(Direction.Axis.Z));
    }

    /** optimize. */
    public VoxelShape m_83296_() {
        // Returns the same shape with its boxes unmerged, unlike Minecraft, where optimize builds
        // a simplified shape.
        return this;
    }

    /** max(axis). */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis.m_6150_(b.f_82291_, b.f_82292_, b.f_82293_));
        return max;
    }

    /** min(axis). */
    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) min = Math.min(min, axis.m_6150_(b.f_82288_, b.f_82289_, b.f_82290_));
        return min;
    }

    /** toAabbs. */
    public List<AABB> m_83299_() {
        return boxes;
    }
}
