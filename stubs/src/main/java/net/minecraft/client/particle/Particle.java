// Stand-in for net.minecraft.client.particle.Particle (host/library type; only what the mod uses).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * A client-side particle: position, motion, age, colour. Some mod particles use the readable
 * field names (x, xd, age, ...) instead of the SRG ones: in the game each pair is one field. The
 * readable names are declared below only for the mod's compile; the mod's build renames its
 * accesses to them to the SRG fields (net.minecraftforge.gradle.ReobfFields), so at run time the
 * mod and this base work on one field each.
 */
public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected float f_107221_ = 0.6F;
    protected float f_107222_ = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_172258_ = 0.98F;
    /** The particle's box; moving moves it, and the position is read back from it. */
    private AABB box;

    protected final ClientLevel level;
    protected final RandomSource random = f_107223_;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected boolean hasPhysics = true;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.level = level;
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
    }

    /** Sets the position and puts the box there: its width across centred on x/z, its height up from y. */
    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        float half = f_107221_ / 2.0F;
        this.box = new AABB(x - half, y, z - half, x + half, y + f_107222_, z + half);
    }

    public void m_107253_(float red, float green, float blue) {
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
    }

    protected void m_107271_(float alpha) {
        this.f_107230_ = alpha;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    /** Resizes the box about its centre across, keeping its bottom. */
    protected void m_107250_(float width, float height) {
        this.f_107221_ = width;
        this.f_107222_ = height;
        double minX = (box.f_82288_ + box.f_82291_ - width) / 2.0D;
        double minZ = (box.f_82290_ + box.f_82293_ - width) / 2.0D;
        this.box = new AABB(minX, box.f_82289_, minZ, minX + width, box.f_82289_ + height, minZ + width);
    }

    protected void setSize(float width, float height) {
        m_107250_(width, height);
    }

    public Particle m_6569_(float scale) {
        m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    /**
     * Moves the box by the offset, then sets the position from the box: x and z its centre, y its
     * bottom. Blocks are not checked here.
     */
    public void m_6257_(double dx, double dy, double dz) {
        this.box = box.m_82386_(dx, dy, dz);
        this.f_107212_ = (box.f_82288_ + box.f_82291_) / 2.0D;
        this.f_107213_ = box.f_82289_;
        this.f_107214_ = (box.f_82290_ + box.f_82293_) / 2.0D;
    }

    public void m_5989_() {
        tick();
    }

    public void tick() {
        this.f_107209_ = f_107212_;
        this.f_107210_ = f_107213_;
        this.f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        this.f_107215_ *= f_172258_;
        this.f_107216_ *= f_172258_;
        this.f_107217_ *= f_172258_;
    }

    /** Draws the particle into the buffer of its render type, seen from the camera. */
    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    public ParticleRenderType m_7556_() {
        return getRenderType();
    }

    public ParticleRenderType getRenderType() {
        return null;
    }

    public boolean shouldCull() {
        return true;
    }

    /** The particle's stored box (set with its position, moved by m_6257_). */
    public AABB getBoundingBox() {
        return box;
    }

    public void m_107274_() {
        this.f_107220_ = true;
    }

    public boolean m_107276_() {
        return !f_107220_;
    }

    protected int m_6355_(float partialTick) {
        return getLightColor(partialTick);
    }

    protected int getLightColor(float partialTick) {
        return 0;
    }
}
