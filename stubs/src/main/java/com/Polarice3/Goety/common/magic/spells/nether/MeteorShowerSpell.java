// Stand-in for com.Polarice3.Goety.common.magic.spells.nether.MeteorShowerSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.nether;

public class MeteorShowerSpell {
}
