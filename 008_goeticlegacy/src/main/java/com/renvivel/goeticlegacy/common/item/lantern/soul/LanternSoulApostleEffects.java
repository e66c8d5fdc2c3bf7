/*
 * Three Forge handlers act for server players carrying an active APOSTLE soul. Attack cancels
 * damage in the DamageTypeTags f_268745_ tag, hurt scales damage taken in the Level.f_46429_
 * dimension by apostleNetherTaken, and damage scales the carrier's own physical arrow hits by
 * apostleArrowMultiplier. Eligibility here needs only the active soul, with no title check.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Apostle soul effects: cancels one damage kind, scales Nether damage taken and the carrier's arrow damage. */
public final class LanternSoulApostleEffects {
    private LanternSoulApostleEffects() {}

    /**
     * Cancelling at the attack stage means the later hurt and damage events never fire for this
     * hit.
     */
    public static void attack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!positive(event.getAmount()) || !event.getSource().m_269533_(DamageTypeTags.f_268745_)) return;
        if (!ordinary(player, event.getSource()) || !eligible(player)) return;
        event.setCanceled(true);
    }

    /**
     * Outside that one dimension nothing changes. Inside it, 6 damage with a factor of 0.5 becomes
     * 3.
     */
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!positive(event.getAmount()) || !player.m_9236_().m_46472_().equals(Level.f_46429_)) return;
        if (!ordinary(player, event.getSource()) || !eligible(player)) return;
        event.setAmount(event.getAmount()
                * ((Double) Config.read((ForgeConfigSpec.ConfigValue) Config.LANTERN_SOULS.apostleNetherTaken))
                .floatValue());
    }

    public static void damage(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        // The arrow filter matches physicalArrow in the combat class. It also skips client levels
        // and requires arrow, target and player to share a level, with the resolved damage player
        // being this same ServerPlayer.
        if (event.getEntity().m_9236_().f_46443_ || !positive(event.getAmount())
                || !LanternSoulPlayerDamage.canTrigger(event.getEntity(), source)
                || !source.m_276093_(DamageTypes.f_268739_)
                || !(source.m_7640_() instanceof AbstractArrow arrow)
                || arrow instanceof ThrownTrident || arrow instanceof ISpellEntity
                || arrow.m_19880_().contains("rainArrow")
                || arrow.getPersistentData().m_128441_("goeticlegacy:spell_school_v1")
                || SpellDamageAttribution.resolve(event) != null
                || !(source.m_7639_() instanceof ServerPlayer player)
                || arrow.m_19749_() != player || arrow.m_9236_() != player.m_9236_()
                || event.getEntity().m_9236_() != player.m_9236_()
                || LanternSoulPlayerDamage.player(event.getEntity(), source) != player
                || !eligible(player)) return;
        float doubled = event.getAmount()
                * ((Double) Config.read((ForgeConfigSpec.ConfigValue) Config.LANTERN_SOULS.apostleArrowMultiplier))
                .floatValue();
        // A non-finite product leaves the amount as it was. Otherwise 5 damage with a multiplier
        // of 2.0 becomes 10.
        if (Float.isFinite(doubled)) event.setAmount(doubled);
    }

    /**
     * The player must be the listed instance for its UUID and have at least one active soul of
     * kind APOSTLE.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(soul -> soul.kind() == LanternSoulKind.APOSTLE);
    }

    private static boolean positive(float amount) { return Float.isFinite(amount) && amount > 0.0F; }

    /**
     * Shares the combat class's exclusions except DamageTypes.f_268440_, so damage of that type
     * can still be cancelled or scaled here.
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
