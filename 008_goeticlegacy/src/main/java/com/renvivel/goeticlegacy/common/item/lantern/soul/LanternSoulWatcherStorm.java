/*
 * Runs a timed void-lightning storm at the point a player aims at, for players whose active
 * sources include an ENDER_KEEPER. activate checks the player, the soul and the item cooldown,
 * then traces up to 24 blocks along the look direction and stores one Storm per player. onlineTick
 * must be called per player tick: it ages the storm, strikes the nearest legal target in its
 * radius every interval ticks until the bolt cap or the duration ends, and drops the storm when
 * the player, vessel source, dimension or chunk stops qualifying. Bolts are tagged in persistent
 * data so derived can recognise their damage; clear, clearSource, stop and cloneCooldown remove
 * storms.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.util.VoidLightningTrap;
import com.Polarice3.Goety.common.network.ModNetwork;
import com.Polarice3.Goety.common.network.server.SLightningBoltPacket;
import com.Polarice3.Goety.utils.ColorUtil;
import com.renvivel.goeticlegacy.Config;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LanternSoulWatcherStorm {
   public static final int WATCHER_STORM_INTERVAL_TICKS = 20;
   public static final int WATCHER_CORRECTED_STORM_INTERVAL_TICKS = 10;
   public static final int WATCHER_STORM_BOLT_LIMIT = 8;
   public static final int WATCHER_CORRECTED_STORM_BOLT_LIMIT = 16;
   private static final String BOLT = "goeticlegacy:lantern_watcher_storm_bolt";
   /**
    * Weak keys let a storm go once its ServerPlayer object is unreachable; each player has at most
    * one storm.
    */
   private static final Map<ServerPlayer, Storm> STORMS = new WeakHashMap<>();

   private LanternSoulWatcherStorm() {
   }

   private static LanternSoulCarrierPolicy.ActiveSoul soul(ServerPlayer player) {
      return LanternSoulActiveDispatcher.activeSources(player).stream().filter(s -> s.kind() == LanternSoulKind.ENDER_KEEPER).findFirst().orElse(null);
   }

   private static boolean valid(ServerPlayer player) {
      return player.f_8924_.m_18695_()
         && player.m_6084_()
         && !player.m_213877_()
         && !player.m_5833_()
         && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
   }

   public static boolean activate(ServerPlayer player) {
      if (!valid(player)) {
         return false;
      }
      LanternSoulCarrierPolicy.ActiveSoul soul = soul(player);
      if (soul == null) {
         return false;
      }
      // Once tryStart succeeds, every later path returns true: a storm that is already running is
      // kept as is, and the aim checks return through noPoint.
      if (
         !LanternItemCooldowns.tryStart(
            player, LanternSoulKind.ENDER_KEEPER, Config.read(Config.LANTERN_SOULS.watcherStormCooldownTicks).intValue()
         )
      ) {
         return false;
      }
      if (STORMS.containsKey(player)) {
         return true;
      }
      ServerLevel level = player.m_284548_();
      Vec3 start = player.m_146892_();
      // end is 24 units along the m_20154_ vector from the m_146892_ position.
      Vec3 end = start.m_82549_(player.m_20154_().m_82490_(24.0));
      // Every chunk under the segment, with the box grown by 0.01, must pass loaded before the ray
      // trace runs.
      if (!loaded(level, new AABB(start, end).m_82400_(0.01))) {
         return noPoint(player);
      }
      // The ray trace stops at block colliders and ignores fluids; if it hits nothing, the
      // location is end.
      Vec3 center = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
      BlockPos pos = BlockPos.m_274446_(center);
      // 576.001 is 24² plus a small tolerance, so the center must lie within 24 blocks of start;
      // the block position must also pass the level and border checks.
      if (center.m_82557_(start) > 576.001 || level.m_151570_(pos) || !level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
         return noPoint(player);
      }
      // The corrected flag and the vessel are fixed when the storm is created.
      STORMS.put(player, new Storm(player, center, soul.context().correctionEnabled(LanternSoulKind.ENDER_KEEPER.correction()), soul.vesselId()));
      return true;
   }

   public static int visualTicks(ServerPlayer player) {
      Storm storm = STORMS.get(player);
      // Gives the remaining ticks, floored at 0, and 0 when the player is in another dimension or
      // has no storm.
      return storm != null && storm.dimension.equals(player.m_9236_().m_46472_()) ? Math.max(0, storm.duration - storm.age) : 0;
   }

   private static boolean noPoint(ServerPlayer player) {
      return true;
   }

   public static void onlineTick(ServerPlayer player) {
      Storm storm = STORMS.get(player);
      if (storm == null) {
         return;
      }
      // The storm ends at once if the player fails valid, the stored vessel no longer supplies
      // ENDER_KEEPER, the dimension changed, or the center's chunk check fails.
      if (!valid(player) || !sessionEligible(player, storm) || !storm.dimension.equals(player.m_9236_().m_46472_()) || !player.m_284548_().m_46805_(BlockPos.m_274446_(storm.center))) {
         clear(player);
         return;
      }
      // age is 1 on the first tick after activation. Example: interval 20 and duration 100 allow
      // strikes at ages 20, 40, 60, 80 and 100, which is 5 bolts, under the cap of 8.
      storm.age++;
      if (
         storm.age <= storm.duration
            && storm.age % storm.interval == 0
            && storm.emitted < storm.cap
      ) {
         ServerLevel level = player.m_284548_();
         // Nearest legal target within the storm radius, ties broken by UUID
         LivingEntity target = level.m_6443_(
               LivingEntity.class,
               new AABB(storm.center, storm.center).m_82400_(storm.radius),
               living -> living.m_20182_().m_82557_(storm.center) <= storm.radius * storm.radius && legal(player, living)
            )
            .stream()
            .min(Comparator.comparingDouble((LivingEntity living) -> living.m_20182_().m_82557_(storm.center)).thenComparing(Entity::m_20148_))
            .orElse(null);
         // emitted grows only when a target was found, so ticks with no target do not use up the
         // cap.
         if (target != null) {
            storm.emitted++;
            strike(player, target);
         }
      }
      // Checked after the strike, so a strike due at exactly age == duration still fires; the
      // storm ends on time even below the cap.
      if (storm.age >= storm.duration) {
         clear(player);
      }
   }

   private static boolean legal(ServerPlayer player, LivingEntity target) {
      // Owned entities whose owner is a Player are legal only if that owner is not this player,
      // m_129799_ holds on the server, and m_7099_ holds for the owner. A RuntimeException while
      // reading the owner counts as illegal.
      try {
         if (!target.m_6097_() || !EntitySelector.f_20406_.test(target) || !LanternSoulApostleCombat.validEnemy(player, target)) {
            return false;
         }
         return !(target instanceof OwnableEntity ownable)
            || !(ownable.m_269323_() instanceof Player owner)
            || owner != player && player.f_8924_.m_129799_() && player.m_7099_(owner);
      } catch (RuntimeException invalidOwner) {
         return false;
      }
   }

   private static void strike(ServerPlayer player, LivingEntity target) {
      Storm storm = STORMS.get(player);
      // Repeats the eligibility and legality checks at strike time, so a bolt never lands after
      // the storm or the target stopped qualifying.
      if (!valid(player) || storm == null || !sessionEligible(player, storm) || !legal(player, target)) {
         return;
      }
      ServerLevel level = player.m_284548_();
      // The override limits damage to the chosen target, and only while it is still legal.
      VoidLightningTrap bolt = new VoidLightningTrap(level, target.m_20185_(), target.m_20186_(), target.m_20189_()) {
         @Override
         protected boolean canHitEntity(Entity entity) {
            return entity == target && LanternSoulWatcherStorm.legal(player, target);
         }
      };
      bolt.setOwner(player);
      bolt.setDamage(Config.read(Config.LANTERN_SOULS.watcherBoltDamage).floatValue());
      // This key matches BOLT, and derived reads it back from the damage's direct entity.
      bolt.getPersistentData().m_128379_("goeticlegacy:lantern_watcher_storm_bolt", true);
      // The finally block runs m_146870_ on the bolt even if the damage or the packet send throws.
      try {
         LanternSoulPlayerDamage.withoutProcs(bolt::damageEntities);
         // The visual goes from 250 blocks above the bolt down to it, in LIGHT_PURPLE, and is sent
         // to the target's trackers and the target itself.
         SLightningBoltPacket packet = new SLightningBoltPacket(
            bolt.m_20182_().m_82520_(0.0, 250.0, 0.0), bolt.m_20182_(), new ColorUtil(ChatFormatting.LIGHT_PURPLE), 10
         );
         ModNetwork.sentToTrackingEntityAndPlayer(target, packet);
      } finally {
         bolt.m_146870_();
      }
   }

   public static boolean derived(DamageSource source) {
      Entity direct = source.m_7640_();
      // A null direct entity yields false.
      return direct != null && direct.getPersistentData().m_128471_("goeticlegacy:lantern_watcher_storm_bolt");
   }

   private static boolean loaded(ServerLevel level, AABB box) {
      // Shifting right by 4 turns floored block coordinates into chunk coordinates; a single chunk
      // in the range that fails m_5563_ makes the result false.
      int minX = Mth.m_14107_(box.f_82288_) >> 4;
      int maxX = Mth.m_14107_(box.f_82291_) >> 4;
      int minZ = Mth.m_14107_(box.f_82290_) >> 4;
      int maxZ = Mth.m_14107_(box.f_82293_) >> 4;

      for (int x = minX; x <= maxX; x++) {
         for (int z = minZ; z <= maxZ; z++) {
            if (!level.m_7726_().m_5563_(x, z)) {
               return false;
            }
         }
      }

      return true;
   }

   private static boolean sessionEligible(ServerPlayer player, Storm storm) {
      // Ties the storm to the vessel that started it; another vessel's ENDER_KEEPER does not keep
      // it alive.
      LanternSoulCarrierPolicy.ActiveSoul source = LanternSoulActiveDispatcher.activeSource(player, storm.vessel);
      return source != null && source.kind() == LanternSoulKind.ENDER_KEEPER;
   }

   public static void clearSource(ServerPlayer player, UUID vessel) {
      Storm storm = STORMS.get(player);
      // Only the storm started by that vessel is removed.
      if (storm != null && storm.vessel.equals(vessel)) {
         clear(player);
      }
   }

   public static void clear(ServerPlayer player) {
      STORMS.remove(player);
   }

   public static void stop(MinecraftServer server) {
      // Removes every storm whose player belongs to this server.
      STORMS.keySet().removeIf(player -> player.f_8924_ == server);
   }

   public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
      // Both the old and the new player objects lose their storm, so no storm carries over to the
      // replacement.
      clear(original);
      clear(replacement);
   }

   /**
    * interval and cap come from the corrected flag (10 and 16 versus 20 and 8); radius and
    * duration are read from Config once, so later config changes affect only new storms.
    */
   private static final class Storm {
      final UUID vessel;
      final ResourceKey<Level> dimension;
      final Vec3 center;
      final int radius;
      final int interval;
      final int cap;
      final int duration;
      int age;
      int emitted;

      Storm(ServerPlayer player, Vec3 center, boolean corrected, UUID vessel) {
         this.vessel = vessel;
         this.dimension = player.m_9236_().m_46472_();
         this.center = center;
         this.radius = Config.read(
            corrected ? Config.LANTERN_SOULS.watcherCorrectedStormRadius : Config.LANTERN_SOULS.watcherStormRadius
         );
         this.duration = Config.read(Config.LANTERN_SOULS.watcherStormDurationTicks);
         this.interval = corrected ? 10 : 20;
         this.cap = corrected ? 16 : 8;
      }
   }
}
