/*
 * Renders each live rift entity as a sweeping mesh in two stages: an interior body pass, then an
 * emission pass made of outer shells, an edge and strips. render turns each entity's age into a
 * sweep frame and a projection-view-model matrix, collects them as Draw records and hands them to
 * renderBatch. renderSurfaceBatch lets other callers supply their own BatchPass that uses the same
 * noise and crack textures. When the bound output qualifies, a batch copies the scene into a
 * private base target, draws there, blurs emission through half- and quarter-size targets and
 * composites everything back; otherwise both passes draw straight into the output. TARGETS,
 * PREPARED_TEXTURES and targetFailureLogged are static state that reset releases.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeRiftPose;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public final class RiftMainRenderer {
    /**
     * One set of HDR targets shared by every batch that passes TARGETS; ensure resizes it on
     * demand and reset closes it.
     */
    private static final Targets TARGETS = new Targets();
    /**
     * Set after the first HDR or copy failure so the warning is logged once, until reset clears
     * it.
     */
    private static boolean targetFailureLogged;
    /**
     * GL ids whose mipmap chain textureId has already built; add returns false for a duplicate id,
     * so each texture is prepared once per reset.
     */
    private static final Set<Integer> PREPARED_TEXTURES = new HashSet<>();
    private static final ResourceLocation NOISE = texture("electric_noises");
    private static final ResourceLocation CRACKS = texture("trail_cracked_hollow");

    /**
     * One rift ready to draw: its sweep frame, the combined projection-view-model matrix, the
     * camera in pose-local coordinates and the real age in seconds.
     */
    public record Draw(RiftSweepMesh.Frame frame, Matrix4f mvp, Vec3 cameraLocal, double age) {}

    private RiftMainRenderer() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy",
                "textures/effect/rift_main/" + name + ".png"
        );
    }

    public static void render(
            RenderLevelStageEvent event,
            List<GalesWakeRiftEntity> entities
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level or no rifts there is nothing to draw.
        if (minecraft.f_91073_ == null || entities.isEmpty()) {
            return;
        }
        // Adding the partial tick to m_46467_ lets ages advance between ticks.
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        List<Draw> draws = new ArrayList<>();
        for (GalesWakeRiftEntity rift : entities) {
            // Age in seconds is the tick difference divided by 20, for example born 100 and now
            // 150 give 2.5. Without a positive born() it falls back to f_19797_ / 20, capped at
            // 9.999 so it stays under the 10 s lifetime.
            double age = rift.born() > 0L
                    ? (now - rift.born()) / 20.0
                    : Math.min(rift.f_19797_ / 20.0, 9.999);
            double lifetime = 10.0;
            // Rifts not yet born or past their lifetime are skipped.
            if (age < 0.0 || age >= lifetime) {
                continue;
            }
            // The sweep plays through to frame 0.56, holds there, then closes over the last
            // 0.8 s. For example, age 9.6 gives 0.56 + 0.30 * 0.4 = 0.68, and age near 10
            // approaches 0.80.
            double visualAge;
            if (age < 0.56) {
                visualAge = age;
            } else if (age > lifetime - 0.8) {
                visualAge = 0.56 + 0.30 * (age - (lifetime - 0.8));
            } else {
                visualAge = 0.56;
            }
            // visualAge reaches 0.8 only as age reaches 10, so this drops a fully closed sweep.
            if (visualAge >= 0.8) {
                continue;
            }
            RiftSweepMesh.Frame sweep = RiftSweepMesh.at(visualAge);
            // Frames reported as not visible are skipped before any matrix work.
            if (!sweep.visible()) {
                continue;
            }
            GalesWakeRiftPose pose = rift.pose();
            // The model matrix already subtracts the camera position, so the view below only
            // rotates.
            Matrix4f model = model(pose, camera);
            Matrix4f view = new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0f));
            // JOML multiplies on the right, so model is applied to a vertex first, then view, then
            // projection.
            Matrix4f mvp = new Matrix4f(event.getProjectionMatrix()).mul(view).mul(model);
            // cameraLocal feeds the CameraLocal uniform of the interior and outer shaders; age
            // feeds their time uniforms.
            draws.add(new Draw(sweep, mvp, pose.toLocal(camera), age));
        }
        // Returning here avoids fetching textures and touching GL state when every rift was
        // filtered out.
        if (draws.isEmpty()) {
            return;
        }

        // The try-with-resources closes the EffectRenderState when the block exits, even if
        // drawing throws.
        try (EffectRenderState state = new EffectRenderState()) {
            // The ids are fetched, and on first use mipmapped, before the batch so the emission
            // shaders can sample them.
            int noise = textureId(minecraft, NOISE);
            int cracks = textureId(minecraft, CRACKS);
            renderBatch(
                    minecraft.m_91385_(),
                    draws,
                    noise,
                    cracks,
                    RiftMainShaders::get,
                    TARGETS,
                    true
            );
        }
    }

    private static int textureId(Minecraft minecraft, ResourceLocation location) {
        minecraft.m_91097_().m_174784_(location);
        int id = minecraft.m_91097_().m_118506_(location).m_117963_();
        // The GL calls below act on whichever 2D texture is bound, so they rely on the two
        // preceding calls leaving this texture bound.
        if (PREPARED_TEXTURES.add(id)) {
            int width = Math.max(
                    GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
                    GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)
            );
            // The top mip level is floor(log2) of the larger side: a 256-pixel side gives 31 - 23
            // = 8, so levels 0 to 8 end at 1x1. Math.max(1, …) keeps a zero size at level 0.
            GL11.glTexParameteri(
                    GL11.GL_TEXTURE_2D,
                    GL12.GL_TEXTURE_MAX_LEVEL,
                    31 - Integer.numberOfLeadingZeros(Math.max(1, width))
            );
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            // Trilinear minification only makes sense once glGenerateMipmap has filled the levels.
            GL11.glTexParameteri(
                    GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER,
                    GL11.GL_LINEAR_MIPMAP_LINEAR
            );
        }
        return id;
    }

    public static Matrix4f model(GalesWakeRiftPose pose, Vec3 camera) {
        // Translating by center minus camera keeps the values small before the float casts.
        Vec3 p = pose.center().m_82546_(camera);
        Vec3 u = pose.u();
        Vec3 v = pose.v();
        Vec3 n = pose.n();
        // JOML's mRC setters take column then row, so u, v and n fill the first three columns and
        // p becomes the translation column.
        return new Matrix4f()
                .m00((float) u.f_82479_)
                .m01((float) u.f_82480_)
                .m02((float) u.f_82481_)
                .m10((float) v.f_82479_)
                .m11((float) v.f_82480_)
                .m12((float) v.f_82481_)
                .m20((float) n.f_82479_)
                .m21((float) n.f_82480_)
                .m22((float) n.f_82481_)
                .m30((float) p.f_82479_)
                .m31((float) p.f_82480_)
                .m32((float) p.f_82481_);
    }

    public static void renderBatch(
            RenderTarget output,
            List<Draw> draws,
            int noise,
            int cracks,
            Function<String, ShaderInstance> shaders,
            Targets targets,
            boolean bloom
    ) {
        ShaderInstance interior = shaders.apply("interior");
        ShaderInstance edge = shaders.apply("edge");
        ShaderInstance strips = shaders.apply("strips");
        ShaderInstance outer = shaders.apply("outer");
        // A missing interior, edge or strips shader cancels the batch; a missing outer shader only
        // skips drawOuter.
        if (interior == null || edge == null || strips == null || draws.isEmpty()) {
            return;
        }
        // The anonymous pass binds this batch's draws, shaders and textures so the generic
        // renderBatch can call bodies and emission without knowing about Draw.
        renderBatch(output, new BatchPass() {
            @Override
            public void bodies(boolean srgb) {
                drawBodies(draws, interior, srgb);
            }

            @Override
            public void emission(boolean srgb) {
                drawEmission(draws, edge, strips, outer, noise, cracks, srgb);
            }
        }, shaders, targets, bloom);
    }

    /**
     * Uses the default composite shader.
     */
    public static void renderSurfaceBatch(
            RenderTarget output,
            BiFunction<Integer, Integer, BatchPass> passes
    ) {
        renderSurfaceBatch(output, passes, "composite");
    }

    public static void renderSurfaceBatch(
            RenderTarget output,
            BiFunction<Integer, Integer, BatchPass> passes,
            String composite
    ) {
        try (EffectRenderState state = new EffectRenderState()) {
            Minecraft minecraft = Minecraft.m_91087_();
            // passes receives the noise and crack texture ids. The shader lookup swaps in the
            // given composite name whenever "composite" is requested, for example
            // "scale_composite", and leaves every other name unchanged.
            renderBatch(
                    output,
                    passes.apply(
                            textureId(minecraft, NOISE),
                            textureId(minecraft, CRACKS)
                    ),
                    name -> RiftMainShaders.get(
                            name.equals("composite") ? composite : name
                    ),
                    TARGETS,
                    true
            );
        }
    }

    /// Executes one batch, with HDR bloom when the output target and post shaders allow it,
    /// otherwise drawing straight into the output.
    public static void renderBatch(
            RenderTarget output,
            BatchPass pass,
            Function<String, ShaderInstance> shaders,
            Targets targets,
            boolean bloom
    ) {
        try (EffectRenderState state = new EffectRenderState()) {
            // Scissor, stencil, framebuffer sRGB, logic op and polygon offset are turned off and
            // all colour channels enabled, so earlier render state cannot clip or alter the
            // full-screen passes.
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // The HDR path needs a positive output.m_83980_(), output being the draw framebuffer
            // bound right now, and the copy, blur and composite shaders all present.
            boolean post = output.m_83980_() > 0
                    && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == output.f_83920_
                    && shaders.apply("copy") != null
                    && shaders.apply("blur") != null
                    && shaders.apply("composite") != null;
            if (!post) {
                // The direct path passes outputSrgb true to both stages.
                pass.bodies(true);
                pass.emission(true);
                return;
            }
            try {
                // ensure may throw while creating targets; a depth format mismatch is turned into
                // an exception here too, so both failures reach the same fallback.
                targets.ensure(output.f_83915_, output.f_83916_);
                if (!DepthBufferCompatibility.match(output, targets.base)
                        || !DepthBufferCompatibility.match(output, targets.emission)) {
                    throw new IllegalStateException("Unsupported rift source depth storage");
                }
            } catch (RuntimeException e) {
                if (!targetFailureLogged) {
                    LogUtils.getLogger().warn("Rift HDR targets unavailable; drawing source emission without bloom", e);
                    targetFailureLogged = true;
                }
                // The fallback calls m_83947_ on output before drawing, since ensure may have left
                // a newly created target selected.
                output.m_83947_(true);
                pass.bodies(true);
                pass.emission(true);
                return;
            }

            try {
                // Full-screen copies run with depth test, depth writes and culling off so the quad
                // covers every pixel.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                targets.base.m_83947_(true);
                ShaderInstance copy = shaders.apply("copy");
                // Base first receives the output colour through the copy shader and then its
                // depth, so bodies are depth-tested against the scene.
                copy.m_173350_("Source", output.m_83975_());
                full(copy);
                DepthBufferCompatibility.copyMatched(output, targets.base);

                targets.base.m_83947_(true);
                // Inside the HDR path the passes get outputSrgb false; the composite writes the
                // final result.
                pass.bodies(false);

                targets.emission.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
                targets.emission.m_83954_(Minecraft.f_91002_);
                // Base's depth, now including the bodies, is copied into the emission target after
                // its clear, so emission drawn there is occluded like the emission drawn into
                // base.
                DepthBufferCompatibility.copyMatched(targets.base, targets.emission);
                targets.base.m_83947_(true);
                // Emission is drawn twice: into base with bloomOnly false, then into the emission
                // target with bloomOnly true. The default two-argument emission ignores the flag
                // and draws the same thing both times.
                pass.emission(false, false);
                targets.emission.m_83947_(true);
                pass.emission(false, true);

                // The emission passes enable depth testing and culling, so the blur setup turns
                // them off again.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                ShaderInstance blur = shaders.apply("blur");
                // A separable blur: horizontal then vertical into the half-size na and nb, then
                // horizontal then vertical into the quarter-size wa and wb. Steps are scaled by
                // the full output size, for example 1.6 / 1920 ≈ 0.00083 per tap.
                blur(blur, targets.emission, targets.na, 1.6f / output.f_83915_, 0.0f);
                blur(blur, targets.na, targets.nb, 0.0f, 1.6f / output.f_83916_);
                blur(blur, targets.nb, targets.wa, 4.0f / output.f_83915_, 0.0f);
                blur(blur, targets.wa, targets.wb, 0.0f, 4.0f / output.f_83916_);

                // Base's depth is copied back into output so later world rendering tests against
                // the rift bodies.
                DepthBufferCompatibility.copyMatched(targets.base, output);
                output.m_83947_(true);
                ShaderInstance composite = shaders.apply("composite");
                composite.m_173350_("Base", targets.base.m_83975_());
                composite.m_173350_("Narrow", targets.nb.m_83975_());
                composite.m_173350_("Wide", targets.wb.m_83975_());
                // The Bloom uniform is 1 or 0, so with bloom false the blurred textures are still
                // bound but can be switched off in the shader.
                composite.m_173356_("Bloom").m_5985_(bloom ? 1.0f : 0.0f);
                // The hook receives the composite shader and base's m_83980_ value, passed as
                // sceneDepth, after the standard samplers are set and before the quad is drawn.
                pass.configureComposite(composite, targets.base.m_83980_());
                full(composite);
            } catch (RuntimeException e) {
                // Any failure mid-pipeline falls back to drawing directly into output, with the
                // warning limited by the same flag.
                if (!targetFailureLogged) {
                    LogUtils.getLogger().warn("Rift depth copy unavailable; drawing source without HDR", e);
                    targetFailureLogged = true;
                }
                output.m_83947_(true);
                pass.bodies(true);
                pass.emission(true);
            }
        }
    }

    private static void drawBodies(
            List<Draw> draws,
            ShaderInstance interior,
            boolean outputSrgb
    ) {
        // Bodies write depth with back-face culling on, so later emission is depth-tested against
        // them.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        for (Draw draw : draws) {
            common(interior, draw, outputSrgb);
            // FlowTime, like every Time uniform, is age × 0.35, for example 2.0 s gives 0.7.
            interior.m_173356_("FlowTime").m_5985_((float) draw.age * 0.35f);
            interior.m_173356_("CameraLocal").m_5889_(
                    (float) draw.cameraLocal.f_82479_,
                    (float) draw.cameraLocal.f_82480_,
                    (float) draw.cameraLocal.f_82481_
            );
            mesh(interior, draw.frame);
        }
    }

    private static void drawEmission(
            List<Draw> draws,
            ShaderInstance edge,
            ShaderInstance strips,
            ShaderInstance outer,
            int noise,
            int cracks,
            boolean outputSrgb
    ) {
        // Outer shells are drawn first, then the edge and strips on top, all with depth testing
        // but no depth writes.
        drawOuter(draws, outer, noise, cracks, outputSrgb);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        for (Draw draw : draws) {
            common(edge, draw, outputSrgb);
            textures(edge, noise, cracks);
            edge.m_173356_("Time").m_5985_((float) draw.age * 0.35f);
            // Pulse swings between 0 and 0.18 at 8 rad/s; at age 0 it is 0.09.
            edge.m_173356_("Pulse").m_5985_(0.18f * (0.5f + 0.5f * (float) Math.sin(draw.age * 8.0)));
            // ExtentU is the frame's width from left to right.
            edge.m_173356_("ExtentU").m_5985_((float) (draw.frame.right() - draw.frame.left()));
            float[] shell = draw.frame.contour();
            // contour() holds flat x,y pairs: Count is the pair count and Contour[i] takes
            // elements 2i and 2i+1, so a trailing odd element is ignored.
            edge.m_173356_("Count").m_142617_(shell.length / 2);
            for (int index = 0; index < shell.length / 2; index++) {
                edge.m_173356_("Contour[" + index + "]")
                        .m_7971_(shell[index * 2], shell[index * 2 + 1]);
            }
            // Each anchor packs the u position, the upper or lower span value and a 1/0 flag
            // telling whether the span exists there.
            anchor(edge, draw.frame, "Hot0", -2.15, true);
            anchor(edge, draw.frame, "Hot1", 1.55, false);
            anchor(edge, draw.frame, "Gap", -1.62, true);
            mesh(edge, draw.frame);
        }
        // Strips are drawn with culling on, unlike the edge.
        RenderSystem.enableCull();
        for (Draw draw : draws) {
            List<RiftSweepMesh.StripVertex> ribbon = RiftSweepMesh.strips(draw.frame);
            // A frame with no strip vertices is skipped before any uniforms are set.
            if (ribbon.isEmpty()) continue;
            common(strips, draw, outputSrgb);
            textures(strips, noise, cracks);
            strips.m_173356_("Time").m_5985_((float) draw.age * 0.35f);
            RenderSystem.setShader(() -> strips);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            for (RiftSweepMesh.StripVertex vertex : ribbon) {
                Vec3 p = vertex.point();
                builder.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(vertex.u(), vertex.v()).m_5752_();
            }
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    private static void drawOuter(
            List<Draw> draws,
            ShaderInstance outer,
            int noise,
            int cracks,
            boolean outputSrgb
    ) {
        if (outer == null) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Row i of glow and crest gives the Color and Hot tints for shell i, so SHELLS must hold
        // at most three entries.
        float[][] glow = {
                {0.22f, 1.02f, 0.62f},
                {0.12f, 0.90f, 0.44f},
                {0.07f, 0.66f, 0.32f}
        };
        float[][] crest = {
                {1.55f, 2.20f, 1.82f},
                {0.92f, 1.62f, 1.10f},
                {0.62f, 1.26f, 0.78f}
        };
        for (Draw draw : draws) {
            common(outer, draw, outputSrgb);
            textures(outer, noise, cracks);
            outer.m_173356_("Time").m_5985_((float) draw.age * 0.35f);
            outer.m_173356_("CameraLocal").m_5889_(
                (float) draw.cameraLocal.f_82479_,
                (float) draw.cameraLocal.f_82480_,
                (float) draw.cameraLocal.f_82481_
            );
            float[] silhouette = draw.frame.contour();
            outer.m_173356_("Count").m_142617_(silhouette.length / 2);
            for (int index = 0; index < silhouette.length / 2; index++) {
                outer.m_173356_("Contour[" + index + "]")
                        .m_7971_(silhouette[index * 2], silhouette[index * 2 + 1]);
            }
            // Every shell redraws the whole frame mesh with its own offset, alpha, edge range,
            // rim, texture scale and crack mix.
            for (int index = 0; index < RiftOuterShells.SHELLS.size(); index++) {
                RiftOuterShells.Shell shell = RiftOuterShells.SHELLS.get(index);
                outer.m_173356_("ShellOffset").m_5985_(shell.offset());
                outer.m_173356_("ShellAlpha").m_5985_(shell.alpha());
                outer.m_173356_("EdgeInner").m_5985_(shell.inner());
                outer.m_173356_("EdgeOuter").m_5985_(shell.outer());
                outer.m_173356_("Rim").m_5985_(shell.rim());
                outer.m_173356_("TexScale").m_5985_(shell.scale());
                outer.m_173356_("CrackMix").m_5985_(shell.cracks());
                outer.m_173356_("Color").m_5889_(glow[index][0], glow[index][1], glow[index][2]);
                outer.m_173356_("Hot").m_5889_(crest[index][0], crest[index][1], crest[index][2]);
                outerMesh(outer, draw.frame);
            }
        }
    }

    private static void textures(ShaderInstance shader, int noise, int cracks) {
        shader.m_173350_("Noise", noise);
        shader.m_173350_("Cracks", cracks);
    }

    private static void common(
            ShaderInstance shader,
            Draw draw,
            boolean outputSrgb
    ) {
        shader.m_173356_("RiftMvp").m_5679_(draw.mvp);
        // OutputSrgb is 1 when drawing straight into the output and 0 when drawing into the HDR
        // targets.
        shader.m_173356_("OutputSrgb").m_5985_(outputSrgb ? 1.0f : 0.0f);
        shader.m_173356_("Opacity").m_5985_(1.0f);
    }

    private static void anchor(ShaderInstance shader, RiftSweepMesh.Frame frame, String name,
                               double u, boolean upper) {
        // span[2] > 0 marks a valid span at u; otherwise the height and flag are sent as 0. For
        // example, a valid span with upper false sends (u, span[0], 1).
        double[] span = frame.span(u);
        shader.m_173356_(name).m_5889_(
            (float) u,
            (float) (span[2] > 0.0 ? span[upper ? 1 : 0] : 0.0),
            span[2] > 0.0 ? 1.0f : 0.0f
        );
    }

    private static void mesh(ShaderInstance shader, RiftSweepMesh.Frame frame) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        // The indexed frame is expanded into a plain triangle list; every UV is zero because these
        // shaders receive their other inputs through uniforms.
        for (int index : frame.indices()) {
            Vec3 vertex = frame.positions().get(index);
            builder.m_5483_(vertex.f_82479_, vertex.f_82480_, vertex.f_82481_).m_7421_(0.0f, 0.0f).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    private static void outerMesh(ShaderInstance shader, RiftSweepMesh.Frame frame) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // The outer format adds a white colour and a per-vertex normal, matching the format
        // RiftMainShaders registers for "outer".
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_166851_);
        for (int index : frame.indices()) {
            Vec3 vertex = frame.positions().get(index);
            Vec3 normal = frame.normals().get(index);
            builder.m_5483_(vertex.f_82479_, vertex.f_82480_, vertex.f_82481_)
                    .m_6122_(255, 255, 255, 255)
                    .m_5601_((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                    .m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    private static void blur(ShaderInstance shader, RenderTarget input, RenderTarget output,
                             float stepX, float stepY) {
        // m_83947_ is called on output before Source is bound, so each blur step samples input and
        // draws the quad into output.
        output.m_83947_(true);
        shader.m_173350_("Source", input.m_83975_());
        shader.m_173356_("Step").m_7971_(stepX, stepY);
        full(shader);
    }

    /**
     * Blending is disabled, so each full-screen pass replaces the target's contents.
     */
    private static void full(ShaderInstance shader) {
        RenderSystem.disableBlend();
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        // The four clip-space corners form a two-triangle strip covering the viewport; there is no
        // transform, so no matrix uniform is needed.
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    public static void reset() {
        // Clears the warning flag and prepared-texture ids and closes the HDR targets, so all of
        // them are rebuilt on next use.
        Runnable release = () -> {
            targetFailureLogged = false;
            PREPARED_TEXTURES.clear();
            TARGETS.close();
        };
        // GL objects must be released on the render thread, so from any other thread the work is
        // queued with recordRenderCall.
        if (RenderSystem.isOnRenderThread()) release.run();
        else RenderSystem.recordRenderCall(release::run);
    }

    /**
     * Owns the six HDR render targets: full-size base and emission with depth, half-size na and
     * nb, and quarter-size wa and wb without depth.
     */
    public static final class Targets implements AutoCloseable {
        private TextureTarget base;
        private TextureTarget emission;
        private TextureTarget na;
        private TextureTarget nb;
        private TextureTarget wa;
        private TextureTarget wb;

        public void ensure(int width, int height) {
            // Targets are only rebuilt when base is missing or the output size changed.
            if (base != null && base.f_83915_ == width && base.f_83916_ == height) return;
            close();
            try {
                base = create(width, height, true);
                emission = create(width, height, true);
                // Each side is clamped to at least 1, so a width of 3 gives 1 at both half and
                // quarter size.
                na = create(Math.max(1, width / 2), Math.max(1, height / 2), false);
                nb = create(Math.max(1, width / 2), Math.max(1, height / 2), false);
                wa = create(Math.max(1, width / 4), Math.max(1, height / 4), false);
                wb = create(Math.max(1, width / 4), Math.max(1, height / 4), false);
            } catch (RuntimeException e) {
                // On a partial failure everything created so far is closed before rethrowing,
                // leaving every field null.
                close();
                throw e;
            }
        }

        private static TextureTarget create(int width, int height, boolean depth) {
            TextureTarget target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
            RenderSystem.bindTexture(target.m_83975_());
            // The colour texture is reallocated as 16-bit float RGBA with no initial data, so
            // values above 1 survive until the composite.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height,
                    0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            target.m_83936_(GL11.GL_LINEAR);
            target.m_83947_(true);
            // The check reads the framebuffer bound by the m_83947_ call above; an incomplete one
            // is freed before the throw.
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                target.m_83930_();
                throw new IllegalStateException("Incomplete rift HDR target");
            }
            return target;
        }

        @Override
        public void close() {
            // Null entries are skipped, so close is safe to call repeatedly or after a partial
            // ensure.
            for (TextureTarget target : new TextureTarget[] {base, emission, na, nb, wa, wb}) {
                if (target != null) target.m_83930_();
            }
            base = emission = na = nb = wa = wb = null;
        }
    }

    /**
     * A batch's draw callbacks: bodies first, then emission, each told whether it is writing
     * directly to the output.
     */
    public interface BatchPass {
        void bodies(boolean outputSrgb);
        void emission(boolean outputSrgb);

        /**
         * bloomOnly is true only for the second emission draw into the emission target; overriding
         * this lets a pass draw different content there.
         */
        default void emission(boolean outputSrgb, boolean bloomOnly) {
            emission(outputSrgb);
        }

        /**
         * Called just before the composite quad is drawn, so extra uniforms can be set; the
         * default does nothing.
         */
        default void configureComposite(
                ShaderInstance composite,
                int sceneDepth
        ) {
        }
    }
}
