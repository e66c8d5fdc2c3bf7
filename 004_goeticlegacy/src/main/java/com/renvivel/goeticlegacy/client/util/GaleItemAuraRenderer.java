/*
 * Draws the gale aura over an item in a GUI. The shader-registration callback stores the loaded
 * shader and clears the mesh cache. prepare maps the stack to a variant, turns the clock into a
 * looping animation time and returns a cached Packet, rebuilt at most once per 1/120-second tick.
 * draw saves the current GL and RenderSystem state, sets uniforms, streams the packet's vertices
 * as triangles, and restores that state in a finally block.
 */
package com.renvivel.goeticlegacy.client.util;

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
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GaleItemAuraRenderer {
    private static ShaderInstance shader;
    /**
     * One cached Packet per variant, plus the tick it was built for; -1 means it has never been
     * built.
     */
    private static final Packet[] CACHE = new Packet[2];
    private static final long[] CACHE_TICK = {-1, -1};

    private GaleItemAuraRenderer() {
    }

    /**
     * vertices uses mesh's 5-floats-per-vertex layout; prepare returns the same instance to every
     * caller within a tick, so treat it as read-only.
     */
    public record Packet(int variant, float time, float[] vertices) {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gale_item_aura"),
                DefaultVertexFormat.f_85817_), loaded -> {
            shader = loaded;
            // Clearing the cache makes both meshes rebuild after a shader reload.
            CACHE[0] = CACHE[1] = null;
        });
    }

    public static Packet prepare(ItemStack stack) {
        // A null result means there is nothing to draw: no shader has loaded yet, or the stack
        // check fails.
        if (shader == null || stack.m_41619_()) return null;
        // Only the gale ingot maps to a variant (0); every other item gets -1 and returns null.
        int variant = stack.m_150930_(ModItems.GALE_INGOT.get()) ? 0 : -1;
        if (variant < 0) return null;
        // 120 frames per second; the animation loops every three seconds.
        long tick = Util.m_137550_() * 120 / 1000;
        if (CACHE[variant] == null || CACHE_TICK[variant] != tick) {
            // tick % 360 wraps every three seconds, giving time in [0, 3), which matches the
            // 3-unit period of the mesh phase. Example: tick 120006 leaves 126, so time is 1.05.
            float time = (tick % 360) / 120f;
            CACHE[variant] = new Packet(variant, time, GaleAuraGeometry.mesh(time, variant));
            CACHE_TICK[variant] = tick;
        }
        return CACHE[variant];
    }

    public static void draw(GuiGraphics g, int x, int y, Packet packet, boolean overlay) {
        // The shader is read into a local once, so the null check, the uniforms and the setShader
        // lambda all use the same instance.
        ShaderInstance program = shader;
        if (program == null) return;
        g.m_280262_();
        ShaderInstance previous = RenderSystem.getShader();
        // Each piece of state changed in the try block is captured here so the finally block can
        // put it back exactly.
        float[] color = RenderSystem.getShaderColor().clone();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB), eqA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.setShader(() -> program);
            // The mesh is centred on its own origin, so translating by 8 on each axis centres it
            // on the item area that starts at (x, y).
            float scale = packet.variant == 1 ? 2f : 1f;
            program.m_173356_("AuraPose")
                    .m_5679_(new Matrix4f(g.m_280168_().m_85850_().m_252922_()).translate(x + 8, y + 8, 0).scale(scale, scale, 1));
            program.m_173356_("Extent").m_7971_(GaleAuraGeometry.start(packet.variant),
                    GaleAuraGeometry.end(packet.variant));
            program.m_173356_("Variant").m_5985_((float) packet.variant);
            program.m_173356_("Layer").m_5985_(overlay ? 2f : 0f);
            program.m_173356_("Time").m_5985_(packet.time);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            float[] vertices = packet.vertices;
            // The stride of 5 matches mesh: position x, y and depth, then UV of arc coordinate and
            // side sign. Depth testing is off, so the z value hides no triangle.
            for (int i = 0; i < vertices.length; i += 5)
                buffer.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_7421_(vertices[i + 3], vertices[i + 4]).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            RenderSystem.depthMask(depthMask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            // The saved RGB and alpha factors replace those set by defaultBlendFunc, and the
            // equations are restored through GL directly.
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
            GL20.glBlendEquationSeparate(eqRgb, eqA);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> previous);
        }
    }
}
