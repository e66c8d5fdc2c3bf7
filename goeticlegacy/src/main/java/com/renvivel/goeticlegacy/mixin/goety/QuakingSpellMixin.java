package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.WandUtil;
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

/**
 * Turns Quaking's wave (cast past its default duration) into a rift: we cancel {@code useSpell}
 * before Goety creates its wave and cast our own rift instead (see {@link AxisQuakingRift}).
 *
 * <p>Size follows the cast: potency drives the impact damage, and the rift's extent grows with the
 * range and radius of the cast, including range and radius enchantments on the focus.
 */
@Mixin(QuakingSpell.class)
public abstract class QuakingSpellMixin {
    private static final Logger LOGGER = LogManager.getLogger("GoeticLegacy/AxisMundi");

    /**
     * Runs at HEAD so a cancel happens before Goety builds its wave.
     */
    @Inject(method = "useSpell", at = @At("HEAD"), remap = false, cancellable = true)
    private void goeticlegacy$armEchoOnWave(ServerLevel worldIn, LivingEntity caster, ItemStack staff,
                                            int castTime, SpellStat spellStat, CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.QUAKING_RIFT)) return;
        QuakingSpell self = (QuakingSpell) (Object) this;
        // Casts at or below the default duration keep Goety's quake untouched.
        if (castTime <= self.defaultCastDuration()) return; // normal quake -- Goety keeps its wave

        float damage = effectiveDamage(caster, spellStat);
        int range = spellStat.getRange();
        // The radius is truncated to an int before enchantment levels are added.
        int radius = (int) spellStat.getRadius();
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            radius += WandUtil.getLevels(ModEnchantments.RADIUS.get(), caster);
        }
        // Range drives the rift's length, radius its width; both are capped
        double major = Math.min(15.0D, 9.0D + Math.max(0, range - 12) * 1.5D);
        // Example: range 12 gives major 9; range 16 gives 9 + 4 * 1.5 = 15, the cap. Radius 6
        // gives 6.2 + 2 * 0.65 = 7.5, but with major 9 minor is capped at 7.38.
        double minor = Math.min(major * 0.82D, 6.2D + Math.max(0, radius - 4) * 0.65D);

        // Cancelled even when cast returns false, so a refused rift leaves no wave either.
        ci.cancel(); // no Goety wave
        if (AxisQuakingRift.cast(worldIn, caster, damage, major, minor)) {
            LOGGER.debug("[axis_mundi] Quaking rift admitted: castTime={}, major={}, minor={}",
                    castTime, major, minor);
        }
    }

    @Unique
    private static float effectiveDamage(LivingEntity caster, SpellStat spellStat) {
        // Damage is config damage times Goety's multiplier, plus the potency enchantment level on
        // an enchanted focus, plus the cast's potency.
        float damage = SpellConfig.QuakingDamage.get().floatValue() * WandUtil.damageMultiply();
        if (WandUtil.enchantedFocus(caster)) {
            damage += WandUtil.getPotencyLevel(caster);
        }
        return damage + spellStat.getPotency();
    }
}
