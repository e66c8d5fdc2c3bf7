/*
 * Adds sage accessory effects to every spell: the laurel grants reduced cast time, and the robe
 * halves the soul cost of geomancy spells. GeoSoulDiscount is switched off for robe wearers when
 * GeoRobeDiscount is below 50, and SoulCalculation applies its own halving in exactly that case.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.config.ItemConfig;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Spell.class, remap = false)
public abstract class SageGeomancySpellMixin implements ISpell {

    @Override
    public boolean ReduceCastTime(LivingEntity livingEntity) {
        return ISpell.super.ReduceCastTime(livingEntity) || SageAccessoryRules.hasLaurel(livingEntity);
    }

    @Override
    public int SoulCalculation(LivingEntity livingEntity) {
        var souls = ISpell.super.SoulCalculation(livingEntity);
        if (this.getSpellTypes().contains(SpellType.GEOMANCY) && SageAccessoryRules.hasRobe(livingEntity)) {
            // GeoSoulDiscount is false here when its default is false or GeoRobeDiscount is below
            // 50. In that case integer division halves the cost, so 41 souls become 20. Otherwise
            // the default souls pass through unchanged.
            return GeoSoulDiscount(livingEntity) ? souls : souls / 2;
        }
        return souls;
    }

    @Override
    public boolean GeoSoulDiscount(LivingEntity livingEntity) {
        return ISpell.super.GeoSoulDiscount(livingEntity)
                && (!this.getSpellTypes().contains(SpellType.GEOMANCY)
                || !SageAccessoryRules.hasRobe(livingEntity)
                || ItemConfig.GeoRobeDiscount.get() >= 50);
    }
}
