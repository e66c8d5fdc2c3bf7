// Stand-in for com.Polarice3.Goety.common.magic.spells.storm.SurgingSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.storm;

public class SurgingSpell {
}
