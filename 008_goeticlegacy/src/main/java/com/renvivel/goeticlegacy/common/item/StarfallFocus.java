/*
 * Focus item bound to a fresh StarfallSpell through the ConfiguredFocus base.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.StarfallSpell;

public final class StarfallFocus extends ConfiguredFocus {

    public StarfallFocus() {
        super(new StarfallSpell());
    }
}
