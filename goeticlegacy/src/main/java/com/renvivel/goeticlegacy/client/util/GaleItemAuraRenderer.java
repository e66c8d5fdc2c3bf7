/*
 * Registers a shader on the client mod bus and uses it to lay an animated gust quad over the icons
 * of three items. prepare picks a variant from the stack and works out the current animation frame
 * from the millisecond value of Util.m_137550_(). It returns a cached Packet holding that frame's
 * time and two-layer mesh, or null when nothing should be drawn. draw takes the Packet and a layer
 * flag, saves the GL and RenderSystem state it is about to change, and draws one quad from the
 * atlas. It then restores that state in a finally block, so later GUI draws see the settings they
 * had before.
 */
package com.renvivel.goeticlegacy.client.util;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Draws the animated gale gust aura over item icons with a dedicated shader, restoring the
 * previous GL state afterwards.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GaleItemAuraRenderer {
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/gui/gale_gust_r02.png");
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    private static final BlendMode GUI_BLEND = new BlendMode(
            GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD);
    /**
     * Stays null until the registration callback runs; prepare and draw both return early while it
     * is null.
     */
    private static ShaderInstance shader;
    /**
     * Rows are indexed by variant (prepare only produces 0, 2 or 3), columns by frame 0..179.
     * Entries are filled lazily, and the same Packet and vertex array are handed to every later
     * caller, so neither may be modified.
     */
    private static final Packet[][] CACHE = new Packet[4][GaleGustFrames.COUNT];

    private GaleItemAuraRenderer() {}

    /**
     * time holds frame / FPS; draw converts it back into a frame index, so the frame number is
     * never stored directly.
     */
    public record Packet(int variant, float time, float[] vertices) {}

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // The callback runs once the shader has loaded and publishes it through the static field;
        // until then the aura is simply not drawn.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gale_item_aura"), DefaultVertexFormat.f_85817_), loaded -> shader = loaded);
    }

    public static Packet prepare(ItemStack stack) {
        if (shader == null || stack.m_41619_()) {
            return null;
        }
        // The checks run in order and later matches overwrite earlier ones. The variant also
        // shifts the animation phase in GaleGustFrames.frame: 2 lags by 0.13 s, 3 by 0.26 s, and 0
        // has no offset.
        int variant = -1;
        if (stack.m_150930_(ModItems.GALE_INGOT.get())) {
            variant = 0;
        }
        if (stack.m_150930_(ModItems.GALES_SCROLL.get())) {
            variant = 2;
        }
        if (stack.m_150930_(ModItems.WIND_BOOK.get())) {
            variant = 3;
        }
        if (variant < 0) {
            return null;
        }
        // Example at 1500 ms: variant 0 gives floor(1.5 * 60) = 90. Variant 2 gives floor((1.5 -
        // 0.13) * 60) = floor(82.2) = 82, and both are wrapped into 0..179.
        int frame = GaleGustFrames.frame(Util.m_137550_(), variant);
        // A frame with neither layer visible yields null, so callers get no Packet and skip draw
        // entirely.
        if (!GaleGustFrames.visible(frame, false) && !GaleGustFrames.visible(frame, true)) {
            return null;
        }

        if (CACHE[variant][frame] == null) {
            // Example: frame 82 is stored as time 82 / 60 ≈ 1.3667.
            CACHE[variant][frame] = new Packet(variant, frame / (float) GaleGustFrames.FPS, GaleGustFrames.mesh(frame));
        }
        return CACHE[variant][frame];
    }

    /**
     * crosses selects the second quad of the mesh (floats 20..39) and the front visibility mask;
     * false selects the first quad and the back mask.
     */
    public static void draw(GuiGraphics graphics, int x, int y, Packet packet, boolean crosses) {
        ShaderInstance program = shader;
        // Rounding rather than truncating matters because 82 / 60f * 60 can land just below 82 in
        // float arithmetic; rounding brings it back to 82.
        int frame = Math.round(packet.time * GaleGustFrames.FPS);
        if (program == null || !GaleGustFrames.visible(frame, crosses)) {
            return;
        }
        // Flush pending GUI draws before changing shader, blend and sampler state.
        graphics.m_280262_();
        ShaderInstance previous = RenderSystem.getShader();
        float[] color = RenderSystem.getShaderColor().clone();
        int texture = RenderSystem.getShaderTexture(0);
        // The 2D binding can only be read for the active unit, so the code switches to unit 0
        // briefly, reads it, and switches straight back.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.activeTexture(activeTexture);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int blendSrcRGB = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDstRGB = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int blendEquationRGB = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        try {
            RenderSystem.enableBlend();
            // ONE for the source colour means the shader output is treated as premultiplied by its
            // alpha.
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // With depth testing and depth writes off, the aura always lands over the icon and
            // leaves no depth behind for later GUI draws.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.setShader(() -> program);
            RenderSystem.setShaderTexture(0, ATLAS);
            // The mesh quad spans ±12 around its origin, so translating by (x + 8, y + 8) centres
            // it there; for x = 0 it covers -4..20.
            program.m_173356_("AuraPose").m_5679_(new Matrix4f(graphics.m_280168_().m_85850_().m_252922_())
                    .translate(x + 8, y + 8, 0F));

            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            float[] vertices = packet.vertices;
            // Each mesh vertex is 5 floats (x, y, z, u, v). The stored z is skipped and 0 is
            // written instead. The front layer walks i = 20, 25, 30, 35.
            for (int i = crosses ? 20 : 0; i < (crosses ? 40 : 20); i += 5) {
                builder.m_5483_(vertices[i], vertices[i + 1], 0D).m_7421_(vertices[i + 3], vertices[i + 4]).m_5752_();
            }
            BufferUploader.m_231202_(builder.m_231175_());
        } finally {
            // Both BlendMode objects are invoked first. The blend function and equations captured
            // earlier are written afterwards, so the captured values are the ones left in effect.
            VANILLA_BLEND.m_85526_();
            GUI_BLEND.m_85526_();
            // Texture restoration mirrors the earlier read: the RenderSystem slot is reset, the
            // raw binding goes back onto unit 0, and the originally active unit is restored last.
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(boundTexture);
            RenderSystem.activeTexture(activeTexture);
            RenderSystem.depthMask(depthMask);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.blendFuncSeparate(blendSrcRGB, blendDstRGB, blendSrcAlpha, blendDstAlpha);
            GL20.glBlendEquationSeparate(blendEquationRGB, blendEquationAlpha);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            // The previous shader is restored last, after its colour and textures are back in
            // place.
            RenderSystem.setShader(() -> previous);
        }
    }

}
