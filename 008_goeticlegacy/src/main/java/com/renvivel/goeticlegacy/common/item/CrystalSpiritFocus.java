/*
 * A magic focus item that casts a CrystalSpiritSpell through ConfiguredFocus.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.CrystalSpiritSpell;

public final class CrystalSpiritFocus extends ConfiguredFocus {
	public CrystalSpiritFocus() {
		super(new CrystalSpiritSpell());
	}
}
