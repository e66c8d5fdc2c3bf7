/*
 * Adds follow-up tremors to the Quaking spell when its staff enhancement is active, the caster is
 * not shifting, and the spell was charged longer than its default cast duration. The hook runs at
 * the head of useSpell and does not cancel it, so the normal quake still happens. It hands a
 * distance and a damage value to AxisQuakingEchoes, which carries out the extra waves.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.axis.AxisQuakingEchoes;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 地震术蓄力超过默认时长时，安排追加震波（实际生效见 {@link AxisQuakingEchoes}）。
 * 间隔取 {@code castTime - defaultCastDuration}，即超出最短蓄力的那部分。
 */
@Pseudo
@Mixin(QuakingSpell.class)
public abstract class QuakingSpellMixin {
    private static final Logger LOGGER = LogManager.getLogger("GoeticLegacy/AxisMundi");

    @Inject(method = "useSpell", at = @At("HEAD"), remap = false, require = 0)
    private void goeticlegacy$armEchoOnWave(ServerLevel worldIn, LivingEntity caster, ItemStack staff, int castTime, SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.QUAKING_TWIN_TREMOR)) {
            return;
        }
        QuakingSpell self = (QuakingSpell) (Object) this;
        if (self.isShifting(caster)) {
            return;
        }
        // Charging for exactly the default time, or for less, schedules nothing.
        if (castTime <= self.defaultCastDuration()) {
            return;
        }
        float damage = effectiveDamage(caster, spellStat);
        // For example, a castTime of 60 with a default of 40 gives a distance of 20.
        int distance = castTime - self.defaultCastDuration();
        AxisQuakingEchoes.schedule(worldIn, caster, distance, damage);
        LOGGER.debug("[axis_mundi] Quaking triple wave scheduled: castTime={}, distance={}", castTime, distance);
    }

    @Unique
    private static float effectiveDamage(LivingEntity caster, SpellStat spellStat) {
        float damage = SpellConfig.QuakingDamage.get().floatValue() * WandUtil.damageMultiply();
        if (WandUtil.enchantedFocus(caster)) {
            damage += WandUtil.getPotencyLevel(caster);
        }
        damage += spellStat.getPotency();
        return damage;
    }
}
