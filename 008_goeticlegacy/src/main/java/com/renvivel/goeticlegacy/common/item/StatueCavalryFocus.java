/*
 * Focus item bound to a fresh StatueCavalrySpell through the ConfiguredFocus base.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.StatueCavalrySpell;

public final class StatueCavalryFocus extends ConfiguredFocus {
    public StatueCavalryFocus() { super(new StatueCavalrySpell()); }
}
