// Stand-in for the Goety mod's com.Polarice3.Goety.api.magic.IBreathingSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.magic;

import com.Polarice3.Goety.common.magic.SpellStat;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IBreathingSpell extends ISpell {
    // Breath particles are drawing only.
    default void showWandBreath(LivingEntity caster, ItemStack staff, SpellStat spellStat) {
    }
}
