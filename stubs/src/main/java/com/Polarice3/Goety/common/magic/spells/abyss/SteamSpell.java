// Stand-in for com.Polarice3.Goety.common.magic.spells.abyss.SteamSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic.spells.abyss;

public class SteamSpell {
}
