/*
 * Renders a client particle as a translucent colored sphere that grows and flashes at its spawn
 * point. The Provider builds it with color, size and speed from a SphereExplodeParticleOption.
 * Each tick adds speed to f_107224_, and each frame turns f_107224_ plus partialTicks into an
 * opacity and a radius. It then emits both hemispheres as quads through ParticleGeometry.draw.
 * Nothing is drawn once that progress reaches f_107225_, which the constructor sets to 30.
 */
package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.particle.SphereExplodeParticleOption;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class SphereExplodeParticle extends Particle {
	private int speed;
	private float size;
	private static final int SAMPLES = 32;
	private static final float SAMPLE_STEP = 0.19634955F;
	private static final int HEIGHT_SAMPLES = 25;

	public SphereExplodeParticle(ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
		this.f_107226_ = 0.0F;
		this.f_107225_ = 30;
		this.f_107219_ = false;
		f_107215_ = f_107216_ = f_107217_ = 0;
	}

	public void m_5989_() {
		// Adding speed on top of the base update makes progress reach f_107225_ sooner, so the
		// whole animation is compressed.
		this.f_107224_ += this.speed;
		super.m_5989_();
	}

	@Override
	public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
		ParticleGeometry.draw(bufferSource -> {
			Vec3 cameraPosition = camera.m_90583_();

			PoseStack poseStack = new PoseStack();
			poseStack.m_85836_();
			// Subtracting the camera position makes every vertex below relative to the camera.
			poseStack.m_85837_(
					f_107212_ - cameraPosition.f_82479_,
					f_107213_ - cameraPosition.f_82480_,
					f_107214_ - cameraPosition.f_82481_
			);
			float progress = f_107224_ + partialTicks;
			PoseStack.Pose entry = poseStack.m_85850_();
			if (progress < f_107225_) {
				float fadeT;
				float radiusT;
				int color;
				// With f_107225_ = 30, opacity eases up over progress 0 to 6, then eases back over
				// 6 to 12. Because t is clamped, it stays at its end value from 12 onward. For
				// example, progress 3 gives t = 0.5 on the rising curve.
				if (progress < f_107225_ / 5f) {
					fadeT = ParticleEasing.OUT_QUART.interpolate(progress / (f_107225_ / 5f), 0f, 1f);
				} else {
					fadeT = ParticleEasing.OUT_CUBIC.interpolate(Mth.m_14036_((progress - f_107225_ / 5f) / (f_107225_ / 5f), 0f, 1f), 1f, 0f);
				}
				// The radius eases from half of size at progress 0 toward the full size at the
				// end. At progress 15, t is 0.5.
				radiusT = ParticleEasing.OUT_SINE.interpolate(progress / f_107225_, size * 0.5f, size);
				color = FastColor.ARGB32.m_13660_(
						Math.round(fadeT * 255f),
						Math.round(f_107227_ * 255f),
						Math.round(f_107228_ * 255f),
						Math.round(f_107229_ * 255f)
				);
				VertexConsumer vertexConsumer = bufferSource.m_6299_(ParticleGeometry.RAYS);
				// Both hemispheres are built from stacked rings of quads around the vertical axis.
				for (int i = 0; i < SAMPLES; i++) {
					float rad = i * SAMPLE_STEP;
					float cx = Mth.m_14089_(rad);
					float cz = Mth.m_14031_(rad);
					float nx = Mth.m_14089_(rad + SAMPLE_STEP);
					float nz = Mth.m_14031_(rad + SAMPLE_STEP);
					// Opacity of zero or less would round to a fully transparent alpha, so no
					// quads are emitted.
					if (fadeT > 0f) {
						for (int j = 0; j < HEIGHT_SAMPLES; j++) {
							float y = radiusT * j / HEIGHT_SAMPLES;
							float ny = radiusT * (j + 1) / HEIGHT_SAMPLES;
							// Each ring's radius is the sphere's cross-section, the square root of
							// radiusT² minus y². The max with 0 keeps float rounding at the top
							// ring from producing a negative root.
							float segmentRadiusLower = Mth.m_14116_(Math.max(radiusT * radiusT - y * y, 0f));
							float segmentRadiusUpper = Mth.m_14116_(Math.max(radiusT * radiusT - ny * ny, 0f));
							vertexConsumer.m_252986_(entry.m_252922_(), cx * segmentRadiusLower, y, cz * segmentRadiusLower).m_193479_(color).m_5752_();
							vertexConsumer.m_252986_(entry.m_252922_(), nx * segmentRadiusLower, y, nz * segmentRadiusLower).m_193479_(color).m_5752_();
							vertexConsumer.m_252986_(entry.m_252922_(), nx * segmentRadiusUpper, ny, nz * segmentRadiusUpper).m_193479_(color).m_5752_();
							vertexConsumer.m_252986_(entry.m_252922_(), cx * segmentRadiusUpper, ny, cz * segmentRadiusUpper).m_193479_(color).m_5752_();
							// These four vertices repeat the quad above with y negated, forming
							// the lower hemisphere.
							vertexConsumer.m_252986_(entry.m_252922_(), cx * segmentRadiusLower, -y, cz * segmentRadiusLower).m_193479_(color).m_5752_();
							vertexConsumer.m_252986_(entry.m_252922_(), nx * segmentRadiusLower, -y, nz * segmentRadiusLower).m_193479_(color).m_5752_();
							vertexConsumer.m_252986_(entry.m_252922_(), nx * segmentRadiusUpper, -ny, nz * segmentRadiusUpper).m_193479_(color).m_5752_();
							vertexConsumer.m_252986_(entry.m_252922_(), cx * segmentRadiusUpper, -ny, cz * segmentRadiusUpper).m_193479_(color).m_5752_();
						}
					}
				}

			}
			poseStack.m_85849_();
		});
	}

	@Override
	public boolean shouldCull() {
		return false;
	}

	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107433_;
	}

	public static class Provider implements ParticleProvider<SphereExplodeParticleOption> {
		public Particle m_6966_(SphereExplodeParticleOption option, ClientLevel level, double x, double y, double z, double xD, double yD, double zD) {
			// Options override the constructor's default color, size and speed, but the lifetime
			// stays 30.
			var particle = new SphereExplodeParticle(level, x, y, z);
			particle.f_107227_ = option.getRed();
			particle.f_107228_ = option.getGreen();
			particle.f_107229_ = option.getBlue();
			particle.size = option.getSize();
			particle.speed = option.getSpeed();
			return particle;
		}
	}
}
