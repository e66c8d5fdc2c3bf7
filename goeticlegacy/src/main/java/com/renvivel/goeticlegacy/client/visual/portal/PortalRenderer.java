/*
 * Draws a batch of portal meshes in two passes. bodies() renders the interior with depth writes
 * and back-face culling, then emission() layers the outer shells without depth writes. Each Draw
 * carries a mesh frame, its transform, the camera in local space and a time; common() loads the
 * uniforms both shaders share. A Batch uploads each distinct frame once and reuses that buffer in
 * both passes, so textures() should be set before drawing and close() must run afterwards to free
 * the buffers.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftOuterShells;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class PortalRenderer {
    /**
     * The short constructor gives a draw with no ground clipping and full opacity.
     */
    public record Draw(PortalMesh.Frame frame, Matrix4f mvp, Vec3 cameraLocal, double time, boolean groundClip, float opacity) {
        public Draw(PortalMesh.Frame frame, Matrix4f mvp, Vec3 cameraLocal, double time) {
            this(frame, mvp, cameraLocal, time, false, 1);
        }
    }

    /**
     * Rows line up with the names array in bodies(), so both must keep the same length and order.
     */
    private static final float[][] INTERIOR = {
            {.004f, .0008f, .012f}, {.03f, .006f, .082f}, {.075f, .012f, .18f}, {.34f, .035f, .58f}
    };
    /**
     * Indexed by shell position in RiftOuterShells.SHELLS, as HOT is; each table needs at least as
     * many rows as there are shells, or emission() reads past the end.
     */
    private static final float[][] COLORS = {
            {.58f, .12f, 1.18f}, {.34f, .045f, .82f}, {.42f, .045f, .92f}
    };
    private static final float[][] HOT = {
            {1.85f, 1.02f, 2.35f}, {.88f, .28f, 1.35f}, {2.20f, 1.05f, 2.70f}
    };

    private PortalRenderer() {
    }

    public static Batch prepare(List<Draw> draws, ShaderInstance interior, ShaderInstance outer) {
        return new Batch(draws, interior, outer);
    }

    public static final class Batch implements RiftMainRenderer.BatchPass, AutoCloseable {
        private final List<Draw> draws;
        private final ShaderInstance interior;
        private final ShaderInstance outer;
        /**
         * Keyed by object identity, so one Frame instance is uploaded once and shared by both
         * passes, while equal but distinct frames each get their own buffer.
         */
        private final Map<PortalMesh.Frame, VertexBuffer> uploads = new IdentityHashMap<>();
        /**
         * Texture ids bound as the Noise and Cracks samplers; they stay 0 until textures() is
         * called.
         */
        private int noise;
        private int cracks;

        private Batch(List<Draw> draws, ShaderInstance interior, ShaderInstance outer) {
            this.draws = draws;
            this.interior = interior;
            this.outer = outer;
        }

        public void textures(int noise, int cracks) {
            this.noise = noise;
            this.cracks = cracks;
        }

        @Override
        public void bodies(boolean srgb) {
            RenderSystem.enableDepthTest();
            // Depth is written here so the later emission pass, which still tests depth, is hidden
            // behind nearer bodies.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            for (Draw d : draws) {
                common(interior, d, noise, cracks, srgb);
                interior.m_173356_("ShellOffset").m_5985_(0);
                interior.m_173356_("FlowTime").m_5985_((float) d.time);
                String[] names = {"DarkColor", "FarColor", "MidColor", "NearColor"};
                for (int i = 0; i < names.length; i++)
                    color(interior, names[i], INTERIOR[i]);
                clippedMesh(interior, d, uploads);
            }
        }

        @Override
        public void emission(boolean srgb) {
            RenderSystem.enableDepthTest();
            // Depth writes are off so overlapping shells of one portal do not reject each other,
            // and culling is off so both faces are drawn.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            for (Draw d : draws) {
                common(outer, d, noise, cracks, srgb);
                outer.m_173356_("Time").m_5985_((float) d.time * .35f);
                float[] contour = d.frame.contour();
                // The contour is packed as x,y pairs, so a 12-float array gives Count 6 and fills
                // Contour[0] to Contour[5].
                outer.m_173356_("Count").m_142617_(contour.length / 2);
                for (int i = 0; i < contour.length / 2; i++)
                    outer.m_173356_("Contour[" + i + "]").m_7971_(contour[i * 2], contour[i * 2 + 1]);
                // Shells run from last to first, so index 0 is drawn last over the others; i also
                // picks the COLORS and HOT rows.
                for (int i = RiftOuterShells.SHELLS.size() - 1; i >= 0; i--) {
                    RiftOuterShells.Shell shell = RiftOuterShells.SHELLS.get(i);
                    outer.m_173356_("ShellOffset").m_5985_(shell.offset());
                    outer.m_173356_("ShellAlpha").m_5985_(shell.alpha());
                    outer.m_173356_("EdgeInner").m_5985_(shell.inner());
                    outer.m_173356_("EdgeOuter").m_5985_(shell.outer());
                    outer.m_173356_("Rim").m_5985_(shell.rim());
                    outer.m_173356_("TexScale").m_5985_(shell.scale());
                    outer.m_173356_("CrackMix").m_5985_(shell.cracks());
                    color(outer, "Color", COLORS[i]);
                    color(outer, "Hot", HOT[i]);
                    clippedMesh(outer, d, uploads);
                }
            }
        }

        @Override
        public void close() {
            // Every buffer gets a close attempt even if one fails; the map is cleared, then the
            // first failure is rethrown with later ones attached as suppressed.
            RuntimeException failure = null;
            for (VertexBuffer buffer : uploads.values()) {
                try {
                    buffer.close();
                } catch (RuntimeException e) {
                    if (failure == null)
                        failure = e;
                    else
                        failure.addSuppressed(e);
                }
            }
            uploads.clear();
            if (failure != null)
                throw failure;
        }
    }

    /**
     * Turns clip plane 0 on or off for this draw only and restores its earlier GL state
     * afterwards, even if drawing throws.
     */
    private static void clippedMesh(ShaderInstance shader, Draw draw, Map<PortalMesh.Frame, VertexBuffer> uploads) {
        boolean was = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        if (draw.groundClip)
            GL11.glEnable(GL11.GL_CLIP_PLANE0);
        else
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        try {
            mesh(shader, draw.frame, uploads);
        } finally {
            if (was)
                GL11.glEnable(GL11.GL_CLIP_PLANE0);
            else
                GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
    }

    private static void color(ShaderInstance s, String name, float[] c) {
        s.m_173356_(name).m_5889_(c[0], c[1], c[2]);
    }

    private static void common(ShaderInstance s, Draw d, int noise, int cracks, boolean srgb) {
        s.m_173356_("RiftMvp").m_5679_(d.mvp);
        s.m_173356_("OutputSrgb").m_5985_(srgb ? 1 : 0);
        s.m_173356_("Opacity").m_5985_(d.opacity);
        s.m_173356_("CameraLocal").m_5889_((float) d.cameraLocal.f_82479_, (float) d.cameraLocal.f_82480_, (float) d.cameraLocal.f_82481_);
        s.m_173356_("PortalMode").m_5985_(1);
        s.m_173356_("TextureMix").m_5985_(.52f);
        s.m_173350_("Noise", noise);
        s.m_173350_("Cracks", cracks);
        // Axis-aligned bounds of the contour: points (0,0), (2,1), (-1,3) give Bounds (-1, 0, 2,
        // 3); an empty contour leaves min at +infinity and max at -infinity.
        float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        float[] c = d.frame.contour();
        for (int i = 0; i < c.length; i += 2) {
            minX = Math.min(minX, c[i]);
            maxX = Math.max(maxX, c[i]);
            minY = Math.min(minY, c[i + 1]);
            maxY = Math.max(maxY, c[i + 1]);
        }
        s.m_173356_("Bounds").m_5805_(minX, minY, maxX, maxY);
    }

    /**
     * Offsets 0, 4 and 8 step by one float, matching the three-float generic elements of
     * PortalShaders.FORMAT.
     */
    private static void vector(BufferBuilder b, Vec3 v) {
        b.m_5832_(0, (float) v.f_82479_);
        b.m_5832_(4, (float) v.f_82480_);
        b.m_5832_(8, (float) v.f_82481_);
        b.m_5751_();
    }

    private static void mesh(ShaderInstance shader, PortalMesh.Frame frame, Map<PortalMesh.Frame, VertexBuffer> uploads) {
        RenderSystem.setShader(() -> shader);
        VertexBuffer gpu = uploads.get(frame);
        if (gpu == null) {
            // First use of this frame in the batch: upload it and keep the buffer until close().
            gpu = upload(frame);
            uploads.put(frame, gpu);
        }
        try {
            gpu.m_85921_();
            gpu.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
        } finally {
            // Unbinds in finally so a failed draw does not leave this buffer bound.
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Builds unindexed triangles: each entry of indices() emits one full vertex, so there are
     * three indices per triangle, and attributes are written in FORMAT order.
     */
    private static VertexBuffer upload(PortalMesh.Frame f) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, PortalShaders.FORMAT);
        com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer rendered;
        VertexBuffer gpu = null;
        boolean handedOff = false;
        try {
            for (int id : f.indices()) {
                Vec3 p = f.positions().get(id);
                b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_);
                vector(b, f.materialPositions().get(id));
                vector(b, f.normals().get(id));
                vector(b, f.shellNormals().get(id));
                vector(b, f.materialNormals().get(id));
                b.m_5752_();
            }
            rendered = b.m_231175_();
        } catch (RuntimeException | Error failure) {
            // If building stopped partway, the builder is ended and its data released so the
            // shared Tesselator is not left mid-build; a cleanup error is attached to the original
            // one.
            if (b.m_85732_()) {
                try {
                    b.m_231175_().m_231200_();
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
        try {
            gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            gpu.m_85921_();
            // Set before the upload call so the finally block does not also release the rendered
            // data once the GPU buffer has been given it.
            handedOff = true;
            gpu.m_231221_(rendered);
            return gpu;
        } catch (RuntimeException | Error failure) {
            if (gpu != null)
                gpu.close();
            throw failure;
        } finally {
            if (!handedOff)
                rendered.m_231200_();
            VertexBuffer.m_85931_();
        }
    }
}
