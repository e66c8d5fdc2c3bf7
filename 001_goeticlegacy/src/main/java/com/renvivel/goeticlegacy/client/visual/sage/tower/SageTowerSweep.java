/*
 * Builds, caches and draws a glowing copy of the block-model faces found on each tower's projected
 * surface cells. `collect` runs with the current frames and keeps one `Mesh` per tower id. It
 * drops every cache when the level instance changes. It rebuilds a mesh's vertex array only when
 * the projection object changes or when a block fingerprint around the cells differs; that
 * fingerprint is sampled at most every four ticks. The returned `Draw` list goes to `passes`,
 * whose batch pass draws only during the bloom-only emission call, using the shader registered on
 * the mod event bus. The static `shader`, `owner` and `MESHES` are shared by all callers and reset
 * by `register`, `clear` and level changes.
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
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerSweep {
    /**
     * Each vertex is nine floats in this order: three position, three normal, two UV and one
     * shade. `build` emits them in that order and `draw` reads them back nine at a time.
     */
    public static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Normal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3))
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Shade", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1))
            .build());
    /**
     * Limit on quads counted across one whole `build`. Going past it returns an empty array, so
     * that tower draws nothing instead of a partial mesh.
     */
    private static final int MAX_QUADS = 4096;
    private static ShaderInstance shader;
    /**
     * Level the cached meshes belong to. A different instance invalidates all of them.
     */
    private static ClientLevel owner;
    /**
     * One cached mesh per tower id. Ids missing from the latest frame list are removed at the end
     * of `collect`.
     */
    private static final Map<UUID, Mesh> MESHES = new HashMap<>();

    private SageTowerSweep() {
    }

    public static void clear() {
        MESHES.clear();
        owner = null;
    }

    /**
     * Lets callers drop stale caches on a level change even in frames where `collect` is not
     * reached.
     */
    public static void tick(ClientLevel level) {
        if (owner != level) clear();
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The shader is nulled before re-registration, so `collect` and `draw` produce nothing
        // until the callback hands back the new instance.
        shader = null;
        clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_sweep"), FORMAT), value -> shader = value);
    }

    /**
     * Returns one `Draw` per tower whose mesh has vertices, and only while a shader is loaded.
     * Meshes are still built and cached without a shader, so they are ready once it arrives.
     */
    public static List<Draw> collect(ClientLevel level, List<SageTowerFrames.Frame> frames) {
        if (owner != level) {
            clear();
            owner = level;
        }
        Set<UUID> present = new HashSet<>();
        ArrayList<Draw> result = new ArrayList<>();
        for (SageTowerFrames.Frame frame : frames) {
            UUID id = frame.core().towerId();
            present.add(id);
            SageTowerSurfaceProjection source = frame.core().surfaceProjection();
            if (source.cells().isEmpty()) {
                MESHES.remove(id);
                continue;
            }
            Mesh mesh = MESHES.computeIfAbsent(id, ignored -> new Mesh());
            long tick = level.m_46467_();
            // Re-check the surrounding blocks at most every 4 ticks; rebuild only when they changed
            if (mesh.source != source || tick < mesh.checked || tick - mesh.checked >= 4) {
                long hash = fingerprint(level, frame, source);
                // The projection is compared by identity, so a new projection object rebuilds even
                // when the fingerprint matches. If neither changed, the old vertices stay and only
                // `checked` advances.
                if (mesh.source != source || mesh.fingerprint != hash) {
                    mesh.vertices = build(level, frame, source);
                    mesh.fingerprint = hash;
                }
                mesh.source = source;
                mesh.checked = tick;
            }
            if (shader != null && mesh.vertices.length != 0) result.add(new Draw(frame, mesh.vertices));
        }
        MESHES.keySet().retainAll(present);
        return result;
    }

    /**
     * Folds into a base-31 rolling hash the state id of every cell position and of its six
     * neighbours; positions failing the level check contribute -1. Neighbours are included because
     * they decide face culling in `build`, so changing one must also trigger a rebuild.
     */
    private static long fingerprint(ClientLevel level, SageTowerFrames.Frame frame, SageTowerSurfaceProjection source) {
        long hash = 1L;
        // Must use the same origin expression as `build`, or the hashed positions would not be the
        // ones meshed.
        BlockPos origin = frame.core().m_20183_().m_6625_(3);
        for (SageTowerSurfaceProjection.Cell cell : source.cells()) {
            BlockPos pos = origin.m_121955_(cell.offset());
            hash = 31L * hash + (level.m_46805_(pos) ? Block.m_49956_(level.m_8055_(pos)) : -1);
            for (Direction face : Direction.values()) {
                BlockPos neighbor = pos.m_121945_(face);
                hash = 31L * hash + (level.m_46805_(neighbor) ? Block.m_49956_(level.m_8055_(neighbor)) : -1);
            }
        }
        return hash;
    }

    /**
     * Skips any cell whose current state fails the checks on the next lines, including a state id
     * that no longer matches the cell's recorded `stateId`. Every kept quad becomes two triangles,
     * i.e. six vertices or 54 floats.
     */
    private static float[] build(ClientLevel level, SageTowerFrames.Frame frame, SageTowerSurfaceProjection source) {
        ArrayList<Float> floats = new ArrayList<>();
        int count = 0;
        BlockPos origin = frame.core().m_20183_().m_6625_(3);
        Minecraft mc = Minecraft.m_91087_();
        for (SageTowerSurfaceProjection.Cell cell : source.cells()) {
            BlockPos pos = origin.m_121955_(cell.offset());
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || Block.m_49956_(state) != cell.stateId() || level.m_7702_(pos) != null) continue;
            BakedModel model = mc.m_91289_().m_110910_(state);
            ModelData data = model.getModelData(level, pos, state, ModelData.EMPTY);
            // Index 6 stands for the unculled (null-face) quads
            for (int f = 0; f < 7; f++) {
                Direction face = f == 6 ? null : Direction.values()[f];
                // A directional face is dropped only when its neighbour passes the level check and
                // the block's face-culling test rejects it. Faces next to positions failing that
                // check are kept.
                if (face != null && level.m_46805_(pos.m_121945_(face)) && !Block.m_152444_(state, level, pos, face, pos.m_121945_(face))) continue;
                for (BakedQuad quad : model.getQuads(state, face, RandomSource.m_216335_(state.m_60726_(pos)), data, null)) {
                    // The count is incremented before the test, so with `MAX_QUADS` at 4096 the
                    // 4097th quad aborts the whole build.
                    if (++count > MAX_QUADS) return new float[0];
                    int[] dataVertices = quad.m_111303_();
                    // `stride` is ints per vertex. The reads below need offsets 0–2 for position
                    // and 4–5 for UV, so a stride under 6 skips the quad, which still counts
                    // toward the limit.
                    int stride = dataVertices.length / 4;
                    if (stride < 6) continue;
                    Vec3i normal = quad.m_111306_().m_122436_();
                    // Two triangles per quad; each vertex is position, normal, uv, shade
                    for (int v : new int[] {0, 1, 2, 0, 2, 3}) {
                        int k = v * stride;
                        // Positions are made relative to the frame's bottom point and pushed
                        // 0.0015 along the face normal, so the overlay sits just off the real
                        // surface. For example, a face with normal (0,0,-1) gets its z reduced by
                        // 0.0015.
                        floats.add((float) (pos.m_123341_() - frame.bottom().f_82479_) + Float.intBitsToFloat(dataVertices[k]) + normal.m_123341_() * 0.0015F);
                        floats.add((float) (pos.m_123342_() - frame.bottom().f_82480_) + Float.intBitsToFloat(dataVertices[k + 1]) + normal.m_123342_() * 0.0015F);
                        floats.add((float) (pos.m_123343_() - frame.bottom().f_82481_) + Float.intBitsToFloat(dataVertices[k + 2]) + normal.m_123343_() * 0.0015F);
                        floats.add((float) normal.m_123341_());
                        floats.add((float) normal.m_123342_());
                        floats.add((float) normal.m_123343_());
                        floats.add(Float.intBitsToFloat(dataVertices[k + 4]));
                        floats.add(Float.intBitsToFloat(dataVertices[k + 5]));
                        // Shade is the level's shade value for the quad's direction and shade
                        // flag, repeated on all six vertices.
                        floats.add(level.m_7717_(quad.m_111306_(), quad.m_111307_()));
                    }
                }
            }
        }
        // Boxed floats are copied into a flat array only once the build finishes.
        float[] result = new float[floats.size()];
        for (int i = 0; i < result.length; i++) result[i] = floats.get(i);
        return result;
    }

    /**
     * Only the two-argument `emission` does work. `bodies` and the one-argument `emission` draw
     * nothing.
     */
    public static RiftMainRenderer.BatchPass passes(List<SageTowerSweep.Draw> draws, double seconds) {
        return new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) {} @Override public void emission(boolean srgb) {}
            @Override public void emission(boolean srgb, boolean bloomOnly) { SageTowerSweep.draw(draws, seconds, srgb, bloomOnly); }
        };
    }

    private static void draw(List<SageTowerSweep.Draw> draws, double seconds, boolean srgb, boolean bloomOnly) {
        // Past this check `bloomOnly` is true, so the `BloomOnly` uniform below is always set to
        // 1.
        if (!bloomOnly || shader == null || draws.isEmpty()) return;
        // Depth testing stays on with depth writes off, so the glow is hidden behind nearer
        // geometry but never occludes anything itself. Culling is off so both sides draw.
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // With factors 1, 1, 0, 1, colour is added onto the target while the target's alpha is
        // kept.
        RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(1, 1, 0, 1);
        AbstractTexture glint = Minecraft.m_91087_().m_91097_().m_118506_(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/enchanted_glint_entity.png"));
        glint.m_117960_(true, false);
        shader.m_173350_("Glint", glint);
        shader.m_173356_("Time").m_5985_((float) seconds);
        shader.m_173356_("BloomOnly").m_5985_(bloomOnly ? 1.0F : 0.0F);
        for (SageTowerSweep.Draw draw : draws) {
            shader.m_173356_("Mvp").m_5679_(draw.frame().mvp());
            shader.m_173356_("Height").m_5985_((float) draw.frame().height());
            // The phase comes from the low 10 bits of the id's hash. For example, a hash of 2050
            // gives 2050 & 1023 = 2, so the phase is 2/1024 ≈ 0.00195.
            shader.m_173356_("Phase").m_5985_((draw.frame().core().towerId().hashCode() & 1023) / 1024.0F);
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
            float[] v = draw.vertices();
            // The normal is written as three generic floats at byte offsets 0, 4 and 8, and the
            // shade as one float at offset 0 of its own element. Each element is closed before the
            // next is written.
            for (int i = 0; i < v.length; i += 9) {
                buffer.m_5483_(v[i], v[i + 1], v[i + 2]);
                for (int n = 0; n < 3; n++) buffer.m_5832_((n * 4), v[i + 3 + n]);
                buffer.m_5751_();
                buffer.m_7421_(v[i + 6], v[i + 7]);
                buffer.m_5832_(0, v[i + 8]);
                buffer.m_5751_();
                buffer.m_5752_();
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /**
     * Cache entry: `checked` is the tick of the last fingerprint check and `vertices` is the last
     * built array, empty until a build yields quads.
     */
    private static final class Mesh {
        SageTowerSurfaceProjection source;
        long checked = Long.MIN_VALUE;
        long fingerprint;
        float[] vertices = new float[0];
    }

    /**
     * Pairs a frame with the vertex array drawn using that frame's matrix, height and tower id.
     */
    public record Draw(SageTowerFrames.Frame frame, float[] vertices) {
    }
}
