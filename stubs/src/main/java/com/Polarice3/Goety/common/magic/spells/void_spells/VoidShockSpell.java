// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.void_spells.VoidShockSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells.void_spells;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;

public class VoidShockSpell extends Spell {
    @Override
    public SpellType getSpellType() {
        return SpellType.VOID;
    }
}
