// Stand-in for com.Polarice3.Goety.common.magic.spells.WeakeningSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells;

public class WeakeningSpell {
}
