/*
 * Draws glowing links from a LOCK orb node to its owner and from a golem statue to its sage owner.
 * render and renderGolem decide whether a link shows and where it starts and ends. Both then call
 * renderLink, which emits quads relative to the entity position into FLOW while the chain shader
 * is loaded, and into the textured CHAIN type otherwise. In ring mode a link is one full-width
 * quad with an elliptical ring around its end; otherwise it is 48 tapering quads. cullingBounds
 * grows a LOCK orb's box toward its owner.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerProtectionCycle;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class SageTowerLockChain {
   /**
    * The Shaders callback sets this and each reload nulls it. It decides between FLOW and CHAIN.
    */
   private static ShaderInstance chainShader;

   private SageTowerLockChain() {
   }

   /**
    * Uses render's conditions, minus the supportUntil and opacity checks. The owner is the first
    * living entity found within radius 64 that is a SageEntity or Player, has the ownerId and
    * passes m_6084_. With no such owner, the node's m_6921_ box is returned unchanged.
    */
   public static AABB cullingBounds(SageArcaneTowerNodeEntity node) {
      double now = node.m_9236_().m_46467_();
      if (node.role() == SageArcaneTowerNodeEntity.Role.ORB && node.mode().equals("LOCK") && node.ownerId() != null && node.availableUntil() > 0L && node.expiresAt() > now) {
         double radius = 64.0D;
         Iterator<LivingEntity> iterator = node.m_9236_().m_6443_(LivingEntity.class, node.m_20191_().m_82400_(radius), (entity) -> {
            return (entity instanceof SageEntity || entity instanceof Player) && node.ownerId().equals(entity.m_20148_()) && entity.m_6084_();
         }).iterator();
         if (iterator.hasNext()) {
            LivingEntity owner = iterator.next();
            // The result is built from both the node's and the owner's boxes, then grown by 1.1.
            return node.m_6921_().m_82367_(owner.m_20191_()).m_82400_(1.1D);
         }
      }

      return node.m_6921_();
   }

   public static void render(SageArcaneTowerNodeEntity node, float partialTick, PoseStack pose, MultiBufferSource buffers) {
      // Adding partialTick makes now fractional, so expiresAt and the opacity cycle are checked
      // between ticks.
      double now = (double)node.m_9236_().m_46467_() + (double)partialTick;
      if (node.role() == SageArcaneTowerNodeEntity.Role.ORB && node.mode().equals("LOCK") && node.ownerId() != null && node.availableUntil() > 0L && node.supportUntil() > 0L && node.expiresAt() > now) {
         float opacity = SageTowerProtectionCycle.opacity(node.activatedAt(), now);
         if (!(opacity <= 0.0F)) {
            Iterator<LivingEntity> iterator = node.m_9236_().m_6443_(LivingEntity.class, node.m_20191_().m_82400_(64.0D), (entity) -> {
               return (entity instanceof SageEntity || entity instanceof Player) && node.ownerId().equals(entity.m_20148_()) && entity.m_6084_();
            }).iterator();
            if (iterator.hasNext()) {
               LivingEntity owner = iterator.next();
               if (owner instanceof SageEntity) {
                  SageEntity sage = (SageEntity)owner;
                  // A sage owner shows the link only during its combat phase, while a player owner
                  // has no such check.
                  if (!sage.isCombatPhase()) {
                     return;
                  }
               }

               Vec3 start = node.displayCenter();
               Vec3 end = SageTowerFunctions.ownerTarget(owner, partialTick);
               // With a first-person owner the link is faded by ownerViewVisibility and drawn as
               // the tapered chain, without the ring.
               boolean firstPerson = SageTowerFunctions.firstPersonOwner(owner);
               if (firstPerson) {
                  opacity *= SageTowerFunctions.ownerViewVisibility();
               }

               if (opacity <= 0.0F) {
                  return;
               }

               renderLink(start, end, node.m_20182_(), node.f_19797_ + partialTick, opacity, pose, buffers, !firstPerson);
               return;
            }

            return;
         }
      }
   }

   public static void renderGolem(StatueEntity golem, float partialTick, PoseStack pose, MultiBufferSource buffers) {
      // Needs a visible, live GOLEM that is not exiting a portal. Its true owner must be a live
      // SageEntity that holds a defense link to the golem's m_20148_ value.
      if (golem.role() == StatueRole.GOLEM && !golem.m_20145_() && golem.m_6084_() && !golem.portalExiting()) {
         LivingEntity trueOwner = golem.getTrueOwner();
         if (trueOwner instanceof SageEntity) {
            SageEntity owner = (SageEntity)trueOwner;
            if (owner.m_6084_() && !owner.m_213877_() && owner.hasGolemDefenseLink(golem.m_20148_())) {
               // The link is skipped once m_20280_ to the owner exceeds 576.
               if (golem.m_20280_(owner) > 576.0D) {
                  return;
               } else {
                  // Both ends are raised by half of each entity's m_20206_. The link is always
                  // drawn at full opacity in ring mode.
                  Vec3 start = golem.m_20318_(partialTick).m_82520_(0.0D, (double)(golem.m_20206_() * 0.5F), 0.0D);
                  Vec3 end = owner.m_20318_(partialTick).m_82520_(0.0D, (double)(owner.m_20206_() * 0.5F), 0.0D);
                  renderLink(start, end, golem.m_20318_(partialTick), golem.f_19797_ + partialTick, 1.0F, pose, buffers, true);
               }
            }
         }

      }
   }

   private static void renderLink(Vec3 start, Vec3 end, Vec3 origin, float ticks, float opacity, PoseStack pose, MultiBufferSource buffers, boolean receptionRing) {
      Vec3 offset = end.m_82546_(start);
      // Nothing is drawn when start and end nearly coincide, meaning the offset's m_82556_ is
      // under 1e-4.
      if (!(offset.m_82556_() < 1.0E-4D)) {
         // sight is start minus the camera position. The side vector built from offset and sight
         // is scaled to 0.25. If it collapses, world up (0, 1, 0) is used instead, and failing
         // that, the fixed (0.25, 0, 0).
         Vec3 sight = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(start).m_82490_(-1.0D);
         Vec3 side = offset.m_82537_(sight).m_82541_().m_82490_(0.25D);
         if (side.m_82556_() < 1.0E-4D) {
            side = offset.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_().m_82490_(0.25D);
         }

         if (side.m_82556_() < 1.0E-4D) {
            side = new Vec3(0.25D, 0.0D, 0.0D);
         }

         // u moves back 0.06 per tick and advances by twice the offset's m_82553_ along the link.
         // At ticks 100 with m_82553_ 3, u runs from -6 to 0.
         float u = -ticks * 0.06F;
         float lastU = (float)offset.m_82553_() * 2.0F + u;
         // All points are shifted by origin before they are emitted through pose.
         Vec3 localStart = start.m_82546_(origin);
         Vec3 localEnd = end.m_82546_(origin);
         VertexConsumer vertices = buffers.m_6299_(chainShader == null ? SageTowerLockChain.Material.CHAIN : SageTowerLockChain.Material.FLOW);
         // Ring mode uses one untapered quad. Otherwise 48 quads use ownerTaper of the distance to
         // localEnd: the half-width is 0.25 × 0.32 × taper and the alpha is opacity × (0.15 + 0.35
         // × taper). Taper 1 gives 0.08 and 0.5 × opacity.
         int segments = receptionRing ? 1 : 48;

         for(int i = 0; i < segments; ++i) {
            double t0 = (double)i / (double)segments;
            double t1 = (double)(i + 1) / (double)segments;
            Vec3 a = localStart.m_165921_(localEnd, t0);
            Vec3 b = localStart.m_165921_(localEnd, t1);
            double taperA = receptionRing ? 1.0D : SageTowerFunctions.ownerTaper(a.m_82554_(localEnd));
            double taperB = receptionRing ? 1.0D : SageTowerFunctions.ownerTaper(b.m_82554_(localEnd));
            Vec3 sideA = side.m_82490_(receptionRing ? 1.0D : 0.32D * taperA);
            Vec3 sideB = side.m_82490_(receptionRing ? 1.0D : 0.32D * taperB);
            float alphaA = opacity * (receptionRing ? 1.0F : (float)(0.15D + 0.35D * taperA));
            float alphaB = opacity * (receptionRing ? 1.0F : (float)(0.15D + 0.35D * taperB));
            float ua = u + (lastU - u) * (float)t0;
            float ub = u + (lastU - u) * (float)t1;
            // Each quad lists a's two edges, then b's, with v 0 on the +side edge and v 1 on the
            // -side edge.
            vertex(vertices, pose.m_85850_(), a.m_82549_(sideA), ua, 0.0F, alphaA);
            vertex(vertices, pose.m_85850_(), a.m_82546_(sideA), ua, 1.0F, alphaA);
            vertex(vertices, pose.m_85850_(), b.m_82546_(sideB), ub, 1.0F, alphaB);
            vertex(vertices, pose.m_85850_(), b.m_82549_(sideB), ub, 0.0F, alphaB);
         }

         if (receptionRing) {
            // Ring quads reach 0.12 above and below each point. Their u restarts at the link's
            // first u and grows by twice the m_82554_ between neighbouring points.
            List<Vec3> ring = protectionRing(end);
            Vec3 rim = new Vec3(0.0D, 0.12D, 0.0D);
            float ringU = u;

            for(int i = 1; i < ring.size(); ++i) {
               Vec3 a = ring.get(i - 1).m_82546_(origin);
               Vec3 b = ring.get(i).m_82546_(origin);
               float nextU = ringU + (float)a.m_82554_(b) * 2.0F;
               vertex(vertices, pose.m_85850_(), a.m_82549_(rim), ringU, 0.0F, opacity);
               vertex(vertices, pose.m_85850_(), a.m_82546_(rim), ringU, 1.0F, opacity);
               vertex(vertices, pose.m_85850_(), b.m_82546_(rim), nextU, 1.0F, opacity);
               vertex(vertices, pose.m_85850_(), b.m_82549_(rim), nextU, 0.0F, opacity);
               ringU = nextU;
            }
         }

      }
   }

   /**
    * 33 points around center: 0.9 along x, 0.72 along z and 0.25 along y. Angles 0 and 2π give the
    * same point, so the last point repeats the first and closes the ring.
    */
   public static List<Vec3> protectionRing(Vec3 center) {
      List<Vec3> points = new ArrayList(33);

      for(int i = 0; i <= 32; ++i) {
         double angle = 3.141592653589793D * 2.0D * i / 32.0D;
         points.add(center.m_82520_(Math.cos(angle) * 0.9D, Math.sin(angle) * 0.25D, Math.sin(angle) * 0.72D));
      }

      return points;
   }

   /**
    * Emits a white vertex whose alpha is opacity, with uv, the fixed overlay and light values, and
    * the fixed (0, 1, 0) vector.
    */
   private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 point, float u, float v, float opacity) {
      vertices.m_252986_(pose.m_252922_(), (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_).m_85950_(1.0F, 1.0F, 1.0F, opacity).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
   }

   @Mod.EventBusSubscriber(
      modid = "goeticlegacy",
      value = {Dist.CLIENT},
      bus = Mod.EventBusSubscriber.Bus.MOD
   )
   public static final class Shaders {
      @SubscribeEvent
      public static void register(RegisterShadersEvent event) throws IOException {
         // Set to null first, so links fall back to CHAIN until the reloaded shader arrives.
         SageTowerLockChain.chainShader = null;
         event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_chain"), DefaultVertexFormat.f_85812_), (shader) -> {
            SageTowerLockChain.chainShader = shader;
         });
      }
   }

   private static final class Material {
      private static final ResourceLocation NOISE = texture("electric_noises");
      private static final ResourceLocation CRACKS = texture("trail_cracked_hollow");
      /**
       * Plain textured chain type. FLOW reuses several of its settings.
       */
      private static final RenderType CHAIN = RenderType.m_110454_(ResourceLocation.fromNamespaceAndPath("goety", "textures/entity/monolith/obsidian_monolith_chain.png"), false);
      private static final RenderType FLOW = new FlowSurface();

      private static ResourceLocation texture(String name) {
         return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/rift_main/" + name + ".png");
      }

      /**
       * FLOW is requested only while chainShader is non-null, and its setup relies on that. Setup
       * runs CHAIN's m_110185_, binds NOISE and CRACKS to the Noise and Cracks samplers, then runs
       * m_110185_ again. FlowTime is 0.05 × (game time + m_91296_), or 0 without a level; game
       * time 200 plus 0.5 gives 10.025.
       */
      private static final class FlowSurface extends RenderType {
         private FlowSurface() {
            super("goeticlegacy_tower_chain_flow", SageTowerLockChain.Material.CHAIN.m_110508_(), SageTowerLockChain.Material.CHAIN.m_173186_(), SageTowerLockChain.Material.CHAIN.m_110507_(), false, false, () -> {
               SageTowerLockChain.Material.CHAIN.m_110185_();
               Minecraft mc = Minecraft.m_91087_();
               mc.m_91097_().m_174784_(SageTowerLockChain.Material.NOISE);
               SageTowerLockChain.chainShader.m_173350_("Noise", mc.m_91097_().m_118506_(SageTowerLockChain.Material.NOISE).m_117963_());
               mc.m_91097_().m_174784_(SageTowerLockChain.Material.CRACKS);
               SageTowerLockChain.chainShader.m_173350_("Cracks", mc.m_91097_().m_118506_(SageTowerLockChain.Material.CRACKS).m_117963_());
               SageTowerLockChain.Material.CHAIN.m_110185_();
               SageTowerLockChain.chainShader.m_173356_("FlowTime").m_5985_(mc.f_91073_ == null ? 0.0F : (mc.f_91073_.m_46467_() + mc.m_91296_()) * 0.05F);
               RenderSystem.setShader(() -> {
                  return SageTowerLockChain.chainShader;
               });
            }, ((RenderStateShard)SageTowerLockChain.Material.CHAIN)::m_110188_);
         }
      }
   }
}
