// Stand-in for com.Polarice3.Goety.common.ritual.ModRitualFactory (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.ritual;

public class ModRitualFactory {
}
