/*
 * Draws the mod's three empty curio slot sprites through an optional custom shader, and reports
 * whether it did so the caller can draw the plain sprite when render returns false. The nested
 * Shaders subscriber builds the program on the client mod bus and stores it in the static shader
 * field. render reads that field once per call. Every draw shares one static BufferBuilder, so
 * render will not start while BUFFER.m_85732_() is true, and its finally block runs cleanup under
 * the same check.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class CurioSlotJadeRenderer {
   private static final ResourceLocation LANTERN = id("slot/empty_lantern_slot");
   private static final ResourceLocation SCROLL = id("slot/scrow_slot");
   private static final ResourceLocation RELIC = id("slot/empty_goeticlegacy_slot");
   /**
    * Bound to texture unit 1 next to the sprite's atlas on unit 0, for every supported icon and
    * not only the scroll.
    */
   private static final ResourceLocation SCROLL_SMOKE = id("textures/gui/curio_scroll_smoke.png");
   /**
    * One buffer with initial capacity 256, reused by every draw; the entry guard skips drawing
    * rather than starting a second build on it.
    */
   private static final BufferBuilder BUFFER = new BufferBuilder(256);
   /**
    * Stays null until the shader event hands back a loaded program, and is set to null again at
    * the start of each registration.
    */
   private static ShaderInstance shader;

   private CurioSlotJadeRenderer() {
   }

   private static ResourceLocation id(String path) {
      return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
   }

   /**
    * Matches by exact resource location, so any other sprite is left to the caller.
    */
   public static boolean supports(ResourceLocation sprite) {
      return LANTERN.equals(sprite) || SCROLL.equals(sprite) || RELIC.equals(sprite);
   }

   public static boolean render(GuiGraphics gui, int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
      // Copied into a local so the uniforms and the setShader lambda use one program, even if a
      // reload replaces the field.
      ShaderInstance program = shader;
      // Zero or negative sizes return false before any render state is changed.
      if (program == null || !supports(sprite.m_245424_().m_246162_()) || BUFFER.m_85732_() || width <= 0 || height <= 0) {
         return false;
      }
      // 2929 = GL_DEPTH_TEST
      boolean entryDepth = GL11.glIsEnabled(2929);

      try (EffectRenderState ignored = new EffectRenderState()) {
         gui.m_280262_();
         // Re-applies the depth test state sampled on entry after gui.m_280262_(), so the caller's
         // depth setting is kept.
         if (entryDepth) {
            RenderSystem.enableDepthTest();
         } else {
            RenderSystem.disableDepthTest();
         }

         RenderSystem.enableBlend();
         RenderSystem.defaultBlendFunc();
         RenderSystem.disableCull();
         RenderSystem.setShaderTexture(0, sprite.m_247685_());
         RenderSystem.setShaderTexture(1, SCROLL_SMOKE);
         RenderSystem.setShader(() -> program);
         // Game time is multiplied by 1200 for the Time uniform; a value of 0.5 gives 600.
         program.m_173356_("Time").m_5985_(RenderSystem.getShaderGameTime() * 1200.0F);
         program.m_173356_("SpriteUV").m_5805_(sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_());
         program.m_173356_("SourceSize").m_7971_((float)sprite.m_245424_().m_246492_(), (float)sprite.m_245424_().m_245330_());
         ResourceLocation iconId = sprite.m_245424_().m_246162_();
         // Each icon gets its own phase: scroll 0.24, relic 0.48, and 0.0 for the lantern, the
         // only supported sprite left.
         program.m_173356_("GlyphPhase").m_5985_(SCROLL.equals(iconId) ? 0.24F : (RELIC.equals(iconId) ? 0.48F : 0.0F));
         float scale = (float)Minecraft.m_91087_().m_91268_().m_85449_();
         // Frame size is the GUI size times scale; a 16 by 16 slot at scale 3 gives 48 by 48.
         program.m_173356_("FrameSize").m_7971_((float)width * scale, (float)height * scale);
         Matrix4f matrix = gui.m_280168_().m_85850_().m_252922_();
         BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
         // Corners run top-left, bottom-left, bottom-right, top-right, each given the matching
         // sprite U and V bound, so the quad shows the whole sprite.
         BUFFER.m_252986_(matrix, (float)x, (float)y, (float)z).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
         BUFFER.m_252986_(matrix, (float)x, (float)(y + height), (float)z).m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_5752_();
         BUFFER.m_252986_(matrix, (float)(x + width), (float)(y + height), (float)z).m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_5752_();
         BUFFER.m_252986_(matrix, (float)(x + width), (float)y, (float)z).m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_5752_();
         BufferUploader.m_231202_(BUFFER.m_231175_());
      } finally {
         // Cleanup runs only when m_85732_() still holds after the block, such as when an
         // exception stopped the quad before m_231175_ ran.
         if (BUFFER.m_85732_()) {
            BUFFER.m_231175_().m_231200_();
            BUFFER.m_85730_();
         }

      }

      return true;
   }

   @Mod.EventBusSubscriber(
      modid = "goeticlegacy",
      bus = Mod.EventBusSubscriber.Bus.MOD,
      value = {Dist.CLIENT}
   )
   public static final class Shaders {
      private Shaders() {
      }

      @SubscribeEvent
      public static void register(RegisterShadersEvent event) {
         // Cleared first so a failed load below leaves render returning false instead of reusing
         // an older program.
         CurioSlotJadeRenderer.shader = null;

         try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), CurioSlotJadeRenderer.id("curio_slot_jade"), DefaultVertexFormat.f_85817_), (loaded) -> CurioSlotJadeRenderer.shader = loaded);
         } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Curios Jade empty-slot material unavailable; using gray silhouettes", failure);
         }

      }
   }
}
