/*
 * Draws a timed death effect. Callers queue up to four frames with submit, each holding anchor
 * points, a model matrix, an age and a yaw. flush turns every queued frame into GPU meshes: an
 * engraved cube that shatters at age 9, light rays, orbiting shards and cubes, and glare quads. It
 * hands RiftMainRenderer a batch pass whose callbacks draw those meshes, renders two relic items
 * per frame, then frees every mesh. Shared static state is the FRAME queue, the three shaders set
 * through register, and the seeded PARTICLES table; submit drops frames until all three shaders
 * exist.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.renderer.SageRelicRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Geometry pool for the Sage death effect, queued through submit and drawn in one batch on flush. */
public final class SageDeathVisuals {
    /**
     * Layout for the seal, light and glare meshes. Colour is four raw floats rather than bytes, so
     * channel values above 1, such as 3.2 for gold rays, reach the shader as written.
     */
    static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("UV0", DefaultVertexFormat.f_85806_).build());

    /**
     * Same position and float colour as FORMAT plus a normal; only the 168 shard triangles in
     * buildParticles use it, through the shard shader.
     */
    static final VertexFormat SHARD_FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("Normal", DefaultVertexFormat.f_85809_)
            .put("Padding", DefaultVertexFormat.f_85810_).build());

    /**
     * Frames queued for the next flush. Each frame owns the meshes built for it, and clearFrame
     * empties the list after every flush.
     */
    private static final List<Frame> FRAME = new ArrayList<>(4);
    /**
     * All three stay null until register's callbacks fire; submit refuses frames while any is
     * null.
     */
    private static ShaderInstance seal;
    private static ShaderInstance light;
    private static ShaderInstance shard;

    /**
     * Two triangles over a quad's corners 0 to 3. The builders put corners 1 and 2 on the high u
     * side and corners 2 and 3 on the high v side.
     */
    private static final int[] TRI = {0, 1, 2, 0, 2, 3};
    /**
     * Cube tiles (face*16 + x*4 + y, range 0 to 95) that get glare patches 6 to 9; for example 41
     * is face 2, x 2, y 1.
     */
    private static final int[] GLARE_PATCH = {7, 26, 41, 74};
    /**
     * Ray indices (0 to 35) that get glare patches 10 to 15.
     */
    private static final int[] GLARE_RAY = {0, 3, 7, 10, 14, 17};

    private SageDeathVisuals() {
    }

    /**
     * birth is the age before which the particle is hidden and after which it travels out; jitter
     * is in [0,1) and, above 0.91, makes it drift; phase is in [0,6.28); part picks anchors 0 to 5
     * as the start point.
     */
    private static record Particle(float birth, float size, float jitter, float phase, int part) {
    }

    static ShaderInstance lightShader() {
        return light;
    }

    static ShaderInstance shardShader() {
        return shard;
    }

    static boolean isEmpty() {
        return FRAME.isEmpty();
    }

    /**
     * Each mesh's GPU buffer is closed before its frame is dropped, so no buffer outlives the
     * flush that built it.
     */
    static void clearFrame() {
        for (Frame frame : FRAME) {
            for (Mesh mesh : frame.meshes) {
                mesh.close();
            }
        }
        FRAME.clear();
    }

    /**
     * Same as clearFrame; register calls it before the shaders are replaced.
     */
    static void clearPool() {
        clearFrame();
    }

    /**
     * mode sets both the blend and depth state in draw and the shader's Mode value: 0 light rays,
     * 1 glare, 2 particle cubes, 3 seal cube, 4 shards.
     */
    private static record Mesh(VertexBuffer gpu, ShaderInstance shader, int mode) implements AutoCloseable {
        @Override
        public void close() {
            gpu.close();
        }
    }

    /**
     * anchors is stored as passed, with no copy, and indices 0 to 5 are read (core, glare axis,
     * particle starts, glare patches), so the array needs at least six entries.
     */
    private static final class Frame {
        final Vector3f[] anchors;
        final Matrix4f upright;
        final Matrix4f vp;
        final float age;
        final float yaw;
        final List<Mesh> meshes = new ArrayList<>(6);

        Frame(Vector3f[] anchors, Matrix4f model, float age, float yaw) {
            this.anchors = anchors;
            this.age = age;
            this.yaw = yaw;
            // All geometry is built in this local space: the model lifted 1.501 on Y, then flipped
            // on X and Y.
            this.upright = new Matrix4f(model).translate(0.0F, 1.501F, 0.0F).scale(-1.0F, -1.0F, 1.0F);
            // Projection times model-view is captured when submit runs, so draw uses those
            // matrices and not the ones current at flush.
            this.vp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        }

        /**
         * Applies upright's rotation and scale but not its translation, then adds anchors[0], so
         * the local origin is the core anchor rather than the model origin.
         */
        Vector3f offset(Vector3f relative) {
            return upright.transformDirection(relative).add(anchors[0]);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Frames are silently dropped when any shader is missing, when four are already queued, or
     * when age is outside [0, 11.1).
     */
    public static void submit(Vector3f[] anchors, Matrix4f model, float age, float vesselYaw) {
        if (seal == null || light == null || shard == null || FRAME.size() >= 4
                || age < 0.0F || age >= 11.1F) {
            return;
        }
        FRAME.add(new Frame(anchors, model, age, vesselYaw));
    }

    /**
     * Clamped Hermite step from 0 at a to 1 at b. For example smooth(7.5, 9, 8.25) gives t = 0.5
     * and 0.25 * (3 - 1) = 0.5. Every call here passes a < b.
     */
    static float smooth(float a, float b, float x) {
        float t = Math.max(0.0F, Math.min(1.0F, (x - a) / (b - a)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Every frame's meshes are built before the batch renderer calls back, then relics are
     * rendered. The finally block clears the frames even when a step throws, so meshes are always
     * freed.
     */
    static void flush() {
        if (FRAME.isEmpty()) {
            return;
        }
        try {
            for (Frame frame : FRAME) {
                build(frame);
            }
            // The renderer supplies noise and cracks texture ids to each callback. draw renders a
            // mesh only when its emission and relicPass flags are equal, so only bodies and the
            // two-argument emission with relicPass true produce output.
            RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
                @Override
                public void bodies(boolean srgb) {
                    SageDeathVisuals.draw(srgb, false, false, noise, cracks);
                }

                @Override
                public void emission(boolean srgb) {
                    SageDeathVisuals.draw(srgb, true, false, noise, cracks);
                }

                @Override
                public void emission(boolean srgb, boolean relicPass) {
                    SageDeathVisuals.draw(srgb, true, relicPass, noise, cracks);
                }
            });
            renderRelics();
        } finally {
            clearFrame();
        }
    }

    /**
     * For each mesh, sets the GL state from its mode, fills the shader values, and draws the mesh
     * with the frame's captured vp.
     */
    private static void draw(boolean srgb, boolean emission, boolean relicPass, int noise, int cracks) {
        for (Frame frame : FRAME) {
            for (Mesh mesh : frame.meshes) {
                ShaderInstance shader = mesh.shader;
                int mode = mesh.mode;
                // Modes 0 to 2 add colour scaled by alpha while leaving destination alpha
                // untouched (ZERO, ONE on alpha); modes 3 and 4 use standard alpha blending.
                boolean additive = mode == 0 || mode == 1 || mode == 2;
                boolean translucentPass = mode == 4;
                if (emission && !relicPass || !emission && relicPass) {
                    continue;
                }
                RenderSystem.enableDepthTest();
                // Only shards in a non-emission pass write depth; every other mesh tests depth
                // without writing it.
                RenderSystem.depthMask(!emission && translucentPass);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                if (additive) {
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE,
                            GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.defaultBlendFunc();
                }
                // Glare skips the depth test so it shows through occluders.
                if (mode == 1) {
                    RenderSystem.disableDepthTest();
                }
                shader.m_173356_("Mvp").m_5679_(frame.vp);
                // Time is age + 20, slowed to 0.45 for shards: at age 2 that is 22, or 9.9 for
                // shards.
                shader.m_173356_("Time").m_5985_((frame.age + 20.0F) * (translucentPass ? 0.45F : 1.0F));
                shader.m_173356_("FlowTime").m_5985_((frame.age + 20.0F) * 0.24F);
                shader.m_173356_("Age").m_5985_(frame.age);
                shader.m_173356_("Mode").m_5985_(mode);
                shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0F : 0.0F);
                shader.m_173356_("extract").m_5985_(relicPass ? 1.0F : 0.0F);
                shader.m_173356_("RenderEmission").m_5985_(relicPass ? 1.0F : 0.0F);
                shader.m_173356_("RelicTint").m_5889_(1.0F, 1.0F, 1.0F);
                // Peaks at 0.65 around age 9. At age 8.25 the rise is 0.5, giving 0.325; after
                // 9.70 it is 0.
                shader.m_173356_("DeathSurge").m_5985_(0.65F
                        * smooth(7.50F, 9.0F, frame.age)
                        * (1.0F - smooth(9.05F, 9.70F, frame.age)));
                shader.m_173350_("Noise", noise);
                shader.m_173350_("Cracks", cracks);
                // Only the seal cube (mode 3) receives the engraving texture.
                if (mode == 3) {
                    TextureManager textures = Minecraft.m_91087_().m_91097_();
                    ResourceLocation key = id("textures/entity/sage/seal_engraving.png");
                    textures.m_174784_(key);
                    shader.m_173350_("Engraving", textures.m_118506_(key).m_117963_());
                }
                RenderSystem.setShader(() -> shader);
                try {
                    mesh.gpu.m_85921_();
                    mesh.gpu.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
                } finally {
                    VertexBuffer.m_85931_();
                }
            }
        }
    }

    /**
     * Builds up to five meshes for one frame: the seal cube (age < 10.25), the rays while
     * lightWindow is positive, two particle meshes (age < 10.3) and the glare (9 to 10.12).
     * Sections that produce nothing are dropped in finish.
     */
    private static void build(Frame frame) {
        float age = frame.age;
        // One shared builder: each section begins a format and finish ends it, so sections must
        // not interleave.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        if (age < 10.25F) {
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
            // 6 faces × 4 × 4 = 96 tiles at distance 2.35 from the centre, each 4.46 / 4 = 1.115
            // wide. Jitter applies only before age 9.
            Matrix4f cube = cubeMatrix(frame, age < 9.0F);
            for (int face = 0; face < 6; face++) {
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 4; y++) {
                        // axis is the coordinate held constant on this face; a and b are the other
                        // two (axis 0 → 1,2; axis 1 → 0,2; axis 2 → 0,1). Even faces sit on the
                        // negative side.
                        int axis = face / 2;
                        int direction = face % 2 == 0 ? -1 : 1;
                        int a = axis == 0 ? 1 : 0;
                        int b = axis == 2 ? 1 : 2;
                        // For example face 2, x 2, y 1 gives 41.
                        int patch = face * 16 + x * 4 + y;
                        Vector3f centre = new Vector3f()
                                .setComponent(axis, direction * 2.35F)
                                .setComponent(a, ((x + 0.5F) / 4.0F - 0.5F) * 4.46F)
                                .setComponent(b, ((y + 0.5F) / 4.0F - 0.5F) * 4.46F);
                        Matrix4f local = new Matrix4f(cube);
                        // Before age 9 burst is 0: outward is 0, the rotation is zero and the
                        // scale is 1, so the translate pair cancels and each tile stays in place
                        // on the cube.
                        float burst = Math.max(0.0F, age - 9.0F);
                        // At burst 0.1: exp(-1.1) ≈ 0.333, so 7.5 * 0.667 + 0.18 ≈ 5.18. Each
                        // patch then scales this by 0.85 to 1.12 according to patch % 7.
                        float shardTravel = 7.5F * (1.0F - (float) Math.exp(-burst * 11.0F)) + burst * 1.8F;
                        Vector3f outward = new Vector3f(centre).normalize().mul(shardTravel * (0.85F + patch % 7 * 0.045F));
                        local.translate(new Vector3f(centre).add(outward).add(0.0F,
                                burst * 0.6F - burst * burst * 0.7F, 0.0F));
                        // The rotation sits between translate(centre) and translate(-centre), so
                        // each tile spins about its own centre; spin rates vary by patch.
                        local.rotateXYZ(
                                burst * ((patch % 3 - 1) * 8.0F),
                                burst * ((3 + patch % 4) * 2.0F),
                                burst * (patch % 2 == 1 ? 7.0F : -7.0F));
                        // Tiles shrink to nothing between burst 0.65 and 1.25 (age 9.65 to 10.25),
                        // when this section stops being built.
                        float gone = 1.0F - smooth(0.65F, 1.25F, burst);
                        local.scale(gone);
                        local.translate(new Vector3f(centre).negate());
                        for (int index : TRI) {
                            // v is flipped when written, so the texture's top row maps to high v.
                            float u = (x + (index == 0 || index == 3 ? 0 : 1)) / 4.0F;
                            float v = (y + (index < 2 ? 0 : 1)) / 4.0F;
                            Vector3f object = new Vector3f()
                                    .setComponent(axis, direction * 2.35F)
                                    .setComponent(a, (u - 0.5F) * 4.46F)
                                    .setComponent(b, (v - 0.5F) * 4.46F);
                            // The colour slot carries 1 followed by the face's outward axis: face
                            // 3 (axis 1, positive) writes (1, 0, 1, 0).
                            vertex(buffer, local.transformPosition(object), 1.0F,
                                    axis == 0 ? direction : 0.0F, axis == 1 ? direction : 0.0F,
                                    axis == 2 ? direction : 0.0F, u, 1.0F - v);
                        }
                    }
                }
            }
            finish(frame, buffer, seal, 3);
        }

        // Rises from age 2.6 to 5.4 and fades from 9.0 to 9.9; outside that range the section is
        // skipped.
        float lightWindow = smooth(2.60F, 5.4F, age) * (1.0F - smooth(9.00F, 9.90F, age));
        if (lightWindow > 0.0001F) {
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
            // Each of the 36 rays is two crossed triangles fanning from the core anchor to the ray
            // tip.
            for (int ray = 0; ray < 36; ray++) {
                Vector3f direction = rayDirection(ray, age);
                // rayDirection always has a horizontal part of 0.8 before normalising, so it is
                // never parallel to up and this cross product never collapses.
                Vector3f lateralA = new Vector3f(direction).cross(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
                Vector3f lateralB = new Vector3f(direction).cross(lateralA);
                // Base length is 6.5 to 10.01 (ray % 4 × 1.17), scaled by lightWindow with a
                // flicker of ±3%.
                float length = (6.5F + ray % 4 * 1.17F) * lightWindow * (0.97F
                        + 0.03F * (float) Math.sin((age + 20.0F) * 0.9 + ray));
                for (Vector3f lateral : new Vector3f[] {lateralA, lateralB}) {
                    Vector3f endpoint = frame.offset(new Vector3f(direction).mul(length));
                    Vector3f width = frame.upright.transformDirection(new Vector3f(lateral).mul(0.21F));
                    // Every third ray (12 of 36) is gold. Alpha is 0.72 × lightWindow, and v runs
                    // from 0 at the core to 1 at the tip.
                    boolean gold = ray % 3 == 0;
                    for (int index = 0; index < 3; index++) {
                        Vector3f point = index == 0 ? frame.anchors[0]
                                : new Vector3f(endpoint).fma(index == 1 ? -1.0F : 1.0F, width);
                        vertex(buffer, point, gold ? 3.2F : 1.7F, gold ? 1.65F : 0.28F, gold ? 0.35F : 3.6F,
                                0.72F * lightWindow, 0.5F, index == 0 ? 0.0F : 1.0F);
                    }
                }
            }
            finish(frame, buffer, light, 0);
        }

        // Particles outlive the seal slightly; glare covers the burst from age 9 to 10.12.
        if (age < 10.3F) {
            buildParticles(frame, buffer);
        }
        if (age >= 9.0F && age < 10.12F) {
            buildGlare(frame, buffer);
        }
    }

    /**
     * Places the cube at anchors[0] plus a jitter that grows with panic and with agony cubed, and
     * turns it to 0 past 8.99 to 9.03 or when stabilising is false. At age 8.25: panic 0.972,
     * agony 0.5, so danger ≈ 0.002 + 0.0078 + 0.0094 ≈ 0.019.
     */
    private static Matrix4f cubeMatrix(Frame frame, boolean stabilising) {
        float age = frame.age;
        float time = age + 20.0F;
        float panic = smooth(1.50F, 9.0F, age);
        float agony = smooth(7.5F, 9.0F, age);
        float danger = stabilising ? (0.002F + 0.008F * panic + 0.075F * (float) Math.pow(agony, 3.0))
                * (1.0F - smooth(8.99F, 9.03F, age)) : 0.0F;
        Vector3f jitter = new Vector3f(
                (float) Math.sin(time * 43.0F) * danger,
                0.20F + (float) Math.sin(time * 51.0F + 0.7) * danger * 0.60F,
                (float) Math.sin(time * 47.0F + 2.0F) * danger);
        Matrix4f matrix = new Matrix4f(frame.upright);
        matrix.setTranslation(frame.offset(jitter));
        // Y rotation grows with time until time reaches 29 (age 9) and then stays at 1.045 rad; at
        // age 0 it is 0.82.
        Vector3f base = new Vector3f(0.56F, 0.32F + Math.min(time, 29.0F) * 0.025F, 0.39F);
        base.x += (float) Math.sin(time * 39.0F) * danger;
        base.y += (float) Math.sin(time * 41.0F) * danger;
        base.z += (float) Math.sin(time * 46.0F) * danger;
        matrix.rotateXYZ(base.x, base.y, base.z);
        // Scale grows from 0.24 to 0.432 as panic reaches 1, so the tile plane at 2.35 sits
        // between 0.56 and 1.01 from the centre before model scale.
        matrix.scale(0.24F * (1.0F + panic * 0.80F));
        return matrix;
    }

    /**
     * Rays 0 to 17 form the upper ring and 18 to 35 the lower one. Successive points step 2.399963
     * rad apart, and the whole set turns 0.12 rad per age unit.
     */
    private static Vector3f rayDirection(int ray, float age) {
        int ring = ray / 18;
        int point = ray % 18;
        float angle = point * 2.399963F + (age + 20.0F) * 0.12F;
        // Vertical component before normalising is 0.18 + (ray % 6) × 0.16, which ranges from 0.18
        // to 0.98.
        return new Vector3f((float) Math.cos(angle) * 0.80F, (ring == 0 ? 1 : -1) * (0.18F + ray % 6 * 0.16F),
                (float) Math.sin(angle) * 0.80F).normalize();
    }

    /**
     * The fixed seed gives the same layout every run and every frame. Entries 0 to 167 are shards
     * sized 0.08 to 0.2; entries 168 to 431 are cubes sized 0.018 to 0.041. Births range from 0.45
     * to 2.1.
     */
    private static final Particle[] PARTICLES = particles();

    private static Particle[] particles() {
        Random random = new Random(221022L);
        Particle[] particles = new Particle[432];
        for (int index = 0; index < particles.length; index++) {
            particles[index] = new Particle(
                    0.45F + random.nextFloat() * 1.65F,
                    index < 168 ? 0.08F + random.nextFloat() * 0.12F : 0.018F + random.nextFloat() * 0.023F,
                    random.nextFloat(), random.nextFloat() * 6.28F, random.nextInt(6));
        }
        return particles;
    }

    /**
     * Two interleaved rings (even and odd index, offset by π and tilted opposite ways) orbit in
     * local space. Orbit progress freezes at age 9, and the radius of 2 ± 0.34 plus up to 0.22
     * shrinks by up to 12% over ages 7.5 to 9.
     */
    private static Vector3f particlePosition(Frame frame, int index) {
        Particle particle = PARTICLES[index];
        float age = frame.age;
        float progress = Math.min(age, 9.0F);
        float angle = index % 2 * 3.1415927F + progress * 0.54F - particle.jitter * 2.7F + particle.phase * 0.065F;
        float radius = 2.0F + (float) Math.sin(angle * 2.0F + index % 2) * 0.34F + particle.jitter * 0.22F;
        radius *= 1.0F - Math.min(1.0F, smooth(7.5F, 9.0F, age) * 0.12F);
        float tilt = index % 2 == 0 ? 0.42F : -0.38F;
        Vector3f local = new Vector3f(
                (float) Math.cos(angle) * radius,
                0.45F + (float) Math.sin(angle + index % 2 * 0.8F) * radius * tilt,
                (float) Math.sin(angle) * radius * 0.78F);
        local.x += (float) Math.sin(angle * 3.0F + particle.phase) * 0.06F;
        local.z += (float) Math.cos(angle * 2.0F + particle.phase) * 0.06F;
        // Only particles with jitter above 0.91 rise and spread from age 5 and 6; jitter 0.96
        // gains up to 0.5 of height by age 11.
        if (particle.jitter > 0.91F) {
            float due = smooth(5.0F, 11.0F, age) * (particle.jitter - 0.91F) * 10.0F;
            local.y += due;
            local.fma(smooth(6.0F, 11.0F, age) * 0.70F, new Vector3f(local).normalize());
        }
        // Burst push: at burst 0.1, exp(-1.2) ≈ 0.301, so the push is 0.699 × (1.6 + 0.9j) + 0.065
        // outward, plus extra lift.
        if (age >= 9.0F) {
            float burst = age - 9.0F;
            float shard = 1.6F + particle.jitter * 0.9F;
            float push = shard * (1.0F - (float) Math.exp(-burst * 12.0F)) + burst * 0.65F;
            local.fma(push, new Vector3f(local).normalize());
            local.y += burst * (0.22F + particle.jitter * 0.38F);
        }
        Vector3f absolute = frame.offset(local);
        // Travel runs from 0 at birth to 1 at birth + 1.65, so each particle slides from its start
        // anchor onto its orbit position.
        float transit = smooth(0.0F, 1.65F, age - particle.birth);
        return new Vector3f(frame.anchors[particle.part]).lerp(absolute, transit);
    }

    /**
     * Emits two meshes: shards in SHARD_FORMAT for the shard shader (mode 4), then cubes in FORMAT
     * for the light shader (mode 2).
     */
    private static void buildParticles(Frame frame, BufferBuilder buffer) {
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, SHARD_FORMAT);
        for (int index = 0; index < 168; index++) {
            Particle particle = PARTICLES[index];
            if (frame.age < particle.birth) {
                continue;
            }
            Vector3f centre = particlePosition(frame, index);
            // Size falls to 0 between ages 9.35 and 10.30.
            float scale = particle.size * (1.0F - smooth(9.35F, 10.30F, frame.age));
            Matrix4f local = new Matrix4f(frame.upright).setTranslation(centre)
                    .rotateXYZ(frame.age * 0.25F + particle.phase, frame.age * 0.33F + particle.phase * 0.7F,
                            particle.phase + frame.age * 0.17F)
                    .scale(scale);
            // One normal from the local z axis is shared by all three corners.
            Vector3f normal = local.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
            float[][] corners = {{-0.62F, -0.48F}, {0.68F, -0.35F}, {-0.05F, 0.72F}};
            for (int point = 0; point < 3; point++) {
                Vector3f vertex = local.transformPosition(new Vector3f(corners[point][0], corners[point][1], 0.0F));
                buffer.m_5483_(vertex.x, vertex.y, vertex.z);
                // Colour holds a one-hot corner marker and a per-shard value in twelfths: index 10
                // gives (70 + 1) % 12 = 11, so 11/12.
                color(buffer, point == 0 ? 1.0F : 0.0F, point == 1 ? 1.0F : 0.0F, point == 2 ? 1.0F : 0.0F,
                        (index * 7 + index / 6) % 12 / 12.0F);
                buffer.m_5601_(normal.x, normal.y, normal.z).m_5752_();
            }
        }
        finish(frame, buffer, shard, 4);

        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
        for (int index = 168; index < 432; index++) {
            Particle particle = PARTICLES[index];
            if (frame.age < particle.birth) {
                continue;
            }
            Vector3f centre = particlePosition(frame, index);
            float half = particle.size * 0.5F * (1.0F - smooth(9.35F, 10.30F, frame.age));
            // Index 168 gives 196, which is even, so it is blue; 169 gives 197, which is odd, so
            // it is gold.
            boolean gold = (index + index / 6) % 2 == 1;
            // Three axes × two sides × six vertices = 36 vertices per cube. The corners pass
            // through upright's rotation and scale, with no spin.
            for (int face = 0; face < 3; face++) {
                for (int direction : new int[] {-1, 1}) {
                    for (int index2 : TRI) {
                        boolean plus1 = index2 != 0 && index2 != 3;
                        boolean plus2 = index2 < 2;
                        Vector3f corner = new Vector3f()
                                .setComponent(face, half * direction)
                                .setComponent((face + 1) % 3, plus1 ? half : -half)
                                .setComponent((face + 2) % 3, plus2 ? -half : half);
                        Vector3f vertex = frame.upright.transformDirection(corner).add(centre);
                        vertex(buffer, vertex, gold ? 2.8F : 1.1F, gold ? 1.6F : 0.35F, gold ? 0.35F : 3.0F,
                                1.0F, 0.0F, 0.0F);
                    }
                }
            }
        }
        finish(frame, buffer, light, 2);
    }

    /**
     * Time since age 9, delayed 0.002 per patch, and 0 outside [0, 1.08). It combines a 0.022
     * rise, an exp(-9t) decay, bumps near 0.205 and 0.405, and a small tail, then fades over 0.78
     * to 1.08. For patch 0 at 0.205 the result is about 0.19 + 0.55 + 0.03 ≈ 0.78.
     */
    private static float glareEnvelope(float age, int patch) {
        float local = age - 9.0F - patch * 0.002F;
        if (local < 0.0F || local >= 1.08F) {
            return 0.0F;
        }
        float rise = smooth(0.0F, 0.022F, local);
        float main = rise * (float) Math.exp(-Math.max(0.0F, local - 0.022F) * 9.0F);
        float detonationB = 0.55F * (float) Math.exp(-Math.pow((local - (0.205 + patch * 0.0015)) / 0.037, 2.0));
        float detonationC = 0.29F * (float) Math.exp(-Math.pow((local - (0.405 - patch * 0.001)) / 0.056, 2.0));
        float tail = main + detonationB + detonationC + 0.07F * rise * (float) Math.exp(-local * 3.5);
        return tail * (1.0F - smooth(0.78F, 1.08F, local));
    }

    /**
     * Emits 16 quads lying flat in the x-y plane at each centre's z: patches 0 to 5 on the
     * anchors, 6 to 9 on shattered tiles, and 10 to 15 along rays.
     */
    private static void buildGlare(Frame frame, BufferBuilder buffer) {
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
        Vector3f core = frame.anchors[0];
        // Falls back to (0.8, 0.6) when anchors 0 and 1 are under 0.1 apart in x and y.
        Vector2f coreAxis = new Vector2f(frame.anchors[1].x - core.x, frame.anchors[1].y - core.y);
        if (coreAxis.lengthSquared() < 0.01F) {
            coreAxis.set(0.80F, 0.60F);
        }
        coreAxis.normalize();
        // With stabilising false this matches the cube matrix build uses from age 9. Fragments
        // here travel only 0.12 of the tile distance, with no arc or spin.
        Matrix4f currentCube = cubeMatrix(frame, false);
        for (int patch = 0; patch < 16; patch++) {
            Vector3f centre;
            Vector2f axis;
            float length;
            float width;
            float opacity;
            float warmth;
            if (patch < 6) {
                centre = new Vector3f(frame.anchors[patch]);
                axis = new Vector2f(coreAxis);
                length = patch == 0 ? 1.25F : 0.91F;
                width = patch == 0 ? 0.78F : 0.62F;
                opacity = patch == 0 ? 1.30F : 0.85F;
                warmth = 0.75F + patch * 0.035F;
            } else if (patch < 10) {
                // Decoded the same way as in build: face is p / 16, x is p % 16 / 4, y is p % 4.
                int shatteredPatch = GLARE_PATCH[patch - 6];
                int face = shatteredPatch / 16;
                int axisIndex = face / 2;
                int direction = face % 2 == 0 ? -1 : 1;
                Vector3f fragment = new Vector3f()
                        .setComponent(axisIndex, direction * 2.35F)
                        .setComponent(axisIndex == 0 ? 1 : 0,
                                ((shatteredPatch % 16 / 4 + 0.5F) / 4.0F - 0.5F) * 4.46F)
                        .setComponent(axisIndex == 2 ? 1 : 2,
                                ((shatteredPatch % 4 + 0.5F) / 4.0F - 0.5F) * 4.46F);
                // buildGlare runs only from age 9, so this shadowing age is never negative.
                float age = frame.age - 9.0F;
                float shardTravel = 7.5F * (1.0F - (float) Math.exp(-age * 11.0F)) + age * 1.8F;
                fragment.fma(shardTravel * 0.12F * (0.85F + shatteredPatch % 7 * 0.045F),
                        new Vector3f(fragment).normalize());
                centre = currentCube.transformPosition(fragment);
                float angle = (patch - 6) * 0.90F + 0.40F;
                axis = new Vector2f((float) Math.cos(angle), (float) Math.sin(angle));
                length = 0.78F;
                width = 0.42F;
                opacity = 0.42F;
                warmth = patch % 2 == 1 ? 0.95F : 0.35F;
            } else {
                int rayIndex = patch - 10;
                int ray = GLARE_RAY[rayIndex];
                Vector3f release = rayDirection(ray, frame.age);
                centre = frame.offset(new Vector3f(release).mul(0.42F));
                Vector3f local = frame.upright.transformDirection(release);
                axis = new Vector2f(local.x, local.y);
                if (axis.lengthSquared() < 0.001F) {
                    axis.set(1.0F, 0.0F);
                }
                axis.normalize();
                length = 1.80F + rayIndex % 3 * 0.28F;
                width = 0.10F + rayIndex % 2 * 0.055F;
                opacity = 0.42F;
                warmth = rayIndex % 3 == 0 ? 1.0F : 0.28F;
            }

            // length and width grow with burst, by 25% and 12% per age unit.
            float strength = glareEnvelope(frame.age, patch) * opacity;
            float burst = Math.max(0.0F, frame.age - 9.0F);
            length *= 1.0F + burst * 0.25F;
            width *= 1.0F + burst * 0.12F;
            for (int index : TRI) {
                boolean plus1 = index == 0 || index == 3;
                boolean plus2 = index < 2;
                // Corners map to (-5,-5), (5,-5), (5,5), (-5,5) along the axis and its
                // perpendicular; the same ±5 values go into u and v.
                float local1 = plus1 ? -5.0F : 5.0F;
                float local2 = plus2 ? -5.0F : 5.0F;
                Vector3f vertex = new Vector3f(
                        centre.x + axis.x * local1 * length - axis.y * local2 * width,
                        centre.y + axis.y * local1 * length + axis.x * local2 * width,
                        centre.z);
                // Warmth moves colour from blue to red and green: warmth 1 gives (3.4, 2.65, 1.75)
                // × strength, and 0.28 gives about (1.96, 1.21, 2.43).
                float red = (1.4F + warmth * 2.0F) * strength;
                float green = (0.65F + warmth * 2.0F) * strength;
                float blue = (2.7F - warmth * 0.95F) * strength;
                vertex(buffer, vertex, red, green, blue, 1.0F, local1, local2);
            }
        }
        finish(frame, buffer, light, 1);
    }

    /**
     * Draws directly, outside FRAME, using an age counted from 0 that is shifted by 9 into
     * glareEnvelope's time. projection is used as the whole transform, so centre must already be
     * in its input space.
     */
    public static void drawTransitionGlare(Vector3f centre, Matrix4f projection,
            float age, float revealScale, boolean reveal, boolean outputSrgb, boolean relicPass) {
        if (light == null || age < 0.0F || age >= 1.08F) {
            return;
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        light.m_173356_("Mvp").m_5679_(projection);
        light.m_173356_("Mode").m_5985_(1.0F);
        light.m_173356_("OutputSrgb").m_5985_(outputSrgb ? 1.0F : 0.0F);
        light.m_173356_("extract").m_5985_(relicPass ? 1.0F : 0.0F);
        RenderSystem.setShader(() -> light);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
        // Without reveal only 8 patches are drawn, their power fades between ages 0.35 and 0.50,
        // and the pattern contracts.
        int count = reveal ? 16 : 8;
        for (int patch = 0; patch < count; patch++) {
            float visualAge = age + 9.0F;
            // Weights: patch 0 gets 2.2, patches 1 to 7 get 1.25, and 8 to 15 get 0.7.
            float power = glareEnvelope(visualAge, patch) * (patch == 0 ? 2.2F : patch < 8 ? 1.25F : 0.7F);
            float angle = patch * 2.399963F;
            if (!reveal) {
                power *= 1.0F - smooth(0.35F, 0.50F, age);
            }
            // Patch 0 sits on the centre; patches 1 to 7 lie at 0.72 × revealScale and 8 to 15 at
            // 1.10 × revealScale.
            float radius = patch == 0 ? 0.0F : revealScale * (patch < 8 ? 0.72F : 1.10F);
            // At age 0.4 the spread is 1.6 with reveal and 0.74 without.
            float spread = reveal ? 1.0F + age * 1.5F : 1.0F - age * 0.65F;
            float centreX = centre.x + (float) Math.cos(angle) * radius * spread;
            float centreY = centre.y + (float) Math.sin(angle) * radius * spread;
            float rotation = angle;
            float length = (patch < 8 ? 0.24F : 0.39F) * (reveal ? 1.0F : 0.65F) * (1.0F + age * 0.25F);
            float width = (patch < 8 ? 0.17F : 0.034F) * (reveal ? 1.0F : 0.65F)
                    * (1.0F + age * 0.12F);
            for (int index : TRI) {
                float local1 = index == 0 || index == 3 ? -5.0F : 5.0F;
                float local2 = index < 2 ? -5.0F : 5.0F;
                Vector3f vertex = new Vector3f(
                        centreX + (float) Math.cos(rotation) * local1 * length
                                - (float) Math.sin(rotation) * local2 * width,
                        centreY + (float) Math.sin(rotation) * local1 * length
                                + (float) Math.cos(rotation) * local2 * width,
                        centre.z + 0.02F);
                vertex(buffer, vertex, 2.5F * power, 4.0F * power, 3.4F * power, 1.0F, local1, local2);
            }
        }
        // The call on light in the finally block runs even when the upload throws.
        try {
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            light.m_173362_();
        }
    }

    /**
     * From age 3.9, puts two relics per frame, amethyst and core. They are pulled out of
     * anchors[0] onto an orbit by age 6, fly to hand points ±0.78 beside the yawed frame between
     * 9.70 and 11, and hand off to SageRelicVisuals from 9.2.
     */
    private static void renderRelics() {
        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        for (Frame frame : FRAME) {
            if (frame.age < 3.90F) {
                continue;
            }
            for (int relic = 0; relic < 2; relic++) {
                float flight = smooth(9.70F, 11.00F, frame.age);
                float settle = flight;
                float orbit = (frame.age + 20.0F) * 0.22F + relic * 3.1415927F;
                Vector3f orbital = new Vector3f((float) Math.cos(orbit) * 1.35F,
                        0.15F + (float) Math.sin((frame.age + 20.0F) * 1.1 + relic) * 0.06F,
                        (float) Math.sin(orbit) * 0.82F);
                Vector3f centre = frame.offset(orbital);
                Matrix4f mageSpace = new Matrix4f(frame.upright).rotateY((float) Math.toRadians(frame.yaw - 180.0F));
                Vector3f hand = mageSpace.transformPosition(new Vector3f(relic == 0 ? -0.78F : 0.78F, 0.32F, 0.0F));
                // Orbit and hand are blended first; the pull from the anchor is applied on top of
                // that result.
                centre.lerp(hand, flight);
                float seatHandAge = 3.85F + relic * 0.12F;
                float sealCollapseAge = 6.00F;
                float seatTransfer = smooth(seatHandAge, sealCollapseAge, frame.age);
                // At age 5, relic 0 has seatTransfer ≈ 0.552, so it sits about 45% of the way back
                // toward the core.
                centre.lerp(new Vector3f(frame.anchors[0]), 1.0F - seatTransfer);
                // The relics turn toward yaw - 180 only as settle rises.
                Matrix4f orientation = new Matrix4f(frame.upright).rotateY((float) Math.toRadians(frame.yaw - 180.0F) * settle);
                PoseStack pose = new PoseStack();
                pose.m_85850_().m_252922_().set(orientation).setTranslation(centre);
                pose.m_85850_().m_252943_().set(new Matrix3f(orientation));
                float reveal = smooth(3.85F, 4.4F, frame.age);
                // The relics grow from 0 to full size between ages 3.85 and 4.4.
                pose.m_85841_(reveal, reveal, reveal);
                float clock = (Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().m_91296_()) / 20.0F;
                // The bob follows the game clock rather than frame.age, and its 0.035 height
                // scales with settle, so it appears only as the relics reach the hands.
                pose.m_85837_(0.0,
                        Math.sin(clock * 0.82 + (relic == 1 ? 1.4 : 0.0)) * 0.035 * settle, 0.0);
                ItemStack stack = new ItemStack(
                        relic == 0 ? ModItems.GEOMANCY_AMETHYST.get()
                                : ModItems.SAGE_CORE.get());
                SageRelicRenderer.renderItem(stack, pose, buffers, clock);
                // Both relics submit once age reaches 9.2; only the last argument differs, true
                // for the core relic.
                if (relic == 1 && frame.age >= 9.2F) {
                    float relicAwaken = frame.age - 9.2F;
                    SageRelicVisuals.submit(pose.m_85850_().m_252922_(), clock, relicAwaken, 1.0F, true);
                } else if (frame.age >= 9.2F) {
                    float relicAwaken = frame.age - 9.2F;
                    SageRelicVisuals.submit(pose.m_85850_().m_252922_(), clock, relicAwaken, 1.0F, false);
                }
            }
        }
        // Runs once, after both relics of every frame have been queued.
        buffers.m_109911_();
    }

    /**
     * Ends the current section. Sections that emitted nothing, such as shards before the first
     * birth at 0.45, are released with no GPU buffer; otherwise a DYNAMIC buffer takes the data
     * and the frame owns it until clearFrame.
     */
    private static void finish(Frame frame, BufferBuilder buffer, ShaderInstance shader, int mode) {
        BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
        if (rendered.m_231198_().f_85734_() == 0) {
            rendered.m_231200_();
            return;
        }
        VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        try {
            gpu.m_85921_();
            gpu.m_231221_(rendered);
            frame.meshes.add(new Mesh(gpu, shader, mode));
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Offsets 0, 4, 8 and 12 cover the four floats of the Color element in both formats.
     */
    private static void color(BufferBuilder buffer, float red, float green, float blue, float alpha) {
        buffer.m_5832_(0, red);
        buffer.m_5832_(4, green);
        buffer.m_5832_(8, blue);
        buffer.m_5832_(12, alpha);
        buffer.m_5751_();
    }

    /**
     * Writes position, colour and uv in FORMAT's order; shards write their own normal instead.
     */
    private static void vertex(BufferBuilder buffer, Vector3f point, float red, float green, float blue,
            float alpha, float u, float v) {
        buffer.m_5483_(point.x, point.y, point.z);
        color(buffer, red, green, blue, alpha);
        buffer.m_7421_(u, v).m_5752_();
    }

    /**
     * Clears queued frames and nulls the shaders so submit drops frames until the new callbacks
     * fire. An IOException while creating any shader is logged and ends registration,
     * SageRelicVisuals included.
     */
    static void register(RegisterShadersEvent event) {
        clearPool();
        seal = null;
        light = null;
        shard = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("sage_death_seal"), FORMAT), shader -> seal = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("sage_death_light"), FORMAT), shader -> light = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    id("sage_death_shard"), SHARD_FORMAT), shader -> shard = shader);
            SageRelicVisuals.register(event);
        } catch (IOException error) {
            LogUtils.getLogger().warn("Sage death shaders unavailable", error);
        }
    }
}
