// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.magic.IFocus (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items.magic;

import com.Polarice3.Goety.api.magic.ISpell;

public interface IFocus {
    ISpell getSpell();
}
