/* Host stand-in for Minecraft's AABB (see README): only what the mod calls. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
            pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** inflate. */
    public AABB m_82400_(double d) {
        return new AABB(f_82288_ - d, f_82289_ - d, f_82290_ - d, f_82291_ + d, f_82292_ + d, f_82293_ + d);
    }

    /** move(BlockPos). */
    public AABB m_82338_(BlockPos pos) {
        return new AABB(f_82288_ + pos.m_123341_(), f_82289_ + pos.m_123342_(), f_82290_ + pos.m_123343_(),
            f_82291_ + pos.m_123341_(), f_82292_ + pos.m_123342_(), f_82293_ + pos.m_123343_());
    }

    /** contains(Vec3): min inclusive, max exclusive. */
    public boolean m_82390_(Vec3 p) {
        return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_
            && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_
            && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_;
    }

    @Override
    public boolean equals(Object o) {
        // Compares bounds with ==, so 0.0 and -0.0 count as equal and a NaN bound never equals
        // itself, unlike Minecraft's AABB, which compares each bound with Double.compare.
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
            && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> ["
            + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
