// Stand-in for com.Polarice3.Goety.common.effects.brew.BrewEffectInstance (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.effects.brew;

public class BrewEffectInstance {
}
