/* Host stand-in for Minecraft's BlockPos (see README): only what the mod calls. */
package net.minecraft.core;

public class BlockPos extends Vec3i {
    // Packed layout: x in the top 26 bits, z in the next 26, y in the low 12.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static int m_121983_(long packed) {
        return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static int m_122008_(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int m_122015_(long packed) {
        return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    /** of(long): unpacks a packed position. */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
    }

    /** offset(long, dx, dy, dz) on packed positions. */
    public static long m_121910_(long packed, int dx, int dy, int dz) {
        return m_121882_(m_121983_(packed) + dx, m_122008_(packed) + dy, m_122015_(packed) + dz);
    }

    /** offset(long, Direction) on packed positions. */
    public static long m_121915_(long packed, Direction d) {
        return m_121910_(packed, d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    /** asLong. */
    public long m_121878_() {
        return m_121882_(x, y, z);
    }

    /** relative(Direction). */
    public BlockPos m_121945_(Direction d) {
        return new BlockPos(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_());
    }

    /** above. */
    public BlockPos m_7494_() {
        return new BlockPos(x, y + 1, z);
    }

    /** immutable. */
    public BlockPos m_7949_() {
        return this;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        /** set(x, y, z). */
        public MutableBlockPos m_122169_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** set(x, y, z) to the block holding that point. */
        public MutableBlockPos m_122169_(double x, double y, double z) {
            return m_122169_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        /** set(long). */
        public MutableBlockPos m_122188_(long packed) {
            return m_122169_(m_121983_(packed), m_122008_(packed), m_122015_(packed));
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
