/*
 * Draws mirror and nebula anomaly blocks once per frame, after the level pass, as one quad per
 * exposed face through custom shaders. Block positions come from a static per-chunk cache of
 * scanned lists, which is rechecked against live block states each frame, plus a direct scan of
 * the 15×15×15 cube around the player. Exposed mirror faces are grouped by plane: the best-scoring
 * plane is requested from MirrorReflectionRenderer, and each plane is then drawn as its own batch
 * after binding the reflection. The cache is emptied whenever the client level instance changes.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renders anomaly blocks as quads on their exposed faces. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AnomalySurfaceRenderer {
    private static final int MAX_DISTANCE = 96;
    /**
     * Maps a packed chunk key to the anomaly positions found at that chunk's last scan. Entries
     * can be stale, so callers filter them against the level before use.
     */
    private static final Map<Long, CachedChunk> CACHE = new HashMap<>();
    private static final ResourceLocation NEBULA_FIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/nebula_field.png");
    /**
     * Compared by identity, so any new level instance empties the cache.
     */
    private static ClientLevel cachedLevel;

    /** Round-robin cursor: one cached chunk in range is rescanned per frame. */
    private static long refreshCursor;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing happens only at AFTER_LEVEL.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return;
        // No anomalies are drawn or plane requests made while the reflection pass itself is
        // rendering.
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        if (cachedLevel != level) {
            CACHE.clear();
            cachedLevel = level;
        }

        Vec3 camera = event.getCamera().m_90583_();
        // The radius is capped at 6 chunks whatever the option says. With 6, the loop covers a
        // 13×13 grid of 169 chunks.
        int renderDistance = Math.min(6, mc.f_91066_.m_193772_());
        // Floor before >> 4 so negative positions land in the right chunk: x = -0.5 floors to -1,
        // and -1 >> 4 is chunk -1, not 0.
        int centerX = (int) Math.floor(camera.f_82479_) >> 4, centerZ = (int) Math.floor(camera.f_82481_) >> 4;

        // Rescan one cached chunk per frame, round-robin over the area in range.
        long refreshPerFrame = 1, refreshThis = refreshCursor;
        refreshCursor += refreshPerFrame;
        // Number of grid slots in range, e.g. (2·6+1)² = 169.
        long refreshAreaSize = (long) (2 * renderDistance + 1) * (2 * renderDistance + 1);

        // Sets rather than lists, because appendNearby adds positions that the chunk pass usually
        // already found.
        Collection<BlockPos> m = new HashSet<>(), n = new HashSet<>();
        // floorMod keeps the slot non-negative, and max(1, …) avoids a zero modulus. With 169
        // slots, cursor 169 maps back to slot 0, so each cached chunk in range is rescanned once
        // every 169 frames.
        long selectedCandidate = Math.floorMod(refreshThis, Math.max(1, refreshAreaSize));
        // Counts every grid slot, loaded or not, so a slot number depends only on its offset from
        // the centre chunk.
        int candidate = 0;
        for (int cx = centerX - renderDistance; cx <= centerX + renderDistance; cx++)
            for (int cz = centerZ - renderDistance; cz <= centerZ + renderDistance; cz++, candidate++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // A null chunk is skipped and leaves the cache untouched.
                if (chunk == null) continue;
                long key = ChunkPos.m_45589_(cx, cz);
                CachedChunk cached = CACHE.get(key);
                // An uncached chunk is scanned at once. The selected slot is rescanned even when
                // cached, so anomalies placed since its last scan appear; the filtering below can
                // only remove stale positions, not find new ones.
                if (cached == null || candidate == selectedCandidate) {
                    cached = scan(level, chunk);
                    CACHE.put(key, cached);
                }
                // Cached positions whose block is no longer the expected anomaly are dropped here
                // without a rescan.
                appendVisible(level, cached.mirrors, ModBlocks.MIRROR_ANOMALY.get(), m);
                appendVisible(level, cached.nebulae, ModBlocks.NEBULA_ANOMALY.get(), n);
            }
        // Evict cached chunks beyond the render distance so the cache footprint is bounded.
        CACHE.keySet().removeIf(key -> Math.abs(ChunkPos.m_45592_(key) - centerX) > renderDistance + 2
                || Math.abs(ChunkPos.m_45602_(key) - centerZ) > renderDistance + 2);
        // The 7-block cube round the player shows changes nearby within one frame rather than
        // waiting for the round-robin; that is 15³ = 3375 block lookups per frame.
        appendNearby(level, mc.f_91074_.m_20183_(), m, n);
        // Runs every frame even with no mirrors, so an empty set clears earlier plane requests.
        requestMirrorPlanes(level, m, camera, event.getFrustum());

        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);
        // Boolean.TRUE.equals treats a null result as false.
        if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            WorldBoxRenderer.applyViewBob(RenderSystem.getModelViewMatrix(), event.getPartialTick());
        }

        // Nebula draw is called even for an empty set, because draw returns at once when there are
        // no positions.
        if (!m.isEmpty() && ModShaders.getMirrorAnomalyShader() != null)
            draw(level, m, ModBlocks.MIRROR_ANOMALY.get(), ModRenderTypes.MIRROR_ANOMALY, event.getFrustum());
        if (ModShaders.getNebulaAnomalyShader() != null)
            draw(level, n, ModBlocks.NEBULA_ANOMALY.get(), ModRenderTypes.NEBULA_ANOMALY, event.getFrustum());
        // Pairs with prepareMatrices above, so later rendering sees the matrices as they were.
        WorldBoxRenderer.restoreMatrices(ctx);
    }

    /**
     * Builds one chunk's cache entry with absolute world positions. Sections rejected by the two
     * section-level checks are skipped without visiting their 4096 blocks.
     */
    private static CachedChunk scan(ClientLevel level, LevelChunk chunk) {
        List<BlockPos> mirrors = new ArrayList<>(), nebulae = new ArrayList<>();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section.m_188008_()
                    || !section.m_63002_(AnomalySurfaceRenderer::isAnomaly)) continue;
            // y0 is the section's base block Y, and x0 and z0 are the chunk's minimum block
            // coordinates.
            int y0 = level.m_151568_(i) << 4, x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        Block block = section.m_62982_(x, y, z).m_60734_();
                        if (block == ModBlocks.MIRROR_ANOMALY.get()) mirrors.add(new BlockPos(x0 + x, y0 + y, z0 + z));
                        else if (block == ModBlocks.NEBULA_ANOMALY.get()) nebulae.add(new BlockPos(x0 + x, y0 + y, z0 + z));
                    }
        }
        return new CachedChunk(mirrors, nebulae);
    }

    /**
     * Used as the section palette predicate in scan and as the neighbour test in shouldRenderFace.
     */
    private static boolean isAnomaly(BlockState s) {
        Block b = s.m_60734_();
        return b == ModBlocks.MIRROR_ANOMALY.get() || b == ModBlocks.NEBULA_ANOMALY.get();
    }

    /**
     * Keeps only those cached positions whose current block is still the expected anomaly.
     */
    private static void appendVisible(ClientLevel l, List<BlockPos> cached, Block expected, Collection<BlockPos> out) {
        for (BlockPos p : cached) {
            if (l.m_8055_(p).m_60734_() == expected) out.add(p);
        }
    }

    /**
     * One mutable position is reused for every lookup. What gets stored is the value returned by
     * m_7949_, not the reused mutable object.
     */
    private static void appendNearby(ClientLevel l, BlockPos center, Collection<BlockPos> m, Collection<BlockPos> n) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = -7; dy <= 7; dy++) for (int dz = -7; dz <= 7; dz++) for (int dx = -7; dx <= 7; dx++) {
            pos.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
            Block b = l.m_8055_(pos).m_60734_();
            if (b == ModBlocks.MIRROR_ANOMALY.get()) m.add(pos.m_7949_());
            else if (b == ModBlocks.NEBULA_ANOMALY.get()) n.add(pos.m_7949_());
        }
    }

    /**
     * Scores each plane of visible mirror faces and asks MirrorReflectionRenderer to capture the
     * best one, or clears its requests when nothing qualifies.
     */
    private static void requestMirrorPlanes(ClientLevel level, Collection<BlockPos> mirrors, Vec3 camera,
            Frustum frustum) {
        Map<PlaneKey, Double> scores = new HashMap<>();
        Map<PlaneKey, Vec3> representatives = new HashMap<>();
        for (BlockPos pos : mirrors) {
            if (!frustum.m_113029_(new net.minecraft.world.phys.AABB(pos))) continue;
            for (Direction direction : Direction.values()) {
                if (!shouldRenderFace(level, pos, direction)) continue;
                Vec3 normal = Vec3.m_82528_(direction.m_122436_());
                Vec3 center = Vec3.m_82512_(pos).m_82549_(normal.m_82490_(0.5));
                Vec3 toCamera = camera.m_82546_(center);
                // Distance squared is floored at 0.25 (half a block) so a face right at the camera
                // cannot produce a huge or infinite weight.
                double distanceSq = Math.max(0.25, toCamera.m_82556_());
                // Cosine between the face normal and the direction to the camera. Faces seen from
                // behind give values of 0 or less, and values up to 0.08 (about 85° or more) count
                // as grazing, so both are skipped.
                double facing = normal.m_82526_(toCamera.m_82541_());
                if (facing <= 0.08) continue;

                // Weight is facing² / distance². For example, a face seen head-on from 4 blocks
                // scores 1/16 = 0.0625, the same as one at facing 0.5 from 2 blocks (0.25/4).
                double weight = facing * facing / distanceSq;
                // Faces with the same direction and plane coordinate share a key and add up their
                // scores, even when they are far apart on that plane.
                PlaneKey key = new PlaneKey(direction, planeCoordinate(pos, direction));
                scores.merge(key, weight, Double::sum);
                // The representative point is the centre of whichever face reached this key first,
                // which depends on set iteration order.
                representatives.putIfAbsent(key, center);
            }
        }

        List<Map.Entry<PlaneKey, Double>> ranked = new ArrayList<>(scores.entrySet());
        // Highest total score first.
        ranked.sort(Map.Entry.<PlaneKey, Double>comparingByValue().reversed());
        List<MirrorReflectionRenderer.Surface> requests = new ArrayList<>();
        for (Map.Entry<PlaneKey, Double> entry : ranked) {
            PlaneKey key = entry.getKey();
            requests.add(new MirrorReflectionRenderer.Surface(representatives.get(key), key.face()));
            // Only the single best plane is requested.
            if (requests.size() >= 1) break;
        }
        MirrorReflectionRenderer.reportSurfaceSelection(mirrors.size(), scores.size(), requests.size(), camera);
        if (requests.isEmpty()) MirrorReflectionRenderer.clearRequests();
        else MirrorReflectionRenderer.requestPlanes(requests);
    }

    /** Coordinate of the face's plane along the face's normal axis. */
    private static int planeCoordinate(BlockPos pos, Direction direction) {
        // Gives the face's plane coordinate along its axis. A block at y = 64 gives 65 for UP and
        // 64 for DOWN; since directions differ, those faces never share a key.
        return switch (direction) {
            case DOWN -> pos.m_123342_();
            case UP -> pos.m_123342_() + 1;
            case NORTH -> pos.m_123343_();
            case SOUTH -> pos.m_123343_() + 1;
            case WEST -> pos.m_123341_();
            case EAST -> pos.m_123341_() + 1;
        };
    }

    /** Faces touching another anomaly block are hidden; otherwise vanilla face culling decides. */
    private static boolean shouldRenderFace(ClientLevel level, BlockPos pos, Direction direction) {
        BlockPos neighborPos = pos.m_121945_(direction);
        BlockState neighbor = level.m_8055_(neighborPos);
        // Faces between two anomaly blocks, mirror or nebula, are never drawn, so adjacent blocks
        // show one shared surface.
        if (isAnomaly(neighbor)) return false;
        return Block.m_152444_(level.m_8055_(pos), level, pos, direction, neighborPos);
    }

    private static void draw(
        ClientLevel l,
        Collection<BlockPos> positions,
        Block anomalyBlock,
        RenderType type,
        Frustum frustum
    ) {
        // Nothing is bound or drawn for an empty set.
        if (positions.isEmpty()) return;
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Mirrors take their own per-plane path; the rest of this method handles nebulae only.
        if (anomalyBlock == ModBlocks.MIRROR_ANOMALY.get()) {
            drawMirrorPlanes(l, positions, type, frustum, cam);
            return;
        }

        // Bind the nebula field background texture to the shader's sampler.
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // The texture must be registered with the manager before its id can be fetched for the
        // NebulaField sampler.
        tm.m_174784_(NEBULA_FIELD_TEXTURE);
        ModShaders.getNebulaAnomalyShader().m_173350_("NebulaField", tm.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
        // Per-frame uniforms: game time, camera position and world (non-item) mode.
        if (ModShaders.nebulaAnomalyGameTime != null)
            ModShaders.nebulaAnomalyGameTime.m_5985_(l.m_46467_() + Minecraft.m_91087_().getPartialTick());
        if (ModShaders.nebulaAnomalyCameraPos != null)
            ModShaders.nebulaAnomalyCameraPos.m_5889_((float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_);
        // 0 selects world mode; prepareItemShader sets 1 for item rendering.
        if (ModShaders.nebulaAnomalyItemMode != null) ModShaders.nebulaAnomalyItemMode.m_142617_(0);

        // All nebula faces go into one batch: set up state, begin with the type's mode and format,
        // draw on end, then clear the state.
        type.m_110185_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(type.m_173186_(), type.m_110508_());
        for (BlockPos p : positions) {
            if (!frustum.m_113029_(new net.minecraft.world.phys.AABB(p))) continue;
            for (Direction d : Direction.values())
                if (shouldRenderFace(l, p, d)) quad(b, p, d);
        }
        Tesselator.m_85913_().m_85914_();
        type.m_110188_();
    }

    /**
     * Groups exposed mirror faces by plane and draws each plane as its own batch, because each
     * plane binds its own reflection before drawing.
     */
    private static void drawMirrorPlanes(
        ClientLevel level,
        Collection<BlockPos> positions,
        RenderType type,
        Frustum frustum,
        Vec3 camera
    ) {
        Map<PlaneKey, List<MirrorFace>> planes = new HashMap<>();
        for (BlockPos pos : positions) {
            if (!frustum.m_113029_(new net.minecraft.world.phys.AABB(pos))) continue;
            for (Direction direction : Direction.values()) {
                if (shouldRenderFace(level, pos, direction))
                    planes.computeIfAbsent(new PlaneKey(direction, planeCoordinate(pos, direction)),
                        ignored -> new ArrayList<>()).add(new MirrorFace(pos, direction));
            }
        }

        ShaderInstance shader = ModShaders.getMirrorAnomalyShader();

        // The shared uniforms are set once for all planes; only the reflection flag changes per
        // plane.
        if (ModShaders.mirrorAnomalyCameraPos != null)
            ModShaders.mirrorAnomalyCameraPos.m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        if (ModShaders.mirrorAnomalyItemMode != null) ModShaders.mirrorAnomalyItemMode.m_142617_(0);
        if (ModShaders.mirrorAnomalyScreenSize != null) {
            RenderTarget mainTarget = Minecraft.m_91087_().m_91385_();
            // The screen size is the main render target's width and height in pixels.
            ModShaders.mirrorAnomalyScreenSize.m_7971_((float) mainTarget.f_83915_, (float) mainTarget.f_83916_);
        }

        for (List<MirrorFace> faces : planes.values()) {
            // The first face collected for a plane stands for the whole plane when binding the
            // reflection.
            MirrorFace representative = faces.get(0);
            Vec3 normal = Vec3.m_82528_(representative.face.m_122436_());
            // The point on the plane is the block centre moved half a block along the normal, the
            // same point requestMirrorPlanes uses.
            Vec3 plane = Vec3.m_82512_(representative.pos).m_82549_(normal.m_82490_(0.5));
            if (ModShaders.mirrorAnomalyReflectionReady != null)
                ModShaders.mirrorAnomalyReflectionReady.m_142617_(MirrorReflectionRenderer.bind(shader, plane, representative.face) ? 1 : 0);
            type.m_110185_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(type.m_173186_(), type.m_110508_());
            // Every face on the plane goes into this batch, each through its own quad call.
            for (MirrorFace face : faces) quad(buffer, face.pos, face.face);
            Tesselator.m_85913_().m_85914_();
            type.m_110188_();
        }
    }

    /** Sets the anomaly shader uniforms for rendering the block as an item. */
    public static void prepareItemShader(boolean mirror) {
        // Item rendering zeroes the camera and sets item mode to 1. The mirror also gets a 1×1
        // screen and no reflection; the nebula binds the field texture as draw does but sets no
        // game time.
        if (mirror) {
            ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
            if (shader == null) return;
            if (ModShaders.mirrorAnomalyCameraPos != null)
                ModShaders.mirrorAnomalyCameraPos.m_5889_(0F, 0F, 0F);
            if (ModShaders.mirrorAnomalyItemMode != null)
                ModShaders.mirrorAnomalyItemMode.m_142617_(1);
            if (ModShaders.mirrorAnomalyScreenSize != null)
                ModShaders.mirrorAnomalyScreenSize.m_7971_(1F, 1F);
            if (ModShaders.mirrorAnomalyReflectionReady != null)
                ModShaders.mirrorAnomalyReflectionReady.m_142617_(0);
        } else {
            ShaderInstance shader = ModShaders.getNebulaAnomalyShader();
            if (shader == null) return;
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            tm.m_174784_(NEBULA_FIELD_TEXTURE);
            shader.m_173350_("NebulaField", tm.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
            if (ModShaders.nebulaAnomalyCameraPos != null)
                ModShaders.nebulaAnomalyCameraPos.m_5889_(0F, 0F, 0F);
            if (ModShaders.nebulaAnomalyItemMode != null)
                ModShaders.nebulaAnomalyItemMode.m_142617_(1);
        }
    }

    private static void quad(BufferBuilder b, BlockPos p, Direction d) {
        float x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        // Each face's four corners at the block's unit bounds, listed per direction.
        float[][] v = switch (d) {
            case DOWN -> new float[][] { {x,y,z+1}, {x+1,y,z+1}, {x+1,y,z}, {x,y,z} };
            case UP -> new float[][] { {x,y+1,z}, {x+1,y+1,z}, {x+1,y+1,z+1}, {x,y+1,z+1} };
            case NORTH -> new float[][] { {x+1,y,z}, {x+1,y+1,z}, {x,y+1,z}, {x,y,z} };
            case SOUTH -> new float[][] { {x,y,z+1}, {x,y+1,z+1}, {x+1,y+1,z+1}, {x+1,y,z+1} };
            case WEST -> new float[][] { {x,y,z}, {x,y+1,z}, {x,y+1,z+1}, {x,y,z+1} };
            case EAST -> new float[][] { {x+1,y,z+1}, {x+1,y+1,z+1}, {x+1,y+1,z}, {x+1,y,z} };
        };
        // Vertices are emitted in reverse order.
        for (int i = v.length - 1; i >= 0; i--) {
            float[] p1 = v[i];
            // Each vertex is opaque white (all 255) and carries the face direction's unit normal
            // components.
            b.m_5483_(p1[0], p1[1], p1[2]).m_6122_(255, 255, 255, 255).m_5601_(d.m_122429_(), d.m_122430_(), d.m_122431_()).m_5752_();
        }
    }

    private AnomalySurfaceRenderer() {}

    /**
     * Absolute positions of each anomaly type found in one chunk at scan time.
     */
    private record CachedChunk(List<BlockPos> mirrors, List<BlockPos> nebulae) {}

    /**
     * Identifies a plane by face direction and its coordinate along that direction's axis.
     */
    private record PlaneKey(Direction face, int coordinate) {}

    /**
     * One exposed mirror face: the block and which side of it.
     */
    private record MirrorFace(BlockPos pos, Direction face) {}
}
