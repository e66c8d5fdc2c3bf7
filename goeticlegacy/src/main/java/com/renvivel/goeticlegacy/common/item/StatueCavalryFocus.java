/*
 * Magic focus wrapping a new StatueCavalrySpell. All further behaviour comes from MagicFocus.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.StatueCavalrySpell;

public final class StatueCavalryFocus extends MagicFocus {
    public StatueCavalryFocus() {
        super(new StatueCavalrySpell());
    }
}
