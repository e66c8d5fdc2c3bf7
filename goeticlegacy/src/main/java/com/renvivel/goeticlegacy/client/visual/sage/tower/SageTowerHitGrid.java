/*
 * Turns recent node hits on each sage tower into expanding waves and draws them as an additive
 * shell around the tower. collect runs per frame. It keeps one State per tower id and turns each
 * changed node hit serial into a hit on that tower's SageTowerHitTimeline. It returns a Draw for
 * every tower that has live waves or a local flash. passes hands those draws to draw, which sets
 * the shader uniforms and uploads the precomputed SHELL mesh once per Draw. All state is static
 * and is dropped when the client level changes or shaders reload.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerHitGrid {
   private static ShaderInstance shader;
   private static ClientLevel owner;
   /**
    * Per-tower state keyed by the core's towerId. Entries for towers missing from a collect call
    * are removed when that call ends.
    */
   private static final Map<UUID, State> STATES = new HashMap();

   private SageTowerHitGrid() {
   }

   public static void clear() {
      STATES.clear();
      owner = null;
   }

   /**
    * Drops all state when the level no longer matches owner. Only collect assigns owner, so until
    * it runs, tick keeps clearing an already empty map.
    */
   public static void tick(ClientLevel level) {
      if (owner != level) {
         clear();
      }

   }

   @SubscribeEvent
   public static void register(RegisterShadersEvent event) throws IOException {
      // The shader is set to null before registering, so collect and draw produce nothing until
      // the callback delivers the new instance.
      shader = null;
      clear();
      event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_hit_grid"), DefaultVertexFormat.f_85814_), (value) -> {
         shader = value;
      });
   }

   public static List<Draw> collect(ClientLevel level, List<SageTowerFrames.Frame> frames, double now) {
      if (owner != level) {
         clear();
         owner = level;
      }

      Set<UUID> present = new HashSet();
      List<Draw> result = new ArrayList();
      Iterator<SageTowerFrames.Frame> frameIterator = frames.iterator();

      while(frameIterator.hasNext()) {
         SageTowerFrames.Frame frame = frameIterator.next();
         UUID id = frame.core().towerId();
         present.add(id);
         State state = STATES.get(id);
         // A different core m_20148_ value under the same tower id starts a fresh State, which
         // discards its seen serials and its waves.
         if (state == null || !frame.core().m_20148_().equals(state.core)) {
            state = new State();
            state.core = frame.core().m_20148_();
            STATES.put(id, state);
         }

         Set<UUID> nodes = new HashSet();
         // At most six nodes are read per frame: those with the latest hit game time.
         Iterator<SageArcaneTowerNodeEntity> nodeIterator = frame.nodes().stream().sorted(Comparator.comparingLong((SageArcaneTowerNodeEntity n) -> {
            return n.visualHitGameTime();
         }).reversed()).limit(6L).toList().iterator();

         while(nodeIterator.hasNext()) {
            SageArcaneTowerNodeEntity node = nodeIterator.next();
            nodes.add(node.m_20148_());
            int serial = node.visualHitSerial();
            // put returns the serial stored on the last frame, so a hit fires only for a new node
            // or a changed serial. Serial 0 never fires, and the hit time must not lie in the
            // future and must be less than 8 ticks old: a hit at 100 fires at now 107.5 but not at
            // now 108.
            Integer previous = state.seen.put(node.m_20148_(), serial);
            if (serial != 0 && (previous == null || previous != serial) && node.visualHitGameTime() <= now && now - node.visualHitGameTime() < 8.0D) {
               // The node's offset from the frame bottom is snapped onto the shell, using the same
               // height + 3.0 that draw sends as the Height uniform.
               state.timeline.hit((double)node.visualHitGameTime(), surfaceOrigin(node.displayCenter().m_82546_(frame.bottom()), frame.height() + 3.0D));
            }
         }

         // Serials of nodes not read this frame, including those cut by the six-node limit, are
         // forgotten, so those nodes count as new when they return.
         state.seen.keySet().retainAll(nodes);
         List<SageTowerHitTimeline.Wave> waves = state.timeline.sample(now);
         SageTowerHitTimeline.Wave local = state.timeline.local(now);
         if (shader != null && (!waves.isEmpty() || local != null)) {
            result.add(new Draw(frame, waves, local, now));
         }
      }

      STATES.keySet().retainAll(present);
      return result;
   }

   /**
    * y is clamped to [0.05, height - 0.05], and the horizontal direction is kept but rescaled to
    * the shell radius at y / height. For node (3, 6, 4) at height 23, t ≈ 0.261 and radius ≈
    * 4.898, giving ≈ (2.939, 6, 3.918). A point within 0.01 of the axis is placed on +z.
    */
   public static Vec3 surfaceOrigin(Vec3 node, double height) {
      double y = Math.max(0.05D, Math.min(height - 0.05D, node.f_82480_));
      double radius = radius(y / height);
      double distance = Math.sqrt(node.f_82479_ * node.f_82479_ + node.f_82481_ * node.f_82481_);
      return distance > 0.01D ? new Vec3(node.f_82479_ / distance * radius, y, node.f_82481_ / distance * radius) : new Vec3(0.0D, y, radius);
   }

   /**
    * The radius at normalized height t is 5 at the base and narrows as 5(1 - 0.3t²). Over the top
    * 18% it is closed by a quarter-ellipse dome: t = 0.82 gives about 3.99 and t = 1 gives 0.
    */
   private static double radius(double t) {
      double dome = Math.max(0.0D, (t - 0.82D) / 0.18D);
      return 5.0D * (1.0D - 0.3D * t * t) * Math.sqrt(Math.max(0.0D, 1.0D - dome * dome));
   }

   private static final float[] SHELL = mesh();

   // Triangle list of the tower shell: 32 rings by 64 segments, two triangles per quad.
   private static float[] mesh() {
      // 32 rings × 64 segments × 6 vertices × 3 floats = 36864. Each vertex's y is the normalized
      // height t in [0, 1].
      float[] v = new float[36864];
      int cursor = 0;

      for(int y = 0; y < 32; ++y) {
         for(int a = 0; a < 64; ++a) {
            // Corner k maps 0 to (y, a), 1 to (y, a+1), 2 to (y+1, a+1) and 3 to (y+1, a), so the
            // two triangles are 0-1-2 and 0-2-3.
            int[] corners = new int[]{0, 1, 2, 0, 2, 3};
            int count = corners.length;

            for(int index = 0; index < count; ++index) {
               int k = corners[index];
               double t = (y + (k >= 2 ? 1 : 0)) / 32.0D;
               double theta = (a + (k != 1 && k != 2 ? 0 : 1)) * 3.141592653589793D * 2.0D / 64.0D;
               v[cursor++] = (float)(Math.cos(theta) * radius(t));
               v[cursor++] = (float)t;
               v[cursor++] = (float)(Math.sin(theta) * radius(t));
            }
         }
      }

      return v;
   }

   public static RiftMainRenderer.BatchPass passes(List<Draw> draws) {
      return new RiftMainRenderer.BatchPass() {
         public void bodies(boolean srgb) {
         }

         public void emission(boolean srgb) {
            SageTowerHitGrid.draw(draws, srgb, false);
         }

         public void emission(boolean srgb, boolean bloomOnly) {
            SageTowerHitGrid.draw(draws, srgb, bloomOnly);
         }
      };
   }

   private static void draw(List<Draw> draws, boolean srgb, boolean bloomOnly) {
      if (shader == null || draws.isEmpty()) {
         return;
      }
      RenderSystem.enableDepthTest();
      // Depth is tested but not written, and culling is off so both sides of the shell show.
      // GL_ONE, GL_ONE adds the color onto the scene, while GL_ZERO, GL_ONE keeps the destination
      // alpha.
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      RenderSystem.enableBlend();
      RenderSystem.blendFuncSeparate(1, 1, 0, 1);
      shader.m_173356_("BloomOnly").m_5985_(bloomOnly ? 1.0F : 0.0F);
      shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0F : 0.0F);

      for (Draw draw : draws) {
         shader.m_173356_("Mvp").m_5679_(draw.frame().mvp());
         shader.m_173356_("Height").m_5985_((float)draw.frame().height() + 3.0F);
         Vec3 camera = draw.frame().cameraLocal();
         shader.m_173356_("Camera").m_5889_((float)camera.f_82479_, (float)camera.f_82480_, (float)camera.f_82481_);
         shader.m_173356_("WaveCount").m_5985_((float)draw.waves().size());

         // All MAX_WAVES slots are rewritten for each Draw, so values left by the previous tower
         // never carry over.
         for(int i = 0; i < SageTowerHitTimeline.MAX_WAVES; ++i) {
            SageTowerHitTimeline.Wave wave = i < draw.waves().size() ? draw.waves().get(i) : null;
            setWave("Hit" + i, "Wave" + i, wave, draw.now());
         }

         setWave("LocalHit", "LocalWave", draw.local(), draw.now());
         RenderSystem.setShader(() -> {
            return shader;
         });
         // The whole shell, 12288 vertices, is rebuilt and uploaded for each Draw with that
         // tower's uniforms.
         BufferBuilder b = Tesselator.m_85913_().m_85915_();
         b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);

         for(int i = 0; i < SHELL.length; i += 3) {
            b.m_5483_((double)SHELL[i], (double)SHELL[i + 1], (double)SHELL[i + 2]).m_5752_();
         }

         BufferUploader.m_231202_(b.m_231175_());
      }

   }

   /**
    * Writes the origin and a pair holding the age and the power. The age is the number of ticks
    * since start divided by 20, so start 100 at now 118 gives 0.9. A null wave gets origin zero,
    * age 10 and power 0.
    */
   private static void setWave(String hit, String params, SageTowerHitTimeline.Wave wave, double now) {
      Vec3 p = wave == null ? Vec3.f_82478_ : wave.origin();
      shader.m_173356_(hit).m_5889_((float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_);
      shader.m_173356_(params).m_7971_(wave == null ? 10.0F : (float)(now - wave.start()) / 20.0F, wave == null ? 0.0F : wave.power());
   }

   public record Draw(SageTowerFrames.Frame frame, List<SageTowerHitTimeline.Wave> waves, SageTowerHitTimeline.Wave local, double now) {
      public Draw(SageTowerFrames.Frame frame, List<SageTowerHitTimeline.Wave> waves, SageTowerHitTimeline.Wave local, double now) {
         this.frame = frame;
         this.waves = waves;
         this.local = local;
         this.now = now;
      }

      public SageTowerFrames.Frame frame() {
         return this.frame;
      }

      public List<SageTowerHitTimeline.Wave> waves() {
         return this.waves;
      }

      public SageTowerHitTimeline.Wave local() {
         return this.local;
      }

      public double now() {
         return this.now;
      }
   }

   /**
    * seen maps each node's m_20148_ value to the hit serial read last time.
    */
   private static final class State {
      UUID core;
      final Map<UUID, Integer> seen = new HashMap();
      final SageTowerHitTimeline timeline = new SageTowerHitTimeline();
   }
}
