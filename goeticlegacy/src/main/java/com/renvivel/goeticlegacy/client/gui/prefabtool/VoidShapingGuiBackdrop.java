/*
 * Draws an animated GUI backdrop through a custom material shader. The backdrop has a corner-cut
 * panel shape, an offscreen 3D render of an item, and flat floor rectangles. The constructor
 * builds two static meshes, and each render call first draws the item model into a private texture
 * target, then draws the panel in mode 0, the model texture in mode 2 and the floors in mode 1, in
 * that order. Projection, model-view matrix, framebuffer and viewport are saved and put back
 * around the offscreen pass. Callers must call close to free the meshes and the target.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.VoidShapingCubeRenderer;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class VoidShapingGuiBackdrop implements AutoCloseable {
	/**
	 * Caps the offscreen target's resolution multiplier. MAX_TARGET_SIDE caps its longest side in
	 * pixels.
	 */
	private static final int MAX_MODEL_SCALE = 3;
	private static final int MAX_TARGET_SIDE = 768;
	private final int width;
	private final int height;
	private final List<Surface> floors;
	private final VertexBuffer quad;
	private final VertexBuffer surfaces;
	// Shared by every backdrop, as close() cannot free a builder's native storage.
	private static final MultiBufferSource.BufferSource MODEL_BUFFERS = createModelBuffers();
	private TextureTarget modelTarget;
	VoidShapingGuiBackdrop() {
		this(176, 166, List.of());
	}

	VoidShapingGuiBackdrop(int width, int height, List<Surface> floors) {
		// Clamped to at least 1 because each vertex divides its position by width and height.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		this.floors = List.copyOf(floors);
		this.quad = mesh(false);
		this.surfaces = mesh(true);
	}

	private static MultiBufferSource.BufferSource createModelBuffers() {
		var fixed = new LinkedHashMap<RenderType, BufferBuilder>();
		for (var type : new RenderType[] {RenderType.m_110481_(), RenderType.m_110484_(),
				RenderType.m_110490_(), RenderType.m_110493_(), RenderType.m_110487_(),
				RenderType.m_110496_(), RenderType.m_110499_()}) {
			// Each listed render type gets its own builder sized for that type. Any other type
			// shares the 65536-byte fallback builder.
			fixed.put(type, new BufferBuilder(type.m_110507_()));
		}
		return MultiBufferSource.m_109900_(fixed, new BufferBuilder(65536));
	}

	private VertexBuffer mesh(boolean surfacePass) {
		var builder = new BufferBuilder(4096);
		builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
		if (!surfacePass) {
			// Five stacked rectangles cut two-pixel corners. At width 176 the first row spans x 2
			// to 174, the second 1 to 175, and the body fills rows 2 to height minus 3 at full
			// width.
			rectangle(builder, 2, 0, width - 4, 1, 0);
			rectangle(builder, 1, 1, width - 2, 1, 0);
			rectangle(builder, 0, 2, width, height - 4, 0);
			rectangle(builder, 1, height - 2, width - 2, 1, 0);
			rectangle(builder, 2, height - 1, width - 4, 1, 0);
		} else {
			for (var surface : floors) {
				rectangle(builder, surface.x(), surface.y(), surface.width(), surface.height(), surface.kind());
			}
		}
		// keeps the surface mesh non-empty when there are no floors
		if (surfacePass && floors.isEmpty()) {
			rectangle(builder, 0, 0, 0, 0, 0);
		}
		// The mesh is uploaded once with STATIC usage, so a change of size or floors needs a new
		// backdrop.
		var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		buffer.m_85921_();
		buffer.m_231221_(builder.m_231175_());
		VertexBuffer.m_85931_();
		return buffer;
	}

	private void rectangle(BufferBuilder builder, int x, int y, int w, int h, int kind) {
		// Each corner carries 0 or 255 for its corner position and the surface kind. That gives
		// the shader a 0 to 1 position inside each rectangle and a way to tell kinds apart.
		vertex(builder, x, y, 0, 0, kind);
		vertex(builder, x, y + h, 0, 255, kind);
		vertex(builder, x + w, y + h, 255, 255, kind);
		vertex(builder, x + w, y, 255, 0, kind);
	}

	private void vertex(BufferBuilder builder, int x, int y, int u, int v, int kind) {
		// The last coordinate pair is the position divided by the panel size. On a 176 by 166
		// panel, the point (88, 83) maps to (0.5, 0.5).
		builder.m_5483_(x, y, 0).m_6122_(u, v, kind, 255).m_7421_((float) x / width, (float) y / height)
				.m_5752_();
	}

	void render(GuiGraphics graphics, int left, int top, ItemStack stack, float ticks, boolean hover) {
		var shader = VoidShapingGuiShaders.material();
		// If the shader isn't available, the method returns at once and nothing is drawn, not even
		// the plain panel.
		if (shader == null) {
			return;
		}
		graphics.m_280262_();
		try (var ignored = new EffectRenderState()) {
			com.mojang.blaze3d.systems.RenderSystem.disableScissor();
			// The model pass runs first because it rebinds the framebuffer and viewport. It
			// restores them before the panel is drawn to the screen.
			renderModel(stack, ticks);
			// Combines the global model-view matrix, the GUI pose and the panel offset, so the
			// meshes can keep panel-relative coordinates.
			var pose = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix())
					.mul(graphics.m_280168_().m_85850_().m_252922_()).translate(left, top, 0.0F);
			com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
			com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
			com.mojang.blaze3d.systems.RenderSystem.disableCull();
			com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			// Ticks divided by 20 gives the shader a time value in seconds.
			shader.m_173356_("Time").m_5985_(ticks / 20.0F);
			shader.m_173356_("Hover").m_5985_(hover ? 1.0F : 0.0F);
			draw(quad, pose, shader, 0);
			// modelTarget is only drawn when the stack isn't empty. That matches renderModel,
			// which only creates the target for a non-empty stack.
			if (!stack.m_41619_()) {
				RenderSystem.setShaderTexture(0, modelTarget.m_83975_());
				draw(quad, pose, shader, 2);
			}
			draw(surfaces, pose, shader, 1);
		}
	}

	private static void draw(VertexBuffer buffer, Matrix4f pose, ShaderInstance shader, int mode) {
		shader.m_173356_("Mode").m_5985_(mode);
		com.mojang.blaze3d.systems.RenderSystem.enableBlend();
		com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
		buffer.m_85921_();
		buffer.m_253207_(pose, com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix(), shader);
		VertexBuffer.m_85931_();
	}

	private void renderModel(ItemStack stack, float ticks) {
		if (stack.m_41619_()) {
			return;
		}
		var minecraft = Minecraft.m_91087_();
		// The rounded-up window factor is clamped to 1 to 3, then to 768 divided by the longer
		// side. For 176 by 202 with a factor of 2, the result is min(2, 3.80) = 2, so the target
		// is 352 by 404.
		var scale = Math.min(Math.max(1, Math.min(MAX_MODEL_SCALE,
				(int) Math.ceil(minecraft.m_91268_().m_85449_()))), (float) MAX_TARGET_SIDE / Math.max(width, height));
		var targetWidth = Math.max(1, Math.round(width * scale));
		var targetHeight = Math.max(1, Math.round(height * scale));
		var projection = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
		var view = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
		var framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
		var viewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		try {
			// The target is recreated only when the computed size changes, and the old one is
			// destroyed first.
			if (modelTarget == null || modelTarget.f_83915_ != targetWidth || modelTarget.f_83916_ != targetHeight) {
				if (modelTarget != null) modelTarget.m_83930_();
				modelTarget = null;
				modelTarget = new TextureTarget(targetWidth, targetHeight, true, Minecraft.f_91002_);
				modelTarget.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
			}
			modelTarget.m_83954_(Minecraft.f_91002_);
			modelTarget.m_83947_(true);
			// The projection uses panel units rather than target pixels, so the model keeps the
			// same layout at any target resolution.
			com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(
					new Matrix4f().setOrtho(0.0F, width, height, 0.0F, 0.1F, 2000.0F),
					VertexSorting.f_276633_);
			// Shifting the model 1000 units back keeps it inside the 0.1 to 2000 depth range.
			com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix().identity().translate(0.0F, 0.0F, -1000.0F);
			com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
			com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
			com.mojang.blaze3d.systems.RenderSystem.enableCull();
			com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

			var pose = new PoseStack();
			// The pivot sits near the right edge. On a 176 by 166 panel it lands at about (163,
			// 84).
			pose.m_252880_(width * 0.9261364F, height * 0.5060241F, 0.0F);
			// Scales with the smaller panel ratio. For 176 by 202 the ratio is min(1, 1.217) = 1,
			// which gives 205.
			var modelScale = 205.0F * Math.min(width / 176.0F, height / 166.0F);
			// The negative Y turns the model's upward Y into the GUI's downward Y.
			pose.m_85841_(modelScale, -modelScale, modelScale);
			pose.m_252781_(Axis.f_252529_.m_252977_(21.0F));
			pose.m_252781_(Axis.f_252436_.m_252977_(25.0F));
			// Moves the model's origin so that the point (0.5, 0.375, 0.5) lands on the pivot.
			pose.m_85837_(-0.5, -0.375, -0.5);
			var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
			// Only the path is compared, so an item named void_shaping_cube in any namespace takes
			// the cube renderer.
			if (id != null && id.m_135815_().equals("void_shaping_cube")) {
				VoidShapingCubeRenderer.renderGuiBackdrop(
						stack, pose, MODEL_BUFFERS, ticks, OverlayTexture.f_118083_);
			} else {
				VoidShapingStaffRenderer.renderGuiBackdrop(stack, pose, MODEL_BUFFERS, ticks, OverlayTexture.f_118083_);
			}
			// Flushes the batched geometry while the offscreen target is still bound. It must run
			// before the finally block rebinds the original framebuffer.
			MODEL_BUFFERS.m_109911_();
		} finally {
			// This runs even when model rendering throws, so the screen's matrices, framebuffer
			// and viewport are always restored.
			com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
			com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix().set(view);
			GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
			com.mojang.blaze3d.systems.RenderSystem.viewport(
					viewport[0], viewport[1], viewport[2], viewport[3]);
		}
	}

	@Override
	public void close() {
		try (var ignored = new EffectRenderState()) {
			quad.close();
			surfaces.close();
			if (modelTarget != null) {
				modelTarget.m_83930_();
				modelTarget = null;
			}
		}
	}

	/**
	 * A rectangle in panel pixels, plus a kind value that goes into its vertex data. The staff
	 * screen uses 0 for slots and 128 for button wells.
	 */
	record Surface(int x, int y, int width, int height, int kind) {
	}
}
