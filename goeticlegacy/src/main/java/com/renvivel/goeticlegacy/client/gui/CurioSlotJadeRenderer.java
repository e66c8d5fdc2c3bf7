/*
 * Draws an animated shader effect over three specific empty curio-slot icons, in place of the
 * plain sprite. Shaders.register loads the program into the shared static `shader` field during
 * shader registration. render reads that field, feeds the shader per-draw uniforms derived from
 * the sprite and frame size, and emits one quad through a single static buffer. When the shader is
 * absent or the input doesn't qualify, render returns false without drawing, so the caller decides
 * what to show instead.
 */
package com.renvivel.goeticlegacy.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class CurioSlotJadeRenderer {
    private static final ResourceLocation LANTERN = id("slot/empty_lantern_slot");
    private static final ResourceLocation SCROLL = id("slot/scrow_slot");
    private static final ResourceLocation RELIC = id("slot/empty_goeticlegacy_slot");
    private static final ResourceLocation SCROLL_SMOKE = id("textures/gui/curio_scroll_smoke.png");
    /**
     * One buffer is shared by every call, so a draw cannot start while another is still building;
     * render checks for this before using it.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(256);
    /**
     * Written only by Shaders.register; it stays null until a load succeeds and is reset to null
     * at the start of every registration.
     */
    private static ShaderInstance shader;

    private CurioSlotJadeRenderer() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    public static boolean supports(ResourceLocation sprite) {
        return LANTERN.equals(sprite) || SCROLL.equals(sprite) || RELIC.equals(sprite);
    }

    public static boolean render(
            GuiGraphics graphics,
            int x,
            int y,
            int z,
            int width,
            int height,
            TextureAtlasSprite sprite) {
        // Copied into a local so the null check, the uniforms and the setShader lambda all use the
        // same instance, even if the field is reassigned mid-draw.
        var program = shader;
        // Any failing condition returns false before any GL state is touched: shader not loaded,
        // icon not one of the three supported ones, the shared buffer in the same state the
        // finally block clears, or a zero or negative frame.
        if (program == null
                || !supports(sprite.m_245424_().m_246162_())
                || BUFFER.m_85732_()
                || width <= 0
                || height <= 0) return false;

        // Read straight from GL before the graphics call, then re-applied through RenderSystem so
        // drawing keeps the caller's depth-test setting.
        var entryDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        // Java closes the resource before the finally block runs, so the buffer check happens
        // after it.
        try (var ignored = new EffectRenderState()) {
            graphics.m_280262_();
            if (entryDepth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With culling off, the winding order of the four vertices below cannot hide the quad.
            RenderSystem.disableCull();
            RenderSystem.setShaderTexture(0, sprite.m_247685_());
            RenderSystem.setShaderTexture(1, SCROLL_SMOKE);
            RenderSystem.setShader(() -> program);
            // The shader game time is scaled by 1200 before upload.
            program.m_173356_("Time").m_5985_(RenderSystem.getShaderGameTime() * 1200.0F);
            program.m_173356_("SpriteUV").m_5805_(sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_());
            program.m_173356_("SourceSize").m_7971_(sprite.m_245424_().m_246492_(), sprite.m_245424_().m_245330_());
            var iconId = sprite.m_245424_().m_246162_();
            // supports() has already passed, so the final branch can only be LANTERN: scroll gets
            // 0.24, relic 0.48, lantern 0.0.
            program.m_173356_("GlyphPhase").m_5985_(SCROLL.equals(iconId) ? 0.24F : RELIC.equals(iconId) ? 0.48F : 0.0F);
            var scale = (float) Minecraft.m_91087_().m_91268_().m_85449_();
            // Frame size is multiplied by the window factor read on the line above; for example, a
            // 16×16 slot at factor 3 uploads 48×48.
            program.m_173356_("FrameSize").m_7971_(width * scale, height * scale);

            Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Each corner is paired with the matching UV bounds of the sprite, the same four
            // values sent as SpriteUV.
            BUFFER.m_252986_(matrix, x, y, z).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
            BUFFER.m_252986_(matrix, x, y + height, z).m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_5752_();
            BUFFER.m_252986_(matrix, x + width, y + height, z).m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_5752_();
            BUFFER.m_252986_(matrix, x + width, y, z).m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_5752_();
            BufferUploader.m_231202_(BUFFER.m_231175_());
        } finally {
            // Drop a half-built buffer if drawing failed part way.
            if (BUFFER.m_85732_()) {
                BUFFER.m_231175_().m_231200_();
                BUFFER.m_85730_();
            }
        }
        return true;
    }

    public static final class Shaders {
        private Shaders() {
        }

        public static void register(RegisterShadersEvent event) {
            // Cleared first, so a failed reload leaves render returning false instead of drawing
            // with the previous program.
            shader = null;
            try {
                event.registerShader(
                        new ShaderInstance(
                                event.getResourceProvider(),
                                id("curio_slot_jade"),
                                DefaultVertexFormat.f_85817_),
                        loaded -> shader = loaded);
            } catch (IOException | RuntimeException exception) {
                LogUtils.getLogger()
                        .warn("Curios Jade empty-slot material unavailable; using gray silhouettes", exception);
            }
        }
    }
}
