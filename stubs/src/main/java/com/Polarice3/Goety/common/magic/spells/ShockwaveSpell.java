// Stand-in for the Goety mod's com.Polarice3.Goety.common.magic.spells.ShockwaveSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.magic.spells;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.magic.Spell;

public class ShockwaveSpell extends Spell {
    @Override
    public SpellType getSpellType() {
        return SpellType.NONE;
    }
}
