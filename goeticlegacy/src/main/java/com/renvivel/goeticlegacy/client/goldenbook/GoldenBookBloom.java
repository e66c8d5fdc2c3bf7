/*
 * Draws a glow around golden book content. The caller draws into a full-size offscreen emission
 * target that has depth. That image is blurred horizontally into a half-size target, then
 * vertically into a second one. Both are then added onto the main target at strength 0.72. The two
 * shaders are registered on the mod bus, and render throws until both exist. The targets are
 * rebuilt when the main target's size changes, and reset frees them on the render thread.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GoldenBookBloom {
  private static ShaderInstance composite;
  private static ShaderInstance blur;
  private static TextureTarget emission, blurA, blurB;

  private GoldenBookBloom() {}

  @SubscribeEvent
  public static void registerShaders(RegisterShadersEvent event) throws IOException {
    // The shader fields are cleared first, so render throws until the callbacks below deliver the
    // new instances.
    blur = null;
    composite = null;
    reset();
    event.registerShader(new ShaderInstance(event.getResourceProvider(),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_bloom"),
        DefaultVertexFormat.f_85814_), s -> composite = s);
    event.registerShader(new ShaderInstance(event.getResourceProvider(),
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "golden_book_bloom_blur"),
        DefaultVertexFormat.f_85814_), s -> blur = s);
  }

  public static void reset() {
    Runnable close = () -> {
      if (emission != null) emission.m_83930_();
      if (blurA != null) blurA.m_83930_();
      if (blurB != null) blurB.m_83930_();
      emission = blurA = blurB = null;
    };
    // Targets are closed directly on the render thread and queued as a render call from any other
    // thread.
    if (RenderSystem.isOnRenderThread()) close.run();
    else RenderSystem.recordRenderCall(close::run);
  }

  /** Renders depth-tested emission offscreen and composites a blurred bloom onto the main target. */
  public static void render(GuiGraphics graphics, Runnable drawEmission) {
    Minecraft minecraft = Minecraft.m_91087_();
    RenderTarget main = minecraft.m_91385_();
    // Both shaders are read once into locals, so the null check and the drawing use the same
    // instances.
    ShaderInstance blurShader = blur;
    ShaderInstance compositeShader = composite;
    // With no level, or a main target of zero size, render draws nothing and does not throw.
    if (minecraft.f_91073_ == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return;
    if (blurShader == null || compositeShader == null) {
      throw new IllegalStateException("Golden Book bloom shaders were not registered");
    }

    // try-with-resources closes the render-state object even if drawing throws.
    try (EffectRenderState ignored = new EffectRenderState()) {
      ensure(main.f_83915_, main.f_83916_);
      clearEmission(main);
      emission.m_83947_(true);
      RenderSystem.viewport(0, 0, emission.f_83915_, emission.f_83916_);
      RenderSystem.enableDepthTest();
      RenderSystem.depthMask(true);
      drawEmission.run();
      graphics.m_280262_();

      main.m_83947_(true);
      RenderSystem.viewport(0, 0, main.f_83915_, main.f_83916_);
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      // The Step uniform is 1.8 over the main width, for example 1.8/1920 ≈ 0.00094. The second
      // pass reads blurA and steps vertically instead.
      blur(blurShader, emission, blurA, 1.8F / main.f_83915_, 0.0F);
      blur(blurShader, blurA, blurB, 0.0F, 1.8F / main.f_83916_);

      main.m_83947_(true);
      RenderSystem.viewport(0, 0, main.f_83915_, main.f_83916_);
      compositeShader.m_173350_("Emission", emission.m_83975_());
      compositeShader.m_173350_("Blur", blurB.m_83975_());
      compositeShader.m_173356_("Strength").m_5985_(0.72F);
      RenderSystem.enableBlend();
      // ONE, ONE blending adds the composite output to the existing main pixels, so it can only
      // brighten them.
      RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
      full(compositeShader);
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableBlend();
    }
  }

  private static void ensure(int width, int height) {
    // Nothing is rebuilt until the size changes. Example: a resize from 1920x1080 to 1280x720
    // recreates all three targets.
    if (emission != null && emission.f_83915_ == width && emission.f_83916_ == height) return;
    closeTargets();
    try {
      emission = target(width, height, true);
      // Halving is clamped to at least 1, so a width of 1 still makes a 1-pixel blur target.
      blurA = target(Math.max(1, width / 2), Math.max(1, height / 2), false);
      blurB = target(Math.max(1, width / 2), Math.max(1, height / 2), false);
    } catch (RuntimeException failure) {
      // A failure partway through closes every target already made, so no mix of old and new
      // targets is left, and then rethrows.
      closeTargets();
      throw failure;
    }
  }

  private static TextureTarget target(int width, int height, boolean depth) {
    TextureTarget target = new TextureTarget(width, height, depth, Minecraft.f_91002_);
    target.m_83936_(GL11.GL_LINEAR);
    return target;
  }

  private static void clearEmission(RenderTarget main) {
    // An active scissor test would limit the clear, so it is switched off while the clear runs and
    // then restored with the saved box.
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    int[] box = new int[4];
    if (scissor) GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
    if (scissor) RenderSystem.disableScissor();
    emission.m_83947_(true);
    emission.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
    emission.m_83954_(Minecraft.f_91002_);
    main.m_83947_(true);
    if (scissor) RenderSystem.enableScissor(box[0], box[1], box[2], box[3]);
  }

  private static void blur(ShaderInstance shader, RenderTarget input, RenderTarget output,
      float stepX, float stepY) {
    output.m_83947_(true);
    // Blending is turned off, so each blur pass replaces the output pixels instead of adding to
    // them.
    RenderSystem.disableBlend();
    shader.m_173350_("Source", input.m_83975_());
    shader.m_173356_("Step").m_7971_(stepX, stepY);
    full(shader);
  }

  /**
   * Draws a four-vertex strip over clip space from -1 to 1. The caller sets blending; with it off,
   * the output replaces the target's pixels.
   */
  private static void full(ShaderInstance shader) {
    RenderSystem.setShader(() -> shader);
    BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
    buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
    buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
    buffer.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
    buffer.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
    buffer.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
    BufferUploader.m_231202_(buffer.m_231175_());
  }

  /**
   * Frees the targets at once on the calling thread, unlike reset, which may defer the work.
   */
  private static void closeTargets() {
    if (emission != null) emission.m_83930_();
    if (blurA != null) blurA.m_83930_();
    if (blurB != null) blurB.m_83930_();
    emission = blurA = blurB = null;
  }
}
