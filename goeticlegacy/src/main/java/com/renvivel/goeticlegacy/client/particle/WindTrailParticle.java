/*
 * Moves a particle under damped velocity and renders it as a camera-facing ribbon that follows its
 * recent path. Each tick, trail() writes the current position into a 64-slot circular buffer
 * before the move. m_5744_ then reads points back through getTrailPosition, which interpolates
 * between consecutive slots. Subclasses can change the ribbon through the overridable
 * getTrailHeight, getTexture, sampleSize and sampleStep. The buffer, its pointer and the alpha are
 * public fields shared by these methods.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public abstract class WindTrailParticle extends Particle {

    /**
     * Default texture returned by getTexture.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("goeticlegacy", "textures/particle/trail.png");
    /**
     * Ring of recorded positions. getTrailPosition masks indices with 63, so that mask must change
     * if this length does.
     */
    public final Vec3[] trailPositions = new Vec3[64];
    /**
     * -1 means nothing has been recorded yet. In that state m_5744_ draws nothing, and the next
     * trail() call fills the whole ring.
     */
    public int trailPointer = -1;
    /**
     * Fourth colour argument given to every ribbon vertex.
     */
    public float trailA = 1F;

    /**
     * The d arguments become the three velocity fields, and red, green and blue become the colour
     * fields read by m_5744_.
     */
    public WindTrailParticle(ClientLevel world, double x, double y, double z, double xd, double yd, double zd, float red, float green, float blue) {
        super(world, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        f_107227_ = red;
        f_107228_ = green;
        f_107229_ = blue;
    }

    @Override
    public void m_5989_() {
        // Runs before the move, so the ring holds the position at the start of this tick.
        trail();
        // These copies are the start points that m_5744_ blends with the current position using
        // partialTick.
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        // Damping by 0.99 per tick: 1.0 becomes about 0.904 after 10 ticks.
        f_107215_ *= 0.99;
        f_107216_ *= 0.99;
        f_107217_ *= 0.99;
        // Compares the age before incrementing it. With f_107225_ at 20, the check passes on the
        // tick where the age was already 20.
        if (f_107224_++ >= f_107225_) {
            this.m_107274_();
        } else {
            m_6257_(f_107215_, f_107216_, f_107217_);
            // Applied after the move, so the change affects the next tick's motion.
            f_107216_ -= f_107226_;
        }
    }


    // records the current position into the circular trail buffer
    public void trail() {
        Vec3 trailAt = new Vec3(f_107212_, f_107213_, f_107214_);
        // Filling every slot on the first call means interpolation never reads an empty entry.
        if (trailPointer == -1) {
            Arrays.fill(this.trailPositions, trailAt);
        }
        // Wraps after the last slot: a pointer of 63 becomes 64, then resets to 0.
        if (++this.trailPointer == this.trailPositions.length) {
            this.trailPointer = 0;
        }
        this.trailPositions[this.trailPointer] = trailAt;
    }


    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        if (this.trailPointer > -1) {
            ParticleGeometry.draw(bufferSource -> {
                // Texture comes from getTexture, so subclasses can swap it.
                final VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110473_(this.getTexture()));

                Vec3 cameraPos = camera.m_90583_();
                final double x = Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_);
                final double y = Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_);
                final double z = Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_);

                PoseStack poseStack = new PoseStack();
                poseStack.m_85836_();
                // The translation by the negative camera position lets world coordinates be passed
                // straight into the vertices below.
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

                Vec3 drawFrom = new Vec3(x, y, z);
                final float zRot = this.getCameraRot(camera);
                // Half-height offsets above and below the path, passed to m_82535_ with the angle
                // from getCameraRot.
                final Vec3 topAngleVec = new Vec3(0.0D, this.getTrailHeight() / 2.0D, 0.0D).m_82535_(zRot);
                final Vec3 bottomAngleVec = new Vec3(0.0D, this.getTrailHeight() / -2.0D, 0.0D).m_82535_(zRot);
                // Each iteration draws one quad from drawFrom to the next sample, so sampleSize
                // quads form the ribbon.
                for (int samples = 0; samples < this.sampleSize(); samples++) {
                    // With sampleStep 2, samples 0, 1 and 2 read 0, 2 and 4 slots back from
                    // trailPointer.
                    final Vec3 sample = this.getTrailPosition(samples * this.sampleStep(), partialTick);
                    final Vec3 draw1 = drawFrom;

                    // Splits u evenly across the ribbon: sampleSize 4 gives 0–0.25, 0.25–0.5 and
                    // so on. The default size of 1 gives 0 to 1.
                    final float u1 = (float) samples / (float) this.sampleSize();
                    final float u2 = u1 + 1.0F / this.sampleSize();
                    final PoseStack.Pose last = poseStack.m_85850_();
                    final Matrix4f matrix4f = last.m_252922_();
                    final Matrix3f matrix3f = last.m_252943_();
                    // Vertex order is bottom at draw1, bottom at sample, top at sample, then top
                    // at draw1. v is 1 on the bottom edge and 0 on the top, and each vertex
                    // carries the value of m_6355_(partialTick).
                    vertexConsumer.m_252986_(matrix4f, (float) draw1.f_82479_ + (float) bottomAngleVec.f_82479_, (float) draw1.f_82480_ + (float) bottomAngleVec.f_82480_, (float) draw1.f_82481_ + (float) bottomAngleVec.f_82481_)
                            .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.trailA)
                            .m_7421_(u1, 1.0F)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(this.m_6355_(partialTick))
                            .m_252939_(matrix3f, 0.0F, 1.0F, 0.0F)
                            .m_5752_();
                    vertexConsumer.m_252986_(matrix4f, (float) sample.f_82479_ + (float) bottomAngleVec.f_82479_, (float) sample.f_82480_ + (float) bottomAngleVec.f_82480_, (float) sample.f_82481_ + (float) bottomAngleVec.f_82481_)
                            .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.trailA)
                            .m_7421_(u2, 1.0F)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(this.m_6355_(partialTick))
                            .m_252939_(matrix3f, 0.0F, 1.0F, 0.0F)
                            .m_5752_();
                    vertexConsumer.m_252986_(matrix4f, (float) sample.f_82479_ + (float) topAngleVec.f_82479_, (float) sample.f_82480_ + (float) topAngleVec.f_82480_, (float) sample.f_82481_ + (float) topAngleVec.f_82481_)
                            .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.trailA)
                            .m_7421_(u2, 0.0F)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(this.m_6355_(partialTick))
                            .m_252939_(matrix3f, 0.0F, 1.0F, 0.0F)
                            .m_5752_();
                    vertexConsumer.m_252986_(matrix4f, (float) draw1.f_82479_ + (float) topAngleVec.f_82479_, (float) draw1.f_82480_ + (float) topAngleVec.f_82480_, (float) draw1.f_82481_ + (float) topAngleVec.f_82481_)
                            .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.trailA)
                            .m_7421_(u1, 0.0F)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(this.m_6355_(partialTick))
                            .m_252939_(matrix3f, 0.0F, 1.0F, 0.0F)
                            .m_5752_();

                    // Chains the segments: the next quad starts where this one ended.
                    drawFrom = sample;
                }
                poseStack.m_85849_();
            });
        }
    }

    public float getCameraRot(Camera camera) {
        // -0.017453292519943295 is minus pi/180, a degree-to-radian factor applied to
        // camera.m_90589_().
        return (float) (-0.017453292519943295D * camera.m_90589_());
    }

    public float getTrailHeight() {
        // Total ribbon height. The vectors in m_5744_ use half of it above and half below the
        // path.
        return 0.5F;
    }

    public ResourceLocation getTexture() {
        return TEXTURE;
    }

    public int sampleSize() {
        // Default of one quad. Subclasses override it for longer or smoother ribbons.
        return 1;
    }

    public int sampleStep() {
        // Number of ring slots skipped between consecutive samples.
        return 1;
    }

    // interpolates between two stored trail points; the mask wraps around the 64-entry buffer
    public Vec3 getTrailPosition(int pointer, float partialTick) {
        if (this.f_107220_) {
            // When f_107220_ is set, the newer stored point is returned exactly, with no blending.
            partialTick = 1.0F;
        }
        // Subtraction binds tighter than &, so negative results wrap: trailPointer 0 with pointer
        // 1 gives -1 & 63 = 63.
        final int index = this.trailPointer - pointer & 63;
        final int prevIndex = this.trailPointer - pointer - 1 & 63;
        final Vec3 prev = this.trailPositions[prevIndex];
        final Vec3 delta = this.trailPositions[index].m_82546_(prev);
        // Returns prev plus partialTick times the step to the newer slot. A partialTick of 0.25
        // lands a quarter of the way.
        return prev.m_82549_(delta.m_82490_(partialTick));
    }

    @Override
    public boolean shouldCull() {
        // Returns false unconditionally.
        return false;
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Always reports ParticleRenderType.f_107433_.
        return ParticleRenderType.f_107433_;
    }
}
