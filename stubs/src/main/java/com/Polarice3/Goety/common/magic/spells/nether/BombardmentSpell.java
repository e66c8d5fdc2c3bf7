// Stand-in for com.Polarice3.Goety.common.magic.spells.nether.BombardmentSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.nether;

public class BombardmentSpell {
}
