/*
 * Scales down ranged damage a ServerPlayer takes while carrying a WITHER soul. hurt acts only on
 * positive, finite, uncancelled damage to a player that passes the server checks, whose source
 * LanternSoulRangedDamage.matches accepts and ordinary accepts. A shield source from
 * LanternSoulWitherShield takes precedence and applies witherTaken, or its corrected value.
 * Otherwise the first active WITHER soul applies witherRangedTaken or the corrected one. Each
 * event is multiplied at most once.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulWitherRangedEffects {
   private LanternSoulWitherRangedEffects() {
   }

   public static void hurt(LivingHurtEvent event) {
      if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
         return;
      }
      if (!(event.getEntity() instanceof ServerPlayer player)
         || !player.f_8924_.m_18695_()
         || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
         || !LanternSoulRangedDamage.matches(player, event.getSource())
         || !ordinary(player, event.getSource())) {
         return;
      }
      LanternSoulCarrierPolicy.ActiveSoul active = LanternSoulWitherShield.source(player);
      // Returns after the shield multiplier, so the two multipliers never stack. Example: 10
      // damage with a witherTaken of 0.5 becomes 5.
      if (active != null) {
         boolean corrected = active.context().correctionEnabled(LanternSoulKind.WITHER.correction());
         event.setAmount(
            event.getAmount()
               * Config.read(corrected ? Config.LANTERN_SOULS.witherCorrectedTaken : Config.LANTERN_SOULS.witherTaken).floatValue()
         );
         return;
      }
      // Only the first WITHER soul in the active list counts, and the return stops any further
      // scaling.
      for (LanternSoulCarrierPolicy.ActiveSoul soul : LanternSoulCarrierPolicy.active(player)) {
         if (soul.kind() == LanternSoulKind.WITHER) {
            boolean corrected = soul.context().correctionEnabled(LanternSoulKind.WITHER.correction());
            event.setAmount(
               event.getAmount()
                  * Config.read(corrected
                        ? Config.LANTERN_SOULS.witherCorrectedRangedTaken
                        : Config.LANTERN_SOULS.witherRangedTaken)
                     .floatValue()
            );
            return;
         }
      }
   }

   /**
    * Returns false when the source carries any of the three damage type tags or one of the listed
    * damage types. It also returns false while true damage is being applied to the target, and for
    * a holy-armor settlement or a thunder-chain source, so hurt leaves those amounts unscaled.
    */
   static boolean ordinary(LivingEntity target, DamageSource source) {
      return !source.m_269533_(DamageTypeTags.f_268738_)
         && !source.m_269533_(DamageTypeTags.f_268437_)
         && !source.m_269533_(DamageTypeTags.f_268630_)
         && !source.m_276093_(ModDamageSource.DISMISSED)
         && !source.m_276093_(DamageTypes.f_286979_)
         && !source.m_276093_(DamageTypes.f_268724_)
         && !TrueDamageUtils.isApplyingTrueDamage(target)
         && !HolyArmorDotDamageSource.isSettlement(target, source)
         && !source.m_276093_(AxisBurrowingConstructs.damageType())
         && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
         && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
         && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
         && !ChainDamageSource.isThunderChain(source);
   }
}
