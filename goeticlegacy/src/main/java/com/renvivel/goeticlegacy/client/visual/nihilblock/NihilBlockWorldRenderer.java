/*
 * Draws placed Nihil blocks in batches by caching vertex buffers for each 16-block section. Block
 * entities report their section through markVisible during the frame, and the render tick start
 * clears that set. The AFTER_BLOCK_ENTITIES stage consumes the set, or renderPendingWorld does
 * when a shader pack is active. Each drawn frame rebuilds dirty sections from their chunk's block
 * entities, renders the canvas, then draws the deco, body and outline passes. Block change, chunk
 * unload, level unload, logout and resource reload events mark sections dirty or release GPU
 * objects on the render thread. All state is static and is touched only there.
 */
package com.renvivel.goeticlegacy.client.visual.nihilblock;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.event.NihilBlockChangedEvent;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.block.entity.NihilBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Batched renderer for placed Nihil blocks.
 *
 * <p>Visible Nihil blocks are gathered per section into cached vertex buffers
 * (deco, body and outline passes). Each frame a shared canvas is rendered into a
 * private 512x512 target and sampled by the body pass. While the glitch is active,
 * the sections are drawn into a private target first and then composited onto the
 * host framebuffer.
 *
 * <p>With a shader pack active, the draw is deferred and replayed through
 * {@link #renderPendingWorld()}.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilBlockWorldRenderer {

    /**
     * Bound to texture slot 0 for both the deco and the outline pass.
     */
    public static final ResourceLocation NIHIL_BLOCK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/block/misc/nihil/nihil_block.png");

    /**
     * Width and height of the canvas target in pixels, and the viewport used while the canvas is
     * drawn.
     */
    private static final int CANVAS_SIZE = 512;
    /**
     * A soft cap: above it eviction runs on every draw instead of every 64th, but it still removes
     * only stale sections.
     */
    private static final int MAX_CACHED_SECTIONS = 1024;
    /** Frames a section may go unseen before its buffers are dropped. */
    private static final long STALE_SECTION_FRAMES = 600L;

    /**
     * Assigned by the registration callbacks in NihilBlockWorldResources. isAvailable requires
     * every one except canvasClosingShader, which renderSharedCanvas can fall back from.
     */
    private static ShaderInstance canvasShader;
    private static ShaderInstance canvasClosingShader;
    private static ShaderInstance bodyShader;
    private static ShaderInstance decoShader;
    private static ShaderInstance outlineShader;

    /**
     * Created lazily by ensureSharedTargets and destroyed by releaseAll.
     */
    private static TextureTarget canvasTarget;
    private static TextureTarget glitchTarget;
    /**
     * Size the glitch target was created with, so ensureGlitchTarget can tell when the viewport
     * has changed.
     */
    private static int glitchWidth;
    private static int glitchHeight;
    /**
     * Four vertices spanning clip space from -1 to 1, always drawn with identity matrices.
     */
    private static VertexBuffer fullscreenQuad;

    /**
     * Keyed by the packed SectionPos long. Entries are created on first visibility and live until
     * eviction, chunk unload or a release.
     */
    private static final Map<Long, CachedSection> SECTION_CACHE = new HashMap<>();
    /**
     * Filled by markVisible during the frame and cleared after every draw attempt, so it only ever
     * holds the current frame's sections.
     */
    private static final Set<Long> VISIBLE_SECTIONS = new HashSet<>();
    /**
     * Level whose sections are in SECTION_CACHE. markVisible drops the whole cache when it sees a
     * different level.
     */
    private static ClientLevel cachedLevel;
    /**
     * Counts batched draws rather than game frames, because only renderBatched increments it.
     * Staleness is therefore measured in draws.
     */
    private static long frameCounter;

    /**
     * Replay state captured by onRenderLevelStage when a shader pack is active, and consumed or
     * discarded by renderPendingWorld or beginLevel.
     */
    private static boolean pendingWorldReplay;
    private static Matrix4f replayView;
    private static Matrix4f replayProjection;
    private static Vec3 replayCamera;
    private static ClientLevel replayLevel;

    /**
     * Latched by a runtime failure in renderBatched. Only the reload listener resets it.
     */
    private static boolean failed;
    /** True while a batched draw is in progress. */
    private static boolean drawing;
    /**
     * Set when the host depth copy raised a GL error. It is reset only when a new glitch target is
     * created or everything is released.
     */
    private static boolean depthBlitFailed;

    /** Section builders kept between rebuilds so their native memory is reused. */
    private static BufferBuilder sharedDecoBuilder;
    private static BufferBuilder sharedBodyBuilder;
    private static BufferBuilder sharedOutlineBuilder;

    private NihilBlockWorldRenderer() {}

    /**
     * Each buffer stays null when its pass produced no vertices. dirty starts true, so a section
     * is built the first time it is visible.
     */
    private static final class CachedSection {
        VertexBuffer decoVbo;
        VertexBuffer bodyVbo;
        VertexBuffer outlineVbo;
        boolean dirty = true;
        /** Last frame this section was visible — basis for eviction. */
        long lastSeenFrame;

        /**
         * Nulls the fields after closing, so the draw loops skip this section and a second close
         * is harmless.
         */
        void closeBuffers() {
            closeQuietly(decoVbo);
            closeQuietly(bodyVbo);
            closeQuietly(outlineVbo);
            decoVbo = null;
            bodyVbo = null;
            outlineVbo = null;
        }
    }

    // ─── Availability / variant classification ───────────────────────────────────

    /** True once the shaders are registered, the renderer is not latched off and no draw is in progress. */
    public static boolean isAvailable() {
        // The drawing check makes a nested stage event during a batched draw return early instead
        // of re-entering.
        return !failed && !drawing
                && canvasShader != null && bodyShader != null
                && decoShader != null && outlineShader != null;
    }

    /**
     * Maps a block state onto a Nihil surface variant.
     *
     * @return {@link NihilBlockMeshBuilder.Variant#NONE} unless the state is one of the four
     *         Nihil blocks.
     */
    public static NihilBlockMeshBuilder.Variant variantOf(BlockState state) {
        if (state == null || state.m_60795_()) return NihilBlockMeshBuilder.Variant.NONE;
        Block block = state.m_60734_();
        // Identity comparisons against the registered block objects. Any other block, including
        // air-like states caught above, gives NONE.
        if (block == ModBlocks.NIHIL_BLOCK.get()) return NihilBlockMeshBuilder.Variant.PLAIN;
        if (block == ModBlocks.FRAMED_NIHIL_BLOCK.get()) return NihilBlockMeshBuilder.Variant.FRAMED;
        if (block == ModBlocks.CRACKED_NIHIL_BLOCK.get()) return NihilBlockMeshBuilder.Variant.CRACKED;
        if (block == ModBlocks.PATTERNED_NIHIL_BLOCK.get()) return NihilBlockMeshBuilder.Variant.PATTERNED;
        return NihilBlockMeshBuilder.Variant.NONE;
    }

    /**
     * Called at each render tick start. It drops visibility left from the previous frame and any
     * replay that was never consumed, so a stale replay cannot draw a later frame.
     */
    public static void beginLevel() {
        VISIBLE_SECTIONS.clear();
        clearPendingReplay();
    }

    private static void clearPendingReplay() {
        pendingWorldReplay = false;
        replayView = null;
        replayProjection = null;
        replayCamera = null;
        replayLevel = null;
    }

    /**
     * Ignores entities rejected by the first checks and entities from another level. The
     * arithmetic shift floors negative coordinates, for example x = -1 gives section -1 and x = 17
     * gives section 1.
     */
    public static void markVisible(NihilBlockEntity be) {
        if (be == null || be.m_58901_() || failed) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || be.m_58904_() != level) return;
        if (cachedLevel != level) {
            // The cache belonged to another level, so its buffers are closed before the new level
            // is recorded.
            releaseSections();
            cachedLevel = level;
        }
        BlockPos pos = be.m_58899_();
        VISIBLE_SECTIONS.add(SectionPos.m_123209_(
                pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4));
    }

    // ─── Section cache invalidation ──────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockChanged(NihilBlockChangedEvent event) {
        // The event may arrive off the render thread, and SECTION_CACHE is a plain HashMap. The
        // change is therefore applied directly only on the render thread and is otherwise queued
        // onto it.
        Runnable markDirty = () -> markNeighborsDirty(event.pos);
        if (RenderSystem.isOnRenderThread()) {
            markDirty.run();
        } else {
            RenderSystem.recordRenderCall(markDirty::run);
        }
    }

    /**
     * Marks the block's own section and every section across a face, edge or corner the block
     * touches. For (16, 5, 31): lx = 0 gives dx in {-1, 0}, ly = 5 gives dy = 0, and lz = 15 gives
     * dz in {0, 1}. That marks sections (0,0,1), (1,0,1), (0,0,2) and (1,0,2). Only sections
     * already cached are touched, because new ones start dirty anyway.
     */
    private static void markNeighborsDirty(BlockPos pos) {
        int sx = pos.m_123341_() >> 4;
        int sy = pos.m_123342_() >> 4;
        int sz = pos.m_123343_() >> 4;
        int lx = pos.m_123341_() & 15;
        int ly = pos.m_123342_() & 15;
        int lz = pos.m_123343_() & 15;

        // A range widens only when the block sits on the 0 or 15 face of its section in that axis.
        int minDx = lx == 0 ? -1 : 0, maxDx = lx == 15 ? 1 : 0;
        int minDy = ly == 0 ? -1 : 0, maxDy = ly == 15 ? 1 : 0;
        int minDz = lz == 0 ? -1 : 0, maxDz = lz == 15 ? 1 : 0;

        for (int dx = minDx; dx <= maxDx; dx++) {
            for (int dy = minDy; dy <= maxDy; dy++) {
                for (int dz = minDz; dz <= maxDz; dz++) {
                    CachedSection section = SECTION_CACHE.get(
                            SectionPos.m_123209_(sx + dx, sy + dy, sz + dz));
                    if (section != null) section.dirty = true;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!event.getLevel().m_5776_()) return;
        ChunkPos chunkPos = event.getChunk().m_7697_();
        final int cx = chunkPos.f_45578_;
        final int cz = chunkPos.f_45579_;
        // Deferred to the render thread because the cache is only mutated there. Every cached
        // section in the unloaded column is closed and removed at any height. Sections in the
        // eight surrounding columns are marked dirty.
        RenderSystem.recordRenderCall(() -> {
            Iterator<Map.Entry<Long, CachedSection>> it = SECTION_CACHE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, CachedSection> e = it.next();
                long key = e.getKey();
                int sx = SectionPos.m_123213_(key);
                int sz = SectionPos.m_123230_(key);
                if (sx == cx && sz == cz) {
                    e.getValue().closeBuffers();
                    it.remove();
                } else if (Math.abs(sx - cx) <= 1 && Math.abs(sz - cz) <= 1) {
                    // Neighbouring column unloaded — its blocks may now inform culling.
                    e.getValue().dirty = true;
                }
            }
        });
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Clearing at START means the set only gathers sections reported during this frame's
        // rendering.
        if (event.phase == TickEvent.Phase.START) {
            beginLevel();
        }
    }

    // ─── World render ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing happens at this one stage only. During a mirror capture the method returns
        // without clearing, so the visible set survives for the main pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        if (MirrorReflectionRenderer.isCapturing()) return;
        if (VISIBLE_SECTIONS.isEmpty() || !isAvailable()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Combines the global model-view matrix with the event's pose. Both matrices are copied so
        // that a deferred replay is unaffected by later changes to the originals.
        Matrix4f worldView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        Matrix4f worldProjection = new Matrix4f(event.getProjectionMatrix());
        Vec3 camera = event.getCamera().m_90583_();

        // With a shader pack active, keep the matrices and replay the draw later
        // through renderPendingWorld().
        if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            // Returns before the finally-free path, so VISIBLE_SECTIONS is kept for
            // renderPendingWorld to use.
            pendingWorldReplay = true;
            replayView = worldView;
            replayProjection = worldProjection;
            replayCamera = camera;
            replayLevel = level;
            return;
        }

        // The finally clears the set even when renderBatched returns early or throws.
        try {
            renderBatched(level, worldView, worldProjection, camera);
        } finally {
            VISIBLE_SECTIONS.clear();
        }
    }

    /**
     * Every exit clears both the visible set and the replay state, so a captured frame is replayed
     * at most once. The replay draws only if the shader pack is still active and the level is the
     * same one that was captured.
     */
    public static void renderPendingWorld() {
        try {
            if (!pendingWorldReplay) return;
            if (MirrorReflectionRenderer.isCapturing() || VISIBLE_SECTIONS.isEmpty()) return;
            if (!Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()) || !isAvailable()) return;

            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || level != replayLevel) return;
            if (replayView == null || replayProjection == null || replayCamera == null) return;

            renderBatched(level, replayView, replayProjection, replayCamera);
        } finally {
            VISIBLE_SECTIONS.clear();
            clearPendingReplay();
        }
    }

    /**
     * Rebuilds and draws the visible sections. The glitch path draws them offscreen with host
     * depth, then composites them onto the host framebuffer.
     */
    private static void renderBatched(ClientLevel level, Matrix4f worldView, Matrix4f worldProjection, Vec3 camera) {
        frameCounter++;

        // Rebuild dirty sections and collect the visible sections with geometry this frame.
        List<Long> activeKeys = new ArrayList<>(VISIBLE_SECTIONS.size());
        for (long key : VISIBLE_SECTIONS) {
            // New entries start dirty, so a first-seen section is built in the same frame.
            CachedSection section = SECTION_CACHE.computeIfAbsent(key, k -> new CachedSection());
            if (section.dirty) {
                rebuildSection(level, key, section);
                // dirty is cleared whatever the rebuild produced, including a missing chunk or no
                // blocks. Only block change or chunk unload events set it again.
                section.dirty = false;
            }
            // Every visible section is stamped, including empty ones, so none is evicted while in
            // view.
            section.lastSeenFrame = frameCounter;
            if (section.bodyVbo != null || section.decoVbo != null || section.outlineVbo != null) {
                activeKeys.add(key);
            }
        }
        // Sections in activeKeys were just stamped with the current frame, so eviction cannot
        // remove anything that is about to be drawn.
        evictStaleSections();
        if (activeKeys.isEmpty()) return;

        float clock = NihilAppleModelRenderer.currentClock();
        ShaderInstance composite = NihilAppleModelRenderer.compositeShader();
        // The glitch path needs both the clock window reported by the mesh builder and a loaded
        // composite shader.
        boolean useGlitch = NihilBlockMeshBuilder.isGlitchActive(clock) && composite != null;

        // Makes isAvailable return false until the finally below runs.
        drawing = true;
        // Resources close in reverse order: the GL bindings are restored first, then the effect
        // state.
        try (EffectRenderState state = new EffectRenderState();
                Bindings bindings = new Bindings()) {
            ensureSharedTargets();
            int vx = bindings.viewport[0];
            int vy = bindings.viewport[1];
            int vw = bindings.viewport[2];
            int vh = bindings.viewport[3];
            // A zero-sized viewport draws nothing. The resources still close through the try
            // statement.
            if (vw <= 0 || vh <= 0) return;

            // Shared canvas sampled by the body pass.
            renderSharedCanvas(clock);

            // In the direct path the sections use the host viewport, so ViewportRect receives its
            // real origin.
            if (!useGlitch) {
                // Deco + body + outline direct to the host frame buffer.
                bindings.destination();
                prepareGeometryState();
                drawSections(activeKeys, worldView, worldProjection, camera, vx, vy, vw, vh);
            } else {
                // Sections go to the glitch target first; the composite then goes to the host.
                // The host depth is blitted into the private target so sections stay occluded.
                ensureGlitchTarget(vw, vh);
                // The glitch target is made current and the viewport is set to its size before the
                // state reset and clear.
                glitchTarget.m_83947_(false);
                RenderSystem.viewport(0, 0, vw, vh);
                resetPrivateTargetState();
                RenderSystem.clearColor(0f, 0f, 0f, 0f);
                GL11.glClearDepth(1.0);
                // Transparent black colour and far depth, so only section pixels survive into the
                // composite.
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                if (!depthBlitFailed) {
                    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, bindings.draw);
                    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, glitchTarget.f_83920_);
                    // Copies the host viewport's depth into the target's origin. Both rectangles
                    // are vw by vh, and GL requires NEAREST filtering for depth blits.
                    GL30.glBlitFramebuffer(vx, vy, vx + vw, vy + vh, 0, 0, vw, vh,
                            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                    // The blit changed both framebuffer bindings, so the target is made current
                    // again before drawing.
                    glitchTarget.m_83947_(false);
                    // After a failed copy the depth is cleared so sections draw unoccluded rather
                    // than against partial depth. Later frames skip the copy until a new target is
                    // created.
                    if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                        depthBlitFailed = true;
                        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                    }
                }
                prepareGeometryState();
                // Offsets are zero because the sections now fill the private target from its
                // origin.
                drawSections(activeKeys, worldView, worldProjection, camera, 0, 0, vw, vh);

                // Restores the host framebuffer, viewport, scissor, stencil, sRGB and colour mask
                // before compositing.
                bindings.destination();
                RenderSystem.disableCull();
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                // The composite samples both colour and depth of the private target. Depth testing
                // uses LEQUAL with writes on.
                composite.m_173350_("Image", glitchTarget.m_83975_());
                composite.m_173350_("Depth", glitchTarget.m_83980_());
                composite.m_173356_("Clock").m_5985_(clock);
                composite.m_173356_("SourceScale").m_7971_(1f, 1f);
                composite.m_173356_("Bounds").m_5805_(-1f, -1f, 1f, 1f);
                fullscreenQuad.m_85921_();
                // Identity matrices, because the quad is already in clip space.
                fullscreenQuad.m_253207_(new Matrix4f(), new Matrix4f(), composite);
                VertexBuffer.m_85931_();
            }
        } catch (RuntimeException e) {
            // Disable this subsystem until a resource reload retries it.
            failed = true;
            releaseAll();
            LogUtils.getLogger().error("[NihilBlockWorldRenderer] Batched renderer disabled until resource reload", e);
        } finally {
            drawing = false;
        }
    }

    private static void renderSharedCanvas(float clock) {
        // From clock 7.0 onward the closing program is used if it registered; otherwise the normal
        // canvas program is used.
        ShaderInstance program = clock >= 7.0F && canvasClosingShader != null
                ? canvasClosingShader : canvasShader;
        canvasTarget.m_83947_(false);
        RenderSystem.viewport(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        // Clears any scissor, stencil, blend or mask state inherited from the host so the whole
        // canvas is written.
        resetPrivateTargetState();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        program.m_173356_("uTime").m_5985_(clock);
        program.m_173356_("uScale").m_5985_(1f);
        program.m_173356_("uParallax").m_7971_(0f, 0f);
        fullscreenQuad.m_85921_();
        fullscreenQuad.m_253207_(new Matrix4f(), new Matrix4f(), program);
        VertexBuffer.m_85931_();
    }

    private static void drawSections(List<Long> keys, Matrix4f worldView, Matrix4f worldProjection,
            Vec3 camera, int vpX, int vpY, int vpW, int vpH) {
        // One matrix is reused for every section in all three passes and overwritten by
        // computeSectionView each time.
        Matrix4f sectionView = new Matrix4f();

        // Deco pass.
        RenderSystem.setShaderTexture(0, NIHIL_BLOCK_TEXTURE);
        decoShader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        for (long key : keys) {
            CachedSection section = SECTION_CACHE.get(key);
            if (section == null || section.decoVbo == null) continue;
            computeSectionView(sectionView, worldView, camera, key);
            section.decoVbo.m_85921_();
            section.decoVbo.m_253207_(sectionView, worldProjection, decoShader);
        }

        // Body pass: samples the shared canvas, with ViewportRect describing the target area.
        bodyShader.m_173350_("Canvas", canvasTarget.m_83975_());
        // Given in pixels of the current target: the host viewport in the direct path, or (0, 0,
        // vw, vh) in the glitch path.
        bodyShader.m_173356_("ViewportRect").m_5805_(vpX, vpY, vpW, vpH);
        for (long key : keys) {
            CachedSection section = SECTION_CACHE.get(key);
            if (section == null || section.bodyVbo == null) continue;
            computeSectionView(sectionView, worldView, camera, key);
            section.bodyVbo.m_85921_();
            section.bodyVbo.m_253207_(sectionView, worldProjection, bodyShader);
        }

        // Outline pass.
        RenderSystem.setShaderTexture(0, NIHIL_BLOCK_TEXTURE);
        outlineShader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        for (long key : keys) {
            CachedSection section = SECTION_CACHE.get(key);
            if (section == null || section.outlineVbo == null) continue;
            computeSectionView(sectionView, worldView, camera, key);
            section.outlineVbo.m_85921_();
            section.outlineVbo.m_253207_(sectionView, worldProjection, outlineShader);
        }

        // Unbinds once after all three passes rather than after each draw.
        VertexBuffer.m_85931_();
    }

    /**
     * Translates by the section origin minus the camera, computed in double before narrowing. For
     * section x = 100 and camera x = 1605.5, ox = 1600 - 1605.5 = -5.5. This keeps float values
     * small far from the world origin.
     */
    private static void computeSectionView(Matrix4f out, Matrix4f worldView, Vec3 camera, long key) {
        double ox = (SectionPos.m_123213_(key) << 4) - camera.f_82479_;
        double oy = (SectionPos.m_123225_(key) << 4) - camera.f_82480_;
        double oz = (SectionPos.m_123230_(key) << 4) - camera.f_82481_;
        out.set(worldView).translate((float) ox, (float) oy, (float) oz);
    }

    /**
     * Always closes the old buffers first, so a section that ends empty or has no loaded chunk is
     * left with no geometry.
     */
    private static void rebuildSection(ClientLevel level, long sectionKey, CachedSection section) {
        section.closeBuffers();

        int sx = SectionPos.m_123213_(sectionKey);
        int sy = SectionPos.m_123225_(sectionKey);
        int sz = SectionPos.m_123230_(sectionKey);
        // A null chunk returns with no buffers; the caller still clears dirty.
        LevelChunk chunk = level.m_7726_().m_7131_(sx, sz);
        if (chunk == null) return;

        List<NihilBlockMeshBuilder.BlockEntry> blocks = new ArrayList<>();
        // Collects the block entities of this chunk column that lie in this section's Y slice. It
        // skips other types and entities rejected by the flag check.
        for (BlockEntity be : chunk.m_62954_().values()) {
            if (!(be instanceof NihilBlockEntity) || be.m_58901_()) continue;
            BlockPos pos = be.m_58899_();
            if ((pos.m_123342_() >> 4) != sy) continue;
            NihilBlockMeshBuilder.Variant variant = variantOf(be.m_58900_());
            // The kind of mesh comes from the block state, not the entity type, so an entity whose
            // state is not a Nihil block is skipped.
            if (variant.isNihil()) {
                blocks.add(new NihilBlockMeshBuilder.BlockEntry(
                        pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), variant));
            }
        }
        // No Nihil blocks means no buffers. The section stays cached but is not added to
        // activeKeys.
        if (blocks.isEmpty()) return;

        // Neighbour look-ups go through the chunk API so seams across
        // column boundaries and against non-Nihil blocks are handled.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Neighbours outside this column fetch their own chunk on each call, and an unloaded chunk
        // counts as NONE. The shared cursor is safe only because the build runs on a single
        // thread.
        NihilBlockMeshBuilder.VariantLookup lookup = (bx, by, bz) -> {
            int cx = bx >> 4, cz = bz >> 4;
            LevelChunk target = (cx == sx && cz == sz) ? chunk : level.m_7726_().m_7131_(cx, cz);
            if (target == null) return NihilBlockMeshBuilder.Variant.NONE;
            return variantOf(target.m_8055_(cursor.m_122178_(bx, by, bz)));
        };

        // Reuses the builders from the previous rebuild when they were returned; otherwise new
        // ones are created with these starting sizes.
        BufferBuilder decoBuilder = sharedDecoBuilder != null ? sharedDecoBuilder : new BufferBuilder(2048);
        BufferBuilder bodyBuilder = sharedBodyBuilder != null ? sharedBodyBuilder : new BufferBuilder(4096);
        BufferBuilder outlineBuilder = sharedOutlineBuilder != null ? sharedOutlineBuilder : new BufferBuilder(2048);
        // Claimed while in use and handed back only after all uploads finish, so a builder left
        // mid-build by an exception is never reused.
        sharedDecoBuilder = null;
        sharedBodyBuilder = null;
        sharedOutlineBuilder = null;
        // Per-pass vertex counts kept in an array so the lambdas can update them.
        int[] counts = new int[3];

        // The deco and outline formats match the formats their shaders were registered with, and
        // the body format matches bodyShader's.
        decoBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bodyBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        outlineBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        NihilBlockMeshBuilder.buildSection(
                sx << 4, sy << 4, sz << 4, blocks, lookup,
                (x, y, z, u, v) -> {
                    decoBuilder.m_5483_(x, y, z).m_7421_(u, v).m_5752_();
                    counts[0]++;
                },
                (x, y, z, u, v, nx, ny, nz, eL, eR, eB, eT) -> {
                    // The four edge values fill the second element. The constants give every body
                    // vertex the same values in the two elements before the normal.
                    bodyBuilder.m_5483_(x, y, z).m_6122_(eL, eR, eB, eT).m_7421_(u, v)
                            .m_7122_(0, 10)
                            .m_7120_(240, 240)
                            .m_5601_(nx, ny, nz).m_5752_();
                    counts[1]++;
                },
                (x, y, z, u, v) -> {
                    outlineBuilder.m_5483_(x, y, z).m_7421_(u, v).m_5752_();
                    counts[2]++;
                });

        // If an upload throws, the shared fields stay null, so the next rebuild starts with fresh
        // builders.
        section.decoVbo = uploadOrDiscard(decoBuilder, counts[0]);
        section.bodyVbo = uploadOrDiscard(bodyBuilder, counts[1]);
        section.outlineVbo = uploadOrDiscard(outlineBuilder, counts[2]);
        sharedDecoBuilder = decoBuilder;
        sharedBodyBuilder = bodyBuilder;
        sharedOutlineBuilder = outlineBuilder;
    }

    /**
     * Ends the builder in every case so it can be started again. A zero count frees the finished
     * data and returns null. A failed upload closes the new buffer before rethrowing.
     */
    private static VertexBuffer uploadOrDiscard(BufferBuilder builder, int vertices) {
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        if (vertices <= 0) {
            rendered.m_231200_();
            return null;
        }
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            vbo.m_85921_();
            vbo.m_231221_(rendered);
            return vbo;
        } catch (RuntimeException e) {
            vbo.close();
            throw e;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Drops section geometry that has not been visible for several hundred frames.
     * Amortised: a full pass once every 64 frames, or every frame past the soft cap.
     */
    private static void evictStaleSections() {
        // Runs on every 64th draw or whenever the cache is over the cap. For frameCounter = 128,
        // 128 & 63 = 0, so it runs. A section is dropped once more than 600 draws have passed
        // since it was last seen.
        if (SECTION_CACHE.size() <= MAX_CACHED_SECTIONS && (frameCounter & 0x3F) != 0) return;
        Iterator<Map.Entry<Long, CachedSection>> it = SECTION_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, CachedSection> e = it.next();
            CachedSection section = e.getValue();
            if (frameCounter - section.lastSeenFrame <= STALE_SECTION_FRAMES) continue;
            section.closeBuffers();
            it.remove();
        }
    }

    /**
     * Lazily builds the canvas target (colour only, linear filtering, clamped edges)
     * and the fullscreen quad.
     */
    private static void ensureSharedTargets() {
        // Clamped edges keep linear sampling from wrapping across the canvas borders.
        if (canvasTarget == null) {
            canvasTarget = new TextureTarget(CANVAS_SIZE, CANVAS_SIZE, false, Minecraft.f_91002_);
            canvasTarget.m_83936_(GL11.GL_LINEAR);
            RenderSystem.bindTexture(canvasTarget.m_83975_());
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            RenderSystem.bindTexture(0);
        }
        // Positions only, matching the format the canvas shaders were registered with.
        if (fullscreenQuad == null) {
            BufferBuilder b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            fullscreenQuad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            fullscreenQuad.m_85921_();
            fullscreenQuad.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
    }

    private static void ensureGlitchTarget(int width, int height) {
        // A viewport size change replaces the target, because the depth copy and ViewportRect
        // assume the target matches the viewport.
        if (glitchTarget != null && (glitchWidth != width || glitchHeight != height)) {
            destroyQuietly(glitchTarget);
            glitchTarget = null;
        }
        if (glitchTarget == null) {
            glitchTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
            glitchTarget.m_83936_(GL11.GL_NEAREST);
            glitchWidth = width;
            glitchHeight = height;
            // A new target gets another chance at the depth copy.
            depthBlitFailed = false;
        }
    }

    /**
     * Scissor is turned off both through RenderSystem and directly in GL, so the real GL state is
     * off even if the tracked state already reads disabled.
     */
    private static void resetPrivateTargetState() {
        RenderSystem.disableScissor();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        RenderSystem.disableColorLogicOp();
        RenderSystem.disablePolygonOffset();
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
    }

    /**
     * Opaque, depth-tested, back-face-culled drawing shared by all three section passes.
     */
    private static void prepareGeometryState() {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Also forgets the level, so the next markVisible re-adopts whichever level is current.
     */
    private static void releaseSections() {
        for (CachedSection section : SECTION_CACHE.values()) {
            section.closeBuffers();
        }
        SECTION_CACHE.clear();
        VISIBLE_SECTIONS.clear();
        cachedLevel = null;
    }

    /** Releases every GPU resource; they are recreated lazily on the next draw. */
    static void releaseAll() {
        // Leaves failed and the shader fields untouched. The shaders are replaced only by
        // registration.
        clearPendingReplay();
        releaseSections();
        destroyQuietly(canvasTarget);
        canvasTarget = null;
        destroyQuietly(glitchTarget);
        glitchTarget = null;
        glitchWidth = 0;
        glitchHeight = 0;
        closeQuietly(fullscreenQuad);
        fullscreenQuad = null;
        depthBlitFailed = false;
    }

    /**
     * Failures are logged rather than thrown, so releasing the remaining resources continues.
     */
    private static void closeQuietly(VertexBuffer vbo) {
        if (vbo == null) return;
        try {
            vbo.close();
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("[NihilBlockWorldRenderer] Failed to close VertexBuffer", e);
        }
    }

    private static void destroyQuietly(TextureTarget target) {
        if (target == null) return;
        try {
            target.m_83930_();
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("[NihilBlockWorldRenderer] Failed to destroy TextureTarget", e);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Queued because the logout event may not run on the render thread.
        RenderSystem.recordRenderCall(NihilBlockWorldRenderer::releaseAll);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            RenderSystem.recordRenderCall(NihilBlockWorldRenderer::releaseAll);
        }
    }

    /** Captures the host GL bindings and restores them for the destination and on close. */
    private static final class Bindings implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body, so every value is read from GL as it
         * stood before any change.
         */
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int buffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int[] viewport = new int[4];
        final int[] scissor = new int[4];
        final boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        final ByteBuffer mask = BufferUtils.createByteBuffer(4);
        final float[] clearColor = new float[4];
        final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);

        Bindings() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        }

        /**
         * Restores only the framebuffer, viewport, scissor, stencil, sRGB and colour mask. Depth
         * and blend state are set by the caller afterwards.
         */
        void destination() {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissorEnabled) RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            else RenderSystem.disableScissor();
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            else GL11.glDisable(GL11.GL_STENCIL_TEST);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.colorMask(mask.get(0) != 0, mask.get(1) != 0,
                    mask.get(2) != 0, mask.get(3) != 0);
        }

        @Override
        public void close() {
            // Restores the vertex array, array buffer and clear values that section uploads, draws
            // and the glitch clear changed.
            BufferUploader.m_231208_();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GL11.glClearDepth(clearDepth);
        }
    }

    // ─── Resources ───────────────────────────────────────────────────────────────

    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NihilBlockWorldResources {

        private static ResourceLocation id(String path) {
            return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
        }

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            // Nulled first so isAvailable stays false until the callbacks below assign the new
            // instances.
            canvasShader = null;
            canvasClosingShader = null;
            bodyShader = null;
            decoShader = null;
            outlineShader = null;
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_block_canvas"), DefaultVertexFormat.f_85814_),
                    s -> canvasShader = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_block_canvas_closing"), DefaultVertexFormat.f_85814_),
                    s -> canvasClosingShader = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_block_body"), DefaultVertexFormat.f_85812_),
                    s -> bodyShader = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_block_deco"), DefaultVertexFormat.f_85817_),
                    s -> decoShader = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("nihil_block_outline"), DefaultVertexFormat.f_85817_),
                    s -> outlineShader = s);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // The release is queued onto the render thread, then failed is reset so the next draw
            // rebuilds everything lazily.
            event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
                    RenderSystem.recordRenderCall(() -> {
                        releaseAll();
                        failed = false; // a reload lets a latched-off renderer retry
                    }));
        }
    }
}
