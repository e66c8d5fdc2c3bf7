// Stand-in for com.Polarice3.Goety.common.magic.spells.nether.FireBlastSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.nether;

public class FireBlastSpell {
}
