// Stand-in for com.Polarice3.Goety.common.magic.EverChargeSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.magic;

public class EverChargeSpell {
}
