// Stand-in for com.Polarice3.Goety.common.items.ServantSpawnEggItem (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.items;

public class ServantSpawnEggItem {
}
