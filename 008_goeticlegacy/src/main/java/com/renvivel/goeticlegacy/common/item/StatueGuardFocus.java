package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.StatueGuardSpell;

/**
 * Focus that casts the statue guard spell.
 */
public final class StatueGuardFocus extends ConfiguredFocus {
    /**
     * Each focus instance gets its own new StatueGuardSpell.
     */
    public StatueGuardFocus() { super(new StatueGuardSpell()); }
}
