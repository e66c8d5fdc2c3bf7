/*
 * Renders the mirror and nebula anomaly items as a unit cube drawn with a custom shader, or as a
 * plain textured cube when that shader is not available. Each cube vertex stores, in its red and
 * green color channels, its position inside the cube's projected screen rectangle, which
 * ProjectedWindow computes once per cube. prepareShader sets the shader's uniforms and textures
 * just before each cube is emitted. In first-person contexts with a shader pack active, the cube
 * is not drawn at once: its camera-space matrices go into the shared PENDING_HANDS queue, which
 * renderPendingHands later replays and empties.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class AnomalyItemRenderer extends BlockEntityWithoutLevelRenderer {
	private static final ResourceLocation MIRROR_FALLBACK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/block/mind_mirror.png");
	private static final ResourceLocation NEBULA_FALLBACK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/painterly_twilight_clouds.png");
	private static final ResourceLocation NEBULA_FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
	/**
	 * Shared by every instance, mirror and nebula alike; entries added during item rendering stay
	 * here until renderPendingHands draws or discards them.
	 */
	private static final List<PendingHand> PENDING_HANDS = new ArrayList<>();
	/**
	 * When true, the mirror shader, render type and fallback texture are used; otherwise the
	 * nebula ones.
	 */
	private final boolean mirror;

	public AnomalyItemRenderer(boolean mirror) {
		super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
		this.mirror = mirror;
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		// A null shader means the effect cannot be drawn, so the textured cube is used and no
		// capture is requested or cube queued.
		ShaderInstance itemShader = mirror ? ModShaders.getMirrorAnomalyItemShader() : ModShaders.getNebulaAnomalyItemShader();
		if (itemShader == null) {
			renderFallback(pose, buffers, mirror ? MIRROR_FALLBACK : NEBULA_FALLBACK);
			return;
		}

		if (mirror) {
			// The capture key includes the display context, e.g. GUI gives "anomaly_item_gui", so
			// each context requests its own scene capture.
			ScreenSceneCapture.request("anomaly_item_" + context.name().toLowerCase(Locale.ROOT), 3);
		}
		// With a shader pack active, first-person cubes are queued with their camera-space matrices
		// and drawn later by renderPendingHands.
		if (context.m_269069_() && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
			// JOML mul changes the matrix it is called on, so the live model-view matrix is copied
			// first; the result is model-view times the item pose.
			Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
			Matrix4f cameraPose = modelView.mul(new Matrix4f(pose.m_85850_().m_252922_()));
			Matrix3f cameraNormal = new Matrix3f(RenderSystem.getModelViewMatrix()).mul(new Matrix3f(pose.m_85850_().m_252943_()));
			// The projection is copied as well, because renderPendingHands sets the global
			// projection to this stored value during replay.
			PENDING_HANDS.add(new PendingHand(mirror, cameraPose, cameraNormal, new Matrix4f(RenderSystem.getProjectionMatrix())));
			return;
		}

		RenderType type = mirror ? ModRenderTypes.MIRROR_ANOMALY_ITEM : ModRenderTypes.NEBULA_ANOMALY_ITEM;
		// Only a BufferSource offers the calls that bracket the cube; with any other
		// MultiBufferSource the cube is emitted without them.
		MultiBufferSource.BufferSource source = buffers instanceof MultiBufferSource.BufferSource bufferSource ? bufferSource : null;
		if (source != null) {
			source.m_109911_();
		}
		// Uniforms live on the shared shader, so they are set for this cube after the first source
		// call and before its type is ended below.
		prepareShader(mirror, detailScale(context));
		renderCube(pose, buffers, type);
		if (source != null) {
			source.m_109912_(type);
		}
	}

	/** Draws the queued first-person cubes with their captured matrices, then clears the queue. */
	public static void renderPendingHands() {
		if (PENDING_HANDS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		// Without f_91073_ or f_91074_ the queued entries are discarded undrawn, so they never
		// carry over to a later call.
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
			PENDING_HANDS.clear();
			return;
		}

		// Both global matrices are overwritten during replay and restored in the finally block,
		// even if drawing throws.
		Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
		Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
		MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
		try {
			source.m_109911_();
			// Each queued pose already includes the model-view matrix, so the global one is set to
			// identity; ProjectedWindow.create multiplies by it again and would otherwise apply it
			// twice.
			RenderSystem.getModelViewMatrix().identity();
			for (PendingHand pending : PENDING_HANDS) {
				// Must be set before renderCube, because ProjectedWindow.create reads the global
				// projection when it measures the cube.
				RenderSystem.getProjectionMatrix().set(pending.projection);
				PoseStack replayPose = new PoseStack();
				replayPose.m_85850_().m_252922_().set(pending.pose);
				replayPose.m_85850_().m_252943_().set(pending.normal);
				// 0.9 matches detailScale for first-person contexts, the only contexts that are
				// queued.
				prepareShader(pending.mirror, 0.9F);
				RenderType type = pending.mirror ? ModRenderTypes.MIRROR_ANOMALY_ITEM : ModRenderTypes.NEBULA_ANOMALY_ITEM;
				renderCube(replayPose, source, type);
				source.m_109912_(type);
			}
		} finally {
			// Clearing in finally empties the queue even when a draw fails, so no entry is
			// replayed twice.
			PENDING_HANDS.clear();
			RenderSystem.getModelViewMatrix().set(savedModelView);
			RenderSystem.getProjectionMatrix().set(savedProjection);
		}
	}

	/**
	 * The mirror path binds the scene capture and ignores detailScale; the nebula path sets time,
	 * detail, texture and aperture values.
	 */
	private static void prepareShader(boolean mirror, float detailScale) {
		if (mirror) {
			ShaderInstance shader = ModShaders.getMirrorAnomalyItemShader();
			if (shader == null) return;
			// The ready flag reaches the shader as 1 when bind reports a usable capture and 0
			// otherwise.
			boolean captureReady = ScreenSceneCapture.bind(shader, "SceneColor", ModShaders.mirrorAnomalyItemScreenSize);
			if (ModShaders.mirrorAnomalyItemCaptureReady != null) {
				ModShaders.mirrorAnomalyItemCaptureReady.m_142617_(captureReady ? 1 : 0);
			}
			return;
		}
		// Game time plus partial tick gives a smooth value, e.g. 1200 ticks and a partial tick of
		// 0.25 yield 1200.25; without a level it stays 0.
		float gameTime = Minecraft.m_91087_().f_91073_ == null ? 0.0F
			: Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().getPartialTick();
		if (ModShaders.nebulaAnomalyItemGameTime != null) ModShaders.nebulaAnomalyItemGameTime.m_5985_(gameTime);
		if (ModShaders.nebulaAnomalyItemDetailScale != null) ModShaders.nebulaAnomalyItemDetailScale.m_5985_(detailScale);
		TextureManager textureManager = Minecraft.m_91087_().m_91097_();
		// NEBULA_FIELD goes through the texture manager before its id is looked up for the
		// NebulaField sampler.
		textureManager.m_174784_(NEBULA_FIELD);
		// Bind the nebula field texture directly on this shader.
		ShaderInstance shader = ModShaders.getNebulaAnomalyItemShader();
		if (shader != null) {
			shader.m_173350_("NebulaField", textureManager.m_118506_(NEBULA_FIELD).m_117963_());
			// ApertureMode is fixed at 1.0 for every nebula item draw.
			shader.m_173356_("ApertureMode").m_5985_(1.0F);
		}
	}

	/** Detail level of the nebula effect for each display context. */
	private static float detailScale(ItemDisplayContext context) {
		// Detail rises as the item is seen closer: GUI 0, ground 0.16, fixed 0.24, third-person
		// hands 0.42, first person 0.9, and 0.56 for any other context.
		if (context == ItemDisplayContext.GUI) return 0.0F;
		if (context == ItemDisplayContext.GROUND) return 0.16F;
		if (context == ItemDisplayContext.FIXED) return 0.24F;
		if (context.m_269069_()) return 0.90F;
		if (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
			return 0.42F;
		}
		return 0.56F;
	}

	private static void renderCube(PoseStack pose, MultiBufferSource buffers, RenderType type) {
		pose.m_85836_();
		VertexConsumer consumer = buffers.m_6299_(type);
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normals = pose.m_85850_().m_252943_();
		// The window reads the global matrices as they are at this call, so callers must set them
		// before drawing.
		ProjectedWindow window = ProjectedWindow.create(matrix);
		for (Direction face : Direction.values()) quad(consumer, matrix, normals, window, face);
		pose.m_85849_();
	}

	private static void renderFallback(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture) {
		pose.m_85836_();
		VertexConsumer consumer = buffers.m_6299_(RenderType.m_110446_(texture));
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normals = pose.m_85850_().m_252943_();
		for (Direction face : Direction.values()) texturedQuad(consumer, matrix, normals, face);
		pose.m_85849_();
	}

	/** Emits one cube face whose vertex colors carry the screen-space window position. */
	private static void quad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals, ProjectedWindow window, Direction face) {
		// Each face lists unit-cube corners from 0 to 1 in a fixed winding; texturedQuad uses the
		// same tables, so both cubes have the same shape.
		float[][] vertices = switch (face) {
			case DOWN -> new float[][] {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}};
			case UP -> new float[][] {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
			case NORTH -> new float[][] {{1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 0}};
			case SOUTH -> new float[][] {{0, 0, 1}, {0, 1, 1}, {1, 1, 1}, {1, 0, 1}};
			case WEST -> new float[][] {{0, 0, 0}, {0, 1, 0}, {0, 1, 1}, {0, 0, 1}};
			case EAST -> new float[][] {{1, 0, 1}, {1, 1, 1}, {1, 1, 0}, {1, 0, 0}};
		};
		for (float[] vertex : vertices) {
			int[] encodedWindow = window.encode(vertex[0], vertex[1], vertex[2]);
			// Red and green hold the encoded u and v, blue and alpha stay 255, and no texture
			// coordinates, overlay or light are written.
			consumer.m_252986_(matrix, vertex[0], vertex[1], vertex[2])
				.m_6122_(encodedWindow[0], encodedWindow[1], 255, 255)
				.m_252939_(normals, face.m_122429_(), face.m_122430_(), face.m_122431_())
				.m_5752_();
		}
	}

	/** Emits one face of the plain textured fallback cube at full brightness. */
	private static void texturedQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals, Direction face) {
		float[][] vertices = switch (face) {
			case DOWN -> new float[][] {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}};
			case UP -> new float[][] {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
			case NORTH -> new float[][] {{1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 0}};
			case SOUTH -> new float[][] {{0, 0, 1}, {0, 1, 1}, {1, 1, 1}, {1, 0, 1}};
			case WEST -> new float[][] {{0, 0, 0}, {0, 1, 0}, {0, 1, 1}, {0, 0, 1}};
			case EAST -> new float[][] {{1, 0, 1}, {1, 1, 1}, {1, 1, 0}, {1, 0, 0}};
		};
		// The UV corners follow the vertex order, so each face maps the whole texture once.
		float[][] uv = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
		for (int i = 0; i < 4; i++) {
			consumer.m_252986_(matrix, vertices[i][0], vertices[i][1], vertices[i][2])
				.m_6122_(255, 255, 255, 255)
				.m_7421_(uv[i][0], uv[i][1])
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(0xF000F0)
				.m_252939_(normals, face.m_122429_(), face.m_122430_(), face.m_122431_())
				.m_5752_();
		}
	}

	/** One deferred first-person cube.
	 * @param pose the model-view transform combined with the item pose
	 * @param normal the matching normal transform
	 * @param projection the projection matrix used to place the item */
	private record PendingHand(boolean mirror, Matrix4f pose, Matrix3f normal, Matrix4f projection) {}

	/** Projected screen bounds of one cube, used to normalize its vertex positions. */
	private record ProjectedWindow(Matrix4f mvp, float minX, float minY, float maxX, float maxY) {
		/** Measures the complete cube once so adjacent faces meet in the same screen rectangle. */
		static ProjectedWindow create(Matrix4f pose) {
			// Projection times model-view times item pose, taken from the global matrices at call
			// time.
			Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(pose);
			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			// All eight corners are projected, and the bounds become the smallest rectangle in
			// normalized device coordinates that holds them.
			for (int z = 0; z <= 1; z++) {
				for (int y = 0; y <= 1; y++) {
					for (int x = 0; x <= 1; x++) {
						Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1.0F));
						// The magnitude of w is clamped to at least 1e-5 to avoid dividing by
						// zero; its absolute value keeps the signs of x and y.
						float inverseW = 1.0F / Math.max(Math.abs(clip.w), 1.0E-5F);
						float ndcX = clip.x * inverseW;
						float ndcY = clip.y * inverseW;
						minX = Math.min(minX, ndcX);
						minY = Math.min(minY, ndcY);
						maxX = Math.max(maxX, ndcX);
						maxY = Math.max(maxY, ndcY);
					}
				}
			}
			return new ProjectedWindow(mvp, minX, minY, maxX, maxY);
		}

		/** Normalizes a vertex's projected position within the cube's bounds to 0-255 values. */
		int[] encode(float x, float y, float z) {
			Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1.0F));
			float inverseW = 1.0F / Math.max(Math.abs(clip.w), 1.0E-5F);
			// Example: with minX -0.5, maxX 0.5 and a vertex at ndcX 0, u is 0.5, which encodes as
			// round(127.5) = 128; a width under 1e-5 is clamped.
			float u = (clip.x * inverseW - minX) / Math.max(maxX - minX, 1.0E-5F);
			float v = (clip.y * inverseW - minY) / Math.max(maxY - minY, 1.0E-5F);
			// Clamping to 0-255 keeps each value within one 8-bit color channel.
			return new int[] {
				Math.max(0, Math.min(255, Math.round(u * 255.0F))),
				Math.max(0, Math.min(255, Math.round(v * 255.0F)))
			};
		}
	}
}
