// Stand-in for com.Polarice3.Goety.common.crafting.PulverizeRecipe (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.crafting;

public class PulverizeRecipe {
}
