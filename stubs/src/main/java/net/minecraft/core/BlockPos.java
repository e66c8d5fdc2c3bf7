// Stand-in for net.minecraft.core.BlockPos (host/library type; only what the mod uses).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public static final BlockPos ZERO = f_121853_;

    // asLong packing: 26 bits x, 26 bits z, 12 bits y
    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;
    private static final long MASK_XZ = (1L << BITS_XZ) - 1L;
    private static final long MASK_Y = (1L << BITS_Y) - 1L;
    private static final int SHIFT_Z = BITS_Y;
    private static final int SHIFT_X = BITS_Y + BITS_XZ;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private static long pack(int x, int y, int z) {
        return ((long) x & MASK_XZ) << SHIFT_X | ((long) y & MASK_Y) | ((long) z & MASK_XZ) << SHIFT_Z;
    }

    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - SHIFT_X - BITS_XZ) >> (64 - BITS_XZ));
        int y = (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));
        int z = (int) (packed << (64 - SHIFT_Z - BITS_XZ) >> (64 - BITS_XZ));
        return new BlockPos(x, y, z);
    }

    public static BlockPos of(long packed) {
        return m_122022_(packed);
    }

    public long m_121878_() {
        return pack(m_123341_(), m_123342_(), m_123343_());
    }

    public long asLong() {
        return m_121878_();
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    public static BlockPos m_274446_(Vec3 pos) {
        return m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public static BlockPos containing(Vec3 pos) {
        return m_274446_(pos);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return m_7918_(dx, dy, dz);
    }

    public BlockPos m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public BlockPos offset(Vec3i other) {
        return m_121955_(other);
    }

    public BlockPos m_121996_(Vec3i other) {
        return m_7918_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }

    public BlockPos subtract(Vec3i other) {
        return m_121996_(other);
    }

    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    public BlockPos above() {
        return m_7494_();
    }

    public BlockPos m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    public BlockPos m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    public BlockPos m_122012_() {
        return m_121945_(Direction.NORTH);
    }

    public BlockPos m_122019_() {
        return m_121945_(Direction.SOUTH);
    }

    public BlockPos m_122024_() {
        return m_121945_(Direction.WEST);
    }

    public BlockPos m_122029_() {
        return m_121945_(Direction.EAST);
    }

    public BlockPos m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    public BlockPos m_5484_(Direction direction, int n) {
        return n == 0 ? this : m_7918_(direction.m_122429_() * n, direction.m_122430_() * n, direction.m_122431_() * n);
    }

    /** This position turned about the origin's vertical axis. */
    public BlockPos m_7954_(Rotation rotation) {
        switch (rotation) {
            case CLOCKWISE_90: return new BlockPos(-m_123343_(), m_123342_(), m_123341_());
            case CLOCKWISE_180: return new BlockPos(-m_123341_(), m_123342_(), -m_123343_());
            case COUNTERCLOCKWISE_90: return new BlockPos(m_123343_(), m_123342_(), -m_123341_());
            default: return this;
        }
    }

    public BlockPos m_175288_(int y) {
        return new BlockPos(m_123341_(), y, m_123343_());
    }

    public BlockPos m_7949_() {
        return this;
    }

    public BlockPos immutable() {
        return m_7949_();
    }

    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    public Vec3 m_252807_() {
        return new Vec3(m_123341_() + 0.5D, m_123342_() + 0.5D, m_123343_() + 0.5D);
    }

    public Vec3 getCenter() {
        return m_252807_();
    }

    public double m_203198_(double x, double y, double z) {
        double dx = m_123341_() + 0.5D - x;
        double dy = m_123342_() + 0.5D - y;
        double dz = m_123343_() + 0.5D - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_203193_(Vec3 pos) {
        return m_203198_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public boolean m_203195_(Vec3 pos, double distance) {
        return m_203198_(pos.f_82479_, pos.f_82480_, pos.f_82481_) < distance * distance;
    }

    /** Every position in the box spanned by the two corners; the yielded object is reused (mutable). */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return m_121940_(a, b);
    }

    public static Iterable<BlockPos> m_121976_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long sizeX = (long) maxX - minX + 1;
        long sizeY = (long) maxY - minY + 1;
        long sizeZ = (long) maxZ - minZ + 1;
        long total = sizeX <= 0 || sizeY <= 0 || sizeZ <= 0 ? 0 : sizeX * sizeY * sizeZ;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                int x = (int) (i % sizeX);
                int y = (int) (i / sizeX % sizeY);
                int z = (int) (i / sizeX / sizeY);
                return cursor.m_122178_(minX + x, minY + y, minZ + z);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_5484_(Direction direction, int n) {
            return new BlockPos(m_123341_() + direction.m_122429_() * n, m_123342_() + direction.m_122430_() * n, m_123343_() + direction.m_122431_() * n);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        public MutableBlockPos m_122190_(Vec3i pos) {
            return m_122178_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        public MutableBlockPos m_122188_(long packed) {
            return m_122190_(BlockPos.m_122022_(packed));
        }

        public MutableBlockPos m_122159_(Vec3i pos, Direction direction) {
            return m_122178_(pos.m_123341_() + direction.m_122429_(), pos.m_123342_() + direction.m_122430_(), pos.m_123343_() + direction.m_122431_());
        }

        public MutableBlockPos m_122173_(Direction direction) {
            return m_122178_(m_123341_() + direction.m_122429_(), m_123342_() + direction.m_122430_(), m_123343_() + direction.m_122431_());
        }

        public MutableBlockPos move(Direction direction) {
            return m_122173_(direction);
        }

        @Override
        public BlockPos m_7954_(Rotation rotation) {
            return super.m_7954_(rotation).m_7949_();
        }

        @Override
        public MutableBlockPos m_142451_(int x) {
            super.m_142451_(x);
            return this;
        }

        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }

        @Override
        public MutableBlockPos m_142443_(int z) {
            super.m_142443_(z);
            return this;
        }
    }
}
