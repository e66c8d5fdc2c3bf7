/*
 * Magic focus wrapping a new StatueGolemSpell. All further behaviour comes from MagicFocus.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.StatueGolemSpell;

public final class StatueGolemFocus extends MagicFocus {
    public StatueGolemFocus() {
        super(new StatueGolemSpell());
    }
}
