/*
 * When the staff enhancement is active and the cast has run past the spell's default duration,
 * replaces the quaking effect with a rift. Range and radius, including focus enchant levels,
 * become the two axes of the rift's ellipse. These go to the rift together with the computed
 * damage, and a debug line is logged when the rift is admitted.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisQuakingRift;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(QuakingSpell.class)
public abstract class QuakingSpellMixin {
	private static final Logger LOGGER = LogManager.getLogger("GoeticLegacy/AxisMundi");

	@Inject(method = "useSpell", at = @At("HEAD"), remap = false, cancellable = true)
    private void goeticlegacy$armEchoOnWave(ServerLevel worldIn, LivingEntity caster, ItemStack staff, int castTime, SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.QUAKING_RIFT)) return;
        QuakingSpell self = (QuakingSpell) (Object) this;
        // Returns before cancelling, so shorter casts still run the original spell.
        if (castTime <= self.defaultCastDuration()) return;

        float damage = effectiveDamage(caster, spellStat);
        int distance = spellStat.getRange();
        int width = (int) spellStat.getRadius();
        if (WandUtil.enchantedFocus(caster)) {
            distance += WandUtil.getRangeLevel(caster);
            width += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
        }

        // rift ellipse axes, growing with range and radius up to a cap
        double major = Math.min(15.0, 9.0 + Math.max(0, distance - 12) * 1.5);
        // Never more than 82% of the major axis: width 6 gives 7.5, under the 9.84 cap for a major
        // axis of 12.
        double minor = Math.min(major * 0.82, 6.2 + Math.max(0, width - 4) * 0.65);
        // The original effect is skipped even when the rift is not admitted.
        ci.cancel();

        if (AxisQuakingRift.cast(worldIn, caster, damage, major, minor)) {
            LOGGER.debug("[axis_mundi] Quaking rift admitted: castTime={}, major={}, minor={}", castTime, major, minor);
        }
    }

    @Unique
	private static float effectiveDamage(LivingEntity caster, SpellStat spellStat) {
		float damage = Config.read(Config.SPELLS.quakingBaseDamage).floatValue() * WandUtil.damageMultiply();
		if (WandUtil.enchantedFocus(caster)) damage += WandUtil.getPotencyLevel(caster);
		return damage + spellStat.getPotency();
	}
}
