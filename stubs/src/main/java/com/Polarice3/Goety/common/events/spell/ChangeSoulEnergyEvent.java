// Stand-in for com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.events.spell;

public class ChangeSoulEnergyEvent {
    public static class Gain {
    }
    public static class Loss {
    }
}
