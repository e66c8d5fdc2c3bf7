/*
 * Composites the running show over each frame. afterFrame copies the current framebuffer's colour
 * into an offscreen target, draws a full-viewport quad with a custom shader that samples that copy
 * and a rasterized liquid texture, and then draws fading wrapped text on top. ensure creates the
 * GPU resources lazily on the first frame of a show, and release frees them; TearsEndVisual.cancel
 * calls release. The shader is registered on the mod bus, and any shader or resource reload
 * cancels a running show first. Each drawing step saves and restores GL state through
 * EffectRenderState and ExtraState, and any failure cancels the show.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DRAW_BUFFER;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_MAX_TEXTURE_SIZE;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_STENCIL_TEST;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH;
import static org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS;
import static org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawBuffer;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_SRGB;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;

public final class TearsEndPost {
	private static ShaderInstance shader;
	private static TextureTarget scene;
	private static DynamicTexture texture;
	private static TearsEndLiquid liquid;
	private static VertexBuffer quad;
	private static MultiBufferSource.BufferSource words;
	/**
	 * Index of the last 30-per-second step that was rastered. The value -1 forces a raster on the
	 * first frame of the next show.
	 */
	private static int lastLiquidFrame = -1;
	/**
	 * 16 * 1024 * 1024 = 16,777,216 pixels. A 3840x2160 viewport (8,294,400 pixels) passes, and
	 * larger areas are rejected.
	 */
	private static final long MAX_COLOR_PIXELS = 16L * 1024 * 1024;

	private TearsEndPost() {
	}

	/**
	 * Returns false from the moment a shader reload starts until the new shader is delivered, and
	 * TearsEndVisual refuses to start a show during that time.
	 */
	static boolean ready() {
		return shader != null;
	}

	@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Resources {
		private Resources() {
		}

		@SubscribeEvent
		public static void shaders(RegisterShadersEvent event) throws IOException {
			// The show is cancelled before the shader is replaced. shader stays null until the
			// callback hands over the loaded instance.
			TearsEndVisual.cancel();
			shader = null;
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("goeticlegacy", "tears_end_r05"),
					DefaultVertexFormat.f_85814_), loaded -> shader = loaded);
		}

		@SubscribeEvent
		public static void reload(RegisterClientReloadListenersEvent event) {
			// The listener does no work of its own: it waits on the barrier and then runs cancel
			// on the executor passed as game, so a resource reload ends any show.
			event.registerReloadListener((barrier, manager, prepareProfiler, applyProfiler, background, game) ->
					CompletableFuture.completedFuture(null).thenCompose(barrier::m_6769_).thenRunAsync(TearsEndVisual::cancel, game));
		}
	}

	public static void afterFrame() {
		Minecraft mc = Minecraft.m_91087_();
		float t = TearsEndVisual.time(mc);
		// time returns -1 when there is no show or after it cancels, so nothing is drawn.
		if (t < 0 || shader == null) {
			return;
		}
		try (EffectRenderState state = new EffectRenderState();
			 ExtraState extra = new ExtraState()) {
			int[] viewport = new int[4];
			glGetIntegerv(GL_VIEWPORT, viewport);
			int w = viewport[2];
			int h = viewport[3];
			// The viewport must match the window size, be positive, stay within 16,777,216 pixels
			// and fit the GL max texture size on each side. Otherwise the exception is caught
			// below and the show is cancelled.
			if (w != mc.m_91268_().m_85441_() || h != mc.m_91268_().m_85442_()
				|| w <= 0 || h <= 0 || (long) w * h > MAX_COLOR_PIXELS
				|| w > glGetInteger(GL_MAX_TEXTURE_SIZE)
				|| h > glGetInteger(GL_MAX_TEXTURE_SIZE)) {
				throw new IllegalStateException("Unsupported TearsEnd viewport " + w + "x" + h);
			}
			int callerTarget = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
			int callerColor = glGetInteger(GL_DRAW_BUFFER);
			// A draw buffer of 0 (GL_NONE) leaves nothing to copy from.
			if (callerColor == 0) {
				throw new IllegalStateException("TearsEnd has no current color attachment");
			}
			// Resources are built only once per show. A resize makes time cancel the show and
			// release them, so the next show rebuilds at the new size.
			ensure(w, h);
			// The scissor test would clip glBlitFramebuffer, so it is turned off for the copy.
			RenderSystem.disableScissor();
			glDisable(GL_STENCIL_TEST);
			// Copies the caller's colour buffer into scene at the origin, then rebinds the
			// caller's draw target so the quad is drawn back over the original frame.
			GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, callerTarget);
			glReadBuffer(callerColor);
			GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, scene.f_83920_);
			glDrawBuffer(GL_COLOR_ATTACHMENT0);
			GL30.glBlitFramebuffer(viewport[0], viewport[1], viewport[0] + w, viewport[1] + h,
					0, 0, w, h, GL_COLOR_BUFFER_BIT, GL_NEAREST);
			GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, callerTarget);
			glDrawBuffer(callerColor);
			RenderSystem.viewport(viewport[0], viewport[1], w, h);

			// The liquid is rastered at most 30 times a second. For example, t = 1.02 gives frame
			// 30, and that frame is reused without a new upload until t reaches about 1.0333.
			int frame = (int) (t * 30.0F);
			if (frame != lastLiquidFrame) {
				liquid.raster(t);
				texture.m_117985_();
				texture.m_117960_(true, false);
				lastLiquidFrame = frame;
			}
			shader.m_173350_("Sampler0", scene.m_83975_());
			shader.m_173350_("Sampler1", texture.m_117963_());
			RenderSystem.setShaderTexture(0, scene.m_83975_());
			RenderSystem.setShaderTexture(1, texture.m_117963_());
			shader.m_173356_("Resolution").m_7971_(w, h);
			shader.m_173356_("Time").m_5985_(t);
			// Blending, depth, culling, logic op and sRGB are turned off so the shader output
			// replaces the pixels directly.
			RenderSystem.disableBlend();
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.disableColorLogicOp();
			RenderSystem.colorMask(true, true, true, true);
			glDisable(GL_FRAMEBUFFER_SRGB);
			RenderSystem.setShader(() -> shader);
			quad.m_85921_();
			try {
				// The identity matrices leave the quad's -1..1 corners in clip space, so the strip
				// covers the whole viewport.
				quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
			} finally {
				shader.m_173362_();
				VertexBuffer.m_85931_();
			}
		} catch (RuntimeException error) {
			TearsEndVisual.cancel();
			LogUtils.getLogger().error("[TearsEnd] Owned composite cancelled", error);
			return;
		}
		// The lore runs in its own state scope, so a failure there cancels the show but leaves
		// this frame's composite drawn.
		try (EffectRenderState state = new EffectRenderState();
			 ExtraState extra = new ExtraState()) {
			lore(mc, t);
		} catch (RuntimeException error) {
			TearsEndVisual.cancel();
			LogUtils.getLogger().error("[TearsEnd] Owned Lore cancelled", error);
		}
	}

	private static void ensure(int w, int h) {
		if (scene != null) {
			return;
		}
		// The scene target has no depth buffer and is set to GL_LINEAR filtering.
		scene = new TextureTarget(w, h, false, Minecraft.f_91002_);
		scene.m_83936_(GL_LINEAR);
		liquid = new TearsEndLiquid();
		texture = new DynamicTexture(liquid.raster(0.0F));
		texture.m_117960_(true, false);
		quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
		// The corners in strip order (-1,-1), (1,-1), (-1,1), (1,1) form two triangles covering
		// clip space.
		BufferBuilder geometry = new BufferBuilder(256);
		geometry.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
		geometry.m_5483_(-1.0, -1.0, 0.0).m_5752_();
		geometry.m_5483_(1.0, -1.0, 0.0).m_5752_();
		geometry.m_5483_(-1.0, 1.0, 0.0).m_5752_();
		geometry.m_5483_(1.0, 1.0, 0.0).m_5752_();
		quad.m_85921_();
		quad.m_231221_(geometry.m_231175_());
		VertexBuffer.m_85931_();
		// This buffer source for the lore text is built once per show.
		words = MultiBufferSource.m_109898_(new BufferBuilder(16384));
	}

	private static void lore(Minecraft mc, float t) {
		// Fades in over the first 0.75 s and out over the last 0.75 s. t = 0.375 gives 0.5 × 1, so
		// alphaByte is 127; t = 6.1 gives 1 × 0.4, so alphaByte is 102.
		float alpha = Math.min(1.0F, t / 0.75F) * Math.min(1.0F, (TearsEndVisual.DURATION - t) / 0.75F);
		int alphaByte = (int) (255.0F * Math.max(0.0F, alpha));
		// Below 4 the text would be nearly invisible, so it is skipped.
		if (alphaByte < 4) {
			return;
		}
		GuiGraphics gui = new GuiGraphics(mc, words);
		// The wrap width is the m_280182_ value minus 32, but never less than 32.
		List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(Component.m_237115_("message.goeticlegacy.tears_end.consumed_lore"), Math.max(32, gui.m_280182_() - 32));
		int y = gui.m_280206_() / 3;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.disableScissor();
		glDisable(GL_STENCIL_TEST);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		gui.m_280168_().m_85836_();
		try {
			// The text is shifted 400 along z before the lines are drawn.
			gui.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
			for (FormattedCharSequence line : lines) {
				// Each line is centred by halving the leftover width and coloured white with
				// alphaByte in the top byte. Lines step down by the font line height plus 3.
				gui.m_280649_(mc.f_91062_, line, (gui.m_280182_() - mc.f_91062_.m_92724_(line)) / 2, y, (alphaByte << 24) | 0x00FFFFFF, false);
				y += mc.f_91062_.f_92713_ + 3;
			}
			gui.m_280262_();
		} finally {
			gui.m_280168_().m_85849_();
		}
	}

	static void release() {
		// Returns early when no show has created any resources.
		if (scene == null && texture == null && liquid == null && quad == null) {
			return;
		}
		try (EffectRenderState state = new EffectRenderState();
			 ExtraState extra = new ExtraState()) {
			// The nested finally blocks close each resource even if an earlier close throws. The
			// outer finally then nulls every field and resets lastLiquidFrame so the next ensure
			// rebuilds everything.
			try {
				if (scene != null) {
					scene.m_83930_();
				}
			} finally {
				try {
					if (texture != null) {
						texture.close();
					}
				} finally {
					try {
						if (liquid != null) {
							liquid.close();
						}
					} finally {
						if (quad != null) {
							quad.close();
						}
					}
				}
			}
		} finally {
			scene = null;
			texture = null;
			liquid = null;
			quad = null;
			words = null;
			lastLiquidFrame = -1;
		}
	}

	/**
	 * Records the VAO, the array buffer binding and four unpack pixel-store values at construction
	 * and restores them on close. Because it is declared after EffectRenderState, it closes first.
	 */
	private static final class ExtraState implements AutoCloseable {
		private final int vao = GL11.glGetInteger(GL_VERTEX_ARRAY_BINDING);
		private final int array = GL11.glGetInteger(GL_ARRAY_BUFFER_BINDING);
		private final int row = GL11.glGetInteger(GL_UNPACK_ROW_LENGTH);
		private final int skipRows = GL11.glGetInteger(GL_UNPACK_SKIP_ROWS);
		private final int skipPixels = GL11.glGetInteger(GL_UNPACK_SKIP_PIXELS);
		private final int alignment = GL11.glGetInteger(GL_UNPACK_ALIGNMENT);

		@Override
		public void close() {
			BufferUploader.m_231208_();
			glBindVertexArray(vao);
			glBindBuffer(GL_ARRAY_BUFFER, array);
			GlStateManager._pixelStore(GL_UNPACK_ROW_LENGTH, row);
			GlStateManager._pixelStore(GL_UNPACK_SKIP_ROWS, skipRows);
			GlStateManager._pixelStore(GL_UNPACK_SKIP_PIXELS, skipPixels);
			GlStateManager._pixelStore(GL_UNPACK_ALIGNMENT, alignment);
		}
	}
}
