// Stand-in for com.Polarice3.Goety.compat.jei.ModRitualCategory (host/library type; only what the mod uses).
package com.Polarice3.Goety.compat.jei;

public class ModRitualCategory {
}
