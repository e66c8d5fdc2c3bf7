/*
 * Draws a fixed set of item and block models through a two-pass material: each mesh is rendered
 * into a shared offscreen target sized to its projected screen bounds, then a quad composites that
 * image back into the framebuffer that was bound before, inside those bounds. Every entry point
 * goes through render, which either draws at once, queues a Replay for renderPending when a shader
 * pack is reported, or falls back to plain textured vertices in a vanilla buffer. All instances
 * share static state: the shaders, the vertex buffers that ensure builds lazily, the offscreen
 * target, a looping clock and a failure flag. Meshes come from the reload listener, and release
 * frees GPU resources on logout, level unload, reload or a draw error. Without a mesh nothing is
 * drawn; without shaders, or after a failure, only the fallback runs.
 */
package com.renvivel.goeticlegacy.client.visual.nihilapple;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilinventory.NihilGlint;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Each instance carries only its ModelData; everything else it uses is static and shared across
 * instances.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilAppleModelRenderer extends BlockEntityWithoutLevelRenderer {
	private static final ModelData APPLE = new ModelData("nihil_apple", false);
	private static final ModelData BOTTLE = new ModelData("nihil_bottle", true);
	/**
	 * Index 4 is the rod, and it is matched by identity elsewhere: it uses its own mesh reader,
	 * never gets the closing shader and always gets a window scale of 1.
	 */
	private static final ModelData[] NIHIL = {
			new ModelData("nihil_block"),
			new ModelData("framed_nihil_block"),
			new ModelData("cracked_nihil_block"),
			new ModelData("patterned_nihil_block"),
			new ModelData("nihil_rod")
	};
	/**
	 * The order matters, because the reload listener reads meshes in this order and assigns them
	 * back by index.
	 */
	private static final List<ModelData> MODELS = List.of(
			APPLE, BOTTLE,
			NIHIL[0], NIHIL[1], NIHIL[2],
			NIHIL[3], NIHIL[4]
	);
	/**
	 * The three shaders are set only by the registration callbacks in ModelResources, and they are
	 * nulled at the start of each registration.
	 */
	private static ShaderInstance surface;
	private static ShaderInstance closingSurface;
	private static ShaderInstance composite;
	/**
	 * A quad with four corners already in clip space, drawn with identity matrices for the
	 * composite pass.
	 */
	private static VertexBuffer quad;
	private final ModelData model;
	/**
	 * One CAP by CAP target with depth, shared by every model; each draw uses only its lower-left
	 * crop.width by crop.height corner.
	 */
	private static TextureTarget target;
	/**
	 * Set when draw throws and cleared only by the reload listener. While it is set, render falls
	 * back and renderPending skips its queue.
	 */
	private static boolean failed;
	/**
	 * True only while draw runs. A render call that arrives during a draw falls back instead of
	 * nesting a second offscreen pass.
	 */
	private static boolean drawing;
	/**
	 * Zero means no earlier frame sample exists, so the next frame only records the time and does
	 * not advance the clock.
	 */
	private static long lastNanos;
	private static double seconds;
	private static final int CAP = 512;
	/**
	 * The limit counts both queues together; draws beyond it render through the fallback at once.
	 */
	private static final int MAX_REPLAYS = 128;

	private static final class ModelData {
		final ResourceLocation model;
		final ResourceLocation[] textures;
		final boolean bottle, nihil;
		/**
		 * mesh is set by the reload listener; body, foil and decoration are built by ensure on
		 * first draw and nulled by release.
		 */
		NihilAppleModelMesh mesh;
		VertexBuffer body, foil;
		/**
		 * One slot per texture index. A slot stays null when no decoration vertex uses that
		 * texture, and draw skips null slots.
		 */
		final VertexBuffer[] decoration;

		/**
		 * Apple and bottle models: the bottle gets two textures, body and outline, so its
		 * decoration vertices can sample either one; the apple gets one.
		 */
		ModelData(String name, boolean bottle) {
			this.bottle = bottle;
			this.nihil = false;
			model = id("models/item/3d/" + name + ".json");
			textures = bottle
					? new ResourceLocation[] {id("textures/item/3d/nihil_bottle.png"), id("textures/item/3d/nihil_bottle_outline.png")}
					: new ResourceLocation[] {id("textures/item/3d/nihil_apple.png")};
			decoration = new VertexBuffer[textures.length];
		}

		/**
		 * Nihil block models are read from models/block. The rod has its own texture, and every
		 * other name shares the nihil_block texture.
		 */
		ModelData(String name) {
			this.bottle = false;
			this.nihil = true;
			model = id("models/block/" + name + ".json");
			textures = new ResourceLocation[] {id("textures/block/misc/nihil/" + (name.equals("nihil_rod") ? "nihil_rod" : "nihil_block") + ".png")};
			decoration = new VertexBuffer[1];
		}
	}

	/**
	 * Both matrices are fresh copies made in render, and the clock is captured at queue time, so a
	 * replay draws exactly what the deferred call would have drawn.
	 */
	private record Replay(ModelData model, Matrix4f view, Matrix4f projection, float clock, boolean foil) {}
	private static final ArrayDeque<Replay> worldReplays = new ArrayDeque<>();
	private static final ArrayDeque<Replay> handReplays = new ArrayDeque<>();
	/**
	 * Draws are queued and replayed only while the client's current level is still this one; a
	 * level change makes renderPending drop the queue.
	 */
	private static ClientLevel replayLevel;
	private static boolean collecting;

	/**
	 * Opens a collection window: it drops any earlier queue and turns collecting on only if a
	 * client level exists.
	 */
	public static void beginLevel() {
		clearPending();
		replayLevel = Minecraft.m_91087_().f_91073_;
		collecting = replayLevel != null;
	}

	private static void clearPending() {
		worldReplays.clear();
		handReplays.clear();
		replayLevel = null;
		collecting = false;
	}

	/**
	 * Drains one queue in FIFO order, and the finally clears it even when a skip condition returns
	 * early, so queued draws are never carried into a later call. The hand call also ends the
	 * window through clearPending, so world replays belong before it. If one replay fails, both
	 * queues are dropped, and draw has already set failed.
	 */
	public static void renderPending(boolean hands) {
		ArrayDeque<Replay> queue = hands ? handReplays : worldReplays;
		try {
			if (MirrorReflectionRenderer.isCapturing()
					|| replayLevel != Minecraft.m_91087_().f_91073_
					|| !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())
					|| surface == null || composite == null || failed || drawing) {
				return;
			}
			while (!queue.isEmpty()) {
				Replay replay = queue.removeFirst();
				try {
					draw(replay.model, replay.view, replay.projection, replay.clock, replay.foil);
				} catch (RuntimeException error) {
					clearPending();
					return;
				}
			}
		} finally {
			queue.clear();
			if (hands) {
				clearPending();
			}
		}
	}

	public NihilAppleModelRenderer() {
		this(APPLE);
	}

	private NihilAppleModelRenderer(ModelData model) {
		super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
		this.model = model;
	}

	public static IClientItemExtensions extension() {
		return extension(APPLE);
	}

	public static IClientItemExtensions bottleExtension() {
		return extension(BOTTLE);
	}

	/**
	 * The name is read only on the first getCustomRenderer call. An unknown name throws
	 * IllegalArgumentException there, and because renderer stays null it throws again on every
	 * later call.
	 */
	public static IClientItemExtensions nihilExtension(Supplier<String> name) {
		return new IClientItemExtensions() {
			private BlockEntityWithoutLevelRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null) {
					renderer = new NihilAppleModelRenderer(nihilModel(name.get()));
				}
				return renderer;
			}
		};
	}

	/**
	 * Linear search by model path; for example, "nihil_rod" matches models/block/nihil_rod.json,
	 * which is NIHIL[4].
	 */
	private static ModelData nihilModel(String name) {
		for (ModelData data : NIHIL) {
			if (data.model.m_135815_().equals("models/block/" + name + ".json")) {
				return data;
			}
		}
		throw new IllegalArgumentException("Unknown nihil model: " + name);
	}

	private static IClientItemExtensions extension(ModelData model) {
		return new IClientItemExtensions() {
			private BlockEntityWithoutLevelRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null) {
					renderer = new NihilAppleModelRenderer(model);
				}
				return renderer;
			}
		};
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
	}

	@SubscribeEvent
	public static void frame(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		clearPending();
		long now = Util.m_137569_();
		if (lastNanos != 0 && !Minecraft.m_91087_().m_91104_()) {
			seconds = (seconds + Math.min(0.25, (now - lastNanos) / 1.0e9)) % 10.0;
		}
		lastNanos = now;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		release();
		lastNanos = 0;
		seconds = 0;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Only for levels where m_5776_ is true; the release is deferred through recordRenderCall
		// so it runs on the render thread.
		if (event.getLevel().m_5776_()) {
			RenderSystem.recordRenderCall(NihilAppleModelRenderer::release);
		}
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		render(model, stack.m_41790_(), context, pose, buffers, light, overlay);
	}

	/**
	 * Block callers pass NONE and no foil; NONE is not GUI, so these draws can also be queued
	 * under a shader pack.
	 */
	public static void renderBottleBlock(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		render(BOTTLE, false, ItemDisplayContext.NONE, pose, buffers, light, overlay);
	}

	public static void renderNihilBlock(String name, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		render(nihilModel(name), false, ItemDisplayContext.NONE, pose, buffers, light, overlay);
	}

	/**
	 * The order of checks sets priority: no mesh draws nothing; missing shaders, a failure or a
	 * draw in progress fall back; with a shader pack, mirror capture draws nothing and the shadow
	 * pass falls back; only then does queuing or a direct draw happen.
	 */
	private static void render(ModelData data, boolean foil, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		if (data.mesh == null) {
			return;
		}
		if (surface == null || composite == null || failed || drawing) {
			fallback(data, pose, buffers, light, overlay);
			return;
		}
		// The global model-view matrix and the pose are folded into one new matrix, so the draw
		// and any Replay keep their own copy.
		Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
		Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		boolean shaderPack = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
		if (shaderPack && MirrorReflectionRenderer.isCapturing()) {
			return;
		}
		if (shaderPack && shadowPass()) {
			fallback(data, pose, buffers, light, overlay);
			return;
		}
		// With a shader pack active, world and hand draws are deferred and replayed later in the frame
		if (context != ItemDisplayContext.GUI && shaderPack && collecting && replayLevel == Minecraft.m_91087_().f_91073_) {
			if (worldReplays.size() + handReplays.size() < MAX_REPLAYS) {
				(context.m_269069_() ? handReplays : worldReplays)
						.addLast(new Replay(data, view, projection, (float) seconds, foil));
			} else {
				fallback(data, pose, buffers, light, overlay);
			}
			return;
		}
		// A failing direct draw still produces the fallback geometry for this call; draw has
		// already marked the material failed.
		try {
			draw(data, view, projection, (float) seconds, foil);
		} catch (RuntimeException error) {
			fallback(data, pose, buffers, light, overlay);
		}
	}

	public static float currentClock() {
		return (float) seconds;
	}

	public static ShaderInstance compositeShader() {
		return composite;
	}

	public static boolean isShadowPass() {
		return shadowPass();
	}

	/**
	 * Looks up the IrisApi class by reflection. It reports false when the class is absent, a
	 * method is missing or the call fails, and also when the call returns anything other than
	 * Boolean.TRUE.
	 */
	private static boolean shadowPass() {
		try {
			Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			Object instance = api.getMethod("getInstance").invoke(null);
			return Boolean.TRUE.equals(api.getMethod("isRenderingShadowPass").invoke(instance));
		} catch (ReflectiveOperationException | LinkageError unavailable) {
			return false;
		}
	}

	/**
	 * The steps run in a fixed order: compute the crop, build buffers, draw body, decorations and
	 * foil into the offscreen target, restore the caller's framebuffer and viewport, then
	 * composite the quad. Drawing into the target before binding the destination again is what
	 * lets the composite read the finished image.
	 */
	private static void draw(ModelData data, Matrix4f view, Matrix4f projection, float clock, boolean hasFoil) {
		NihilAppleModelMesh mesh = data.mesh;
		// Nihil blocks other than the rod switch to the closing shader from 7.0 s until the 10 s
		// loop wraps, but only if that shader is loaded.
		ShaderInstance material = (data.nihil && data != NIHIL[4] && clock >= 7.0f) && closingSurface != null
				? closingSurface : surface;
		drawing = true;
		// Both resources snapshot GL state before anything here changes it; Bindings is closed
		// first, then the render state.
		try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
			int[] viewport = bindings.viewport;
			// A null crop means the mesh is non-finite, entirely off screen or entirely behind the
			// camera, and nothing is drawn, not even the fallback.
			Crop crop = Crop.create(mesh, view, projection, viewport[2], viewport[3]);
			if (crop == null) {
				return;
			}
			// Buffers are built only after the crop succeeds, so a mesh that is never visible
			// allocates nothing.
			ensure(data);
			target.m_83947_(false);
			RenderSystem.viewport(0, 0, crop.width, crop.height);
			// Forces a fixed state for the offscreen pass, whatever the caller left set: no
			// scissor, stencil, sRGB, logic op or polygon offset, filled polygons, all channels
			// writable, depth test with LEQUAL, culling on and blending off.
			RenderSystem.disableScissor();
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
			RenderSystem.disableColorLogicOp();
			RenderSystem.disablePolygonOffset();
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
			// The clear color is transparent black, so the composite can tell untouched pixels
			// from drawn ones by alpha.
			target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
			target.m_83954_(Minecraft.f_91002_);
			// The target call and the crop viewport are repeated after the clear call, so drawing
			// does not depend on what that call leaves set.
			target.m_83947_(false);
			RenderSystem.viewport(0, 0, crop.width, crop.height);
			// Turns the per-axis scale into one factor. A uniform scale s gives a vector of length
			// s·√3, so dividing by √3 returns s: for 0.5 on each axis, 0.866 / 1.732 = 0.5. It is
			// clamped to at least 1e-5.
			float scale = view.getScale(new Vector3f()).length() / (float) Math.sqrt(3.0);
			material.m_173356_("ObjectScale").m_5985_(Math.max(scale, 1.0e-5f));
			material.m_173356_("ObjectCenter").m_5889_(mesh.center.x, mesh.center.y, mesh.center.z);
			material.m_173356_("uTime").m_5985_(clock);
			material.m_173356_("uScale").m_5985_(data.nihil && data != NIHIL[4] ? mesh.buildingWindowScale(view, projection, scale) : 1.0f);
			material.m_173356_("uParallax").m_7971_(0.0f, 0.0f);
			RenderSystem.setShaderTexture(0, data.textures[0]);
			material.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
			// This projection stretches the crop rectangle over the whole offscreen viewport, so
			// the mesh fills the small target instead of a screen-sized one.
			Matrix4f cropped = crop.projection(projection);
			// BodyPass is 1 only for the body buffer and is reset to 0 before the decoration
			// buffers draw.
			material.m_173356_("BodyPass").m_5985_(1.0f);
			data.body.m_85921_();
			data.body.m_253207_(view, cropped, material);
			material.m_173356_("BodyPass").m_5985_(0.0f);
			// Each decoration slot binds its own texture, so the bottle outline samples the
			// outline image.
			for (int i = 0; i < data.decoration.length; i++) {
				if (data.decoration[i] != null) {
					RenderSystem.setShaderTexture(0, data.textures[i]);
					material.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
					data.decoration[i].m_85921_();
					data.decoration[i].m_253207_(view, cropped, material);
				}
			}
			VertexBuffer.m_85931_();
			// The foil buffer holds only position and UV. It is drawn with whatever shader the
			// glint render type's setup makes current, and the finally unbinds and clears that
			// state even if the draw fails.
			if (hasFoil) {
				RenderType glint = NihilGlint.remap(RenderType.m_110493_());
				glint.m_110185_();
				try {
					data.foil.m_85921_();
					data.foil.m_253207_(view, cropped, RenderSystem.getShader());
				} finally {
					VertexBuffer.m_85931_();
					glint.m_110188_();
				}
			}
			// Brings back the framebuffers, viewport, scissor, stencil, sRGB and color mask that
			// were captured before the offscreen pass, so the composite lands where the caller was
			// drawing.
			bindings.destination();
			RenderSystem.disableCull();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			composite.m_173350_("Image", target.m_83975_());
			composite.m_173350_("Depth", target.m_83980_());
			composite.m_173356_("Clock").m_5985_(clock);
			// Tells the composite what fraction of the CAP-sized target holds the image: a 200 by
			// 100 crop gives (0.390625, 0.1953125).
			composite.m_173356_("SourceScale").m_7971_(crop.width / (float) CAP, crop.height / (float) CAP);
			// The NDC rectangle that the composite is limited to; it is the same rectangle the
			// cropped projection mapped to the full target.
			composite.m_173356_("Bounds").m_5805_(crop.minX, crop.minY, crop.maxX, crop.maxY);
			quad.m_85921_();
			quad.m_253207_(new Matrix4f(), new Matrix4f(), composite);
			VertexBuffer.m_85931_();
		} catch (RuntimeException error) {
			failed = true;
			release();
			LogUtils.getLogger().error("[NihilAppleModel] Material disabled until resource reload", error);
			throw error;
		} finally {
			drawing = false;
		}
	}

	/**
	 * Emits the raw vertices once per texture into a vanilla render type for that texture. Only
	 * vertices whose texture index matches go into each pass, in full white with the caller's
	 * light and overlay.
	 */
	private static void fallback(ModelData data, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		if (data.mesh == null) {
			return;
		}
		for (int i = 0; i < data.textures.length; i++) {
			VertexConsumer out = buffers.m_6299_(RenderType.m_110452_(data.textures[i]));
			for (NihilAppleModelMesh.Vertex v : data.mesh.original) {
				if (v.texture() == i) {
					out.m_252986_(pose.m_85850_().m_252922_(), v.x(), v.y(), v.z())
							.m_6122_(255, 255, 255, 255).m_7421_(v.u(), v.v()).m_86008_(overlay)
							.m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), v.nx(), v.ny(), v.nz()).m_5752_();
				}
			}
		}
	}

	/**
	 * Everything here is created only while null, so after the first draw it is a set of cheap
	 * checks. Once the target exists it stays CAP by CAP with depth, whatever size the crop is.
	 */
	private static void ensure(ModelData data) {
		NihilAppleModelMesh mesh = data.mesh;
		if (target == null) {
			target = new TextureTarget(CAP, CAP, true, Minecraft.f_91002_);
			target.m_83936_(GL11.GL_NEAREST);
		}
		if (data.body == null) {
			data.body = upload(mesh.body);
		}
		for (int i = 0; i < data.decoration.length; i++) {
			if (data.decoration[i] == null) {
				int texture = i;
				// Decoration vertices are split by texture index; for the bottle, index 0 uses the
				// body texture and index 1 the outline texture.
				List<NihilAppleModelMesh.Vertex> vertices = mesh.decoration.stream().filter(vertex -> vertex.texture() == texture).toList();
				if (!vertices.isEmpty()) {
					data.decoration[i] = upload(vertices);
				}
			}
		}
		if (data.foil == null) {
			BufferBuilder b = new BufferBuilder(4096);
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
			for (NihilAppleModelMesh.Vertex v : mesh.original) {
				b.m_5483_(v.x(), v.y(), v.z()).m_7421_(v.u(), v.v()).m_5752_();
			}
			data.foil = new VertexBuffer(VertexBuffer.Usage.STATIC);
			data.foil.m_85921_();
			data.foil.m_231221_(b.m_231175_());
			VertexBuffer.m_85931_();
		}
		// The corners run from (-1,-1) to (1,1), covering clip space; Bounds then limits the
		// composite to the crop.
		if (quad == null) {
			BufferBuilder b = new BufferBuilder(256);
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
			b.m_5483_(-1, -1, 0).m_5752_();
			b.m_5483_(1, -1, 0).m_5752_();
			b.m_5483_(1, 1, 0).m_5752_();
			b.m_5483_(-1, 1, 0).m_5752_();
			quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
			quad.m_85921_();
			quad.m_231221_(b.m_231175_());
			VertexBuffer.m_85931_();
		}
	}

	/**
	 * If the upload throws, the new buffer is closed before the error propagates, and the finally
	 * unbinds it in every case.
	 */
	private static VertexBuffer upload(List<NihilAppleModelMesh.Vertex> vertices) {
		BufferBuilder builder = new BufferBuilder(8192);
		builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
		vertices.forEach(v -> v.emit(builder));
		VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
		try {
			vbo.m_85921_();
			vbo.m_231221_(builder.m_231175_());
			return vbo;
		} catch (RuntimeException error) {
			vbo.close();
			throw error;
		} finally {
			VertexBuffer.m_85931_();
		}
	}

	/**
	 * All fields are nulled before any buffer is closed, so a later ensure always rebuilds. Close
	 * errors are gathered, with the first as the primary and the rest suppressed, and are logged
	 * rather than thrown. Queues are dropped first because they may point at models whose buffers
	 * are going away.
	 */
	static void release() {
		clearPending();
		try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
			RuntimeException failure = null;
			try {
				if (target != null) {
					target.m_83930_();
				}
			} catch (RuntimeException e) {
				failure = e;
			} finally {
				target = null;
			}
			List<VertexBuffer> buffers = new ArrayList<>();
			buffers.add(quad);
			for (ModelData data : MODELS) {
				buffers.add(data.body);
				buffers.add(data.foil);
				Collections.addAll(buffers, data.decoration);
				data.body = null;
				data.foil = null;
				Arrays.fill(data.decoration, null);
			}
			for (VertexBuffer vbo : buffers) {
				try {
					if (vbo != null) {
						vbo.close();
					}
				} catch (RuntimeException e) {
					if (failure == null) {
						failure = e;
					} else {
						failure.addSuppressed(e);
					}
				}
			}
			if (failure != null) {
				LogUtils.getLogger().error("[NihilAppleModel] Resource release encountered errors", failure);
			}
		} finally {
			// Repeated here so the target and quad are nulled even if building the state snapshots
			// throws.
			target = null;
			quad = null;
		}
	}

	/** Screen-space bounds (in NDC) of the mesh, padded, plus the offscreen size used to render it. */
	record Crop(float minX, float minY, float maxX, float maxY, int width, int height) {
		/**
		 * Projects every body and decoration vertex to NDC and takes the min (x, y) and max (X, Y)
		 * of the results.
		 */
		static Crop create(NihilAppleModelMesh mesh, Matrix4f view, Matrix4f projection, int width, int height) {
			Matrix4f mvp = new Matrix4f(projection).mul(view);
			float x = Float.POSITIVE_INFINITY, y = x, X = -x, Y = -x;
			boolean behind = false, front = false;
			for (List<NihilAppleModelMesh.Vertex> list : List.of(mesh.body, mesh.decoration)) {
				for (NihilAppleModelMesh.Vertex v : list) {
					Vector4f clip = mvp.transform(new Vector4f(v.x(), v.y(), v.z(), 1.0f));
					if (!Float.isFinite(clip.x() + clip.y() + clip.z() + clip.w())) {
						return null;
					}
					// A w at or below 1e-5 lies at or behind the camera plane, where dividing by w
					// would flip or blow up the point.
					if (clip.w() <= 1.0e-5) {
						behind = true;
						continue;
					}
					front = true;
					float sx = clip.x() / clip.w(), sy = clip.y() / clip.w();
					x = Math.min(x, sx);
					X = Math.max(X, sx);
					y = Math.min(y, sy);
					Y = Math.max(Y, sy);
				}
			}
			if (!front) {
				return null;
			}
			// Part of the mesh is behind the camera, so the projected bounds are unreliable: use the full screen
			if (behind) {
				return new Crop(-1.0f, -1.0f, 1.0f, 1.0f, Math.min(CAP, width), Math.min(CAP, height));
			}
			// The whole mesh lies outside the [-1, 1] screen range, so there is nothing to draw.
			if (X < -1.0f || x > 1.0f || Y < -1.0f || y > 1.0f) {
				return null;
			}
			// Pads each side by a quarter of the span, and a zero span is clamped to 1e-5. For
			// example, x from -0.2 to 0.2 gives dx 0.4 and padded bounds from -0.3 to 0.3.
			float dx = Math.max(1.0e-5f, X - x), dy = Math.max(1.0e-5f, Y - y);
			x -= dx * 0.25f;
			X += dx * 0.25f;
			y -= dy * 0.25f;
			Y += dy * 0.25f;
			if (!Float.isFinite(x + y + X + Y)) {
				return null;
			}
			// The pixel size is the NDC span times half the viewport, clamped to [16, CAP]. At
			// width 1920, a span of 0.6 gives 576, capped to 512; at height 1080, y from 0 to 0.1
			// pads to a span of 0.15 and gives 81.
			return new Crop(x, y, X, Y,
					Math.max(16, Math.min(CAP, (int) Math.ceil((X - x) * width * 0.5))),
					Math.max(16, Math.min(CAP, (int) Math.ceil((Y - y) * height * 0.5))));
		}

		/**
		 * Maps the crop rectangle onto [-1, 1] after the parent projection. With minX -0.3 and
		 * maxX 0.3, the scale is 3.33 and the shift is 0, so an NDC x of 0.3 becomes 1.
		 */
		Matrix4f projection(Matrix4f parent) {
			return new Matrix4f()
					.scale(2.0f / (maxX - minX), 2.0f / (maxY - minY), 1.0f)
					.translate(-(maxX + minX) * 0.5f, -(maxY + minY) * 0.5f, 0.0f)
					.mul(parent);
		}
	}

	/** Snapshot of the GL state touched while drawing offscreen, restored afterwards. */
	private static final class Bindings implements AutoCloseable {
		/**
		 * Every field is read from GL when the object is built. destination restores the
		 * output-related half midway through draw, and close restores the rest.
		 */
		final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		final int[] viewport = new int[4];
		final int[] scissorBox = new int[4];
		final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
		/**
		 * Four bytes, one per RGBA channel of the color write mask, read back in destination.
		 */
		final ByteBuffer mask = BufferUtils.createByteBuffer(4);
		final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
		final float[] clearColor = new float[4];
		final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
		final int row = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
		final int rows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
		final int pixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
		final int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);

		Bindings() {
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
			GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
			GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
		}

		void destination() {
			GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			if (scissor) {
				RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
			} else {
				RenderSystem.disableScissor();
			}
			if (stencil) {
				GL11.glEnable(GL11.GL_STENCIL_TEST);
			} else {
				GL11.glDisable(GL11.GL_STENCIL_TEST);
			}
			if (srgb) {
				GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
			} else {
				GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
			}
			RenderSystem.colorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
		}

		@Override
		public void close() {
			BufferUploader.m_231208_();
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
			RenderSystem.setTextureMatrix(textureMatrix);
			RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
			GL11.glClearDepth(clearDepth);
			GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, row);
			GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, rows);
			GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, pixels);
			GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, alignment);
		}
	}

	@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class ModelResources {
		@SubscribeEvent
		public static void shaders(RegisterShadersEvent event) throws IOException {
			surface = null;
			closingSurface = null;
			composite = null;
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_apple_item"), DefaultVertexFormat.f_85812_), shader -> surface = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_apple_item_closing"), DefaultVertexFormat.f_85812_), shader -> closingSurface = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id("nihil_apple_item_composite"), DefaultVertexFormat.f_85814_), shader -> composite = shader);
		}

		@SubscribeEvent
		public static void reload(RegisterClientReloadListenersEvent event) {
			// Reads every mesh on the background executor in MODELS order: the rod, the other
			// nihil blocks, and apple or bottle each use their own reader. An IOException fails
			// the whole reload wrapped as UncheckedIOException.
			event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
					CompletableFuture.supplyAsync(() -> {
						try {
							List<NihilAppleModelMesh> meshes = new ArrayList<>();
							for (ModelData data : MODELS) {
								try (BufferedReader reader = manager.m_215597_(data.model)) {
									meshes.add(data == NIHIL[4] ? NihilAppleModelMesh.readRod(reader) : data.nihil ? NihilAppleModelMesh.readNihil(reader) : NihilAppleModelMesh.read(reader, data.bottle));
								}
							}
							return meshes;
						} catch (IOException error) {
							throw new UncheckedIOException(error);
						}
					}, background)
							.thenCompose(barrier::m_6769_)
							.thenAcceptAsync(data -> {
								// On the game executor, the old GPU buffers, built from the
								// previous meshes, are freed before the new meshes are assigned by
								// index. The failure flag is then cleared, and lastNanos is reset
								// so the reload time is not added to the clock.
								release();
								for (int i = 0; i < MODELS.size(); i++) {
									MODELS.get(i).mesh = data.get(i);
								}
								failed = false;
								lastNanos = 0;
							}, game));
		}
	}
}
