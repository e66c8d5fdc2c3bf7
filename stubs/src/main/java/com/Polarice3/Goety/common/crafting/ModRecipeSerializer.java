// Stand-in for com.Polarice3.Goety.common.crafting.ModRecipeSerializer (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.crafting;

public class ModRecipeSerializer {
}
