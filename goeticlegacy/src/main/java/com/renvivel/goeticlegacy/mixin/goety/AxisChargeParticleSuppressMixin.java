/*
 * Cancels Spell.useParticle for three spell types when the matching Axis feature is active on the
 * caster's item. Thunderstorm, void shock and meteor shower each map to their own feature. Any
 * other spell returns before the feature check, so its particles are untouched.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.spells.nether.MeteorShowerSpell;
import com.Polarice3.Goety.common.magic.spells.storm.ThunderstormSpell;
import com.Polarice3.Goety.common.magic.spells.void_spells.VoidShockSpell;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Spell.class)
public abstract class AxisChargeParticleSuppressMixin {

    @Inject(method = "useParticle", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$suppressVanillaCharge(Level level, LivingEntity caster, ItemStack stack, CallbackInfo ci) {
        Spell self = (Spell) (Object) this;
        AxisStaffEnhancement.Feature feature;
        // The first matching instanceof picks the feature, so each spell is checked against
        // exactly one feature.
        if (self instanceof ThunderstormSpell) {
            feature = AxisStaffEnhancement.Feature.THUNDERSTORM_METEOR;
        } else if (self instanceof VoidShockSpell) {
            feature = AxisStaffEnhancement.Feature.STELLAR_METEOR;
        } else if (self instanceof MeteorShowerSpell) {
            feature = AxisStaffEnhancement.Feature.METEOR_SHOWER_AMETHYST;
        } else {
            return;
        }
        // An inactive feature returns without cancelling, so useParticle runs normally.
        if (!AxisStaffEnhancement.isActive(caster, stack, feature)) return;
        // Cancelling at the head skips its whole body.
        ci.cancel();
    }
}
