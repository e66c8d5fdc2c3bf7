// Stand-in for com.Polarice3.Goety.api.ritual.IRitualType (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.ritual;

public interface IRitualType {
}
