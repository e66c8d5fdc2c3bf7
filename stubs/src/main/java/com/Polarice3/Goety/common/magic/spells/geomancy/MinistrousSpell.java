// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells.geomancy;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.SummonSpell;
import com.Polarice3.Goety.utils.CuriosFinder;
import net.minecraft.world.entity.LivingEntity;

public class MinistrousSpell extends SummonSpell {
    @Override
    public SpellType getSpellType() {
        return SpellType.GEOMANCY;
    }

    /** Whether the caster's geomancy gear lets the spell raise the redstone variant. */
    public boolean GeoPower(LivingEntity caster) {
        return CuriosFinder.hasGeoSet(caster);
    }
}
