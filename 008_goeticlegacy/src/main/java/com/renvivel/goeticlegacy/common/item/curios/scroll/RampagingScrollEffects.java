/*
 * Applies the rampaging scroll's effects on the server through Forge event handlers. Each player
 * tick keeps a servant final damage modifier in line with the config while the scroll is worn.
 * Each living tick gives servants of a wearing player an armor penalty. When the correction is
 * enabled and health is low, it also gives a short leeching effect tracked in LEECHING. The hurt
 * handler scales damage by the attacker's missing health, and the leave, logout and server stop
 * handlers remove the modifiers and leeching this class added.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class RampagingScrollEffects {
   /**
    * Fixed UUID of the armor modifier, so later ticks can find, compare and remove it instead of
    * stacking copies.
    */
   public static final UUID ARMOR = UUID.fromString("d47ca19d-19a5-478d-b57f-0080c127a522");
   /**
    * Leeching this class applied, keyed weakly by entity; an entry is a claim that the current
    * effect is ours, checked with owns before anything is removed.
    */
   private static final Map<LivingEntity, LeechingLease> LEECHING = new WeakHashMap<>();

   private RampagingScrollEffects() {
   }

   /**
    * Searches the goeticlegacy_scroll curio slot for any stack whose item is a
    * RampagingScrollItem.
    */
   public static boolean equipped(ServerPlayer player) {
      return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof RampagingScrollItem).isPresent();
   }

   /**
    * Same slot search, but true only when a scroll is found and its context reports the CORRECTION
    * toggle on; false when no scroll is worn.
    */
   public static boolean corrected(ServerPlayer player) {
      return ItemEffectQuery.curio(player, "goeticlegacy_scroll", stack -> stack.m_41720_() instanceof RampagingScrollItem).map(context -> context.correctionEnabled(RampagingScrollItem.CORRECTION)).orElse(false);
   }

   /**
    * Keeps at most one DAMAGE modifier on the player: removed when no scroll is worn, otherwise
    * replaced only when missing or when its amount or operation differ from the config, e.g. a
    * config change from 0.5 to 0.75 swaps the modifier on the next call; players without the
    * attribute are skipped.
    */
   public static void refresh(ServerPlayer player) {
      AttributeInstance attribute = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
      if (attribute != null) {
         if (!equipped(player)) {
            attribute.m_22120_(RampagingScrollItem.DAMAGE);
         } else {
            AttributeModifier current = attribute.m_22111_(RampagingScrollItem.DAMAGE);
            if (current == null
               || current.m_22218_() != Config.read(Config.SCROLLS.rampagingDamage)
               || current.m_22217_() != AttributeModifier.Operation.ADDITION) {
               // Removal comes first so the new modifier never collides with an old one under the
               // same UUID.
               attribute.m_22120_(RampagingScrollItem.DAMAGE);
               attribute.m_22118_(
                  new AttributeModifier(
                     RampagingScrollItem.DAMAGE, "rampaging_scroll_damage", Config.read(Config.SCROLLS.rampagingDamage), AttributeModifier.Operation.ADDITION
                  )
               );
            }
         }
      }
   }

   @SubscribeEvent
   public static void playerTick(TickEvent.PlayerTickEvent event) {
      // Only the END phase and only server players, so the refresh runs once per player tick on
      // the server.
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         refresh(player);
      }
   }

   @SubscribeEvent
   public static void livingTick(LivingEvent.LivingTickEvent event) {
      LivingEntity entity = event.getEntity();
      // Client-side entities are skipped; modifiers and effects are managed on the server.
      if (!entity.m_9236_().f_46443_) {
         ServantAttackAttribution attack = ServantAttackAttribution.of(entity);
         // A wearing player counts as its own owner but not as a servant, so it can get leeching
         // but never the armor penalty; a servant is recognised only when its attribution names a
         // player that actually owns it.
         ServerPlayer owner = entity instanceof ServerPlayer player ? player : null;
         boolean servant = false;
         if (attack != null && attack.owner() instanceof ServerPlayer possibleOwner && GoetyServantHelper.isOwnedByPlayer(entity, possibleOwner)) {
            owner = possibleOwner;
            servant = true;
         }

         // active means the resolved owner wears the scroll; the armor penalty needs both active
         // and servant, and otherwise any leftover ARMOR modifier is removed.
         boolean active = owner != null && equipped(owner);
         AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
         if (active && servant) {
            if (armor != null) {
               AttributeModifier previous = armor.m_22111_(ARMOR);
               // The penalty is a MULTIPLY_TOTAL of minus the config value, e.g. 0.3 leaves the
               // servant's total armor at 70%; it is re-added only when the stored one differs.
               if (previous == null
                  || previous.m_22218_() != -Config.read(Config.SCROLLS.rampagingArmorPenalty)
                  || previous.m_22217_() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
                  armor.m_22120_(ARMOR);
                  armor.m_22118_(
                     new AttributeModifier(ARMOR, "rampaging_scroll_armor", -Config.read(Config.SCROLLS.rampagingArmorPenalty), AttributeModifier.Operation.MULTIPLY_TOTAL)
                  );
               }
            }
         } else if (armor != null) {
            armor.m_22120_(ARMOR);
         }

         // Leeching is cleared when the owner lacks the scroll or correction, when max health is
         // zero or less (avoiding a division by zero), or when the health fraction reaches the
         // threshold; e.g. with a threshold of 0.5, 20/40 health clears it and 19/40 keeps it.
         if (!active || !corrected(owner) || entity.m_21233_() <= 0.0F || entity.m_21223_() / entity.m_21233_() >= Config.read(Config.SCROLLS.rampagingLeechHealth)
            )
          {
            clearLeeching(entity);
         } else {
            MobEffectInstance current = entity.m_21124_(GoetyEffects.LEECHING.get());
            LeechingLease owned = LEECHING.get(entity);
            // A lease that no longer matches the live effect means something replaced or changed
            // it, so the lease is forgotten and the effect treated as foreign.
            if (owned != null && !owned.owns(entity, current)) {
               LEECHING.remove(entity);
               owned = null;
            }

            // Leave foreign leeching alone; renew our own once it runs low
            if (current != null && (owned == null || current.m_19557_() > 20)) {
               if (owned == null) {
                  LEECHING.remove(entity);
               }
            } else {
               // Applied for 40 ticks at amplifier 0 when no effect is present or our own has 20
               // or fewer ticks left, so it is renewed before lapsing while conditions hold.
               entity.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 40, 0, false, false, true));
               // The effect is read back because adding may merge into an existing instance; the
               // lease stores that live instance and its expiry tick, e.g. tickCount 1000 plus 40
               // gives 1040.
               MobEffectInstance applied = entity.m_21124_(GoetyEffects.LEECHING.get());
               if (applied != null) {
                  LEECHING.put(entity, new LeechingLease(applied, (long)entity.f_19797_ + applied.m_19557_()));
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void hurt(LivingHurtEvent event) {
      // Client-side hits and zero, negative or non-finite amounts are left untouched.
      if (!event.getEntity().m_9236_().f_46443_ && event.getAmount() > 0.0F && Float.isFinite(event.getAmount())) {
         // Thunder chain damage and DISMISSED damage are never scaled.
         if (!ChainDamageSource.isThunderChain(event.getSource())) {
            if (!event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
               // Defaults to a player dealing the hit itself; a servant attribution owned by that
               // player overrides it, so the servant's own health drives the bonus.
               ServerPlayer player = event.getSource().m_7639_() instanceof ServerPlayer direct ? direct : null;
               LivingEntity attacker = player;
               ServantAttackAttribution attack = ServantAttackAttribution.from(event.getSource());
               if (attack != null && attack.owner() instanceof ServerPlayer possibleOwner && GoetyServantHelper.isOwnedByPlayer(attack.servant(), possibleOwner)
                  )
                {
                  player = possibleOwner;
                  attacker = attack.servant();
               }

               if (player == null || attacker == null || !corrected(player) || attacker.m_21233_() <= 0.0F) {
                  return;
               }

               // Missing fraction is clamped to 0..1; e.g. an attacker at 30/100 health gives 0.7,
               // and with a config value of 0.5 a 10 damage hit becomes 10 × 1.35 = 13.5.
               float missing = Math.max(0.0F, Math.min(1.0F, 1.0F - attacker.m_21223_() / attacker.m_21233_()));
               event.setAmount((float)(event.getAmount() * (1.0 + missing * Config.read(Config.SCROLLS.rampagingMissingHealthDamage))));
            }
         }
      }
   }

   /**
    * Drops the lease, and removes the effect only when the lease still owns it, so leeching from
    * other sources survives.
    */
   private static void clearLeeching(LivingEntity entity) {
      LeechingLease owned = LEECHING.remove(entity);
      if (owned != null && owned.owns(entity, entity.m_21124_(GoetyEffects.LEECHING.get()))) {
         entity.m_21195_(GoetyEffects.LEECHING.get());
      }
   }

   @SubscribeEvent
   public static void leave(EntityLeaveLevelEvent event) {
      // Strips ARMOR and our leeching when a server-side living entity leaves the level, so
      // neither is carried off with it.
      if (event.getEntity() instanceof LivingEntity entity && !entity.m_9236_().f_46443_) {
         AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
         if (armor != null) {
            armor.m_22120_(ARMOR);
         }

         clearLeeching(entity);
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Only the DAMAGE modifier is removed here; armor and leeching are handled by the leave
      // handler.
      if (event.getEntity() instanceof ServerPlayer player) {
         AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
         if (attr != null) {
            attr.m_22120_(RampagingScrollItem.DAMAGE);
         }
      }
   }

   @SubscribeEvent
   public static void stop(ServerStoppedEvent event) {
      // Iterates a copy because clearLeeching removes entries from LEECHING during the loop.
      for (LivingEntity entity : List.copyOf(LEECHING.keySet())) {
         clearLeeching(entity);
      }

      LEECHING.clear();
   }

   // Remembers the leeching instance this scroll applied, so only that one is ever removed
   private record LeechingLease(MobEffectInstance instance, long expiresAtTick) {
      /**
       * Ownership needs the very same instance object, amplifier 0, a non-infinite duration of at
       * most 40 ticks, and no more remaining than the lease allows; e.g. expiry 1040 at tickCount
       * 1030 permits at most 10 ticks, so an instance extended by another source is no longer
       * ours.
       */
      boolean owns(LivingEntity entity, MobEffectInstance current) {
         return current != null
            && current == this.instance
            && current.m_19564_() == 0
            && !current.m_267577_()
            && current.m_19557_() <= 40
            && (long)current.m_19557_() <= this.expiresAtTick - entity.f_19797_;
      }
   }
}
