// Stand-in for com.Polarice3.Goety.common.items.magic.TroopFocus (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.items.magic;

public class TroopFocus {
}
