// Stand-in for com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.geomancy;

public class BurrowingSpell {
}
