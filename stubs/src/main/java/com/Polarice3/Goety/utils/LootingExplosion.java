// Stand-in for com.Polarice3.Goety.utils.LootingExplosion (host/library type; only what the mod uses).
package com.Polarice3.Goety.utils;

public class LootingExplosion {
    public static class Mode {
    }
}
