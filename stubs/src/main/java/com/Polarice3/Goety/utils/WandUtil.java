// Stand-in for the Goety mod's com.Polarice3.Goety.utils.WandUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.config.SpellConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class WandUtil {
    public static float damageMultiply() {
        return SpellConfig.SpellDamageMultiplier.get().floatValue();
    }

    public static ItemStack findWand(LivingEntity entity) {
        if (entity.m_21205_().m_41720_() instanceof IWand) {
            return entity.m_21205_();
        }
        return entity.m_21206_().m_41720_() instanceof IWand ? entity.m_21206_() : ItemStack.f_41583_;
    }

    public static ItemStack findFocus(LivingEntity entity) {
        ItemStack wand = findWand(entity);
        return wand.m_41619_() ? ItemStack.f_41583_ : IWand.getFocus(wand);
    }

    public static ISpell getSpell(LivingEntity entity) {
        ItemStack wand = findWand(entity);
        return wand.m_41720_() instanceof IWand item ? item.getSpell(wand) : null;
    }

    public static boolean enchantedFocus(LivingEntity entity) {
        return findFocus(entity).m_41793_();
    }

    public static int getLevels(Enchantment enchantment, LivingEntity entity) {
        ItemStack focus = findFocus(entity);
        return focus.m_41619_() ? 0 : EnchantmentHelper.m_44843_(enchantment, focus);
    }

    public static int getPotencyLevel(LivingEntity entity) {
        return getLevels(ModEnchantments.POTENCY.get(), entity);
    }

    public static int getRangeLevel(LivingEntity entity) {
        return getLevels(ModEnchantments.RANGE.get(), entity);
    }

    /** The spell's base stats raised by the enchantments on the caster's focus. */
    public static SpellStat getStats(LivingEntity caster, ISpell spell) {
        SpellStat stats = spell.defaultStats();
        if (enchantedFocus(caster)) {
            stats.setPotency(stats.getPotency() + getPotencyLevel(caster));
            stats.setDuration(stats.getDuration() + getLevels(ModEnchantments.DURATION.get(), caster));
            stats.setRange(stats.getRange() + getRangeLevel(caster));
            stats.setRadius(stats.getRadius() + getLevels(ModEnchantments.RADIUS.get(), caster));
            stats.setBurning(stats.getBurning() + getLevels(ModEnchantments.BURNING.get(), caster));
            stats.setVelocity(stats.getVelocity() + getLevels(ModEnchantments.VELOCITY.get(), caster));
        }
        return stats;
    }

    public static void summonMonolith(LivingEntity owner, BlockPos center, EntityType<? extends AbstractMonolith> type,
                                      int xOffset, int zOffset, int potency) {
        AbstractMonolith monolith = type.m_20615_(owner.m_9236_());
        if (monolith == null) {
            return;
        }
        BlockPos pos = center.m_7918_(xOffset, 1, zOffset);
        monolith.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        monolith.setTrueOwner(owner);
        owner.m_9236_().m_7967_(monolith);
    }
}
