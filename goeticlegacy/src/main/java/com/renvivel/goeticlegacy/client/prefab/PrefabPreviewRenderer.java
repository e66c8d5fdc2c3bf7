/*
 * Keeps the client copy of a prefab preview and draws it as translucent ghost blocks. Block models
 * are baked into one static VertexBuffer whose vertices are relative to the preview origin, and at
 * the AFTER_PARTICLES stage the buffer is drawn offset by origin minus camera position. setPreview
 * and finalizePreview rebuild the buffer. appendPreview only merges block lists, so appended
 * blocks appear once finalizePreview rebuilds. movePreview changes only the origin and needs no
 * rebuild. During the ADJUSTING phase, one face of getWorldBounds() is outlined; the observation
 * camera uses the same bounds.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.common.prefab.preview.PrefabSurfaceExtractor;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PrefabPreviewRenderer {
	/**
	 * Counted by tick() while a preview exists. It is reset by set, append and move; after 6000
	 * ticks without one of these, the preview is cleared.
	 */
	private static final int PREVIEW_TIMEOUT_TICKS = 6000;
	private static final float GHOST_ALPHA = 0.68f;
	/**
	 * Packed light value given to every quad, so ghost blocks ignore the world lighting at their
	 * position.
	 */
	private static final int FULL_BRIGHT = 15728880;

	@Nullable
	private static PacketPrefabPreviewData currentPreview;
	@Nullable
	private static VertexBuffer surfaceBuffer;
	private static int previewTicks = 0;

	private PrefabPreviewRenderer() {
	}

	/**
	 * Replaces the preview wholesale and rebaken it. With inactive data, the rebuild only closes
	 * the old buffer.
	 */
	public static void setPreview(PacketPrefabPreviewData data) {
		currentPreview = data;
		previewTicks = 0;
		rebuildSurfaceBuffer();
	}

	/**
	 * Blocks are merged only when origin and rotation both match the current preview; otherwise
	 * the incoming packet replaces it. The merged packet takes its final flag from the incoming
	 * data. The vertex buffer is not touched.
	 */
	public static void appendPreview(PacketPrefabPreviewData data) {
		if (!data.isActive()) {
			clearPreview();
			return;
		}

		if (!hasPreview()
				|| !currentPreview.getOrigin().equals(data.getOrigin())
				|| currentPreview.getRotation() != data.getRotation()) {
			currentPreview = data;
		} else {
			List<PacketPrefabPreviewData.BlockInfo> merged =
					new ArrayList<>(currentPreview.getBlocks());
			merged.addAll(data.getBlocks());
			currentPreview = new PacketPrefabPreviewData(
					data.getOrigin(), data.getRotation(), merged, data.isFinal());
		}
		previewTicks = 0;
	}

	public static void finalizePreview(PacketPrefabPreviewData data) {
		if (!data.isActive()) {
			clearPreview();
			return;
		}
		// Merging first means the final packet's own blocks are included in the bake.
		appendPreview(data);
		rebuildSurfaceBuffer();
	}

	public static void clearPreview() {
		currentPreview = null;
		previewTicks = 0;
		closeSurfaceBuffer();
	}

	public static boolean hasPreview() {
		return currentPreview != null && currentPreview.isActive();
	}

	@Nullable
	public static BlockPos getOrigin() {
		return hasPreview() ? currentPreview.getOrigin() : null;
	}

	/**
	 * Keeps rotation and blocks but uses the three-argument constructor. The baked buffer stays
	 * valid because its vertices are relative to the origin.
	 */
	public static void movePreview(BlockPos origin) {
		if (!hasPreview()) {
			return;
		}
		currentPreview = new PacketPrefabPreviewData(origin, currentPreview.getRotation(), currentPreview.getBlocks());
		previewTicks = 0;
	}

	/**
	 * Block offsets are reduced to min and max, and one is added to each max so the box covers
	 * whole blocks. Offsets from (0,0,0) to (4,2,3) at origin (100,64,−10) give the box
	 * (100,64,−10)–(105,67,−6).
	 */
	@Nullable
	public static AABB getWorldBounds() {
		if (!hasPreview() || currentPreview.getBlocks().isEmpty()) return null;

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (PacketPrefabPreviewData.BlockInfo info : currentPreview.getBlocks()) {
			minX = Math.min(minX, info.dx());
			minY = Math.min(minY, info.dy());
			minZ = Math.min(minZ, info.dz());
			maxX = Math.max(maxX, info.dx());
			maxY = Math.max(maxY, info.dy());
			maxZ = Math.max(maxZ, info.dz());
		}
		BlockPos origin = currentPreview.getOrigin();
		return new AABB(
				origin.m_123341_() + minX, origin.m_123342_() + minY, origin.m_123343_() + minZ,
				origin.m_123341_() + maxX + 1, origin.m_123342_() + maxY + 1, origin.m_123343_() + maxZ + 1);
	}

	public static void tick() {
		if (!hasPreview()) return;
		// The counter advances only while a preview exists; once it reaches 6000, the preview is
		// cleared.
		if (++previewTicks >= PREVIEW_TIMEOUT_TICKS) clearPreview();
	}

	@SubscribeEvent
	public static void onRenderLevelLast(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !hasPreview()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

		renderSurface(event, minecraft);

		if (PrefabInteractionClient.phase() == PrefabInteractionPhase.ADJUSTING) {
			renderSelectedFace(event, minecraft);
		}
	}

	/**
	 * The old buffer is closed first, so every early return leaves no stale geometry. Only
	 * MODEL-shaped states are baked, and each is translated by its offset rather than its world
	 * position.
	 */
	private static void rebuildSurfaceBuffer() {
		closeSurfaceBuffer();
		if (!hasPreview() || currentPreview.getBlocks().isEmpty()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) return;

		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
		PoseStack poses = new PoseStack();
		for (PacketPrefabPreviewData.BlockInfo info : currentPreview.getBlocks()) {
			BlockState state = info.state();
			if (state.m_60799_() != RenderShape.MODEL) continue;
			BakedModel model = minecraft.m_91289_().m_110910_(state);
			BlockPos worldPos = currentPreview.getOrigin().m_7918_(info.dx(), info.dy(), info.dz());
			poses.m_85836_();
			poses.m_252880_(info.dx(), info.dy(), info.dz());
			// A new RandomSource is built from the same seed for each request, so every face's
			// model lookup for this block receives the same random sequence.
			long seed = state.m_60726_(worldPos);
			for (Direction direction : Direction.values()) {
				// A directional face is emitted only when its bit from PrefabSurfaceExtractor.mask
				// is set in visibleFaces. The quads fetched with a null direction below are always
				// emitted.
				if ((Byte.toUnsignedInt(info.visibleFaces()) & PrefabSurfaceExtractor.mask(direction)) == 0) continue;
				emitQuads(builder, poses.m_85850_(), minecraft, state, worldPos,
						model.m_213637_(state, direction, RandomSource.m_216335_(seed)));
			}
			emitQuads(builder, poses.m_85850_(), minecraft, state, worldPos,
					model.m_213637_(state, null, RandomSource.m_216335_(seed)));
			poses.m_85849_();
		}
		// The finished geometry is uploaded once into a STATIC buffer and then unbound.
		BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
		surfaceBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		surfaceBuffer.m_85921_();
		surfaceBuffer.m_231221_(rendered);
		VertexBuffer.m_85931_();
	}

	/**
	 * Tinted quads take their colour from the block colour lookup at the world position, and
	 * untinted quads, or a result of −1, use white. Example: 0x80FF00 becomes r ≈ 0.50, g 1.0, b
	 * 0.0. Alpha is fixed at GHOST_ALPHA.
	 */
	private static void emitQuads(BufferBuilder builder, PoseStack.Pose pose, Minecraft minecraft, BlockState state,
			BlockPos worldPos, List<BakedQuad> quads) {
		for (BakedQuad quad : quads) {
			int color = quad.m_111304_()
					? minecraft.m_91298_().m_92577_(state, minecraft.f_91073_, worldPos, quad.m_111305_())
					: 0xFFFFFF;
			if (color == -1) color = 0xFFFFFF;
			builder.putBulkData(pose, quad,
					((color >> 16) & 255) / 255.0f,
					((color >> 8) & 255) / 255.0f,
					(color & 255) / 255.0f,
					GHOST_ALPHA, FULL_BRIGHT, OverlayTexture.f_118083_, true);
		}
	}

	/**
	 * The translation places origin-relative vertices in camera-relative space. The translucent
	 * render type is set up before the draw and cleared after it.
	 */
	private static void renderSurface(RenderLevelStageEvent event, Minecraft minecraft) {
		if (surfaceBuffer == null) return;
		Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
		PoseStack poses = event.getPoseStack();
		BlockPos origin = currentPreview.getOrigin();
		poses.m_85836_();
		poses.m_85837_(origin.m_123341_() - camera.f_82479_,
				origin.m_123342_() - camera.f_82480_,
				origin.m_123343_() - camera.f_82481_);
		RenderType translucent = RenderType.m_110466_();
		translucent.m_110185_();
		surfaceBuffer.m_85921_();
		surfaceBuffer.m_253207_(poses.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
		VertexBuffer.m_85931_();
		translucent.m_110188_();
		poses.m_85849_();
	}

	private static void closeSurfaceBuffer() {
		if (surfaceBuffer == null) return;
		surfaceBuffer.close();
		surfaceBuffer = null;
	}

	/**
	 * Picks the box face under the player's look ray, falling back to an angle-based choice, and
	 * returns when neither finds one. It uses the player's eye and look direction, not the
	 * observation camera.
	 */
	private static void renderSelectedFace(RenderLevelStageEvent event, Minecraft minecraft) {
		AABB box = getWorldBounds();
		if (box == null) return;

		Vec3 eye = minecraft.f_91074_.m_20299_(1.0f);
		int face = CreateSelectionRenderer.findNearestFace(box, eye, minecraft.f_91074_.m_20154_());
		if (face < 0) {
			face = CreateSelectionRenderer.findNearestFaceByAngle(box, eye, minecraft.f_91074_.m_20154_());
		}
		if (face < 0) return;

		WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		RenderSystem.depthMask(false);
		RenderSystem.lineWidth(2.0f);
		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

		// Each outline is pushed 0.015 outward along its face normal so the lines sit just outside
		// the box surface. Indices map as 0 min X, 1 max X, 2 min Y, 3 max Y, 4 min Z, and any
		// other value max Z.
		double e = 0.015;
		double x0 = box.f_82288_;
		double y0 = box.f_82289_;
		double z0 = box.f_82290_;
		double x1 = box.f_82291_;
		double y1 = box.f_82292_;
		double z1 = box.f_82293_;
		switch (face) {
		case 0 -> faceOutline(builder, x0 - e, y0, z0, x0 - e, y0, z1, x0 - e, y1, z1, x0 - e, y1, z0);
		case 1 -> faceOutline(builder, x1 + e, y0, z1, x1 + e, y0, z0, x1 + e, y1, z0, x1 + e, y1, z1);
		case 2 -> faceOutline(builder, x0, y0 - e, z1, x1, y0 - e, z1, x1, y0 - e, z0, x0, y0 - e, z0);
		case 3 -> faceOutline(builder, x0, y1 + e, z0, x1, y1 + e, z0, x1, y1 + e, z1, x0, y1 + e, z1);
		case 4 -> faceOutline(builder, x1, y0, z0 - e, x0, y0, z0 - e, x0, y1, z0 - e, x1, y1, z0 - e);
		default -> faceOutline(builder, x0, y0, z1 + e, x1, y0, z1 + e, x1, y1, z1 + e, x0, y1, z1 + e);
		}
		// Draws immediately, before the render state changed above is put back.
		BufferUploader.m_231202_(builder.m_231175_());

		RenderSystem.lineWidth(1.0f);
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		WorldBoxRenderer.restoreMatrices(matrices);
	}

	/**
	 * Draws four segments, a–b, b–c, c–d and d–a, closing the quad outline.
	 */
	private static void faceOutline(BufferBuilder builder, double ax, double ay, double az, double bx, double by,
			double bz, double cx, double cy, double cz, double dx, double dy, double dz) {
		line(builder, ax, ay, az, bx, by, bz);
		line(builder, bx, by, bz, cx, cy, cz);
		line(builder, cx, cy, cz, dx, dy, dz);
		line(builder, dx, dy, dz, ax, ay, az);
	}

	/**
	 * Each segment is two vertices in DEBUG_LINES mode with the same RGBA colour, 255, 210, 64,
	 * 160.
	 */
	private static void line(BufferBuilder builder, double ax, double ay, double az, double bx, double by, double bz) {
		builder.m_5483_(ax, ay, az).m_6122_(255, 210, 64, 160).m_5752_();
		builder.m_5483_(bx, by, bz).m_6122_(255, 210, 64, 160).m_5752_();
	}
}
