/*
 * A magic focus whose constructor gives the parent focus a new MeteorSpell instance.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.MeteorSpell;

public class MeteorFocus extends MagicFocus {

    public MeteorFocus() {
        super(new MeteorSpell());
    }

}
