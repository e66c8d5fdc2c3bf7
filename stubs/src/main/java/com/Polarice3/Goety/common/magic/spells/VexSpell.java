// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.VexSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.SummonSpell;

public class VexSpell extends SummonSpell {
    @Override
    public SpellType getSpellType() {
        return SpellType.NONE;
    }
}
