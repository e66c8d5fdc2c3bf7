/*
 * Applies the apostle soul's passive combat effects through three Forge damage hooks. It cancels
 * one tagged kind of incoming attack, halves incoming damage in one dimension, and doubles damage
 * from the player's own plain arrows. Each hook first drops non-finite or non-positive amounts and
 * sources rejected by ordinary, then calls eligible. Unlike the correction check in the defense
 * class, eligible needs only an active apostle soul on the player list's current instance, with no
 * correction setting and no thread check.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulApostleEffects {
    private LanternSoulApostleEffects() {}

    /**
     * Runs at the attack stage, so cancelling here stops the hit before any hurt or damage
     * handling. Only incoming hits carrying the checked damage-type tag are dropped.
     */
    public static void attack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && positive(event.getAmount())
                && event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && ordinary(player, event.getSource()) && eligible(player))
            event.setCanceled(true);
    }

    /**
     * A hit of 6.0 becomes 3.0 while the player's level is the checked dimension. Hits in any
     * other dimension are left unchanged.
     */
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && positive(event.getAmount())
                && player.m_9236_().m_46472_().equals(Level.f_46429_)
                && ordinary(player, event.getSource()) && eligible(player))
            event.setAmount(event.getAmount() * 0.5F);
    }

    /**
     * Runs on the victim's side, server only. It returns unless the source is the checked damage
     * type and the direct entity is an arrow that is not a trident, a spell entity, a rain arrow
     * or spell-tagged, with no spell attribution. The arrow's owner must also be the attacking
     * player, and the arrow, player and victim must share one level.
     */
    public static void damage(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        if (event.getEntity().m_9236_().f_46443_ || !positive(event.getAmount())
                || !ordinary(event.getEntity(), source) || !source.m_276093_(DamageTypes.f_268739_)
                || !(source.m_7640_() instanceof AbstractArrow arrow)
                || arrow instanceof ThrownTrident || arrow instanceof ISpellEntity
                || arrow.m_19880_().contains("rainArrow")
                || arrow.getPersistentData().m_128441_("goeticlegacy:spell_school_v1")
                || SpellDamageAttribution.resolve(event) != null
                || !(source.m_7639_() instanceof ServerPlayer player)
                || arrow.m_19749_() != player || arrow.m_9236_() != player.m_9236_()
                || event.getEntity().m_9236_() != player.m_9236_() || !eligible(player)) return;
        // A 7.0 hit becomes 14.0. If doubling overflows to infinity, the original amount is kept.
        float doubled = event.getAmount() * 2.0F;
        if (Float.isFinite(doubled)) event.setAmount(doubled);
    }

    private static boolean eligible(ServerPlayer player) {
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul -> soul.kind()
                == LanternSoulKind.APOSTLE);
    }

    private static boolean positive(float amount) { return Float.isFinite(amount) && amount > 0.0F; }

    /**
     * Returns false for three damage-type tags, the listed vanilla and mod damage types,
     * true-damage application, holy-armor settlement and thunder-chain hits. Those damages are
     * never cancelled, halved or doubled here.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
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
