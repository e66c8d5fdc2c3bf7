// Stand-in for com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.illager.raider;

public class Prisoner {
}
