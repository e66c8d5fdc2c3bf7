/*
 * A magic focus item that casts an ArcaneTowerSpell through ConfiguredFocus.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.spell.ArcaneTowerSpell;

public class ArcaneTowerFocus extends ConfiguredFocus {
    public ArcaneTowerFocus() {
        super(new ArcaneTowerSpell());
    }
}
