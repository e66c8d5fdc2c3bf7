/*
 * Splits each ring draw into a check-and-capture step and a GL step, which share only the shader
 * that the registration callback stores. prepare returns null until that shader exists or when the
 * stack fails its item checks, so callers must test the result before passing it to draw. draw
 * binds the block atlas, fills five uniforms from the packet and its own arguments, and emits one
 * quad centered in the slot. It saves each GL and RenderSystem setting it changes and puts them
 * back in a finally block, so an exception partway through still restores the surrounding GUI
 * state.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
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

/**
 * Draws the ring layer of the Sage Core with a custom shader. A packet snapshots the time, sprite and
 * material phases used for one draw.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GeomancyCoreRingRenderer {
    private static final BlendMode VANILLA_BLEND = new BlendMode();

    /**
     * Written only by the registration callback, so it stays null until shaders load; prepare and
     * draw both test it before doing anything.
     */
    private static ShaderInstance shader;

    private GeomancyCoreRingRenderer() {
    }

    /**
     * draw reads materialPhases at indices 0 to 3, so the array needs at least four entries.
     */
    public record Packet(float time, TextureAtlasSprite sprite, float[] materialPhases) {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "geomancy_core_ring"),
                        DefaultVertexFormat.f_85817_),
                loaded -> shader = loaded);
    }

    public static Packet prepare(ItemStack stack, float time) {
        // Null, not an exception, means there is nothing to draw: either no shader is loaded yet
        // or the stack failed one of the two checks.
        if (shader == null || stack.m_41619_() || !stack.m_150930_(ModItems.SAGE_CORE.get())) return null;
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91291_()
                .m_174264_(stack, null, null, 0)
                .m_6160_();
        // The phases come from the wall clock at this moment, not from the time argument.
        return new Packet(time, sprite, GeomancyCoreMotion.materialPhases());
    }

    public static void draw(GuiGraphics gui, int x, int y, Packet packet, boolean overlay) {
        // Read once into a local, so the whole draw and the setShader lambda use one program even
        // if a reload replaces the static field in the meantime.
        ShaderInstance program = shader;
        if (program == null) return;
        gui.m_280262_();
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        // Copied so the saved color stays fixed even if the returned array is the one that
        // setShaderColor writes into.
        float[] vanillaColor = RenderSystem.getShaderColor().clone();
        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMaskEnabled = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // The separate RGB and alpha blend factors and equations are saved because
        // defaultBlendFunc below overwrites them, and the finally block must restore them exactly.
        int sourceColor = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationColor = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int colorEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int alphaEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With depth testing and depth writes off, the ring is never hidden by earlier GUI
            // layers and never hides later ones. Culling is off, so the quad's winding order does
            // not matter.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
            RenderSystem.setShader(() -> program);
            // The pose matrix is copied first because JOML's translate mutates in place, which
            // leaves the GUI pose unchanged. The +8 offsets put the origin at the center of the
            // 16-pixel slot at x,y.
            program.m_173356_("RingPose").m_5679_(new Matrix4f(gui.m_280168_().m_85850_().m_252922_()).translate(x + 8, y + 8, 0.0F));
            program.m_173356_("SpriteUV").m_5805_(packet.sprite.m_118409_(), packet.sprite.m_118411_(), packet.sprite.m_118410_(), packet.sprite.m_118412_());
            program.m_173356_("Time").m_5985_(packet.time);
            program.m_173356_("MaterialPhases").m_5805_(
                    packet.materialPhases[0], packet.materialPhases[1],
                    packet.materialPhases[2], packet.materialPhases[3]);
            // Layer is 1.0 for the overlay pass and 0.0 otherwise, so one program handles both.
            program.m_173356_("Layer").m_5985_(overlay ? 1.0F : 0.0F);

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Positions span -8 to 8 around the centered origin, which covers x to x+16 and y to
            // y+16. The second attribute repeats these local coordinates instead of atlas UVs; the
            // sprite's atlas bounds go in through SpriteUV.
            buffer.m_5483_(-8.0D, -8.0D, 0.0D).m_7421_(-8.0F, -8.0F).m_5752_();
            buffer.m_5483_(-8.0D, 8.0D, 0.0D).m_7421_(-8.0F, 8.0F).m_5752_();
            buffer.m_5483_(8.0D, 8.0D, 0.0D).m_7421_(8.0F, 8.0F).m_5752_();
            buffer.m_5483_(8.0D, -8.0D, 0.0D).m_7421_(8.0F, -8.0F).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            // This runs before the explicit restores, so the saved blend factors and equations set
            // below override anything it sets.
            VANILLA_BLEND.m_85526_();
            RenderSystem.depthMask(depthMaskEnabled);
            if (depthEnabled) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cullEnabled) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.blendFuncSeparate(sourceColor, destinationColor, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(colorEquation, alphaEquation);
            if (blendEnabled) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            RenderSystem.setShaderColor(vanillaColor[0], vanillaColor[1], vanillaColor[2], vanillaColor[3]);
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.setShader(() -> previousShader);
        }
    }
}
