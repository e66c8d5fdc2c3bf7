// Stand-in for com.Polarice3.Goety.common.entities.projectiles.Hellfire (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.projectiles;

public class Hellfire {
}
