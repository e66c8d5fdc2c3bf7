/*
 * Draws an animated aura behind certain items in GUI slots using a custom shader. The shader is
 * registered on the client mod bus, and its load callback stores it and empties the per-variant
 * cache. Callers first call prepare to get a Packet for a stack, which is null when the shader is
 * absent or the item has no aura, and then pass that packet to draw with the slot position.
 * prepare rebuilds the mesh through GaleAuraGeometry at most once per variant per time step. draw
 * saves GL and RenderSystem state, draws the mesh as triangles, and restores that state in a
 * finally block.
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
import java.util.Arrays;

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
    /**
     * Both modes are applied in draw's finally block, before the saved raw GL blend factors and
     * equations are written back.
     */
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    private static final BlendMode GUI_BLEND = new BlendMode(770, 771, 32774);
    private static ShaderInstance shader;
    /**
     * Indexed by variant. CACHE_TICK holds the time step each entry was built for, and -1 means
     * none has been built yet.
     */
    private static final Packet[] CACHE = new Packet[4];
    private static final long[] CACHE_TICK = { -1, -1, -1, -1 };

    private GaleItemAuraRenderer() {
    }

    /**
     * vertices is a flat array with five floats per vertex (x, y, z, u, v), read in that order by
     * draw. time cycles from 0 up to just under 3.
     */
    public record Packet(int variant, float time, float[] vertices) {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // The callback runs each time the shader loads. Emptying the cache forces prepare to
        // rebuild packets rather than return ones made before the reload.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gale_item_aura"),
                DefaultVertexFormat.f_85817_),
                loaded -> {
                    shader = loaded;
                    Arrays.fill(CACHE, null);
                });
    }

    public static Packet prepare(ItemStack stack) {
        if (shader == null || stack.m_41619_()) {
            return null;
        }
        // Later checks override earlier ones: GALE_INGOT gives 0, GALES_SCROLL gives 2, WIND_BOOK
        // gives 3, and any other item stays at -1 and returns null. prepare never produces variant
        // 1.
        int variant = stack.m_150930_(ModItems.GALE_INGOT.get()) ? 0 : -1;
        if (stack.m_150930_(ModItems.GALES_SCROLL.get())) {
            variant = 2;
        }
        if (stack.m_150930_(ModItems.WIND_BOOK.get())) {
            variant = 3;
        }
        if (variant < 0) {
            return null;
        }
        // Time advances in 120 steps per second, so at 2500 ms the tick is 300. Within one step
        // the same cached Packet instance is returned to every caller.
        long tick = Util.m_137550_() * 120 / 1_000;
        if (CACHE[variant] == null || CACHE_TICK[variant] != tick) {
            // Wraps every 360 steps (3 seconds). For example, tick 300 gives time 2.5, and tick
            // 400 gives 40 / 120, about 0.33.
            float time = (float) (tick % 360) / 120f;
            CACHE[variant] = new Packet(variant, time, GaleAuraGeometry.mesh(time, variant));
            CACHE_TICK[variant] = tick;
        }
        return CACHE[variant];
    }

    /**
     * The caller must pass a packet from prepare, since packet is dereferenced without a null
     * check. overlay selects shader layer 2 instead of 0.
     */
    public static void draw(GuiGraphics gui, int x, int y, Packet packet, boolean overlay) {
        ShaderInstance program = shader;
        if (program == null) {
            return;
        }
        gui.m_280262_();
        // Everything read here is restored in the finally block, so the surrounding GUI rendering
        // sees unchanged blend, depth, cull, colour and shader state even if drawing throws.
        ShaderInstance previous = RenderSystem.getShader();
        float[] color = RenderSystem.getShaderColor().clone();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int srcRGB = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRGB = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int equationRGB = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int equationA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(() -> program);
            // Variant 1 is drawn at double size, and the Variant uniform is set to 1 only for it.
            float iconScale = packet.variant == 1 ? 2f : 1f;
            // Starts from a copy of the GUI's current pose and moves the origin to x + 8, y + 8,
            // the centre of a 16-pixel slot, so the mesh is built around the icon centre.
            program.m_173356_("AuraPose").m_5679_(new Matrix4f(gui.m_280168_().m_85850_().m_252922_())
                    .translate(x + 8, y + 8, 0f)
                    .scale(iconScale, iconScale, 1f));
            program.m_173356_("Extent").m_7971_(GaleAuraGeometry.start(packet.variant),
                    GaleAuraGeometry.end(packet.variant));
            program.m_173356_("Variant").m_5985_(packet.variant == 1 ? 1f : 0f);
            program.m_173356_("Layer").m_5985_(overlay ? 2f : 0f);
            program.m_173356_("Time").m_5985_(packet.time);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            float[] vertices = packet.vertices;
            // Steps five floats at a time, matching the Packet vertex layout. A length that is not
            // a multiple of 5 would read past the array end.
            for (int i = 0; i < vertices.length; i += 5) {
                buffer.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_7421_(vertices[i + 3], vertices[i + 4])
                        .m_5752_();
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            VANILLA_BLEND.m_85526_();
            GUI_BLEND.m_85526_();
            RenderSystem.depthMask(mask);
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
            // The separate factors and equations are written back raw, because the saved values
            // may differ from those either BlendMode sets.
            RenderSystem.blendFuncSeparate(srcRGB, dstRGB, srcA, dstA);
            GL20.glBlendEquationSeparate(equationRGB, equationA);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> previous);
        }
    }

}
