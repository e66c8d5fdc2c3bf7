// Stand-in for net.minecraft.core.SectionPos (host/library type; only what the mod uses).
package net.minecraft.core;

public class SectionPos extends Vec3i {
    // packing: 22 bits x, 22 bits z, 20 bits y
    private static final long MASK_XZ = (1L << 22) - 1L;
    private static final long MASK_Y = (1L << 20) - 1L;

    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    public static SectionPos m_123199_(BlockPos pos) {
        return new SectionPos(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_()));
    }

    public static long m_123209_(int x, int y, int z) {
        return ((long) x & MASK_XZ) << 42 | ((long) y & MASK_Y) | ((long) z & MASK_XZ) << 20;
    }

    public static int m_123213_(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int m_123225_(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int m_123230_(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public long m_123252_() {
        return m_123209_(m_123341_(), m_123342_(), m_123343_());
    }
}
