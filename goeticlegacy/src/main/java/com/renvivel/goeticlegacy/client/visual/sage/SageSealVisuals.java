/*
 * Collects up to 32 seal draws per frame and renders them with a custom shader over one static
 * box-shell mesh. Four submit paths build the draws: a timed seal, a head-mounted seal, a
 * chest-to-head transition and a player-head seal. Each path computes a model-view-projection
 * matrix plus shader timing values and appends a Draw to FRAME. draw then binds the mesh once,
 * issues every queued Draw, and hands any ray matrices to SageFinaleRays. register must have
 * supplied the shader first, because every submit and draw returns early while it is null; FRAME
 * keeps growing until clearFrame is called.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL46;

public final class SageSealVisuals {
	private static final ResourceLocation ATLAS = id("textures/entity/sage/seal_engraving.png");
	/**
	 * Position and UV0 reuse the default elements, but the "Color" slot is a four-float generic
	 * element; upload fills it with a constant and the face normal rather than a colour.
	 */
	private static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
			.put("Position", DefaultVertexFormat.f_85804_)
			.put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
			.put("UV0", DefaultVertexFormat.f_85806_).build());

	/**
	 * raysMvp is null when no rays are drawn; assemblyAge and waveAge use -1 to mean off, and
	 * lifecycle is only set for player-head seals.
	 */
	private record Draw(Matrix4f mvp, Matrix4f raysMvp, float age, float rayAge, boolean firstPerson,
			PlayerSealTimeline.Frame lifecycle, float assemblyAge, float rayGain, float waveAge) {}

	/**
	 * Shared by all submit paths; each path refuses new entries once it holds 32, so a frame draws
	 * at most 32 seals.
	 */
	private static final List<Draw> FRAME = new ArrayList<>();
	private static ShaderInstance shader;
	private static VertexBuffer geometry;
	/**
	 * Texture id whose mipmaps and filtering were last set up; 0 forces that setup on the next
	 * draw.
	 */
	private static int preparedAtlas;

	private SageSealVisuals() {}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
	}

	static void clearFrame() { FRAME.clear(); }

	/**
	 * Closing the buffer makes the next draw re-upload the mesh, and resetting preparedAtlas makes
	 * it rebuild the texture mipmaps.
	 */
	static void clearPool() {
		clearFrame();
		SageFinaleRays.clearPool();
		preparedAtlas = 0;
		if (geometry != null) { geometry.close(); geometry = null; }
	}

	static boolean isEmpty() { return FRAME.isEmpty(); }

	static void submit(PoseStack poses, float age) {
		submit(poses, age, 75F);
	}

	/**
	 * Ages outside [0, duration) draw nothing; age is also the shader's Time and the ray age.
	 */
	static void submit(PoseStack poses, float age, float duration) {
		if (shader == null || FRAME.size() >= 32 || age < 0F || age >= duration) return;
		// Long seals (75 or more) start closing at 70.5 over 3.8; shorter ones close in the last
		// .65. For duration 4, closing is 3.35 and closeTime .65.
		float closing = duration >= 75F ? 70.5F : Math.max(.1F, duration - .65F);
		float closeTime = duration >= 75F ? 3.8F : .65F;
		// Grows over the first min(1.3, duration/4) and shrinks over the closing window. With
		// duration 75 and age .65, smooth(.65/1.3) = .5 and the close term is 1, so scale is .5.
		float scale = smooth(age / Math.min(1.3F, duration * .25F)) * (1F - smooth((age - closing) / closeTime));
		if (scale < .0001F) return;
		Matrix4f model = new Matrix4f(poses.m_85850_().m_252922_()).translate(0F, 1.45F, 0F)
				.rotateXYZ(.1F, .25F + age * .025F, .04F).scale(scale)
				.rotateXYZ(.06F + (float)Math.sin(age * .08F) * .025F,
						.07F + (float)Math.sin(age * .06F) * .025F, .03F);
		Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
				.mul(RenderSystem.getModelViewMatrix()).mul(model);
		// The rays spin on their own Y and X rates, independent of the seal's wobble, but share
		// its scale.
		Matrix4f raysModel = new Matrix4f(poses.m_85850_().m_252922_()).translate(0F, 1.45F, 0F)
				.rotateY(age * .08F).rotateX(age * .035F).scale(scale);
		Matrix4f raysMvp = new Matrix4f(RenderSystem.getProjectionMatrix())
				.mul(RenderSystem.getModelViewMatrix()).mul(raysModel);
		// A ray gain of 1 and no wave or assembly age give these seals full sweep and response in
		// draw.
		FRAME.add(new Draw(mvp, raysMvp, age, age, false, null, -1F, 1F, -1F));
	}

	/**
	 * Outside the finale the seal only appears during an idle wave; a non-finite clock draws
	 * nothing.
	 */
	static void submitHead(PoseStack poses, float clock, float restingScale, float finaleAge) {
		if (shader == null || FRAME.size() >= 32 || !Float.isFinite(clock)) return;
		// Any finaleAge outside [0, 75), including the -1 style sentinel, means no finale.
		boolean finale = finaleAge >= 0F && finaleAge < 75F;
		float waveAge = finale ? -1F : idleWaveAge(clock);
		if (!finale && waveAge < 0F) return;
		// Multiplies an ease over .75–5 by one minus an ease over 72.5–74.2, so expansion stays 0
		// outside the finale.
		float expansion = finale ? SageTransitionTimeline.ease(.75F, 5F, finaleAge)
				* (1F - SageTransitionTimeline.ease(72.5F, 74.2F, finaleAge)) : 0F;
		// Blends from restingScale toward 1 as expansion rises; with restingScale .23 and
		// expansion .5 the scale is .615.
		float scale = restingScale + (1F - restingScale) * expansion;
		Matrix4f model = headModel(poses.m_85850_().m_252922_(), clock, scale);
		Matrix4f vp = new Matrix4f(RenderSystem.getProjectionMatrix())
				.mul(RenderSystem.getModelViewMatrix());
		// Rays exist only during the finale, and their expansion is later passed as the ray gain.
		Matrix4f rays = finale ? new Matrix4f(vp).mul(new Matrix4f(poses.m_85850_().m_252922_())
				.rotateXYZ(.56F, finaleAge * .12F, .39F)) : null;
		FRAME.add(new Draw(new Matrix4f(vp).mul(model), rays, clock, finaleAge, false, null, -1F, expansion, waveAge));
	}

	/**
	 * Moves the seal from the chest toward the head while blending its matrix into the head
	 * seal's, and has no rays.
	 */
	static void submitTransition(PoseStack poses, Matrix4f head, Vector3f chest, float clock, float age) {
		if (shader == null || FRAME.size() >= 32 || !Float.isFinite(age)) return;
		// close drives both the centre, which runs from chest to the head matrix translation, and
		// the size.
		float close = SageTransitionTimeline.ease(5.85F, 7.15F, age);
		Vector3f centre = new Vector3f(chest).lerp(head.getTranslation(new Vector3f()), close);
		// Size shrinks from .56 to .23 as close reaches 1, which equals the .23 scale of the
		// headModel target that the lerp blends toward.
		Matrix4f model = new Matrix4f(poses.m_85850_().m_252922_()).scale(-1F, -1F, 1F).setTranslation(centre)
				.rotateXYZ(.56F, .32F + (age + 5.3F) * .025F, .39F).scale(.56F - .33F * close);
		// handoff(age) is the lerp weight, so the matrix turns into the head-mounted seal's matrix
		// as the handoff advances.
		model.lerp(headModel(head, clock, .23F), SageTransitionTimeline.handoff(age));
		Matrix4f vp = new Matrix4f(RenderSystem.getProjectionMatrix())
				.mul(RenderSystem.getModelViewMatrix());
		FRAME.add(new Draw(vp.mul(model), null, clock, -1F, false, null, age, 0F, -1F));
	}

	/**
	 * Uses the caller's viewProjection rather than RenderSystem's matrices, and the lifecycle
	 * supplies the turn, scale, ray scale and ray gain.
	 */
	static void submitPlayerHead(Matrix4f viewProjection, Matrix4f head, float clock, float age,
	                             PlayerSealTimeline.Frame lifecycle, boolean firstPerson) {
		if (shader == null || FRAME.size() >= 32 || !Float.isFinite(age) || age < 0F) return;
		Matrix4f animatedHead = new Matrix4f(head).rotateY(lifecycle.turn());
		Matrix4f model = headModel(animatedHead, clock, lifecycle.scale());
		// The rays start from the untwisted head matrix, so lifecycle.turn does not rotate them.
		Matrix4f rays = new Matrix4f(viewProjection)
				.mul(new Matrix4f(head).rotateY(age * .08F).rotateX(age * .035F).scale(lifecycle.rayScale()));
		FRAME.add(new Draw(new Matrix4f(viewProjection).mul(model), rays, clock, age, firstPerson,
				lifecycle, -1F, 1F, -1F));
	}

	/**
	 * Repeats every 32.7 time units, with waves starting at 1.5, 11.9 and 21.5 and each lasting
	 * 4.8; other times return -1.
	 */
	private static float idleWaveAge(float clock) {
		float cycle = clock % 32.7F;
		// Java's % keeps the sign of clock, so negative clocks are moved into [0, 32.7); -1
		// becomes 31.7.
		if (cycle < 0F) cycle += 32.7F;
		// Measures from the latest wave start at or before the cycle position. For clock 13 the
		// age is 13 - 11.9 = 1.1; for clock 40 the cycle is 7.3 and the age 5.8 is past 4.8, so it
		// returns -1.
		float age = cycle >= 21.5F ? cycle - 21.5F : cycle >= 11.9F ? cycle - 11.9F : cycle - 1.5F;
		return age >= 0F && age < 4.8F ? age : -1F;
	}

	private static Matrix4f headModel(Matrix4f head, float clock, float scale) {
		return new Matrix4f(head).rotateXYZ(.1F, .25F + clock * .025F, .04F)
				.rotateXYZ(.46F + (float)Math.sin(clock * .08F) * .025F,
						.07F + (float)Math.sin(clock * .06F) * .025F, .35F).scale(scale);
	}

	/**
	 * Clamps to [0, 1] then applies smoothstep: .5 maps to .5 and .25 to .15625.
	 */
	private static float smooth(float value) {
		float t = Math.max(0F, Math.min(1F, value));
		return t * t * (3F - 2F * t);
	}

	static void draw(boolean srgb, boolean extract) {
		if (shader == null || FRAME.isEmpty()) return;
		if (geometry == null) upload();
		RenderSystem.enableDepthTest();
		// Depth is tested but not written, so overlapping translucent seals do not hide each
		// other.
		RenderSystem.depthMask(false);
		RenderSystem.enableCull();
		RenderSystem.enableBlend();
		// In extract mode colour is added scaled by source alpha while destination alpha is kept
		// unchanged.
		if (extract) RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
				GlStateManager.DestFactor.ONE);
		else RenderSystem.defaultBlendFunc();
		TextureManager textures = Minecraft.m_91087_().m_91097_();
		textures.m_174784_(ATLAS);
		int atlas = textures.m_118506_(ATLAS).m_117963_();
		// Mipmaps up to level 10, trilinear filtering and the maximum anisotropy the driver
		// reports are set once per atlas id.
		if (preparedAtlas != atlas) {
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 10);
			GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
			if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
				GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL46.GL_TEXTURE_MAX_ANISOTROPY,
						GL11.glGetFloat(GL46.GL_MAX_TEXTURE_MAX_ANISOTROPY));
			}
			preparedAtlas = atlas;
		}
		shader.m_173350_("Engraving", atlas);
		shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1F : 0F);
		shader.m_173356_("extract").m_5985_(extract ? 1F : 0F);
		RenderSystem.setShader(() -> shader);
		try {
			geometry.m_85921_();
			// The mesh stays bound for the whole loop; only the per-draw uniforms change between
			// draws.
			for (Draw d : FRAME) {
				shader.m_173356_("Time").m_5985_(d.age);
				shader.m_173356_("Mvp").m_5679_(d.mvp);
				shader.m_173356_("AssemblyAge").m_5985_(d.assemblyAge);
				// Wave draws get zero sweep and response and a .25 Local value; every other draw
				// uses 1 for all three.
				boolean wave = d.waveAge >= 0F;
				shader.m_173356_("WaveAge").m_5985_(d.waveAge);
				shader.m_173356_("Sweep").m_5985_(wave ? 0F : 1F);
				shader.m_173356_("Response").m_5985_(wave ? 0F : 1F);
				shader.m_173356_("Local").m_5985_(wave ? .25F : 1F);
				// Non-player seals send (0, 1, 0, 1); player seals send 1 followed by the
				// lifecycle's build, release and gain.
				PlayerSealTimeline.Frame life = d.lifecycle;
				shader.m_173356_("Lifecycle").m_5805_(life == null ? 0F : 1F,
						life == null ? 1F : life.build(), life == null ? 0F : life.release(),
						life == null ? 1F : life.gain());
				geometry.m_253207_(RenderSystem.getModelViewMatrix(),
						RenderSystem.getProjectionMatrix(), shader);
			}
		} finally {
			// The buffer is unbound, blending disabled and depth writes restored even if a draw throws.
			VertexBuffer.m_85931_();
			RenderSystem.disableBlend();
			RenderSystem.depthMask(true);
		}
		// Rays are drawn after the seal pass has restored state; the gain comes from the lifecycle
		// when present, otherwise from the stored rayGain.
		for (Draw d : FRAME)
			if (d.raysMvp != null) SageFinaleRays.draw(d.raysMvp, d.rayAge, srgb, extract,
					d.firstPerson, d.lifecycle == null ? d.rayGain : d.lifecycle.rayGain());
	}

	/**
	 * Builds six square faces of half-size 2.23 set at ±2.35 along each axis: 12 triangles and 36
	 * vertices.
	 */
	private static void upload() {
		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
		for (int axis = 0; axis < 3; axis++) for (int sign : new int[] {-1, 1}) {
			// The in-plane axes are (y, z) for X faces, (x, z) for Y faces and (x, y) for Z faces.
			int uAxis = axis == 0 ? 1 : 0;
			int vAxis = axis == 2 ? 1 : 2;
			Vector3f[] corners = new Vector3f[4];
			int[][] xy = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
			for (int i = 0; i < 4; i++) {
				float[] p = new float[3];
				p[axis] = sign * 2.35F;
				p[uAxis] = xy[i][0] * 2.23F;
				p[vAxis] = xy[i][1] * 2.23F;
				corners[i] = new Vector3f(p);
			}
			Vector3f cross = new Vector3f(corners[1]).sub(corners[0])
					.cross(new Vector3f(corners[2]).sub(corners[0]));
			// Picks the index order so that every face's triangle normal points toward the centre
			// of the shell, whatever order the corners were generated in.
			int[] indices = cross.get(axis) * sign > 0F ? new int[] {2, 1, 0, 3, 2, 0}
					: new int[] {0, 1, 2, 0, 2, 3};
			for (int index : indices) {
				Vector3f p = corners[index];
				builder.m_5483_(p.x, p.y, p.z);
				// Generic four-float element: a constant 1 followed by the face normal
				builder.m_5832_(0, 1F);
				builder.m_5832_(4, axis == 0 ? sign : 0F);
				builder.m_5832_(8, axis == 1 ? sign : 0F);
				builder.m_5832_(12, axis == 2 ? sign : 0F);
				builder.m_5751_();
				// Maps -2.23..2.23 onto 0..1, with v flipped so the face's positive vAxis corner
				// gets v = 0.
				builder.m_7421_(.5F + p.get(uAxis) / 4.46F, .5F - p.get(vAxis) / 4.46F).m_5752_();
			}
		}
		BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
		geometry = new VertexBuffer(VertexBuffer.Usage.STATIC);
		try { geometry.m_85921_(); geometry.m_231221_(rendered); } finally { VertexBuffer.m_85931_(); }
	}

	static void register(RegisterShadersEvent event) {
		// The shader is dropped and the pool cleared before registering, so nothing draws until
		// the new shader's callback runs; if loading throws, the shader stays null.
		shader = null;
		clearPool();
		SageFinaleRays.register(event, FORMAT);
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					id("sage_seal"), FORMAT), s -> shader = s);
		} catch (IOException failure) {
			LogUtils.getLogger().warn("Sage seal shader unavailable", failure);
		}
	}
}
