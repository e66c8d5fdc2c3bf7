/*
 * A magic focus whose constructor gives the parent focus a new ArcaneTowerSpell instance.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.ArcaneTowerSpell;

public class ArcaneTowerFocus extends MagicFocus {

	public ArcaneTowerFocus() {
		super(new ArcaneTowerSpell());
	}
}
