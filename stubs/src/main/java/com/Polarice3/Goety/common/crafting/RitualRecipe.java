// Stand-in for com.Polarice3.Goety.common.crafting.RitualRecipe (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.crafting;

public interface RitualRecipe {
}
