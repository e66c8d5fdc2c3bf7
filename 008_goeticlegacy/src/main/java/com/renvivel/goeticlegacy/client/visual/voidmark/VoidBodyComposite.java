/*
 * Draws an effect into an offscreen copy of the main framebuffer, then blends it back through a
 * custom shader. begin checks that drawing goes straight to the plain main target. It reuses or
 * reallocates a matching offscreen target and a clip-space quad, copies main depth into that
 * target and clears its colour. It then returns a Scope with the offscreen target bound for
 * drawing. The caller draws, calls finish to composite onto the framebuffer that was bound before,
 * and then closes the scope. The static fields are shared state; release resets them on logout,
 * client level unload, shader registration and resource reload.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidBodyComposite {
  /**
   * Offscreen target, reallocated whenever its size or stencil setting no longer matches the main
   * target.
   */
  private static TextureTarget object;
  /**
   * Clip-space quad covering the whole viewport, built once and reused by every finish.
   */
  private static VertexBuffer quad;
  /**
   * Stays null until shader registration succeeds; begin refuses to composite while it is null.
   */
  private static ShaderInstance shader;
  /**
   * Set after any runtime error in begin and cleared only by release, so a failing frame disables
   * compositing until reload.
   */
  private static boolean failed;
  /**
   * True from scope creation until Scope.close, so a nested begin returns null instead of reusing
   * the shared target.
   */
  private static boolean busy;
  /**
   * Limits the diagnostic gate log to once per release cycle.
   */
  private static boolean reportedGate;

  private VoidBodyComposite() {
  }

  /**
   * A null source makes the scope copy depth from the whole screen rather than a projected box.
   */
  public static Scope begin(float burst, float clock, Vector4f bounds) {
    return begin(burst, clock, bounds, null);
  }

  // Screen-space (0..1) bounding box of the buffer's quads, or null if any vertex cannot be projected.
  static Vector4f projectSource(BufferBuilder.RenderedBuffer rendered) {
    // The buffer is read only when it holds QUADS in format f_85812_, f_166799_ is false and the
    // vertex count f_85734_ is between 1 and 65536.
    if (rendered == null) return null;
    var draw = rendered.m_231198_();
    if (draw.f_85733_() != DefaultVertexFormat.f_85812_
        || draw.f_85735_() != VertexFormat.Mode.QUADS
        || draw.f_166799_()
        || draw.f_85734_() <= 0
        || draw.f_85734_() > 65536) {
      return null;
    }
    // Duplicating leaves the caller's buffer position untouched; each vertex's position is read
    // from its first three floats.
    var buffer = rendered.m_231196_().duplicate().order(ByteOrder.nativeOrder());
    int stride = draw.f_85733_().m_86020_();
    // The product is computed as long so a large count times stride cannot overflow before the
    // bounds check.
    if ((long) draw.f_85734_() * stride > buffer.remaining()) return null;
    var projection = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
    var result = new Vector4f(
        Float.POSITIVE_INFINITY,
        Float.POSITIVE_INFINITY,
        Float.NEGATIVE_INFINITY,
        Float.NEGATIVE_INFINITY);
    var p = new Vector4f();
    for (int i = 0; i < draw.f_85734_(); i++) {
      int at = buffer.position() + i * stride;
      projection.transform(p.set(buffer.getFloat(at), buffer.getFloat(at + 4), buffer.getFloat(at + 8), 1));
      // A w at or below 0.0001 means the vertex is at or behind the camera, and z < -w puts it
      // outside the near plane; either one gives up on the whole box.
      if (!Float.isFinite(p.x) || !Float.isFinite(p.y) || !Float.isFinite(p.z)
          || !Float.isFinite(p.w) || p.w <= 0.0001f || p.z < -p.w) {
        return null;
      }
      // Maps normalized device coordinates to 0..1, e.g. x/w = -0.5 gives u = 0.25.
      float u = p.x / p.w * 0.5f + 0.5f;
      float v = p.y / p.w * 0.5f + 0.5f;
      if (!Float.isFinite(u) || !Float.isFinite(v)) return null;
      result.x = Math.min(result.x, u);
      result.y = Math.min(result.y, v);
      result.z = Math.max(result.z, u);
      result.w = Math.max(result.w, v);
    }
    return result;
  }

  /**
   * Defaults the dodge variant to 0.
   */
  public static Scope begin(float burst, float clock, Vector4f bounds, Vector4f source) {
    return begin(burst, clock, bounds, source, 0);
  }

  public static Scope begin(
      float burst,
      float clock,
      Vector4f bounds,
      Vector4f source,
      int dodgeVariant) {
    RenderTarget main = Minecraft.m_91087_().m_91385_();
    var vp = new int[4];
    GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
    if (!reportedGate) {
      reportedGate = true;
      LogUtils.getLogger().info(
          "[VoidMark] Fault gate target={}/{} viewport={}x{}+{},{} main={}x{} samples={} stencil={} draw={} bounds={}",
          GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
          main.f_83920_,
          vp[2],
          vp[3],
          vp[0],
          vp[1],
          main.f_83915_,
          main.f_83916_,
          GL11.glGetInteger(GL13.GL_SAMPLES),
          GL11.glIsEnabled(GL11.GL_STENCIL_TEST),
          GL11.glGetInteger(GL20.GL_DRAW_BUFFER0),
          bounds);
    }
    // Only composite when drawing straight into the full, single-sampled main target without stencil or extra draw buffers.
    if (failed
        || busy
        || shader == null
        || bounds == null
        || bounds.z <= bounds.x
        || bounds.w <= bounds.y
        || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_
        || vp[0] != 0
        || vp[1] != 0
        || vp[2] != main.f_83915_
        || vp[3] != main.f_83916_
        || (long) main.f_83915_ * main.f_83916_ > 8_388_608L
        || GL11.glGetInteger(GL13.GL_SAMPLES) != 0
        || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
        || GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0) {
      return null;
    }
    // Index 0 was checked above, so every other draw buffer must be unbound.
    for (int i = 1; i < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); i++) {
      if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i) != GL11.GL_NONE) return null;
    }

    try {
      // Size or stencil mismatches happen after a window resize or a release.
      boolean allocateObject = object == null
          || object.f_83915_ != main.f_83915_
          || object.f_83916_ != main.f_83916_
          || object.isStencilEnabled() != main.isStencilEnabled();
      if (allocateObject || quad == null) {
        // Allocation runs inside a captured render state and bindings, so the VAO, array buffer
        // and clear colour in use are put back afterwards.
        try (var ignored = new EffectRenderState();
            var ignoredBindings = new Bindings()) {
          if (allocateObject) {
            if (object != null) object.m_83930_();
            object = new TextureTarget(
                main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            if (main.isStencilEnabled()) object.enableStencil();
            object.m_83936_(GL11.GL_NEAREST);
          }
          if (quad == null) {
            var builder = new BufferBuilder(256);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            builder.m_5483_(-1, -1, 0).m_5752_();
            builder.m_5483_(1, -1, 0).m_5752_();
            builder.m_5483_(1, 1, 0).m_5752_();
            builder.m_5483_(-1, 1, 0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(builder.m_231175_());
            VertexBuffer.m_85931_();
          }
        }
      }
      var scope = new Scope(burst, clock, bounds, source, main.f_83915_, main.f_83916_, dodgeVariant);
      // Set only after the Scope exists; on failure scope.close clears it again.
      busy = true;
      try {
        // Scissor would clip the blit, so it is switched off while depth is copied and restored by
        // restoreClip.
        RenderSystem.disableScissor();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, object.f_83920_);
        var rect = scope.source;
        // Copies only depth, and only inside the source box, so the effect is depth-tested against
        // the scene around it; nearest filtering is required for depth blits.
        GL30.glBlitFramebuffer(
            rect.x0, rect.y0, rect.x1, rect.y1,
            rect.x0, rect.y0, rect.x1, rect.y1,
            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        object.m_83947_(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.clearColor(0, 0, 0, 0);
        // The colour clear covers the wider clear rect, so no stale pixels from earlier frames lie
        // inside the area finish samples.
        scope.clear.apply();
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        scope.restoreClip();
        return scope;
      } catch (RuntimeException error) {
        scope.close();
        throw error;
      }
    } catch (RuntimeException error) {
      failed = true;
      LogUtils.getLogger().error("[VoidMark] Native fault target disabled until reload; direct body material retained", error);
      return null;
    }
  }

  private record Rect(int x0, int y0, int x1, int y1) {
    /**
     * Grows the box by x sideways and y vertically, clamped to 0..width and 0..height.
     */
    Rect expand(int x, int y, int width, int height) {
      return new Rect(
          Math.max(0, x0 - x), Math.max(0, y0 - y),
          Math.min(width, x1 + x), Math.min(height, y1 + y));
    }

    /**
     * r is the x, y, width, height box from GL; when the boxes do not overlap, the max calls
     * collapse the result to zero size instead of a negative one.
     */
    Rect intersect(int[] r) {
      int x = Math.max(x0, r[0]);
      int y = Math.max(y0, r[1]);
      return new Rect(
          x, y, Math.max(x, Math.min(x1, r[0] + r[2])), Math.max(y, Math.min(y1, r[1] + r[3])));
    }

    void apply() {
      RenderSystem.enableScissor(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }
  }

  /**
   * Records the caller's scissor, draw framebuffer, render state and bindings when created, before
   * begin changes them, and holds the pixel boxes for one composite.
   */
  public static final class Scope implements AutoCloseable {
    private final EffectRenderState state = new EffectRenderState();
    private final Bindings bindings = new Bindings();
    /**
     * Field initializers run before the constructor body, so this and destination capture the
     * state that was in place when begin was called.
     */
    private final boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final int[] clip = new int[4];
    private final int destination = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final float burst;
    private final float clock;
    private final int dodgeVariant;
    private final Vector4f bounds;
    private final Rect source;
    private final Rect clear;
    private final Rect target;
    private boolean closed;

    private Scope(
        float burst, float clock, Vector4f bounds, Vector4f actual,
        int width, int height, int dodgeVariant) {
      this.burst = burst;
      this.clock = clock;
      this.dodgeVariant = dodgeVariant;
      this.bounds = new Vector4f(bounds);
      GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, clip);
      // The UV box gains one pixel on each side; e.g. u from 0.25 to 0.5 at width 1920 gives x 479
      // to 961.
      source = actual == null
          ? new Rect(0, 0, width, height)
          : new Rect(low(actual.x, width), low(actual.y, height),
          high(actual.z, width), high(actual.w, height));
      // Sideways padding grows with box width and burst; bounds width 0.5, burst 1 and width 1920
      // give ceil(268.8) + 2 = 271 pixels.
      int dx = (int) Math.min(width, Math.ceil(
          Math.max(0.001, (double) bounds.z - bounds.x) * 0.28 * Math.abs(burst) * width) + 2);
      var destination = source.expand(dx, 2, width, height);
      // The clear area is padded a second time beyond the draw area, so it extends about twice dx
      // past the source.
      clear = destination.expand(dx, 2, width, height);
      // Only the draw area is limited to the caller's scissor; depth copy and clear ignore it.
      target = clipped ? destination.intersect(clip) : destination;
    }

    private void restoreClip() {
      if (clipped) {
        RenderSystem.enableScissor(clip[0], clip[1], clip[2], clip[3]);
      } else {
        RenderSystem.disableScissor();
      }
    }

    /**
     * Does nothing once closed; callers still need close to release the busy flag.
     */
    public void finish() {
      if (closed) return;
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination);
      // Uses the full object size, which matches the main target because begin checked the
      // viewport.
      RenderSystem.viewport(0, 0, object.f_83915_, object.f_83916_);
      target.apply();
      RenderSystem.disableCull();
      RenderSystem.disableColorLogicOp();
      RenderSystem.enableDepthTest();
      RenderSystem.depthFunc(GL11.GL_LEQUAL);
      RenderSystem.depthMask(true);
      RenderSystem.colorMask(true, true, true, true);
      // ONE with ONE_MINUS_SRC_ALPHA blends the offscreen colour as premultiplied alpha.
      RenderSystem.enableBlend();
      RenderSystem.blendFuncSeparate(
          GlStateManager.SourceFactor.ONE,
          GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
          GlStateManager.SourceFactor.ONE,
          GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
      shader.m_173350_("Image", object.m_83975_());
      shader.m_173350_("ObjectDepth", object.m_83980_());
      shader.m_173356_("Resolution").m_7971_(object.f_83915_, object.f_83916_);
      shader.m_173356_("Bounds").m_5805_(bounds.x, bounds.y, bounds.z, bounds.w);
      shader.m_173356_("DodgeVariant").m_5985_(dodgeVariant);
      shader.m_173356_("Clock").m_5985_(clock);
      shader.m_173356_("Burst").m_5985_(burst);
      quad.m_85921_();
      // Identity matrices keep the quad in clip space so it covers the viewport, with the scissor
      // limiting it to target.
      quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
      VertexBuffer.m_85931_();
    }

    @Override
    public void close() {
      if (closed) return;
      closed = true;
      // Nested finally blocks make sure busy is cleared even if restoring the render state or
      // bindings throws.
      try {
        state.close();
      } finally {
        try {
          bindings.close();
        } finally {
          busy = false;
        }
      }
    }
  }

  private static int low(float uv, int size) {
    // Rounds down and subtracts one pixel, clamped to 0..size; e.g. uv 0.25 at size 1080 gives
    // 269.
    return (int) Math.max(0, Math.min(size, Math.floor((double) uv * size) - 1));
  }

  private static int high(float uv, int size) {
    // Rounds up and adds one pixel, clamped to 0..size; e.g. uv 0.5 at size 1080 gives 541.
    return (int) Math.max(0, Math.min(size, Math.ceil((double) uv * size) + 1));
  }

  /**
   * Captures the bound VAO, array buffer and clear colour when created and rebinds them on close;
   * begin relies on this to undo its zero clear colour.
   */
  private static final class Bindings implements AutoCloseable {
    private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    private final float[] clear = new float[4];

    Bindings() {
      GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
    }

    @Override
    public void close() {
      BufferUploader.m_231208_();
      GL30.glBindVertexArray(vao);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
      RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
    }
  }

  private static void release() {
    // GL objects may only be freed on the render thread, so other threads reschedule the call
    // there.
    if (!RenderSystem.isOnRenderThread()) {
      Minecraft.m_91087_().execute(VoidBodyComposite::release);
      return;
    }
    try (var ignored = new EffectRenderState();
        var ignoredBindings = new Bindings()) {
      if (object != null) object.m_83930_();
      if (quad != null) quad.close();
    } finally {
      object = null;
      quad = null;
      failed = false;
      busy = false;
      reportedGate = false;
    }
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
    release();
  }

  @SubscribeEvent
  public static void unload(LevelEvent.Unload e) {
    // Only levels for which m_5776_ returns true trigger a release.
    if (e.getLevel().m_5776_()) release();
  }

  @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Resources {
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) throws IOException {
      // The shader is nulled first so begin stays disabled if building the new instance throws;
      // the callback installs it once registered.
      shader = null;
      release();
      e.registerShader(new ShaderInstance(e.getResourceProvider(),
          ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_body_composite"), DefaultVertexFormat.f_85814_),
          s -> shader = s);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
      // Waits at the preparation barrier, then frees the targets on the game executor during the
      // apply stage.
      e.registerReloadListener((PreparableReloadListener.PreparationBarrier barrier, ResourceManager manager,
                                ProfilerFiller prepare, ProfilerFiller apply, Executor background, Executor game) ->
          barrier.m_6769_(null).thenRunAsync(VoidBodyComposite::release, game));
    }
  }
}
