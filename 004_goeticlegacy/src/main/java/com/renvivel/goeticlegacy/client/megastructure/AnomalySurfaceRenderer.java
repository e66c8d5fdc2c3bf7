/*
 * Draws the exposed faces of mirror and nebula anomaly blocks near the camera after the level has
 * rendered, unless a mirror reflection capture is in progress. Block positions come from a
 * per-chunk cache that is rebuilt on level change and refreshed one chunk per frame. Each frame
 * the cached positions are checked against the live world, and a small cube around the player is
 * added. Faces are culled by the frustum and by neighbouring anomalies, then batched with each
 * block type's own render type and shader. prepareItemShader sets up the same shaders for item
 * rendering instead of world rendering.
 */
package com.renvivel.goeticlegacy.client.megastructure;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AnomalySurfaceRenderer {
    private static final int MAX_DISTANCE = 96;
    /**
     * Cached scan results keyed by the packed chunk-position long; entries belong to cachedLevel
     * and are discarded when the level object changes.
     */
    private static final Map<Long, CachedChunk> CACHE = new HashMap<>();
    private static final ResourceLocation NEBULA_FIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/misc/nebula_field.png");

    private static ClientLevel cachedLevel;
    /**
     * Grows by one each frame; reduced modulo the grid size, it picks the single chunk index that
     * is rescanned even when cached.
     */
    private static long refreshCursor;

    private AnomalySurfaceRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }
        if (cachedLevel != level) {
            CACHE.clear();
            cachedLevel = level;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Radius is capped at 6 chunks, so the grid is at most 13 by 13 = 169 chunks, and each
        // loaded chunk is rescanned at least once every 169 frames.
        int radius = Math.min(6, minecraft.f_91066_.m_193772_());
        // Flooring before the arithmetic shift keeps negative coordinates correct: camera x of
        // -0.5 floors to -1, and -1 >> 4 is chunk -1, not 0.
        int centerX = (int) Math.floor(camera.f_82479_) >> 4;
        int centerZ = (int) Math.floor(camera.f_82481_) >> 4;
        // One chunk of the area is rescanned per frame, in rotation, to pick up changes.
        long selected = Math.floorMod(refreshCursor++, Math.max(1, (radius * 2 + 1) * (radius * 2 + 1)));
        int index = 0;
        // Sets are used because appendNearby can add positions that the chunk cache has already
        // supplied.
        HashSet<BlockPos> mirrors = new HashSet<>();
        HashSet<BlockPos> nebulae = new HashSet<>();

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            // index grows for every grid cell, including unloaded chunks skipped below, so the
            // rotating selection stays aligned with grid positions.
            for (int z = centerZ - radius; z <= centerZ + radius; z++, index++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (chunk == null) {
                    continue;
                }
                long key = ChunkPos.m_45589_(x, z);
                CachedChunk cached = CACHE.get(key);
                if (cached == null || index == selected) {
                    cached = scan(level, chunk);
                    CACHE.put(key, cached);
                }
                // Cached positions are checked against the live block here, so blocks removed
                // since the last scan drop out before drawing.
                appendVisible(level, cached.mirrors, ModBlocks.MIRROR_ANOMALY.get(), mirrors);
                appendVisible(level, cached.nebulae, ModBlocks.NEBULA_ANOMALY.get(), nebulae);
            }
        }
        // Entries up to two chunks beyond the scanned square are kept; with radius 6 and centre
        // chunk 10, chunk 18 stays and chunk 19 is evicted.
        CACHE.keySet().removeIf(chunkKey -> Math.abs(ChunkPos.m_45592_(chunkKey) - centerX) > radius + 2
                || Math.abs(ChunkPos.m_45602_(chunkKey) - centerZ) > radius + 2);
        // The 15-block cube around the player is read live each frame, so nearby anomalies appear
        // before their chunk's turn to be rescanned.
        appendNearby(level, minecraft.f_91074_.m_20183_(), mirrors, nebulae);
        if (mirrors.isEmpty() && nebulae.isEmpty()) {
            return;
        }

        WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
        // Boolean.TRUE.equals treats a null detector result the same as false.
        if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            WorldBoxRenderer.applyViewBob(RenderSystem.getModelViewMatrix(), event.getPartialTick());
        }
        // Each type is drawn only when its shader is loaded; draw itself returns early on an empty
        // set, so the nebula call needs no emptiness check.
        if (!mirrors.isEmpty() && ModShaders.getMirrorAnomalyShader() != null) {
            draw(level, mirrors, ModBlocks.MIRROR_ANOMALY.get(), ModRenderTypes.MIRROR_ANOMALY,
                    event.getFrustum());
        }
        if (ModShaders.getNebulaAnomalyShader() != null) {
            draw(level, nebulae, ModBlocks.NEBULA_ANOMALY.get(), ModRenderTypes.NEBULA_ANOMALY,
                    event.getFrustum());
        }
        WorldBoxRenderer.restoreMatrices(matrices);
    }

    /**
     * Walks every block of each section that passes the quick tests and records anomaly positions
     * in world coordinates; the lists reflect the chunk at scan time only.
     */
    private static CachedChunk scan(ClientLevel level, LevelChunk chunk) {
        List<BlockPos> mirrors = new ArrayList<>();
        List<BlockPos> nebulae = new ArrayList<>();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Sections that fail either the m_188008_ test or the m_63002_ test with isAnomaly are
            // skipped, which avoids the 4096-block walk.
            if (section.m_188008_() || !section.m_63002_(AnomalySurfaceRenderer::isAnomaly)) {
                continue;
            }
            // Block Y of the section's bottom: the value from m_151568_ shifted left by 4, so -4
            // becomes -64.
            int baseY = level.m_151568_(sectionIndex) << 4;
            int baseX = chunk.m_7697_().m_45604_();
            int baseZ = chunk.m_7697_().m_45605_();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        Block block = section.m_62982_(x, y, z).m_60734_();
                        if (block == ModBlocks.MIRROR_ANOMALY.get()) {
                            mirrors.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        } else if (block == ModBlocks.NEBULA_ANOMALY.get()) {
                            nebulae.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        }
                    }
                }
            }
        }
        return new CachedChunk(mirrors, nebulae);
    }

    private static boolean isAnomaly(BlockState state) {
        Block block = state.m_60734_();
        return block == ModBlocks.MIRROR_ANOMALY.get() || block == ModBlocks.NEBULA_ANOMALY.get();
    }

    private static void appendVisible(
            ClientLevel level,
            List<BlockPos> cached,
            Block expected,
            Collection<BlockPos> output) {
        for (BlockPos pos : cached) {
            if (level.m_8055_(pos).m_60734_() == expected) {
                output.add(pos);
            }
        }
    }

    /**
     * Checks every block in a 15 by 15 by 15 cube (3375 positions) centred on the given position.
     */
    private static void appendNearby(
            ClientLevel level,
            BlockPos center,
            Collection<BlockPos> mirrors,
            Collection<BlockPos> nebulae) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = -7; y <= 7; y++) {
            for (int z = -7; z <= 7; z++) {
                for (int x = -7; x <= 7; x++) {
                    cursor.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    Block block = level.m_8055_(cursor).m_60734_();
                    if (block == ModBlocks.MIRROR_ANOMALY.get()) {
                        // Positions are added through m_7949_ rather than as the cursor itself,
                        // because the cursor is overwritten on the next iteration.
                        mirrors.add(cursor.m_7949_());
                    } else if (block == ModBlocks.NEBULA_ANOMALY.get()) {
                        nebulae.add(cursor.m_7949_());
                    }
                }
            }
        }
    }

    private static boolean shouldRenderFace(ClientLevel level, BlockPos pos, Direction face) {
        BlockPos neighborPos = pos.m_121945_(face);
        BlockState neighbor = level.m_8055_(neighborPos);
        // Faces touching any anomaly, of either kind, are hidden, so adjacent anomaly blocks
        // render as one surface; other neighbours are decided by Block.m_152444_.
        if (isAnomaly(neighbor)) {
            return false;
        }
        return Block.m_152444_(level.m_8055_(pos), level, pos, face, neighborPos);
    }

    private static void draw(
            ClientLevel level,
            Collection<BlockPos> blocks,
            Block expected,
            RenderType type,
            Frustum frustum) {
        if (blocks.isEmpty()) {
            return;
        }
        // camera is only used by the nebula branch below; mirror drawing ignores it.
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        if (expected == ModBlocks.MIRROR_ANOMALY.get()) {
            drawMirrorFaces(level, blocks, type, frustum);
            return;
        }
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        // The nebula shader's NebulaField sampler takes the texture id of nebula_field.png, loaded
        // through the texture manager first.
        textureManager.m_174784_(NEBULA_FIELD_TEXTURE);
        ModShaders.getNebulaAnomalyShader().m_173350_(
                "NebulaField",
                textureManager.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
        if (ModShaders.nebulaAnomalyGameTime != null) {
            // Game time plus partial tick gives the shader a smoothly increasing time value
            // between ticks.
            ModShaders.nebulaAnomalyGameTime.m_5985_(level.m_46467_()
                    + Minecraft.m_91087_().getPartialTick());
        }
        if (ModShaders.nebulaAnomalyCameraPos != null) {
            ModShaders.nebulaAnomalyCameraPos.m_5889_(
                    (float) camera.f_82479_,
                    (float) camera.f_82480_,
                    (float) camera.f_82481_);
        }
        if (ModShaders.nebulaAnomalyItemMode != null) {
            // Item mode 0 selects world rendering; prepareItemShader sets 1 and a zero camera
            // position for items.
            ModShaders.nebulaAnomalyItemMode.m_142617_(0);
        }
        type.m_110185_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // The nebula batch begins as soon as there are any blocks, even if every face is then
        // culled; the mirror path starts its batch only on the first visible face.
        buffer.m_166779_(type.m_173186_(), type.m_110508_());
        for (BlockPos pos : blocks) {
            // Each block is tested as its full one-block box against the frustum before any of its
            // faces are considered.
            if (!frustum.m_113029_(new AABB(pos))) {
                continue;
            }
            for (Direction face : Direction.values()) {
                if (shouldRenderFace(level, pos, face)) {
                    quad(buffer, pos, face);
                }
            }
        }
        Tesselator.m_85913_().m_85914_();
        type.m_110188_();
    }

    private static void drawMirrorFaces(
            ClientLevel level,
            Collection<BlockPos> blocks,
            RenderType type,
            Frustum frustum) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        boolean drawing = false;
        for (BlockPos pos : blocks) {
            if (!frustum.m_113029_(new AABB(pos))) {
                continue;
            }
            for (Direction face : Direction.values()) {
                if (!shouldRenderFace(level, pos, face)) {
                    continue;
                }
                // Setup and begin happen on the first face that passes, and the end and clear
                // calls run only if a batch was started.
                if (!drawing) {
                    type.m_110185_();
                    buffer.m_166779_(type.m_173186_(), type.m_110508_());
                    drawing = true;
                }
                quad(buffer, pos, face);
            }
        }
        if (drawing) {
            Tesselator.m_85913_().m_85914_();
            type.m_110188_();
        }
    }

    /**
     * Does nothing if the requested shader is not loaded; for mirrors it only performs that check
     * and sets no uniforms.
     */
    public static void prepareItemShader(boolean mirror) {
        ShaderInstance shader = mirror
                ? ModShaders.getMirrorAnomalyShader()
                : ModShaders.getNebulaAnomalyShader();
        if (shader == null) {
            return;
        }
        if (!mirror) {
            TextureManager textureManager = Minecraft.m_91087_().m_91097_();
            textureManager.m_174784_(NEBULA_FIELD_TEXTURE);
            shader.m_173350_(
                    "NebulaField",
                    textureManager.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
            if (ModShaders.nebulaAnomalyCameraPos != null) {
                ModShaders.nebulaAnomalyCameraPos.m_5889_(0.0F, 0.0F, 0.0F);
            }
            if (ModShaders.nebulaAnomalyItemMode != null) {
                ModShaders.nebulaAnomalyItemMode.m_142617_(1);
            }
        }
    }

    private static void quad(BufferBuilder buffer, BlockPos pos, Direction face) {
        float x = pos.m_123341_();
        float y = pos.m_123342_();
        float z = pos.m_123343_();
        // Corners are listed per face of the unit cube at the block's minimum corner.
        float[][] corners = switch (face) {
            case DOWN -> new float[][] {
                    { x, y, z + 1 }, { x + 1, y, z + 1 }, { x + 1, y, z }, { x, y, z }
            };
            case UP -> new float[][] {
                    { x, y + 1, z }, { x + 1, y + 1, z }, { x + 1, y + 1, z + 1 }, { x, y + 1, z + 1 }
            };
            case NORTH -> new float[][] {
                    { x + 1, y, z }, { x + 1, y + 1, z }, { x, y + 1, z }, { x, y, z }
            };
            case SOUTH -> new float[][] {
                    { x, y, z + 1 }, { x, y + 1, z + 1 }, { x + 1, y + 1, z + 1 }, { x + 1, y, z + 1 }
            };
            case WEST -> new float[][] {
                    { x, y, z }, { x, y + 1, z }, { x, y + 1, z + 1 }, { x, y, z + 1 }
            };
            case EAST -> new float[][] {
                    { x + 1, y, z + 1 }, { x + 1, y + 1, z + 1 }, { x + 1, y + 1, z }, { x + 1, y, z }
            };
        };
        // Corners are emitted from last to first, which reverses the listed winding; an UP face at
        // (0,64,0) is emitted as (0,65,1), (1,65,1), (1,65,0), (0,65,0).
        for (int i = corners.length - 1; i >= 0; i--) {
            float[] v = corners[i];
            // Each vertex gets opaque white colour and the face's three direction values from
            // m_122429_, m_122430_ and m_122431_.
            buffer.m_5483_(v[0], v[1], v[2])
                    .m_6122_(255, 255, 255, 255)
                    .m_5601_(face.m_122429_(), face.m_122430_(), face.m_122431_())
                    .m_5752_();
        }
    }

    /**
     * Anomaly positions found in one chunk at its last scan, split by block type.
     */
    private record CachedChunk(List<BlockPos> mirrors, List<BlockPos> nebulae) {
    }
}
