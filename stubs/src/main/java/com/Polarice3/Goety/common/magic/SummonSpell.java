// Stand-in for com.Polarice3.Goety.common.magic.SummonSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic;

public class SummonSpell {
}
