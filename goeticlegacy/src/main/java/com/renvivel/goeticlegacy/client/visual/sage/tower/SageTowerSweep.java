/*
 * Builds and draws a glowing overlay on the blocks under sage tower nodes, on the client. collect
 * turns each tower frame's surface projection into a cached triangle mesh keyed by tower id. The
 * mesh is copied from the blocks' baked model quads and is rebuilt only when the projection object
 * or a hash of the nearby block states changes. renderWithDepth draws those meshes inside a world
 * depth scope through RiftMainRenderer's surface batch, whose emission pass feeds them to the
 * sage_tower_sweep shader. The cache and its owning level are static and are dropped when the
 * level changes or shaders reload.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerSurfaceProjection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerSweep {
    /**
     * Layout shared by build, draw and the shader is 9 floats per vertex: position, a three-float
     * generic normal, UV and a one-float generic shade. draw writes the elements in exactly this
     * order, so reordering entries breaks the buffer.
     */
    public static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.of(
        "Position", DefaultVertexFormat.f_85804_,
        "Normal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3),
        "UV0", DefaultVertexFormat.f_85806_,
        "Shade", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1)
    ));
    /**
     * Per-tower quad cap. Past it, build returns an empty array and that tower draws nothing.
     */
    private static final int MAX_QUADS = 4096;
    /**
     * Null until register's callback assigns it. While it is null, collect, renderWithDepth and
     * draw all produce nothing.
     */
    private static ShaderInstance shader;
    private static ClientLevel owner;
    private static final Map<UUID, Mesh> MESHES = new HashMap<>();

    /**
     * Cache entry holding the projection it was built from (compared by identity), the tick of the
     * last check, that check's hash and the vertices. A new entry has a null source, so its first
     * collect always builds.
     */
    private static final class Mesh {
        SageTowerSurfaceProjection source;
        long checked = Long.MIN_VALUE;
        long fingerprint;
        float[] vertices = new float[0];
    }

    public record Draw(SageTowerFrames.Frame frame, float[] vertices) { }

    private SageTowerSweep() { }

    public static void clear() {
        MESHES.clear();
        owner = null;
    }

    /**
     * Clears whenever owner differs, even while owner is still null after a clear. Only collect
     * records a new owner.
     */
    public static void tick(ClientLevel level) {
        if (owner != level) clear();
    }

    /**
     * Needs an active shader pack, and a null answer counts as inactive. A node qualifies with all
     * ids set, positive availableUntil, expiresAt after now, a squared camera distance within 9216
     * (96 blocks) and a non-empty projection. The loop stops at the first match.
     */
    public static void requestDepth(ClientLevel level, Vec3 camera, double now) {
        if (!Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) return;
        for (var entity : level.m_104735_()) if (entity instanceof SageArcaneTowerNodeEntity node
            && node.m_6084_() && !node.m_20145_() && node.towerId() != null && node.ownerId() != null
            && node.phaseId() != null && node.availableUntil() > 0 && node.expiresAt() > now
            && node.m_20238_(camera) <= 96.0 * 96.0 && !node.surfaceProjection().cells().isEmpty()) {
            WorldEffectDepth.request();
            return;
        }
    }

    /**
     * Both resources close in reverse order even if the batch throws. The batch's noise and cracks
     * inputs are ignored.
     */
    public static void renderWithDepth(RenderLevelStageEvent event, List<Draw> draws, double seconds) {
        if (draws.isEmpty() || shader == null) return;
        WorldEffectDepth.request();
        try (EffectRenderState state = new EffectRenderState(); WorldEffectDepth.Scope depth = WorldEffectDepth.begin(event)) {
            RiftMainRenderer.renderSurfaceBatch(WorldEffectDepth.target(), (noise, cracks) -> passes(draws, seconds));
        }
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Resetting before registering means no stale instance draws. The callback fills shader
        // once loading finishes, and a load failure propagates as IOException.
        shader = null;
        clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_sweep"), FORMAT), value -> shader = value);
    }

    public static List<Draw> collect(ClientLevel level, List<SageTowerFrames.Frame> frames) {
        if (owner != level) { clear(); owner = level; }
        Set<UUID> present = new HashSet<>();
        ArrayList<Draw> result = new ArrayList<>();
        for (SageTowerFrames.Frame frame : frames) {
            UUID id = frame.core().towerId();
            present.add(id);
            SageTowerSurfaceProjection source = frame.core().surfaceProjection();
            if (source.cells().isEmpty()) { MESHES.remove(id); continue; }
            Mesh mesh = MESHES.computeIfAbsent(id, ignored -> new Mesh());
            long tick = level.m_46467_();
            // Re-check the surrounding blocks at most every 4 ticks; rebuild only when they changed
            if (mesh.source != source || tick < mesh.checked || tick - mesh.checked >= 4) {
                // A new projection object always rebuilds, even with equal contents; otherwise
                // only a changed hash does. tick < checked rechecks if game time went backwards.
                // For example, if the last check was at 100, ticks 101 to 103 reuse the mesh and
                // 104 rehashes.
                long hash = fingerprint(level, frame, source);
                if (mesh.source != source || mesh.fingerprint != hash) {
                    mesh.vertices = build(level, frame, source);
                    mesh.fingerprint = hash;
                }
                mesh.source = source;
                mesh.checked = tick;
            }
            // Meshes that hit the cap or have no visible quads stay cached but produce no Draw.
            if (shader != null && mesh.vertices.length != 0) result.add(new Draw(frame, mesh.vertices));
        }
        // Drops meshes of towers absent from this frame list.
        MESHES.keySet().retainAll(present);
        return result;
    }

    /**
     * Folds the state ids of each cell and its six neighbors with hash = 31 * hash + value, giving
     * 7 terms per cell in cell order. A position that fails the level check adds -1. It uses
     * build's origin, so it covers the blocks build reads and their culling neighbors.
     */
    private static long fingerprint(ClientLevel level, SageTowerFrames.Frame frame, SageTowerSurfaceProjection source) {
        long hash = 1;
        BlockPos origin = frame.core().m_20183_().m_6625_(3);
        for (SageTowerSurfaceProjection.Cell cell : source.cells()) {
            BlockPos pos = origin.m_121955_(cell.offset());
            hash = 31 * hash + (level.m_46805_(pos) ? Block.m_49956_(level.m_8055_(pos)) : -1);
            for (Direction face : Direction.values()) {
                BlockPos neighbor = pos.m_121945_(face);
                hash = 31 * hash + (level.m_46805_(neighbor) ? Block.m_49956_(level.m_8055_(neighbor)) : -1);
            }
        }
        return hash;
    }

    // Per vertex: position (3), normal (3), uv (2), shade (1)
    private static float[] build(ClientLevel level, SageTowerFrames.Frame frame, SageTowerSurfaceProjection source) {
        ArrayList<Float> floats = new ArrayList<>();
        int count = 0;
        BlockPos origin = frame.core().m_20183_().m_6625_(3);
        Minecraft mc = Minecraft.m_91087_();
        for (SageTowerSurfaceProjection.Cell cell : source.cells()) {
            BlockPos pos = origin.m_121955_(cell.offset());
            // A cell is skipped if its position fails the level check, its block is air, the block
            // no longer matches the cell's recorded stateId, or m_7702_ returns non-null.
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || Block.m_49956_(state) != cell.stateId() || level.m_7702_(pos) != null) continue;
            BakedModel model = mc.m_91289_().m_110910_(state);
            ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
            // Six faces plus the unculled quads (null face)
            for (int f = 0; f < 7; f++) {
                Direction face = f == 6 ? null : Direction.values()[f];
                // A sided face is skipped only when its neighbor passes the level check and
                // Block.m_152444_ rejects it. The null face always keeps its quads.
                if (face != null && level.m_46805_(pos.m_121945_(face)) && !Block.m_152444_(state, level, pos, face, pos.m_121945_(face))) continue;
                List<BakedQuad> quads = model.getQuads(state, face, RandomSource.m_216335_(state.m_60726_(pos)), data, null);
                for (BakedQuad quad : quads) {
                    // Quads are counted across all cells. The 4097th quad discards everything
                    // built so far.
                    if (++count > MAX_QUADS) return new float[0];
                    int[] dataVertices = quad.m_111303_();
                    // Stride is ints per vertex. Below 6, reading UV at k + 4 and k + 5 for the
                    // last vertex would run past the array, so the quad is dropped.
                    int stride = dataVertices.length / 4;
                    if (stride < 6) continue;
                    Vec3i normal = quad.m_111306_().m_122436_();
                    // Two triangles per quad, nudged along the normal to avoid z-fighting
                    for (int v : new int[]{0, 1, 2, 0, 2, 3}) {
                        // Each quad yields 6 vertices of 9 floats, 54 in all. Positions are
                        // relative to frame.bottom() and shifted 0.0015 along the face normal. The
                        // int at k + 3 is not read.
                        int k = v * stride;
                        floats.add((float) (pos.m_123341_() - frame.bottom().f_82479_) + Float.intBitsToFloat(dataVertices[k]) + normal.m_123341_() * 0.0015F);
                        floats.add((float) (pos.m_123342_() - frame.bottom().f_82480_) + Float.intBitsToFloat(dataVertices[k + 1]) + normal.m_123342_() * 0.0015F);
                        floats.add((float) (pos.m_123343_() - frame.bottom().f_82481_) + Float.intBitsToFloat(dataVertices[k + 2]) + normal.m_123343_() * 0.0015F);
                        floats.add((float) normal.m_123341_());
                        floats.add((float) normal.m_123342_());
                        floats.add((float) normal.m_123343_());
                        floats.add(Float.intBitsToFloat(dataVertices[k + 4]));
                        floats.add(Float.intBitsToFloat(dataVertices[k + 5]));
                        floats.add(level.m_7717_(quad.m_111306_(), quad.m_111307_()));
                    }
                }
            }
        }
        float[] result = new float[floats.size()];
        for (int i = 0; i < result.length; i++) result[i] = floats.get(i);
        return result;
    }

    /**
     * Only the two-argument emission pass draws. The other two passes do nothing.
     */
    public static RiftMainRenderer.BatchPass passes(List<Draw> draws, double seconds) {
        return new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) { }
            @Override public void emission(boolean srgb) { }
            @Override public void emission(boolean srgb, boolean bloomOnly) {
                SageTowerSweep.draw(draws, seconds, srgb, bloomOnly);
            }
        };
    }

    private static void draw(List<Draw> draws, double seconds, boolean srgb, boolean bloomOnly) {
        if (!bloomOnly || shader == null || draws.isEmpty()) return;
        // Depth testing stays on so scene geometry hides the overlay. Depth writes are off so
        // overlapping triangles do not hide each other, and culling is off so both windings draw.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive color, destination alpha kept
        RenderSystem.blendFuncSeparate(1, 1, 0, 1);
        // The glint texture's blur and mipmap setting is changed for this draw and restored in
        // finally, even if drawing throws.
        AbstractTexture glint = Minecraft.m_91087_().m_91097_().m_118506_(ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/misc/enchanted_glint_entity.png"));
        try {
            glint.setBlurMipmap(true, false);
            shader.m_173350_("Glint", glint);
            shader.m_173356_("Time").m_5985_((float) seconds);
            // Because of the early return, this is always 1.0 here.
            shader.m_173356_("BloomOnly").m_5985_(bloomOnly ? 1.0F : 0.0F);
            for (Draw draw : draws) {
                // Matrix, height and phase differ per tower, so they are set again before each
                // tower's buffer is built and uploaded.
                shader.m_173356_("Mvp").m_5679_(draw.frame().mvp());
                shader.m_173356_("Height").m_5985_((float) draw.frame().height());
                // Takes the low 10 bits of the id hash, giving a range from 0 to 1023/1024. For
                // example, hash 1030 gives 6/1024, about 0.0059.
                shader.m_173356_("Phase").m_5985_(((draw.frame().core().towerId().hashCode() & 1023) / 1024.0F));
                RenderSystem.setShader(() -> shader);
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
                float[] v = draw.vertices();
                // Walks build's 9-float stride. The normal goes in as floats at byte offsets 0, 4
                // and 8 and the shade at offset 0, each followed by m_5751_ to advance to the next
                // FORMAT element.
                for (int i = 0; i < v.length; i += 9) {
                    buffer.m_5483_(v[i], v[i + 1], v[i + 2]);
                    for (int n = 0; n < 3; n++) buffer.m_5832_(n * 4, v[i + 3 + n]);
                    buffer.m_5751_();
                    buffer.m_7421_(v[i + 6], v[i + 7]);
                    buffer.m_5832_(0, v[i + 8]);
                    buffer.m_5751_();
                    buffer.m_5752_();
                }
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        } finally {
            glint.restoreLastBlurMipmap();
        }
    }

}
