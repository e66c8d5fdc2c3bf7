/*
 * Draws mirror and nebula anomaly blocks as shader-lit cube faces once per frame, in the
 * AFTER_LEVEL stage. The render handler walks a square of chunks around the camera and reuses a
 * per-chunk list of anomaly positions built by scan, rebuilding one cached chunk per frame. It
 * keeps only positions whose live block still matches, adds a fresh scan of a small box around the
 * player, and hands each set to draw, which calls quad for every exposed face. CACHE and
 * cachedLevel are shared static state that is reset whenever the client level instance changes.
 * prepareItemShader sets the same nebula inputs for item rendering, with the camera at the origin
 * and item mode 1.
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
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AnomalySurfaceRenderer {
    private static final int MAX_DISTANCE = 96;
    /**
     * Maps a packed chunk key to that chunk's anomaly positions. Entries are dropped once their
     * chunk lies more than radius + 2 chunks from the camera chunk on either axis.
     */
    private static final Map<Long, CachedChunk> CACHE = new HashMap<>();
    private static final ResourceLocation NEBULA_FIELD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
    /**
     * Level that CACHE was built for. It is compared by identity, so any new level object empties
     * the cache.
     */
    private static ClientLevel cachedLevel;
    /**
     * Grows by one on every rendered frame, and its remainder over the grid size picks the cell to
     * rescan. With radius 6 the grid has 13 * 13 = 169 cells, so each chunk is rebuilt once every
     * 169 frames.
     */
    private static long refreshCursor;
    /**
     * Orders positions by three chained coordinate keys, giving the nearby-scan lists a fixed
     * order whatever the chunk walk order was.
     */
    private static final Comparator<BlockPos> LOCAL_SCAN_ORDER = Comparator.<BlockPos>comparingInt(Vec3i::m_123342_)
            .thenComparingInt(Vec3i::m_123343_)
            .thenComparingInt(Vec3i::m_123341_);

    private AnomalySurfaceRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs only in the AFTER_LEVEL stage, and not while MirrorReflectionRenderer reports a
        // capture in progress.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            return;
        }

        // Positions cached for a previous level must not be checked against a new one, so the
        // cache is cleared before any lookup.
        if (cachedLevel != level) {
            CACHE.clear();
            cachedLevel = level;
        }

        Vec3 camera = event.getCamera().m_90583_();
        // The chunk radius is capped at 6 even when the options value is larger. A smaller value
        // is used as it is.
        int radius = Math.min(6, minecraft.f_91066_.m_193772_());
        // The arithmetic shift floors block coordinates to chunk coordinates, negatives included:
        // block x = -1 gives chunk -1, and block 31 gives chunk 1.
        int centerX = (int) Math.floor(camera.f_82479_) >> 4;
        int centerZ = (int) Math.floor(camera.f_82481_) >> 4;
        // One cached chunk per frame is rescanned, cycling through the whole area.
        long selected = Math.floorMod(refreshCursor++, Math.max(1, (radius * 2 + 1) * (radius * 2 + 1)));
        // Counts grid cells in x-outer, z-inner order, and goes up for missing chunks too, so the
        // same cell always matches the same value of selected.
        int index = 0;

        // Sets, so a block found both in the cache and by the nearby scan is drawn once.
        Set<BlockPos> mirrors = new HashSet<>();
        Set<BlockPos> nebulae = new HashSet<>();
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++, index++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                // Unloaded chunks are skipped, but their cache entries stay until they fall
                // outside the eviction margin.
                if (chunk == null) {
                    continue;
                }
                long key = ChunkPos.m_45589_(x, z);
                CachedChunk cached = CACHE.get(key);
                // A chunk seen for the first time is scanned at once. Otherwise only the chunk at
                // the selected cell is rebuilt this frame.
                if (cached == null || index == selected) {
                    cached = scan(level, chunk);
                    CACHE.put(key, cached);
                }
                // Cached lists can be stale. Rechecking the live block hides removed anomalies at
                // once, while newly placed ones appear after a rescan or through the nearby scan.
                appendVisible(level, cached.mirrors, ModBlocks.MIRROR_ANOMALY.get(), mirrors);
                appendVisible(level, cached.nebulae, ModBlocks.NEBULA_ANOMALY.get(), nebulae);
            }
        }
        // The two-chunk margin past the render radius keeps entries through small camera moves, so
        // they need no rescan when the camera returns.
        CACHE.keySet().removeIf(key ->
                Math.abs(ChunkPos.m_45592_(key) - centerX) > radius + 2
                        || Math.abs(ChunkPos.m_45602_(key) - centerZ) > radius + 2);
        // Scans around the player every frame, so anomalies placed close by show up before their
        // chunk's turn for a rescan comes.
        appendNearby(level, minecraft.f_91074_.m_20183_(), mirrors, nebulae);
        // Nothing to draw means no render state or matrix work is done.
        if (mirrors.isEmpty() && nebulae.isEmpty()) {
            return;
        }

        // The state object is closed when the block exits, including when drawing throws.
        try (EffectRenderState ignored = new EffectRenderState()) {
            WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
            try {
                // Boolean.TRUE.equals treats a null detector result the same as false.
                if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                    WorldBoxRenderer.applyViewBob(RenderSystem.getModelViewMatrix(),
                            event.getPartialTick());
                }
                // Mirrors need a non-empty set and a loaded shader. For nebulae, draw itself
                // returns early on an empty set.
                if (!mirrors.isEmpty() && ModShaders.getMirrorAnomalyShader() != null) {
                    draw(level, mirrors, ModBlocks.MIRROR_ANOMALY.get(),
                            ModRenderTypes.MIRROR_ANOMALY, event.getFrustum());
                }
                if (ModShaders.getNebulaAnomalyShader() != null) {
                    draw(level, nebulae, ModBlocks.NEBULA_ANOMALY.get(),
                            ModRenderTypes.NEBULA_ANOMALY, event.getFrustum());
                }
            } finally {
                WorldBoxRenderer.restoreMatrices(matrices);
            }
        }
    }

    /**
     * Walks every section of one chunk in y, z, x order and collects world positions of the two
     * anomaly blocks. Sections flagged by m_188008_, or whose m_63002_ test with isAnomaly fails,
     * are skipped without reading blocks.
     */
    private static CachedChunk scan(ClientLevel level, LevelChunk chunk) {
        List<BlockPos> mirrors = new ArrayList<>();
        List<BlockPos> nebulae = new ArrayList<>();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            if (section.m_188008_() || !section.m_63002_(AnomalySurfaceRenderer::isAnomaly)) {
                continue;
            }
            // A section's base Y comes from the level's mapping of the section index, shifted into
            // block units, so worlds with negative minimum heights get correct positions.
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

    /**
     * Checks only the block type, so any state of either anomaly block counts.
     */
    private static boolean isAnomaly(BlockState state) {
        Block block = state.m_60734_();
        return block == ModBlocks.MIRROR_ANOMALY.get()
                || block == ModBlocks.NEBULA_ANOMALY.get();
    }

    /**
     * Adds a cached position only if the block there is still the expected one. This also keeps a
     * position from landing in the wrong set after one anomaly type replaces the other.
     */
    private static void appendVisible(ClientLevel level, List<BlockPos> cached, Block expected,
                                      Collection<BlockPos> output) {
        for (BlockPos pos : cached) {
            if (level.m_8055_(pos).m_60734_() == expected) {
                output.add(pos);
            }
        }
    }

    /**
     * Scans a 15-block cube centred on the player, ±7 on each axis, with Y clamped to the level's
     * height range. For center x = 20 the range is 13..27, spanning chunks 0 and 1. Chunk 0
     * contributes x 13..15 and chunk 1 contributes x 16..27.
     */
    private static void appendNearby(ClientLevel level, BlockPos center, Collection<BlockPos> mirrors,
                                     Collection<BlockPos> nebulae) {
        List<BlockPos> nearbyMirrors = new ArrayList<>();
        List<BlockPos> nearbyNebulae = new ArrayList<>();
        int minX = center.m_123341_() - 7;
        int maxX = center.m_123341_() + 7;
        int minY = Math.max(center.m_123342_() - 7, level.m_141937_());
        int maxY = Math.min(center.m_123342_() + 7, level.m_151558_() - 1);
        int minZ = center.m_123343_() - 7;
        int maxZ = center.m_123343_() + 7;
        for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= (maxZ >> 4); chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                // Clips the box to this chunk's 16-column span, so each block is read from exactly
                // one chunk.
                int startX = Math.max(minX, chunkX << 4);
                int endX = Math.min(maxX, (chunkX << 4) + 15);
                int startZ = Math.max(minZ, chunkZ << 4);
                int endZ = Math.min(maxZ, (chunkZ << 4) + 15);
                for (int sectionY = minY >> 4; sectionY <= (maxY >> 4); sectionY++) {
                    // The section array index is derived from the section's block Y, so Y ranges
                    // below zero map to the right section.
                    LevelChunkSection section = chunk.m_7103_()[level.m_151564_(sectionY << 4)];
                    if (section.m_188008_() || !section.m_63002_(AnomalySurfaceRenderer::isAnomaly)) {
                        continue;
                    }
                    int startY = Math.max(minY, sectionY << 4);
                    int endY = Math.min(maxY, (sectionY << 4) + 15);
                    for (int y = startY; y <= endY; y++) {
                        for (int z = startZ; z <= endZ; z++) {
                            for (int x = startX; x <= endX; x++) {
                                // Masking with 15 gives local coordinates for negative positions
                                // as well: x = -3 becomes 13.
                                Block block = section.m_62982_(x & 15, y & 15, z & 15).m_60734_();
                                if (block == ModBlocks.MIRROR_ANOMALY.get()) {
                                    nearbyMirrors.add(new BlockPos(x, y, z));
                                } else if (block == ModBlocks.NEBULA_ANOMALY.get()) {
                                    nearbyNebulae.add(new BlockPos(x, y, z));
                                }
                            }
                        }
                    }
                }
            }
        }
        nearbyMirrors.sort(LOCAL_SCAN_ORDER);
        nearbyNebulae.sort(LOCAL_SCAN_ORDER);
        mirrors.addAll(nearbyMirrors);
        nebulae.addAll(nearbyNebulae);
    }

    /**
     * A face touching either anomaly type is hidden, so adjoining anomaly blocks draw as one
     * surface. Any other neighbour is left to the vanilla face-culling test, which gets this
     * block's own state.
     */
    private static boolean shouldRenderFace(ClientLevel level, BlockPos pos, Direction face) {
        BlockPos neighborPos = pos.m_121945_(face);
        BlockState neighbor = level.m_8055_(neighborPos);
        if (isAnomaly(neighbor)) {
            return false;
        }
        return Block.m_152444_(level.m_8055_(pos), level, pos, face, neighborPos);
    }

    /**
     * Routes mirrors to drawMirrorFaces. For nebulae it binds the nebula field texture to the
     * NebulaField sampler, sets game time plus partial tick, sets camera position and item mode 0,
     * then batches every visible face into one buffer.
     */
    private static void draw(ClientLevel level, Collection<BlockPos> blocks, Block expected,
                             net.minecraft.client.renderer.RenderType type, Frustum frustum) {
        if (blocks.isEmpty()) {
            return;
        }
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        if (expected == ModBlocks.MIRROR_ANOMALY.get()) {
            drawMirrorFaces(level, blocks, type, frustum);
            return;
        }
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_174784_(NEBULA_FIELD_TEXTURE);
        ModShaders.getNebulaAnomalyShader().m_173350_("NebulaField",
                textureManager.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
        // Each uniform is null-checked on its own, so a shader lacking one still draws with the
        // others set.
        if (ModShaders.nebulaAnomalyGameTime != null) {
            ModShaders.nebulaAnomalyGameTime.m_5985_(level.m_46467_()
                    + Minecraft.m_91087_().getPartialTick());
        }
        if (ModShaders.nebulaAnomalyCameraPos != null) {
            ModShaders.nebulaAnomalyCameraPos.m_5889_((float) camera.f_82479_,
                    (float) camera.f_82480_, (float) camera.f_82481_);
        }
        if (ModShaders.nebulaAnomalyItemMode != null) {
            ModShaders.nebulaAnomalyItemMode.m_142617_(0);
        }
        // The render type's setup call is paired with its clear call in finally, so the state is
        // undone even if building the buffer throws.
        type.m_110185_();
        try {
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(type.m_173186_(), type.m_110508_());
            for (BlockPos pos : blocks) {
                // Culls by the block's unit box before testing any of its faces.
                if (!frustum.m_113029_(new AABB(pos))) {
                    continue;
                }
                for (Direction face : Direction.values()) {
                    if (shouldRenderFace(level, pos, face)) {
                        quad(buffer, pos, face);
                    }
                }
            }
            // The batch is ended even when every block was culled, because it was begun before the
            // loop.
            Tesselator.m_85913_().m_85914_();
        } finally {
            type.m_110188_();
        }
    }

    /**
     * Begins the buffer and sets up the render type only when the first face passes culling. If
     * nothing is visible, no batch is opened and the finally block undoes nothing.
     */
    private static void drawMirrorFaces(ClientLevel level, Collection<BlockPos> blocks,
                                        net.minecraft.client.renderer.RenderType type, Frustum frustum) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        boolean drawing = false;
        try {
            for (BlockPos pos : blocks) {
                if (!frustum.m_113029_(new AABB(pos))) {
                    continue;
                }
                for (Direction face : Direction.values()) {
                    if (!shouldRenderFace(level, pos, face)) {
                        continue;
                    }
                    if (!drawing) {
                        type.m_110185_();
                        drawing = true;
                        buffer.m_166779_(type.m_173186_(), type.m_110508_());
                    }
                    quad(buffer, pos, face);
                }
            }
            if (drawing) {
                Tesselator.m_85913_().m_85914_();
            }
        } finally {
            if (drawing) {
                type.m_110188_();
            }
        }
    }

    /**
     * Prepares an anomaly shader for item rendering and does nothing if that shader is not loaded.
     * The mirror path only checks for the shader. The nebula path binds the field texture, puts
     * the camera position at the origin and sets item mode to 1, whereas world drawing sets 0.
     */
    public static void prepareItemShader(boolean mirror) {
        if (mirror) {
            ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
            if (shader == null) {
                return;
            }
        } else {
            ShaderInstance shader = ModShaders.getNebulaAnomalyShader();
            if (shader == null) {
                return;
            }
            TextureManager textureManager = Minecraft.m_91087_().m_91097_();
            textureManager.m_174784_(NEBULA_FIELD_TEXTURE);
            shader.m_173350_("NebulaField",
                    textureManager.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
            if (ModShaders.nebulaAnomalyCameraPos != null) {
                ModShaders.nebulaAnomalyCameraPos.m_5889_(0F, 0F, 0F);
            }
            if (ModShaders.nebulaAnomalyItemMode != null) {
                ModShaders.nebulaAnomalyItemMode.m_142617_(1);
            }
        }
    }

    /**
     * Emits one face of the unit cube at pos as four vertices, each with full white opaque colour
     * and the face's direction vector as the normal.
     */
    private static void quad(BufferBuilder buffer, BlockPos pos, Direction face) {
        float x = pos.m_123341_();
        float y = pos.m_123342_();
        float z = pos.m_123343_();
        float[][] vertices;
        switch (face) {
            case DOWN -> vertices = new float[][]{
                    {x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y, z}, {x, y, z}};
            case UP -> vertices = new float[][]{
                    {x, y + 1, z}, {x + 1, y + 1, z},
                    {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}};
            case NORTH -> vertices = new float[][]{
                    {x + 1, y, z}, {x + 1, y + 1, z}, {x, y + 1, z}, {x, y, z}};
            case SOUTH -> vertices = new float[][]{
                    {x, y, z + 1}, {x, y + 1, z + 1},
                    {x + 1, y + 1, z + 1}, {x + 1, y, z + 1}};
            case WEST -> vertices = new float[][]{
                    {x, y, z}, {x, y + 1, z}, {x, y + 1, z + 1}, {x, y, z + 1}};
            case EAST -> vertices = new float[][]{
                    {x + 1, y, z + 1}, {x + 1, y + 1, z + 1},
                    {x + 1, y + 1, z}, {x + 1, y, z}};
            // Every Direction value has a case above, so this branch is only reached if the enum
            // gains a constant.
            default -> throw new IncompatibleClassChangeError();
        }
        // Walking the corner arrays backwards emits each quad with the opposite winding to how the
        // corners are listed.
        for (int i = vertices.length - 1; i >= 0; i--) {
            float[] vertex = vertices[i];
            buffer.m_5483_(vertex[0], vertex[1], vertex[2]).m_6122_(255, 255, 255, 255)
                    .m_5601_(face.m_122429_(), face.m_122430_(), face.m_122431_()).m_5752_();
        }
    }

    /**
     * Anomaly positions for one chunk, as built by scan and split by block type.
     */
    private record CachedChunk(List<BlockPos> mirrors, List<BlockPos> nebulae) {
    }
}
