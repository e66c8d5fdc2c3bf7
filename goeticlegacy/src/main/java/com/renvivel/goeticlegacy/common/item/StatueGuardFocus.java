/*
 * Magic focus item whose spell is a new StatueGuardSpell, handed to the MagicFocus constructor.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.StatueGuardSpell;

public final class StatueGuardFocus extends MagicFocus {
    public StatueGuardFocus() {
        super(new StatueGuardSpell());
    }
}
