// Stand-in for Minecraft's net.minecraft.world.phys.AABB (host type; immutable axis-aligned box, only what the mod uses).
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
        this.f_82288_ = this.minX;
        this.f_82289_ = this.minY;
        this.f_82290_ = this.minZ;
        this.f_82291_ = this.maxX;
        this.f_82292_ = this.maxY;
        this.f_82293_ = this.maxZ;
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB m_82321_(BoundingBox box) {
        return new AABB(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_() + 1, box.m_162400_() + 1, box.m_162401_() + 1);
    }

    public static AABB m_165882_(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.x - xSize / 2.0D, center.y - ySize / 2.0D, center.z - zSize / 2.0D,
                center.x + xSize / 2.0D, center.y + ySize / 2.0D, center.z + zSize / 2.0D);
    }

    public double m_82362_() {
        return this.maxX - this.minX;
    }

    public double getXsize() {
        return m_82362_();
    }

    public double m_82376_() {
        return this.maxY - this.minY;
    }

    public double getYsize() {
        return m_82376_();
    }

    public double m_82385_() {
        return this.maxZ - this.minZ;
    }

    public double getZsize() {
        return m_82385_();
    }

    /** Mean edge length. */
    public double m_82309_() {
        return (m_82362_() + m_82376_() + m_82385_()) / 3.0D;
    }

    public Vec3 m_82399_() {
        return new Vec3((this.minX + this.maxX) / 2.0D, (this.minY + this.maxY) / 2.0D, (this.minZ + this.maxZ) / 2.0D);
    }

    public Vec3 getCenter() {
        return m_82399_();
    }

    public AABB m_82363_(double dx, double dy, double dz) {
        double x1 = this.minX, y1 = this.minY, z1 = this.minZ, x2 = this.maxX, y2 = this.maxY, z2 = this.maxZ;
        if (dx < 0.0D) x1 += dx; else x2 += dx;
        if (dy < 0.0D) y1 += dy; else y2 += dy;
        if (dz < 0.0D) z1 += dz; else z2 += dz;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public AABB m_82369_(Vec3 v) {
        return m_82363_(v.x, v.y, v.z);
    }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(this.minX - dx, this.minY - dy, this.minZ - dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    public AABB m_82400_(double d) {
        return m_82377_(d, d, d);
    }

    public AABB inflate(double d) {
        return m_82400_(d);
    }

    public AABB m_82406_(double d) {
        return m_82400_(-d);
    }

    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(this.minX, o.minX), Math.min(this.minY, o.minY), Math.min(this.minZ, o.minZ),
                Math.max(this.maxX, o.maxX), Math.max(this.maxY, o.maxY), Math.max(this.maxZ, o.maxZ));
    }

    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(this.minX + dx, this.minY + dy, this.minZ + dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    public AABB m_82383_(Vec3 v) {
        return m_82386_(v.x, v.y, v.z);
    }

    public AABB move(Vec3 v) {
        return m_82383_(v);
    }

    public AABB m_82338_(BlockPos pos) {
        return m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public boolean m_82381_(AABB o) {
        return this.minX < o.maxX && this.maxX > o.minX && this.minY < o.maxY && this.maxY > o.minY
                && this.minZ < o.maxZ && this.maxZ > o.minZ;
    }

    public boolean m_82393_(double x, double y, double z) {
        return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY && z >= this.minZ && z < this.maxZ;
    }

    public boolean m_82390_(Vec3 v) {
        return m_82393_(v.x, v.y, v.z);
    }

    /** Point where the segment from {@code from} to {@code to} first enters this box, if it does. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        // A segment that starts inside the box gives its start point here, because clipT returns
        // 0. The game's clip only looks for a crossing of the faces the segment moves toward, so
        // in that case it gives empty.
        double t = clipT(from, to);
        if (t < 0.0D) return Optional.empty();
        return Optional.of(from.m_165921_(to, t));
    }

    /** Slab test: parameter in [0,1] where the segment enters the box, or -1 when it misses (0 when it starts inside). */
    double clipT(Vec3 from, Vec3 to) {
        double[] lo = {this.minX, this.minY, this.minZ};
        double[] hi = {this.maxX, this.maxY, this.maxZ};
        double[] p = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double tMin = 0.0D;
        double tMax = 1.0D;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12D) {
                if (p[i] < lo[i] || p[i] > hi[i]) return -1.0D;
            } else {
                double t1 = (lo[i] - p[i]) / d[i];
                double t2 = (hi[i] - p[i]) / d[i];
                if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) return -1.0D;
            }
        }
        return tMin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.minX, this.minX) == 0 && Double.compare(b.minY, this.minY) == 0
                && Double.compare(b.minZ, this.minZ) == 0 && Double.compare(b.maxX, this.maxX) == 0
                && Double.compare(b.maxY, this.maxY) == 0 && Double.compare(b.maxZ, this.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int r = Double.hashCode(this.minX);
        r = 31 * r + Double.hashCode(this.minY);
        r = 31 * r + Double.hashCode(this.minZ);
        r = 31 * r + Double.hashCode(this.maxX);
        r = 31 * r + Double.hashCode(this.maxY);
        return 31 * r + Double.hashCode(this.maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
