/*
 * Draws the rift interior as a ribbon built from the profile's samples, using a window shader
 * looked up through the context. For each pair of neighbouring samples it adds two triangles
 * spanning centerV ± halfWidth in the rift's u-v plane, converts them to camera-relative
 * positions, and uploads everything in one buffer. The global model-view and projection matrices,
 * the shader and the cull state are swapped for the context's and restored in finally, so later
 * rendering keeps its own state.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class RiftInterior implements RiftLayer {
    private static final ResourceLocation WINDOW_SHADER =
            new ResourceLocation("goeticlegacy", "rift_interior_window");

    @Override
    public void render(RiftRenderContext context, RiftFrame frame, RiftProfile profile) {
        // Returns without drawing when the frame is hidden or the shader is missing.
        if (!frame.visible()) return;
        ShaderInstance shader = context.shader(WINDOW_SHADER);
        if (shader == null) return;
        List<RiftProfile.Sample> samples = profile.samples();
        // Copies are kept because the RenderSystem matrices are overwritten in place below.
        Matrix4f previousView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        ShaderInstance previousShader = RenderSystem.getShader();
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        Vec3 camera = context.cameraLocal(frame);
        try {
            RenderSystem.getModelViewMatrix().set(context.view());
            RenderSystem.getProjectionMatrix().set(context.projection());
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("CameraLocal").m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
            // Side is +1 when the camera's local z is zero or positive and -1 otherwise.
            shader.m_173356_("Side").m_5985_(camera.f_82481_ >= 0.0 ? 1f : -1f);
            shader.m_173356_("HalfLength").m_5985_((float) frame.halfLength());
            shader.m_173356_("Opacity").m_5985_(frame.opacity());
            // LOW quality uses 12 boxes, any other quality 24.
            shader.m_173356_("BoxCount").m_142617_(context.quality() == RiftQuality.LOW ? 12 : 24);
            // Seed packs two fractions in [0, 1): one from the low 16 bits of the seed and one
            // from the low 16 bits of its upper half.
            shader.m_173356_("Seed").m_7971_(seedFraction(frame.seed()),
                    seedFraction(frame.seed() >>> 32));
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            // Each segment adds triangles (a-, a+, b-) and (b-, a+, b+). Segments where both half
            // widths are 0 or less are skipped, and fewer than two samples draw nothing.
            for (int i = 0; i < samples.size() - 1; i++) {
                RiftProfile.Sample a = samples.get(i), b = samples.get(i + 1);
                if (a.halfWidth() <= 0.0 && b.halfWidth() <= 0.0) continue;
                vertex(out, context, frame, a, -1); vertex(out, context, frame, a, 1);
                vertex(out, context, frame, b, -1); vertex(out, context, frame, b, -1);
                vertex(out, context, frame, a, 1); vertex(out, context, frame, b, 1);
            }
            BufferUploader.m_231202_(out.m_231175_());
        } finally {
            shader.m_173362_();
            RenderSystem.getModelViewMatrix().set(previousView);
            RenderSystem.getProjectionMatrix().set(previousProjection);
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.setShader(() -> previousShader);
        }
    }

    private static void vertex(BufferBuilder out, RiftRenderContext context, RiftFrame frame,
            RiftProfile.Sample sample, int edge) {
        // v runs from centerV - halfWidth to centerV + halfWidth. The vertex also carries (u, v)
        // as texture coordinates, giving the shader rift-local coordinates.
        double v = sample.centerV() + edge * sample.halfWidth();
        Vec3 point = context.cameraRelative(frame, new Vec3(sample.u(), v, 0.0));
        out.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_)
                .m_7421_((float) sample.u(), (float) v).m_5752_();
    }

    /**
     * Keeps 16 bits scaled to [0, 1): 0x8000 gives 32768 / 65536 = 0.5.
     */
    private static float seedFraction(long bits) { return (bits & 0xffffL) / 65536f; }
}
