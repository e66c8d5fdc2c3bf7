/*
 * Cuts the damage a server player takes while charging a non-instant wand spell with an active
 * Vizier soul. hurt first checks the event and the player. It then asks ordinary whether the
 * damage source is exempt and charging whether a qualifying spell is being charged, and only after
 * that scans the active souls. Any failed check leaves the amount unchanged.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.EverChargeSpell;
import com.Polarice3.Goety.utils.ModDamageSource;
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
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulVizierEffects {
  private LanternSoulVizierEffects() {}

  /**
   * Scales the amount to 40% when LanternSoulVizierSummons.corrected holds and to 50% otherwise,
   * so 10 damage becomes 4 or 5. Cancelled, non-finite or non-positive amounts return early. So
   * does a player object that is not the one the server's player list returns for its UUID.
   */
  public static void hurt(LivingHurtEvent event) {
    if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
        || !(event.getEntity() instanceof ServerPlayer player)
        || !player.f_8924_.m_18695_()
        || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
        || !ordinary(player, event.getSource()) || !charging(player)
        || LanternSoulCarrierPolicy.active(player).stream()
            .noneMatch(soul -> soul.kind() == LanternSoulKind.VIZIER)) return;
    // Reduce damage taken while charging a spell with an active Vizier soul
    event.setAmount(event.getAmount()
        * (LanternSoulVizierSummons.corrected(player) ? 0.4F : 0.5F));
  }

  /**
   * True only when m_6117_ holds with m_21212_ above zero, the stack from m_21211_ is a wand with
   * an IFocus focus, and its spell is present, not an EverChargeSpell, and not instant according
   * to the wand.
   */
  private static boolean charging(ServerPlayer player) {
    if (!player.m_6117_() || player.m_21212_() <= 0) return false;
    ItemStack staff = player.m_21211_();
    if (!(staff.m_41720_() instanceof IWand wand)) return false;
    ItemStack focus = IWand.getFocus(staff);
    if (focus.m_41619_() || !(focus.m_41720_() instanceof IFocus)) return false;
    ISpell spell = wand.getSpell(staff);
    return spell != null && !(spell instanceof EverChargeSpell) &&
        wand.isNotInstant(spell, player, staff);
  }

  /**
   * Any one of the listed damage tags or types, active true damage, a holy armour settlement or a
   * thunder chain makes the hit exempt, so it is never reduced.
   */
  private static boolean ordinary(LivingEntity target, DamageSource source) {
    return !source.m_269533_(DamageTypeTags.f_268738_)
        && !source.m_269533_(DamageTypeTags.f_268437_)
        && !source.m_269533_(DamageTypeTags.f_268630_)
        && !source.m_269533_(DamageTypeTags.f_268413_)
        && !source.m_269533_(DamageTypeTags.f_268490_)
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
