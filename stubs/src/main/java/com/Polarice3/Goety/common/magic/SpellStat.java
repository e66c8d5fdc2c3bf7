// Stand-in for com.Polarice3.Goety.common.magic.SpellStat (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic;

public class SpellStat {
}
