/*
 * Puts a 200-tick MobEffects.f_19615_ effect on a target each time a player with an active WITHER
 * soul damages it. The hit is skipped if it is cancelled, its amount is zero, negative or
 * non-finite, the f_46443_ level flag is set, the target fails its own checks, it is self-damage
 * or damage to an ally, or the target is a player who fails the attacker's m_7099_.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.MobUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class LanternSoulWitherOnHitEffects {
   private static final int WITHER_ON_HIT_DURATION_TICKS = 200;

   private LanternSoulWitherOnHitEffects() {
   }

   public static void damage(LivingDamageEvent event) {
      LivingEntity target = event.getEntity();
      DamageSource source = event.getSource();
      ServerPlayer player = LanternSoulPlayerDamage.player(target, source);
      if (event.isCanceled()
         || target.m_9236_().f_46443_
         || !target.m_6084_()
         || target.m_213877_()
         || !Float.isFinite(event.getAmount())
         || event.getAmount() <= 0.0F
         || player == null
         || player == target
         || MobUtil.areAllies(player, target)) {
         return;
      }
      if (target instanceof ServerPlayer other && !player.m_7099_(other)) {
         return;
      }
      // Requires at least one WITHER among the carrier's active souls; any number of them gives
      // the same single effect.
      if (LanternSoulCarrierPolicy.active(player).stream().noneMatch(soul -> soul.kind() == LanternSoulKind.WITHER)) {
         return;
      }
      target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200), player);
   }
}
