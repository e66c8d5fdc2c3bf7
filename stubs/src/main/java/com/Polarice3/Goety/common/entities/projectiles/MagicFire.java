// Stand-in for com.Polarice3.Goety.common.entities.projectiles.MagicFire (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.projectiles;

public class MagicFire {
}
