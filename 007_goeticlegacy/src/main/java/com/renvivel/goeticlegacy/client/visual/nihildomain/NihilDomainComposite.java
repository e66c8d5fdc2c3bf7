/*
 * Draws the nihil domain effect as a screen-space pass over the finished world image. At the
 * AFTER_PARTICLES stage, render records the view-projection matrix, its inverse and the render
 * tick, but only when a nearby rod or a player with positive strength exists. At AFTER_LEVEL in
 * the same tick, it gathers camera-relative domains and keeps the nearest MAX_DOMAINS. It projects
 * them to a padded screen rectangle, blits that region's colour and depth into an offscreen
 * target, and draws a full-screen quad whose shader reads the copy back into the main target.
 * Logout, client level unload, shader registration and resource reload all call release, which
 * frees the GPU objects and clears the failure flag.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilblock.NihilRodVisuals;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilDomainComposite {
	/**
	 * The shader has exactly this many uniform slots (Domain0 to Domain7), so any domains beyond
	 * the nearest eight are dropped.
	 */
	private static final int MAX_DOMAINS = 8;
	/**
	 * Pixels added on each side of the projected bounds before the copy and the scissor.
	 */
	private static final int COPY_PADDING = 8;
	private static final ResourceLocation FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/armor/nihil_armor_volume.png");
	/**
	 * Offscreen copy of the main target's colour and depth; it is recreated whenever its size or
	 * stencil setting no longer matches.
	 */
	private static TextureTarget scene;
	/**
	 * Built on first use and freed by release.
	 */
	private static VertexBuffer quad;
	/**
	 * Assigned by the registration callback in Resources; while it is null, render does nothing.
	 */
	private static ShaderInstance shader;
	private static Matrix4f inverseViewProjection;
	private static Matrix4f viewProjection;
	/**
	 * Render tick of the captured matrices; AFTER_LEVEL only proceeds when it matches, so matrices
	 * from an earlier frame are never used.
	 */
	private static int matrixFrame = -1;
	/**
	 * Set when the composite throws; it blocks rendering until release clears it.
	 */
	private static boolean failed;

	private NihilDomainComposite() {
	}

	/**
	 * Unions the screen bounds of every domain's box, which has half-width shape.w on x and z and
	 * halfHeight on y, both raised to at least 4 for mode above one half (the rod domains). It
	 * returns the full screen when a corner is not finite or a box crosses the near plane.
	 * Example: at width 1920, a corner at NDC x 0 maps to (0 * .5 + .5) * 1920 = 960.
	 */
	private static ScreenRect projectDomains(List<Domain> domains, Matrix4f viewProjection, int width, int height) {
		ScreenRect full = new ScreenRect(0, 0, width, height);
		// Starts inverted, so if no domain contributes then right <= left and the result is empty.
		int left = width, bottom = height, right = 0, top = 0;
		Vector4f clip = new Vector4f();
		for (Domain domain : domains) {
			Vector4f shape = domain.shape;
			float horizontal = domain.mode > .5f ? Math.max(shape.w, 4f) : shape.w;
			float vertical = domain.mode > .5f ? Math.max(domain.halfHeight, 4f) : domain.halfHeight;
			float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
			boolean front = false, behind = false;
			// Bits 0, 1 and 2 of index choose the sign of the x, y and z offsets, enumerating all
			// eight corners.
			for (int index = 0; index < 8; index++) {
				clip.set(shape.x + ((index & 1) == 0 ? -horizontal : horizontal), shape.y + ((index & 2) == 0 ? -vertical : vertical),
						shape.z + ((index & 4) == 0 ? -horizontal : horizontal), 1f).mul(viewProjection);
				if (!clip.isFinite()) return full;
				// A corner this close to or behind the camera cannot be divided by w; a small
				// positive w still counts as being in front.
				if (clip.w <= .01f) {
					behind = true;
					front |= clip.w > 0f;
					continue;
				}
				front = true;
				float x = (clip.x / clip.w * .5f + .5f) * width;
				float y = (clip.y / clip.w * .5f + .5f) * height;
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
			}
			// Box entirely behind the camera: it is skipped.
			if (!front) continue;
			// Box straddles the near plane, so its screen extent is unbounded and the whole screen
			// is used.
			if (behind) return full;
			if (maxX <= 0D || maxY <= 0D || minX >= width || minY >= height) continue;
			// Bounds are rounded outward and padded; for example, minX 100.4 gives 100 - 8 = 92.
			left = Math.min(left, (int) Mth.m_14008_(Math.floor(minX) - COPY_PADDING, 0D, width));
			bottom = Math.min(bottom, (int) Mth.m_14008_(Math.floor(minY) - COPY_PADDING, 0D, height));
			right = Math.max(right, (int) Mth.m_14008_(Math.ceil(maxX) + COPY_PADDING, 0D, width));
			top = Math.max(top, (int) Mth.m_14008_(Math.ceil(maxY) + COPY_PADDING, 0D, height));
		}
		return new ScreenRect(left, bottom, right, top);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderLevelStageEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || shader == null || failed) return;
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			// During a reflection capture, the stored matrices are left untouched.
			if (MirrorReflectionRenderer.isCapturing()) return;
			boolean present = !NihilRodVisuals.nearby().isEmpty();
			for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
				if (NihilDomainVisuals.strength(player, event.getPartialTick()) > 0f) {
					present = true;
					break;
				}
			}
			// Clearing the matrices makes the AFTER_LEVEL branch skip this frame.
			if (!present) {
				inverseViewProjection = null;
				viewProjection = null;
				return;
			}
			// Projection times the pose matrix; the inverse is passed to the shader as
			// InverseViewProjection.
			viewProjection = new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
			inverseViewProjection = new Matrix4f(viewProjection).invert();
			matrixFrame = event.getRenderTick();
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || inverseViewProjection == null || matrixFrame != event.getRenderTick()) return;
		Vec3 camera = event.getCamera().m_90583_();
		List<Domain> domains = new ArrayList<>();
		float partial = event.getPartialTick();
		for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
			float strength = NihilDomainVisuals.strength(player, partial);
			if (strength <= 0f) continue;
			// Player domain: centred half the player's height above the player's position,
			// relative to the camera; w is strength times radius, duration is converted from ticks
			// to seconds by dividing by 20, and mode is 0.
			domains.add(new Domain(new Vector4f((float) (Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) - camera.f_82479_),
					(float) (Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + player.m_20206_() * .5D - camera.f_82480_),
					(float) (Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) - camera.f_82481_),
					strength * (float) NihilDomainVisuals.radius(player)),
					NihilDomainVisuals.effectSeconds(player, partial), (float) NihilDomainVisuals.halfHeight(player), NihilDomainVisuals.duration(player) / 20F, 0f));
		}
		for (NihilRodBlockEntity rod : NihilRodVisuals.nearby()) {
			Vec3 point = Vec3.m_82512_(rod.m_58899_());
			boolean active = rod.active();
			// Rod domain: radius 8 when active and 4 otherwise, mode 1 or 2; age example: day time
			// 24_100 gives 100, with partial .5 that is 100.5 / 20 + 1 = 6.025.
			domains.add(new Domain(new Vector4f((float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
					(float) (point.f_82481_ - camera.f_82481_), active ? 8f : 4f), 1f + (minecraft.f_91073_.m_46467_() % 24_000L + partial) / 20f, 3f, 4f,
					active ? 1f : 2f));
		}
		if (domains.isEmpty()) return;
		// Shapes are camera-relative, so this sorts by squared distance with the nearest first.
		domains.sort(Comparator.comparingDouble(domain -> domain.shape.x * domain.shape.x + domain.shape.y * domain.shape.y + domain.shape.z * domain.shape.z));
		RenderTarget target = minecraft.m_91385_();
		List<Domain> visible = domains.subList(0, Math.min(domains.size(), MAX_DOMAINS));
		ScreenRect rect = projectDomains(visible, viewProjection, target.f_83915_, target.f_83916_);
		if (rect.empty()) return;
		// With a shader pack active, a hand mask texture is required; if it is missing, the pass
		// is abandoned after reporting it.
		boolean shaders = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
		int handMask = shaders ? NihilDomainHandMask.texture(target) : 0;
		if (shaders && handMask == 0) {
			NihilDomainHandMask.unavailable();
			return;
		}
		int[] viewport = new int[4];
		// The checks that follow also reject targets over 8_388_608 pixels (3840 by 2160 is
		// 8_294_400 and passes), multisampling, stencil testing and any other first draw buffer.
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		// Only composite when drawing straight into the full, single-sampled main target
		if (MirrorReflectionRenderer.isCapturing() || GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != target.f_83920_ || viewport[0] != 0 || viewport[1] != 0
				|| viewport[2] != target.f_83915_ || viewport[3] != target.f_83916_ || (long) target.f_83915_ * target.f_83916_ > 8_388_608L
				|| GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS) != 0 || GL11.glIsEnabled(GL11.GL_STENCIL_TEST) || GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != 36064) return;
		// Any other active draw buffer slot aborts the pass, so only attachment 0 is ever written.
		for (int slot = 1; slot < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); slot++) if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + slot) != GL11.GL_NONE) return;
		// Both resources restore state on every exit, early returns included; Bindings closes
		// first.
		try (EffectRenderState ignored = EffectRenderState.world(); Bindings bindings = new Bindings()) {
			RenderSystem.disableScissor();
			if (scene == null || scene.f_83915_ != target.f_83915_ || scene.f_83916_ != target.f_83916_ || scene.isStencilEnabled() != target.isStencilEnabled()) {
				if (scene != null) scene.m_83930_();
				// Created with a depth buffer, because the blit copies depth for the SceneDepth
				// sampler.
				scene = new TextureTarget(target.f_83915_, target.f_83916_, true, Minecraft.f_91002_);
				if (target.isStencilEnabled()) scene.enableStencil();
				scene.m_83936_(GL11.GL_NEAREST);
			}
			// When DepthBufferCompatibility.match rejects the pair, nothing is copied or drawn.
			if (!DepthBufferCompatibility.match(target, scene)) return;
			if (quad == null) {
				// Four corners from -1 to 1 form a quad covering all of clip space; it is drawn
				// with identity matrices.
				BufferBuilder builder = new BufferBuilder(256);
				builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
				builder.m_5483_(-1, -1, 0).m_5752_();
				builder.m_5483_(1, -1, 0).m_5752_();
				builder.m_5483_(1, 1, 0).m_5752_();
				builder.m_5483_(-1, 1, 0).m_5752_();
				quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
				quad.m_85921_();
				quad.m_231221_(builder.m_231175_());
				VertexBuffer.m_85931_();
			}
			GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
			GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
			// A pending error is checked here so it is not mistaken for a rejected blit; throwing
			// lands in the catch and sets failed.
			int before = GL11.glGetError();
			if (before != GL11.GL_NO_ERROR) throw new IllegalStateException("GL error before domain scene copy: " + Integer.toHexString(before));
			// Source and destination use the same rectangle; GL requires NEAREST filtering when
			// depth is included.
			GL30.glBlitFramebuffer(rect.left, rect.bottom, rect.right, rect.top, rect.left, rect.bottom, rect.right, rect.top,
					GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
			int after = GL11.glGetError();
			if (after != GL11.GL_NO_ERROR) throw new IllegalStateException("Domain scene copy rejected: GL " + Integer.toHexString(after));
			// The main target becomes the output again, while scene now holds the copy being
			// sampled.
			target.m_83947_(true);
			// A scissor is only needed when the rectangle is smaller than the target.
			if (rect.width() != target.f_83915_ || rect.height() != target.f_83916_) RenderSystem.enableScissor(rect.left, rect.bottom, rect.width(), rect.height());
			RenderSystem.disableBlend();
			RenderSystem.disableCull();
			RenderSystem.disableColorLogicOp();
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.colorMask(true, true, true, true);
			shader.m_173350_("Image", scene.m_83975_());
			shader.m_173350_("SceneDepth", scene.m_83980_());
			// Without a mask, the scene colour is bound as a placeholder and UseHandMask 0 tells
			// the shader not to use it.
			shader.m_173350_("HandMask", handMask == 0 ? scene.m_83975_() : handMask);
			shader.m_173350_("Field", minecraft.m_91097_().m_118506_(FIELD).m_117963_());
			shader.m_173356_("UseHandMask").m_5985_(shaders ? 1f : 0f);
			shader.m_173356_("Resolution").m_7971_(target.f_83915_, target.f_83916_);
			// Normalised copy bounds; for example, left 480 of width 1920 gives .25.
			shader.m_173356_("CopyBounds").m_5805_((float) rect.left / target.f_83915_, (float) rect.bottom / target.f_83916_,
					(float) rect.right / target.f_83915_, (float) rect.top / target.f_83916_);
			// The camera position is wrapped to keep floats precise; for example, x 10_000.5 gives
			// 1_808.5.
			shader.m_173356_("WorldOrigin").m_5889_((float) (camera.f_82479_ % 4_096D), (float) (camera.f_82480_ % 4_096D),
					(float) (camera.f_82481_ % 4_096D));
			shader.m_173356_("InverseViewProjection").m_5679_(inverseViewProjection);
			shader.m_173356_("ViewProjection").m_5679_(viewProjection);
			// All slots are written each frame, so unused ones are reset to radius 0, height 3,
			// duration 4 and mode 0.
			for (int slot = 0; slot < MAX_DOMAINS; slot++) {
				Domain domain = slot < visible.size() ? visible.get(slot) : null;
				AbstractUniform shape = shader.m_173356_("Domain" + slot);
				if (domain != null) shape.m_5805_(domain.shape.x, domain.shape.y, domain.shape.z, domain.shape.w);
				else shape.m_5805_(0f, 0f, 0f, 0f);
				shader.m_173356_("DomainAge" + slot).m_5985_(domain != null ? domain.seconds : 0f);
				shader.m_173356_("DomainHeight" + slot).m_5985_(domain != null ? domain.halfHeight : 3f);
				shader.m_173356_("DomainDuration" + slot).m_5985_(domain != null ? domain.duration : 4f);
				shader.m_173356_("DomainMode" + slot).m_5985_(domain != null ? domain.mode : 0f);
			}
			quad.m_85921_();
			quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
			VertexBuffer.m_85931_();
		} catch (RuntimeException error) {
			failed = true;
			LogUtils.getLogger().error("[NihilDomain] World composite disabled until resource reload; gameplay and marks remain active", error);
		}
	}

	/**
	 * Snapshots the vertex array, array buffer and clear colour at construction and restores them
	 * on close.
	 */
	private static final class Bindings implements AutoCloseable {
		private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		private final float[] clear = new float[4];

		Bindings() {
			GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
		}

		@Override
		public void close() {
			BufferUploader.m_231208_();
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
			RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
		}
	}

	/**
	 * Moves itself onto the render thread when needed; the finally block resets all state even if
	 * freeing throws, and clearing failed lets the pass run again.
	 */
	private static void release() {
		if (!RenderSystem.isOnRenderThread()) {
			Minecraft.m_91087_().execute(NihilDomainComposite::release);
			return;
		}
		try (EffectRenderState ignored = new EffectRenderState(); Bindings bindings = new Bindings()) {
			if (scene != null) scene.m_83930_();
			if (quad != null) quad.close();
		} finally {
			scene = null;
			quad = null;
			inverseViewProjection = null;
			viewProjection = null;
			matrixFrame = -1;
			failed = false;
		}
		NihilDomainSounds.clear();
		NihilDomainHandMask.release();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		release();
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Only level unloads for which m_5776_ returns true release resources.
		if (event.getLevel().m_5776_()) release();
	}

	/**
	 * Pixel rectangle with y measured up from the bottom, matching glBlitFramebuffer and the
	 * scissor; it is empty when its area is zero or negative.
	 */
	private record ScreenRect(int left, int bottom, int right, int top) {
		boolean empty() {
			return right <= left || top <= bottom;
		}

		int width() {
			return right - left;
		}

		int height() {
			return top - bottom;
		}
	}

	/**
	 * shape holds the camera-relative centre in xyz and the radius in w; mode is 0 for players, 1
	 * for active rods and 2 for inactive rods.
	 */
	private record Domain(Vector4f shape, float seconds, float halfHeight, float duration, float mode) {
	}

	@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Resources {
		@SubscribeEvent
		public static void shaders(RegisterShadersEvent event) throws IOException {
			shader = null;
			release();
			event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_domain"),
					DefaultVertexFormat.f_85814_), value -> shader = value);
			NihilDomainHandMask.register(event);
		}

		@SubscribeEvent
		public static void reload(RegisterClientReloadListenersEvent event) {
			// Waits on the barrier, then runs release on the game executor once the reload reaches
			// its apply phase.
			event.registerReloadListener((PreparableReloadListener) (barrier, manager, prepare, apply, background, game) -> barrier.m_6769_(null)
					.thenRunAsync(NihilDomainComposite::release, game));
		}
	}
}
