/*
 * Client-side meteor visuals: each nearby MeteorEntity, and each accepted impact packet, gets a
 * Visual keyed by UUID that holds its trail, timing and impact burst. The client tick admits the
 * nearest meteors up to MAX_VISUALS, appends trail points, sheds legacy sparks and removes expired
 * visuals. impact() turns a Visual terminal, records its id in TERMINAL so later ticks cannot
 * revive it, and builds the burst and a clipped frozen trail. render() queues warps and a draw
 * callback with ProjectileEffectBatch, which calls draw with an emission flag. level() runs first
 * in every entry point and resets all shared state when the client level object changes.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowSparkPool;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectilePostEffects;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;
import com.renvivel.goeticlegacy.network.meteor.PacketMeteorImpact;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MeteorVisuals {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Default launch speed, in blocks per tick, used by debugCast; setDebugSlow restores it
    * together with the default lifetime.
    */
   private static final double DEFAULT_DEBUG_SPEED = 0.03;
   private static final int DEFAULT_DEBUG_LIFETIME = 200;
   /**
    * Clamp bounds for the debug setters; the default lifetime equals the maximum, so
    * setDebugLifetime can only shorten it.
    */
   private static final double MIN_DEBUG_SPEED = 0.001;
   private static final double MAX_DEBUG_SPEED = 1.15;
   private static final int MIN_DEBUG_LIFETIME = 40;
   private static final int MAX_DEBUG_LIFETIME = 200;
   /**
    * Volatile so values written by the setters are visible to debugCast, which copies both into
    * locals before queuing its server task.
    */
   private static volatile double debugSpeed = DEFAULT_DEBUG_SPEED;
   private static volatile int debugLifetime = DEFAULT_DEBUG_LIFETIME;
   /**
    * Insertion-ordered, so drawing and the manifest follow admission order; new entries are
    * refused in tick and impact once the size reaches MAX_VISUALS.
    */
   private static final Map<UUID, MeteorVisuals.Visual> VISUALS = new LinkedHashMap<>();
   // Meteor ids that already impacted, mapped to the game tick of the impact.
   private static final Map<UUID, Long> TERMINAL = new LinkedHashMap<>();
   /**
    * Shared spark pool, ticked every client tick and drawn in the tier-2 pass of drawTier.
    */
   private static final GlowSparkPool SPARKS = new GlowSparkPool();
   private static final GlowGeometry.Palette PALETTE = new GlowGeometry.Palette(0.52F, 0.72F, 1.0F);
   private static ClientLevel currentLevel;
   // Automated review mode: casts a meteor on its own and saves screenshots at fixed times.
   private static final boolean NATIVE_REVIEW_CAPTURE = Boolean.getBoolean("goeticlegacy.nativeReviewCapture");
   /**
    * Integer property clamped to 0..2, defaulting to 0; used as the meteor tier in capture mode
    * and in file names.
    */
   private static final int NATIVE_REVIEW_TIER = Math.max(0, Math.min(2, Integer.getInteger("goeticlegacy.nativeReviewTier", 0)));
   /**
    * Only written into the manifest and screenshot file names.
    */
   private static final String NATIVE_REVIEW_MODE = System.getProperty("goeticlegacy.meteorNative", "r2");
   /**
    * Capture moments in seconds after the cast; ages are computed as elapsed ticks divided by 20.
    */
   private static final double[] NATIVE_CAPTURE_TIMES = new double[]{0.25, 0.5, 0.9, 1.2, 1.85, 2.6};
   /**
    * Capture state: warmup tick count, start tick (-1 until the cast is queued), next capture
    * index, pending capture index (-1 for none), screenshots confirmed saved, and two one-shot
    * flags.
    */
   private static int nativeWarmupTicks;
   private static long nativeStartTick = -1L;
   private static int nativeCaptureIndex;
   private static int nativeCapturePending = -1;
   private static int nativeSavedCount;
   private static boolean nativeCastStarted;
   private static boolean nativeManifestWritten;

   /**
    * Compares by reference, so any new level object, including a switch to null, clears the
    * visuals, the terminal ids, the sparks and the shared effect batch before anything from the
    * old world is drawn.
    */
   private static void level(ClientLevel level) {
      if (currentLevel != level) {
         VISUALS.clear();
         TERMINAL.clear();
         SPARKS.clear();
         ProjectileEffectBatch.clear();
         currentLevel = level;
      }
   }

   public static void setDebugSlow() {
      debugSpeed = DEFAULT_DEBUG_SPEED;
      debugLifetime = DEFAULT_DEBUG_LIFETIME;
   }

   /**
    * Example: setDebugSpeed(2.0) stores 1.15 and setDebugSpeed(0.0) stores 0.001.
    */
   public static void setDebugSpeed(double speed) {
      debugSpeed = Math.max(MIN_DEBUG_SPEED, Math.min(MAX_DEBUG_SPEED, speed));
   }

   /**
    * Example: setDebugLifetime(10) stores 40 and setDebugLifetime(500) stores 200.
    */
   public static void setDebugLifetime(int ticks) {
      debugLifetime = Math.max(MIN_DEBUG_LIFETIME, Math.min(MAX_DEBUG_LIFETIME, ticks));
   }

   /**
    * Locale.ROOT keeps a dot as the decimal separator, giving e.g. "debugSpeed=0.030 blocks/tick;
    * debugLifetime=200 ticks".
    */
   public static String debugStatus() {
      return String.format(
         Locale.ROOT,
         "debugSpeed=%.3f blocks/tick; debugLifetime=%d ticks",
         new Object[]{debugSpeed, debugLifetime}
      );
   }

   /**
    * Returns true as soon as the task is queued, not when a meteor exists; the spawn happens later
    * on the server executor and does nothing if the player cannot be found there by id.
    */
   public static boolean debugCast(Minecraft mc) {
      if (mc.m_91092_() != null && mc.f_91074_ != null) {
         UUID playerId = mc.f_91074_.m_20148_();
         double speed = debugSpeed;
         int lifetime = debugLifetime;
         mc.m_91092_()
            .execute(
               () -> {
                  ServerPlayer owner = mc.m_91092_().m_6846_().m_11259_(playerId);
                  if (owner != null) {
                     Vec3 direction = owner.m_20154_().m_82541_();
                     // Capture mode launches 4 blocks ahead of and 4 above the eye, straight down,
                     // at max(0.65, speed * 8); with the default 0.03 that is max(0.65, 0.24) =
                     // 0.65. Otherwise it launches 1.4 blocks ahead along the look direction at
                     // the plain debug speed.
                     boolean capture = NATIVE_REVIEW_CAPTURE;
                     MeteorEntity meteor = (MeteorEntity)((EntityType)ModEntities.METEOR.get()).m_20615_(owner.m_284548_());
                     if (meteor != null) {
                        meteor.m_5602_(owner);
                        Vec3 launchPosition = capture
                           ? owner.m_146892_().m_82549_(direction.m_82490_(4.0)).m_82520_(0.0, 4.0, 0.0)
                           : owner.m_146892_().m_82549_(direction.m_82490_(1.4));
                        Vec3 launchDirection = capture ? new Vec3(0.0, -1.0, 0.0) : direction;
                        meteor.m_146884_(launchPosition);
                        meteor.configure(0.0F);
                        // Capture mode uses the clamped capture tier; a normal debug cast always
                        // uses tier 1.
                        meteor.configureCombat(capture ? NATIVE_REVIEW_TIER : 1, 0.0, 0, 0, null);
                        meteor.configureDebugLifetime(lifetime);
                        meteor.m_20256_(launchDirection.m_82490_(capture ? Math.max(0.65, speed * 8.0) : speed));
                        // Acquisition starts from the eye along the original look direction, even
                        // in capture mode where the launch direction is straight down.
                        meteor.enableAutoAcquisition(owner.m_146892_(), direction, 32);
                        owner.m_284548_().m_7967_(meteor);
                     }
                  }
               }
            );
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds the JSON by hand: one object per visual with position, distance to the camera, impact
    * tick and lost tick (-1 when unset). Any exception is logged and swallowed, so a failed write
    * never interrupts the tick.
    */
   private static void writeNativeManifest(Minecraft mc, double age) {
      try {
         Path out = mc.f_91069_.toPath().resolve("meteor-native-capture.json");
         Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
         StringBuilder visualState = new StringBuilder();

         for (MeteorVisuals.Visual v : VISUALS.values()) {
            // Commas go between objects only, never before the first one.
            if (visualState.length() > 0) {
               visualState.append(",");
            }

            visualState.append("{\"position\":\"")
               .append(String.format(Locale.ROOT, "%.3f,%.3f,%.3f", v.position.f_82479_, v.position.f_82480_, v.position.f_82481_))
               .append("\",\"distance\":")
               .append(String.format(Locale.ROOT, "%.3f", v.position.m_82554_(camera)))
               .append(",\"impact\":")
               .append(v.impact)
               .append(",\"lost\":")
               .append(v.lost)
               .append("}");
         }

         String json = "{\n  \"mode\": \""
            + NATIVE_REVIEW_MODE
            + "\",\n  \"tier\": "
            + NATIVE_REVIEW_TIER
            + ",\n  \"renderer\": \""
            + (MeteorR2Renderer.enabled() ? "MeteorR2" : "legacy-projectile-glow")
            + "\",\n  \"actuallyRan\": true,\n  \"captureDurationSeconds\": "
            + String.format(Locale.ROOT, "%.3f", age)
            + ",\n  \"metrics\": \""
            + MeteorR2Renderer.metrics()
            + "\",\n  \"camera\": \""
            + String.format(Locale.ROOT, "%.3f,%.3f,%.3f", camera.f_82479_, camera.f_82480_, camera.f_82481_)
            + "\",\n  \"visuals\": ["
            + visualState
            + "]\n}\n";
         Files.writeString(out, json, StandardCharsets.UTF_8);
      } catch (Exception e) {
         LOGGER.warn("Unable to write meteor-native-capture.json", e);
      }
   }

   /**
    * Work happens only in the END phase. Capture mode waits for warmup, queues one cast, then
    * writes the manifest once every screenshot has been confirmed. The shared pass ages sparks and
    * terminal ids, admits the nearest meteors, updates in-flight visuals and removes expired ones.
    */
   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         Minecraft mc = Minecraft.m_91087_();
         level(mc.f_91073_);
         if (mc.f_91073_ != null && !mc.m_91104_()) {
            // Kept as a double so it compares directly with the double timing fields of Visual.
            double now = mc.f_91073_.m_46467_();
            if (NATIVE_REVIEW_CAPTURE && mc.f_91074_ != null && mc.f_91080_ == null && mc.m_91265_() == null) {
               if (!nativeCastStarted) {
                  // The cast is requested after 60 eligible ticks and retried on every later tick
                  // until debugCast returns true.
                  if (++nativeWarmupTicks >= 60) {
                     nativeCastStarted = debugCast(mc);
                     if (nativeCastStarted) {
                        // The start tick is taken when the cast is queued, not when the server
                        // spawns the meteor.
                        nativeStartTick = mc.f_91073_.m_46467_();
                     }
                  }
               } else if (nativeStartTick >= 0L) {
                  // Example: 52 ticks after the start gives 52 / 20 = 2.6 seconds.
                  double age = (mc.f_91073_.m_46467_() - nativeStartTick) / 20.0;
                  // Waits until all six screenshots are reported saved and more than one second
                  // has passed the last capture time, i.e. age above 2.6 + 1.0 = 3.6 s (72 ticks).
                  if (!nativeManifestWritten
                     && nativeSavedCount >= NATIVE_CAPTURE_TIMES.length
                     && age > NATIVE_CAPTURE_TIMES[NATIVE_CAPTURE_TIMES.length - 1] + 1.0) {
                     writeNativeManifest(mc, age);
                     nativeManifestWritten = true;
                     mc.m_91395_();
                  }
               }
            }

            SPARKS.tick(mc.f_91073_);
            // A terminal id only blocks re-admission for 100 ticks; after that, a meteor with the
            // same id could get a fresh Visual.
            TERMINAL.entrySet().removeIf(e -> now - e.getValue().longValue() > 100.0);
            Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
            List<MeteorEntity> entities = new ArrayList<>();

            for (Entity e : mc.f_91073_.m_104735_()) {
               // Collects only meteors not flagged by m_213877_ and with m_20238_ below 16384 (128
               // squared).
               if (e instanceof MeteorEntity meteor && !e.m_213877_() && !(e.m_20238_(camera) >= 16384.0)) {
                  entities.add(meteor);
               }
            }

            // Nearest meteors get visuals first.
            entities.sort(Comparator.comparingDouble(e -> e.m_20238_(camera)));
            // Counts every examined entity, including ones skipped for being terminal, so at most
            // MAX_VISUALS of the nearest meteors are looked at each tick.
            int admitted = 0;

            for (MeteorEntity entity : entities) {
               // Post-increment: with MAX_VISUALS = 4, the loop breaks on the fifth entity.
               if (admitted++ >= SpellVisualConfig.MAX_VISUALS.get()) {
                  break;
               }

               if (!TERMINAL.containsKey(entity.m_20148_())) {
                  MeteorVisuals.Visual v = VISUALS.get(entity.m_20148_());
                  if (v == null) {
                     // A full map only blocks new entries; existing visuals further down the list
                     // keep updating.
                     if (VISUALS.size() >= SpellVisualConfig.MAX_VISUALS.get()) {
                        continue;
                     }

                     v = new MeteorVisuals.Visual(entity.m_20148_(), entity.m_20182_(), entity.born());
                     VISUALS.put(v.id, v);
                  }

                  // Once a visual has impacted, packet data stays authoritative and entity updates
                  // are ignored.
                  if (!(v.impact >= 0.0)) {
                     v.tier = entity.visualTier();
                     v.entity = entity;
                     v.position = entity.m_20182_();
                     v.velocity = entity.m_20184_();
                     // Resetting lost lets a visual that left range recover if its entity is seen
                     // again before cleanup removes it.
                     v.lost = -1.0;
                     // Appends the same xyz fields that render interpolates from, so the trail
                     // stays one tick behind the drawn head.
                     v.trail.add(new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_));
                     if (MeteorR2Renderer.enabled()) {
                        v.r2Trail.add(new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_), now);
                     }

                     // Age in ticks since the visual was born, used by the legacy spark schedule.
                     double age = now - v.born;
                     // Legacy renderer sheds up to three sparks from the trail at seeded intervals.
                     if (!MeteorR2Renderer.enabled() && v.shed < 3 && !(age < 6 + Math.floorMod(v.seed, 5) + v.shed * 9)) {
                        List<Vec3> path = v.trail.sample(v.position, 5.5);
                        if (path.size() > 1) {
                           // Seeded by seed + shed * 997, so each spark's jitter repeats exactly
                           // for a given meteor and spark index.
                           Random random = new Random(v.seed + v.shed * 997L);
                           Vec3 p = path.get(path.size() / 2);
                           // Spawned at the middle sample of the recent trail, drifting backwards
                           // at 0.035 of the velocity, with ±0.03 sideways jitter and a 0.02
                           // upward push; size is 0.045 for tier 0 and 0.075 otherwise.
                           SPARKS.add(
                              p,
                              v.velocity
                                 .m_82490_(-0.035)
                                 .m_82520_((random.nextDouble() * 0.06 - 0.03), 0.02, (random.nextDouble() * 0.06 - 0.03)),
                              7,
                              (float)byTier(v.tier, 0.045, 0.075, 0.075),
                              PALETTE
                           );
                        }

                        // Counts the slot even when the path was too short, so that spark is
                        // skipped rather than delayed.
                        v.shed++;
                     }
                  }
               }
            }

            Iterator<MeteorVisuals.Visual> iterator = VISUALS.values().iterator();

            while (iterator.hasNext()) {
               MeteorVisuals.Visual v = iterator.next();
               if (v.impact >= 0.0) {
                  // Impacted visuals stay for 32 ticks after impact with the R2 renderer and 26
                  // with the legacy one, giving the burst time to play.
                  int cleanupTicks = MeteorR2Renderer.enabled() ? 32 : 26;
                  if (now - v.impact >= cleanupTicks) {
                     iterator.remove();
                  }
               } else if (v.entity == null || v.entity.m_213877_() || v.position.m_82557_(camera) > 16384.0) {
                  // Entity gone or out of range: freeze the trail once, then fade it out.
                  if (v.lost < 0.0) {
                     // lost is set only once, so the fade timer and the frozen snapshot belong to
                     // the first tick the meteor went missing.
                     v.lost = now;
                     v.frozen = v.trail.sample(v.position, 5.5);
                     if (MeteorR2Renderer.enabled()) {
                        // Gives the R2 trail a final point at the last known position, so its tail
                        // ends where the meteor vanished.
                        v.r2Trail.add(v.position, now);
                     }
                  }

                  // Lost visuals go after 32 ticks with R2 and after only 6 with the legacy
                  // ribbon.
                  if (now - v.lost >= (MeteorR2Renderer.enabled() ? 32 : 6)) {
                     iterator.remove();
                  }
               }
            }
         }
      }
   }

   /**
    * Applies a server impact report: the packet is ignored when the dimension differs, the id is
    * already terminal, the report is more than 40 ticks old, or the position is beyond 16384 (128
    * squared) of the camera.
    */
   public static void impact(PacketMeteorImpact packet) {
      Minecraft mc = Minecraft.m_91087_();
      level(mc.f_91073_);
      if (mc.f_91073_ != null && mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension()) && !TERMINAL.containsKey(packet.id())) {
         long now = mc.f_91073_.m_46467_();
         if (now - packet.tick() <= 40L && !(packet.position().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 16384.0)) {
            // TERMINAL is capped at 512 entries; the LinkedHashMap order makes the evicted entry
            // the oldest inserted one.
            TERMINAL.put(packet.id(), now);
            if (TERMINAL.size() > 512) {
               TERMINAL.remove(TERMINAL.keySet().iterator().next());
            }

            MeteorVisuals.Visual v = VISUALS.get(packet.id());
            if (v == null) {
               if (VISUALS.size() >= SpellVisualConfig.MAX_VISUALS.get()) {
                  return;
               }

               // A meteor never seen locally still gets a visual at the impact point, born now,
               // with an empty trail.
               v = new MeteorVisuals.Visual(packet.id(), packet.position(), now);
               VISUALS.put(v.id, v);
            }

            v.position = packet.position();
            v.velocity = packet.velocity();
            v.normal = packet.normal().m_82541_();
            v.tier = packet.tier();
            v.block = packet.block();
            // Backdates the impact by the packet delay, clamped to 0..2 ticks. Example: now 1000,
            // packet tick 997 gives delay 3, clamped to 2, impact 998; a packet tick ahead of now
            // gives delay 0.
            v.impact = now - Math.min(2L, Math.max(0L, now - packet.tick()));
            // Clearing the entity stops render from interpolating the position away from the
            // impact point.
            v.entity = null;
            v.lost = -1.0;
            // Load is measured from bursts that impacted within the last 20 ticks; flecks also
            // starts from the live spark count.
            int occupied = 0;
            int impacts = 0;
            int flecks = SPARKS.size();

            for (MeteorVisuals.Visual other : VISUALS.values()) {
               if (other.burst != null && now - other.impact < 20.0) {
                  occupied += other.burst.puffs;
                  flecks += other.burst.flecks;
                  impacts++;
               }
            }

            ParticleStatus particles = mc.f_91066_.m_231929_().m_231551_();
            // Puffs: none on MINIMAL particles, 4 when fewer than 8 recent impacts and not
            // DECREASED, otherwise 1, capped so recent puffs total at most 48. Example: 46
            // occupied gives min(4, 2) = 2.
            int desired = particles == ParticleStatus.MINIMAL
               ? 0
               : (impacts < 8 && particles != ParticleStatus.DECREASED ? 4 : 1);
            int puffs = Math.max(0, Math.min(desired, 48 - occupied));
            // Flecks: none when sparks are disabled or particles are MINIMAL, otherwise 6 or 2
            // under the same rule, capped by min(96, MAX_SPARKS) minus existing flecks. Example:
            // cap 96 with 94 in use allows 2.
            int desiredFlecks = SpellVisualConfig.SPARKS.get() && particles != ParticleStatus.MINIMAL
               ? (impacts < 8 && particles != ParticleStatus.DECREASED ? 6 : 2)
               : 0;
            int allowedFlecks = Math.max(0, Math.min(desiredFlecks, Math.min(96, SpellVisualConfig.MAX_SPARKS.get()) - flecks));
            // From 32 recent impacts up, no burst is built, and the visual keeps whatever burst it
            // already had.
            if (impacts < 32) {
               v.burst = new MeteorImpactBurst(v.position, v.normal, v.impact, packet.radius(), puffs, allowedFlecks, v.seed);
            }

            if (MeteorR2Renderer.enabled()) {
               v.r2Trail.freeze(v.position, v.impact, v.velocity);
            }

            // Keep only trail points behind the impact point along the flight direction.
            List<Vec3> path = v.trail.sample(v.position, 5.5);
            List<Vec3> clipped = new ArrayList<>();
            clipped.add(v.position);

            for (int i = 1; i < path.size(); i++) {
               if (!(path.get(i).m_82546_(v.position).m_82526_(v.velocity) > 0.0)) {
                  clipped.add(path.get(i));
               }
            }

            // Stored as an immutable copy; drawTier and clipped only read it.
            v.frozen = List.copyOf(clipped);
         }
      }
   }

   /**
    * Adds the partial tick to the game time, so fades and shader time move smoothly between ticks.
    * Queues a capture index when its time has passed, then, if anything is live and the glow
    * shader is loaded, submits distortion warps and the draw callback.
    */
   public static void render(RenderLevelStageEvent event) {
      Minecraft mc = Minecraft.m_91087_();
      level(mc.f_91073_);
      if (mc.f_91073_ != null) {
         float partial = event.getPartialTick();
         double now = mc.f_91073_.m_46467_() + (double) partial;
         // At most one capture is flagged per frame, and the index advances by one even if several
         // capture times have already passed.
         if (NATIVE_REVIEW_CAPTURE && nativeCastStarted && nativeStartTick >= 0L && nativeCaptureIndex < NATIVE_CAPTURE_TIMES.length) {
            double age = (now - nativeStartTick) / 20.0;
            if (age >= NATIVE_CAPTURE_TIMES[nativeCaptureIndex]) {
               nativeCapturePending = nativeCaptureIndex++;
            }
         }

         if (!VISUALS.isEmpty() || !SPARKS.isEmpty()) {
            if (ProjectileShaders.glow != null) {
               Vec3 camera = event.getCamera().m_90583_();
               // Builds a rotation-only view matrix from the camera's two angles; right, up and
               // look are camera-space axes used to face quads toward the viewer.
               Matrix4f view = new Matrix4f().rotateX((float)Math.toRadians(event.getCamera().m_90589_())).rotateY((float)Math.toRadians(event.getCamera().m_90590_() + 180.0F));
               Vec3 right = vec(new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().m_253121_()));
               Vec3 up = vec(new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().m_253121_()));
               Vec3 look = vec(event.getCamera().m_253058_());
               List<ProjectilePostEffects.Warp> warps = new ArrayList<>();

               for (MeteorVisuals.Visual v : VISUALS.values()) {
                  if (v.impact < 0.0 && v.lost < 0.0 && v.entity != null) {
                     // Only in-flight visuals are interpolated; this overwrites position until the
                     // next tick sets it again, while impacted and lost visuals keep their fixed
                     // point.
                     v.position = new Vec3(v.entity.f_19790_, v.entity.f_19791_, v.entity.f_19792_).m_165921_(v.entity.m_20182_(), partial);
                  }

                  float distance = (float)v.position.m_82554_(camera);
                  if (!(distance > 32.0F)) {
                     // Strength falls off as 1 - distance / 40, still 0.2 at the 32-block limit.
                     // Example: tier 2 at 20 blocks gives 0.5 * 1.0 = 0.5, so the warp strength is
                     // 0.625.
                     float strength = (1.0F - distance / 40.0F) * (float)byTier(v.tier, 0.1, 0.25, 1.0);
                     // Warps are added only for in-flight meteors and only with the legacy
                     // renderer.
                     if (v.impact < 0.0 && v.lost < 0.0 && !MeteorR2Renderer.enabled()) {
                        warps.add(
                           new ProjectilePostEffects.Warp(
                              v.position, v.velocity, (float)byTier(v.tier, 0.45, 0.7, 2.2), strength * 1.25F, false
                           )
                        );
                     }
                  }
               }

               ProjectileEffectBatch.submit(warps, emission -> draw(view, camera, right, up, look, partial, now, emission));
            }
         }
      }
   }

   /**
    * Takes the pending screenshot after a frame. A main target of 1 pixel or less is resized to
    * the window; if the window is also too small, the method returns and leaves the capture
    * pending for a later frame. Example file name: mode r2, tier 0, index 3 gives
    * "meteor-r2-tier0-03-1.20s.png". The callback increments nativeSavedCount, which tick waits on
    * before writing the manifest.
    */
   public static void captureNativeFrameAfterRender() {
      if (NATIVE_REVIEW_CAPTURE && nativeCapturePending >= 0) {
         Minecraft mc = Minecraft.m_91087_();
         int index = nativeCapturePending;
         RenderTarget target = mc.m_91385_();
         if (target.f_83915_ <= 1 || target.f_83916_ <= 1) {
            int width = mc.m_91268_().m_85441_();
            int height = mc.m_91268_().m_85442_();
            if (width <= 1 || height <= 1) {
               return;
            }

            target.m_83941_(width, height, true);
         }

         if (target.f_83915_ > 1 && target.f_83916_ > 1) {
            nativeCapturePending = -1;
            String file = String.format(
               Locale.ROOT,
               "meteor-%s-tier%d-%02d-%.2fs.png",
               NATIVE_REVIEW_MODE,
               NATIVE_REVIEW_TIER,
               index,
               NATIVE_CAPTURE_TIMES[index]
            );
            Screenshot.m_92295_(
               mc.f_91069_,
               file,
               target,
               message -> {
                  nativeSavedCount++;
                  LOGGER.info("Meteor native capture {}: {}", index, message.getString());
               }
            );
         }
      }
   }

   private static Vec3 vec(Vector3f v) {
      return new Vec3(v.x, v.y, v.z);
   }

   /**
    * Tier 2 picks strong, tier 0 picks plain, and any other value, including 1 and out-of-range
    * tiers, picks normal.
    */
   private static double byTier(int tier, double plain, double normal, double strong) {
      return tier == 2 ? strong : (tier == 0 ? plain : normal);
   }

   /**
    * The R2 trail, soft layers and head are drawn only on the non-emission pass; the glow tiers
    * and burst smoke run on both passes with the flag passed through.
    */
   private static void draw(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look, float partial, double now, boolean emission) {
      if (MeteorR2Renderer.enabled() && !emission) {
         BufferBuilder b = MeteorR2Renderer.begin();

         for (MeteorVisuals.Visual v : VISUALS.values()) {
            if (!(v.position.m_82557_(camera) > 16384.0)) {
               // The terminal time is the impact tick, else the lost tick, else -1 while in
               // flight.
               double terminal = v.impact >= 0.0 ? v.impact : v.lost;
               // Near fade input is (distance - 0.12) / 0.65, so it reaches 1 at 0.77 blocks; at
               // 0.445 blocks the input is 0.5.
               float near = MeteorTiming.smooth(((float)v.position.m_82554_(camera) - 0.12F) / 0.65F);
               double scale = byTier(v.tier, 0.65, 1.0, 1.5);
               List<MeteorR2Trail.Point> r2Path = v.r2Trail.sample(v.position, terminal >= 0.0 ? terminal : now, now);
               MeteorR2Renderer.trail(b, view, camera, up, r2Path, now, v.born, scale, near, terminal);
               MeteorR2Renderer.softLayers(b, view, camera, right, up, r2Path, v.r2Trail, now, v.born, scale, near, terminal, v.seed, v.r2Trail.terminalOffset(now));
               // Head alpha is 0 after impact, falls linearly over 2.4 ticks after loss (0.5 at
               // 1.2 ticks), and otherwise ramps in over the first 2 ticks of age.
               float headFade = v.impact >= 0.0
                  ? 0.0F
                  : (
                     v.lost >= 0.0
                        ? Math.max(0.0F, 1.0F - (float)(now - v.lost) / 2.4F)
                        : MeteorTiming.smooth((float)(now - v.born) / 2.0F)
                  );
               if (headFade > 0.0F) {
                  MeteorR2Renderer.head(b, view, camera, v.position, right, up, scale, near * headFade);
               }
            }
         }

         MeteorR2Renderer.end(b);
      }

      if (ProjectileShaders.glow != null) {
         // Held in an array so both drawTier calls draw down one shared budget: min(96,
         // MAX_SPARKS) minus live sparks, or 0 when sparks are disabled.
         int[] fleckBudget = new int[]{
            SpellVisualConfig.SPARKS.get() ? Math.max(0, Math.min(96, SpellVisualConfig.MAX_SPARKS.get()) - SPARKS.size()) : 0
         };
         // Non-tier-2 visuals are drawn first, then tier 2 together with the spark pool.
         drawTier(view, camera, right, up, look, partial, now, emission, false, fleckBudget);
         drawTier(view, camera, right, up, look, partial, now, emission, true, fleckBudget);
      }

      List<MeteorImpactBurst> bursts = new ArrayList<>();

      for (MeteorVisuals.Visual v : VISUALS.values()) {
         // Bursts are only smoked within 4096 (64 squared), a tighter range than the 16384 used
         // for trails.
         if (v.burst != null && !(v.position.m_82557_(camera) >= 4096.0)) {
            bursts.add(v.burst);
         }
      }

      MeteorImpactBurst.smoke(bursts, view, camera, right, up, now, emission);
   }

   /**
    * Draws one glow batch: the strong pass takes tier-2 visuals and the sparks, the other pass
    * takes all other tiers. Depth is tested with GL_LEQUAL but not written, and blending is GL_ONE
    * with GL_ONE_MINUS_SRC_COLOR, so glows brighten what is behind them without hiding later
    * glows.
    */
   private static void drawTier(Matrix4f view, Vec3 camera, Vec3 right, Vec3 up, Vec3 look, float partial, double now, boolean emission, boolean strong, int[] fleckBudget) {
      RenderSystem.enableDepthTest();
      RenderSystem.depthFunc(515);
      RenderSystem.depthMask(false);
      RenderSystem.enableBlend();
      RenderSystem.blendFunc(1, 769);
      ShaderInstance shader = ProjectileShaders.glow;
      // Game time wrapped at 24000 ticks and converted to seconds, keeping the float uniform
      // small.
      shader.m_173356_("EffectTime").m_5985_((float)(now % 24000.0) / 20.0F);
      shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
      shader.m_173356_("BodyStrength").m_5985_(strong ? 1.0F : 0.0F);
      shader.m_173356_("CoreColor").m_5889_(0.96F, 0.98F, 1.0F);
      shader.m_173356_("OuterColor").m_5889_(0.28F, 0.39F, 0.65F);
      RenderSystem.setShader(() -> shader);
      BufferBuilder b = Tesselator.m_85913_().m_85915_();
      b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

      for (MeteorVisuals.Visual v : VISUALS.values()) {
         // Parsed as (v.tier == 2) == strong, so each visual falls into exactly one of the two
         // passes.
         if (v.tier == 2 == strong && !(v.position.m_82557_(camera) > 16384.0)) {
            float age = (float)(now - v.born);
            float impactAge = v.impact < 0.0 ? -1.0F : (float)(now - v.impact);
            float lostAge = v.lost < 0.0 ? -1.0F : (float)(now - v.lost);
            float nearFade = MeteorTiming.smooth(((float)v.position.m_82554_(camera) - 0.12F) / 0.65F);
            // The tail is 1 in flight and shrinks by MeteorTiming.trail once the visual has
            // impacted or been lost.
            float tail = impactAge >= 0.0F
               ? MeteorTiming.trail(impactAge)
               : (lostAge >= 0.0F ? MeteorTiming.trail(lostAge) : 1.0F);
            if (!MeteorR2Renderer.enabled()) {
               // Terminal visuals reuse the frozen snapshot cut to 5.5 * tail; live ones sample a
               // trail that grows toward 5.5 over the first ticks.
               List<Vec3> path = (
                     impactAge >= 0.0F || lostAge >= 0.0F
                        ? clipped(v.frozen, 5.5 * tail)
                        : v.trail.sample(v.position, 5.5 * MeteorTiming.smooth(age / 3.0F))
                  );
               Vec3 side = GlowGeometry.ribbon(
                  b, view, camera, path, look, up, v.side, byTier(v.tier, 0.13, 0.22, 0.65), PALETTE, tail * 0.78F * nearFade
               );
               // The ribbon side is saved only from the non-emission pass, so the emission pass
               // reuses the same orientation and the next frame continues from it.
               if (!emission) {
                  v.side = side;
               }
            }

            // Lost visuals keep only the fading ribbon: no head, beam or stars.
            if (lostAge >= 0.0F) {
               continue;
            }

            if (impactAge >= 0.0F) {
               if (v.burst != null) {
                  // Each burst draws at most its flecks and no more than the budget left, which is
                  // then reduced for later visuals.
                  int allowed = Math.min(v.burst.flecks, fleckBudget[0]);
                  v.burst.stars(b, view, camera, right, up, now, allowed);
                  fleckBudget[0] -= allowed;
               }
            } else if (!MeteorR2Renderer.enabled()) {
               // A seeded tilt of up to ±0.09 rad, plus a slow ±0.015 rad sway, rotates the head
               // star within the screen plane.
               double angle = (Math.floorMod(v.seed, 1000) / 1000.0 - 0.5) * 0.18 + Math.sin(age * 0.08) * 0.015;
               Vec3 r = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
               Vec3 u = up.m_82490_(Math.cos(angle)).m_82546_(right.m_82490_(Math.sin(angle)));
               // The head grows from half to full size over the first 2 ticks of age.
               float growth = 0.5F + 0.5F * MeteorTiming.smooth(age / 2.0F);
               GlowGeometry.star(
                  b, view, camera, v.position, r, u, byTier(v.tier, 0.18, 0.375, 1.125) * growth, 0.57, PALETTE, 0.9F * nearFade
               );
               Vec3 direction = v.velocity.m_82541_();
               Vec3 axialSide = TrailPath.side(direction, look, up, v.side);
               // The beam runs from 0.1 ahead to 1.2 behind the head along the velocity; two
               // ribbons cross it, the second using the first one's side as its facing axis.
               List<Vec3> beam = List.of(v.position.m_82549_(direction.m_82490_(0.1)), v.position.m_82546_(direction.m_82490_(1.2)));
               GlowGeometry.ribbon(
                  b, view, camera, beam, look, up, axialSide, byTier(v.tier, 0.07, 0.12, 0.38), PALETTE, 0.65F * nearFade
               );
               GlowGeometry.ribbon(b, view, camera, beam, axialSide, up, null, byTier(v.tier, 0.06, 0.1, 0.3), PALETTE, 0.45F * nearFade);
            }
         }
      }

      // Sparks join the tier-2 buffer, so they are drawn once per draw call.
      if (strong) {
         SPARKS.draw(b, view, camera, right, up, partial);
      }

      BufferUploader.m_231202_(b.m_231175_());
      shader.m_173362_();
   }

   /**
    * frozen is stored head-first; pushing points tail-first rebuilds the oldest-first order that
    * tick uses when appending, and sampling from points[0] trims the result to length. An empty
    * list is returned unchanged.
    */
   private static List<Vec3> clipped(List<Vec3> points, double length) {
      if (points.isEmpty()) {
         return points;
      } else {
         TrailPath path = new TrailPath();

         for (int i = points.size() - 1; i >= 1; i--) {
            path.add(points.get(i));
         }

         return path.sample(points.get(0), length);
      }
   }

   /**
    * Registers, on the mod bus, a bare EntityRenderer subclass for meteors whose only override
    * returns a white texture location; the visible effects come from the static drawing above.
    */
   @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
   public static final class Registration {
      @SubscribeEvent
      public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
         event.registerEntityRenderer(
            (EntityType<? extends MeteorEntity>)ModEntities.METEOR.get(), context -> new EntityRenderer<MeteorEntity>(context) {
               @Override
               public ResourceLocation m_5478_(MeteorEntity entity) {
                  return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
               }
            }
         );
      }
   }

   /**
    * Per-meteor state shared by tick, impact and draw; impact and lost use -1 for "not yet", and
    * the code tests them with >= 0.
    */
   private static final class Visual {
      final UUID id;
      /**
       * XOR of the UUID halves, fixed per meteor; seeds spark timing, jitter, head tilt and the
       * burst.
       */
      final long seed;
      final TrailPath trail = new TrailPath();
      final MeteorR2Trail r2Trail = new MeteorR2Trail();
      MeteorEntity entity;
      Vec3 position;
      /**
       * Placeholder direction and normal until an entity update or impact packet supplies real
       * ones.
       */
      Vec3 velocity = new Vec3(0.0, 0.0, 1.0);
      Vec3 normal = new Vec3(0.0, 1.0, 0.0);
      /**
       * Null until the first legacy ribbon has been drawn; later frames continue from the stored
       * side.
       */
      Vec3 side;
      double born;
      double impact = -1.0;
      double lost = -1.0;
      boolean block;
      MeteorImpactBurst burst;
      int shed;
      int tier;
      List<Vec3> frozen = List.of();

      Visual(UUID id, Vec3 position, double born) {
         this.id = id;
         this.position = position;
         this.born = born;
         this.seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
      }
   }
}
