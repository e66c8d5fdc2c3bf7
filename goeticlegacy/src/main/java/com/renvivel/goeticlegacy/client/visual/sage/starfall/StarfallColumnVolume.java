/*
 * Draws a volumetric column as a shader pass limited to the screen rectangle that the column's
 * bounding box covers. draw gets that rectangle from bounds and stops if the column is off screen,
 * too short, or lacks depth or a shader. When the integrate and composite shaders both exist, the
 * column is rendered into a layer from ProjectileEffectBatch.frameLayer and then blended onto the
 * screen by the composite shader. Otherwise, or when no layer comes back, integrate draws it
 * directly with the fill shader. Both paths draw through quad.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

final class StarfallColumnVolume {
    private static final ResourceLocation NOISE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/starfall/column_fill_noise.png");
    private StarfallColumnVolume() { }
    /**
     * Reports whether the fill shader and a readable depth texture exist, the first two conditions
     * draw needs.
     */
    static boolean available(boolean transparent) { return StarfallShaders.columnFill != null && ProjectileEffectBatch.readableDepth(transparent) > 0; }
    static void draw(Vec3 origin, double height, double time, double clock, Vec3 camera, Matrix4f view, boolean transparent) {
        int depth = ProjectileEffectBatch.readableDepth(transparent);
        if (StarfallShaders.columnFill == null || depth <= 0 || height <= .1) return;
        float[] quad = bounds(origin, height, camera, view);
        if (quad == null) return;
        if (StarfallShaders.columnIntegrate != null && StarfallShaders.columnComposite != null) {
            // The layer is produced with fade fixed at 1 and with no emission. The real fade and
            // emission flag are applied afterwards by the composite shader.
            int layer = ProjectileEffectBatch.frameLayer(new LayerKey(origin, height, time, clock), transparent,
                    () -> integrate(origin, height, 1, clock, camera, view, false, true, quad));
            // A layer index of zero or less means none was provided. The code then falls through
            // to the direct draw below.
            if (layer > 0) {
                try (EffectRenderState ignored = new EffectRenderState()) {
                    ShaderInstance composite = StarfallShaders.columnComposite;
                    composite.m_173350_("Source", layer);
                    composite.m_173356_("Emission").m_5985_(transparent ? 1 : 0);
                    composite.m_173356_("Fade").m_5985_((float) time);
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(770, 771);
                    try {
                        quad(composite, quad);
                    } finally {
                        composite.m_173350_("Source", 0);
                    }
                }
                return;
            }
        }
        integrate(origin, height, time, clock, camera, view, transparent, false, quad);
    }
    private static void integrate(Vec3 origin, double height, double time, double clock, Vec3 camera, Matrix4f view,
            boolean transparentFinal, boolean capture, float[] quad) {
        ShaderInstance shader = capture ? StarfallShaders.columnIntegrate : StarfallShaders.columnFill;
        // Capture passes always read the non-transparent depth. Only a direct transparent draw
        // asks for the transparent depth.
        int depth = ProjectileEffectBatch.readableDepth(!capture && transparentFinal);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        DynamicTexture missing = MissingTextureAtlasSprite.m_118080_();
        textures.m_118506_(NOISE);
        AbstractTexture noise = textures.m_174786_(NOISE, missing);
        // If the noise texture resolves to the missing-texture placeholder, the column is not
        // drawn at all.
        if (noise == missing) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, noise.m_117963_());
            RenderSystem.bindTexture(noise.m_117963_());
            GL11.glTexParameteri(3553, 10241, 9729);
            GL11.glTexParameteri(3553, 10240, 9729);
            GL11.glTexParameteri(3553, 10242, 10497);
            GL11.glTexParameteri(3553, 10243, 10497);
            shader.m_173350_("Noise", noise.m_117963_());
            shader.m_173350_("SceneDepth", depth);
            shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(RenderSystem.getProjectionMatrix()).invert());
            shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
            // The camera is given relative to the column origin, which bounds treats as the base
            // of the column box.
            Vec3 local = camera.m_82546_(origin);
            shader.m_173356_("Cam").m_5889_((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_);
            shader.m_173356_("Time").m_5985_((float) clock);
            shader.m_173356_("Height").m_5985_((float) height);
            shader.m_173356_("CoreOn").m_5985_(1);
            shader.m_173356_("Emission").m_5985_(transparentFinal ? 1 : 0);
            shader.m_173356_("Capture").m_5985_(capture ? 1 : 0);
            shader.m_173356_("Fade").m_5985_((float) time);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(770, 771);
            // Capture writes into the layer with blending off, so the stored values are not mixed
            // with earlier contents. Blending happens only in the composite step.
            if (capture) RenderSystem.disableBlend();
            try {
                quad(shader, quad);
            } finally {
                shader.m_173362_();
                shader.m_173350_("Noise", 0);
                shader.m_173350_("SceneDepth", 0);
            }
        }
    }
    /**
     * bounds holds left, bottom, right and top in normalized device coordinates. The four vertices
     * form a triangle strip covering that rectangle, and the shader is released in finally even if
     * the upload throws.
     */
    private static void quad(ShaderInstance shader, float[] bounds) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        b.m_5483_(bounds[0], bounds[1], 0).m_5752_(); b.m_5483_(bounds[2], bounds[1], 0).m_5752_();
        b.m_5483_(bounds[0], bounds[3], 0).m_5752_(); b.m_5483_(bounds[2], bounds[3], 0).m_5752_();
        try {
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            shader.m_173362_();
        }
    }
    // Screen-space rectangle of the column's bounding box; full screen if a corner is behind the camera, null if off screen.
    private static float[] bounds(Vec3 origin, double height, Vec3 camera, Matrix4f view) {
        Matrix4f pv = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(view);
        Vec3 p = origin.m_82546_(camera);
        // Starting left and bottom at 1 and right and top at -1 lets the first corner set all four
        // values.
        float left = 1, bottom = 1, right = -1, top = -1;
        // The bits of i pick the corner. Bit 0 sets x to -6.65 or 6.65, bit 1 sets y to the base
        // or to height, and bit 2 sets z, giving the eight corners of the box.
        for (int i = 0; i < 8; i++) {
            Vector4f clip = pv.transform(new Vector4f((float) (p.f_82479_ + ((i & 1) == 0 ? -6.65 : 6.65)),
                    (float) (p.f_82480_ + ((i & 2) == 0 ? 0 : height)),
                    (float) (p.f_82481_ + ((i & 4) == 0 ? -6.65 : 6.65)), 1));
            // A corner with w at or below 0.01 lies at or behind the camera plane, where dividing
            // by w gives no usable position, so the whole screen is used instead.
            if (clip.w <= .01f) return new float[]{-1, -1, 1, 1};
            left = Math.min(left, clip.x / clip.w); right = Math.max(right, clip.x / clip.w);
            bottom = Math.min(bottom, clip.y / clip.w); top = Math.max(top, clip.y / clip.w);
        }
        // Rejected only when the box lies entirely past one screen edge.
        if (right <= -1 || left >= 1 || top <= -1 || bottom >= 1) return null;
        // Pads each side by 0.002 and clamps to the screen. For example, x extents of -0.3 and 0.4
        // become -0.302 and 0.402.
        return new float[]{Math.max(-1, left - .002f), Math.max(-1, bottom - .002f), Math.min(1, right + .002f), Math.min(1, top + .002f)};
    }
    /**
     * Record equality covers all four values, so a change in any one of them gives a different
     * key.
     */
    private record LayerKey(Vec3 origin, double height, double time, double clock) {
    }
}
