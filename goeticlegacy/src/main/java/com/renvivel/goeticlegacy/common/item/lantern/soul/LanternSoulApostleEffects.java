/*
 * Applies the apostle soul's combat effects through Forge event handlers. Matching attacks are
 * cancelled, incoming damage in one dimension is multiplied, and plain arrows shot by the carrier
 * deal more. Each effect first needs a positive, finite amount and an active apostle soul, and
 * both defensive effects also skip the damage types excluded by ordinary. incomingDamage is shared
 * with LanternSoulApostleDefenseEffects, which calls it before the hurt event; hurt only scales
 * when that earlier pass did not.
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
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class LanternSoulApostleEffects {
    private LanternSoulApostleEffects() {}

    /**
     * Cancels the whole attack, not just reducing it, when the source has the checked tag.
     */
    public static void attack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
            && positive(event.getAmount()) && event.getSource().m_269533_(DamageTypeTags.f_268745_)
            && ordinary(player, event.getSource()) && eligible(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * netherHandled is true only for the same player and source object inside a corrected hurt
     * call, so other hits are scaled here.
     */
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
            && !LanternSoulApostleDefenseEffects.netherHandled(player, event.getSource())) {
            event.setAmount(incomingDamage(player, event.getSource(), event.getAmount()));
        }
    }

    public static float incomingDamage(ServerPlayer player, DamageSource source, float amount) {
        if (positive(amount) && player.m_9236_().m_46472_().equals(Level.f_46429_)
            && ordinary(player, source) && eligible(player)) {
            // With a configured factor of 0.5, a 10-point hit becomes 5; any other dimension,
            // source or player keeps the amount as given.
            return amount * Config.read(Config.LANTERN_SOULS.apostleNetherTaken)
                .floatValue();
        }
        return amount;
    }

    /**
     * Every guard must pass: server side, a direct arrow that is not a trident, spell entity,
     * tagged rain arrow or spell-school arrow, no resolved spell attribution, and the shooter,
     * owner and levels all matching the same eligible player.
     */
    public static void damage(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        // Only plain arrows shot by the carrier themselves are boosted.
        if (event.getEntity().m_9236_().f_46443_ || !positive(event.getAmount())
            || !LanternSoulPlayerDamage.canTrigger(event.getEntity(), source)
            || !source.m_276093_(DamageTypes.f_268739_) || !(source.m_7640_() instanceof AbstractArrow arrow)
            || arrow instanceof ThrownTrident || arrow instanceof ISpellEntity
            || arrow.m_19880_().contains("rainArrow")
            || arrow.getPersistentData().m_128441_("goeticlegacy:spell_school_v1")
            || SpellDamageAttribution.resolve(event) != null
            || !(source.m_7639_() instanceof ServerPlayer player)
            || arrow.m_19749_() != player || arrow.m_9236_() != player.m_9236_()
            || event.getEntity().m_9236_() != player.m_9236_()
            || LanternSoulPlayerDamage.player(event.getEntity(), source) != player
            || !eligible(player)) return;
        // A 6-point arrow with a multiplier of 1.5 becomes 9.
        float amount = event.getAmount()
            * Config.read(Config.LANTERN_SOULS.apostleArrowMultiplier).floatValue();
        // An overflowing product leaves the original amount untouched.
        if (Float.isFinite(amount)) event.setAmount(amount);
    }

    /**
     * Only checks that an apostle soul is active, whether or not its correction is enabled.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
            && LanternSoulCarrierPolicy.active(player).stream()
            .anyMatch(soul -> soul.kind() == LanternSoulKind.APOSTLE);
    }

    private static boolean positive(float amount) {
        return Float.isFinite(amount) && amount > 0F;
    }

    /**
     * Excludes several vanilla tags and types plus the mod's true-damage, settlement, construct,
     * meteor, gale, spear and thunder-chain damage, so those are never cancelled or scaled.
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
