// Stand-in for com.Polarice3.Goety.api.ritual.RitualType (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.ritual;

public class RitualType {
}
