// Stand-in for com.Polarice3.Goety.common.ritual.type.EndRitualType (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.ritual.type;

public class EndRitualType {
}
