// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.nether.MeteorShowerSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells.nether;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.EverChargeSpell;

public class MeteorShowerSpell extends EverChargeSpell {
    @Override
    public SpellType getSpellType() {
        return SpellType.NETHER;
    }
}
