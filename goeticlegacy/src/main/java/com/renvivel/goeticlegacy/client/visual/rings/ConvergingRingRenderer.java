/*
 * Builds and draws the converging-ring effect every frame from a list of `ConvergingRings.Ring`
 * values, with positions given relative to the camera. `render` first batches every plain ring (no
 * arc band) as one flat textured quad. If any drawable ring carries a band, it hands a callback to
 * `RiftMainRenderer.renderSurfaceBatch`, whose emission pass runs `drawArcs`. `drawArcs` sweeps
 * each band into a four-sided tube built by `arcVertex`. The static `material` field, filled by
 * the shader registration event, decides whether the bands use the flow shader with additive
 * blending or fall back to the trail texture with normal blending.
 */
package com.renvivel.goeticlegacy.client.visual.rings;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws converging rings as flat textured quads and their arc bands as
 * four-sided swept tubes, using the flow shader when it loaded.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConvergingRingRenderer {
    /**
     * Texture for the flat rings; both the flat pass and the untextured arc path draw with the
     * same shader and vertex format.
     */
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "goeticlegacy", "textures/particle/shockwave.png");
    /** Fallback arc texture used when the flow shader is unavailable. */
    public static final ResourceLocation TRAIL_TEXTURE = new ResourceLocation(
            "goeticlegacy", "textures/particle/trail.png");
    /**
     * Only drawable plain rings count toward this cap, so null, invalid or banded entries never
     * use up a slot.
     */
    public static final int MAX_RINGS = 96;
    public static final int MAX_ARC_BANDS = 32;
    /**
     * Each band is sampled at 24 steps along its length, and each step emits 4 quads, so one band
     * is 96 quads.
     */
    public static final int ARC_SEGMENTS = 24;

    /**
     * Holds the flow shader only after registration succeeds; `drawArcs` treats null as the signal
     * to use the trail texture.
     */
    private static ShaderInstance material;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Cleared at the start of every registration so a failed shader reload cannot leave an
        // older instance in use.
        material = null;
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("goeticlegacy", "converging_flow"),
                            DefaultVertexFormat.f_85819_),
                    loaded -> material = loaded);
        } catch (IOException | RuntimeException failure) {
            // On failure `material` stays null, so bands are still drawn, but with the trail
            // texture.
            LogUtils.getLogger().warn(
                    "Converging flow material unavailable; keeping geometric trails", failure);
        }
    }

    private ConvergingRingRenderer() {}

    /**
     * Plain rings are drawn in this method's own batch; rings with a band are drawn only inside
     * the rift surface batch below.
     */
    public static void render(RenderLevelStageEvent event, List<ConvergingRings.Ring> rings) {
        if (rings.isEmpty()) return;
        // The render state object is closed when the try block ends, including after the arc batch
        // returns.
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // The view matrix holds only the camera rotation (pitch, then yaw plus 180 degrees)
            // with no translation, which is why every vertex is made camera-relative by
            // subtracting the camera position.
            RenderSystem.getModelViewMatrix().set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f)));
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so translucent rings hide behind terrain without
            // hiding each other.
            RenderSystem.depthMask(false);
            // Culling is off so the single-sided quad stays visible from above and below.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, TEXTURE);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85819_);
            int drawn = 0;
            for (ConvergingRings.Ring ring : rings) {
                if (drawn >= MAX_RINGS) break;
                // Null or undrawable rings are skipped before they are counted, and banded rings
                // are left for the arc pass.
                if (ring == null || !ring.drawable() || ring.band() != null) continue;
                drawn++;
                Vec3 center = ring.center().m_82546_(event.getCamera().m_90583_());
                double cos = Math.cos(ring.yaw());
                double sin = Math.sin(ring.yaw());
                // The corners run (0,0), (1,0), (1,1), (0,1) around the edge. Each is mapped to
                // local x and z in [-radius, radius] and rotated about Y by yaw; for example,
                // radius 2 and yaw 0 give corner 1 at x=2, z=-2.
                for (int i = 0; i < 4; ++i) {
                    float u = i == 1 || i == 2 ? 1f : 0f;
                    float v = i < 2 ? 0f : 1f;
                    double x = (u * 2f - 1f) * ring.radius();
                    double z = (v * 2f - 1f) * ring.radius();
                    // The colour is unpacked from 0xRRGGBB. Alpha only needs an upper clamp
                    // because `drawable` already requires it above 0.001.
                    builder.m_5483_(center.f_82479_ + x * cos - z * sin, center.f_82480_,
                            center.f_82481_ + x * sin + z * cos).m_7421_(u, v)
                            .m_85950_((ring.rgb() >> 16 & 255) / 255f,
                                    (ring.rgb() >> 8 & 255) / 255f,
                                    (ring.rgb() & 255) / 255f,
                                    Math.min(1f, ring.alpha())).m_5752_();
                }
            }
            // A single upload draws every flat ring queued above.
            BufferUploader.m_231202_(builder.m_231175_());
            // The extra surface batch runs only when at least one drawable banded ring exists.
            if (rings.stream().anyMatch(ring -> ring != null && ring.drawable()
                    && ring.band() != null)) {
                // Blending is switched off before the batch starts; `drawArcs` turns it back on
                // for its own draw.
                RenderSystem.disableBlend();
                RiftMainRenderer.renderSurfaceBatch(
                        Minecraft.m_91087_().m_91385_(),
                        (noise, cracks) -> new RiftMainRenderer.BatchPass() {
                            // Bands contribute nothing to the body pass, only to emission.
                            @Override public void bodies(boolean srgb) {}
                            @Override public void emission(boolean srgb) {
                                // The batch supplies the noise texture id and whether the output
                                // should be encoded as sRGB.
                                drawArcs(event, rings, noise, srgb);
                            }
                        });
            }
        }
    }

    private static void drawArcs(RenderLevelStageEvent event,
            List<ConvergingRings.Ring> rings, int noise, boolean srgb) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // `textured` decides the blend mode, shader, texture and UV mapping, and `arcVertex`
        // receives it too.
        boolean textured = material != null;
        if (textured) {
            // additive blending (ONE, ONE)
            RenderSystem.blendFunc(1, 1);
            // The shader supplier reads the static field, which is non-null on this branch.
            RenderSystem.setShader(() -> material);
            // The shader is told whether to write sRGB output, as 1 or 0.
            material.m_173356_("OutputSrgb").m_5985_(srgb ? 1f : 0f);
            // Time is game ticks plus the partial tick, wrapped every 24000 ticks and divided by
            // 20 to get seconds in [0, 1200). For example, tick 24010 with partial 0.5 gives 10.5
            // / 20 = 0.525.
            material.m_173356_("Time").m_5985_((float) (((Minecraft.m_91087_().f_91073_.m_46467_()
                    + event.getPartialTick()) % 24_000f) / 20d));
            RenderSystem.setShaderTexture(0, noise);
            // The noise texture is bound both through texture slot 0 and directly to the shader's
            // Sampler0.
            material.m_173350_("Sampler0", noise);
        } else {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, TRAIL_TEXTURE);
        }
        // The matrices are set again because this runs inside the surface batch, which may have
        // changed them since `render` set them.
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        RenderSystem.getModelViewMatrix().set(new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f)));
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85819_);
        int drawn = 0;
        for (ConvergingRings.Ring ring : rings) {
            // Only drawable banded rings are counted toward the cap of 32.
            if (drawn >= MAX_ARC_BANDS) break;
            if (ring == null || !ring.drawable() || ring.band() == null) continue;
            drawn++;
            // Segment s joins t = s/24 and (s+1)/24. Each face joins cross-section corner `face`
            // to the next corner, wrapping from 3 back to 0, which closes the diamond-shaped tube.
            for (int segment = 0; segment < ARC_SEGMENTS; ++segment) {
                double a = segment / (double) ARC_SEGMENTS;
                double b = (segment + 1) / (double) ARC_SEGMENTS;
                for (int face = 0; face < 4; ++face) {
                    arcVertex(builder, event, ring, a, face, textured);
                    arcVertex(builder, event, ring, b, face, textured);
                    // The vertices go a→b at one corner, then b→a at the next, which keeps each
                    // quad's corners in perimeter order.
                    arcVertex(builder, event, ring, b, (face + 1) % 4, textured);
                    arcVertex(builder, event, ring, a, (face + 1) % 4, textured);
                }
            }
        }
        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.disableBlend();
    }

    /**
     * `t` runs from 0 at the ring to 1 at the band's tail. Corner 0 is the top, 1 the outer side,
     * 2 the bottom and 3 the inner side of the cross-section.
     */
    private static void arcVertex(BufferBuilder builder, RenderLevelStageEvent event,
            ConvergingRings.Ring ring, double t, int corner, boolean textured) {
        ConvergingRings.ArcBand band = ring.band();
        // `t` is remapped into the band's `[materialFrom, materialTo]` slice, so partial bands
        // keep their place along the full taper and texture.
        double materialT = band.materialFrom()
                + (band.materialTo() - band.materialFrom()) * t;
        // The taper rises linearly over the first 1/18 of material length, then falls as (1-m)^0.7
        // to zero at m = 1. For example, m = 0.5 gives 1 × 0.5^0.7 ≈ 0.62.
        double taper = Math.min(1.0, materialT * 18.0)
                * Math.pow(1.0 - materialT, 0.7);
        double radius = ring.radius() + (band.tailRadius() - ring.radius()) * t;
        // The width is capped at 1.5 times the local radius so the tube never grows much wider
        // than its own orbit.
        double width = Math.min(band.width() * taper, radius * 1.5);
        double angle = ring.yaw() - band.sweep() * t;
        // The cross-section is a diamond whose radial half-extent is 0.3 × width and whose
        // vertical half-extent is 0.5 × width.
        double radial = corner == 1 ? width * .3 : corner == 3 ? -width * .3 : 0;
        double vertical = corner == 0 ? width * .5 : corner == 2 ? -width * .5 : 0;
        // The radial offset uses the same angle as `ArcBand.point`, so it points along the
        // horizontal radius at this sample.
        Vec3 point = band.point(ring, t).m_82520_(
                Math.cos(angle) * radial,
                vertical,
                Math.sin(angle) * radial).m_82546_(event.getCamera().m_90583_());
        // On the texture, the top edge maps to v = 0, the bottom to v = 1, and both sides to the
        // middle.
        float v = corner == 0 ? 0f : corner == 2 ? 1f : .5f;
        float alpha = Math.min(1f, ring.alpha());
        // With the shader, u follows the material position and v spans fully. Without it, both are
        // squeezed into the middle half (0.25 to 0.75) of the trail texture.
        builder.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_).m_7421_(
                        textured ? (float) materialT : (float) (.25 + materialT * .5),
                        textured ? v : .25f + v * .5f)
                .m_85950_((ring.rgb() >> 16 & 255) / 255f,
                        (ring.rgb() >> 8 & 255) / 255f,
                        (ring.rgb() & 255) / 255f, alpha).m_5752_();
    }
}
