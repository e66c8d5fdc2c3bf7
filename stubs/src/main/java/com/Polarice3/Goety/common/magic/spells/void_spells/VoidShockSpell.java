// Stand-in for com.Polarice3.Goety.common.magic.spells.void_spells.VoidShockSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.void_spells;

public class VoidShockSpell {
}
