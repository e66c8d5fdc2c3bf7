// Stand-in for com.Polarice3.Goety.common.effects.GoetyEffects (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.effects;

public class GoetyEffects {
}
