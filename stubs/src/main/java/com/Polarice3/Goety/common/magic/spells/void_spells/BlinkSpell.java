// Stand-in for com.Polarice3.Goety.common.magic.spells.void_spells.BlinkSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.void_spells;

public class BlinkSpell {
}
