// Stand-in for the Goety mod's com.Polarice3.Goety.api.magic.ISummonSpell (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.magic;

import com.Polarice3.Goety.utils.ColorUtil;

public interface ISummonSpell extends ISpell {
    ColorUtil GEO_SUMMON = new ColorUtil(0xFFCA00);
}
