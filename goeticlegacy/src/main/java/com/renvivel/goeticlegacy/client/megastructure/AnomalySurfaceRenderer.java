/*
 * Draws the visible faces of mirror and nebula anomaly blocks in the chunks around the camera once
 * per frame, after the level stage. It finds block positions through a per-chunk cache, rescans
 * one grid cell per frame and adds a small live scan around the player. Nebula faces go through a
 * textured shader in one batch. Mirror faces are recorded into reusable parallel arrays and
 * grouped into planes, and the closest planes are handed to MirrorReflectionRenderer for capture.
 * Those arrays and the chosen planes stay in static state, so a later drawMirrorsInsideReflection
 * call can redraw mirrors inside each reflection without scanning again.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Draws exposed faces of mirror and nebula anomaly blocks near the player. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AnomalySurfaceRenderer {
	private AnomalySurfaceRenderer() {}

	private static final int MAX_DISTANCE = 96;

	/**
	 * Brightness multiplier for mirror surfaces seen inside a planar reflection.
	 */
	private static final float NESTED_REFLECTION_ATTENUATION = 0.86F;
	/**
	 * Distance weight for a mirror plane already rendering live reflections, so it
	 * stays selected unless another surface is clearly closer. This keeps planes
	 * from flickering at the selection limit.
	 */
	private static final double ACTIVE_PLANE_HYSTERESIS = 0.85;

	/**
	 * Maps a packed chunk key to that chunk's anomaly positions as of its last scan; render()
	 * evicts entries more than two chunks beyond the scan radius.
	 */
	private static final Map<Long, CachedChunk> CACHE = new HashMap<>();
	private static final ResourceLocation NEBULA_FIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"goeticlegacy",
			"textures/misc/nebula_field.png");

	/**
	 * Level the cache belongs to; when the client level changes, render() resets every piece of
	 * per-level static state.
	 */
	private static ClientLevel cachedLevel;
	/**
	 * Grows by one each frame; taken modulo the grid cell count, it picks which cell gets
	 * rescanned in that frame.
	 */
	private static long refreshCursor;
	private static final Direction[] DIRECTIONS = Direction.values();
	/**
	 * Scratch positions shared by all calls and overwritten on each use, so a value read from one
	 * must be used before the next call rewrites it.
	 */
	private static final BlockPos.MutableBlockPos NEIGHBOR_POS = new BlockPos.MutableBlockPos();
	private static final BlockPos.MutableBlockPos EMIT_POS = new BlockPos.MutableBlockPos();

	// Reused per-frame emitted-face arrays (one entry per exposed mirror face),
	// kept in parallel. They are also the source for drawMirrorsInsideReflection().
	private static long[] mirrorFacePos = new long[512];
	/**
	 * Holds Direction ordinals 0 to 5, which index back into DIRECTIONS; entry i belongs to the
	 * same face as mirrorFacePos[i] and mirrorFaceMainVisible[i].
	 */
	private static byte[] mirrorFaceDir = new byte[512];
	private static boolean[] mirrorFaceMainVisible = new boolean[512];
	/**
	 * Number of valid leading entries in the face arrays; entries past it are stale. Zero makes
	 * the reflection pass draw nothing.
	 */
	private static int cachedMirrorFaceCount;
	/**
	 * Level the cached faces came from; drawMirrorsInsideReflection skips the draw when it gets a
	 * different level.
	 */
	private static ClientLevel cachedMirrorLevel;
	/**
	 * Mirror planes selected during the latest main-frame discovery, reused by
	 * later reflection passes.
	 */
	private static List<MirrorReflectionRenderer.Surface> lastSelectedSurfaces = List.of();

	/**
	 * Sorts positions by three coordinate accessors in turn, so appendNearby adds its finds in a
	 * fixed order however the chunks were walked.
	 */
	private static final Comparator<BlockPos> LOCAL_SCAN_ORDER = Comparator
			.<BlockPos>comparingInt(Vec3i::m_123342_)
			.thenComparingInt(Vec3i::m_123343_)
			.thenComparingInt(Vec3i::m_123341_);

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Returning while a reflection is being captured stops this handler from running again
		// inside the capture's own level render.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
				|| MirrorReflectionRenderer.isCapturing())
			return;

		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || minecraft.f_91074_ == null)
			return;
		// A new level makes every cached chunk, face and plane invalid, so all of them are dropped
		// before any scanning starts.
		if (cachedLevel != level) {
			CACHE.clear();
			cachedLevel = level;
			cachedMirrorFaceCount = 0;
			cachedMirrorLevel = null;
			lastSelectedSurfaces = List.of();
		}

		Vec3 cameraPos = event.getCamera().m_90583_();
		// The scan radius in chunks is the client option value read here, capped at 6. That gives
		// a grid of at most 13 by 13 chunks.
		int chunkRadius = Math.min(6, minecraft.f_91066_.m_193772_());
		// Flooring before the shift gives the right chunk for negative coordinates. For example, x
		// = -0.5 floors to -1, and -1 >> 4 is -1, while plain truncation would give chunk 0.
		int centerChunkX = (int) Math.floor(cameraPos.f_82479_) >> 4;
		int centerChunkZ = (int) Math.floor(cameraPos.f_82481_) >> 4;
		// One chunk per frame is rescanned in rotation; the rest use the cache.
		long selectedCache = Math.floorMod(refreshCursor++, Math.max(1, (chunkRadius * 2 + 1) * (chunkRadius * 2 + 1)));
		int cacheIndex = 0;

		HashSet<BlockPos> mirrors = new HashSet<>();
		HashSet<BlockPos> nebula = new HashSet<>();
		for (int chunkX = centerChunkX - chunkRadius; chunkX <= centerChunkX + chunkRadius; chunkX++) {
			// cacheIndex moves forward for every cell, even one whose chunk is not loaded, so each
			// index always maps to the same offset from the center chunk.
			for (int chunkZ = centerChunkZ - chunkRadius; chunkZ <= centerChunkZ + chunkRadius; chunkZ++, cacheIndex++) {
				LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
				if (chunk == null)
					continue;
				long key = ChunkPos.m_45589_(chunkX, chunkZ);
				CachedChunk cached = CACHE.get(key);
				// A chunk is scanned when it has no entry yet or when its cell is the one chosen
				// for this frame; every other chunk reuses the positions already stored.
				if (cached == null || cacheIndex == selectedCache) {
					cached = scan(level, chunk);
					CACHE.put(key, cached);
				}
				// Cached positions can be stale, so each one is checked against the block there
				// now. A removed block disappears at once, and a newly placed one appears on the
				// next rescan or through appendNearby. The HashSets remove duplicates.
				appendVisible(level, cached.mirrors, ModBlocks.MIRROR_ANOMALY.get(), mirrors);
				appendVisible(level, cached.nebulae, ModBlocks.NEBULA_ANOMALY.get(), nebula);
			}
		}
		// The eviction margin is two chunks wider than the scan radius, so a small move across a
		// chunk border does not throw away entries that are about to come back into range.
		CACHE.keySet().removeIf(key -> Math.abs(ChunkPos.m_45592_(key) - centerChunkX) > chunkRadius + 2
				|| Math.abs(ChunkPos.m_45602_(key) - centerChunkZ) > chunkRadius + 2);
		// A live scan around the player position picks up blocks placed since the last rescan of
		// their chunk.
		appendNearby(level, minecraft.f_91074_.m_20183_(), mirrors, nebula);
		// With no mirrors found, the face count, the selected planes and the pending capture
		// requests are all cleared, so reflection passes do not draw faces that no longer exist.
		if (mirrors.isEmpty()) {
			cachedMirrorFaceCount = 0;
			lastSelectedSurfaces = List.of();
			MirrorReflectionRenderer.clearRequests();
		}
		if (mirrors.isEmpty() && nebula.isEmpty())
			return;

		// The render state is closed and the matrices restored even when drawing throws.
		try (EffectRenderState ignored = new EffectRenderState()) {
			WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
			try {
				// Boolean.TRUE.equals treats a null detector result as false.
				if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()))
					WorldBoxRenderer.applyViewBob(RenderSystem.getModelViewMatrix(), event.getPartialTick());
				// Each kind is drawn only while its shader is loaded; draw() returns early on an
				// empty set, so nebula needs no emptiness check here.
				if (!mirrors.isEmpty() && ModShaders.getMirrorAnomalyShader() != null) {
					draw(level, mirrors, ModBlocks.MIRROR_ANOMALY.get(), ModRenderTypes.MIRROR_ANOMALY, event.getFrustum());
				}
				if (ModShaders.getNebulaAnomalyShader() != null) {
					draw(level, nebula, ModBlocks.NEBULA_ANOMALY.get(), ModRenderTypes.NEBULA_ANOMALY, event.getFrustum());
				}
			} finally {
				WorldBoxRenderer.restoreMatrices(matrices);
			}
		}
	}

	/**
	 * Scans every block of every section whose palette can hold an anomaly state and splits
	 * matches into mirror and nebula lists with absolute positions.
	 */
	private static CachedChunk scan(ClientLevel level, LevelChunk chunk) {
		List<BlockPos> mirrors = new ArrayList<>();
		List<BlockPos> nebula = new ArrayList<>();
		LevelChunkSection[] sections = chunk.m_7103_();
		for (int section = 0; section < sections.length; section++) {
			LevelChunkSection blocks = sections[section];
			// Sections that fail either test are skipped whole, so chunks with no anomaly states
			// cost almost nothing to scan.
			if (blocks.m_188008_() || !blocks.m_63002_(AnomalySurfaceRenderer::isAnomaly))
				continue;
			// Turns the section's array index into a section coordinate; shifting it left by 4
			// gives the block Y of the section's lowest layer.
			int baseY = level.m_151568_(section) << 4;
			int baseX = chunk.m_7697_().m_45604_();
			int baseZ = chunk.m_7697_().m_45605_();
			for (int y = 0; y < 16; y++)
				for (int z = 0; z < 16; z++)
					for (int x = 0; x < 16; x++) {
						Block block = blocks.m_62982_(x, y, z).m_60734_();
						if (block == ModBlocks.MIRROR_ANOMALY.get())
							mirrors.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
						else if (block == ModBlocks.NEBULA_ANOMALY.get())
							nebula.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
					}
		}
		return new CachedChunk(mirrors, nebula);
	}

	/**
	 * Used as the palette predicate in the scans and as the neighbor test in shouldRenderFace.
	 */
	private static boolean isAnomaly(BlockState state) {
		Block block = state.m_60734_();
		return block == ModBlocks.MIRROR_ANOMALY.get() || block == ModBlocks.NEBULA_ANOMALY.get();
	}

	/**
	 * Keeps only cached positions that still hold the given block type.
	 */
	private static void appendVisible(ClientLevel level, List<BlockPos> cached, Block type, Collection<BlockPos> output) {
		for (BlockPos pos : cached)
			if (level.m_8055_(pos).m_60734_() == type)
				output.add(pos);
	}

	/**
	 * Scans an inclusive cube that reaches 7 blocks from center on each axis, 15 blocks per side,
	 * with Y clamped to the level's build height. For example, center x = 20 gives x from 13 to
	 * 27, which covers chunk 0 (13 to 15) and chunk 1 (16 to 27).
	 */
	private static void appendNearby(ClientLevel level, BlockPos center, Collection<BlockPos> mirrors,
									Collection<BlockPos> nebula) {
		List<BlockPos> nearbyMirrors = new ArrayList<>();
		List<BlockPos> nearbyNebula = new ArrayList<>();
		int minX = center.m_123341_() - 7;
		int maxX = center.m_123341_() + 7;
		int minY = Math.max(center.m_123342_() - 7, level.m_141937_());
		int maxY = Math.min(center.m_123342_() + 7, level.m_151558_() - 1);
		int minZ = center.m_123343_() - 7;
		int maxZ = center.m_123343_() + 7;
		for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
			for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
				LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
				if (chunk == null)
					continue;
				// Limits the cube to this chunk's 16 columns, so each block is visited only once
				// across the chunks.
				int localMinX = Math.max(minX, chunkX << 4);
				int localMaxX = Math.min(maxX, (chunkX << 4) + 15);
				int localMinZ = Math.max(minZ, chunkZ << 4);
				int localMaxZ = Math.min(maxZ, (chunkZ << 4) + 15);
				for (int section = minY >> 4; section <= maxY >> 4; section++) {
					// Converts the section coordinate into an index in the chunk's section array
					// through the level's mapping.
					LevelChunkSection blocks = chunk.m_7103_()[level.m_151564_(section << 4)];
					if (blocks.m_188008_() || !blocks.m_63002_(AnomalySurfaceRenderer::isAnomaly))
						continue;
					int localMinY = Math.max(minY, section << 4);
					int localMaxY = Math.min(maxY, (section << 4) + 15);
					for (int y = localMinY; y <= localMaxY; y++)
						for (int z = localMinZ; z <= localMaxZ; z++)
							for (int x = localMinX; x <= localMaxX; x++) {
								// Masking with 15 turns absolute coordinates into the 0 to 15
								// local indexes the section expects, including for negative
								// coordinates.
								Block block = blocks.m_62982_(x & 15, y & 15, z & 15).m_60734_();
								if (block == ModBlocks.MIRROR_ANOMALY.get())
									nearbyMirrors.add(new BlockPos(x, y, z));
								else if (block == ModBlocks.NEBULA_ANOMALY.get())
									nearbyNebula.add(new BlockPos(x, y, z));
							}
				}
			}
		}
		nearbyMirrors.sort(LOCAL_SCAN_ORDER);
		nearbyNebula.sort(LOCAL_SCAN_ORDER);
		mirrors.addAll(nearbyMirrors);
		nebula.addAll(nearbyNebula);
	}

	/**
	 * A face touching another anomaly block of either kind is hidden. Otherwise the result comes
	 * from the static Block face test against the neighbor.
	 */
	private static boolean shouldRenderFace(ClientLevel level, BlockPos pos, BlockState state, Direction face) {
		NEIGHBOR_POS.m_122159_(pos, face);
		BlockState neighbor = level.m_8055_(NEIGHBOR_POS);
		if (isAnomaly(neighbor))
			return false;
		return Block.m_152444_(state, level, pos, face, NEIGHBOR_POS);
	}

	/**
	 * Face visibility shared by the fixed renderers and planar-reflection
	 * discovery: faces touching another anomaly block are hidden.
	 */
	private static boolean shouldRenderFace(ClientLevel level, BlockPos pos, Direction face) {
		return shouldRenderFace(level, pos, level.m_8055_(pos), face);
	}

	/**
	 * The mirror type is handed on to drawMirrorFaces. Every other type draws as one nebula batch,
	 * with frustum culling per block and each face tested on its own.
	 */
	private static void draw(ClientLevel level, Collection<BlockPos> blocks, Block type, RenderType renderType, Frustum frustum) {
		if (blocks.isEmpty())
			return;
		// Reads the main camera's position for the nebula uniform and for the mirror back-face
		// test.
		Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
		if (type == ModBlocks.MIRROR_ANOMALY.get()) {
			drawMirrorFaces(level, blocks, renderType, frustum, camera);
			return;
		}

		TextureManager textures = Minecraft.m_91087_().m_91097_();
		textures.m_174784_(NEBULA_FIELD_TEXTURE);
		// The nebula field texture is bound as a sampler before setup. Each optional uniform is
		// set only when it exists.
		ModShaders.getNebulaAnomalyShader().m_173350_("NebulaField",
				textures.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
		if (ModShaders.nebulaAnomalyGameTime != null)
			ModShaders.nebulaAnomalyGameTime.m_5985_(level.m_46467_() + Minecraft.m_91087_().getPartialTick());
		if (ModShaders.nebulaAnomalyCameraPos != null)
			ModShaders.nebulaAnomalyCameraPos.m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
		if (ModShaders.nebulaAnomalyItemMode != null)
			ModShaders.nebulaAnomalyItemMode.m_142617_(0);

		// The render type is always cleared in finally, so a failed draw does not leave its GL
		// state behind.
		renderType.m_110185_();
		try {
			BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
			buffer.m_166779_(renderType.m_173186_(), renderType.m_110508_());
			for (BlockPos pos : blocks) {
				if (!frustum.m_113029_(new AABB(pos)))
					continue;
				for (Direction face : Direction.values()) {
					if (shouldRenderFace(level, pos, face)) {
						quad(buffer, pos, face);
					}
				}
			}
			Tesselator.m_85913_().m_85914_();
		} finally {
			renderType.m_110188_();
		}
	}

	/** Mutable per-plane candidate accumulator (kept private to the render path). */
	private static final class PlaneCandidate {
		/**
		 * Bounds collect every camera-facing face on the plane, while the closest-point fields
		 * only count faces inside the main frustum.
		 */
		final Direction face;
		final MirrorScissorMath.BoundsBuilder bounds = new MirrorScissorMath.BoundsBuilder();
		boolean hasMainVisibleFace;
		double closestDistSq = Double.POSITIVE_INFINITY;
		Vec3 closestPoint;

		PlaneCandidate(Direction face) {
			this.face = face;
		}
	}

	/**
	 * Anomaly positions recorded when the chunk was last scanned; appendVisible checks them again
	 * each frame.
	 */
	private record CachedChunk(List<BlockPos> mirrors, List<BlockPos> nebulae) {}

	/** Plane identity already bound during the current mirror-shader pass. */
	private record BoundPlane(Direction face, double coord) {}

	/**
	 * Draws mirror faces in plane-major batches, so capture, bind and draw
	 * correspond to the same source plane.
	 */
	private static void drawMirrorFaces(ClientLevel level, Collection<BlockPos> blocks, RenderType renderType,
									Frustum frustum, Vec3 camera) {
		ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
		// When candidates are turned off, the empty immutable map makes selection return no
		// planes, so every face goes to the fallback batch.
		boolean wantFallback = MirrorReflectionRenderer.candidateEnabled();

		// Per-plane candidates: bounds of all camera-facing faces on the plane and
		// the closest face point inside the main frustum.
		Map<MirrorReflectionRenderer.Plane, PlaneCandidate> candidates =
				wantFallback ? new LinkedHashMap<>() : Map.of();

		int faceCount = 0;
		int mainVisibleCount = 0;

		for (BlockPos pos : blocks) {
			boolean mainVisible = frustum.m_113029_(new AABB(pos));
			BlockState blockState = level.m_8055_(pos);
			long packedPos = pos.m_121878_();
			int bx = pos.m_123341_();
			int by = pos.m_123342_();
			int bz = pos.m_123343_();
			for (Direction face : DIRECTIONS) {
				// Culled anomaly faces cannot contribute a capture/source-bound update.
				// This makes discovery's bounds equal the drawn mirror surfaces.
				if (shouldRenderFace(level, pos, blockState, face)) {
					// When full, all three parallel arrays double together, so an index stays
					// valid across all of them.
					if (faceCount == mirrorFacePos.length) {
						int newCap = mirrorFacePos.length << 1;
						mirrorFacePos = Arrays.copyOf(mirrorFacePos, newCap);
						mirrorFaceDir = Arrays.copyOf(mirrorFaceDir, newCap);
						mirrorFaceMainVisible = Arrays.copyOf(mirrorFaceMainVisible, newCap);
					}
					mirrorFacePos[faceCount] = packedPos;
					mirrorFaceDir[faceCount] = (byte) face.ordinal();
					mirrorFaceMainVisible[faceCount] = mainVisible;
					faceCount++;
					if (mainVisible)
						mainVisibleCount++;

					if (wantFallback) {
						Vec3 point = MirrorReflectionRenderer.facePoint(pos, face);
						// Back-face gate: facing the camera ⟺ (cam − p)·normal > 0.
						if (camera.m_82546_(point).m_82526_(Vec3.m_82528_(face.m_122436_())) > 0.01) {
							MirrorReflectionRenderer.Plane key = MirrorReflectionRenderer.plane(point, face);
							// LinkedHashMap keeps the order planes were found in, and the stable
							// sort in selectActiveSurfaces falls back on that order when weighted
							// distances are equal.
							PlaneCandidate c = candidates.computeIfAbsent(key, k -> new PlaneCandidate(face));
							c.bounds.addFace(bx, by, bz, face);
							if (mainVisible) {
								c.hasMainVisibleFace = true;
								double distSq = point.m_82557_(camera);
								if (distSq < c.closestDistSq) {
									c.closestDistSq = distSq;
									c.closestPoint = point;
								}
							}
						}
					}
				}
			}
		}

		// Retain this pass for reflection rendering even if the main viewport is empty.
		cachedMirrorFaceCount = faceCount;
		cachedMirrorLevel = level;

		// Select the planes closest to the camera and request their captures.
		List<MirrorReflectionRenderer.Surface> selectedSurfaces =
				selectActiveSurfaces(candidates);
		// The selection is stored even when nothing is visible, so nested reflection passes use
		// the same planes that were just requested.
		lastSelectedSurfaces = selectedSurfaces;
		MirrorReflectionRenderer.requestPlanes(selectedSurfaces);
		MirrorReflectionRenderer.reportSurfaceSelection(blocks.size(), candidates.size(),
				selectedSurfaces.size(), camera);

		// Captures are still requested above when no face is in the main frustum, but there is
		// nothing to draw here.
		if (mainVisibleCount == 0)
			return;

		List<BoundPlane> boundPlanes = new ArrayList<>(selectedSurfaces.size());
		try {
			for (MirrorReflectionRenderer.Surface surface : selectedSurfaces) {
				// Only planes whose capture binds get their own batch and are excluded from the
				// fallback; a plane that fails to bind has its faces drawn by the fallback batch.
				if (MirrorReflectionRenderer.bind(shader, surface.point(), surface.face())) {
					BoundPlane bound = new BoundPlane(surface.face(),
							surface.point().m_82507_(surface.face().m_122434_()));
					boundPlanes.add(bound);
					drawMirrorPlaneBatch(faceCount, renderType, bound);
				}
			}

			// The finally block binds the fallback again, so the shader ends in the fallback state
			// even when a batch throws.
			MirrorReflectionRenderer.bindFallback(shader);
			drawMirrorFallbackBatch(faceCount, renderType, boundPlanes);
		} finally {
			MirrorReflectionRenderer.bindFallback(shader);
		}
	}

	/**
	 * Sorts visible planes front-to-back; already-active planes receive a
	 * hysteresis bonus so selection does not oscillate at the limit.
	 */
	private static List<MirrorReflectionRenderer.Surface> selectActiveSurfaces(
			Map<MirrorReflectionRenderer.Plane, PlaneCandidate> candidates) {
		// Only planes with a main-visible face are ranked. For example, an active plane at squared
		// distance 100 weighs 85 and sorts ahead of a new plane at 90, so it stays selected.
		if (candidates.isEmpty())
			return List.of();
		List<Map.Entry<MirrorReflectionRenderer.Plane, PlaneCandidate>> visible =
				new ArrayList<>(candidates.size());
		for (var entry : candidates.entrySet()) {
			if (entry.getValue().hasMainVisibleFace && entry.getValue().closestPoint != null)
				visible.add(entry);
		}
		if (visible.isEmpty())
			return List.of();
		visible.sort(Comparator.comparingDouble(entry -> {
			PlaneCandidate c = entry.getValue();
			boolean active = MirrorReflectionRenderer.isActivePlane(c.closestPoint, c.face);
			return c.closestDistSq * (active ? ACTIVE_PLANE_HYSTERESIS : 1.0D);
		}));
		// At most maxActivePlanes surfaces are returned, taken from the front of the ranking.
		int count = Math.min(MirrorReflectionRenderer.maxActivePlanes(), visible.size());
		List<MirrorReflectionRenderer.Surface> surfaces = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			PlaneCandidate c = visible.get(i).getValue();
			surfaces.add(new MirrorReflectionRenderer.Surface(c.closestPoint, c.face,
					c.bounds.build()));
		}
		return surfaces;
	}

	/** Draws the main-visible mirror faces of one bound plane in a single batch. */
	private static void drawMirrorPlaneBatch(int faceCount, RenderType renderType, BoundPlane plane) {
		// The render type is set up lazily on the first matching face, so a plane with no
		// main-visible faces starts no buffer and draws nothing.
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		boolean started = false;
		try {
			for (int i = 0; i < faceCount; i++) {
				if (!mirrorFaceMainVisible[i])
					continue;
				Direction face = DIRECTIONS[mirrorFaceDir[i]];
				if (face != plane.face)
					continue;
				EMIT_POS.m_122188_(mirrorFacePos[i]);
				// Exact double equality: a face joins this batch only when facePoint gives the
				// same axis coordinate that was stored for the bound plane.
				if (MirrorReflectionRenderer.facePoint(EMIT_POS, face).m_82507_(face.m_122434_()) != plane.coord)
					continue;
				if (!started) {
					renderType.m_110185_();
					started = true;
					buffer.m_166779_(renderType.m_173186_(), renderType.m_110508_());
				}
				quad(buffer, EMIT_POS, face);
			}
			if (started)
				Tesselator.m_85913_().m_85914_();
		} finally {
			if (started)
				renderType.m_110188_();
		}
	}

	/** Draws the global fallback's faces on planes that did not receive GPU capture. */
	private static void drawMirrorFallbackBatch(int faceCount, RenderType renderType,
									List<BoundPlane> excluded) {
		// Draws every main-visible face not on a bound plane, including faces turned away from the
		// camera and planes past the selection limit.
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		boolean started = false;
		try {
			for (int i = 0; i < faceCount; i++) {
				if (!mirrorFaceMainVisible[i])
					continue;
				Direction face = DIRECTIONS[mirrorFaceDir[i]];
				EMIT_POS.m_122188_(mirrorFacePos[i]);
				if (matchesAnyPlane(EMIT_POS, face, excluded))
					continue;
				if (!started) {
					renderType.m_110185_();
					started = true;
					buffer.m_166779_(renderType.m_173186_(), renderType.m_110508_());
				}
				quad(buffer, EMIT_POS, face);
			}
			if (started)
				Tesselator.m_85913_().m_85914_();
		} finally {
			if (started)
				renderType.m_110188_();
		}
	}

	/**
	 * Draws the cached mirror faces while rendering a planar reflection, so
	 * mirrors appear inside reflections. Reuses the frame's cached face scan.
	 */
	static void drawMirrorsInsideReflection(ClientLevel level, Camera reflectionCamera,
											Matrix4f obliqueProjection, MirrorReflectionRenderer.Plane capturingPlane,
											boolean allowNested) {
		// Uses the faces cached by the last main pass, so it has to come after drawMirrorFaces on
		// the same level.
		if (cachedMirrorFaceCount == 0 || cachedMirrorLevel != level)
			return;
		ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
		if (shader == null)
			return;
		RenderType renderType = ModRenderTypes.MIRROR_ANOMALY;
		// The reflected view's camera origin (i.e. the virtual eye) and the mirror
		// plane being re-rendered, used to test each candidate face geometrically.
		Vec3 reflectedCamPos = reflectionCamera.m_90583_();
		Vec3 capPoint = capturingPlane.point();
		Vec3 capNormal = capturingPlane.normal();
		try (EffectRenderState ignored = new EffectRenderState()) {
			WorldBoxRenderer.MatrixContext ctx =
					WorldBoxRenderer.prepareMatrices(reflectionCamera, obliqueProjection);
			try {
				// No frustum cull in the reflected pass; each face is instead tested
				// against the reflected camera and the capturing plane.
				List<BoundPlane> temporalBound =
						new ArrayList<>(lastSelectedSurfaces.size());
				// Without nesting, no plane is bound with the attenuated brightness and every face
				// falls through to the fallback batch.
				if (allowNested) {
					for (MirrorReflectionRenderer.Surface surface : lastSelectedSurfaces) {
						if (MirrorReflectionRenderer.bindNested(shader, surface.point(),
								surface.face(), NESTED_REFLECTION_ATTENUATION)) {
							BoundPlane bound = new BoundPlane(surface.face(),
									surface.point().m_82507_(surface.face().m_122434_()));
							temporalBound.add(bound);
							drawNestedPlaneBatch(renderType, bound, reflectedCamPos, capPoint,
									capNormal);
						}
					}
				}
				MirrorReflectionRenderer.bindFallback(shader);
				drawNestedFallbackBatch(renderType, temporalBound, reflectedCamPos, capPoint,
						capNormal);
			} finally {
				// Restores the fallback binding and the main matrices even when a batch throws.
				MirrorReflectionRenderer.bindFallback(shader);
				WorldBoxRenderer.restoreMatrices(ctx);
			}
		}
	}

	/** Nested pass batch for one temporal plane: same per-face visibility test. */
	private static void drawNestedPlaneBatch(RenderType renderType, BoundPlane plane,
									Vec3 reflectedCamPos, Vec3 capPoint, Vec3 capNormal) {
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		boolean started = false;
		try {
			// Goes over every cached face, not just those inside the main frustum, since the
			// reflected view sees different parts of the world.
			for (int i = 0; i < cachedMirrorFaceCount; i++) {
				Direction face = DIRECTIONS[mirrorFaceDir[i]];
				if (face != plane.face)
					continue;
				EMIT_POS.m_122188_(mirrorFacePos[i]);
				Vec3 facePoint = MirrorReflectionRenderer.facePoint(EMIT_POS, face);
				if (facePoint.m_82507_(face.m_122434_()) != plane.coord
						|| !isVisibleInReflection(facePoint, face, reflectedCamPos, capPoint, capNormal))
					continue;
				if (!started) {
					renderType.m_110185_();
					started = true;
					buffer.m_166779_(renderType.m_173186_(), renderType.m_110508_());
				}
				quad(buffer, EMIT_POS, face);
			}
			if (started)
				Tesselator.m_85913_().m_85914_();
		} finally {
			if (started)
				renderType.m_110188_();
		}
	}

	/** Nested fallback batch: same visibility test, fallback uniform set. */
	private static void drawNestedFallbackBatch(RenderType renderType, List<BoundPlane> excluded,
									Vec3 reflectedCamPos, Vec3 capPoint, Vec3 capNormal) {
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		boolean started = false;
		try {
			for (int i = 0; i < cachedMirrorFaceCount; i++) {
				Direction face = DIRECTIONS[mirrorFaceDir[i]];
				EMIT_POS.m_122188_(mirrorFacePos[i]);
				if (matchesAnyPlane(EMIT_POS, face, excluded))
					continue;
				Vec3 facePoint = MirrorReflectionRenderer.facePoint(EMIT_POS, face);
				if (!isVisibleInReflection(facePoint, face, reflectedCamPos, capPoint, capNormal))
					continue;
				if (!started) {
					renderType.m_110185_();
					started = true;
					buffer.m_166779_(renderType.m_173186_(), renderType.m_110508_());
				}
				quad(buffer, EMIT_POS, face);
			}
			if (started)
				Tesselator.m_85913_().m_85914_();
		} finally {
			if (started)
				renderType.m_110188_();
		}
	}

	/**
	 * Whether a face lies on the positive side of the capturing plane and faces
	 * the given virtual eye.
	 */
	private static boolean isVisibleInReflection(Vec3 facePoint, Direction face,
								   Vec3 eye, Vec3 planePoint, Vec3 planeNormal) {
		// s is the offset along the capturing plane's normal; faces within 0.005 of the plane or
		// behind it are dropped. For example, with a plane at y = 64 facing up, a face at y = 64
		// gives s = 0 and is not drawn.
		double s = (facePoint.f_82479_ - planePoint.f_82479_) * planeNormal.f_82479_
				+ (facePoint.f_82480_ - planePoint.f_82480_) * planeNormal.f_82480_
				+ (facePoint.f_82481_ - planePoint.f_82481_) * planeNormal.f_82481_;
		if (s <= 0.005D)
			return false;
		// The second test keeps only faces whose outward normal points toward the virtual eye by
		// more than 0.01.
		double dot = (eye.f_82479_ - facePoint.f_82479_) * face.m_122429_()
				+ (eye.f_82480_ - facePoint.f_82480_) * face.m_122430_()
				+ (eye.f_82481_ - facePoint.f_82481_) * face.m_122431_();
		return dot > 0.01D;
	}

	/** Whether a face lies exactly on any already-bound plane identity. */
	private static boolean matchesAnyPlane(BlockPos pos, Direction face, List<BoundPlane> planes) {
		// With no bound planes nothing can match, so the face point is not computed.
		if (planes.isEmpty())
			return false;
		double coord = MirrorReflectionRenderer.facePoint(pos, face).m_82507_(face.m_122434_());
		for (int i = 0; i < planes.size(); i++) {
			BoundPlane p = planes.get(i);
			if (p.face == face && p.coord == coord)
				return true;
		}
		return false;
	}

	/** Binds the item/placeholder uniforms used by the immediate-mode item path. */
	public static void prepareItemShader(boolean mirror) {
		if (mirror) {
			ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
			if (shader == null)
				return;
		} else {
			ShaderInstance shader = ModShaders.getNebulaAnomalyShader();
			if (shader == null)
				return;
			TextureManager textures = Minecraft.m_91087_().m_91097_();
			textures.m_174784_(NEBULA_FIELD_TEXTURE);
			shader.m_173350_("NebulaField", textures.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
		}
		if (!mirror) {
			if (ModShaders.nebulaAnomalyCameraPos != null)
				ModShaders.nebulaAnomalyCameraPos.m_5889_(0.0F, 0.0F, 0.0F);
			if (ModShaders.nebulaAnomalyItemMode != null)
				ModShaders.nebulaAnomalyItemMode.m_142617_(1);
		}
	}

	/**
	 * Builds the four corners of the unit face on the block's side, then emits them last to first,
	 * so the drawn winding is the reverse of the listed order. Each vertex is opaque white and
	 * carries the face's normal.
	 */
	private static void quad(BufferBuilder buffer, BlockPos pos, Direction face) {
		float x = pos.m_123341_();
		float y = pos.m_123342_();
		float z = pos.m_123343_();
		float[][] vertices = switch (face) {
			case WEST -> new float[][]{{x, y, z}, {x, y + 1, z}, {x, y + 1, z + 1}, {x, y, z + 1}};
			case EAST -> new float[][]{{x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x + 1, y + 1, z}, {x + 1, y, z}};
			case DOWN -> new float[][]{{x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y, z}, {x, y, z}};
			case UP -> new float[][]{{x, y + 1, z}, {x + 1, y + 1, z}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}};
			case NORTH -> new float[][]{{x + 1, y, z}, {x + 1, y + 1, z}, {x, y + 1, z}, {x, y, z}};
			case SOUTH -> new float[][]{{x, y, z + 1}, {x, y + 1, z + 1}, {x + 1, y + 1, z + 1}, {x + 1, y, z + 1}};
		};
		for (int i = vertices.length - 1; i >= 0; i--) {
			float[] v = vertices[i];
			buffer.m_5483_(v[0], v[1], v[2]).m_6122_(255, 255, 255, 255)
					.m_5601_(face.m_122429_(), face.m_122430_(), face.m_122431_()).m_5752_();
		}
	}
}
