/*
 * Runs a short full-screen flash on the client after a bottle-consumed packet arrives for the
 * local player. receive starts the effect and records the level, player and window size it began
 * under. time advances its age from wall-clock nanoseconds and cancels it when any of those
 * change, when the connection changes, or when NihilBottleTimeline.END is reached. At the end of
 * each render tick, afterFrame copies the finished frame into an offscreen target and, inside
 * NihilBottleTimeline.flash windows, draws a full-screen quad with the registered shader. All
 * state is static and shared, and cancel drops both the schedule and the GPU objects.
 */
package com.renvivel.goeticlegacy.client.visual.nihilbottle;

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
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndVisual;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleVisual;
import com.renvivel.goeticlegacy.network.item.PacketNihilBottleConsumed;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** Schedules and draws the void bottle's full-screen flash. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilBottleVisual {
   /**
    * Set only by the shader registration callback and cleared when shader registration starts;
    * while null, no flash starts or draws.
    */
   private static ShaderInstance shader;
   /**
    * Offscreen copy of the main frame, kept at the main target's size and rebuilt when that size
    * changes.
    */
   private static TextureTarget source;
   private static VertexBuffer quad;
   /**
    * Receipt ids already shown on the current connection, so a repeated packet does not restart
    * the flash. The set is cleared on a connection change or logout and capped at 4096 entries.
    */
   private static final Set<UUID> RECEIPTS = new HashSet<>();
   private static ClientPacketListener connection;
   private static ClientLevel world;
   private static UUID viewer;
   /**
    * last is the System.nanoTime of the previous time() call; age is the accumulated effect time
    * in seconds.
    */
   private static long last;
   private static double age;
   /**
    * Window size captured when the flash starts; any change to it cancels the flash in time().
    */
   private static int width;
   private static int height;
   private static boolean showing;
   /**
    * Limits the capacity warning to one log line per connection.
    */
   private static boolean capacityLogged;

   private NihilBottleVisual() {}

   public static void receive(PacketNihilBottleConsumed packet) {
      Minecraft mc = Minecraft.m_91087_();
      observe(mc);
      // The packet is ignored unless the connection, player and level exist, m_6084_ is true for
      // the player, the shader has loaded, the packet names this player's UUID and this level's
      // dimension, and its receipt is new.
      if (mc.m_91403_() == null || mc.f_91074_ == null || mc.f_91073_ == null
            || !mc.f_91074_.m_6084_() || shader == null
            || !mc.f_91074_.m_20148_().equals(packet.playerId())
            || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension()) || RECEIPTS.contains(packet.receiptId())) return;
      // Once 4096 receipts are stored, every new flash is refused until observe or logout clears
      // the set. For example, the 4097th distinct receipt does nothing except log the first time.
      if (RECEIPTS.size() >= 4096) {
         if (!capacityLogged) LogUtils.getLogger().warn("[NihilBottle] Receipt capacity exhausted until disconnect");
         capacityLogged = true;
         return;
      }
      RECEIPTS.add(packet.receiptId());
      // Cancelling the other two full-screen visuals keeps only one screen effect running at a
      // time.
      NihilAppleVisual.cancel();
      TearsEndVisual.cancel();
      world = mc.f_91073_;
      viewer = mc.f_91074_.m_20148_();
      width = mc.m_91268_().m_85441_();
      height = mc.m_91268_().m_85442_();
      age = 0.0;
      // Starting last at now means the first time() call adds only the time elapsed since the
      // packet arrived.
      last = System.nanoTime();
      showing = true;
   }

   /**
    * Compares the current connection by identity. A missing connection only stops the flash, while
    * a different one also resets the receipt set and the log flag.
    */
   private static void observe(Minecraft mc) {
      ClientPacketListener current = mc.m_91403_();
      if (current == null) cancel();
      else if (current != connection) {
         cancel();
         RECEIPTS.clear();
         capacityLogged = false;
         connection = current;
      }
   }

   /**
    * Returns the flash age in seconds, or -1.0 when nothing is showing. Each call also advances
    * the clock, so both the client tick and afterFrame move it forward.
    */
   public static double time() {
      Minecraft mc = Minecraft.m_91087_();
      observe(mc);
      if (!showing) return -1.0;
      // A different level or player, a failed m_6084_ check, a non-null m_91265_() or a changed
      // window size all end the flash at once.
      if (mc.f_91073_ != world || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(viewer)
            || !mc.f_91074_.m_6084_() || mc.m_91265_() != null || mc.m_91268_().m_85441_() != width
            || mc.m_91268_().m_85442_() != height) {
         cancel();
         return -1.0;
      }
      long now = System.nanoTime();
      // While m_91104_() is true the age is frozen, but last still moves, so the paused span is
      // never added later. At 60 frames per second each call adds about 0.0167 s, and the 0.8 s
      // timeline ends after roughly 48 frames.
      if (!mc.m_91104_()) age += (now - last) / 1_000_000_000.0;
      last = now;
      if (age >= NihilBottleTimeline.END || age < 0.0) {
         cancel();
         return -1.0;
      }
      return age;
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      // Calling time at the end of each client tick lets the flash expire or cancel even when
      // afterFrame returns early, such as during mirror captures.
      if (event.phase == TickEvent.Phase.END) time();
   }

   /** The flash is drawn over the completed frame, at the end of the render tick. */
   @SubscribeEvent
   public static void frame(TickEvent.RenderTickEvent event) {
      if (event.phase == TickEvent.Phase.END) afterFrame();
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      // Resets everything observe resets on a new connection, and also forgets the connection
      // itself.
      cancel();
      RECEIPTS.clear();
      connection = null;
      capacityLogged = false;
   }

   @SubscribeEvent
   public static void unload(LevelEvent.Unload event) {
      // Only unloading the level the flash started in cancels it.
      if (event.getLevel() == world) cancel();
   }

   public static void afterFrame() {
      if (MirrorReflectionRenderer.isCapturing()) return;
      double t = NihilBottleVisual.time();
      // time() returns -1.0 when idle, which lies outside every flash window. Between windows, for
      // example at 0.45 s, the flash stays scheduled but nothing is drawn.
      if (shader == null || !NihilBottleTimeline.flash(t)) return;
      Minecraft mc = Minecraft.m_91087_();
      RenderTarget main = mc.m_91385_();
      // Rejects empty targets and anything above 8,388,608 pixels; the long cast keeps the product
      // from overflowing int. 3840×2160 (8,294,400) passes, while 4096×2160 (8,847,360) cancels.
      if (main.f_83915_ <= 0 || main.f_83916_ <= 0 || (long) main.f_83915_ * main.f_83916_ > 8_388_608L) {
         cancel();
         return;
      }
      // Resources close in reverse order, so Bindings restores the saved GL bindings before
      // EffectRenderState closes.
      try (EffectRenderState state = new EffectRenderState(); Bindings previous = new Bindings()) {
         // release() frees the old quad as well, so a resize rebuilds both objects below.
         if (source == null || source.f_83915_ != main.f_83915_ || source.f_83916_ != main.f_83916_) {
            release();
            source = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            source.m_83936_(GL11.GL_LINEAR);
         }
         // The quad spans -1 to 1 on x and y, and identity matrices are passed when drawing it, so
         // it covers the whole viewport.
         if (quad == null) {
            var b = new BufferBuilder(256);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.m_85921_();
            quad.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
         }
         // Scissor, stencil and sRGB conversion are turned off so the copy and the draw cover the
         // full frame without per-pixel clipping or conversion.
         RenderSystem.disableScissor();
         GL11.glDisable(GL11.GL_STENCIL_TEST);
         GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
         // Copies colour only, between targets of equal size, so GL_NEAREST maps pixels one to
         // one.
         GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
         GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, source.f_83920_);
         GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
               GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
         main.m_83947_(true);
         RenderSystem.disableDepthTest();
         RenderSystem.depthMask(false);
         RenderSystem.disableCull();
         RenderSystem.disableBlend();
         RenderSystem.disableColorLogicOp();
         RenderSystem.colorMask(true, true, true, true);
         // The shader samples the frame from the separate copy through the Clean sampler, with
         // Resolution and Age set from the main size and t.
         shader.m_173350_("Clean", source.m_83975_());
         shader.m_173356_("Resolution").m_7971_(main.f_83915_, main.f_83916_);
         shader.m_173356_("Age").m_5985_((float) t);
         quad.m_85921_();
         quad.m_253207_(new Matrix4f(), new Matrix4f(), shader);
         VertexBuffer.m_85931_();
      } catch (RuntimeException error) {
         cancel();
         LogUtils.getLogger().error("[NihilBottle] Short screen flash cancelled", error);
      }
   }

   /**
    * Also releases the GPU objects, so the next flash allocates them again.
    */
   public static void cancel() {
      showing = false;
      world = null;
      viewer = null;
      age = 0;
      last = 0;
      release();
   }

   private static void release() {
      // Returns before snapshotting GL state when there is nothing to free.
      if (source == null && quad == null) return;
      try (EffectRenderState state = new EffectRenderState(); Bindings previous = new Bindings()) {
         // The inner finally closes quad even if destroying source throws, and the outer one nulls
         // both fields regardless, so freed objects are never released twice.
         try {
            if (source != null) source.m_83930_();
         } finally {
            if (quad != null) quad.close();
         }
      } finally {
         source = null;
         quad = null;
      }
   }

   /**
    * Snapshots the vertex array, array buffer, clear colour and depth, and unpack pixel-store
    * settings at construction. On close it calls BufferUploader.m_231208_ and then puts them back.
    */
   private static final class Bindings implements AutoCloseable {
      final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
      final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
      final float[] clearColor = new float[4];
      final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
      final int row = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH), rows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),
            pixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS), alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);

      Bindings() { GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor); }

      @Override public void close() {
         BufferUploader.m_231208_();
         GL30.glBindVertexArray(vao);
         GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
         RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
         GL11.glClearDepth(clearDepth);
         GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, row);
         GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, rows);
         GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, pixels);
         GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, alignment);
      }
   }

   @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
   public static final class BottleResources {
      @SubscribeEvent
      public static void bottleShaders(RegisterShadersEvent event) throws IOException {
         // Clearing shader first stops any flash from drawing or starting while shaders reload;
         // the callback stores the new instance.
         shader = null;
         event.registerShader(new ShaderInstance(event.getResourceProvider(),
               ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_bottle_post"), DefaultVertexFormat.f_85814_),
               loaded -> shader = loaded);
      }

      @SubscribeEvent
      public static void bottleReload(RegisterClientReloadListenersEvent event) {
         // Runs cancel on the game executor once the reload barrier is passed, so any flash and
         // its targets are dropped after a resource reload.
         event.registerReloadListener((barrier, manager, prepare, apply, background, game) ->
               barrier.m_6769_(null).thenRunAsync(NihilBottleVisual::cancel, game));
      }
   }
}
