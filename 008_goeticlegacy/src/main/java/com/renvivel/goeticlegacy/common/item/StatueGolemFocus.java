package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.StatueGolemSpell;

/**
 * Focus that casts the statue golem spell.
 */
public final class StatueGolemFocus extends ConfiguredFocus {
    /**
     * Each focus instance gets its own new StatueGolemSpell.
     */
    public StatueGolemFocus() { super(new StatueGolemSpell()); }
}
