// Stand-in for com.Polarice3.Goety.common.ritual.type.ExpertNetherRitualType (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.ritual.type;

public class ExpertNetherRitualType {
}
