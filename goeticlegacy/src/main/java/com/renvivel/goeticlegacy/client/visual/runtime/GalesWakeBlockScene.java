/*
 * Builds a single static mesh from the loaded client blocks in a cube around an origin, then
 * uploads it and replays it into a scene-view capture. build first confirms that every position in
 * a one-block-wider cube is loaded. It then asks a Source to emit each block of the inner cube
 * into a LimitedConsumer, which enforces the vertex and time limits while summing per-block
 * Coverage. buildWorld supplies a Source backed by the client level, and captureWorld rejects
 * meshes whose coverage reports skipped content. It also restores the saved array, buffer and
 * texture-slot state afterwards.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Converts a bounded, already-loaded client world volume into CPU static vertices.
 * The builder cannot request chunks, and every accepted vertex counts toward the
 * vertex ceiling of the given limits. Non-model geometry is counted in the coverage
 * so that callers can reject it rather than silently omit it.
 */
final class GalesWakeBlockScene {
    record Limits(int radius, int vertices, long nanos) {
        Limits {
            // Accepted ranges are a radius of 1 to 32, 4 to 1,000,000 vertices and a strictly
            // positive time budget in nanoseconds; anything else fails at construction.
            if (radius < 1 || radius > 32 || vertices < 4 || vertices > 1_000_000
                    || nanos <= 0) throw new IllegalArgumentException("Invalid terrain capture budget");
        }
    }
    record Coverage(int modelBlocks, int fluidBlocks, int blockEntities, int unsupportedLayers) {
        static final Coverage EMPTY = new Coverage(0, 0, 0, 0);
        /**
         * Adds the counts field by field, so EMPTY is the starting value when folding the
         * per-block results in build.
         */
        Coverage plus(Coverage other) {
            return new Coverage(modelBlocks + other.modelBlocks,
                    fluidBlocks + other.fluidBlocks,
                    blockEntities + other.blockEntities,
                    unsupportedLayers + other.unsupportedLayers);
        }
    }
    /**
     * loaded is asked for every position in the margin cube before any emit call, and emit returns
     * what it wrote or skipped for one position.
     */
    interface Source {
        boolean loaded(BlockPos pos);
        Coverage emit(BlockPos pos, VertexConsumer sink);
    }
    static final class BudgetExceeded extends RuntimeException {
        BudgetExceeded(String message) { super(message); }
    }

    /**
     * Owns the rendered buffer until it is handed to upload or released by close; after either,
     * data is null and bytes and upload throw.
     */
    static final class Mesh implements AutoCloseable {
        private BufferBuilder.RenderedBuffer data;
        final Coverage coverage;
        final int vertices;
        final long elapsedNanos;
        Mesh(BufferBuilder.RenderedBuffer data, Coverage coverage, int vertices, long elapsedNanos) {
            this.data = data;
            this.coverage = coverage;
            this.vertices = vertices;
            this.elapsedNanos = elapsedNanos;
        }
        ByteBuffer bytes() {
            if (data == null) throw new IllegalStateException("Released terrain mesh");
            // Returns a read-only view, so callers cannot write into the mesh through it.
            return data.m_231196_().asReadOnlyBuffer();
        }
        VertexBuffer upload() {
            RenderSystem.assertOnRenderThread();
            if (data == null) throw new IllegalStateException("Released terrain mesh");
            VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder.RenderedBuffer upload = data;
            // Ownership moves out of the mesh before the upload starts, so a later close() does
            // nothing whether the upload succeeds or fails.
            data = null;
            try {
                gpu.m_85921_();
                gpu.m_231221_(upload);
                return gpu;
            } catch (RuntimeException | Error failure) {
                // The partly filled buffer is closed on failure so no buffer object is leaked, and
                // the original exception is rethrown.
                gpu.close();
                throw failure;
            } finally {
                VertexBuffer.m_85931_();
            }
        }
        @Override public void close() {
            if (data != null) { data.m_231200_(); data = null; }
        }
    }

    static Mesh build(Source source, Vec3 origin, Limits limits) {
        return build(source, origin, limits, System::nanoTime);
    }

    /**
     * The clock is injectable so the time budget can be driven deterministically; every time check
     * measures from the single start reading taken below.
     */
    static Mesh build(Source source, Vec3 origin, Limits limits, LongSupplier clock) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(limits);
        Objects.requireNonNull(clock);
        // A NaN or infinite coordinate would make the block position and the later origin-relative
        // offsets meaningless, so it is rejected before any work.
        if (origin == null || !Double.isFinite(origin.f_82479_)
                || !Double.isFinite(origin.f_82480_) || !Double.isFinite(origin.f_82481_)) {
            throw new IllegalArgumentException("Invalid terrain origin");
        }
        long start = clock.getAsLong();
        BlockPos center = BlockPos.m_274446_(origin);
        int r = limits.radius();
        // One block of margin so neighbour lookups of the outer ring stay within loaded data.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-r - 1, -r - 1, -r - 1),
                center.m_7918_(r + 1, r + 1, r + 1))) {
            checkTime(clock, start, limits);
            if (!source.loaded(pos)) throw new IllegalStateException("Terrain capture crosses unloaded data: " + pos);
        }

        // The starting capacity is 32 bytes per allowed vertex, capped at 256 KiB: 4 vertices give
        // 128 bytes, while 10,000 vertices would ask for 320,000 and get 262,144.
        BufferBuilder builder = new BufferBuilder(Math.min(limits.vertices() * 32, 256 * 1024));
        LimitedConsumer sink = new LimitedConsumer(builder, limits, clock, start);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        Coverage coverage = Coverage.EMPTY;
        try {
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-r, -r, -r),
                    center.m_7918_(r, r, r))) {
                // Time is checked once per block and also once per vertex in the sink, so a block
                // that emits nothing still counts against the budget.
                checkTime(clock, start, limits);
                coverage = coverage.plus(source.emit(pos.m_7949_(), sink));
            }
            checkTime(clock, start, limits);
            if (sink.count == 0) throw new IllegalStateException("No supported terrain geometry");
            // The builder runs in QUADS mode, so a count that is not a multiple of four means a
            // quad was left unfinished.
            if (sink.count % 4 != 0) throw new IllegalStateException("Incomplete terrain quad");
            return new Mesh(builder.m_231175_(), coverage, sink.count, clock.getAsLong() - start);
        } catch (RuntimeException | Error failure) {
            // The builder is passed to m_85730_ before any exception escapes, so a budget or
            // validation failure does not leave it in a half-built state.
            builder.m_85730_();
            throw failure;
        }
    }

    private static void checkTime(LongSupplier clock, long start, Limits limits) {
        // The comparison is strict: with a budget of 1,000 ns an elapsed 1,000 passes and 1,001
        // throws. Subtracting the start also keeps the comparison valid across a wrap of the clock
        // value.
        if (clock.getAsLong() - start > limits.nanos()) {
            throw new BudgetExceeded("Terrain capture time budget exceeded");
        }
    }

    static Mesh buildWorld(Minecraft minecraft, Vec3 origin, Limits limits) {
        RenderSystem.assertOnRenderThread();
        net.minecraft.client.multiplayer.ClientLevel level = Objects.requireNonNull(minecraft.f_91073_, "No client world");
        net.minecraft.client.renderer.block.BlockRenderDispatcher dispatcher = minecraft.m_91289_();
        com.mojang.blaze3d.vertex.PoseStack poses = new com.mojang.blaze3d.vertex.PoseStack();
        // The pose stack and random source are shared by every emit call of this build, so the
        // Source must only be used by one build at a time.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(0);
        return build(new Source() {
            @Override public boolean loaded(BlockPos pos) {
                // A position counts as loaded if either level check accepts it.
                return level.m_151570_(pos) || level.m_46805_(pos);
            }
            @Override public Coverage emit(BlockPos pos, VertexConsumer sink) {
                BlockState state = level.m_8055_(pos);
                int fluids = state.m_60819_().m_76178_() ? 0 : 1;
                int entities = state.m_155947_() ? 1 : 0;
                // Blocks that do not render as a model still report their fluid and block-entity
                // counts but add no geometry and no model count.
                if (state.m_60799_() != RenderShape.MODEL) return new Coverage(0, fluids, entities, 0);
                var model = dispatcher.m_110910_(state);
                var data = level.getModelDataManager().getAt(new net.minecraft.world.level.ChunkPos(pos))
                        .getOrDefault(pos, net.minecraftforge.client.model.data.ModelData.EMPTY);
                data = model.getModelData(level, pos, state, data);
                // Reseeding from the state and position makes each block's random choices
                // independent of the order blocks are visited.
                random.m_188584_(state.m_60726_(pos));
                int unsupported = 0;
                for (net.minecraft.client.renderer.RenderType layer : model.getRenderTypes(state, random, data)) {
                    // Only these three render types are drawn into the single mesh; any other
                    // layer is counted as unsupported and skipped rather than drawn.
                    if (layer != net.minecraft.client.renderer.RenderType.m_110451_()
                            && layer != net.minecraft.client.renderer.RenderType.m_110463_()
                            && layer != net.minecraft.client.renderer.RenderType.m_110457_()) {
                        unsupported++;
                        continue;
                    }
                    poses.m_85836_();
                    try {
                        // Vertices are written relative to the unrounded origin: a block at x = 10
                        // with origin x = 8.5 is shifted by 1.5.
                        poses.m_85837_(pos.m_123341_() - origin.f_82479_,
                                pos.m_123342_() - origin.f_82480_,
                                pos.m_123343_() - origin.f_82481_);
                        dispatcher.renderBatched(state, pos, level, poses, sink, true, random, data, layer);
                    } finally {
                        // Popping in finally keeps the shared pose stack balanced even when the
                        // sink throws a budget error mid-block.
                        poses.m_85849_();
                    }
                }
                // A model block counts once even if every one of its layers was unsupported.
                return new Coverage(1, fluids, entities, unsupported);
            }
        }, origin, limits);
    }

    static GalesWakeSceneViewCapture captureWorld(Minecraft minecraft, Vec3 origin, Limits limits,
            net.minecraft.client.renderer.ShaderInstance shader, int size) {
        return captureWorld(minecraft, origin, limits, shader, size, null);
    }

    static GalesWakeSceneViewCapture captureWorld(Minecraft minecraft, Vec3 origin, Limits limits,
            net.minecraft.client.renderer.ShaderInstance shader, int size,
            GalesWakeSceneViewCapture.Replay background) {
        RenderSystem.assertOnRenderThread();
        // These bindings and texture slot 2 are read before anything changes them, so the finally
        // block can put them back however the capture ends.
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int lightSlot = RenderSystem.getShaderTexture(2);
        try (EffectRenderState guard = new EffectRenderState();
             Mesh mesh = buildWorld(minecraft, origin, limits)) {
            // Fluids, block entities and skipped layers are missing from the mesh, so any of them
            // makes the capture fail rather than produce a partial scene.
            if (mesh.coverage.fluidBlocks() > 0 || mesh.coverage.blockEntities() > 0
                    || mesh.coverage.unsupportedLayers() > 0) {
                throw new IllegalStateException("Incomplete terrain capture: " + mesh.coverage);
            }
            minecraft.f_91063_.m_109154_().m_109896_();
            int light = RenderSystem.getShaderTexture(2);
            int atlas = minecraft.m_91097_().m_118506_(
                    net.minecraft.client.renderer.texture.TextureAtlas.f_118259_).m_117963_();
            // The GPU buffer is closed once capture returns, so the terrain replay is only valid
            // inside this capture call.
            try (VertexBuffer gpu = mesh.upload()) {
                GalesWakeSceneViewCapture.Replay terrain = replay(gpu, shader, atlas, light);
                return GalesWakeSceneViewCapture.capture(origin, minecraft.f_91073_.m_46467_(),
                        size, 0.05F, 128.0F, (target, face, projection, view) -> {
                            // The background, if given, is drawn before the terrain for each face.
                            if (background != null) background.draw(target, face, projection, view);
                            terrain.draw(target, face, projection, view);
                        });
            }
        } finally {
            RenderSystem.setShaderTexture(2, lightSlot);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
        }
    }

    static GalesWakeSceneViewCapture.Replay replay(VertexBuffer mesh,
            net.minecraft.client.renderer.ShaderInstance shader, int atlas, int light) {
        // Both texture ids must be positive; a zero or negative id fails when the replay is built,
        // not when it is drawn.
        if (atlas <= 0 || light <= 0) throw new IllegalArgumentException("Missing terrain atlas/lightmap");
        return (target, face, projection, view) -> {
            try {
                shader.m_173350_("SceneAtlas", atlas);
                shader.m_173350_("SceneLight", light);
                mesh.m_85921_();
                mesh.m_253207_(view, projection, shader);
            } finally {
                VertexBuffer.m_85931_();
                shader.m_173362_();
                // Both sampler uniforms are set back to 0 in finally, so the shader does not keep
                // these textures after the draw, including after a failed one.
                shader.m_173350_("SceneAtlas", 0);
                shader.m_173350_("SceneLight", 0);
            }
        };
    }

    /**
     * count holds completed vertices, since it rises only in m_5752_; the vertex limit is checked
     * when the next vertex begins in m_5483_. With a limit of 4, the fifth vertex throws before
     * anything is forwarded.
     */
    private static final class LimitedConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Limits limits;
        private final LongSupplier clock;
        private final long start;
        private int count;

        LimitedConsumer(VertexConsumer delegate, Limits limits, LongSupplier clock, long start) {
            this.delegate = delegate; this.limits = limits; this.clock = clock; this.start = start;
        }
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            if (count >= limits.vertices()) throw new BudgetExceeded("Terrain vertex budget exceeded");
            // The time budget is also checked for every vertex, so one large block cannot run far
            // past the deadline.
            checkTime(clock, start, limits);
            delegate.m_5483_(x, y, z); return this;
        }
        /**
         * The remaining methods forward unchanged, and only m_5752_ touches the count.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { delegate.m_6122_(r,g,b,a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { delegate.m_7421_(u,v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u,v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u,v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x,y,z); return this; }
        @Override public void m_5752_() { delegate.m_5752_(); count++; }
        @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r,g,b,a); }
        @Override public void m_141991_() { delegate.m_141991_(); }
    }
}
