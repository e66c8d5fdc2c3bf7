/*
 * Draws soul geometry with an optional bloom. draw renders the geometry normally, then renders it
 * again with MaskPass set to 1 into an offscreen half-float mask that carries a copy of the scene
 * depth. composite blurs the mask into thin, then thin into wide, both at half resolution, and
 * draws the dark and bright combine shaders full-screen onto the target that was drawn into. World
 * draws are composited at AFTER_PARTICLES; hand draws bracketed by beginHands and endHands are
 * composited by endHands. The first RuntimeException latches failed and turns bloom off until
 * clear, while the ordinary first pass keeps drawing.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

public final class LanternSoulBloom {
	private static ShaderInstance blur;
	private static ShaderInstance darkCombine;
	private static ShaderInstance brightCombine;
	private static TextureTarget mask;
	private static TextureTarget thin;
	private static TextureTarget wide;
	/**
	 * Shared by every fullscreen pass; fail replaces it when it cannot be ended cleanly.
	 */
	private static BufferBuilder quad = new BufferBuilder(256);
	private static RenderTarget handSource;
	private static RenderTarget pendingSource;
	/**
	 * pending means the mask holds at least one draw not yet composited; pendingSource is the
	 * target whose depth was copied into it.
	 */
	private static boolean pending;
	private static boolean failed;

	private LanternSoulBloom() {
	}

	/**
	 * The three shader fields stay null until these callbacks run, and draw and composite skip
	 * bloom while any is null.
	 */
	public static final class Shaders {
		private Shaders() {
		}

		@SubscribeEvent
		public static void register(RegisterShadersEvent event) throws IOException {
			// Registered with the same vertex format that fullscreen uses to build its quad.
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("goeticlegacy", "lantern_soul_bloom_blur"),
					DefaultVertexFormat.f_85814_), shader -> blur = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("goeticlegacy", "lantern_soul_bloom_dark"),
					DefaultVertexFormat.f_85814_), shader -> darkCombine = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("goeticlegacy", "lantern_soul_bloom_bright"),
					DefaultVertexFormat.f_85814_), shader -> brightCombine = shader);
		}
	}

	/**
	 * Resets the per-frame hand and pending state; with no views left, clear frees the targets and
	 * also resets failed, so bloom is tried again.
	 */
	public static void beginFrame() {
		pending = false;
		handSource = null;
		pendingSource = null;
		if (LanternSoulVisualState.views().isEmpty() && mask != null) {
			clear();
		}
	}

	/**
	 * Any world mask still pending is dropped without being composited.
	 */
	static void beginHands(RenderTarget source) {
		pending = false;
		pendingSource = null;
		handSource = source;
	}

	/**
	 * The finally block resets state even when composite throws.
	 */
	static void endHands() {
		try {
			composite();
		} finally {
			handSource = null;
			pending = false;
			pendingSource = null;
		}
	}

	static void discardHands() {
		handSource = null;
		pending = false;
		pendingSource = null;
	}

	/**
	 * The first run of ownedGeometry, with MaskPass 0, is the ordinary layer and happens before
	 * any bloom check, so the geometry still shows when bloom is skipped. ownedGeometry must be
	 * safe to run a second time, and ownedBuilder is the builder it fills.
	 */
	static void draw(ShaderInstance material, BufferBuilder ownedBuilder, Runnable ownedGeometry) {
		material.m_173356_("MaskPass").m_5985_(0.0f);
		RenderSystem.setShader(() -> material);
		material.m_173363_();
		RenderSystem.enableBlend();
		RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		ownedGeometry.run();
		if (failed || blur == null || darkCombine == null || brightCombine == null) return;

		Minecraft mc = Minecraft.m_91087_();
		RenderTarget main = mc.m_91385_();
		RenderTarget source = handSource == null ? main : handSource;
		// Bloom needs a full-viewport source whose m_83975_ value and size match the main target,
		// at most 8,294,400 pixels (3840 by 2160 is exactly at the limit), with the source
		// framebuffer bound.
		if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || MirrorReflectionRenderer.isCapturing()
				|| !LanternSoulRenderFrame.fullViewport(source.f_83915_, source.f_83916_)
				|| source.m_83975_() != main.m_83975_()
				|| source.f_83915_ != main.f_83915_ || source.f_83916_ != main.f_83916_
				|| (long) source.f_83915_ * source.f_83916_ > 8_294_400L
				|| GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != source.f_83920_) {
			return;
		}

		try (EffectRenderState saved = new EffectRenderState()) {
			// The mask already belongs to another target this batch, so this draw is left out of
			// it.
			if (pending && pendingSource != source) return;
			ensure(source.f_83915_, source.f_83916_);
			RenderSystem.disableScissor();
			RenderSystem.disableColorLogicOp();
			RenderSystem.disablePolygonOffset();
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
			RenderSystem.colorMask(true, true, true, true);
			// The first pass of a frame copies the scene depth so the mask is occluded correctly.
			if (!pending) {
				// Only the first draw of a batch prepares the mask and copies depth; later draws
				// add onto it. Returning here still restores state through the saved block.
				if (!DepthBufferCompatibility.match(source, mask)) return;
				mask.m_83954_(Minecraft.f_91002_);
				DepthBufferCompatibility.copyMatched(source, mask);
				pendingSource = source;
			}

			// The test runs against the copied scene depth with depth writes off, so soul draws
			// are hidden by the scene but never by each other.
			mask.m_83947_(true);
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableCull();
			GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
			material.m_173356_("MaskPass").m_5985_(1.0f);
			RenderSystem.setShader(() -> material);
			ownedGeometry.run();
			pending = true;
		} catch (RuntimeException failure) {
			// An exception that left ownedBuilder mid-build ends and discards it so it can be used
			// again; if that cleanup also throws, bloom is disabled and the failure is rethrown
			// with the cleanup error attached.
			if (ownedBuilder.m_85732_()) {
				try {
					ownedBuilder.m_231175_().m_231200_();
					ownedBuilder.m_85730_();
				} catch (RuntimeException cleanup) {
					failure.addSuppressed(cleanup);
					fail(failure);
					throw failure;
				}
			}
			fail(failure);
		} finally {
			// Restores MaskPass 0 on every path, so the material's next ordinary use is not left
			// in mask mode.
			material.m_173356_("MaskPass").m_5985_(0.0f);
		}
	}

	/**
	 * Lowest priority lets other AFTER_PARTICLES handlers run first; the world composite is
	 * skipped while a hand source is active.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void world(RenderLevelStageEvent event) {
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && handSource == null) {
			composite();
		}
	}

	private static void composite() {
		if (!pending || failed || pendingSource == null
				|| blur == null || darkCombine == null || brightCombine == null) return;
		RenderTarget output = pendingSource;
		try (EffectRenderState saved = new EffectRenderState()) {
			// Checks the output again, because the bound framebuffer or main target may have
			// changed since the mask was filled.
			if (output.m_83975_() != Minecraft.m_91087_().m_91385_().m_83975_()
					|| !LanternSoulRenderFrame.fullViewport(output.f_83915_, output.f_83916_)
					|| GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != output.f_83920_) {
				return;
			}
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.disableBlend();
			RenderSystem.disableScissor();
			RenderSystem.disableColorLogicOp();
			RenderSystem.disablePolygonOffset();
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
			RenderSystem.colorMask(true, true, true, true);
			GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
			// Two blur steps, mask to thin at radius 5.5 and thin to wide at 5.0; for 1920 by 1080
			// both are 960 by 540.
			blur(mask, thin, 5.5f);
			blur(thin, wide, 5.0f);
			output.m_83947_(true);
			// Dark runs before bright, with blending off as set above; each reads all three
			// textures.
			for (ShaderInstance material : new ShaderInstance[]{darkCombine, brightCombine}) {
				material.m_173350_("Mask", mask.m_83975_());
				material.m_173350_("Thin", thin.m_83975_());
				material.m_173350_("Wide", wide.m_83975_());
				fullscreen(material);
			}
		} catch (RuntimeException failure) {
			fail(failure);
		} finally {
			// Runs on early returns too, so a mask is composited at most once.
			pending = false;
			pendingSource = null;
		}
	}

	private static void blur(RenderTarget input, RenderTarget output, float radius) {
		if (input.m_83975_() == output.m_83975_()) {
			// Reading and writing the same texture in one pass is refused.
			throw new IllegalStateException("Aliased soul bloom target");
		}
		output.m_83947_(true);
		blur.m_173350_("Source", input.m_83975_());
		// One input texel in texture coordinates, for example 1/960 for a 960-wide input.
		blur.m_173356_("Texel").m_7971_(1f / input.f_83915_, 1f / input.f_83916_);
		blur.m_173356_("Radius").m_5985_(radius);
		fullscreen(blur);
	}

	private static void fullscreen(ShaderInstance material) {
		RenderSystem.setShader(() -> material);
		quad.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
		// Four clip-space corners as a triangle strip, covering the viewport with two triangles.
		quad.m_5483_(-1, -1, 0).m_5752_();
		quad.m_5483_(1, -1, 0).m_5752_();
		quad.m_5483_(-1, 1, 0).m_5752_();
		quad.m_5483_(1, 1, 0).m_5752_();
		BufferUploader.m_231202_(quad.m_231175_());
	}

	private static void ensure(int width, int height) {
		// The size of mask decides reuse; thin and wide are always rebuilt together with it.
		if (mask != null && mask.f_83915_ == width && mask.f_83916_ == height) return;
		release();
		try {
			mask = target(width, height, true);
			// (width + 1) / 2 rounds up, so 1921 gives 961.
			thin = target((width + 1) / 2, (height + 1) / 2, false);
			wide = target((width + 1) / 2, (height + 1) / 2, false);
		} catch (RuntimeException failure) {
			// A partial allocation is freed as a whole, so the three fields are all set or all
			// null.
			release();
			throw failure;
		}
	}

	private static TextureTarget target(int width, int height, boolean depth) {
		// Only the mask asks for depth, because draw copies scene depth into it.
		TextureTarget texture = new TextureTarget(width, height, depth, Minecraft.f_91002_);
		try {
			texture.m_83931_(0, 0, 0, 0);
			texture.m_83936_(GL11.GL_LINEAR);
			RenderSystem.bindTexture(texture.m_83975_());
			// Reallocate the color attachment as half-float so the bloom does not clip.
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
					width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
			texture.m_83947_(true);
			// The reallocation can leave an unusable target, so completeness is checked after it.
			if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
				throw new IllegalStateException("Incomplete soul bloom target");
			}
			return texture;
		} catch (RuntimeException failure) {
			texture.m_83930_();
			throw failure;
		}
	}

	private static void release() {
		for (TextureTarget target : new TextureTarget[]{mask, thin, wide}) {
			if (target != null) {
				target.m_83930_();
			}
		}
		// Nulling after freeing keeps a later release or ensure from freeing the same targets
		// twice.
		wide = thin = mask = null;
	}

	/**
	 * Logs only the first failure; failed then stays set until clear. A quad left mid-build is
	 * ended, or replaced when ending it throws.
	 */
	private static void fail(RuntimeException failure) {
		if (quad.m_85732_()) {
			try {
				quad.m_231175_().m_231200_();
				quad.m_85730_();
			} catch (RuntimeException cleanup) {
				quad = new BufferBuilder(256);
				failure.addSuppressed(cleanup);
			}
		}
		if (!failed) {
			LoggerFactory.getLogger(LanternSoulBloom.class)
					.warn("Skipped soul bloom; ordinary layers retained", failure);
		}
		failed = true;
		pending = false;
		pendingSource = null;
	}

	public static void clear() {
		if (!RenderSystem.isOnRenderThread()) {
			// Called off the render thread, the work is queued to run there.
			RenderSystem.recordRenderCall(LanternSoulBloom::clear);
			return;
		}
		if (mask != null || thin != null || wide != null) {
			// GL state is saved and restored around freeing the targets.
			try (EffectRenderState saved = new EffectRenderState()) {
				release();
			}
		}
		pending = false;
		handSource = null;
		pendingSource = null;
		// Clearing failed lets bloom try again after an earlier failure.
		failed = false;
	}
}
