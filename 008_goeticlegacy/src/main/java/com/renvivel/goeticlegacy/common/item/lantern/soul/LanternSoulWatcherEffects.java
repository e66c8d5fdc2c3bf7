/*
 * Queues damage that players deal while carrying an active ENDER_KEEPER soul, then resolves the
 * whole batch once per server in finishTick. observe records a hit only after checking the event,
 * the target, the player and the soul. finishTick checks each recorded hit again, because its
 * event and entities may have changed by then. Each surviving hit can trigger a heal, a
 * true-damage hit scaled by the target's m_21233_, and an erosion roll, and each of these has its
 * own per-player cooldown channel. Erosion rolls that succeed are collected per player and target
 * and applied as VOID_TOUCHED stacks after the loop; clear and stop drop the queued hits and
 * cooldowns.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class LanternSoulWatcherEffects {
   /**
    * Holds one State per server, keyed by the MinecraftServer from the player's f_8924_; it is
    * created on the first recorded hit and removed only by stop.
    */
   private static final Map<MinecraftServer, State> STATES = new HashMap<>();

   private LanternSoulWatcherEffects() {
   }

   /**
    * Only records the hit and applies nothing; finishTick reads the event's cancel flag and amount
    * again, so the values it uses are the ones the event holds when the batch runs.
    */
   public static void observe(LivingDamageEvent event) {
      LivingEntity target = event.getEntity();
      DamageSource source = event.getSource();
      ServerPlayer player = LanternSoulPlayerDamage.player(target, source);
      if (event.isCanceled()
         || !positive(event.getAmount())
         || !target.m_6084_()
         || target.m_213877_()
         || player == null
         || !valid(player, target)
         || soul(player) == null) {
         return;
      }
      // targetId stores the target's m_20148_ as it was when the hit was recorded; finishTick
      // skips the hit if the target no longer reports the same UUID.
      STATES.computeIfAbsent(player.f_8924_, ignored -> new State()).pending.add(new Hit(event, player, target, target.m_20148_()));
   }

   public static void finishTick(MinecraftServer server) {
      State state = STATES.get(server);
      if (state == null || state.pending.isEmpty()) {
         return;
      }
      // The queue is copied and then cleared, so hits recorded while this batch runs go into a
      // fresh list for the next call and cannot alter this loop.
      List<Hit> hits = List.copyOf(state.pending);
      state.pending.clear();
      // putIfAbsent on a player-target key gives at most one erosion stack per pair per call,
      // taken from the first hit that rolled; the LinkedHashMap keeps arrival order.
      Map<Pair, Hit> erosion = new LinkedHashMap<>();
      long now = server.m_129921_();
      for (Hit hit : hits) {
         LivingDamageEvent event = hit.event();
         ServerPlayer player = hit.player();
         LivingEntity target = hit.target();
         LanternSoulCarrierPolicy.ActiveSoul carrier = soul(player);
         if (event.isCanceled()
            || !positive(event.getAmount())
            || carrier == null
            || !hit.targetId().equals(target.m_20148_())
            || !valid(player, target)) {
            continue;
         }
         // The corrected ENDER_KEEPER halves every channel's cooldown, from 20 ticks to 10.
         int interval = carrier.context().correctionEnabled(LanternSoulKind.ENDER_KEEPER.correction()) ? 10 : 20;
         // Per-player channels: 0 = extra damage, 1 = heal, 2 = erosion roll
         long[] last = state.channels.computeIfAbsent(player.m_20148_(), ignored -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
         float originalDamage = event.getAmount();
         // All three channels are reserved before checking whether heal or roll can act, so a hit
         // at full health still starts the heal cooldown. Example with interval 20: hits at ticks
         // 100 and 110 give the first hit all three channels and the second none, since 110 - 100
         // = 10 < 20.
         boolean extra = reserve(last, 0, now, interval);
         boolean heal = reserve(last, 1, now, interval);
         boolean roll = reserve(last, 2, now, interval);
         if (heal && player.m_21223_() < player.m_21233_()) {
            // Uses the amount as read at batch time and caps it at the gap between m_21233_ and
            // m_21223_. Example: 8 damage × 0.25 fraction gives 2, but only 1 is restored if the
            // gap is 1.
            float restore = originalDamage * Config.read(Config.LANTERN_SOULS.watcherHealFraction).floatValue();
            player.m_5634_(Math.min(restore, player.m_21233_() - player.m_21223_()));
         }
         // The random draw happens only if the roll channel was free, and it succeeds when it
         // falls below watcherSappedChance.
         if (roll && player.m_217043_().m_188501_() < Config.read(Config.LANTERN_SOULS.watcherSappedChance).floatValue()) {
            erosion.putIfAbsent(new Pair(player.m_20148_(), target.m_20148_()), hit);
         }
         if (extra && target.m_6084_() && !target.m_213877_() && target.m_9236_() instanceof ServerLevel level) {
            // Scales the target's m_21233_. Example: 40 × 0.05 gives 2, applied as forced damage
            // inside withoutProcs; a zero or non-finite result is skipped.
            float amount = target.m_21233_() * Config.read(Config.LANTERN_SOULS.watcherMaxHealthDamage).floatValue();
            if (positive(amount)) {
               LanternSoulPlayerDamage.withoutProcs(() -> TrueDamageUtils.applyForcedDamage(level, target, level.m_269111_().m_269425_(), amount));
            }
         }
      }
      for (Hit hit : erosion.values()) {
         LivingEntity target = hit.target();
         // Checked again because the extra damage above may have changed the target or player in
         // the meantime.
         if (!valid(hit.player(), target) || !target.m_6084_() || target.m_213877_() || soul(hit.player()) == null) {
            continue;
         }
         MobEffect effect = (MobEffect)GoetyEffects.VOID_TOUCHED.get();
         MobEffectInstance latest = target.m_21124_(effect);
         // The first erosion starts at amplifier 0, and each later one adds 1 to the existing
         // amplifier, stopping at Integer.MAX_VALUE rather than wrapping negative.
         int amplifier = latest == null ? 0 : (latest.m_19564_() == Integer.MAX_VALUE ? Integer.MAX_VALUE : latest.m_19564_() + 1);
         // The duration is at least 100 ticks and keeps a longer remaining one; when the existing
         // instance's m_267577_ is true, -1 is kept.
         int duration = latest == null ? 100 : (latest.m_267577_() ? -1 : Math.max(100, latest.m_19557_()));
         // The three boolean flags are copied from the existing instance; with no existing
         // instance they are false, true, true.
         target.m_147207_(
            new MobEffectInstance(
               effect,
               duration,
               amplifier,
               latest != null && latest.m_19571_(),
               latest == null || latest.m_19572_(),
               latest == null || latest.m_19575_()
            ),
            hit.player()
         );
      }
   }

   /**
    * Grants the channel and stamps now if it was never used or if at least interval ticks have
    * passed. The MIN_VALUE test runs first because now - Long.MIN_VALUE would overflow.
    */
   private static boolean reserve(long[] channels, int channel, long now, int interval) {
      if (channels[channel] != Long.MIN_VALUE && now - channels[channel] < interval) {
         return false;
      }
      channels[channel] = now;
      return true;
   }

   private static LanternSoulCarrierPolicy.ActiveSoul soul(ServerPlayer player) {
      // Returns the first ENDER_KEEPER among the active souls, or null; every hit-recording or
      // effect-applying path requires a non-null result.
      return LanternSoulCarrierPolicy.active(player).stream()
         .filter(s -> s.kind() == LanternSoulKind.ENDER_KEEPER)
         .findFirst()
         .orElse(null);
   }

   private static boolean valid(ServerPlayer player, LivingEntity target) {
      // Besides the player checks, the target must be in the same level, must not be the player or
      // an ally, and a player target must pass the attacker's m_7099_.
      return player.f_8924_.m_18695_()
         && player.m_6084_()
         && !player.m_213877_()
         && !player.m_5833_()
         && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
         && player.m_9236_() == target.m_9236_()
         && player != target
         && !MobUtil.areAllies(player, target)
         && (!(target instanceof ServerPlayer other) || player.m_7099_(other));
   }

   private static boolean positive(float amount) {
      // Rejects NaN and infinities as well as zero and negatives.
      return Float.isFinite(amount) && amount > 0.0F;
   }

   public static void clear(ServerPlayer player) {
      State state = STATES.get(player.f_8924_);
      if (state == null) {
         return;
      }
      // Drops hits in which the player is either the attacker or the target, and resets their
      // cooldown channels so they start fresh next time.
      state.pending.removeIf(hit -> hit.player().m_20148_().equals(player.m_20148_()) || hit.targetId().equals(player.m_20148_()));
      state.channels.remove(player.m_20148_());
   }

   /**
    * Discards every queued hit and cooldown channel for that server.
    */
   public static void stop(MinecraftServer server) {
      STATES.remove(server);
   }

   private static final class State {
      final List<Hit> pending = new ArrayList<>();
      final Map<UUID, long[]> channels = new HashMap<>();
   }

   private record Hit(LivingDamageEvent event, ServerPlayer player, LivingEntity target, UUID targetId) {
   }

   private record Pair(UUID player, UUID target) {
   }
}
