// Stand-in for com.Polarice3.Goety.api.magic.IBreathingSpell (host/library type; only what the mod uses).
package com.Polarice3.Goety.api.magic;

public class IBreathingSpell {
}
