// Stand-in for com.Polarice3.Goety.common.magic.spells.geomancy.BarricadeSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.geomancy;

public class BarricadeSpell {
}
