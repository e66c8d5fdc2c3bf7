/*
 * Magic focus carrying a CrystallizationSpell, with a new spell created for each focus instance.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.CrystallizationSpell;

public final class CrystallizationFocus extends MagicFocus {
    public CrystallizationFocus() {
        super(new CrystallizationSpell());
    }
}
