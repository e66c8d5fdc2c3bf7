/*
 * Places the meteor halo by projecting a point near the core, read from the State that prepare
 * filled, into window coordinates. It does nothing when that point is behind the camera or outside
 * the view volume. Otherwise it draws one view-space rectangle facing the camera, sized from the
 * body scale but capped by screen height. The anchor coordinates, alpha values and scene depth
 * texture go to the meteorHalo shader as uniforms.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws a halo quad around the meteor core; the shader receives the scene depth
 * texture and the core's screen-space anchor position.
 */
final class MeteorOpticalHalo {
    static void draw(MeteorBodyRenderer.State state) {
        ShaderInstance shader = ProjectileShaders.meteorHalo;
        int depth = ProjectileEffectBatch.colorPassSceneDepth();
        // Skips when the shader is missing, when no scene depth texture is available (a negative
        // id), or when the core is invisible.
        if (shader == null || depth < 0 || state.alpha * state.coreAlpha <= 0.0F) return;
        // The anchor sits 0.045 mesh units along forward, expressed in view space.
        Vector3f center = state.matrix.transformPosition(new Vector3f(0.045F, 0.0F, 0.0F));
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        Vector4f clip = projection.transform(new Vector4f(center, 1.0F));
        // A w of 0.05 or less means the point is behind the camera or almost at it, where the
        // divide below would blow up.
        if (clip.w <= 0.05F) return;
        // Maps NDC to the 0 to 1 range; for example, clip x 0.5 with w 2 gives 0.625.
        float x = clip.x / clip.w * 0.5F + 0.5F;
        float y = clip.y / clip.w * 0.5F + 0.5F;
        float z = clip.z / clip.w * 0.5F + 0.5F;
        if (x < 0.0F || x > 1.0F || y < 0.0F || y > 1.0F || z < 0.0F || z > 1.0F) return;
        // Reads the length of the matrix's first column, which equals the mesh scale when the view
        // part does not scale.
        float scale = state.matrix.getScale(new Vector3f()).x;
        // The second bound is 0.24 NDC units tall, 12% of viewport height, at any distance, so a
        // nearby meteor's halo cannot fill the screen.
        float radius = Math.min(scale * state.haloScale,
                0.240F * clip.w / Math.max(0.01F, Math.abs(projection.m11())));
        // Only the projection is sent, because the quad corners below are already in view space.
        shader.m_173356_("Camera").m_5679_(projection);
        shader.m_173356_("Alpha").m_5985_(state.alpha * state.coreAlpha);
        shader.m_173356_("BodyStrength").m_5985_(state.starStrength);
        shader.m_173356_("AnchorDepth").m_5889_(x, y, z);
        shader.m_173350_("SceneDepth", depth);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(770, 771);
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The rectangle is 2r wide and 1.14r tall at the anchor's depth, with texture coordinates
        // from 0 to 1.
        b.m_5483_(center.x - radius, center.y - radius * 0.570F, center.z).m_7421_(0, 0).m_5752_();
        b.m_5483_(center.x + radius, center.y - radius * 0.570F, center.z).m_7421_(1, 0).m_5752_();
        b.m_5483_(center.x + radius, center.y + radius * 0.570F, center.z).m_7421_(1, 1).m_5752_();
        b.m_5483_(center.x - radius, center.y + radius * 0.570F, center.z).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        shader.m_173362_();
    }

    private MeteorOpticalHalo() { }
}
