/*
 * Draws the rift's shell, a faceted tube swept over the profile's samples on both sides of the
 * center line. It is drawn once in a color pass and again in an additive emission pass when bloom
 * is available. The mesh depends only on the profile object, the frame's seed and the render
 * quality, so draw rebuilds it through buildMesh only when one of those changes; reset drops the
 * cache. Each draw copies the cached faces, sorts them for the color pass and sets blend and depth
 * state. It then streams every face's three corners, placed through the context and frame, into
 * one triangle buffer.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class RiftShell implements RiftLayer {
    private static final ResourceLocation COLOR = new ResourceLocation("goeticlegacy", "rift_shell_color");
    private static final ResourceLocation EMISSION = new ResourceLocation("goeticlegacy", "rift_shell_emission");

    /**
     * Nine-point closed cross-section of the rim: WIDTH places a point across the band, from the
     * inner half-width (0) to the outer (1), and DEPTH gives its signed depth. The points run out
     * along the positive-depth side and back along the negative one, and section 8 joins back to
     * 0.
     */
    private static final double[] WIDTH = {0, .18, .30, .72, 1, 1, .72, .30, .18};
    private static final double[] DEPTH = {0, .45, .95, 1, .35, -.35, -1, -.95, -.45};

    /**
     * Cache key for cachedMesh; the profile is compared by identity.
     */
    private RiftProfile cachedProfile;
    private long cachedSeed;
    private RiftQuality cachedQuality;
    private List<Face> cachedMesh = List.of();

    @Override
    public void render(RiftRenderContext context, RiftFrame frame, RiftProfile profile) {
        draw(context, frame, profile, false);
    }

    @Override
    public void renderEmission(RiftRenderContext context, RiftFrame frame, RiftProfile profile) {
        if (context.bloomAvailable()) draw(context, frame, profile, true);
    }

    @Override
    public void reset() {
        // A null cachedProfile differs from any non-null profile, so the next draw rebuilds even
        // though cachedSeed is kept.
        cachedProfile = null;
        cachedQuality = null;
        cachedMesh = List.of();
    }

    private void draw(
            RiftRenderContext context,
            RiftFrame frame,
            RiftProfile profile,
            boolean emission
    ) {
        // Early exits before any render state is touched: hidden or nearly closed frames, and a
        // shader the context cannot supply.
        if (!frame.visible() || frame.opening() <= 1e-4) return;
        ShaderInstance shader = context.shader(emission ? EMISSION : COLOR);
        if (shader == null) return;
        // The mesh is frame-independent apart from these keys, since positions and normals are
        // mapped into place per vertex at draw time.
        if (cachedProfile != profile
                || cachedSeed != frame.seed()
                || cachedQuality != context.quality()) {
            cachedMesh = buildMesh(profile, frame.seed(), context.quality());
            cachedProfile = profile;
            cachedSeed = frame.seed();
            cachedQuality = context.quality();
        }
        if (cachedMesh.isEmpty()) return;

        // Copied so sorting never reorders the cached list, which List.copyOf made unmodifiable.
        ArrayList<Face> faces = new ArrayList<>(cachedMesh);
        Vec3 camera = context.cameraLocal(frame);
        if (!emission) {
            // Orders color faces by descending m_82557_ of their centers to the camera-local
            // point. With depth writes off and alpha blending, draw order decides how faces
            // overlap; the additive emission pass does not depend on order.
            faces.sort(Comparator.comparingDouble((Face f) -> f.center().m_82557_(camera)).reversed());
        }

        try (var ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().set(context.view());
            RenderSystem.getProjectionMatrix().set(context.projection());
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth is tested but not written, so shell faces never hide one another through the
            // depth buffer; culling is off so both windings show.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Emission adds color with factors ONE, ONE and keeps destination alpha (ZERO, ONE);
            // the color pass blends by source alpha.
            if (emission) {
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE,
                        GlStateManager.SourceFactor.ZERO,
                        GlStateManager.DestFactor.ONE
                );
            } else {
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                );
            }
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("ModelViewMat").m_5679_(context.view());
            shader.m_173356_("ProjMat").m_5679_(context.projection());
            // Opacity comes from the frame only through this uniform; per-vertex alpha is 1 in the
            // color pass.
            shader.m_173356_("Opacity").m_5985_(frame.opacity());

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.f_166851_
            );
            for (Face face : faces) {
                // Zero-glow faces add nothing here: the rim faces starting at sections 0, 3, 4, 5
                // and 8.
                if (emission && face.glow() == 0.0f) continue;
                // One normal per face, mapped out of the frame's local space and shared by its
                // three corners.
                Vec3 normal = frame.directionToWorld(face.normal());
                vertex(buffer, context, frame, face.a(), normal, face, emission);
                vertex(buffer, context, frame, face.b(), normal, face, emission);
                vertex(buffer, context, frame, face.c(), normal, face, emission);
            }
            try {
                BufferUploader.m_231202_(buffer.m_231175_());
            } finally {
                shader.m_173362_();
            }
        }
    }

    private static void vertex(
            BufferBuilder buffer,
            RiftRenderContext context,
            RiftFrame frame,
            Vec3 local,
            Vec3 normal,
            Face face,
            boolean emission
    ) {
        // Color pass: channels 0.045, 0.105, 0.115 scaled by the face shade, fourth value 1;
        // emission pass: fixed 0.48, 0.95, 0.86 with glow as the fourth value.
        Vec3 p = context.cameraRelative(frame, local);
        float light = face.shade();
        buffer.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_)
                .m_85950_(
                        emission ? 0.48f : 0.045f * light,
                        emission ? 0.95f : 0.105f * light,
                        emission ? 0.86f : 0.115f * light,
                        emission ? face.glow() : 1.0f
                )
                .m_5601_((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * One triangle in profile-local space with the unit normal from triangle; shade scales
     * color-pass channels, glow sets emission strength, overlay marks the raised strips.
     */
    record Face(Vec3 a, Vec3 b, Vec3 c, Vec3 normal, float shade, float glow, boolean overlay) {
        Vec3 center() {
            return a.m_82549_(b).m_82549_(c).m_82490_(1.0 / 3.0);
        }
    }

    static List<Face> buildMesh(RiftProfile profile, long seed, RiftQuality quality) {
        ArrayList<Face> mesh = new ArrayList<>(2400);
        // Top 53 bits of the seed, read unsigned, become a fraction in [0, 1), then an angle in
        // [0, 2π); seed 0 gives phase 0. The phase varies facet shading and rim folding per seed.
        double phase = (seed >>> 11) * 0x1.0p-53 * Math.PI * 2.0;
        // Runs both sides over the 64 intervals between samples 0..64, so the profile needs at
        // least 65 samples. 2 × 64 × 9 quads give 2304 triangles, plus at most 80 overlay ones,
        // within the 2400 capacity.
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 64; i++) {
                RiftProfile.Sample a = profile.samples().get(i);
                RiftProfile.Sample b = profile.samples().get(i + 1);
                // Per-interval shade variation of ±12% around 1.
                float facet = (float) (1.0 + 0.12 * Math.sin(i * 1.7 + phase + side));
                for (int k = 0; k < WIDTH.length; k++) {
                    int next = (k + 1) % WIDTH.length;
                    // Face k spans sections k and next: faces touching section 0 are darkest,
                    // faces from sections 2 and 6 brightest and most glowing, those from 1 and 7
                    // faintly glowing.
                    float shade = (k == 0 || k == 8 ? 0.42f : k == 2 || k == 6 ? 1.55f : 0.80f) * facet;
                    float glow = k == 2 || k == 6 ? 0.62f : k == 1 || k == 7 ? 0.08f : 0.0f;
                    quad(
                            mesh,
                            rim(a, i, k, side, phase),
                            rim(b, i + 1, k, side, phase),
                            rim(b, i + 1, next, side, phase),
                            rim(a, i, next, side, phase),
                            side,
                            shade,
                            glow,
                            false
                    );
                }
            }
        }

        // Overlay strips, skipped at LOW quality: on side 1 along face 2 over samples 10..29, on
        // side -1 along face 6 over samples 33..54.
        if (quality != RiftQuality.LOW) {
            for (int layer = 0; layer < 2; layer++) {
                int side = layer == 0 ? 1 : -1;
                int face = layer == 0 ? 2 : 6;
                int start = layer == 0 ? 10 : 33;
                int end = layer == 0 ? 29 : 54;
                for (int i = start; i < end; i++) {
                    RiftProfile.Sample a = profile.samples().get(i);
                    RiftProfile.Sample b = profile.samples().get(i + 1);
                    // Lift arcs from 0 at the strip's ends to 0.18 at its middle. Example layer 0,
                    // 19 intervals: at i = 10 it is 0; at i = 19 it is 0.18 × sin(9π/19) ≈ 0.179.
                    double liftA = 0.18 * Math.sin(Math.PI * (i - start) / (end - start));
                    double liftB = 0.18 * Math.sin(Math.PI * (i + 1 - start) / (end - start));
                    quad(
                            mesh,
                            lifted(a, i, face, side, phase, liftA),
                            lifted(b, i + 1, face, side, phase, liftB),
                            lifted(b, i + 1, face + 1, side, phase, liftB),
                            lifted(a, i, face + 1, side, phase, liftA),
                            side,
                            1.35f,
                            0.38f,
                            true
                    );
                }
            }
        }
        // Returned unmodifiable; draw copies it before sorting.
        return List.copyOf(mesh);
    }

    static Vec3 rim(
            RiftProfile.Sample s,
            int index,
            int section,
            int side,
            double phase
    ) {
        // band is the rim's width beyond the inner half-width. fold scales depth between 0.78 and
        // 0.98, varying with index, side and phase. Points whose DEPTH is not positive are scaled
        // by a further 0.87. Example section 3, side 1: v = centerV + halfWidth + 0.72 band, depth
        // = halfDepth × fold.
        double band = s.outerHalfWidth() - s.halfWidth();
        double fold = 0.88 + 0.10 * Math.sin(index * 0.71 + phase + side * 0.8);
        double frontBack = DEPTH[section] > 0.0 ? 1.0 : 0.87;
        return new Vec3(
                s.u(),
                s.centerV() + side * (s.halfWidth() + band * WIDTH[section]),
                s.halfDepth() * DEPTH[section] * fold * frontBack
        );
    }

    private static Vec3 lifted(
            RiftProfile.Sample s,
            int index,
            int section,
            int side,
            double phase,
            double lift
    ) {
        // Moves a rim point across the band by 0.30 × lift × band width, and along its depth sign
        // by lift × halfDepth, so the overlay stands off the rim.
        Vec3 base = rim(s, index, section, side, phase);
        return base.m_82520_(
                0.0,
                side * (s.outerHalfWidth() - s.halfWidth()) * lift * 0.30,
                Math.signum(DEPTH[section]) * s.halfDepth() * lift
        );
    }

    private static void quad(
            List<Face> mesh,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int side,
            float shade,
            float glow,
            boolean overlay
    ) {
        // Side -1 mirrors v, which flips the winding; the swapped corner order undoes that, so
        // both halves' normals keep the same orientation relative to their surfaces.
        if (side > 0) {
            triangle(mesh, a, b, c, shade, glow, overlay);
            triangle(mesh, a, c, d, shade, glow, overlay);
        } else {
            triangle(mesh, a, c, b, shade, glow, overlay);
            triangle(mesh, a, d, c, shade, glow, overlay);
        }
    }

    private static void triangle(
            List<Face> mesh,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            float shade,
            float glow,
            boolean overlay
    ) {
        // Dividing by the largest absolute component first keeps the later division by m_82553_()
        // away from underflow for tiny faces; a scale not above 1e-18, NaN included, drops the
        // triangle.
        Vec3 cross = b.m_82546_(a).m_82537_(c.m_82546_(a));
        double scale = Math.max(
                Math.abs(cross.f_82479_),
                Math.max(Math.abs(cross.f_82480_), Math.abs(cross.f_82481_))
        );
        if (!(scale > 1e-18)) return;
        Vec3 normal = cross.m_82490_(1.0 / scale);
        normal = normal.m_82490_(1.0 / normal.m_82553_());
        mesh.add(new Face(a, b, c, normal, shade, glow, overlay));
    }
}
