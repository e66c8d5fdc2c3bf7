/*
 * Magic focus wrapping a new StarfallSpell. All further behaviour comes from MagicFocus.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.StarfallSpell;

public final class StarfallFocus extends MagicFocus {
    public StarfallFocus() {
        super(new StarfallSpell());
    }
}
