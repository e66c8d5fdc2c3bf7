// Stand-in for net.minecraft.client.particle.SingleQuadParticle (host/library type; only what the mod uses).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** A particle drawn as one camera-facing quad of size quadSize. */
public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_;
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                                 double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    @Override
    public Particle m_6569_(float scale) {
        this.f_107663_ *= scale;
        return super.m_6569_(scale);
    }

    public float m_5902_(float partialTick) {
        return f_107663_;
    }

    /**
     * One quad of half-size m_5902_ at the particle's position between its last and current tick,
     * turned to face the camera, with the sprite's corners, the colour and alpha, and the light.
     */
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 view = camera.m_90583_();
        float x = (float) (Mth.m_14139_(partialTick, f_107209_, f_107212_) - view.f_82479_);
        float y = (float) (Mth.m_14139_(partialTick, f_107210_, f_107213_) - view.f_82480_);
        float z = (float) (Mth.m_14139_(partialTick, f_107211_, f_107214_) - view.f_82481_);
        float size = m_5902_(partialTick);
        Vector3f[] corners = {new Vector3f(-1.0F, -1.0F, 0.0F), new Vector3f(-1.0F, 1.0F, 0.0F),
                new Vector3f(1.0F, 1.0F, 0.0F), new Vector3f(1.0F, -1.0F, 0.0F)};
        for (Vector3f corner : corners) {
            corner.rotate(camera.m_253121_()).mul(size).add(x, y, z);
        }
        float[][] uvs = {{getU1(), getV1()}, {getU1(), getV0()}, {getU0(), getV0()}, {getU0(), getV1()}};
        int light = m_6355_(partialTick);
        for (int i = 0; i < 4; i++) {
            buffer.m_5483_(corners[i].x(), corners[i].y(), corners[i].z()).m_7421_(uvs[i][0], uvs[i][1])
                    .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_).m_85969_(light).m_5752_();
        }
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
