// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.storm.SurgingSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells.storm;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;

public class SurgingSpell extends Spell implements IChargingSpell {
    @Override
    public SpellType getSpellType() {
        return SpellType.STORM;
    }
}
