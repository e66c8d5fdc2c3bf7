// Stand-in for com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.geomancy;

public class EarthFistSpell {
}
