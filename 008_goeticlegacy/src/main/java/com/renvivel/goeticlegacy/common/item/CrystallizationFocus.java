/*
 * A magic focus item that casts a CrystallizationSpell through ConfiguredFocus.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.CrystallizationSpell;

public final class CrystallizationFocus extends ConfiguredFocus {
	public CrystallizationFocus() {
		super(new CrystallizationSpell());
	}
}
