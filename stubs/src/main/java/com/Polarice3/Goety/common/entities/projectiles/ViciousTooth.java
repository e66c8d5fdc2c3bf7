// Stand-in for com.Polarice3.Goety.common.entities.projectiles.ViciousTooth (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.projectiles;

public class ViciousTooth {
}
