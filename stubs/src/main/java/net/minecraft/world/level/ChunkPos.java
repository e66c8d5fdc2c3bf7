// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (host type; only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column's coordinates (block coordinates divided by 16). */
public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;
    /**
     * Copies of the first two fields, kept separately; in Minecraft the chunk x and z are held
     * once.
     */
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this(m_45592_(packed), m_45602_(packed));
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long m_151388_(BlockPos pos) {
        return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static int m_45592_(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }

    public int m_151390_() {
        return (f_45578_ << 4) + 8;
    }

    public int m_151393_() {
        return (f_45579_ << 4) + 8;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // The hash differs from Minecraft's, so hash-based collections may order chunks
        // differently.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
