// Stand-in for com.Polarice3.Goety.common.items.curios.MagicCrownItem (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.items.curios;

public class MagicCrownItem {
}
