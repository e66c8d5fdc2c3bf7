/*
 * Queues Sage relic visuals and later draws them through the rift surface batch. submit records a
 * pose and timing values while the seal shader is loaded. flush then builds three GPU meshes per
 * queued entry: engraved seal fragments, glowing cubes and lit shards. It draws them in the
 * batch's body and emission passes and finally frees every mesh and empties the queue. register
 * rebuilds the seal shader and drops queued work, so entries from before a shader reload are never
 * drawn with it.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Queues relic geometry and renders it through the rift surface batch. */
public final class SageRelicVisuals {
    /**
     * The mode tags which of the three geometry sets the buffer holds: 3 for seal fragments, 2 for
     * cubes and 4 for shards. draw uses it to pick the shader, depth writes, blending and
     * uniforms.
     */
    private record Mesh(VertexBuffer gpu, int mode) {}

    /**
     * One queued relic. It holds copies of its matrices and timing values, plus the GPU meshes
     * that build fills during flush.
     */
    private static final class Draw {
        final Matrix4f pose;
        final Matrix4f vp;
        final float clock;
        final float age;
        final float remaining;
        final int item;
        /**
         * Each build adds exactly three meshes, one per mode.
         */
        final List<Mesh> meshes = new ArrayList<>(3);

        Draw(Matrix4f pose, float clock, float age, float remaining, boolean healing) {
            this.pose = new Matrix4f(pose);
            this.clock = clock;
            this.age = age;
            this.remaining = remaining;
            this.item = healing ? 1 : 0;
            // The combined projection and model-view matrix is captured at submit time. draw
            // uploads this snapshot as the Mvp uniform instead of the matrices current at flush
            // time.
            this.vp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        }
    }

    private static final List<Draw> QUEUE = new ArrayList<>();
    private static ShaderInstance seal;

    private SageRelicVisuals() {}

    /**
     * Drops the request when the seal shader is not loaded or 64 entries are already queued. It
     * also drops it when remaining is at or below 0.001, because remaining scales every radius and
     * size toward zero.
     */
    static void submit(Matrix4f pose, float clock, float age, float remaining, boolean healing) {
        if (seal != null && QUEUE.size() < 64 && remaining > 1e-3f) {
            QUEUE.add(new Draw(pose, clock, age, remaining, healing));
        }
    }

    /**
     * Closes every GPU buffer before emptying the list, so meshes live only until the end of a
     * single flush.
     */
    static void clear() {
        for (Draw draw : QUEUE) for (Mesh mesh : draw.meshes) mesh.gpu.close();
        QUEUE.clear();
    }

    static void register(RegisterShadersEvent event) throws IOException {
        clear();
        // Nulls the old instance first, so submit rejects work until the new shader's callback
        // assigns seal.
        seal = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("sage_relic_seal"),
                SageDeathVisuals.FORMAT), s -> seal = s);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Every mesh is built before the batch call, and the finally block frees them even if building
     * or rendering throws.
     */
    static void flush() {
        if (QUEUE.isEmpty()) return;
        try {
            for (Draw draw : QUEUE) build(draw);
            RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(),
                    (noise, cracks) -> new RiftMainRenderer.BatchPass() {
                        // The body pass draws every mesh with emission off.
                        @Override public void bodies(boolean strict) {
                            SageRelicVisuals.draw(strict, false, noise, cracks);
                        }
                        @Override public void emission(boolean strict) {}
                        @Override
                        public void emission(boolean strict, boolean separate) {
                            // Only the two-argument emission callback draws, and only when
                            // separate is true. The one-argument overload does nothing.
                            if (separate) SageRelicVisuals.draw(strict, true, noise, cracks);
                        }
                    });
        } finally { clear(); }
    }

    private static void draw(boolean strict, boolean receipt, int noise, int cracks) {
        for (Draw draw : QUEUE) for (Mesh mesh : draw.meshes) {
            ShaderInstance shader = mesh.mode == 3 ? seal
                    : mesh.mode == 4 ? SageDeathVisuals.shardShader()
                    : SageDeathVisuals.lightShader();
            if (shader == null) continue;
            RenderSystem.enableDepthTest();
            // Depth is written only for shard meshes in the body pass. The seal and cube layers
            // test depth but leave it unchanged, and the emission pass writes nothing.
            RenderSystem.depthMask(!receipt && mesh.mode == 4);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Cube meshes use their own separate blend factors. The other two modes use the
            // default blend.
            if (mesh.mode == 2) RenderSystem.blendFuncSeparate(770, 1, 0, 1);
            else RenderSystem.defaultBlendFunc();
            shader.m_173356_("Mvp").m_5679_(draw.vp);
            // Seals run their clock faster and offset it by item. With clock 10 and item 1, seals
            // get 10*0.55+20+1.7 = 27.2, while the other modes get 10*0.45+20 = 24.5.
            shader.m_173356_("Time").m_5985_(mesh.mode == 3 ? draw.clock * 0.55f + 20f + draw.item * 1.7f
                    : draw.clock * 0.45f + 20f);
            shader.m_173356_("OutputSrgb").m_5985_(strict ? 1f : 0f);
            shader.m_173356_("extract").m_5985_(receipt ? 1f : 0f);
            shader.m_173356_("RenderEmission").m_5985_(receipt ? 1f : 0f);
            shader.m_173356_("Mode").m_5985_(2f);
            shader.m_173356_("DeathSurge").m_5985_(0f);
            shader.m_173350_("Noise", noise);
            shader.m_173350_("Cracks", cracks);
            if (mesh.mode == 3) {
                shader.m_173356_("Sweep").m_5985_(0.32f);
                shader.m_173356_("Response").m_5985_(0.35f);
                shader.m_173356_("Local").m_5985_(0.7f);
                // The healing item (item 1) tints the seal warm (1.2, 1.08, 0.76). Otherwise the
                // tint leans blue (0.87, 0.78, 1.2).
                shader.m_173356_("RelicTint").m_5889_(draw.item == 0 ? 0.87f : 1.2f, draw.item == 0 ? 0.78f : 1.08f,
                        draw.item == 0 ? 1.2f : 0.76f);
                ResourceLocation engraving = id("textures/entity/sage/seal_engraving.png");
                TextureManager textures = Minecraft.m_91087_().m_91097_();
                textures.m_174784_(engraving);
                shader.m_173350_("Engraving", textures.m_118506_(engraving).m_117963_());
            }
            RenderSystem.setShader(() -> shader);
            try {
                mesh.gpu.m_85921_();
                mesh.gpu.m_253207_(RenderSystem.getModelViewMatrix(),
                        RenderSystem.getProjectionMatrix(), shader);
            } finally { VertexBuffer.m_85931_(); }
        }
    }

    private static void build(Draw draw) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // settle rises from 0 toward 1 over the first 1.8 units of age. Its complement pushes
        // parts outward and downward while the relic is young.
        float settle = SageDeathVisuals.smooth(0f, 1.8f, draw.age);
        // The second term saturates at age 1.8. It adds 0.18*(1-exp(-3.24)), about 0.173 rad, on
        // top of the steady 0.105 rad per clock unit.
        float orbit = 0.105f * draw.clock + 0.18f
                * (1f - (float) Math.exp(-Math.min(draw.age, 1.8f) * 1.8f));
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, SageDeathVisuals.FORMAT);
        // Six engraved seal fragments orbiting the relic
        for (int body = 0; body < 6; body++) {
            // Fragments sit 60 degrees apart. The healing item rotates the whole ring by 0.18 rad.
            float side = body * 3.1415927f / 3f + (draw.item == 1 ? 0.18f : 0f);
            float angle = side + orbit;
            // The base radius steps through 0.48, 0.515 and 0.55 by body%3, then the unsettled
            // term is added. For body 0 at full remaining and full settle, the radius is 0.48.
            float radius = (0.48f + (body % 3) * 0.035f + (1f - settle) * (1.1f + body * 0.11f))
                    * draw.remaining;
            Vector3f centre = new Vector3f((float) Math.cos(angle) * radius,
                    (float) Math.sin(angle * 1.15f + side * 0.3f) * 0.3f * draw.remaining
                            - (1f - settle) * 0.3f,
                    (float) Math.sin(angle) * radius * 0.82f);
            Matrix4f model = new Matrix4f(draw.pose).translate(centre)
                    .rotateXYZ((body % 2 == 1 ? 0.35f : -0.28f)
                                    + (float) Math.sin(draw.clock * 0.22f + side) * 0.12f,
                            -angle + 0.6f, (float) Math.sin(angle + side) * 0.28f)
                    .scale((0.86f + 0.14f * settle) * (0.2f + 0.8f * draw.remaining));
            float[] crop = CROPS[body];
            // The seven outline points are fanned from point 0 into five triangles, giving 15
            // vertices per fragment.
            for (int t = 1; t < OUTLINE.length - 1; t++) for (int v : new int[]{0, t, t + 1}) {
                // Outline points are mapped into this fragment's crop rectangle of the engraving
                // texture, and that point becomes the UV.
                float u = crop[0] + (crop[2] - crop[0]) * OUTLINE[v][0];
                float w = crop[1] + (crop[3] - crop[1]) * OUTLINE[v][1];
                // The position is the UV centred on the crop and scaled by 1.1, with the vertical
                // axis flipped so texture-down becomes model-down.
                Vector3f p = model.transformPosition(new Vector3f(
                        (u - (crop[0] + crop[2]) * 0.5f) * 1.1f,
                        ((crop[1] + crop[3]) * 0.5f - w) * 1.1f, 0f));
                vertex(builder, p, 1f, 0f, 0f, 1f, u, w);
            }
        }
        finish(draw, builder, 3);

        // Small glowing cubes drifting around the relic
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, SageDeathVisuals.FORMAT);
        for (int i = 0; i < 44; i++) {
            Grain grain = GRAINS[draw.item][i];
            // Odd grains orbit faster: 0.305 rad per clock unit instead of 0.25.
            float angle = grain.phase + draw.clock * (0.25f + (i % 2) * 0.055f);
            float radius = (0.44f + grain.jitter * 0.2f + (1f - settle) * 0.65f) * draw.remaining;
            Matrix4f model = new Matrix4f(draw.pose).translate((float) Math.cos(angle) * radius,
                    (float) Math.sin(angle + (i % 2) * 1.8f) * 0.24f * draw.remaining,
                    (float) Math.sin(angle) * radius * 0.72f).rotateXYZ(angle, grain.phase, angle * 0.4f)
                    .scale(grain.size * (0.3f + 0.7f * (float) Math.pow(0.5 + 0.5 * Math.sin(
                            grain.phase * 1.7f + draw.clock * 0.7f), 2)) * (0.65f + 0.35f * settle)
                            * draw.remaining);
            // The warm colour marks every third grain for item 0 (i = 0, 3, 6...). For item 1 it
            // marks the other two thirds.
            boolean chapters = draw.item == 0 ? i % 3 == 0 : i % 3 != 0;
            // Each cube has six faces of two triangles, which is 36 vertices per grain and 1584
            // for all 44.
            for (int axis = 0; axis < 3; axis++) for (int sign : new int[]{-1, 1}) {
                for (int k : new int[]{0, 1, 2, 0, 2, 3}) {
                    // The axis component fixes the face, and k walks its four corners in the order
                    // 0,1,2 / 0,2,3.
                    Vector3f corner = new Vector3f().setComponent(axis, 0.5f * sign)
                            .setComponent((axis + 1) % 3, k == 0 || k == 3 ? -0.5f : 0.5f)
                            .setComponent((axis + 2) % 3, k < 2 ? -0.5f : 0.5f);
                    vertex(builder, model.transformPosition(corner), chapters ? 1.5f : 0.65f,
                            chapters ? 0.95f : 0.26f, chapters ? 0.35f : 1.7f, 1f, 0f, 0f);
                }
            }
        }
        finish(draw, builder, 2);

        // Lit shard triangles; the alpha channel carries the material index
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, SageDeathVisuals.SHARD_FORMAT);
        for (int i = 0; i < 8; i++) {
            float base = i / 8f * 3.1415927f * 2f;
            float angle = base + draw.clock * 0.18f;
            float radius = (0.5f + (1f - settle) * 0.9f) * draw.remaining;
            Matrix4f model = new Matrix4f(draw.pose).translate((float) Math.cos(angle) * radius,
                    (float) Math.sin(angle + base) * 0.27f,
                    (float) Math.sin(angle) * radius * 0.8f).rotateXYZ(angle * 0.7f, base + angle * 0.25f,
                    angle * 0.35f).scale((0.035f + (i % 4) * 0.009f) * draw.remaining);
            Vector3f normal = model.transformDirection(new Vector3f(0f, 0f, 1f)).normalize();
            // The material index comes from item and i. For item 0: i%3==0 gives 0, otherwise
            // 1+i%2, so i=4 gives 1 and i=5 gives 2. For item 1 it is 1 when i%3==0, else 3. It is
            // stored as type/12 in alpha.
            int type = draw.item == 0 ? i % 3 == 0 ? 0 : 1 + i % 2 : i % 3 == 0 ? 1 : 3;
            float[][] corners = {{-0.62f, -0.48f}, {0.68f, -0.35f}, {-0.05f, 0.72f}};
            for (int v = 0; v < 3; v++) {
                Vector3f p = model.transformPosition(new Vector3f(corners[v][0], corners[v][1], 0f));
                builder.m_5483_(p.x, p.y, p.z);
                // Each triangle corner gets a one-hot colour, so the three channels identify
                // corners 0, 1 and 2.
                color(builder, v == 0 ? 1f : 0f, v == 1 ? 1f : 0f, v == 2 ? 1f : 0f, type / 12f);
                builder.m_5601_(normal.x, normal.y, normal.z).m_5752_();
            }
        }
        finish(draw, builder, 4);
    }

    private static void color(BufferBuilder builder, float c0, float c1, float c2, float c3) {
        // The four colour floats go into consecutive 4-byte slots at offsets 0, 4, 8 and 12 before
        // the element advances.
        builder.m_5832_(0, c0);
        builder.m_5832_(4, c1);
        builder.m_5832_(8, c2);
        builder.m_5832_(12, c3);
        builder.m_5751_();
    }

    private static void vertex(BufferBuilder builder, Vector3f p, float c0, float c1, float c2,
                               float c3, float u, float v) {
        builder.m_5483_(p.x, p.y, p.z);
        color(builder, c0, c1, c2, c3);
        builder.m_7421_(u, v).m_5752_();
    }

    /**
     * Ends the current builder batch and uploads it into a new dynamic VertexBuffer tagged with
     * the mode. Ownership passes to draw.meshes, and clear closes it.
     */
    private static void finish(Draw draw, BufferBuilder builder, int mode) {
        BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
        VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        try {
            gpu.m_85921_();
            gpu.m_231221_(mesh);
            draw.meshes.add(new Mesh(gpu, mode));
        } finally { VertexBuffer.m_85931_(); }
    }

    /**
     * One texture rectangle (u0, v0, u1, v1) per seal fragment, indexed by body 0 to 5.
     */
    private static final float[][] CROPS = {
            {0.025f, 0.025f, 0.34f, 0.16f}, {0.66f, 0.045f, 0.975f, 0.21f},
            {0.04f, 0.67f, 0.23f, 0.975f}, {0.74f, 0.7f, 0.975f, 0.96f},
            {0.27f, 0.025f, 0.68f, 0.115f}, {0.35f, 0.81f, 0.74f, 0.975f}
    };
    /**
     * Seven normalized points outlining a fragment, consumed as a triangle fan around point 0.
     */
    private static final float[][] OUTLINE = {
            {0.03f, 0.12f}, {0.88f, 0f}, {1f, 0.38f}, {0.92f, 0.77f},
            {0.72f, 1f}, {0.1f, 0.89f}, {0f, 0.58f}
    };
    private record Grain(float phase, float jitter, float size) {}

    /**
     * Fixed per-item grain parameters from a seeded sequence, so every relic of an item shows the
     * same grain layout.
     */
    private static final Grain[][] GRAINS = new Grain[2][44];
    static {
        long[] state = {241024L};
        // Each grain consumes three draws: phase in radians, jitter, and size between 0.008 and
        // 0.020.
        for (int i = 0; i < 66; i++) random(state); // discard draws to offset the sequence
        for (int item = 0; item < 2; item++) {
            for (int i = 0; i < 44; i++) {
                GRAINS[item][i] = new Grain(random(state) * 3.1415927f * 2f, random(state),
                        0.008f + random(state) * 0.012f);
            }
            for (int i = 0; i < 8; i++) random(state); // skip eight draws per item
        }
    }

    /**
     * One 32-bit linear congruential step. The returned value is the new state as a fraction of
     * 2^32.
     */
    private static float random(long[] state) {
        state[0] = (1664525L * state[0] + 1013904223L) & 0xFFFFFFFFL;
        return state[0] / 4294967296f;
    }
}
