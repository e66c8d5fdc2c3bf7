/*
 * Magic focus carrying a CrystalSpiritSpell created anew for each focus instance.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.CrystalSpiritSpell;

public final class CrystalSpiritFocus extends MagicFocus {
    public CrystalSpiritFocus() {
        super(new CrystalSpiritSpell());
    }
}
