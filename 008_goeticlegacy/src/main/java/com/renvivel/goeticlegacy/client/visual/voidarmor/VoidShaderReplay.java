/*
 * Collects void-effect draws during a frame while a shader pack is active and replays them later
 * in one pass. beginLevel captures the current client level and opens collection. Callers then use
 * reserve to claim a share of a fixed vertex and draw budget, and enqueue to add draw recipes.
 * renderPending closes collection and runs the queue only if the pack, level and framebuffer
 * conditions still hold. A runtime failure latches a disabled state until logout or a client-side
 * level unload calls reset. Frame start, replay and reset all empty the queue and budgets through
 * clear.
 */
package com.renvivel.goeticlegacy.client.visual.voidarmor;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Deferred draw queue for void effects while a shader pack is active. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidShaderReplay {
   private static final int MAX_VERTICES = 262144;

   private static final int MAX_DRAWS = 128;
   private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
   private static ClientLevel level;
   private static int reserved, draws, traceWork;
   private static boolean collecting, failed;

   private VoidShaderReplay() {
   }

   public static boolean pack() {
      return Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
   }

   public static boolean shadow() {
      try {
         // Any reflective lookup failure counts as a shadow pass, so supported and renderPending
         // decline.
         Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
         return Boolean.TRUE.equals(api.getMethod("isRenderingShadowPass")
               .invoke(api.getMethod("getInstance").invoke(null)));
      } catch (ReflectiveOperationException | LinkageError ignored) {
         return true;
      }
   }

   public static boolean collecting() {
      // Comparing against the live client level makes collection lapse on its own if the level
      // changes before renderPending.
      return collecting && level == Minecraft.m_91087_().f_91073_ && !failed;
   }

   public static boolean supported() {
      // Without a shader pack this is always true. With one, outside collection it also requires
      // the bound draw framebuffer to match the one from m_91385_().
      return !pack() || !failed && !shadow() && !MirrorReflectionRenderer.isCapturing()
            && (collecting() || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == Minecraft.m_91087_().m_91385_().f_83920_);
   }

   public static boolean transparentSightLine(LivingEntity player) {
      return collecting() && VoidArmorVisuals.transparentSightLine(player);
   }

   static boolean traceTransparency(LivingEntity player) {
      if (!collecting()) return false;
      Minecraft client = Minecraft.m_91087_();
      Vec3 eye = client.f_91063_.m_109153_().m_90583_();
      BlockState camera = player.m_9236_().m_8055_(BlockPos.m_274446_(eye));
      // A camera inside fluid or inside a non-air, non-solid block counts as a transparent sight line.
      if (!camera.m_60819_().m_76178_() || !camera.m_60795_() && !camera.m_60804_(player.m_9236_(), BlockPos.m_274446_(eye))) return true;
      Vec3 center = player.m_20318_(client.m_91296_()).m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
      double radius = Math.max(0.4, player.m_20205_() * 0.75), half = player.m_20206_() * 0.5;
      Vec3 delta = center.m_82546_(eye);
      // Nine visibility rays (center and eight corners), charged against a shared per-frame work budget.
      double work = Math.ceil(Math.abs(delta.f_82479_) + Math.abs(delta.f_82480_) + Math.abs(delta.f_82481_) + radius * 2.0 + half + 6.0) * 9.0;
      // An over-budget or non-finite estimate answers true without tracing. The 8192 budget
      // refills only when clear runs.
      if (!Double.isFinite(work) || work > 8192 - traceWork) return true;
      traceWork += (int) work;
      if (translucentHit(player, eye, center)) return true;
      // The eight ±radius, ±half, ±radius offsets reach the corners of a box around the body
      // center.
      for (int x = -1; x <= 1; x += 2) for (int y = -1; y <= 1; y += 2) for (int z = -1; z <= 1; z += 2)
         if (translucentHit(player, eye, center.m_82520_(x * radius, y * half, z * radius))) return true;
      return false;
   }

   private static boolean translucentHit(LivingEntity player, Vec3 start, Vec3 end) {
      BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.ANY, player));
      // A ray that reaches its end point without hitting a block does not count as see-through.
      if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
      BlockState state = player.m_9236_().m_8055_(hit.m_82425_());
      // Fluids, non-solid blocks and translucent-layer blocks count as see-through.
      return !state.m_60819_().m_76178_() || !state.m_60804_(player.m_9236_(), hit.m_82425_())
            || ItemBlockRenderTypes.m_109282_(state) == RenderType.m_110466_();
   }

   public static boolean reserve(int vertices) {
      // The subtraction form avoids int overflow on large requests. Example: reserved 262000 and
      // vertices 200 fails because 200 > 144. Every call fails while not collecting.
      if (!collecting() || draws >= MAX_DRAWS || vertices < 0 || vertices > MAX_VERTICES - reserved) return false;
      reserved += vertices; draws++; return true;
   }

   /** Defers an owned draw recipe. */
   public static void enqueue(Runnable ownedDraw) { QUEUE.addLast(ownedDraw); }

   /**
    * Any previous queue is discarded, so this must run after the frame-start clear and before
    * draws are reserved.
    */
   public static void beginLevel() {
      clear();
      level = Minecraft.m_91087_().f_91073_;
      collecting = level != null && pack() && !failed;
   }

   public static void renderPending() {
      // Closing collection first makes reserve refuse new claims while queued draws run.
      collecting = false;
      try {
         Minecraft client = Minecraft.m_91087_();
         if (failed || level != client.f_91073_ || !pack() || shadow()
               || MirrorReflectionRenderer.isCapturing()
               || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != client.m_91385_().f_83920_) return;
         while (!QUEUE.isEmpty()) {
            // Each draw gets its own EffectRenderState, closed even when the draw throws.
            try (var state = new EffectRenderState()) { QUEUE.removeFirst().run(); }
         }
      } catch (RuntimeException error) {
         failed = true;
         LogUtils.getLogger().error("[VoidShaderReplay] Disabled until reload; host material restored next frame", error);
      } finally {
         // Runs on skipped, finished and failed passes alike, so undrawn recipes never carry into
         // another frame.
         clear();
      }
   }

   public static void clear() {
      QUEUE.clear(); level = null; collecting = false; traceWork = draws = reserved = 0;
   }

   public static void reset() { clear(); failed = false; }

   /**
    * Only the START phase clears, so work collected during a frame survives until the next one
    * begins.
    */
   @SubscribeEvent public static void frame(TickEvent.RenderTickEvent event) { if (event.phase == TickEvent.Phase.START) clear(); }
   @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }
   /**
    * Only levels for which m_5776_() is true clear the failure latch.
    */
   @SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel().m_5776_()) reset(); }
}
