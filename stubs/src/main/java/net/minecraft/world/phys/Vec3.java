// Stand-in for Minecraft's net.minecraft.world.phys.Vec3 (host type; immutable 3D vector, only what the mod uses).
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
    public static final Vec3 ZERO = f_82478_;

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 m_82501_(int rgb) {
        return new Vec3((rgb >> 16 & 255) / 255.0D, (rgb >> 8 & 255) / 255.0D, (rgb & 255) / 255.0D);
    }

    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return m_82539_(pos);
    }

    /**
     * Uses Math.sin and Math.cos where the game uses the lookup-table Mth.sin and Mth.cos, so
     * results can differ from the game's in the low digits; the rotations m_82524_ and m_82535_
     * below differ the same way.
     */
    public static Vec3 m_82498_(float pitch, float yaw) {
        float yc = (float) Math.cos(-yaw * ((float) Math.PI / 180F) - (float) Math.PI);
        float ys = (float) Math.sin(-yaw * ((float) Math.PI / 180F) - (float) Math.PI);
        float pc = (float) -Math.cos(-pitch * ((float) Math.PI / 180F));
        float ps = (float) Math.sin(-pitch * ((float) Math.PI / 180F));
        return new Vec3(ys * pc, ps, yc * pc);
    }

    public double m_7096_() {
        return this.x;
    }

    public double m_7098_() {
        return this.y;
    }

    public double m_7094_() {
        return this.z;
    }

    public Vec3 m_82541_() {
        double len = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        return len < 1.0E-4D ? f_82478_ : new Vec3(this.x / len, this.y / len, this.z / len);
    }

    public Vec3 normalize() {
        return m_82541_();
    }

    public double m_82526_(Vec3 o) {
        return this.x * o.x + this.y * o.y + this.z * o.z;
    }

    public double dot(Vec3 o) {
        return m_82526_(o);
    }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(this.y * o.z - this.z * o.y, this.z * o.x - this.x * o.z, this.x * o.y - this.y * o.x);
    }

    public Vec3 cross(Vec3 o) {
        return m_82537_(o);
    }

    public Vec3 m_82546_(Vec3 o) {
        return m_82492_(o.x, o.y, o.z);
    }

    public Vec3 subtract(Vec3 o) {
        return m_82546_(o);
    }

    public Vec3 m_82492_(double dx, double dy, double dz) {
        return m_82520_(-dx, -dy, -dz);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return m_82492_(dx, dy, dz);
    }

    public Vec3 m_82549_(Vec3 o) {
        return m_82520_(o.x, o.y, o.z);
    }

    public Vec3 add(Vec3 o) {
        return m_82549_(o);
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return m_82520_(dx, dy, dz);
    }

    public Vec3 m_272010_(RandomSource random, float spread) {
        return m_82520_((random.m_188501_() - 0.5F) * spread, (random.m_188501_() - 0.5F) * spread,
                (random.m_188501_() - 0.5F) * spread);
    }

    public double m_82554_(Vec3 o) {
        return Math.sqrt(m_82557_(o));
    }

    public double distanceTo(Vec3 o) {
        return m_82554_(o);
    }

    public double m_82557_(Vec3 o) {
        return m_82531_(o.x, o.y, o.z);
    }

    public double distanceToSqr(Vec3 o) {
        return m_82557_(o);
    }

    public double m_82531_(double px, double py, double pz) {
        double dx = px - this.x;
        double dy = py - this.y;
        double dz = pz - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double px, double py, double pz) {
        return m_82531_(px, py, pz);
    }

    public Vec3 m_82490_(double f) {
        return m_82542_(f, f, f);
    }

    public Vec3 scale(double f) {
        return m_82490_(f);
    }

    public Vec3 m_82542_(double fx, double fy, double fz) {
        return new Vec3(this.x * fx, this.y * fy, this.z * fz);
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double length() {
        return m_82553_();
    }

    public double m_82556_() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public double lengthSqr() {
        return m_82556_();
    }

    public double m_165924_() {
        return Math.sqrt(m_165925_());
    }

    public double horizontalDistance() {
        return m_165924_();
    }

    public double m_165925_() {
        return this.x * this.x + this.z * this.z;
    }

    public double horizontalDistanceSqr() {
        return m_165925_();
    }

    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(this.x + (to.x - this.x) * t, this.y + (to.y - this.y) * t, this.z + (to.z - this.z) * t);
    }

    public Vec3 lerp(Vec3 to, double t) {
        return m_165921_(to, t);
    }

    /** Rotation about the Y axis by the given angle in radians. */
    public Vec3 m_82524_(float angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(this.x * c + this.z * s, this.y, this.z * c - this.x * s);
    }

    public Vec3 yRot(float angle) {
        return m_82524_(angle);
    }

    /** Rotation about the Z axis by the given angle in radians. */
    public Vec3 m_82535_(float angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(this.x * c + this.y * s, this.y * c - this.x * s, this.z);
    }

    public double m_82507_(Direction.Axis axis) {
        return axis == Direction.Axis.X ? this.x : axis == Direction.Axis.Y ? this.y : this.z;
    }

    public Vector3f m_252839_() {
        return new Vector3f((float) this.x, (float) this.y, (float) this.z);
    }

    public Vector3f toVector3f() {
        return m_252839_();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, this.x) == 0 && Double.compare(v.y, this.y) == 0 && Double.compare(v.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(this.x);
        int r = (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(this.y);
        r = 31 * r + (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(this.z);
        return 31 * r + (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
