/*
 * Draws the blue flash, flying sparks and billowing smoke of one meteor impact, each timed from
 * the burst's start and shaped by a per-burst seed, so a given time yields the same layout. The
 * constructor builds a side/up frame around the surface normal. stars writes glow quads into a
 * buffer the caller supplies. The static smoke pass collects puffs from all bursts, sorts them
 * back to front, sets its own render state and draws them, with emission false for the tinted
 * smoke and true for an additive glow over the same cards.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

final class MeteorImpactBurst {
	static final int MAX_IMPACTS = 32;
	/**
	 * Upper bound on smoke cards per smoke call, filled across bursts in iteration order.
	 */
	static final int MAX_PUFFS = 48;
	private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
			"textures/effect/meteor_impact.png");
	private static final GlowGeometry.Palette BLUE = new GlowGeometry.Palette(0.52F, 0.72F, 1F);
	final Vec3 center, normal, side, up;
	final double start, radius;
	final int puffs, flecks;
	final long seed;

	MeteorImpactBurst(Vec3 center, Vec3 normal, double start, double radius, int puffs, int flecks, long seed) {
		this.center = center;
		this.normal = normal;
		this.start = start;
		this.radius = radius;
		this.puffs = puffs;
		this.flecks = flecks;
		this.seed = seed;
		side = TrailPath.side(normal, new Vec3(0, 1, 0), new Vec3(1, 0, 0), null);
		// The cross product of normal and side gives the third axis, spanning the plane the sparks
		// and puffs spread in.
		up = normal.m_82537_(side).m_82541_();
	}

	/**
	 * Clamped smoothstep: 0 before edge0, 1 after edge1, and 0.5 halfway between.
	 */
	private static double smooth(double edge0, double edge1, double t) {
		double q = Math.max(0, Math.min(1, (t - edge0) / (edge1 - edge0)));
		return q * q * (3 - 2 * q);
	}

	private double random(int i) {
		// Hashes seed and index into a value in [0, 1) from the low 24 bits, so each index gets a
		// fixed pseudo-random number per burst.
		long n = seed + i * -7046029254386353131L;
		n = (n ^ (n >>> 30)) * -4658895280553007687L;
		return ((n ^ (n >>> 27)) & 0xFFFFFF) / 16_777_216D;
	}

	void stars(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 right, Vec3 cameraUp, double now, int allowedFlecks) {
		// Age in seconds, taking times in ticks at 20 per second; the whole effect ends at 0.72 s.
		double age = (now - start) / 20D;
		if (age < 0 || age > 0.72D) return;
		double r = Math.max(0.1D, radius);
		if (age < 0.25D) {
			// The flash grows quickly toward 0.08 + 0.94 radius, fades in over 0.012 s and out
			// between 0.045 and 0.25 s, and sits just off the surface.
			double size = 0.08D + r * 0.94D * (1 - Math.exp(-age * 28D));
			float alpha = (float) ((1 - smooth(0.045D, 0.25D, age)) * smooth(0D, 0.012D, age));
			GlowGeometry.star(b, view, camera, center.m_82549_(normal.m_82490_(0.045D)), right, cameraUp, size, 0.7D,
					BLUE, alpha);
		}
		for (int i = 0; SpellVisualConfig.SPARKS.get() && i < allowedFlecks; i++) {
			// Sparks sit on a golden-angle spiral rotated by one seed value, each tilted off the
			// surface by a random amount, and slide out to at most 0.75 radius.
			double a = i * 2.39996D + random(2) * 6.28D;
			Vec3 direction = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)))
					.m_82549_(normal.m_82490_(0.3D + random(i + 10)));
			Vec3 p = center.m_82549_(direction.m_82490_(r * (0.1D + 0.65D * (1 - Math.exp(-age * 4D)))));
			GlowGeometry.star(b, view, camera, p, right, cameraUp, r * (0.035D + 0.02D * random(i + 20)), 0.75D, BLUE,
					(float) ((1 - smooth(0.1D, 0.68D, age)) * 0.65D));
		}
	}

	private record Card(Vec3 center, double size, float alpha, float heat, double angle) {}

	private Card card(int i, double now) {
		// Each puff starts 0.012 s after the previous one, after a 0.018 s delay, and lives to
		// 0.91 s; null means it is not visible now.
		double age = (now - start) / 20D - 0.018D - i * 0.012D;
		if (age < 0 || age > 0.91D || radius <= 0) return null;
		// Puff 0 stays near the center with 0.28 of the spread and is slightly larger, forming the
		// core.
		double spread = radius * (0.11D + 0.35D * (1 - Math.exp(-age * 7D)))
				* (i == 0 ? 0.28D : 1D);
		double angle = i * 2.39996D + random(4) * 2D;
		Vec3 p = center.m_82549_(side.m_82490_(Math.cos(angle) * spread))
				.m_82549_(up.m_82490_(Math.sin(angle) * spread)).m_82549_(normal.m_82490_(
						radius * (0.15D + 0.16D * (1 - Math.exp(-age * 7D))) + age * 0.16D));
		double size = radius * (0.22D + 0.22D * (1 - Math.exp(-age * 8D)))
				* (i == 0 ? 1.05D : 0.86D + 0.18D * random(i + 30));
		// Heat decays as exp(-3.6 age), so 0.5 s gives about 0.17, dimming the emission pass over
		// time.
		return new Card(p, size,
				(float) (smooth(0D, 0.045D, age) * (1 - smooth(0.3D, 0.91D, age)) * 0.65D),
				(float) Math.exp(-age * 3.6D), angle * 0.25D);
	}

	static void smoke(Collection<MeteorImpactBurst> bursts, Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, double now,
			boolean emission) {
		List<Card> cards = new ArrayList<>(MAX_PUFFS);
		for (MeteorImpactBurst burst : bursts)
			for (int i = 0; i < burst.puffs && cards.size() < MAX_PUFFS; i++) {
				Card card = burst.card(i, now);
				if (card != null) cards.add(card);
			}
		if (cards.isEmpty()) return;
		// Farthest cards first so translucent smoke blends back to front
		cards.sort(Comparator.comparingDouble((Card card) -> card.center.m_82557_(camera)).reversed());
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		// Depth is tested but not written, so overlapping translucent puffs don't hide each other.
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.disableCull();
		// The emission pass adds light with additive blending, and the plain pass blends over the
		// scene.
		if (emission) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE);
		else RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::m_172820_);
		RenderSystem.setShaderTexture(0, ATLAS);
		RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
		for (Card c : cards) {
			// Quad axes are the camera right and up turned by the card angle, so each puff faces
			// the camera with its own spin; its height is 0.9 of its width.
			Vec3 r = right.m_82490_(Math.cos(c.angle)).m_82549_(up.m_82490_(Math.sin(c.angle))).m_82490_(c.size);
			Vec3 u = up.m_82490_(Math.cos(c.angle)).m_82546_(right.m_82490_(Math.sin(c.angle)))
					.m_82490_(c.size * 0.9D);
			float alpha = c.alpha * (emission ? c.heat : 1F);
			// Emission samples the right half of the texture, smoke the left.
			float x = emission ? 0.5F : 0F;
			// Corners are offset by the camera position before the view transform.
			vertex(b, view, c.center.m_82546_(r).m_82546_(u).m_82546_(camera), x, 1, alpha);
			vertex(b, view, c.center.m_82549_(r).m_82546_(u).m_82546_(camera), x + 0.5F, 1, alpha);
			vertex(b, view, c.center.m_82549_(r).m_82549_(u).m_82546_(camera), x + 0.5F, 0, alpha);
			vertex(b, view, c.center.m_82546_(r).m_82549_(u).m_82546_(camera), x, 0, alpha);
		}
		BufferUploader.m_231202_(b.m_231175_());
	}

	private static void vertex(BufferBuilder b, Matrix4f view, Vec3 p, float u, float v, float a) {
		// Color is white, so the tint comes from the texture and only alpha varies.
		b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_(u, v)
				.m_85950_(1F, 1F, 1F, a).m_5752_();
	}
}
