/*
 * Registers two fullscreen shaders and draws them inside RiftMainRenderer's surface batch for
 * domain states whose scope lies between -1.5 and 1.5. The body pass blends by alpha. The additive
 * emission pass runs only in the bloom-only pass and only when some scope lies between -1.5 and
 * -0.5. During each draw the scene depth texture is detached from the bound framebuffer and then
 * put back. Nothing draws until both shaders have loaded.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PrefabGroundWindowRenderer {
    private static ShaderInstance bodyShader;
    private static ShaderInstance emissionShader;

    private PrefabGroundWindowRenderer() {
    }

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        // The callbacks store the loaded instances; both fields stay null until then, which is
        // what ready checks.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_ground_window"), DefaultVertexFormat.f_85814_), shader -> bodyShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prefab_ground_window_emission"), DefaultVertexFormat.f_85814_), shader -> emissionShader = shader);
    }

    static boolean ready() {
        return bodyShader != null && emissionShader != null;
    }

    static void render(RenderLevelStageEvent event, List<PrefabVisualDirector.State> domains, int depth) {
        // Returns early unless at least one domain has a scope strictly between -1.5 and 1.5.
        if (!ready() || domains.stream().noneMatch(state -> state.domainScope() > -1.5F && state.domainScope() < 1.5F)) {
            return;
        }
        boolean hasLight = domains.stream().anyMatch(state -> state.domainScope() > -1.5F && state.domainScope() < -0.5F);
        RiftMainRenderer.renderSurfaceBatch(Minecraft.m_91087_().m_91385_(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
            @Override
            public void bodies(boolean srgb) {
                draw(bodyShader, false, srgb);
            }

            // This variant draws nothing; emission is drawn only by the two-argument form.
            @Override
            public void emission(boolean srgb) {
            }

            @Override
            public void emission(boolean srgb, boolean bloomOnly) {
                if (bloomOnly && hasLight) {
                    draw(emissionShader, true, srgb);
                }
            }

            private void draw(ShaderInstance shader, boolean emission, boolean srgb) {
                // A value of 0 is the default framebuffer, which has no depth texture to detach.
                int framebuffer = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
                boolean detached = false;
                try {
                    // Temporarily detach the depth texture from the bound framebuffer so it can be sampled while drawing
                    if (framebuffer != 0 && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL30.GL_TEXTURE && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == depth) {
                        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
                        detached = true;
                    }
                    // The fullscreen pass is neither hidden by scene depth nor writes depth, and
                    // culling is off so the quad draws whatever its winding.
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    // Emission adds light with ONE, ONE, while the body blends by its alpha.
                    if (emission) RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
                    else RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    DomainExpansionRenderer.bindDomains(shader, event, domains, depth);
                    // These uniforms tell the shared shader which output to produce and whether to
                    // write sRGB.
                    shader.m_173356_("RenderEmission").m_5985_(emission ? 1F : 0F);
                    shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1F : 0F);
                    DomainExpansionRenderer.drawFullscreen(shader);
                } finally {
                    // Runs even if drawing throws, so the depth texture is always put back on mip
                    // level 0.
                    if (detached) {
                        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
                    }
                    RenderSystem.disableBlend();
                }
            }
        });
    }
}
