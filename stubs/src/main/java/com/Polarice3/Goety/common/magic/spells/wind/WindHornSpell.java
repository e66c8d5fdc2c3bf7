// Stand-in for com.Polarice3.Goety.common.magic.spells.wind.WindHornSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.wind;

public class WindHornSpell {
}
