// Stand-in for com.Polarice3.Goety.common.entities.ally.illager.raider.ModRavager (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.illager.raider;

public class ModRavager {
}
