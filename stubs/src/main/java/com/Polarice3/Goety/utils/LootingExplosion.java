// Stand-in for the Goety mod's com.Polarice3.Goety.utils.LootingExplosion (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

/** Marker for explosions whose drops count as kills by the exploder; only its mode is named here. */
public class LootingExplosion {
    public enum Mode {
        LOOT,
        REGULAR,
        NONE
    }
}
