// Stand-in for com.Polarice3.Goety.common.entities.projectiles.MagmaBomb (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.projectiles;

public class MagmaBomb {
}
